/*
 * Tests the Clojure `run-jetty` adapter from Java. Each test starts a server on a free port with
 * an echo handler, reaches it over HTTP through the connector's bound port, and may use
 * `update-proxy` to swap the handler's method mappings at runtime. The Clojure vars are resolved
 * once per class. The `server` field set by `start` is stopped after each test, so every test must
 * call `start` before anything else.
 */
package ring.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import clojure.java.api.Clojure;
import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.RT;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import ring.adapter.jetty.proxy$org.eclipse.jetty.server.handler.AbstractHandler$ff19274a;

public class JettyTest {
  /**
   * Resolved once in load; the namespace is required first so that `run-jetty` is bound before its
   * var is looked up.
   */
  static IFn runJetty, updateProxy, proxyMappings, constantly;
  Server server;

  @BeforeClass
  public static void load() {
    Clojure.var("clojure.core", "require").invoke(Clojure.read("ring.adapter.jetty"));
    runJetty = Clojure.var("ring.adapter.jetty", "run-jetty");
    updateProxy = Clojure.var("clojure.core", "update-proxy");
    proxyMappings = Clojure.var("clojure.core", "proxy-mappings");
    constantly = Clojure.var("clojure.core", "constantly");
  }

  @After
  public void stop() throws Exception {
    server.stop();
  }

  Handler start() {
    // Writes the method, a space and the URI, so a GET for /a/b yields "GET /a/b". IOException is
    // rethrown unchecked because `invoke` cannot declare it.
    IFn echo = new AFn() {
      public Object invoke(Object request, Object response) {
        try {
          HttpServletRequest req = (HttpServletRequest) request;
          ((HttpServletResponse) response).getWriter().print(req.getMethod() + " " + req.getRequestURI());
          return null;
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    };
    // Port 0 lets the OS pick any free port, and `open` reads the bound port back from the first
    // connector.
    server = (Server) runJetty.invoke(echo, Clojure.read("{:port 0}"));
    return server.getHandler();
  }

  HttpURLConnection open(String path) throws IOException {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    return (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
  }

  String get(String path) throws IOException {
    try (InputStream in = open(path).getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
      // The "\\A" delimiter matches only at the start of input, so `next` returns the whole body
      // as one token; an empty body makes `next` throw NoSuchElementException.
      return s.useDelimiter("\\A").next();
    }
  }

  @Test
  public void servesEachRequestThroughTheCompiledProxy() throws Exception {
    Handler handler = start();
    assertTrue(handler instanceof AbstractHandler$ff19274a);
    assertEquals("GET /hello", get("/hello"));
    assertEquals("GET /a/b", get("/a/b"));
  }

  @Test
  public void unmappedHandleAnswers500() throws Exception {
    Handler handler = start();
    // Mapping handle to nil removes it from the proxy's mappings; the test expects the request to
    // then answer with status 500.
    updateProxy.invoke(handler, RT.map("handle", null));
    assertEquals(500, open("/x").getResponseCode());
  }

  @Test
  public void fallsBackToJettyLifecycleAndContainer() throws Exception {
    AbstractHandler$ff19274a handler = (AbstractHandler$ff19274a) start();
    assertEquals("STARTED", handler.getState());
    server.stop();
    assertEquals("STOPPED", handler.getState());
    // An empty anonymous subclass gives a plain lifecycle bean whose start and stop follow the
    // server once it is added to the handler.
    AbstractLifeCycle bean = new AbstractLifeCycle() {};
    assertTrue(handler.addBean(bean));
    server.start();
    assertTrue(bean.isStarted());
    assertTrue(handler.getBeans().contains(bean));
    assertTrue(handler.dump().contains(bean.toString()));
    server.stop();
    assertTrue(bean.isStopped());
  }

  @Test
  public void mappedMethodsReplaceJettys() throws Exception {
    Handler handler = start();
    // `constantly` builds functions that ignore their arguments, so the mapped methods return
    // fixed values while handle stays mapped.
    updateProxy.invoke(handler, RT.map("toString", constantly.invoke("mapped"), "isRunning", constantly.invoke(false)));
    assertEquals("mapped", handler.toString());
    assertFalse(handler.isRunning());
    assertTrue(RT.booleanCast(RT.contains(proxyMappings.invoke(handler), "handle")));
    // Mapping to nil drops these entries, so the calls fall back to the inherited implementations,
    // for example toString as class name, @ and hash.
    updateProxy.invoke(handler, RT.map("toString", null, "isRunning", null));
    assertTrue(handler.toString().startsWith("AbstractHandler$ff19274a@"));
    assertTrue(handler.isRunning());
  }
}
