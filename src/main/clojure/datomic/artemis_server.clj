;; The embedded messaging server: Artemis with no persistence and no security, reachable in-VM by
;; the transactor's own sessions and over Netty by peers.
(ns datomic.artemis-server
  (:require [datomic.common :as common])
  (:import (clojure.lang Reflector)
           (org.apache.activemq.artemis.api.core TransportConfiguration)
           (org.apache.activemq.artemis.core.config.impl ConfigurationImpl)
           (org.apache.activemq.artemis.core.server.embedded EmbeddedActiveMQ)
           (org.apache.activemq.artemis.core.settings.impl AddressSettings)
           (org.apache.activemq.artemis.spi.core.protocol RemotingConnection)))

(set! *warn-on-reflection* true)

(defn- transport
  ^TransportConfiguration [factory params]
  (TransportConfiguration. factory (into {} (map (fn [[k v]] [k (str v)])) params)))

;; Starts a server with an in-VM acceptor whose serverId is the endpoint's port and a Netty acceptor
;; on the endpoint's host and port allowing max-connections connections.
(defn start-server
  ^EmbeddedActiveMQ [{:keys [host port]} max-connections]
  (let [conf (doto (ConfigurationImpl.)
               (.setPersistenceEnabled false)
               (.setSecurityEnabled false)
               (.setJMXManagementEnabled false)
               (.addAcceptorConfiguration
                (transport "org.apache.activemq.artemis.core.remoting.impl.invm.InVMAcceptorFactory"
                           {"serverId" port}))
               (.addAcceptorConfiguration
                (transport "org.apache.activemq.artemis.core.remoting.impl.netty.NettyAcceptorFactory"
                           {"host" host "port" port "connectionsAllowed" max-connections})))]
    (doto (EmbeddedActiveMQ.)
      (.setConfiguration conf)
      (.start))))

;; Adds address settings for addresses matching match; kvs name AddressSettings properties, as
;; :maxSizeBytes for setMaxSizeBytes.
(defn add-address-settings
  [^EmbeddedActiveMQ server match & kvs]
  (let [settings (AddressSettings.)]
    (doseq [[k v] (partition 2 kvs)
            :let [n (name k)]]
      (Reflector/invokeInstanceMethod settings
                                      (str "set" (Character/toUpperCase (.charAt n 0)) (subs n 1))
                                      (object-array [v])))
    (.addMatch (.getAddressSettingsRepository (.getActiveMQServer server)) match settings)))

;; The remote IPs of connections from outside the process.
(defn remote-ips
  [^EmbeddedActiveMQ server]
  (into #{}
        (keep #(second (re-matches #"^/(.+):\d+$" (.getRemoteAddress ^RemotingConnection %))))
        (.getConnections (.getRemotingService (.getActiveMQServer server)))))

(extend-protocol common/AsyncShutdown
  EmbeddedActiveMQ
  (async-shutdown [server]
    (future (.stop server))))
