/*
 * Declares one method that supplies string keys mapped to lists of strings.
 */
package org.zeroturnaround.javarebel.integration.fileservlet;

import java.util.List;
import java.util.Map;

public interface ExtraPaths {

  Map<String,List<String>> getExtraPaths();
}
