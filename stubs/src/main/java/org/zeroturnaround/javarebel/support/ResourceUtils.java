/* Stand-in for the host's URL helpers. */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public class ResourceUtils {

  public static boolean isFileURL(URL url) {
    return "file".equals(url.getProtocol());
  }

  /** The file that a file: URL names, or null when it names none. */
  public static File getFile(URL url) {
    try {
      return new File(url.toURI());
    } catch (URISyntaxException | IllegalArgumentException e) {
      return null;
    }
  }
}
