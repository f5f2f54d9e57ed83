;; The stored index of a database: one value holding its datoms in AEVT order, found through the
;; "index-root" key of the database's store.
(ns datomic.index
  (:require [datomic.cluster :as cluster]
            [datomic.db :as db])
  (:import (java.util UUID)))

;; Threads an index job may use, set by the transactor from its settings.
(def index-parallelism (atom 1))

;; The index of a new database.
(def empty-index {:datoms [] :basisT 0 :nextT 1 :rev 0})

;; The index stored under idxroot, or the empty index when there is none.
(defn load-index
  [olookup idxroot]
  (if idxroot
    (assoc (olookup idxroot) :root-id idxroot)
    empty-index))

;; Merges db's memory index up to nextT into a new stored index and points "index-root" at it.
;; :xpreds, the excised entity ids, is returned only when excisions were merged.
(defn merge-db
  [cluster olookup db nextT]
  (let [root-id (str "index-" (UUID/randomUUID))
        new-index {:datoms (db/index-datoms db nextT)
                   :basisT (:basisT db)
                   :nextT nextT
                   :rev (inc (get-in db [:index :rev] 0))}
        xpreds (not-empty (:excisions db))]
    (cluster/write-value cluster root-id new-index)
    (cluster/write-value cluster "index-root" root-id)
    (cond-> {:new-index (assoc new-index :root-id root-id)}
      xpreds (assoc :xpreds xpreds))))
