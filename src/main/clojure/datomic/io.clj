;; Byte buffer helpers.
(ns datomic.io
  (:import (java.nio ByteBuffer)
           (org.fressian.impl BytesOutputStream)))

;; A ByteBuffer over the bytes written to bos.
(defn bytestream->buf
  ^ByteBuffer [^BytesOutputStream bos]
  (ByteBuffer/wrap (.internalBuffer bos) 0 (.length bos)))

;; Bytes left to read in buf.
(defn remaining
  ^long [^ByteBuffer buf]
  (.remaining buf))
