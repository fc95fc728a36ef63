package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds the ClassLoader JAR and starts the stand-in server under the profiler, as the README does.
 */
public class ServerProfilingTest {
   private static final String TRACY_JAR = System.getProperty("tracy.jar");
   private static final String IM = "com.wm.app.b2b.server.invoke.InvokeManager.invoke(Lcom/wm/app/b2b/server/BaseService;Lcom/wm/data/IData;ZLcom/wm/app/b2b/server/AuditRuntimeInfo;)V";
   private static final String SM = "com.wm.app.b2b.server.ServiceManager.invoke(Lcom/wm/app/b2b/server/BaseService;Lcom/wm/data/IData;Z)V";
   private static final String BAD = " bad exception java.lang.IllegalArgumentException: No such service: bad";

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private String run(String... arguments) throws Exception {
      List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED"));
      command.addAll(List.of(arguments));
      Process process = new ProcessBuilder(command).directory(folder.getRoot()).redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes());
      assertEquals(output, 0, process.waitFor());
      return output;
   }

   private String issprofJar(String serverVersion) throws Exception {
      File config = folder.newFile();
      Files.writeString(config.toPath(), "application.version=" + serverVersion + "\n");
      run("-Dwm.server.init=" + config, "-cp", TRACY_JAR, "com.oblano.wm.is.profiler.intercept.IssprofJarBuilder", "is.jar");
      return "is.jar";
   }

   private String server(String classLoaderJar, String... options) throws Exception {
      List<String> arguments = new ArrayList<>(List.of("--patch-module", "java.base=" + classLoaderJar, "--add-reads", "java.base=ALL-UNNAMED",
                                                       "-Xbootclasspath/a:" + TRACY_JAR));
      arguments.addAll(List.of(options));
      arguments.addAll(List.of("-cp", System.getProperty("stubs.classes"), Server.class.getName(), "a.b:one", "a.b:two", "bad"));
      return run(arguments.toArray(new String[0]));
   }

   private static String lines(String... lines) {
      return String.join(System.lineSeparator(), lines) + System.lineSeparator();
   }

   private static final String PROFILED_61 = lines(
      "begin " + IM + " a.b:one", "end " + IM + " a.b:one", "invoked a.b:one",
      "begin " + IM + " a.b:two", "end " + IM + " a.b:two", "invoked a.b:two",
      "begin " + IM + " bad", "end " + IM + BAD, "failed bad: java.lang.IllegalArgumentException: No such service: bad");

   @Test
   public void server61ProfilesInvokeManager() throws Exception {
      assertEquals(PROFILED_61, server(issprofJar("9.0")));
   }

   @Test
   public void server60ProfilesServiceManagerAroundInvokeManager() throws Exception {
      assertEquals(lines(
         "begin " + SM + " a.b:one", "begin " + IM + " a.b:one", "end " + IM + " a.b:one", "end " + SM + " a.b:one", "invoked a.b:one",
         "begin " + SM + " a.b:two", "begin " + IM + " a.b:two", "end " + IM + " a.b:two", "end " + SM + " a.b:two", "invoked a.b:two",
         "begin " + SM + " bad", "begin " + IM + " bad", "end " + IM + BAD, "end " + SM + BAD,
         "failed bad: java.lang.IllegalArgumentException: No such service: bad"),
         server(issprofJar("6.0.1")));
   }

   @Test
   public void genericJarWeavesTheFilterNamedByPropertyAndDumpsClasses() throws Exception {
      run("-cp", TRACY_JAR, "com.oblano.tracy.cloader.JarBuilder", "cl.jar");
      assertEquals(PROFILED_61, server("cl.jar", "-Doblano.tracy.filter=com.oblano.wm.is.profiler.intercept.IssprofMethodFilter",
                                       "-Doblano.tracy.classdump.dir=dump"));
      File dumped = new File(folder.getRoot(), "dump/com/wm/app/b2b/server/invoke");
      assertTrue(new File(dumped, "InvokeManager.class").isFile());
      assertTrue(new File(dumped, "InvokeManager$TracyJoinpoint0.class").isFile());
   }
}
