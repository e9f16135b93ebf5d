/* Stand-in for the host's servlet context type: the agent in hoststub adds it to each ServletContext class. */
package org.zeroturnaround.javarebel;

public interface RebelServletContext {
}
