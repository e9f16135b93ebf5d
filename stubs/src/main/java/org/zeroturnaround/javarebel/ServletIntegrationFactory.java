/* Stand-in for the host's servlet integration factory. */
package org.zeroturnaround.javarebel;

public class ServletIntegrationFactory {

  private static final ServletIntegration INSTANCE = new ServletIntegration();

  public static ServletIntegration getInstance() {
    return INSTANCE;
  }
}
