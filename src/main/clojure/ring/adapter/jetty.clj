(ns ring.adapter.jetty
  "Serves a handler on Jetty through the compiled proxy over AbstractHandler."
  (:import (org.eclipse.jetty.server Request Server)
           (org.eclipse.jetty.server.handler AbstractHandler)))

(defn proxy-handler
  "Returns a Jetty handler whose handle calls (handler request response) with
  the servlet request and response, then marks the request handled."
  [handler]
  (proxy [AbstractHandler] []
    (handle [_ ^Request base-request request response]
      (handler request response)
      (.setHandled base-request true))))

(defn run-jetty
  "Starts and returns a Jetty server on (:port options), 0 for a free port,
  whose handler is (proxy-handler handler)."
  [handler {:keys [port]}]
  (doto (Server. (int port))
    (.setHandler (proxy-handler handler))
    (.start)))
