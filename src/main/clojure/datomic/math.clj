(ns datomic.math)
