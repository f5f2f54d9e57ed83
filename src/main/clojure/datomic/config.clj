;; Transactor settings read from datomic.* Java system properties.
(ns datomic.config
  (:require [clojure.edn :as edn]))

;; Used when a property is not set. Sizes are in bytes.
(def defaults
  {"datomic.memoryIndexThreshold" (* 32 1024 1024)
   "datomic.memoryIndexMax" (* 512 1024 1024)
   "datomic.dynamicIndexParallelism" false
   "datomic.indexParallelism" 1})

;; Reads a property, parsed to a number or boolean, or its default when it is not set.
(defn property
  [name]
  (if-let [s (System/getProperty name)]
    (let [v (edn/read-string s)]
      (if (or (number? v) (boolean? v)) v s))
    (get defaults name)))
