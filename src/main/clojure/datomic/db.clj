;; The database value: the loaded index plus a memory index of the datoms transacted since it.
;; Entity ids share one sequence with t: a transaction takes t = nextT for its tx entity, its
;; string tempids take the ids after it, and nextT moves past them.
(ns datomic.db
  (:require [datomic.config :as config])
  (:import (java.util Date List Map)))

(definterface IDb
  (^long getNextT []))

(defrecord Datom [e a v tx added])

;; index is the loaded index {:datoms :basisT :nextT :rev ...}; memidx the datoms since it;
;; excisions the entity ids whose excision waits for the next index; indexing the nextT an index
;; job was prepared at, or nil.
(defrecord Db [id basisT nextT indexBasisT index memidx excisions indexing]
  IDb
  (getNextT [_] (long nextT)))

;; Estimated bytes one datom takes in the memory index.
(def ^:const datom-bytes 64)

;; The id with index idx in partition part.
(defn- eid
  [part idx]
  (bit-or (bit-shift-left (long part) 42) (long idx)))

;; The index part of entity id e; for a tx entity, its t.
(defn eid->eidx
  ^long [e]
  (bit-and (long e) (dec (bit-shift-left 1 42))))

;; The t of datom d.
(defn datom-t
  ^long [d]
  (eid->eidx (:tx d)))

;; The db of db-id over a loaded index.
(defn db
  [db-id index]
  (map->Db {:id db-id :basisT (:basisT index) :nextT (:nextT index)
            :indexBasisT (:basisT index) :index index :memidx [] :excisions #{}}))

;; Adds the datoms of transaction t to the memory index; nextT moves to next-t.
(defn add-datoms
  [db t next-t datoms]
  (-> db
      (assoc :basisT t :nextT next-t)
      (update :memidx into datoms)
      (update :excisions into (keep #(when (= :db/excise (:a %)) (:v %)) datoms))))

(defn- bad-tx
  [msg op]
  (throw (ex-info (str msg ": " (pr-str op)) {:db/error :db.error/invalid-tx-data :op op})))

;; The [op e a v] forms of one list or map form of tx-data.
(defn- ops
  [form]
  (cond
    (instance? Map form)
    (let [e (get form :db/id)]
      (when (nil? e) (bad-tx "Map form needs :db/id" form))
      (for [[a v] (dissoc (into {} form) :db/id)] [:db/add e a v]))

    (instance? List form)
    (let [[op e a v :as form] (vec form)]
      (case op
        (:db/add :db/retract) (if (and (= 4 (count form)) (keyword? a) (some? v)
                                       (or (integer? e) (and (= :db/add op) (string? e))))
                                [form]
                                (bad-tx "Invalid datom form" form))
        :db/excise (if (and (= 2 (count form)) (integer? e))
                     [[:db/add :tx :db/excise e]]
                     (bad-tx "Invalid excise form" form))
        (bad-tx "Unknown operation" form)))

    :else (bad-tx "Not a list or map form" form)))

;; Applies tx-data: {:db-after :tx-data :tempids}. Throws ex-info with :db/error for a bad
;; transaction.
(defn with-tx
  [db tx-data]
  (when-not (instance? List tx-data)
    (bad-tx "tx-data must be a list" tx-data))
  (let [forms (mapcat ops tx-data)
        t (:nextT db)
        tx (eid 3 t)
        tempids (reduce (fn [m e] (if (or (not (string? e)) (contains? m e))
                                    m
                                    (assoc m e (eid 4 (+ t 1 (count m))))))
                        {} (map second forms))
        datoms (into [(->Datom tx :db/txInstant (Date.) tx true)]
                     (for [[op e a v] forms]
                       (->Datom (cond (= :tx e) tx (string? e) (tempids e) :else e)
                                a v tx (= :db/add op))))]
    {:db-after (add-datoms db t (+ t 1 (count tempids)) datoms)
     :tx-data datoms
     :tempids tempids}))

;; Current facts of datoms folded in order: [e a v] -> asserting datom.
(defn- facts
  [datoms]
  (reduce (fn [m d]
            (let [k [(:e d) (:a d) (:v d)]]
              (if (:added d) (assoc m k d) (dissoc m k))))
          {} datoms))

;; The asserted datoms of the index and the memory index up to nextT, without excised entities,
;; in AEVT order.
(defn index-datoms
  [db nextT]
  (let [xs (:excisions db)]
    (->> (concat (get-in db [:index :datoms]) (filter #(< (datom-t %) nextT) (:memidx db)))
         facts
         vals
         (remove #(contains? xs (:e %)))
         (sort-by (juxt :a :e :tx))
         vec)))

;; The current datoms of index for components: only :aevt [attr] is kept.
(defn datoms
  [db index [attr]]
  (assert (= :aevt index))
  (filter #(= attr (:a %)) (index-datoms db (:nextT db))))

(defn has-memory-index?
  [db]
  (boolean (seq (:memidx db))))

(defn is-indexing?
  [db]
  (some? (:indexing db)))

;; Fixes the db value an index job merges.
(defn prepare-for-indexing
  [db]
  (assoc db :indexing (:nextT db)))

;; Adopts new-index: the memory index keeps only datoms at or past its nextT.
(defn complete-indexing
  [db new-index]
  (let [memidx (filterv #(<= (:nextT new-index) (datom-t %)) (:memidx db))]
    (assoc db :index new-index :indexBasisT (:basisT new-index) :indexing nil :memidx memidx
           :excisions (set (keep #(when (= :db/excise (:a %)) (:v %)) memidx)))))

;; Estimated bytes of datoms in a memory index.
(defn memidx-bytes
  [datoms]
  (* datom-bytes (count datoms)))

;; True when the memory index is over datomic.memoryIndexThreshold or an excision waits.
(defn memdb-needs-index?
  [db]
  (or (boolean (seq (:excisions db)))
      (< (config/property "datomic.memoryIndexThreshold") (memidx-bytes (:memidx db)))))

;; True when tx-data, just added to db, holds an excision or takes the memory index over its
;; threshold.
(defn data-needs-index?
  [db tx-data]
  (let [threshold (config/property "datomic.memoryIndexThreshold")
        after (memidx-bytes (:memidx db))]
    (or (boolean (some #(= :db/excise (:a %)) tx-data))
        (and (<= (- after (memidx-bytes tx-data)) threshold)
             (< threshold after)))))
