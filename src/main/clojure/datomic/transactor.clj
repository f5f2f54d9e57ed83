;; Starts the transactor from a properties file and reports its metrics once a minute.
(ns datomic.transactor
  (:require [clojure.java.io :as io]
            [clojure.string :as str]
            [datomic.cluster :as cluster]
            [datomic.common :as common]
            [datomic.monitor :as monitor]
            [datomic.process :as process]
            [datomic.slf4j :as logger]
            [datomic.update :as update])
  (:import (java.util Properties))
  (:gen-class))

(set! *warn-on-reflection* true)

;; The properties in the file at path.
(defn load-properties
  [path]
  (with-open [r (io/reader path)]
    (into {} (doto (Properties.) (.load r)))))

;; Sets the datomic.* properties, starts the master, logs metrics, stats and alarms every minute
;; and exits non-zero once the process fails.
(defn -main
  [path]
  (let [props (load-properties path)
        _ (doseq [[k v] props :when (str/starts-with? k "datomic.")]
            (System/setProperty k v))
        master (update/create-master
                :system-cluster-conf {:data-dir (get props "data-dir" "data")}
                :olookup-factory cluster/olookup
                :endpoint {:host (get props "host" "localhost")
                           :port (Long/parseLong (get props "port" "4334"))}
                :td {:type :limited-edition
                     :version (str/trim (slurp (io/resource "datomic/version")))})]
    (.addShutdownHook (Runtime/getRuntime)
                      (Thread. ^Runnable #(deref (common/async-shutdown master) 10000 nil)))
    (logger/info :event :transactor/started :endpoint (:endpoint master))
    (loop []
      (if-let [msg (deref (:failed process/instance) 60000 nil)]
        (do (logger/warn :event :transactor/exit :message msg)
            (System/exit 1))
        (do (logger/info (merge {:event :transactor/metrics}
                                (monitor/metrics master)
                                (monitor/drain!)))
            (recur))))))
