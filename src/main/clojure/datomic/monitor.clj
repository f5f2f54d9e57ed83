;; Metrics, stats and alarms. Stats and alarms are collected in memory until the transactor's
;; start takes them for its periodic report.
(ns datomic.monitor)

;; Something that reports a map of metric name to number.
(defprotocol Metrics
  (metrics [_] "Returns a map of metric name to number."))

;; {:alarms {name count} :stats {name {:lo :hi :sum :count}}}
(def collected (atom {}))

;; Counts one occurrence of alarm k.
(defn alarm
  [k]
  (swap! collected update-in [:alarms k] (fnil inc 0)))

;; Adds v to stat k's low, high, sum and count.
(defn add-stat
  [k v]
  (swap! collected update-in [:stats k]
         (fn [{:keys [lo hi sum count] :or {sum 0 count 0}}]
           {:lo (if lo (min lo v) v)
            :hi (if hi (max hi v) v)
            :sum (+ sum v)
            :count (inc count)})))

;; Returns what was collected and starts again from nothing.
(defn drain!
  []
  (first (reset-vals! collected {})))
