/* Stand-in for the host's integration factory: keeps the processor registered for each class name,
   which the agent in hoststub runs when that class loads. */
package org.zeroturnaround.javarebel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class IntegrationFactory {

  private static final IntegrationFactory INSTANCE = new IntegrationFactory();

  private final Map<String, CacheAwareJavassistClassBytecodeProcessor> processors = new ConcurrentHashMap<>();

  public static IntegrationFactory getInstance() {
    return INSTANCE;
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, CacheAwareJavassistClassBytecodeProcessor processor) {
    for (String className : classNames) {
      processors.put(className, processor);
    }
  }

  public CacheAwareJavassistClassBytecodeProcessor getProcessor(String className) {
    return processors.get(className);
  }
}
