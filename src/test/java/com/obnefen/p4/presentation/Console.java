/*
 * Starts the console web application once per test JVM on a free loopback port and serves it to
 * any number of Console objects. Each Console has its own HttpClient with its own cookie jar, so
 * separate instances act as separate browser sessions. get and getBytes throw an AssertionError on
 * any status other than 200, while send and load return the answer whatever its status. The static
 * helpers read fixtures from the test classpath under /com/obnefen/p4/ and build snapshots or a
 * request object for tests that call ProfilerState directly, without HTTP.
 */
package com.obnefen.p4.presentation;

import com.obnefen.p4.client.P4Snapshot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The console in an embedded Jetty 9.4 with its web.xml and pages, as jetty:run serves it, on
 * loopback; an instance is one browser session with its cookie jar.
 */
class Console {
  /**
   * Stays null until start has run and is then shared by every instance; a non-null value also
   * marks the server as started.
   */
  private static URI base;

  final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager())
      .followRedirects(HttpClient.Redirect.NORMAL).build();

  Console() throws Exception {
    start();
  }

  /**
   * Being synchronized together with the null check means that concurrent constructors start only
   * one server.
   */
  private static synchronized void start() throws Exception {
    if (base != null) {
      return;
    }
    // Port 0 lets the operating system pick a free port; the real port is read from the server
    // once it has started.
    Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    WebAppContext app = new WebAppContext();
    app.setContextPath("/");
    // Resources are looked up in src/main/webapp first, then in stubs/overlib; both paths are
    // relative to the working directory, so the tests must run from the project root.
    app.setBaseResource(new ResourceCollection(new String[] {"src/main/webapp", "stubs/overlib"}));
    app.setParentLoaderPriority(true);
    // The JSP initializer, the InstanceManager attribute and the initializers starter together let
    // the pages compile as JSPs; all three must be in place before server.start().
    app.setAttribute("org.eclipse.jetty.containerInitializers",
        Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
    app.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
    app.addBean(new ServletContainerInitializersStarter(app), true);
    server.setHandler(app);
    server.start();
    // The trailing slash makes resolve("top") give /top rather than replacing the last path
    // segment.
    base = URI.create("http://127.0.0.1:" + server.getURI().getPort() + "/");
  }

  /**
   * Returns any status unchecked, for callers that inspect failures themselves.
   */
  HttpResponse<String> send(String path) throws IOException, InterruptedException {
    return browser.send(HttpRequest.newBuilder(base.resolve(path)).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  /** The page at path, which must answer 200. */
  String get(String path) throws IOException, InterruptedException {
    HttpResponse<String> response = send(path);
    if (response.statusCode() != 200) {
      throw new AssertionError(path + " answered " + response.statusCode() + ": " + response.body());
    }
    return response.body();
  }

  /**
   * Used for binary answers such as images and saved profiles, where decoding the body as text
   * would corrupt it.
   */
  byte[] getBytes(String path) throws IOException, InterruptedException {
    HttpResponse<byte[]> response = browser.send(HttpRequest.newBuilder(base.resolve(path)).build(),
        HttpResponse.BodyHandlers.ofByteArray());
    if (response.statusCode() != 200) {
      throw new AssertionError(path + " answered " + response.statusCode());
    }
    return response.body();
  }

  /** Opens the console as a browser does: index.jsp, then its top and main frames. */
  void open() throws IOException, InterruptedException {
    get("index.jsp");
    get("top?action=goto_connections");
    get("main");
  }

  /** Loads a profile file as the profiles page's upload form does. */
  String load(String fileName, byte[] data) throws IOException, InterruptedException {
    // The session first visits the frames, as a browser would, and only then posts the upload.
    open();
    // The boundary must not occur inside the uploaded data, or the server would split the file
    // there.
    String boundary = "----p4test";
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // Two parts are written: the action field set to load_profile, then the file part with its own
    // headers; CRLF line endings and the closing "--" follow the multipart format.
    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\n"
        + "load_profile\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; "
        + "filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
        .getBytes("UTF-8"));
    body.write(data);
    body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
    HttpResponse<String> response = browser.send(HttpRequest.newBuilder(base.resolve("top"))
        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
        HttpResponse.BodyHandlers.ofString());
    // The body is returned without checking the status, so tests can look for the error text of a
    // failed load.
    return response.body();
  }

  static byte[] fixture(String name) throws IOException {
    // A missing fixture gives a null stream here, so readAllBytes throws a NullPointerException.
    try (InputStream in = Console.class.getResourceAsStream("/com/obnefen/p4/" + name)) {
      return in.readAllBytes();
    }
  }

  static P4Snapshot snapshot(String name) throws IOException {
    P4Snapshot snapshot = new P4Snapshot();
    snapshot.readXML(Console.class.getResourceAsStream("/com/obnefen/p4/" + name));
    return snapshot;
  }

  /** A request that carries only the opid parameter, as opdetail.jsp is reached. */
  static HttpServletRequest opid(int opid) {
    // The proxy answers getParameter("opid") with the number as a string and every other call with
    // null; any method with a primitive return type would therefore throw, since null cannot be
    // unboxed.
    return (HttpServletRequest) Proxy.newProxyInstance(Console.class.getClassLoader(),
        new Class[] {HttpServletRequest.class},
        (proxy, method, args) -> method.getName().equals("getParameter") && "opid".equals(args[0])
            ? "" + opid : null);
  }
}
