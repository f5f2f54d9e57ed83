;; Small pieces shared by the transactor's namespaces.
(ns datomic.common)

;; Something that stops in the background. async-shutdown begins stopping it and returns a
;; deref-able that completes once it has stopped.
(defprotocol AsyncShutdown
  (async-shutdown [_] "Begins shutdown. Returns a deref-able that completes when stopped."))

;; Like get, but throws ex-info when k is absent.
(defn getx
  [m k]
  (let [v (get m k ::absent)]
    (if (= ::absent v)
      (throw (ex-info (str "Missing required key " k) {:key k}))
      v)))
