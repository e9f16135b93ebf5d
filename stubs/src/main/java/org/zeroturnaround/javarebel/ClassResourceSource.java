/* Stand-in for the host's view of the class files a class loader can see. */
package org.zeroturnaround.javarebel;

public interface ClassResourceSource {

  /** The class file of the named class, or null when there is none. */
  Resource getClassResource(String className);
}
