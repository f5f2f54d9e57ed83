;; The durable log of one database, stored under "log" in its store as {:root-id :tail}. The tail
;; holds the most recent transactions as {:t :tx bytes}; older ones live in a tree whose leaves
;; {:txes [...]} hold about segment-threshold bytes each and whose directory nodes {:children ids}
;; hold at most dir-threshold children. Nodes never change: a new root replaces them, and the ones
;; it no longer needs become garbage. The log in memory carries its :cluster.
(ns datomic.log
  (:require [datomic.cluster :as cluster]
            [datomic.db :as db]
            [datomic.fressian :as fressian])
  (:import (java.nio ByteBuffer)
           (java.util UUID)))

;; Bytes of transactions in a leaf, and in a block the writer appends at once.
(def segment-threshold 65536)

;; Most children of a directory node.
(def dir-threshold 64)

;; Stores node under a new id and returns the id.
(defn- write-node
  [cluster node]
  (let [id (str (UUID/randomUUID))]
    (cluster/write-value cluster id node)
    id))

;; The bytes left in buf, which stays as it is.
(defn- buf->bytes
  ^bytes [^ByteBuffer buf]
  (let [buf (.duplicate buf)
        bytes (byte-array (.remaining buf))]
    (.get buf bytes)
    bytes))

;; Writes log without its cluster and returns it.
(defn- persist
  [log]
  (cluster/write-value (:cluster log) "log" (dissoc log :cluster))
  log)

;; The stored log of cluster, or nil.
(defn find-log
  [cluster olookup]
  (when-let [log (olookup "log")]
    (assoc log :tail (vec (:tail log)) :cluster cluster)))

;; {:idxroot :log}, storing an empty log with an empty root when there is none.
(defn ensure-index-and-log
  [cluster olookup db-id]
  {:idxroot (olookup "index-root")
   :log (or (find-log cluster olookup)
            (persist {:root-id (write-node cluster {:children []}) :tail [] :cluster cluster}))})

;; Records this transactor as the log's writer.
(defn claim
  [log cluster]
  (persist (assoc log :owner (str (UUID/randomUUID)) :cluster cluster)))

;; [leaf-ids dir-ids] of the tree under root-id, leaves in log order.
(defn- tree-ids
  [olookup root-id]
  (let [node (olookup root-id)]
    (if-let [children (:children node)]
      (reduce (fn [[ls ds] id] (let [[l d] (tree-ids olookup id)] [(into ls l) (into ds d)]))
              [[] [root-id]] children)
      [[root-id] []])))

;; A tree over leaf-ids built of new directory nodes; returns its root id.
(defn- build-dirs
  [cluster dir-threshold leaf-ids]
  (loop [ids leaf-ids]
    (let [dirs (mapv #(write-node cluster {:children (vec %)})
                     (or (seq (partition-all dir-threshold ids)) [[]]))]
      (if (= 1 (count dirs)) (first dirs) (recur dirs)))))

;; The transaction {:t :data :tempids} of a tail or leaf entry.
(defn- read-tx
  [entry]
  (fressian/read-value (:tx entry)))

;; Every entry of the tree, then of the tail.
(defn- entries
  [log]
  (let [olookup (cluster/olookup (:cluster log))]
    (concat (mapcat #(:txes (olookup %)) (first (tree-ids olookup (:root-id log))))
            (:tail log))))

;; Replays every logged transaction after db's index into its memory index: {:db :size}.
(defn catchup
  [db log]
  (let [db (reduce (fn [db entry]
                     (let [{:keys [t data tempids]} (read-tx entry)]
                       (db/add-datoms db t (+ t 1 (count tempids)) (vec data))))
                   db
                   (filter #(< (:indexBasisT db) (:t %)) (entries log)))]
    {:db db :size (db/memidx-bytes (:memidx db))}))

;; The log form of a processed transaction.
(defn fressianed-tx
  ^ByteBuffer [{:keys [t data tempids]}]
  (fressian/write-value {:t t :data data :tempids tempids}))

;; Appends the writer's fressianed transactions to the tail and stores the log.
(defn append
  [log cs txes]
  (persist (update log :tail into
                   (for [{:keys [t fressianed-tx]} txes]
                     {:t t :tx (buf->bytes fressianed-tx)}))))

(defn tail-empty?
  [tail]
  (empty? tail))

(defn tail-ts
  [tail]
  (mapv :t tail))

(defn tail-byte-count
  [tail]
  (reduce + 0 (map #(alength ^bytes (:tx %)) tail)))

;; The entries of tail after t; all of them when t is nil.
(defn since
  [tail t]
  (if t (filterv #(< t (:t %)) tail) tail))

;; tail cut into leaves of at least segment-threshold bytes, the last one of what is left.
(defn create-leaves
  [segment-threshold tail]
  (loop [leaves [] leaf [] bytes 0 [entry & more :as tail] tail]
    (cond
      (empty? tail) (cond-> leaves (seq leaf) (conj {:txes leaf}))
      (<= segment-threshold bytes) (recur (conj leaves {:txes leaf}) [] 0 tail)
      :else (recur leaves (conj leaf entry) (+ bytes (alength ^bytes (:tx entry))) more))))

;; Stores leaves and a new root over the old tree's leaves and them: {:root-id :garbage-ids}.
(defn extend-tree
  [cluster olookup root-id dir-threshold leaves]
  (let [[leaf-ids dir-ids] (tree-ids olookup root-id)
        new-ids (mapv #(write-node cluster %) leaves)]
    {:root-id (build-dirs cluster dir-threshold (into leaf-ids new-ids))
     :garbage-ids dir-ids}))

;; Makes root-id the log's root, trims the tail up to t, and stores the log.
(defn adopt-root
  [log cs root-id t]
  (persist (assoc log :root-id root-id :tail (since (:tail log) t))))

(defn get-root-id
  [log]
  (:root-id log))

;; {:t} of the last transaction in the tree under root-id; :t is nil for an empty tree.
(defn last-tree-tx
  [olookup root-id]
  {:t (when-let [leaf-id (last (first (tree-ids olookup root-id)))]
        (:t (last (:txes (olookup leaf-id)))))})

;; Rewrites each leaf of log's tree that holds datoms of the entities in xpreds, without them:
;; {:replaced {old-leaf-id new-leaf-id}}.
(defn excise
  [cluster olookup log xpreds]
  (let [excised? #(contains? xpreds (:e %))]
    {:replaced
     (into {}
           (for [id (first (tree-ids olookup (:root-id log)))
                 :let [txes (:txes (olookup id))]
                 :when (some #(some excised? (:data (read-tx %))) txes)]
             [id (write-node cluster
                             {:txes (mapv (fn [entry]
                                            (let [tx (update (read-tx entry) :data #(vec (remove excised? %)))]
                                              (assoc entry :tx (buf->bytes (fressianed-tx tx)))))
                                          txes)})]))}))

;; A new root over root-id's leaves with the leaves replaced by excise: {:root-id :garbage-ids}.
(defn excise-root
  [cluster olookup root-id {:keys [replaced]}]
  (let [[leaf-ids dir-ids] (tree-ids olookup root-id)]
    {:root-id (build-dirs cluster dir-threshold (mapv #(get replaced % %) leaf-ids))
     :garbage-ids (into dir-ids (filter replaced leaf-ids))}))
