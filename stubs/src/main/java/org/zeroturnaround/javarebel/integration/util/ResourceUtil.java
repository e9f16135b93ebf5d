/* Stand-in for the host's resource helpers. */
package org.zeroturnaround.javarebel.integration.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;

import org.zeroturnaround.javarebel.Resource;

public class ResourceUtil {

  /** A resource whose time of last modification is read from url's connection. */
  public static Resource asResource(final URL url) {
    return new Resource() {
      public long lastModified() {
        try {
          URLConnection connection = url.openConnection();
          connection.setUseCaches(false);
          long result = connection.getLastModified();
          connection.getInputStream().close();
          return result;
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      }
    };
  }
}
