;; Measures a call for the io-stats that go back to peers.
(ns datomic.measure.io-stats)

;; Calls f. Returns {:ret :io-stats}, with :ex too when f threw; io-stats is opts with the :msec
;; taken.
(defn with-io-stats
  [f opts]
  (let [start (System/nanoTime)
        [ret ex] (try [(f) nil]
                      (catch Throwable t [nil t]))
        io-stats (assoc opts :msec (/ (- (System/nanoTime) start) 1e6))]
    (cond-> {:ret ret :io-stats io-stats}
      ex (assoc :ex ex))))
