;; Process-wide events, each handled by the method registered for its :key.
(ns datomic.process.events)

;; Hands the event map to the handler for its :key.
(defmulti publish :key)
