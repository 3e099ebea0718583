;; Example back end on port 8080: answers each request with its method and path.
(require '[ring.adapter.jetty :refer [run-jetty]])

(defn hello [request response]
  (.print (.getWriter response) (str (.getMethod request) " " (.getRequestURI request))))

(.join (run-jetty hello {:port 8080}))
