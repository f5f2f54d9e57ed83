;; The catalog of databases, db-name -> {:db-id id}, stored under "catalog" in the system cluster.
;; The master calls these one at a time, under its semaphore.
(ns datomic.catalog
  (:require [clojure.string :as str]
            [datomic.cluster :as cluster])
  (:import (java.util UUID)))

;; db-name -> entry.
(defn get-catalog
  [sys]
  (or (cluster/read-value sys "catalog") {}))

;; Idempotent. The db-id is the name, with anything but word characters and dashes made _ (so it
;; holds no dot and names a directory), plus a unique suffix.
(defn create-database
  [sys {:keys [db-name]}]
  (let [cat (get-catalog sys)]
    (if-let [entry (get cat db-name)]
      {:created false :db-id (:db-id entry)}
      (let [db-id (str (str/replace db-name #"[^\w-]" "_") "-" (UUID/randomUUID))]
        (cluster/write-value sys "catalog" (assoc cat db-name {:db-id db-id}))
        {:created true :db-id db-id}))))

;; Removes db-name from the catalog; {:db-id id}, or :failed when it is absent.
(defn delete-database
  [sys db-name]
  (let [cat (get-catalog sys)]
    (if-let [entry (get cat db-name)]
      (do (cluster/write-value sys "catalog" (dissoc cat db-name))
          {:db-id (:db-id entry)})
      {:failed "database does not exist"})))

;; Gives db-name's entry the name new-name; :failed when db-name is absent or new-name is taken.
(defn rename-database
  [sys db-name new-name]
  (let [cat (get-catalog sys)
        entry (get cat db-name)]
    (cond
      (nil? entry) {:failed "database does not exist"}
      (contains? cat new-name) {:failed "name already in use"}
      :else (do (cluster/write-value sys "catalog" (-> cat (dissoc db-name) (assoc new-name entry)))
                {:db-name new-name :db-id (:db-id entry)}))))

;; The name whose entry holds db-id, or nil.
(defn db-id->db-name
  [catalog db-id]
  (some (fn [[name entry]] (when (= db-id (:db-id entry)) name)) catalog))

;; The cluster conf of a catalog entry.
(defn parse-db-conf
  [entry]
  {:db-id (:db-id entry)})
