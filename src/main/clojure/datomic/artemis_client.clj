;; Artemis core client: connectors, sessions, queues, producers and consumers, values sent
;; fressian-encoded, and a small RPC server over a request and a response address.
(ns datomic.artemis-client
  (:require [datomic.common :as common]
            [datomic.fressian :as fressian]
            [datomic.queue :as queue]
            [datomic.slf4j :as logger]
            [clojure.data.fressian :as fress])
  (:import (java.io ByteArrayInputStream)
           (java.util UUID)
           (org.apache.activemq.artemis.api.core QueueConfiguration RoutingType TransportConfiguration)
           (org.apache.activemq.artemis.api.core.client ActiveMQClient ClientConsumer ClientMessage
                                                        ClientProducer ClientSession ClientSessionFactory)))

(set! *warn-on-reflection* true)

(def in-vm-connector-factory "org.apache.activemq.artemis.core.remoting.impl.invm.InVMConnectorFactory")

;; A connector through factory; params are keyword/value pairs, sent as strings.
(defn create-connector
  ^TransportConfiguration [factory & params]
  (TransportConfiguration. ^String factory
                           (into {} (map (fn [[k v]] [(name k) (str v)])) (partition 2 params))))

;; A session factory on connector; :ttl is the connection TTL in ms, -1 for none.
(defn create-session-factory
  ^ClientSessionFactory [connector {:keys [ttl]}]
  (let [^TransportConfiguration/1 connectors (into-array TransportConfiguration [connector])
        locator (ActiveMQClient/createServerLocatorWithoutHA connectors)]
    (when ttl (.setConnectionTTL locator (long ttl)))
    (.createSessionFactory locator)))

;; A started session that commits sends and acknowledgements at once.
(defn start-session
  ^ClientSession [^ClientSessionFactory sf _endpoint & {:keys [pre-acknowledge]}]
  (doto (.createSession sf false true true (boolean pre-acknowledge))
    (.start)))

;; Creates a temporary queue bound to address and returns its name.
(defn create-temporary-queue
  [^ClientSession session ^String address]
  (let [qname (str address "." (UUID/randomUUID))]
    (.createQueue session (-> (QueueConfiguration/of qname)
                              (.setAddress address)
                              (.setRoutingType RoutingType/MULTICAST)
                              (.setDurable false)
                              (.setTemporary true)))
    qname))

;; A consumer on queue; :window-size 0 buffers no messages on the client.
(defn create-consumer
  ^ClientConsumer [^ClientSession session ^String queue & {:keys [window-size]}]
  (if window-size
    (.createConsumer session queue nil (int window-size) -1 false)
    (.createConsumer session queue)))

(defn create-producer
  ^ClientProducer [^ClientSession session ^String address]
  (.createProducer session address))

(defn create-message
  ^ClientMessage [^ClientSession session durable?]
  (.createMessage session (boolean durable?)))

;; The message body as an input stream.
(defn input-stream
  [^ClientMessage message]
  (let [buf (.getBodyBuffer message)
        bytes (byte-array (.readableBytes buf))]
    (.readBytes buf bytes)
    (ByteArrayInputStream. bytes)))

(defn delete-queue
  [^ClientSession session ^String queue]
  (.deleteQueue session queue))

;; A non-durable message whose body is x fressian-encoded with write-handlers.
(defn fressian-message
  ^ClientMessage [session write-handlers x]
  (let [msg (create-message session false)]
    (.writeBytes (.getBodyBuffer msg) (fress/write x :handlers write-handlers))
    msg))

;; A queue/put target that sends each value fressian-encoded through producer.
(deftype FressianProducer [session ^ClientProducer producer write-handlers]
  queue/Queue
  (put [_ x] (.send producer (fressian-message session write-handlers x))))

(defn fressian-producer
  [session producer write-handlers]
  (->FressianProducer session producer write-handlers))

;; Starts a daemon thread that reads each request on request-address, calls handler with it and
;; sends the result to response-address with the request's correlation id. A throwable from
;; handler answers {:failed message}. The thread ends when its session closes.
(defn create-rpc-server
  [session-fn request-address response-address handler]
  (let [^ClientSession session (session-fn)
        consumer (create-consumer session (create-temporary-queue session request-address))
        producer (create-producer session response-address)
        handlers (fressian/write-handlers false)
        serve (fn []
                (try
                  (loop []
                    (let [^ClientMessage request (queue/take consumer)
                          result (try
                                   (handler (fressian/read-value (input-stream request)))
                                   (catch Throwable t
                                     (logger/warn t "admin request failed")
                                     {:failed (.getMessage t)}))]
                      (.send ^ClientProducer producer
                             (doto (fressian-message session handlers result)
                               (.setCorrelationID (.getCorrelationID request))))
                      (recur)))
                  (catch Exception _ :closed)))]
    (doto (Thread. ^Runnable serve "rpc-server")
      (.setDaemon true)
      (.start))))

(extend-protocol common/AsyncShutdown
  ClientConsumer
  (async-shutdown [c] (future (.close c)))
  ClientProducer
  (async-shutdown [p] (future (.close p)))
  ClientSession
  (async-shutdown [s] (future (.close s)))
  ClientSessionFactory
  (async-shutdown [sf] (future (.close sf) (.close (.getServerLocator sf)))))
