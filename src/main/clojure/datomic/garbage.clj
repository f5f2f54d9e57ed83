;; Garbage: stored node ids that a new root replaced, recorded with the time they were marked,
;; deleted on request once older than a given time.
(ns datomic.garbage
  (:require [datomic.cluster :as cluster]
            [datomic.process.events :as events]))

;; cluster -> [[marked-msec ids] ...]
(def marked (atom {}))

;; Records the ids in garbage for cluster with the time.
(defmethod events/publish ::mark
  [{:keys [cluster garbage]}]
  (swap! marked update cluster (fnil conj []) [(System/currentTimeMillis) garbage]))

;; Deletes, off the calling thread, cluster's recorded ids marked before older-than (msec).
(defn queue-gc
  [cluster older-than]
  (let [old? (fn [[msec _]] (< msec older-than))
        [before] (swap-vals! marked update cluster #(vec (remove old? %)))]
    (future
      (doseq [[_ ids] (filter old? (get before cluster))
              id ids]
        (cluster/delete-value cluster id)))))
