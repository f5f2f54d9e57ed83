(ns datomic.memory)
