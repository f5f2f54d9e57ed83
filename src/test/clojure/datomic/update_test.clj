;; Drives the update master end to end by sending fressian messages over in-VM Artemis sessions:
;; admin commands, transactions and syncs, indexing, excision, gc, and a second master catching up.
;; It also checks update helpers directly. Master m1 on port 5501 is built when the namespace loads
;; and serves every end-to-end test. Each test uses its own database names, so their data never
;; meets. All masters and the writer's cluster share one temp data-dir.
(ns datomic.update-test
  (:require [clojure.test :refer [deftest is testing]]
            [datomic.artemis-client :as aclient]
            [datomic.cluster :as cluster]
            [datomic.common :as common]
            [datomic.db :as db]
            [datomic.fressian :as fressian]
            [datomic.log :as log]
            [datomic.monitor :as monitor]
            [datomic.transaction :as tx]
            [datomic.update :as update])
  (:import (java.io File)
           (java.nio ByteBuffer)
           (java.nio.file Files)
           (java.nio.file.attribute FileAttribute)
           (java.util UUID)
           (java.util.concurrent LinkedBlockingQueue)
           (org.apache.activemq.artemis.api.core.client ClientConsumer ClientMessage ClientSession)))

;; Created once at load; sharing it is what lets m2 in restart-catches-up open m1's database.
(def data-dir (str (Files/createTempDirectory "transactor-test" (make-array FileAttribute 0))))

;; A master on port over data-dir, started as the transactor's start does.
(defn master
  [port]
  (update/create-master :system-cluster-conf {:data-dir data-dir}
                        :olookup-factory cluster/olookup
                        :endpoint {:host "localhost" :port port}
                        :td {:type :limited-edition :version "test"}))

;; Sends x on a fresh in-VM session to address, having bound a queue on reply-address first, and
;; returns the first reply that satisfies reply?.
(defn request
  [port address reply-address x reply?]
  ;; port goes in as the in-VM :serverId, matching the :port the master was created with.
  (let [^ClientSession s (-> (aclient/create-connector aclient/in-vm-connector-factory :serverId port)
                             (aclient/create-session-factory {})
                             (aclient/start-session nil))
        ^ClientConsumer c (aclient/create-consumer s (aclient/create-temporary-queue s reply-address))
        ^ClientMessage m (aclient/fressian-message s (tx/write-handlers false) x)]
    ;; The reply queue was created above, before this send, so a quick reply can't be missed.
    (.send (aclient/create-producer s address) m)
    (try
      (loop []
        ;; A 30 s wait with no message ends the loop with nil; replies failing reply? are skipped.
        (when-let [r (.receive c 30000)]
          (let [v (fressian/read-value (aclient/input-stream r))]
            (if (reply? v) v (recur)))))
      (finally (.close s)))))

