;; Transaction messages between peers and the transactor, and the per-transaction log event.
(ns datomic.transaction
  (:require [clojure.data.fressian :as fress]
            [datomic.fressian :as fressian]
            [datomic.slf4j :as logger]))

;; The address peers send submissions to. It matches the *.tx-submit address setting, so db-id
;; holds no dot.
(defn submit-address
  [db-id]
  (str db-id ".tx-submit"))

;; The address replies and notices go out on.
(defn push-address
  [db-id]
  (str db-id ".push"))

;; Handlers for writing messages; cache? caches repeated datom attributes.
(defn write-handlers
  [cache?]
  (fressian/write-handlers cache?))

;; A fressian writer on out.
(defn writer
  ^org.fressian.FressianWriter [out cache?]
  (fress/create-writer out :handlers (write-handlers cache?)))

;; Reads one message.
(defn read-message
  [in]
  (fressian/read-value in))

;; :sync or :tx.
(defn peer-message-type
  [msg]
  (:type msg))

;; id -> the log entry built up for a transaction.
(def log-events (atom {}))

;; Merges m into id's log entry.
(defn add-to-log-event!
  [id m]
  (swap! log-events update id merge m))

;; Logs and drops the entries of ids.
(defn log-completion!
  [ids]
  (doseq [id ids]
    (let [[before] (swap-vals! log-events dissoc id)]
      (logger/info (assoc (get before id) :event :tx/completed :id id)))))
