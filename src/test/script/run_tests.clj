;; Runs the test namespaces that clojure-maven-plugin lists in the properties
;; file it passes, and prints the count of tests run, which the plugin's own
;; script leaves empty.
(require 'clojure.test)

(let [props (doto (java.util.Properties.)
              (.load (java.io.FileInputStream. ^String (first *command-line-args*))))
      namespaces (for [[k v] props :when (.startsWith ^String k "ns.")] (symbol v))
      _ (apply require namespaces)
      {:keys [test fail error]} (apply clojure.test/run-tests namespaces)]
  (println (str "Tests run: " test ", Failures: " fail ", Errors: " error ", Skipped: 0"))
  (shutdown-agents)
  (System/exit (+ fail error)))