;; A random :id picks this transaction's reply out of the push address, which other replies and
;; notices share.
(defn transact
  [port db-id data]
  (let [id (str (UUID/randomUUID))]
    (request port (tx/submit-address db-id) (tx/push-address db-id)
             {:type :tx :id id :data data :options {}} #(= id (:id %)))))

(defn admin
  [m cmd arg]
  (update/run-admin-command m [cmd arg]))

;; Creates then starts the database and returns its db-id for the other helpers.
(defn start
  [m db-name]
  (let [{:keys [db-id]} (admin m :create-database {:db-name db-name})]
    (admin m :start-database db-id)
    db-id))

(defn current-db
  [m db-id]
  @(:db-ref (update/get-database m db-id)))

(defn file-count
  [db-id]
  ;; Counts the entries in the database's directory so the gc test can see files go away.
  (count (.list (File. ^String data-dir ^String db-id))))

(def m1 (master 5501))

(deftest admin-commands
  (let [{:keys [created db-id]} (admin m1 :create-database {:db-name "a"})]
    (is created)
    ;; A second create under the same name reports :created false and the same db-id.
    (is (= {:created false :db-id db-id} (admin m1 :create-database {:db-name "a"})))
    (is (= :started (:status (admin m1 :start-database db-id))))
    (is (= :already-started (:status (admin m1 :start-database db-id))))
    (is (:failed (admin m1 :start-database "nothing")))
    (admin m1 :create-database {:db-name "b"})
    (testing "rename"
      (is (= db-id (:db-id (admin m1 :rename-database {:db-name "a" :new-name "c"}))))
      (is (:failed (admin m1 :rename-database {:db-name "c" :new-name "b"})))
      (is (:failed (admin m1 :rename-database {:db-name "a" :new-name "d"}))))
    (testing "refused and unknown commands, over the admin RPC"
      (is (= {:failed "Command not supported for :limited-edition transactor test"}
             (admin m1 :create-database {:db-name "e" :type :pro})))
      (is (= {:failed "protocol error"}
             ;; Goes over the admin RPC rather than run-admin-command; map? takes the first map
             ;; reply.
             (request 5501 "admin.request" "admin.response" [:frob nil] map?))))
    (testing "metrics"
      (is (= 0 (:RemotePeers (monitor/metrics m1))))
      (is (contains? (monitor/metrics m1) :MemoryIndexBytes)))
    (testing "delete"
      (is (= {:db-id db-id} (admin m1 :delete-database {:db-name "c"})))
      (is (nil? (update/get-database m1 db-id)))
      (is (:failed (admin m1 :delete-database {:db-name "c"}))))))

(deftest transact-and-sync
  (let [db-id (start m1 "t")
        {:keys [t data tempids]} (transact 5501 db-id [{:db/id "a" :name "Ann"}])]
    (is (= 1 t))
    (is (= [:db/txInstant :name] (map :a data)))
    (is (= (get tempids "a") (:e (second data))))
    (testing "a bad transaction answers an error and leaves the db as it was"
      (is (= :db.error/invalid-tx-data
             (:db/error (:error-data (transact 5501 db-id [[:db/add "b" :name]])))))
      (is (= 1 (:basisT (current-db m1 db-id)))))
    (testing "sync comes straight back"
      (is (= {:type :sync :id "s"}
             (request 5501 (tx/submit-address db-id) (tx/push-address db-id) {:type :sync :id "s"} map?))))))

(deftest index-excise-and-gc
  (let [db-id (start m1 "x")
        ann (get-in (transact 5501 db-id [{:db/id "a" :name "Ann"} {:db/id "b" :name "Bob"}]) [:tempids "a"])
        index! #(request 5501 (tx/push-address db-id) (tx/push-address db-id)
                         {:ignored true} (fn [v] (when (:ignored v) (admin m1 :request-index db-id)) (:notification v)))]
    ;; index! sends a marker to the push address and requests the index only once the marker comes
    ;; back, so the consumer is already bound when the :notification arrives.
    (is (= :new-index (:notification (index!))))
    (is (= 1 (:indexBasisT (current-db m1 db-id))))
    (transact 5501 db-id [[:db/excise ann]])
    (is (= :new-index (:notification (index!))))
    (is (= ["Bob"] (map :v (db/datoms (current-db m1 db-id) :aevt [:name]))))
    (let [before (file-count db-id)]
      ;; older-than the current time covers everything written so far; the reply only says :queued,
      ;; hence the sleep before counting files.
      (is (= {:queued db-id} (admin m1 :request-gc {:db-id db-id :older-than (System/currentTimeMillis)})))
      (Thread/sleep 500)
      (is (< (file-count db-id) before)))))

(deftest restart-catches-up
  (let [db-id (start m1 "r")]
    (transact 5501 db-id [{:db/id "a" :name "Ann"}])
    ;; m2 on 5502 opens the same data-dir, picks up m1's transaction, and must hand out a t past
    ;; it.
    (let [m2 (master 5502)]
      (try
        (admin m2 :start-database db-id)
        (is (= 3 (:t (transact 5502 db-id [{:db/id "b" :name "Bob"}]))))
        ;; Waits for m2 to shut down so port 5502 and its threads are released.
        (finally @(common/async-shutdown m2))))))

(deftest index-parallelism-ranges
  (let [config {:threshold 32 :redline 64 :max-par 4}]
    ;; Below the threshold there is no parallelism. 48 sits halfway from 32 to 64 and gets 2.0,
    ;; half of max-par 4. At the redline it reaches 4.
    (is (= 0.0 (update/compute-index-parallelism config 31)))
    (is (= 2.0 (update/compute-index-parallelism config 48)))
    (is (== 4 (update/compute-index-parallelism config 64)))))

(deftest writer-appends-blocks-past-the-threshold
  (let [c (cluster/create (File. ^String data-dir "writer"))
        wq (LinkedBlockingQueue.)
        lq (LinkedBlockingQueue.)
        txes (vec (for [t [1 2 3 4]]
                    {:type :fressianed-tx :id (str t) :t t :logged (promise)
                     :fressianed-tx (ByteBuffer/allocate 400)}))
        _ (.addAll wq txes)
        w ((update/writer :writer-queue wq :log-tree-queue lq :block-threshold 1000 :cs c :db-id "w"
                          :log (:log (log/ensure-index-and-log c (cluster/olookup c) "w"))))]
    ;; Waits up to 5 s on each :logged promise before the queued tails are checked.
    (is (every? #(deref (:logged %) 5000 false) txes))
    @(common/async-shutdown w)
    ;; Three 400-byte transactions make 1200 bytes, past the 1000 threshold, so one tail holds t
    ;; 1–3; the next tail holds all four.
    (is (= [[1 2 3] [1 2 3 4]] (map (comp log/tail-ts :tail) lq)))))

(deftest patch-901-only-when-all-equal
  (let [{db :db-after} (db/with-tx (db/db "p" {:basisT 0 :nextT 1}) [[:db/add "a" :name "A"]])]
    ;; A db fresh from one transaction comes back unchanged.
    (is (= db (update/patch-901 db)))
    (is (= {:basisT 1 :indexBasisT 1 :nextT 3}
           ;; With basisT and indexBasisT both 3, the patch gives basisT and indexBasisT 1 and
           ;; nextT 3.
           (select-keys (update/patch-901 (assoc db :basisT 3 :indexBasisT 3)) [:basisT :indexBasisT :nextT])))))

(deftest swap-xf-retries-and-returns-the-whole-result
  (let [a (atom 0)
        calls (atom 0)
        ret (update/swap-xf! a :v (fn [v] (when (= 1 (swap! calls inc)) (reset! a 10)) {:v (inc v) :other true}))]
    ;; The whole map from f comes back, while the atom holds only its :v.
    (is (= {:v 11 :other true} ret))
    (is (= 11 @a))
    (is (= 2 @calls))))

(deftest with-tx-errors
  (let [db (db/db "w" {:basisT 0 :nextT 1})]
    (is (thrown? clojure.lang.ExceptionInfo (db/with-tx db {:not :a-list})))
    (is (thrown? clojure.lang.ExceptionInfo (db/with-tx db [[:db/frob "a" :name "A"]])))
    ;; A malformed :db/add leaves :db-after equal to the input db instead of throwing as db/with-tx
    ;; does.
    (is (= db (:db-after (update/with-tx* db [[:db/add "a"]]))))))

(deftest log-treeifier-keeps-the-latest-new-tail
  (let [q (LinkedBlockingQueue. ^java.util.Collection (for [i [1 2 3]] {:type :new-tail :tail i}))
        seen (atom [])
        root {"r" {:children []}}]
    ;; The redefined handler records the :tail of each request it gets; with three new-tail items
    ;; queued, only the last should reach it.
    (with-redefs [update/handle-log-tree-request (fn [msg _] (swap! seen conj (:tail msg)))]
      (let [f (future (update/log-treeifier nil :olookup root :log {:root-id "r"} :log-tree-queue q))]
        ;; log-treeifier keeps running, so the future is cancelled after giving it 300 ms.
        (Thread/sleep 300)
        (future-cancel f)))
    (is (= [3] @seen))))
