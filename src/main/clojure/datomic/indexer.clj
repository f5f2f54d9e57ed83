;; The transactor-wide indexer: it tracks the bytes of every database's memory index and asks a
;; database to index when its memory index passes datomic.memoryIndexThreshold.
(ns datomic.indexer
  (:require [datomic.config :as config]
            [datomic.db :as db]
            [datomic.monitor :as monitor])
  (:import (java.util Map)))

;; What a database does when the indexer asks it to index.
(defprotocol QueueDatabaseIndex
  (memory-threshold-request-index [_]))

;; databases is the master's db-id -> Database map; memidx-usage holds :total and db-id -> bytes;
;; state holds :queued, the db-ids that may be asked, and :indexing, db-id -> bytes at the start
;; of its index job.
(deftype IndexerImpl [^Map databases memidx-usage state]
  monitor/Metrics
  (metrics [_]
    {:MemoryIndexBytes (:total @memidx-usage)
     :IndexingDatabases (count (:indexing @state))}))

(defn create-indexer
  [& {:keys [databases]}]
  (IndexerImpl. databases (atom {:total 0}) (atom {:queued #{} :indexing {}})))

;; Adds bytes to db-id's usage and the total.
(defn inc-memidx-usage
  [^IndexerImpl indexer db-id bytes]
  (swap! (.memidx-usage indexer)
         #(-> % (update :total + bytes) (update db-id (fnil + 0) bytes))))

;; True when the total usage is over datomic.memoryIndexMax.
(defn memidx-limit-exceeded?
  [^IndexerImpl indexer]
  (< (config/property "datomic.memoryIndexMax") (:total @(.memidx-usage indexer))))

;; Makes db-id one that may be asked to index.
(defn queue-db-index-job
  [^IndexerImpl indexer db-id]
  (swap! (.state indexer) update :queued conj db-id))

;; Asks each queued database over the threshold, and not indexing, to index.
(defn queue-index-jobs
  [^IndexerImpl indexer]
  (let [threshold (config/property "datomic.memoryIndexThreshold")
        usage @(.memidx-usage indexer)
        {:keys [queued indexing]} @(.state indexer)]
    (doseq [db-id queued
            :when (and (< threshold (get usage db-id 0)) (not (contains? indexing db-id)))]
      (swap! (.state indexer) update :queued disj db-id)
      (when-let [database (.get ^Map (.databases indexer) db-id)]
        (memory-threshold-request-index database)))))

;; Counts a transaction's datoms toward db-id's usage and asks for indexing when it is due.
(defn notify-txdata
  [indexer db-id tx-data]
  (inc-memidx-usage indexer db-id (db/memidx-bytes tx-data))
  (queue-db-index-job indexer db-id)
  (queue-index-jobs indexer))

;; Notes the usage an index job of db-id will take out of memory.
(defn indexing-started
  [^IndexerImpl indexer db-id]
  (let [bytes (get @(.memidx-usage indexer) db-id 0)]
    (swap! (.state indexer) #(-> % (update :queued disj db-id) (assoc-in [:indexing db-id] bytes)))))

;; Takes the indexed bytes out of db-id's usage.
(defn indexing-completed
  [^IndexerImpl indexer db-id]
  (let [[before] (swap-vals! (.state indexer) update :indexing dissoc db-id)]
    (inc-memidx-usage indexer db-id (- (get-in before [:indexing db-id] 0)))))

;; Forgets db-id.
(defn remove-database
  [^IndexerImpl indexer db-id]
  (let [[before] (swap-vals! (.memidx-usage indexer) dissoc db-id)]
    (swap! (.memidx-usage indexer) update :total - (get before db-id 0))
    (swap! (.state indexer) #(-> % (update :queued disj db-id) (update :indexing dissoc db-id)))))
