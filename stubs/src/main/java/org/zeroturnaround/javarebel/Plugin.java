/* Stand-in for the host's plug-in interface: the methods that a plug-in implements. */
package org.zeroturnaround.javarebel;

public interface Plugin {

  void preinit();

  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();
}
