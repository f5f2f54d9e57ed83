;; The state of this process. A failure is final: the pipeline's loops stop and the transactor's
;; start exits non-zero.
(ns datomic.process
  (:require [datomic.slf4j :as logger]))

;; failed is a promise delivered with the first failure's message.
(defrecord ProcessState [failed])

(def instance (->ProcessState (promise)))

;; True once the process has failed.
(defn failing?
  [process]
  (realized? (:failed process)))

;; Logs the failure and marks the process failed.
(defn fail
  ([process msg] (fail process msg nil))
  ([process msg t]
   (if t
     (logger/warn t :event :process/fail :message msg)
     (logger/warn :event :process/fail :message msg))
   (deliver (:failed process) msg)))
