;; Storage: a key/value store in a directory on disk, one file per key, each holding one
;; fressian-encoded value. A value is written to a temporary file and moved into place, so a
;; reader sees the old value or the new one, never a part.
(ns datomic.cluster
  (:require [clojure.java.io :as io]
            [datomic.fressian :as fressian])
  (:import (java.io File)
           (java.nio.file Files StandardCopyOption CopyOption)))

(defrecord Cluster [^File dir])

;; The store in dir, created when absent.
(defn create
  [dir]
  (let [dir (io/file dir)]
    (.mkdirs dir)
    (->Cluster dir)))

;; The value stored under k, or nil.
(defn read-value
  [cluster k]
  (let [f (io/file (:dir cluster) (str k))]
    (when (.exists f)
      (fressian/read-value (Files/readAllBytes (.toPath f))))))

;; Stores v under k.
(defn write-value
  [cluster k v]
  (let [f (io/file (:dir cluster) (str k))
        tmp (io/file (:dir cluster) (str k ".tmp"))
        buf (fressian/write-value v)]
    (with-open [out (io/output-stream tmp)]
      (.write out (.array buf) (.position buf) (.remaining buf)))
    (Files/move (.toPath tmp) (.toPath f)
                (into-array CopyOption [StandardCopyOption/REPLACE_EXISTING
                                        StandardCopyOption/ATOMIC_MOVE]))
    v))

;; Removes the value under k.
(defn delete-value
  [cluster k]
  (.delete (io/file (:dir cluster) (str k))))

;; A directory holds no open resources, so there is nothing to release.
(defn close
  [cluster]
  nil)

;; The transactor's olookup-factory: a reader of stored values by id for one cluster.
(defn olookup
  [cluster]
  (partial read-value cluster))
