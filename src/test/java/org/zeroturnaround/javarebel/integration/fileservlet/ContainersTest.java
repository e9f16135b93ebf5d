/*
 * Runs the same HTTP checks against the default servlet of four containers: Jetty ee8, Jetty ee10,
 * Tomcat and Undertow. Each container is set up the same way: a free port, context path /c,
 * Site.root as the base resource, home.html as the welcome file, and the container's default
 * servlet mapped to "/". The extra-paths property is set once before all tests and cleared after
 * them. Inside check, Site.replacedResources flips a system property mid-run, which
 * ServletIntegration reads on each call. Each test stops its server in a finally block, so a
 * failed assertion still frees the port.
 */
package org.zeroturnaround.javarebel.integration.fileservlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zeroturnaround.javarebel.integration.fileservlet.Site.get;

import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import io.undertow.Undertow;
import io.undertow.server.handlers.resource.PathResourceManager;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentManager;

/**
 * Each container's own default servlet, as the stand-in agent and the plug-in rewrite it: with
 * replaced resources it answers through the project's file servlet, and without them as before.
 */
class ContainersTest {

  private static final String[] WELCOME_FILES = {"home.html"};

  @BeforeAll
  static void extraPathsFromTheContext() {
    // The value has the form dir=pattern: Site.extra is searched for names matching *.css, so
    // /e.css can be found even though root has no e.css.
    System.setProperty("fileservlet.extraPaths", Site.extra + "=*.css");
  }

  @AfterAll
  static void noExtraPaths() {
    System.clearProperty("fileservlet.extraPaths");
  }

  private static void check(String base) throws Exception {
    Site.replacedResources(true);
    // The expected ETag is W/"length-lastModified": a.txt holds 10 bytes and Site fixes its
    // modification time, so the tag is W/"10-1700000000000".
    assertEquals("W/\"10-" + Site.LAST_MODIFIED + "\"", get(base + "/a.txt").headers().firstValue("ETag").orElse(null));
    // sub holds home.html, so the welcome file answers for the directory.
    assertEquals("home", get(base + "/sub/").body());
    // sub2 has no welcome file, so the answer is a generated listing.
    assertTrue(get(base + "/sub2/").body().contains("Directory: "));
    assertEquals("extra", get(base + "/e.css").body());
    // With resources not replaced, the container answers on its own and does not know Site.extra,
    // so e.css is not found.
    Site.replacedResources(false);
    assertEquals(404, get(base + "/e.css").statusCode());
  }

  private static void checkJetty(Handler context) throws Exception {
    Server server = new Server(0);
    server.setHandler(context);
    server.start();
    try {
      // Server(0) binds a free port, and the actual port is read from the first connector once the
      // server has started.
      check("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/c");
    } finally {
      server.stop();
    }
  }

  @Test
  void jettyEe8() throws Exception {
    org.eclipse.jetty.ee8.servlet.ServletContextHandler context = new org.eclipse.jetty.ee8.servlet.ServletContextHandler();
    context.setContextPath("/c");
    context.setBaseResourceAsPath(Site.root);
    context.setWelcomeFiles(WELCOME_FILES);
    context.addServlet(org.eclipse.jetty.ee8.servlet.DefaultServlet.class, "/");
    // The ee8 context is not a core Jetty Handler itself, so its core context handler is what the
    // server gets; the ee10 context below is passed as it is.
    checkJetty(context.getCoreContextHandler());
  }

  @Test
  void jettyEe10() throws Exception {
    org.eclipse.jetty.ee10.servlet.ServletContextHandler context = new org.eclipse.jetty.ee10.servlet.ServletContextHandler("/c");
    context.setBaseResourceAsPath(Site.root);
    context.setWelcomeFiles(WELCOME_FILES);
    context.addServlet(org.eclipse.jetty.ee10.servlet.DefaultServlet.class, "/");
    checkJetty(context);
  }

  @Test
  void tomcat() throws Exception {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
    tomcat.setPort(0);
    Context context = tomcat.addContext("/c", Site.root.toString());
    Tomcat.addServlet(context, "default", new org.apache.catalina.servlets.DefaultServlet());
    context.addServletMappingDecoded("/", "default");
    context.addWelcomeFile(WELCOME_FILES[0]);
    // Without this call Tomcat creates no connector and would not listen.
    tomcat.getConnector();
    tomcat.start();
    try {
      check("http://localhost:" + tomcat.getConnector().getLocalPort() + "/c");
    } finally {
      tomcat.stop();
      tomcat.destroy();
    }
  }

  @Test
  void undertow() throws Exception {
    DeploymentManager manager = Servlets.defaultContainer().addDeployment(Servlets.deployment()
        .setClassLoader(getClass().getClassLoader())
        .setContextPath("/c")
        .setDeploymentName("c")
        .setResourceManager(new PathResourceManager(Site.root))
        .addWelcomePages(WELCOME_FILES));
    manager.deploy();
    Undertow server = Undertow.builder().addHttpListener(0, "localhost")
        .setHandler(io.undertow.Handlers.path().addPrefixPath("/c", manager.start())).build();
    server.start();
    try {
      // Port 0 was asked for, so the bound port is read back from the first listener's address.
      check("http://localhost:" + ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort() + "/c");
    } finally {
      server.stop();
      manager.undeploy();
    }
  }
}
