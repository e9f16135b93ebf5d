/* Stand-in for the host, a class-reloading Java agent: it loads the plug-in named by its argument,
   runs the processors that the plug-in registers on their classes as they load, and makes each
   ServletContext class a RebelServletContext and an ExtraPaths, as the host hands them in. */
package hoststub;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class HostAgent implements ClassFileTransformer {

  private static final Logger log = LoggerFactory.getLogger("HostAgent");
  private static final List<String> CONTEXTS = Arrays.asList("javax.servlet.ServletContext", "jakarta.servlet.ServletContext");

  public static void premain(String pluginClass, Instrumentation inst) throws Exception {
    inst.addTransformer(new HostAgent());
    ClassLoader cl = ClassLoader.getSystemClassLoader();
    Plugin plugin = (Plugin) cl.loadClass(pluginClass).getDeclaredConstructor().newInstance();
    boolean enabled = plugin.checkDependencies(cl, className -> {
      URL url = cl.getResource(className.replace('.', '/') + ".class");
      return url == null ? null : ResourceUtil.asResource(url);
    });
    if (enabled) {
      plugin.preinit();
    }
    log.info("{} ({}): {} enabled: {}", plugin.getId(), plugin.getName(), plugin.getDescription(), enabled);
  }

  /**
   * The extra paths named by the system property fileservlet.extraPaths, as
   * "dir=pattern,pattern;dir2=pattern", or null when it is unset.
   */
  public static Map<String, List<String>> extraPaths() {
    String value = System.getProperty("fileservlet.extraPaths");
    if (value == null) return null;
    Map<String, List<String>> result = new LinkedHashMap<>();
    for (String entry : value.split(";")) {
      int at = entry.indexOf('=');
      result.put(entry.substring(0, at), new ArrayList<>(Arrays.asList(entry.substring(at + 1).split(","))));
    }
    return result;
  }

  public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (name == null) return null;
    CacheAwareJavassistClassBytecodeProcessor processor = IntegrationFactory.getInstance().getProcessor(name.replace('/', '.'));
    String text = new String(bytes, StandardCharsets.ISO_8859_1);
    if (processor == null && !text.contains("javax/servlet/ServletContext") && !text.contains("jakarta/servlet/ServletContext")) {
      return null;
    }
    try {
      ClassPool cp = new ClassPool(true);
      if (loader != null) cp.insertClassPath(new LoaderClassPath(loader));
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytes));
      boolean context = !ctClass.isInterface()
          && !Collections.disjoint(CONTEXTS, Arrays.asList(ctClass.getClassFile().getInterfaces()));
      if (context) {
        ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.RebelServletContext"));
        ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.integration.fileservlet.ExtraPaths"));
        ctClass.addMethod(CtNewMethod.make("public java.util.Map getExtraPaths() { return hoststub.HostAgent.extraPaths(); }", ctClass));
      }
      if (processor != null) {
        processor.process(cp, loader, ctClass);
      }
      return context || processor != null ? ctClass.toBytecode() : null;
    } catch (Throwable t) {
      log.error("cannot process " + name + ", it loads unchanged", t);
      return null;
    }
  }
}
