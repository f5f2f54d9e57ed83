;; Runs the transactor side of each database. A chain of background threads joined by blocking
;; queues takes submitted transactions from messaging, applies them to an in-memory database value,
;; appends them to the log in blocks, grows the log's tree, and sends each reply to peers only once
;; its :logged promise is delivered. Transactions flow reader → unprocessed queue → processor →
;; processed queue → fressianer → writer queue → writer → log-tree queue → log treeifier, and
;; replies flow processor → notify fressianer → block notifier. Index requests and finished indexes
;; go through a priority queue that the processor drains first, and a one-permit semaphore per
;; database keeps at most one index job running. A Master record runs catalog commands, starts and
;; stops databases under a fair transactor-wide semaphore, and answers admin RPCs.
(ns datomic.update
  (:refer-clojure :exclude [compare])
  (:require [datomic.db :as db]
            [datomic.index :as index]
            [clojure.java.io :as io]
            [datomic.catalog :as catalog]
            [datomic.config :as config]
            [datomic.artemis-client :as aclient]
            [datomic.artemis-server :as aserver]
            [datomic.slf4j :as logger]
            [datomic.fressian :as fressian]
            [datomic.log :as log]
            [datomic.cluster :as cluster]
            [datomic.memory :as memory]
            [datomic.process.events :as events]
            [datomic.queue :as queue]
            [datomic.common :as common]
            [datomic.error :as error]
            [datomic.math :as math]
            [clojure.set :as set]
            [datomic.transaction :as tx]
            [datomic.coordination :as coord]
            [datomic.monitor :as monitor]
            [datomic.stats :as stats]
            [datomic.indexer :as indexer]
            [datomic.io :as dio :refer (bytestream->buf remaining)]
            [datomic.process :as process]
            [datomic.garbage :as garbage]
            [datomic.measure.io-stats :as io-stats])
  (:import (java.nio ByteBuffer)
           (java.util Map)
           (java.util.concurrent ArrayBlockingQueue ConcurrentHashMap ConcurrentMap LinkedBlockingQueue Semaphore TimeUnit)
           (org.fressian.impl BytesOutputStream)
           (datomic.db IDb)
           (org.apache.activemq.artemis.api.core.client ClientMessage)))

(set! *warn-on-reflection* true)

;; Capacity of the ArrayBlockingQueue created for each database between reader and processor, so at
;; most five submissions that have been read but not processed are held.
(def ^:const max-unprocessed-queue 5)

