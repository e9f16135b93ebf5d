/*
 * Calls checkDependencies with fake class sources and class loaders to fix which combinations
 * enable the plug-in. classes answers only for the listed names. resources gives a loader whose
 * own lookup finds only the listed resource paths. With a null parent, that loader's parent search
 * reaches only the bootstrap loader, so none of the test's own classes count.
 */
package org.zeroturnaround.javarebel.integration.fileservlet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;

/**
 * How FileServletPlugin.checkDependencies detects each container.
 */
class FileServletPluginTest {

  private final FileServletPlugin plugin = new FileServletPlugin();

  /** Answers for the named classes only. */
  private static ClassResourceSource classes(String... names) {
    List<String> list = Arrays.asList(names);
    // The lambda () -> 1L implements Resource.lastModified, so each listed class has a resource.
    return name -> list.contains(name) ? () -> 1L : null;
  }

  /** A class loader that finds only the named resources. */
  private static ClassLoader resources(ClassLoader parent, String... names) {
    List<String> list = Arrays.asList(names);
    return new ClassLoader(parent) {
      @Override
      protected URL findResource(String name) {
        // Any non-null URL signals that the resource is present; the class path root is used
        // because it is sure to exist.
        return list.contains(name) ? getClass().getResource("/") : null;
      }
    };
  }

  @Test
  void listedContainerClass() {
    ClassLoader empty = resources(null);
    assertTrue(plugin.checkDependencies(empty, classes("org.apache.catalina.servlets.DefaultServlet")));
    // The servlet API classes alone, javax or jakarta, do not enable the plug-in.
    assertFalse(plugin.checkDependencies(empty, classes("javax.servlet.ServletContext", "jakarta.servlet.ServletContext")));
  }

  @Test
  void webLogicOnlyOnTheSystemClassLoader() {
    ClassResourceSource webLogic = classes("weblogic.servlet.FileServlet");
    assertTrue(plugin.checkDependencies(ClassLoader.getSystemClassLoader(), webLogic));
    assertFalse(plugin.checkDependencies(resources(null), webLogic));
  }

  @Test
  void webSphereByItsBootstrapClasses() {
    ClassResourceSource javax = classes("javax.servlet.ServletContext");
    ClassResourceSource jakarta = classes("jakarta.servlet.ServletContext");
    assertTrue(plugin.checkDependencies(resources(null, "com/ibm/ws/kernel/boot/EnvCheck.class"), javax));
    // The cmdline EnvCheck is found through the parent loader and enables both APIs, while the
    // other EnvCheck path enables only javax.
    ClassLoader launched = resources(resources(null, "com/ibm/ws/kernel/boot/cmdline/EnvCheck.class"));
    assertTrue(plugin.checkDependencies(launched, javax));
    assertTrue(plugin.checkDependencies(launched, jakarta));
    assertFalse(plugin.checkDependencies(resources(null, "com/ibm/ws/kernel/boot/EnvCheck.class"), jakarta));
  }
}
