;; Finds the stores under the data directory: the catalog's and each database's.
(ns datomic.coordination
  (:require [clojure.java.io :as io]
            [datomic.catalog :as catalog]
            [datomic.cluster :as cluster]
            [datomic.common :as common]))

;; The catalog's store.
(defn create-system-cluster
  [conf]
  (cluster/create (io/file (common/getx conf :data-dir) "system")))

;; The store of the db named by :db-id.
(defn create-db-cluster
  [conf]
  (cluster/create (io/file (common/getx conf :data-dir) (common/getx conf :db-id))))

;; conf with :db-name resolved to :db-id through the catalog.
(defn cluster-conf->resolved-conf
  [conf]
  (let [cat (catalog/get-catalog (create-system-cluster conf))]
    (merge conf (catalog/parse-db-conf (get cat (:db-name conf))))))
