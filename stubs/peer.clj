;; Stand-in peer: a small command-line client of the transactor, over Artemis Netty. It is not a
;; peer library; it sends one admin command, transaction or sync, or watches the push address,
;; and prints what comes back.
;;   admin '[cmd arg]'          send to admin.request, print the reply from admin.response
;;   transact db-id 'tx-data'   send {:type :tx ...} to <db-id>.tx-submit, print the reply
;;   sync db-id                 send {:type :sync ...}, print it when it comes back
;;   watch db-id secs           print everything on the push address for secs seconds
;; Host and port come from the peer.host and peer.port system properties (localhost, 4334).
(ns peer
  (:require [clojure.edn :as edn]
            [datomic.artemis-client :as aclient]
            [datomic.fressian :as fressian]
            [datomic.transaction :as tx])
  (:import (java.util UUID)
           (org.apache.activemq.artemis.api.core.client ClientMessage)))

(def endpoint {:host (System/getProperty "peer.host" "localhost")
               :port (System/getProperty "peer.port" "4334")})

(def session
  (-> (aclient/create-connector "org.apache.activemq.artemis.core.remoting.impl.netty.NettyConnectorFactory"
                                :host (:host endpoint) :port (:port endpoint))
      (aclient/create-session-factory {})
      (aclient/start-session endpoint)))

;; Sends x fressian-encoded to address, with correlation id cid when given.
(defn send!
  [address x cid]
  (let [msg (aclient/fressian-message session (tx/write-handlers false) x)]
    (when cid (.setCorrelationID msg cid))
    (.send (aclient/create-producer session address) msg)))

;; Values read from consumer until (done? value) or until ms pass without one; prints each that
;; (show? message value) accepts.
(defn receive!
  [consumer ms show? done?]
  (loop []
    (when-let [^ClientMessage m (.receive consumer (long ms))]
      (let [v (fressian/read-value (aclient/input-stream m))]
        (when (show? m v) (prn v))
        (when-not (done? m v) (recur))))))

;; Sends msg to db-id's submit address and prints the push message with the same :id.
(defn submit!
  [db-id msg]
  (let [consumer (aclient/create-consumer session (aclient/create-temporary-queue session (tx/push-address db-id)))
        mine? (fn [_ v] (= (:id msg) (:id v)))]
    (send! (tx/submit-address db-id) msg nil)
    (receive! consumer 60000 mine? mine?)))

(let [[cmd a b] *command-line-args*
      id (str (UUID/randomUUID))]
  (case cmd
    "admin" (let [consumer (aclient/create-consumer session (aclient/create-temporary-queue session "admin.response"))
                  mine? (fn [^ClientMessage m _] (= id (str (.getCorrelationID m))))]
              (send! "admin.request" (edn/read-string a) id)
              (receive! consumer 120000 mine? mine?))
    "transact" (submit! a {:type :tx :id id :data (edn/read-string b) :options {}})
    "sync" (submit! a {:type :sync :id id})
    "watch" (receive! (aclient/create-consumer session (aclient/create-temporary-queue session (tx/push-address a)))
                      (* 1000 (Long/parseLong b)) (constantly true) (constantly false)))
  (.close session)
  (shutdown-agents))
