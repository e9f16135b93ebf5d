/*
 * Rewrites a container's default static-file servlet class with Javassist so that requests can go
 * to a separate file servlet instance when the servlet context has replaced resources. process
 * checks for a getServletContext method and picks the jakarta or javax file servlet class from its
 * return type. It then adds a logger, a delegate field and a jrUseFileServlet guard, and patches
 * init, destroy, service, doGet and doPost. The patched init creates and configures the delegate
 * after the original init runs. The other patches run before or around the original code and
 * delegate only when the guard allows it, so the fields and guard must exist before those patches
 * are compiled.
 */
package org.zeroturnaround.javarebel.integration.fileservlet;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class DefaultServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static Logger log = LoggerFactory.getLogger("FileServlet");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Tries the jakarta descriptor first, then javax; without this method the injected code has no
    // context to cast, so the class is left unchanged.
    CtMethod getServletContext = getServletContext(ctClass);
    if (getServletContext == null) {
      log.info("skipping DefaultServletCBP: cannot find getServletContext() in " + ctClass.getName());
      return;
    }

    // Only the direct superclass name is compared, so deeper subclasses of the ee10
    // ResourceServlet are still patched.
    if (ctClass.getSuperclass().getName().equals("org.eclipse.jetty.ee10.servlet.ResourceServlet")) {
      log.info("skipping DefaultServletCBP for {} as it extends ResourceServlet", ctClass.getName());
      return;
    }

    // These imports let the injected source strings use short names such as List, Logger,
    // ServletIntegrationFactory and MiscUtil.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Example: a return type of jakarta.servlet.ServletContext selects JakartaFileServlet, and
    // javax.servlet.ServletContext selects FileServlet.
    String fileServlet = JavassistUtil.getReturnTypeFromSignature(getServletContext.getSignature()).startsWith("jakarta")
        ? "org.zeroturnaround.javarebel.integration.fileservlet.JakartaFileServlet"
        : "org.zeroturnaround.javarebel.integration.fileservlet.FileServlet";

    // Fields:
    ctClass.addField(CtField.make("private static final Logger jrlog = LoggerFactory.getLogger(\"FileServlet\");", ctClass));
    // Stays null until the patched init succeeds; the guard added next delegates only when the
    // context has replaced resources, the delegate exists, and the runtime class is exactly this
    // class or has a superclass named org.eclipse.jetty.ee*.servlet.ResourceServlet.
    ctClass.addField(CtField.make("private " + fileServlet + " jrDefaultServlet;", ctClass));

    // Methods:
    ctClass.addMethod(CtMethod.make(
        "private boolean jrUseFileServlet() {" +
            "  boolean hasReplacedResources = ServletIntegrationFactory.getInstance().hasReplacedResources((RebelServletContext) getServletContext());" +
            "  boolean isDefaultServlet = " +
            "getClass().getName().equals(\"" + ctClass.getName() + "\") ||" +
            " (" +
            "  getClass().getSuperclass().getName().startsWith(\"org.eclipse.jetty.ee\") && " +
            "  getClass().getSuperclass().getName().endsWith(\".servlet.ResourceServlet\")" +
            " );" +
            "  return hasReplacedResources && isDefaultServlet && jrDefaultServlet != null;" +
            "}",
        ctClass));

    patchInit(cp, ctClass, fileServlet);
    // Each patch returns false when the method is not declared in this class; the results are only
    // logged, and patchDoGet returns true whenever doGet exists.
    boolean destroy = patchDestroy(ctClass);
    boolean service = patchService(ctClass);
    boolean get = patchDoGet(ctClass);
    boolean post = patchDoPost(ctClass);
    LoggerFactory.getLogger("FileServlet").debug("Container is patched to use JRebel FileServlet: " +
        "destroy: '{}' service: '{}' get: '{}' post: '{}'", String.valueOf(destroy), String.valueOf(service), String.valueOf(get), String.valueOf(post));
  }

  /**
   * Applies only when the class declares both a resolveAgainstContextRoot field and a getPath
   * method. The interface and the forwarding method are added only after both lookups succeed. The
   * request is cast to getPath's first parameter type.
   */
  private boolean patchResourcePathResolver(CtClass ctClass, ClassPool cp) throws CannotCompileException {
    try {
      ctClass.getDeclaredField("resolveAgainstContextRoot");
      CtMethod getPath = ctClass.getDeclaredMethod("getPath");
      ctClass.addInterface(cp.get(ResourcePathResolver.class.getName()));
      ctClass.addMethod(CtNewMethod.make(
          "public String getResourcePath(Object httpServletRequest) {" +
              "  return getPath((" + getPath.getParameterTypes()[0].getName() + ") httpServletRequest);" +
              "}",
          ctClass));
      return true;
    } catch (NotFoundException e) {
      // resolveAgainstContextRoot or getPath not found
      return false;
    }
  }

  /**
   * Builds a string of welcome-file setter statements and appends it, with the delegate's creation
   * and init, to the end of the servlet's init.
   */
  private void patchInit(ClassPool cp, CtClass ctClass, String fileServlet)
      throws CannotCompileException, NotFoundException {
    boolean isUndertow = "io.undertow.servlet.handlers.DefaultServlet".equals(ctClass.getName());

    String configuration = "";
    if (!isUndertow) {
      // Uses the first of these field names that exists and passes its value straight to
      // setWelcomeFiles.
      CtField welcomes = JavassistUtil.getFirstExistingField(ctClass, new String[]{"_welcomes", "welcomes", "welcomeFiles"});
      if (welcomes != null) {
        configuration += "jrDefaultServlet.setWelcomeFiles(" + welcomes.getName() + ");";
      } else {
        if (JavassistUtil.hasDeclaredField(ctClass, "_contextHandler")) {
          configuration += "jrDefaultServlet.setWelcomeFiles(_contextHandler.getWelcomeFiles());";
        } else if (JavassistUtil.hasDeclaredMethod(ctClass, "initContextHandler")) {
          // remember the context handler returned by initContextHandler() to read welcome files from it
          CtMethod initContextHandler = ctClass.getDeclaredMethod("initContextHandler");
          // The field takes initContextHandler's return type, so the later assignment from its
          // result compiles without a cast.
          ctClass.addField(CtField.make("private " + initContextHandler.getReturnType().getName() + " jrContextHandler;", ctClass));
          // Runs on each normal return of initContextHandler and keeps the returned handler for
          // the code appended to init.
          initContextHandler.insertAfter("jrContextHandler = $_;");
          configuration += "jrDefaultServlet.setWelcomeFiles(jrContextHandler.getWelcomeFiles());";
        }
      }
    } else {
      // Adds a getWelcomeFiles method that reads the welcome pages from the deployment field; the
      // next line converts that List to a String array.
      ctClass.addMethod(CtNewMethod.make("public List getWelcomeFiles() {" +
          "  return deployment.getDeploymentInfo().getWelcomePages();" +
          "}", ctClass)
      );
      configuration += "jrDefaultServlet.setWelcomeFiles((String[])getWelcomeFiles().toArray(new String[0]));";
    }

    // This statement comes last in the configuration string, so for this class it clears any
    // welcome files set earlier.
    if ("com.caucho.servlets.FileServlet".equals(ctClass.getName())) {
      configuration += "jrDefaultServlet.setWelcomeFiles(null);";
    }

    try {
      CtMethod initMethod = null;
      String setResourcePathResolver = "";
      if (isUndertow) {
        // Looks for the jakarta ServletConfig overload first, then javax; if neither exists,
        // NotFoundException is caught below.
        initMethod = JavassistUtil.getDeclaredMethod(ctClass, "init", new String[]{"jakarta.servlet.ServletConfig"});
        if (initMethod == null)
          initMethod = ctClass.getDeclaredMethod("init", new CtClass[]{cp.getCtClass("javax.servlet.ServletConfig")});

        // The resolver is set only for this class and only when patchResourcePathResolver
        // succeeds.
        if (patchResourcePathResolver(ctClass, cp))
          setResourcePathResolver = "jrDefaultServlet.setResourcePathResolver(this);";
      } else {
        // Javassist returns the first declared method named init here.
        initMethod = ctClass.getDeclaredMethod("init");
      }

      // Failures inside the appended block are logged instead of thrown, so the container's own
      // init still completes.
      initMethod.insertAfter("{" +
          "  try {" +
          "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
          "    RebelServletContext sc = (RebelServletContext) getServletContext();" +
          "    boolean hasReplacedResources = integration.hasReplacedResources(sc);" +
          "    jrlog.info(MiscUtil.identityToString($0) + \": \" +" +
          "      \"Servlet Context \" + MiscUtil.identityToString(sc) +" +
          "      \" has replaced resources: \" + hasReplacedResources);" +
          "    jrDefaultServlet = new " + fileServlet + "();" +
          setResourcePathResolver + configuration +
          "    jrDefaultServlet.init(getServletConfig());" +
          "  } catch (Throwable t) {" +
          "    jrlog.error(t.getMessage(), t);" +
          "  }" +
          "}");
    } catch (NotFoundException e) {
      // Without an init method the delegate is never created, so jrUseFileServlet keeps returning
      // false.
      log.warn(e.getMessage(), e);
    }
  }

  private boolean patchDestroy(CtClass ctClass) throws CannotCompileException {
    try {
      // Stops the delegate before the original destroy runs; the null check covers an init that
      // never created it.
      ctClass.getDeclaredMethod("destroy").insertBefore("{" +
          "  try {" +
          "    if (jrDefaultServlet != null) {" +
          "      jrDefaultServlet.destroy();" +
          "    }" +
          "  } catch (Throwable t) {" +
          "    jrlog.error(null, t);" +
          "  }" +
          "}");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  private boolean patchService(CtClass ctClass) throws CannotCompileException {
    try {
      // The return skips the original service body whenever the delegate handles the request.
      ctClass.getDeclaredMethod("service").insertBefore("{" +
          "  if (jrUseFileServlet()) {" +
          "    jrDefaultServlet.service($1, $2);" +
          "    return;" +
          "  }" +
          "}");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  private boolean patchDoGet(final CtClass ctClass) throws CannotCompileException {
    CtMethod doGet = JavassistUtil.getDeclaredMethod(ctClass, "doGet");
    if (doGet == null)
      return false;

    // A one-element array lets the anonymous editor report whether it replaced a call.
    final boolean[] instrumented = new boolean[1];
    doGet.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("maybeServeWelcomeFile")) {
          // Lets the original welcome-file handling run first. Only when it returns false is the
          // call's third and fourth argument pair passed to the delegate, and doGet then returns.
          m.replace("{" +
              "  $_ = $proceed($$);" +
              "  if (!$_ && jrUseFileServlet()) {" +
              "    jrDefaultServlet.doGet($3, $4);" +
              "    return;" +
              "  }" +
              "}");
          instrumented[0] = true;
        }
      }
    });

    if (!instrumented[0]) { // no maybeServeWelcomeFile call found, patch the start of doGet instead
      doGet.insertBefore("{" +
          "  if (jrUseFileServlet()) {" +
          "    jrDefaultServlet.doGet($1, $2);" +
          "    return;" +
          "  }" +
          "}");
    }

    // Returns true whenever doGet exists, whichever of the two patches was applied.
    return true;
  }

  private boolean patchDoPost(CtClass ctClass) throws CannotCompileException {
    try {
      ctClass.getDeclaredMethod("doPost").insertBefore("{" +
          "  if (jrUseFileServlet()) {" +
          "    jrDefaultServlet.doPost($1, $2);" +
          "    return;" +
          "  }" +
          "}");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  /**
   * getMethod also searches inherited methods, so a getServletContext declared in a superclass is
   * found too.
   */
  private CtMethod getServletContext(CtClass ctClass) {
    try {
      return ctClass.getMethod("getServletContext", "()Ljakarta/servlet/ServletContext;");
    } catch (NotFoundException e1) {
      try {
        return ctClass.getMethod("getServletContext", "()Ljavax/servlet/ServletContext;");
      } catch (NotFoundException e2) {
        return null;
      }
    }
  }
}
