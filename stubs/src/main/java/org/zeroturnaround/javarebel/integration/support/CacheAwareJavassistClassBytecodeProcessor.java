/* Stand-in for the host's base class of Javassist class processors. */
package org.zeroturnaround.javarebel.integration.support;

import javassist.ClassPool;
import javassist.CtClass;

public abstract class CacheAwareJavassistClassBytecodeProcessor {

  /** Rewrites ctClass, which is loading in cl; cp sees that loader's classes. */
  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;
}
