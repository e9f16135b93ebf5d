/* Stand-in for the host's resource type. */
package org.zeroturnaround.javarebel;

public interface Resource {

  long lastModified();
}
