;; Tells user errors of a transaction from faults of the transactor.
(ns datomic.error)

;; False when error-data marks an ordinary user error of a transaction (it carries :db/error).
(defn should-log-exception?
  [error-data]
  (not (contains? error-data :db/error)))
