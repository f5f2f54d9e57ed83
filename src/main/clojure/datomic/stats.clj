;; Stats of an adopted index.
(ns datomic.stats)

;; Stat name -> number for db's index and memory index.
(defn index-metrics
  [db]
  {:IndexDatoms (count (get-in db [:index :datoms]))
   :MemoryIndexDatoms (count (:memidx db))})
