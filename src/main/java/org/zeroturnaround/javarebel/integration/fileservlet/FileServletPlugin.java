/*
 * Registers DefaultServletCBP for a fixed list of default servlet class names and decides whether
 * the plugin applies to a class loader. A static block builds two arrays. The processor is
 * registered for every name in classNames. checkDependencies looks first for any name in
 * dependencyNames, then falls back to class-loader checks for special cases.
 */
package org.zeroturnaround.javarebel.integration.fileservlet;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class FileServletPlugin implements Plugin {

  /**
   * Contains every name in dependencyNames plus one more that is only patched, not used for
   * detection.
   */
  private static final String classNames[];
  private static final String dependencyNames[];

  static {
    List<String> result = new ArrayList<String>();
    List<String> dependencies = new ArrayList<String>();

    // The order of names does not matter, because checkDependencies stops at the first one found.
    result.add("org.eclipse.jetty.servlet.DefaultServlet"); // Jetty
    result.add("org.eclipse.jetty.ee8.servlet.DefaultServlet"); // Jetty
    result.add("org.eclipse.jetty.ee9.servlet.DefaultServlet"); // Jetty
    result.add("org.eclipse.jetty.ee10.servlet.DefaultServlet"); // Jetty
    result.add("org.eclipse.jetty.ee10.servlet.ResourceServlet");
    result.add("org.eclipse.jetty.ee11.servlet.ResourceServlet");
    result.add("org.apache.catalina.servlets.DefaultServlet"); // Tomcat
    result.add("io.undertow.servlet.handlers.DefaultServlet"); // Undertow
    result.add("com.caucho.servlets.FileServlet"); // Resin
    result.add("com.sap.engine.services.servlets_jsp.server.servlet.DefaultServlet"); // SAP NetWeaver
    result.add("com.ibm.ws.webcontainer.servlet.SimpleFileServlet"); // IBM WebSphere

    // dependencies
    dependencies.addAll(result);
    // add additional classes to plugin class names.
    result.add("weblogic.servlet.FileServlet"); // Weblogic

    // The arrays are built once and never changed afterwards.
    classNames = result.toArray(new String[result.size()]);
    dependencyNames = dependencies.toArray(new String[dependencies.size()]);
  }

  public void preinit() {
    // The processor is registered for classNames, not dependencyNames, so the weblogic class is
    // patched too.
    IntegrationFactory.getInstance().addIntegrationProcessor(this.getClass().getClassLoader(), classNames, new DefaultServletCBP());
  }

  /**
   * Returns true as soon as any single check matches. It first checks the listed names through
   * crs, then the special cases, which also look up resources through cl and its parent.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    for (int i = 0; i < dependencyNames.length; i++) {
      String className = dependencyNames[i];
      if (crs.getClassResource(className) != null) {
        return true;
      }
    }

    // special cases below; Weblogic's FileServlet is only accepted from the system class loader
    if (crs.getClassResource("weblogic.servlet.FileServlet") != null && cl == MiscUtil.getSystemClassLoader()) {
      return true;
    }

    // WebSphere, detected by its bootstrap classes
    if (crs.getClassResource("javax.servlet.ServletContext") != null &&
      (cl.getResource("com/ibm/wsspi/bootstrap/WSPreLauncher.class") != null ||
              cl.getResource("com/ibm/ws/bootstrap/WSLauncher.class") != null ||
              cl.getResource("com/ibm/ws/kernel/boot/EnvCheck.class") != null ||
              (cl.getParent() != null && cl.getParent().getResource("com/ibm/ws/kernel/boot/cmdline/EnvCheck.class") != null))) {
      return true;
    }

    // WebSphere with Jakarta
    if (crs.getClassResource("jakarta.servlet.ServletContext") != null &&
            cl.getParent() != null && cl.getParent().getResource("com/ibm/ws/kernel/boot/cmdline/EnvCheck.class") != null) {
      return true;
    }

    // Returns false only when no listed name is found and no special case matches.
    return false;
  }

  public String getId() {
    return "fileservlet_plugin";
  }

  public String getName() {
    return "File Servlet Plugin";
  }

  public String getDescription() {
    return "Provides static resources requested via HTTP if rebel.xml is used. Used by Jetty, Tomcat, GlassFish, JBoss, Resin, OC4J, Weblogic, Websphere, WildFly and SAP NetWeaver.";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

}
