package org.zeroturnaround.javarebel.integration.fileservlet.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * String helpers for logging and directory listings.
 */
public class StringUtil {

  /**
   * {"a", "b"} gives "[a, b]", and null gives "null".
   */
  public static String toString(String[] array) {
    return Arrays.toString(array);
  }

  /**
   * Cuts prefix from each path that starts with it: "/dir/" and {"/dir/a.txt", "/dir/sub/"} give
   * ["a.txt", "sub/"]. A null set gives an empty list.
   */
  public static List removePrefix(String prefix, Set paths) {
    List result = new ArrayList();
    if (paths == null) return result;
    Iterator it = paths.iterator();
    while (it.hasNext()) {
      String path = (String) it.next();
      // Paths outside prefix stay whole, so the list has one entry per path, in the set's
      // iteration order. A null path throws, and so does a null prefix once any path is present.
      result.add(path.startsWith(prefix) ? path.substring(prefix.length()) : path);
    }
    return result;
  }
}
