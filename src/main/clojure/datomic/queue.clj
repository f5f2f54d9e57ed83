;; One set of queue verbs over Java blocking queues, Artemis consumers and the fressian producer of
;; datomic.artemis-client, so the pipeline's threads hand items on the same way whatever the target.
(ns datomic.queue
  (:refer-clojure :exclude [take])
  (:import (java.util.concurrent BlockingQueue TimeUnit)
           (org.apache.activemq.artemis.api.core ActiveMQObjectClosedException)
           (org.apache.activemq.artemis.api.core.client ClientConsumer)))

;; take blocks for the next item; poll without a timeout returns nil at once when empty, with one
;; it waits up to timeout-ms and returns not-found; offer waits up to timeout-ms for room.
(defprotocol Queue
  (take [q])
  (put [q x])
  (poll [q] [q not-found timeout-ms])
  (offer [q x timeout-ms]))

(extend-protocol Queue
  BlockingQueue
  (take [q] (.take q))
  (put [q x] (.put q x))
  (poll
    ([q] (.poll q))
    ([q not-found timeout-ms]
     (let [x (.poll q timeout-ms TimeUnit/MILLISECONDS)]
       (if (nil? x) not-found x))))
  (offer [q x timeout-ms] (.offer q x timeout-ms TimeUnit/MILLISECONDS))

  ;; receive answers nil once the consumer is closed; take reports that as Artemis does for a
  ;; closed object, which ends the pipeline loops.
  ClientConsumer
  (take [c] (or (.receive c) (throw (ActiveMQObjectClosedException.)))))
