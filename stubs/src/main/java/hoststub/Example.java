/* Example for the stand-in host: serves a directory through Jetty's own default servlets, an ee8
   (javax) context at /javax and an ee10 (jakarta) one at /jakarta. Run it with the agent attached:
   the plug-in, not this class, joins the project's file servlet to them. */
package hoststub;

import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;

public class Example {

  public static void main(String[] args) throws Exception {
    Path dir = Path.of(args[1]).toAbsolutePath();
    String[] welcomeFiles = {"index.html"};

    org.eclipse.jetty.ee8.servlet.ServletContextHandler javax = new org.eclipse.jetty.ee8.servlet.ServletContextHandler();
    javax.setContextPath("/javax");
    javax.setBaseResourceAsPath(dir);
    javax.setWelcomeFiles(welcomeFiles);
    javax.addServlet(org.eclipse.jetty.ee8.servlet.DefaultServlet.class, "/");

    org.eclipse.jetty.ee10.servlet.ServletContextHandler jakarta = new org.eclipse.jetty.ee10.servlet.ServletContextHandler("/jakarta");
    jakarta.setBaseResourceAsPath(dir);
    jakarta.setWelcomeFiles(welcomeFiles);
    jakarta.addServlet(org.eclipse.jetty.ee10.servlet.DefaultServlet.class, "/");

    Server server = new Server(Integer.parseInt(args[0]));
    server.setHandler(new ContextHandlerCollection(javax.getCoreContextHandler(), jakarta));
    server.start();
    server.join();
  }
}
