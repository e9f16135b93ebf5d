/* Stand-in for the host's I/O helpers. The copies leave both ends open. */
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class IoUtil {

  public static InputStream getInputStream(File file) throws IOException {
    return new FileInputStream(file);
  }

  public static void copy(InputStream in, OutputStream out) throws IOException {
    in.transferTo(out);
  }

  public static void copy(Reader in, Writer out) throws IOException {
    in.transferTo(out);
  }
}