;; Repeats body until the process fails or the thread is interrupted.
(defmacro until-interrupt
  [desc & body]
  ;; The expansion wraps the whole loop in one timed log entry tagged with desc, so the logged time
  ;; covers the thread's lifetime, not each pass.
  (if (keyword? desc)
    `(logger/log-time {:level :info, :event :update/loop, :task ~desc}
       ;; A fresh Object per expansion marks interruption; no value returned by the body can equal
       ;; it, so = tells an interrupt apart from any normal result, including nil or false.
       (let [done# (Object.)]
         (loop []
           (if (process/failing? process/instance)
             :process-failed ;; Avoid cascade of secondary failures
             (let [result# (try 
                             ~@body
                             ;; Only these interrupt-style exceptions end the loop. The Artemis
                             ;; closed-object exception is included because shutdown hooks close
                             ;; the sessions and consumers the body may be blocked on. Any other
                             ;; throwable escapes the loop, and inside background that fails the
                             ;; process.
                             (catch InterruptedException _# done#)
                             (catch java.io.InterruptedIOException _# done#)
                             (catch org.apache.activemq.artemis.api.core.ActiveMQInterruptedException _# done#)
                             (catch org.apache.activemq.artemis.api.core.ActiveMQObjectClosedException _# done#))]
               ;; Any normal body result just repeats the body.
               (if (= done# result#)
                 :interrupted
                 (recur)))))))
      
    ;; A non-keyword description fails when the macro expands, so every call site must pass a
    ;; literal keyword.
    (assert (keyword? desc))))

;; Wraps f in a named thread that does not start until the returned object is invoked. f receives a
;; promise as its first argument and must deliver either a shutdown function or nil to it.
;; async-shutdown runs in a future: it waits on that promise, calls the delivered function if there
;; is one, then interrupts and joins the thread. Deref returns the keyword args. Any throwable from
;; f fails the whole process and is rethrown.
(defn background
  [^String thread-name f & args]
  (let [shutdown-hook (promise)
        proc #(try
                (apply f shutdown-hook args)
                (catch Throwable e
                  (process/fail process/instance "Critical background task failed" e)
                  (throw e)))
        thread (Thread. ^Runnable proc ^String thread-name)]
    (reify
      common/AsyncShutdown
      (async-shutdown [_]
        (future-call
         #(do
            ;; f must deliver the hook before it starts blocking work, because the shutdown future
            ;; blocks on this deref until it does.
            (when-let [hook @shutdown-hook]
              (hook))
            ;; The interrupt comes after the hook so resources are closed first; a thread blocked
            ;; in a take then leaves through until-interrupt's closed or interrupted catch.
            (.interrupt thread)
            ;; join makes the returned future complete only after the thread has really ended.
            (.join thread)
            nil)))
      
      clojure.lang.IDeref
      (deref [_]
        args)
      
      clojure.lang.IFn
      ;; A Thread can start only once, so this object must be invoked only once.
      (invoke [this]
        (.start thread)
        this))))

;; Owns a session from session-fn. It creates a temporary queue bound to the database's submit
;; address, a consumer with window size 0 so Artemis buffers no messages on the client side, and a
;; fressian producer on the push address that sends replies to peers.
(defn reader [shutdown-hook & {:keys [db-id session-fn unprocessed-updates-queue bound]}]
  (let [session (session-fn)
        submit-queue (aclient/create-temporary-queue session (tx/submit-address db-id))
        consumer (aclient/create-consumer session submit-queue :window-size 0)
        sync-producer (aclient/create-producer session (tx/push-address db-id))
        sync-queue (aclient/fressian-producer session sync-producer (tx/write-handlers false))]
    ;; Registered before the loop, as background's shutdown requires. The order closes the consumer
    ;; before its queue is deleted, then the producer, and last the session they both belong to.
    (shutdown-hook 
     #(do
        @(common/async-shutdown consumer)
        (aclient/delete-queue session submit-queue)
        @(common/async-shutdown sync-producer)
        @(common/async-shutdown session)))
    ;; The queue is bound: submissions from here on wait in it.
    (deliver bound true)

    (until-interrupt :reader
      (let [^ClientMessage
            qmsg (queue/take consumer)
            
            msg (tx/read-message (aclient/input-stream qmsg))

            ;; syncs go straight back to peers, everything else to the processor
            sq (if (= :sync (tx/peer-message-type msg))
                 sync-queue
                 unprocessed-updates-queue)] 
        ;; The message is acknowledged only after it has been handed to the next queue.
        (queue/put sq msg)
        (.acknowledge qmsg)))))

(defprotocol DatabaseImpl
  (explicit-request-index [_]
    "User requested index."))

;; Handle for one database, kept in the master's databases map. It holds the atom with the current
;; db value, the database cluster, olookup, the background workers, the index permit, a map of
;; named queues, the highest requested index t, and a shutdown promise shared with index jobs.
(defrecord Database [db-ref cluster olookup backgrounds
                     ^Semaphore index-sem queues requested-index-t-ref shutdown-ref]
  DatabaseImpl
  ;; :basisT is resolved later in process-request-index, so the index covers the db's basisT at the
  ;; moment the processor handles the request, not at the moment this call is made.
  (explicit-request-index [this]
    (queue/put (:priority-updates-queue queues)
               {:request-index true :up-to-t :basisT})) 

  indexer/QueueDatabaseIndex
  ;; Memory-threshold hook for the indexer. It does nothing while an index job is in progress, and
  ;; it sends no :up-to-t, so requested-index-t-ref is left unchanged.
  (memory-threshold-request-index [this]
    (when-not (db/is-indexing? (deref db-ref))
      (queue/put (:priority-updates-queue queues)
                 {:request-index true})))

  monitor/Metrics
  ;; Reports the current length of each queue under its key, for example {:writer-queue 3}; count
  ;; on a Java queue is its size.
  (metrics [this]
    (into {}
          (map (fn [[k v]] [k (count v)]) queues)))
  
  common/AsyncShutdown
  (async-shutdown [this]
    ;; Delivered first so that index jobs still running treat their failures as shutdown, rather
    ;; than raising alarms or failing the process.
    (deliver shutdown-ref true)
    (future-call
     #(try
        ;; mapv asks every worker to shut down at once, and then each result is awaited; the
        ;; cluster is closed only after all of them have stopped.
        (doseq [r (mapv common/async-shutdown backgrounds)]
          @r)
        (cluster/close cluster)
        true
        (catch Throwable e
          (logger/warn e "error executing future")
          (monitor/alarm :UnhandledException)
          (throw e))))))

;; Runs on the processor thread when an index job has posted {:new-index ...} to the priority
;; queue. It swaps the finished index into the current db, tells the indexer this db is done,
;; releases the permit taken in process-request-index, and queues follow-up indexer jobs. It asks
;; for indexing again if a t beyond this index was requested, and pushes a :new-index notice to
;; peers through result-push.
(defn process-new-index [{:keys [new-index excised]} 
                         {:keys [db-ref index-sem indexer db-id processed-updates-queue
                                 priority-updates-queue requested-index-t-ref result-push]}]
  ;; Adoption on the processor thread puts it in sequence with transactions, which also swap db-ref
  ;; from that thread.
  (let [db (swap! db-ref db/complete-indexing new-index)]
    (indexer/indexing-completed indexer db-id)
    ;; Released before the re-request below, so that follow-up request can take the permit when the
    ;; processor reaches it.
    (.release ^Semaphore index-sem)
    (indexer/queue-db-index-job indexer db-id)
    (indexer/queue-index-jobs indexer)
    ;; Example: a user asked for t 1200 and the adopted index has indexBasisT 1000, so another
    ;; request is queued. It carries no :up-to-t, so the stored 1200 stays.
    (when (< (:indexBasisT db) (deref requested-index-t-ref))
      (queue/put priority-updates-queue {:request-index true}))
    ;; Metrics run off the processor thread so stats work does not delay the next update; failures
    ;; are logged and alarmed, and the rethrow only affects this unread future.
    (future-call
     #(try
        (let [metrics (stats/index-metrics db)]
          (doseq [[k v] metrics]
            (monitor/add-stat k v))
          (logger/info (assoc metrics :event :update/adopted-index :id (:id db))))
        (catch Throwable e
          (logger/warn e "error executing future")
          (monitor/alarm :UnhandledException)
          (throw e))))
    
    (queue/put result-push
               {:notification :new-index})))

;; Records the requested t. If the index permit is free and the db has a memory index, it starts an
;; index job in a future. The job first has the writer segment the pending log tail into the tree,
;; then merges memory into a new index, excises the log if the merge returned predicates, and posts
;; the result to the priority queue for process-new-index. A request that finds the permit taken
;; only records its t, and process-new-index honors that t later.
(defn process-request-index [{:keys [up-to-t]} 
                             {:keys [^Semaphore index-sem db-ref processed-updates-queue cluster olookup
                                     requested-index-t-ref priority-updates-queue db-id indexer
                                     log-tree-queue shutdown-ref]}]
  ;; up-to-t may be a number, :basisT resolved against the current db, or absent; nil or any other
  ;; value leaves requested-index-t-ref untouched.
  (when-let [t (cond 
                 (number? up-to-t) up-to-t
                 (#{:basisT} up-to-t) (:basisT (deref db-ref)))]
    (logger/info :index/requested-up-to-t t)
    ;; max keeps the target from ever going down, so a smaller later request cannot lower it.
    (swap! requested-index-t-ref max t))

  ;; indexing proceeds in background thread
  (if (.tryAcquire index-sem) ;; released by process-new-index
    ;; With no memory index there is nothing to merge, so the permit is given back at once.
    (if (db/has-memory-index? (deref db-ref))
      (do 
        (when-not (db/is-indexing? (deref db-ref))
          (indexer/indexing-started indexer db-id))
        ;; prepare-for-indexing runs on the processor thread before the future starts, so the db
        ;; value the job merges is fixed here.
        (let [db (swap! db-ref db/prepare-for-indexing)
              log-segmented (promise)
              nextT (.getNextT ^IDb db)]
          (future-call
           #(try
              (try
                ;; n counts attempts; passes 0, 1 and 2 run normally, and on the fourth pass (n =
                ;; 3) the process is failed.
                (loop [n 0]
                  (when (< 2 n)
                    (process/fail process/instance "Indexing retry limit exceeded."))
                  ;; an attempt yields true when finished, false when it should be retried
                  (when-not (try
                              ;; The writer handles :ensure-tree only after flushing every
                              ;; transaction queued ahead of it. It delivers at once if the tail is
                              ;; empty; otherwise the log treeifier extends the tree and the
                              ;; promise is delivered after adoption.
                              (queue/put processed-updates-queue {:type :ensure-tree
                                                                  :completed log-segmented})
                              ;; Waits up to 60 seconds; a timeout throws into the catch below and
                              ;; counts as a failed attempt.
                              (when-not (deref log-segmented 60000 false)
                                (throw (Error. "Timed out waiting to segment log.")))
                              (logger/log-time {:level :info
                                                :stat :CreateEntireIndexMsec
                                                :event :update/create-index
                                                :next-t nextT
                                                :id (:id db)}
                                (let [{:keys [new-index xpreds]}
                                      (index/merge-db cluster olookup db nextT)]
                                  ;; Predicates mean the log must be excised. The root change goes
                                  ;; to the log treeifier as :excise-root, so only that thread
                                  ;; moves the root, and the job waits up to 60 seconds for the
                                  ;; writer's adoption to deliver log-excised.
                                  (when xpreds
                                    (let [log (log/find-log cluster olookup)
                                          excise-ret (log/excise cluster olookup log xpreds)
                                          log-excised (promise)]
                                      (queue/put log-tree-queue (merge excise-ret
                                                                       {:type :excise-root
                                                                        :completed log-excised}))
                                      (when-not (deref log-excised 60000 false)
                                        (throw (Error. "Timed out waiting on log excision.")))))
                                  (logger/info (merge {:event :update/new-index :db-id db-id}
                                                      (select-keys new-index [:nextT :rev])))
                                  ;; The index goes to the processor through the priority queue
                                  ;; instead of being swapped in here, so adoption happens on the
                                  ;; processor thread; the permit stays held until then.
                                  (queue/put priority-updates-queue {:new-index new-index})
                                  true))
                              ;; A failure during shutdown returns true and ends the retries
                              ;; quietly; otherwise the attempt returns false, raises an alarm and
                              ;; is retried.
                              (catch Throwable t
                                (let [shutdown? (realized? shutdown-ref)]
                                  (when-not shutdown?
                                    (logger/warn t :message "Index creation failed" :db-id db-id)
                                    (monitor/alarm :IndexingFailed))
                                  shutdown?)))
                    (recur (inc n))))
                ;; Anything that escapes the retry loop fails the process, unless shutdown has
                ;; begun.
                (catch Throwable e
                  (if (realized? shutdown-ref)
                    nil
                    (process/fail process/instance "Index thread failed" e))))
              (catch Throwable e
                (logger/warn e "error executing future")
                (monitor/alarm :UnhandledException)
                (throw e))))))
      (do (.release index-sem)
          ;; nothing to do
          nil))
    nil))

;; Like swap!, but it returns f's full result while storing only (xf result) in the atom. It reads
;; the current value, applies f, derives the new value with xf, and starts over if another thread
;; changed the atom in the meantime, so f may run more than once and must not have side effects.
;; Here xf is :db-after and f is with-tx*: the atom keeps the db, and the caller gets the tx-data,
;; tempids or exception.
(defn swap-xf!
  [atom xf f & args]
  (loop []
    (let [v1 @atom
          ret (apply f v1 args)
          v2 (xf ret)]
      ;; compare-and-set! compares by identity, so a concurrent swap to an equal but distinct value
      ;; still forces a retry.
      (if (compare-and-set! atom v1 v2)
        ret
        (recur)))))

;; Turns a failing transaction into a map whose :db-after is the unchanged input db. swap-xf! then
;; stores the old db back, and the error travels as :ex instead of aborting the swap.
(defn with-tx*
  [db tx-data]
  (try
    (db/with-tx db tx-data)
    (catch Throwable t
      {:db-after db :ex t})))

;; Applies one submitted transaction to db-ref while collecting I/O stats, then sends the outcome
;; on. On success the same message goes to processed-updates-queue for logging and to
;; fressian-for-notify-queue for the peer reply. On failure only an error reply is queued.
(defn process-transaction [procargs {:keys [db-ref processed-updates-queue fressian-for-notify-queue
                                            priority-updates-queue]}]
  ;; :id and :data are required through getx. Only a namespace-qualified :io-context keyword in the
  ;; options is used; nil or a plain keyword falls back to :db/tx.
  (let [id (common/getx procargs :id)
        started-at (System/nanoTime)
        requested-context (get-in procargs [:options :io-context])
        io-context (if (qualified-keyword? requested-context)
                     requested-context
                     :db/tx)
        data (common/getx procargs :data)
        {:keys [ret io-stats ex]} (io-stats/with-io-stats
                                    #(swap-xf! db-ref :db-after with-tx* data)
                                    {:api :tx-with
                                     :io-context io-context})]
    ;; An :ex reported by with-io-stats itself is rethrown here, while transaction errors caught by
    ;; with-tx* are inside ret and take the else branch.
    (if ex
      (throw ex)
      ;; Success is recognized by :tx-data, because with-tx* failure maps carry only :db-after and
      ;; :ex.
      (if (:tx-data ret)
        ;; Both queues get the same msg with a single :logged promise. The writer delivers it after
        ;; the append, and block-notifier waits on it, so the peer reply goes out only after this
        ;; transaction is logged.
        (let [applied-at (System/nanoTime)
              {:keys [tx-data tempids db-after]} ret
              t (:basisT db-after)
              datom-count (int (count tx-data))
              msg {:id id
                   :data tx-data
                   :t t
                   :io-stats io-stats
                   :tempids tempids
                   :logged (promise)}]
          (monitor/add-stat :TransactionDatoms datom-count)
          (tx/add-to-log-event! id {:t t :io-stats io-stats :started-at started-at
                                    :applied-at applied-at
                                    :datom-count datom-count})
          ;; Requests an index up to this t when data-needs-index? reports that the new datoms call
          ;; for one.
          (when (db/data-needs-index? db-after tx-data)
            (queue/put priority-updates-queue {:request-index true :up-to-t (:basisT db-after)}))
          (queue/put processed-updates-queue msg)
          (queue/put fressian-for-notify-queue msg))

        (let [{:keys [ex]} ret
              error-data (ex-data ex)
              classname (-> ex class .getName)
              error (or (.getMessage ^Throwable ex) classname)
              logged (promise)]
          ;; Delivered at once because a failed transaction writes nothing to the log, so
          ;; block-notifier can send the error without waiting.
          (deliver logged true)
          (let [msg {:id id
                     :classname classname 
                     :error error
                     :error-data error-data
                     :logged logged}]
            (when (error/should-log-exception? error-data)
              (logger/info ex "Update failed"))
            (tx/log-completion! [id])
            (queue/put fressian-for-notify-queue msg)))))))

;; The single consumer that applies updates in order. It opens a session and a push producer for
;; new-index notices and adds it to its arguments as :result-push. Then it takes one item per pass:
;; priority work if any, otherwise a submission, waiting up to 1 second. Items with :new-index or
;; :request-index are index work; anything else is handled as a transaction.
(defn processor [shutdown-hook & {:keys [unprocessed-updates-queue fressian-for-notify-queue
                                         priority-updates-queue processed-updates-queue index-sem
                                         indexer requested-index-t-ref db-ref db-id session-fn]
                                  :as processor-args}]
  (let [session (session-fn)
        producer (aclient/create-producer session (tx/push-address db-id))
        result-push (aclient/fressian-producer session producer (tx/write-handlers false))
        processor-args (assoc processor-args :result-push result-push)]
    (shutdown-hook
     #(do
        @(common/async-shutdown producer)
        @(common/async-shutdown session)))
    (until-interrupt :processor
      (let [procargs (loop []
                       ;; While the memory index is over its limit, transactions stay queued and
                       ;; only priority work such as index adoption is taken, in waits of up to 60
                       ;; seconds; the alarm fires on every wait.
                       (if (indexer/memidx-limit-exceeded? indexer)
                         ;; under back pressure only priority work is taken
                         (do (monitor/alarm :BackPressure)
                             (if-let [nxt (queue/poll priority-updates-queue nil 60000)]
                               nxt
                               (recur)))
                         ;; The priority queue is polled without waiting so index messages overtake
                         ;; pending transactions; the 1-second timeout bounds how long a new
                         ;; priority item or a change in back pressure can go unnoticed.
                         (if-let [nxt (or (queue/poll priority-updates-queue)
                                          (queue/poll unprocessed-updates-queue nil 1000))]
                           nxt
                           (recur))))]
        ;; :new-index is tested first, so a map with both keys is treated as an adoption.
        (cond
          (:new-index procargs) (process-new-index procargs processor-args)
          (:request-index procargs) (process-request-index procargs processor-args)
          :default (process-transaction procargs processor-args))))))

;; Turns each processed transaction into a writer item holding its fressian-encoded log form, and
;; first reports the datoms to the indexer. Items without :id, such as :ensure-tree from index
;; jobs, pass through unchanged, so the writer sees them after every transaction queued before
;; them.
(defn fressianer [shutdown-hook & {:keys [processed-updates-queue
                                          writer-queue indexer db-id]}]
  ;; Delivers nil because this worker holds no resources; background's shutdown then only
  ;; interrupts the thread.
  (shutdown-hook nil)
  (until-interrupt :fressianer
    (let [tx (queue/take processed-updates-queue)]
      (if-let [id (:id tx)]
        (do
          (indexer/notify-txdata indexer db-id (common/getx tx :data))
          ;; :logged is carried along so the writer delivers the same promise the notify path waits
          ;; on.
          (queue/put writer-queue {:id id 
                                   :fressianed-tx (log/fressianed-tx tx) 
                                   :t (common/getx tx :t)
                                   :tx tx 
                                   :type :fressianed-tx
                                   :logged (:logged tx)}))
        ;; non-transaction work is forwarded to the writer as-is
        (queue/put writer-queue tx)))))

;; Encodes a processor result as the peer reply, without the :logged promise, which stays on the
;; transactor. If encoding throws, an error reply shaped like an ExceptionInfo with the same :id is
;; encoded instead, so the waiting peer still gets an answer.
(defn fressian-tx-notification
  ^BytesOutputStream
  [processor-result]
  (try
    (let [baos (BytesOutputStream.)
          fressian-out (tx/writer baos (> (count (:data processor-result)) 1))]
      (.writeObject fressian-out (dissoc processor-result :logged))
      baos)
    (catch Exception e
      (let [baos (BytesOutputStream.)
            fressian-out (tx/writer baos false)
            result {:id (:id processor-result)
                    :classname "clojure.lang.ExceptionInfo"
                    :error "Exception fressianing transaction response"
                    :error-data {:cause (.getMessage e)}}]
        (.writeObject fressian-out result)
        baos))))

;; Encodes every result from fressian-for-notify-queue into a ByteBuffer and forwards it with its
;; :logged promise to block-notify-queue, keeping the processor's order.
(defn notify-fressianer [shutdown-hook & {:keys [fressian-for-notify-queue
                                                 block-notify-queue]}]
  (shutdown-hook nil)
  (until-interrupt :notifier
    (let [tx (queue/take fressian-for-notify-queue)
          id (common/getx tx :id)]
      (queue/put block-notify-queue {:id id
                                     :fressianed-tx (bytestream->buf (fressian-tx-notification tx))
                                     :logged (:logged tx) }))))

;; Handles non-transaction writer items by :type; it runs on the writer thread, which alone changes
;; log-ref.
(defmulti writer-process
  (fn [item ctxt]
    (:type item)))

;; Answers an index job's request for a fully segmented log. It runs after the writer has flushed
;; earlier transactions, so the tail holds every transaction in the job's db; an empty tail is
;; answered at once, and any other tail is handed to the log treeifier.
(defmethod writer-process :ensure-tree
  [{:keys [completed]} {:keys [log-ref log-tree-queue]}]
  (let [{:keys [tail]} @log-ref]
    (if (log/tail-empty? tail)
      (deliver completed true)
      (queue/put log-tree-queue {:type :extend-tree
                                 :completed completed 
                                 :tail tail}))))

;; Installs a root built by the log treeifier. adopt-root returns the log with whatever tail
;; remains, and a non-empty remainder goes back as :new-tail for later segmenting. Replaced nodes
;; are published for garbage marking, and completed is delivered only when an index job is waiting
;; on it.
(defmethod writer-process :adopt-tree
  [{:keys [completed root-id garbage-ids t]} {:keys [log-ref cs log-tree-queue]}]
  (let [{:keys [tail]} (swap! log-ref log/adopt-root cs root-id t)]
    (when-not (log/tail-empty? tail)
      (queue/put log-tree-queue {:type :new-tail
                                 :tail tail}))
    (events/publish {:key :datomic.garbage/mark :cluster cs :garbage garbage-ids})
    (when-not (nil? completed)
      (deliver completed true))))

;; A single thread that appends fressianed transactions to the log in blocks. It gathers
;; consecutive transactions until their encoded size exceeds block-threshold or the queue is
;; momentarily empty, then appends them in one write, delivers every :logged promise and sends the
;; new tail to the log treeifier. Any other item first flushes the pending block and then goes to
;; writer-process, so log order is kept. Invoking the returned object starts the thread;
;; async-shutdown stops it with a :done sentinel.
(defn writer
  [& {:keys [writer-queue log-tree-queue block-threshold log cs olookup db-id] :as context}]
  (let [shutdown-ref (promise)
        log-ref (atom log)
        context (assoc context :log-ref log-ref)
        log-block #(try
                     ;; log-ref is swapped only here and in :adopt-tree, both on this thread, so
                     ;; each append builds on the latest adopted root.
                     (let [log (swap! log-ref log/append cs %)
                           tail (:tail log)]
                       (queue/put log-tree-queue {:type :new-tail :tail tail})
                       (monitor/add-stat :TransactionBatch (int (count %)))
                       (doseq [tx %]
                         ;; Delivered only after the append returns, which lets block-notifier send
                         ;; these replies.
                         (deliver (common/getx tx :logged) true)
                         (monitor/add-stat :TransactionBytes (remaining (:fressianed-tx tx))))
                       (tx/log-completion! (map :id %))
                       nil)
                     ;; A failed log write fails the process, and these :logged promises are never
                     ;; delivered.
                     (catch Throwable e
                       (monitor/alarm :UnableToWriteLog)
                       (process/fail process/instance "Could not write log" e)
                       (throw e)))
        proc (fn []
               (loop []
                 ;; Checked once per block; the :done sentinel from async-shutdown wakes a blocked
                 ;; take so this check runs again.
                 (when-not (realized? shutdown-ref)
                   (loop [txes []   ;; fressianed transactions
                          next-item (queue/take writer-queue)]
                     (cond
                      ;; shutdown sentinel, recheck shutdown-ref
                      (= :done next-item)
                      nil

                      (not= :fressianed-tx (:type next-item))
                      (do (when (seq txes)
                            (log-block txes))
                          (writer-process next-item context))

                      :else
                      (let [txes (conj txes next-item)]
                        ;; The sum is recomputed over the whole vector each time. Example: with a
                        ;; threshold of 1000 bytes and transactions of 400 bytes each, the third
                        ;; brings the total to 1200, so all three are written together.
                        (if (< block-threshold
                               (apply + (map (comp remaining :fressianed-tx) txes)))
                          ;; it's big enough
                          (log-block txes)
                          ;; not big enough yet, accumulate
                          (if-let [next-item (queue/poll writer-queue)]
                            (recur txes next-item)
                            ;; no more txes ready, write what we have
                            (log-block txes))))))
                   (recur))))
        launch (delay
                (let [g (Thread. ^Runnable #(try
                                              (proc)
                                              (catch Throwable e
                                                (process/fail process/instance "Writer failed" e)))
                                 (str "writer-" db-id))]
                  (.start g)
                  g))]
    (reify 
      common/AsyncShutdown
      (async-shutdown [_]
        (deliver shutdown-ref true)
        ;; Waits up to 10 seconds to enqueue the sentinel. The returned promise is already
        ;; delivered, so callers that deref it do not wait for the thread to end.
        (when-not (queue/offer writer-queue :done 10000)
          (logger/warn "Timed out shutting down writer thread."))
        shutdown-ref)
      
      clojure.lang.IDeref
      (deref [_]
        context)
      
      clojure.lang.IFn
      (invoke [this]
        @launch
        this))))

;; Sends each encoded reply to peers through the push address, in order, only once its :logged
;; promise is delivered, so peers never see a result the writer has not logged.
(defn block-notifier
  [shutdown-hook & {:keys [db-id session-fn block-notify-queue t-now db-ref]}]
  (let [session (session-fn)
        producer (aclient/create-producer session (tx/push-address db-id))]
    (shutdown-hook
     #(do
        @(common/async-shutdown producer)
        @(common/async-shutdown session)))
    (until-interrupt :block-notifier
      (let [block (queue/take block-notify-queue)
            msg (aclient/create-message session false)
            ^ByteBuffer fressianed-tx (:fressianed-tx block)]
        (-> (.getBodyBuffer ^ClientMessage msg)
            (.writeBytes fressianed-tx))
        ;; Waits up to 60 seconds for the log write; on timeout the process is failed.
        (when-not (deref (:logged block) 60000 false)
          (monitor/alarm :LogWriteTimedOut)
          (process/fail process/instance "Timed out waiting for log write"))
        (.send producer msg)
        (reset! t-now (:t block))))))

;; Builds leaf segments from a non-empty tail and adds them under the current root. It then records
;; the new root and the last t in this thread's refs and sends :adopt-tree to the writer, which
;; installs the root in the log. It runs only on the log treeifier thread, which owns root-id-ref
;; and t-ref.
(defn extend-tree
  [{:keys [tail completed]} {:keys [cluster olookup writer-queue segment-threshold dir-threshold root-id-ref t-ref]}]
  ;; Callers must trim and check the tail first; an empty tail fails this assertion.
  (assert (not (log/tail-empty? tail)))
  (let [ts (log/tail-ts tail)
        t (last ts)
        log-tail-byte-count (log/tail-byte-count tail)]
    (monitor/add-stat :LogTailBytes log-tail-byte-count)
    (logger/log-time {:level :info :event :update/treeify-log :first-t (first ts) :last-t t :tail-bytes log-tail-byte-count}
      (let [{:keys [root-id garbage-ids]}
            (log/extend-tree cluster olookup @root-id-ref dir-threshold (log/create-leaves segment-threshold tail))]
        (logger/info :event :update/extend-tree :root-id root-id :t t)
        ;; The local refs move before the writer adopts, so later requests on this thread already
        ;; skip the ts covered here.
        (reset! root-id-ref root-id)
        (reset! t-ref t)
        (queue/put writer-queue {:type :adopt-tree
                                 :completed completed
                                 :root-id root-id
                                 :t t
                                 :garbage-ids garbage-ids})))))

;; Dispatches log-tree messages by :type on the log treeifier thread.
(defmulti handle-log-tree-request
  (fn [msg context]
    (:type msg)))

;; Segments only once the part of the tail after t-ref reaches segment-threshold bytes; no
;; completion is delivered for this message type.
(defmethod handle-log-tree-request :new-tail
  [{:keys [tail]} {:keys [segment-threshold t-ref] :as context}]
  ;; skip over work that's already covered by other extend-tree messages while we
  ;; were busy
  (let [tail (log/since tail @t-ref)] 
    (if (<= segment-threshold (log/tail-byte-count tail))
      (extend-tree {:tail tail}
                   context)
      ;; tail is currently too small, time may bring promise of more
      nil)))

;; Sent on behalf of :ensure-tree. Unlike :new-tail, it segments any non-empty remainder whatever
;; its size, and it always delivers completed, either here or through the writer's adoption.
(defmethod handle-log-tree-request :extend-tree
  [{:keys [tail completed]} {:keys [t-ref] :as context}]
  ;; skip over work that's already covered by other extend-tree messages while we
  ;; were busy
  (let [tail (log/since tail @t-ref)] 
    (if (log/tail-empty? tail)
      (deliver completed true)
      (extend-tree {:tail tail :completed completed} context))))

;; Applies an excision to the current root, moves root-id-ref to the result, and has the writer
;; adopt it at the unchanged t-ref.
(defmethod handle-log-tree-request :excise-root
  [{:keys [completed] :as request} 
   {:keys [cluster olookup writer-queue root-id-ref t-ref]}]
  (let [{:keys [root-id garbage-ids]} (log/excise-root cluster olookup @root-id-ref request)]
    (reset! root-id-ref root-id)
    (queue/put writer-queue {:type :adopt-tree
                             :completed completed
                             :root-id root-id
                             :t @t-ref
                             :garbage-ids garbage-ids})))

;; Owns the log tree root and the last treed t, both seeded from the log at startup. Each pass
;; takes one message and then exactly as many more as were queued at that moment. Other messages
;; are handled in arrival order, while only the newest :new-tail is kept and handled once the batch
;; ends, because each tail covers the earlier ones.
(defn log-treeifier
  [_ & {:keys [olookup log ^LinkedBlockingQueue log-tree-queue]
        :as context}]
  (let [context
        (merge context
               ;; The string? validator makes any reset to a non-string root id throw.
               (let [root-id (log/get-root-id log)
                     t (:t (log/last-tree-tx olookup root-id))]
                 {:root-id-ref (atom root-id :validator string?)
                  :t-ref (atom t)}))]
    (until-interrupt :log-treeifier
        (let [last-new-tail-msg (volatile! nil)
              msg (queue/take log-tree-queue)
              ;; idea is to be consistent in having only read one non :new-tail message.
              ;; we only dedupe :new-tail messages we take after the most recently
              ;; read heavy message. otherwise, our caught-up state may include work that
              ;; will be picked up by a heavy message in the queue ahead of us.
              ct (long (.size log-tree-queue))]
          (loop [msg msg
                 ct ct]
            ;; just hold latest new-tail, skip the rest
            (if (= :new-tail (:type msg))
              (vreset! last-new-tail-msg msg)
              (handle-log-tree-request msg context))
            ;; Example: the first message is taken with 2 more queued, so ct is 2; two more takes
            ;; follow, and at ct 0 the last :new-tail seen, if any, is processed.
            (if (= ct 0)
              (when-let [msg @last-new-tail-msg]
                (vreset! last-new-tail-msg nil)
                (handle-log-tree-request msg context))
              (recur
               (queue/take log-tree-queue)
               (dec ct))))))))


(defprotocol IMaster 
  (remote-ips [_] "Returns set of connected remote ips")
  (get-database [_ db-id] "Returns database if loaded")
  (internal-start-database [_ db-id peer-prom]
    "Internal helper called only when holding semaphore. Delivers peer-prom when ready for peers to connect.")
  (internal-stop-database [_ db-id] "Internal helper called only when holding semaphore.")
  (start-database [_ db-id] "Starts database. Idempotent. Returns map with at least :status or :error key"))

(defprotocol CatalogService
  (create-database [_ arg] "Arg must contain :db-name key. Idempotent. Returns map with :failed on failure.")
  (delete-database [_ arg] "Arg must contain :db-name key. Idempotent. Returns map with :failed on failure.")
  (rename-database [_ arg] "Arg must contain :db-name :new-name keys.  Returns map with :failed on failure."))

;; Waits up to 300 seconds for the master permit and throws an Error if it cannot get it, so admin
;; commands fail instead of waiting forever.
(defn acquire-transactor-semaphore [^Semaphore sem]
  (if (.tryAcquire sem 300 TimeUnit/SECONDS)
    nil
    (throw (Error. "Transactor is busy"))))

(defmacro with-semaphore
  [sem & body]
  `(do (acquire-transactor-semaphore ~sem)
       (try
         ~@body
         ;; The permit is released even if body throws; the Semaphore tag on the symbol avoids
         ;; reflection in the expansion.
         (finally (.release ~(vary-meta sem assoc :tag 'Semaphore))))))

;; t of the last :db/txInstant datom
(defn calculate-basis-t
  [db]
  ;; Folds over every :db/txInstant datom in AEVT order, keeping only the last one, and converts
  ;; its :tx entity with eid->eidx.
  (-> (reduce (fn [o d] d) nil (db/datoms db :aevt [:db/txInstant]))
      :tx
      long
      db/eid->eidx))

;; repairs a db whose basisT, nextT and indexBasisT are all equal
(defn patch-901
  [db]
  ;; Only when all three values are equal are basisT and indexBasisT recomputed; nextT is left as
  ;; it is, and the change is logged.
  (if (= (:basisT db)
         (:nextT db)
         (:indexBasisT db))
    (let [basis (calculate-basis-t db)]
      (logger/warn :event :db/patch-901 :from (:basisT db) :to basis)
      (assoc db
        :basisT basis
        :indexBasisT basis))
    db))

;; Controller for the whole transactor. It holds the messaging server and session factory, the
;; ConcurrentMap of running databases keyed by db-id, the shared indexer, and a fair one-permit
;; semaphore that lets only one catalog change or database start run at a time.
(defrecord Master [system-cluster-conf
                   olookup-factory
                   endpoint artemis-server session-factory session-fn
                   ^ConcurrentMap databases indexer ^Semaphore sem]
  CatalogService
  ;; Initializes index and log storage only if the catalog reports the database as newly created;
  ;; the permit is released in finally.
  (create-database [this {:keys [db-name] :as desc}]
    (acquire-transactor-semaphore sem)
    (try 
      (let [system-cluster (coord/create-system-cluster system-cluster-conf)
            result (catalog/create-database system-cluster desc)]
        (when (:created result)
          (let [db-id (:db-id result)
                cluster (coord/create-db-cluster
                         (coord/cluster-conf->resolved-conf
                          (assoc system-cluster-conf :db-name db-name)))
                olookup (olookup-factory cluster)]
            (log/ensure-index-and-log cluster olookup db-id)))
        result)
      (finally
        (.release sem))))

  (delete-database [this {:keys [db-name]}]
    (acquire-transactor-semaphore sem)
    (try
      (let [system-cluster (coord/create-system-cluster system-cluster-conf)
            result (catalog/delete-database system-cluster db-name)]
        ;; Stops the running database, if there is one, while the permit is still held.
        (when-let [db-id (:db-id result)]
          (internal-stop-database this db-id))
        result)
      (finally
        (.release sem))))
  
  (rename-database [this {:keys [db-name new-name]}]
    (acquire-transactor-semaphore sem)
    (try
      (let [system-cluster (coord/create-system-cluster system-cluster-conf)]
        (catalog/rename-database system-cluster db-name new-name))
      (finally
        (.release sem))))

  IMaster
  ;; Takes the permit, then checks whether the db is already running or missing from the catalog;
  ;; in either case it releases the permit and returns the reason. Otherwise startup runs in a
  ;; future that keeps the permit until internal-start-database finishes, while this call waits up
  ;; to 30 seconds for peer-prom.
  (start-database [this db-id]
    (let [{:keys [td]} this
          coord-cluster (coord/create-system-cluster system-cluster-conf)]
      (acquire-transactor-semaphore sem)
      (let [reason-no-start
            (try 
              (if (get-database this db-id)
                {:status :already-started}
                (let [cat (catalog/get-catalog coord-cluster)]
                  (when-not (catalog/db-id->db-name cat db-id)
                    {:failed "database does not exist"})))
              (catch Throwable e
                (logger/warn e "Catalog check failed")
                (monitor/alarm :UnhandledException)
                {:failed "catalog check failed"}))]
        (merge td
               (if reason-no-start
                 (do (.release sem) reason-no-start)
                 (let [peer-prom (promise)]
                   ;; peer-prom is delivered once peers can connect
                   (future-call
                    #(try
                       (try
                         (internal-start-database this db-id peer-prom)
                         (catch Throwable t
                           ;; A failure before peers were told to connect is reported to the
                           ;; caller; a failure after that point fails the process.
                           (if-not (realized? peer-prom)
                             (do
                               (deliver peer-prom {:failed (.getMessage t)})
                               (logger/warn t "Start database failed")
                               nil)
                             (process/fail process/instance "Start database failed" t)))
                         (finally
                           (.release sem)))
                       (catch Throwable t
                         (logger/warn t "error executing future")
                         (monitor/alarm :UnhandledException)
                         (throw t))))
                   ;; A timeout answers the caller with :failed, but startup keeps running in the
                   ;; future and still holds the permit.
                   (deref peer-prom 30000 {:failed "database initialization timed out"})))))))
  
  ;; Builds one database's pipeline while the caller holds the master permit. It creates the queues
  ;; and the index permit, resolves the cluster config from the catalog, and claims the log. It
  ;; starts the reader so submissions can queue, tells the caller peers may connect, and only then
  ;; catches the db up from the index and log before creating and starting the other workers. Last,
  ;; it registers the Database, reports its memory index size to the indexer, and requests indexing
  ;; if the caught-up db needs it.
  (internal-start-database [this db-id peer-prom]
    (logger/log-time {:level :info :event :transactor/start-db :db-id db-id}
      ;; Only the unprocessed queue is bounded; the other queues are unbounded
      ;; LinkedBlockingQueues.
      (let [{:keys [databases system-cluster-conf]} this
            t-now (atom nil)
            unprocessed-updates-queue (ArrayBlockingQueue. max-unprocessed-queue)
            priority-updates-queue (LinkedBlockingQueue.)
            processed-updates-queue (LinkedBlockingQueue.)
            writer-queue (LinkedBlockingQueue.)
            log-tree-queue (LinkedBlockingQueue.)
            block-notify-queue (LinkedBlockingQueue.)
            fressian-for-notify-queue (LinkedBlockingQueue.)
            index-sem (Semaphore. 1)

            system-cluster (coord/create-system-cluster system-cluster-conf)
            catalog (catalog/get-catalog system-cluster)
            db-name (catalog/db-id->db-name catalog db-id)
            cluster-conf (merge system-cluster-conf
                                (catalog/parse-db-conf (get catalog db-name)))
            cluster (coord/create-db-cluster (assoc cluster-conf :shared-pool? false))
            olookup (olookup-factory cluster)
            {:keys [idxroot log]} (log/ensure-index-and-log cluster olookup db-id)
            log (log/claim log cluster)
            _ (when-not log (process/fail process/instance "Unable to claim log") (throw (Error. "Unable to claim log")))
            bound (promise)
            bg-reader (background (str "reader-" db-id) reader
                                  :db-id db-id
                                  :bound bound
                                  :unprocessed-updates-queue unprocessed-updates-queue
                                  :session-fn session-fn)
            _ (bg-reader)
            ;; A submission sent before the reader binds its queue would be dropped.
            _ @bound
            _ (deliver peer-prom {:status :started})
            {:keys [db size]} (log/catchup (db/db db-id
                                                  ;; Catch-up replays the log over the loaded index;
                                                  ;; meanwhile the reader fills the bounded queue,
                                                  ;; which nothing consumes until the processor starts
                                                  ;; below.
                                                  (index/load-index olookup idxroot))
                                           log)
            db (patch-901 db)
            requested-index-t-ref (atom (:indexBasisT db))
            db-ref (atom db)
            bg-fressianer (background (str "fressianer-" db-id) fressianer
                                      :processed-updates-queue processed-updates-queue
                                      :db-id db-id
                                      :writer-queue writer-queue
                                      :indexer indexer)
            bg-notify-fressianer (background (str "notify-fressianer-" db-id) notify-fressianer
                                             :fressian-for-notify-queue fressian-for-notify-queue
                                             :block-notify-queue block-notify-queue)
            shutdown-ref (promise)
            bg-processor (background (str "processor-" db-id) 
                                     processor 
                                     :unprocessed-updates-queue unprocessed-updates-queue
                                     :priority-updates-queue priority-updates-queue
                                     :fressian-for-notify-queue fressian-for-notify-queue
                                     :processed-updates-queue processed-updates-queue
                                     :log-tree-queue log-tree-queue
                                     :writer-queue writer-queue
                                     :index-sem index-sem
                                     :indexer indexer
                                     :db-ref db-ref
                                     :db-id db-id
                                     :cluster cluster
                                     :olookup olookup
                                     :session-fn session-fn
                                     :shutdown-ref shutdown-ref
                                     :requested-index-t-ref requested-index-t-ref)
            bg-writer (writer :db-id db-id
                              :writer-queue writer-queue
                              :log-tree-queue log-tree-queue
                              :block-threshold log/segment-threshold
                              :block-notify-queue block-notify-queue
                              :cs cluster
                              :olookup olookup
                              :log log)
            bg-block-notifier (background (str "block-notifier-" db-id) block-notifier
                                          :block-notify-queue block-notify-queue
                                          :db-id db-id
                                          :t-now t-now
                                          :session-fn session-fn
                                          :db-ref db-ref
                                          :indexer indexer)
            bg-log-treeifier (background (str "log-treeifier-" db-id) log-treeifier
                                         :cluster cluster
                                         :olookup olookup
                                         :log log
                                         :writer-queue writer-queue
                                         :log-tree-queue log-tree-queue
                                         :segment-threshold log/segment-threshold
                                         :dir-threshold log/dir-threshold)

            database (->Database db-ref cluster olookup [bg-reader bg-processor
                                                         bg-fressianer bg-notify-fressianer
                                                         bg-writer bg-block-notifier
                                                         bg-log-treeifier] 
                                 index-sem
                                 {:unprocessed-updates-queue unprocessed-updates-queue
                                  :processed-updates-queue processed-updates-queue
                                  :fressian-for-notify-queue fressian-for-notify-queue
                                  :writer-queue writer-queue
                                  :priority-updates-queue priority-updates-queue
                                  :block-notify-queue block-notify-queue
                                  :log-tree-queue log-tree-queue
                                  }
                                 requested-index-t-ref 
                                 shutdown-ref)]
        ;; Start order is not critical, because items put on the unbounded queues wait there until
        ;; their consumers run.
        (bg-processor)
        (bg-fressianer)
        (bg-notify-fressianer)
        (bg-writer)
        (bg-log-treeifier)
        (bg-block-notifier)

        ;; Registered only after every worker has been started, so get-database does not return a
        ;; database whose workers have not been launched.
        (.put ^Map databases db-id database)
        ;; The size returned by catch-up counts toward the indexer's memory usage for this db.
        (indexer/inc-memidx-usage indexer db-id size)
        (indexer/queue-index-jobs indexer)
        (when (db/memdb-needs-index? db)
          (queue/put priority-updates-queue {:request-index true :up-to-t (:basisT db)}))))
    :unused)

  ;; Removes the db from the indexer and the map right away, then shuts it down in a future, so the
  ;; caller does not wait for the workers to stop.
  (internal-stop-database [this db-id]
    (indexer/remove-database indexer db-id)
    (when-let [database (.remove ^Map (:databases this) db-id)]
      (future-call
       #(try
          (logger/log-time {:level :debug :event :transactor/shutdown-db :db-id db-id}
            @(common/async-shutdown database))
          (catch Throwable t
            (logger/warn t "error executing future")
            (monitor/alarm :UnhandledException)
            (throw t)))))
    :unused)
  
  (get-database [this db-id]
    (get (:databases this) db-id))

  (remote-ips [this]
    (aserver/remote-ips (:artemis-server this)))

  monitor/Metrics
  ;; merge-with + adds values with the same key, so queue lengths are summed across databases,
  ;; along with the indexer's metrics and the count of connected remote IPs.
  (metrics [this]
    (apply merge-with +
           {:RemotePeers (count (aserver/remote-ips artemis-server))}
           (monitor/metrics indexer)
           (map monitor/metrics (vals (:databases this)))))
  
  common/AsyncShutdown
  (async-shutdown [_]
    (future-call 
     #(try
        @(common/async-shutdown session-factory)
        @(common/async-shutdown artemis-server)
        (catch Throwable t
          (logger/warn t "error executing future")
          (monitor/alarm :UnhandledException)
          (throw t))))))

;; Handles admin RPC requests given as [cmd arg]. An arg whose :type is anything other than nil or
;; :cryptf is refused. Unknown commands return a protocol error, and every handled result is
;; logged.
(defn run-admin-command [master [cmd & [arg]]]
  (if-not (contains? #{nil :cryptf} (:type arg))
    (let [{:keys [td]} master]
      {:failed (str "Command not supported for " (:type td)
                    " transactor " (:version td))})
    (let [result
          (case cmd
            :start-database
            (start-database master arg)
            
            :create-database
            (create-database master arg)

            :delete-database
            (delete-database master arg)

            :request-index
            ;; :request-index takes a db-id as its arg, while :request-gc takes a map with :db-id
            ;; and :older-than.
            (if-let [dbase (get-database master arg)]
              (do (explicit-request-index dbase)
                  {:queued arg})
              {:failed "no database"})
            :request-gc 
            (let [{:keys [db-id older-than]} arg]
              (if-let [dbase (get-database master db-id)]
                (let [{:keys [cluster]} dbase]
                  (garbage/queue-gc cluster older-than)
                  {:queued db-id})
                {:failed "no database"}))
            :rename-database 
            (rename-database master arg)

            {:failed "protocol error"})]
      (logger/info :event :transactor/admin-command :cmd cmd :arg arg :result result)
      result)))

;; 0 below threshold, max-par from redline on, linear in between
(defn compute-index-parallelism
  ^double
  [{:keys [threshold redline max-par]} bytes]
  ;; Example: threshold 32, redline 64, max-par 4 and 48 bytes give 4 × 16/32 = 2.0.
  (cond (< bytes threshold) 0.0
        (>= bytes redline) max-par
        :else (* max-par
                 (/ (double (- bytes threshold))
                    (- redline threshold)))))

;; The redline sits halfway between memoryIndexThreshold and memoryIndexMax, and max-par is half
;; the available processors, at least 1. One watch recomputes the parallelism from the usage :total
;; on every change; a second watch logs each actual change and records it as a stat.
(defn start-dynamic-index-parallelism
  [memidx-usage]
  (let [threshold (config/property "datomic.memoryIndexThreshold")
        memidx-max (config/property "datomic.memoryIndexMax")
        redline (/ (+ threshold memidx-max) 2)
        config {:threshold threshold
                :redline redline
                :max-par (max 1 (quot (.availableProcessors (Runtime/getRuntime)) 2))}]
    (logger/info (merge {:event ::dynamic-index-parallelism} config))
    (add-watch memidx-usage ::dynamic-index-parallelism
               (fn [_key _ref _old-state usage]
                 ;; Rounded down to a long and floored at 1, so usage below the threshold still
                 ;; gives 1. Example: 8 processors give max-par 4, and usage three quarters of the
                 ;; way from threshold to redline gives 3.
                 (let [par (long (max 1 (compute-index-parallelism config (:total usage))))]
                   (reset! index/index-parallelism par))))
    (add-watch index/index-parallelism ::index-parallelism-metric
               (fn [_ _ oldval value]
                 (when-not (= oldval value)
                   (logger/info :event :update/index-compute-parallelism :value value)
                   (monitor/add-stat :IndexComputeParallelism value))))))

;; Starts the in-process messaging server, passing 2 or 1000000 depending on td's :type, and
;; connects an in-VM session factory whose sessions pre-acknowledge. It builds the indexer over the
;; shared databases map, then the Master, then serves admin requests over RPC and sets index
;; parallelism either dynamically or from a fixed property.
(defn create-master
  [& args]
  (logger/log-time {:level :debug :event :update/create-master}
    (let [{:keys [system-cluster-conf olookup-factory endpoint td]} args
          server (aserver/start-server endpoint
                                       (if (= :limited-edition (:type td))
                                         2
                                         1000000))]
      ;; With the BLOCK policy, senders to any *.tx-submit address wait once 256 KiB of messages
      ;; are pending, which carries the reader's back pressure out to peers.
      (aserver/add-address-settings server "*.tx-submit"
                                    :maxSizeBytes (* 256 1024) 
                                    :addressFullMessagePolicy org.apache.activemq.artemis.core.settings.impl.AddressFullMessagePolicy/BLOCK)
      (let [connector (aclient/create-connector aclient/in-vm-connector-factory
                                                :serverId (:port endpoint))
            session-factory (aclient/create-session-factory connector
                                                            {:ttl -1})

            session-fn #(aclient/start-session session-factory endpoint :pre-acknowledge true)
            databases (ConcurrentHashMap.)

            indexer (indexer/create-indexer
                     :databases databases)
            master (->Master system-cluster-conf
                             olookup-factory
                             endpoint server session-factory session-fn databases
                             indexer
                             ;; A fair semaphore, so admin commands waiting for the permit get it
                             ;; in arrival order.
                             (Semaphore. 1 true))
            master (assoc master :td td)]
        (aclient/create-rpc-server session-fn "admin.request" "admin.response" (partial run-admin-command master))
        (if (config/property "datomic.dynamicIndexParallelism")
          ;; The dynamic mode watches the indexer's memory-usage atom, so parallelism follows
          ;; memory use across all databases.
          (start-dynamic-index-parallelism (.memidx-usage ^datomic.indexer.IndexerImpl indexer))
          (reset! index/index-parallelism (config/property "datomic.indexParallelism")))
        master))))
