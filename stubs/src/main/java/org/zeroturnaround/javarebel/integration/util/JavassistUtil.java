/* Stand-in for the host's Javassist helpers. Each look-up answers null or false when nothing is found. */
package org.zeroturnaround.javarebel.integration.util;

import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.Descriptor;

public class JavassistUtil {

  /** "()Ljakarta/servlet/ServletContext;" gives "jakarta.servlet.ServletContext". */
  public static String getReturnTypeFromSignature(String signature) {
    return Descriptor.toClassName(signature.substring(signature.indexOf(')') + 1));
  }

  public static CtField getFirstExistingField(CtClass ctClass, String[] names) {
    for (String name : names) {
      try {
        return ctClass.getDeclaredField(name);
      } catch (NotFoundException e) {
        // try the next name
      }
    }
    return null;
  }

  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    return getFirstExistingField(ctClass, new String[]{name}) != null;
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    return getDeclaredMethod(ctClass, name) != null;
  }

  public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
    try {
      return ctClass.getDeclaredMethod(name);
    } catch (NotFoundException e) {
      return null;
    }
  }

  /** The declared method with exactly these parameter types, named by class name. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, String[] parameterTypes) {
    StringBuilder params = new StringBuilder("(");
    for (String type : parameterTypes) {
      params.append(Descriptor.of(type));
    }
    params.append(')');
    for (CtMethod method : ctClass.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getSignature().startsWith(params.toString())) {
        return method;
      }
    }
    return null;
  }
}
