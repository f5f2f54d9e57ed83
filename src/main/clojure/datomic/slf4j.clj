;; Logging through slf4j. Callers pass a throwable first or not, then a string, a map, or
;; keyword/value pairs; maps and pairs are logged as EDN.
(ns datomic.slf4j
  (:require [datomic.monitor :as monitor])
  (:import (org.slf4j Logger LoggerFactory)))

(def ^Logger logger (LoggerFactory/getLogger "datomic"))

;; Splits args into a message string and a throwable or nil.
(defn- message
  [args]
  (let [[t args] (if (instance? Throwable (first args))
                   [(first args) (rest args)]
                   [nil args])]
    [(cond
       (and (= 1 (count args)) (string? (first args))) (first args)
       (= 1 (count args)) (pr-str (first args))
       :else (pr-str (apply array-map args)))
     t]))

;; Logs args at level, one of :debug :info :warn.
(defn log
  [level args]
  (let [[^String msg ^Throwable t] (message args)]
    (case level
      :debug (.debug logger msg t)
      :info (.info logger msg t)
      :warn (.warn logger msg t))))

;; Logs at info.
(defn info [& args] (log :info args))

;; Logs at warn.
(defn warn [& args] (log :warn args))

;; Runs body, then logs m with the elapsed :msec at m's :level, records the msec under m's :stat
;; when it names one, and returns body's value.
(defmacro log-time
  [m & body]
  `(let [m# ~m
         start# (System/nanoTime)
         ret# (do ~@body)
         msec# (/ (- (System/nanoTime) start#) 1e6)]
     (when-let [stat# (:stat m#)]
       (monitor/add-stat stat# msec#))
     (log (:level m#) [(assoc m# :msec msec#)])
     ret#))
