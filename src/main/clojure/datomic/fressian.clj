;; Fressian handlers for the values that cross the wire or the log: datoms, beside Clojure's own.
(ns datomic.fressian
  (:require [clojure.data.fressian :as fress]
            [datomic.db :as db])
  (:import (datomic.db Datom)
           (org.fressian Writer)
           (org.fressian.handlers ReadHandler WriteHandler)))

;; Write handlers; with cache? each datom's attribute is cached, which pays off when many datoms
;; share attributes.
(defn write-handlers
  [cache?]
  (-> (assoc fress/clojure-write-handlers
             Datom {"datom" (reify WriteHandler
                              (write [_ w d]
                                (let [^Datom d d]
                                  (.writeTag w "datom" 5)
                                  (.writeObject w (.e d))
                                  (.writeObject w (.a d) (boolean cache?))
                                  (.writeObject w (.v d))
                                  (.writeObject w (.tx d))
                                  (.writeObject w (.added d)))))})
      fress/associative-lookup
      fress/inheritance-lookup))

(def read-handlers
  (fress/associative-lookup
   (assoc fress/clojure-read-handlers
          "datom" (reify ReadHandler
                    (read [_ r _ _]
                      (db/->Datom (.readObject r) (.readObject r) (.readObject r)
                                  (.readObject r) (.readObject r)))))))

;; Reads one value from a byte array, ByteBuffer or input stream.
(defn read-value
  [readable]
  (fress/read readable :handlers read-handlers))

;; Writes one value to a ByteBuffer.
(defn write-value
  ^java.nio.ByteBuffer [x]
  (fress/write x :handlers (write-handlers false)))
