/* Stand-in for the host's servlet integration: a context's resources are replaced when the
   system property fileservlet.replacedResources is true. */
package org.zeroturnaround.javarebel;

public class ServletIntegration {

  public boolean hasReplacedResources(RebelServletContext context) {
    return Boolean.getBoolean("fileservlet.replacedResources");
  }
}
