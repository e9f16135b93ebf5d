/*
 * Lets the file servlet ask an instrumented servlet for a request's resource path.
 */
package org.zeroturnaround.javarebel.integration.fileservlet;

public interface ResourcePathResolver {

  public String getResourcePath(Object httpServletRequest);
}
