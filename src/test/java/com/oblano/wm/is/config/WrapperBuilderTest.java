/*
 * Runs WrapperBuilder.main against a wrapper.conf and a server config written into a JUnit
 * temporary folder, then reads back the custom wrapper file it produces. The server config is
 * found through the JVM-wide wm.server.init property, which each run sets and the after-method
 * clears. With version 9.0 the output holds the new entries; with 8.1 no file is written.
 */
package com.oblano.wm.is.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WrapperBuilderTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @After
   public void clearServerInit() {
      // Clearing the property after each test keeps one test's config path from reaching the next
      // test.
      System.clearProperty("wm.server.init");
   }

   private File file(String name, String content) throws Exception {
      File file = new File(folder.getRoot(), name);
      Files.writeString(file.toPath(), content);
      return file;
   }

   private File buildWrapper(String serverVersion) throws Exception {
      System.setProperty("wm.server.init", file("server.cnf", "application.version=" + serverVersion + "\n").getPath());
      File config = file("wrapper.conf",
         "wrapper.java.library.path.3=lib\nwrapper.java.library.path.4=lib2\nwrapper.java.additional.5=-Xmx1g\n");
      File wrapper = new File(folder.getRoot(), "custom_wrapper.conf");
      // The arguments are, in order: the library path to add, the JVM option to add, the config to
      // read and the file to write.
      WrapperBuilder.main(new String[] { "/opt/profiler/lib", "-Dprofiler=on", config.getPath(), wrapper.getPath() });
      return wrapper;
   }

   @Test
   public void writesTheNextFreeIndexesFrom82On() throws Exception {
      Properties written = new Properties();
      try (InputStream input = new FileInputStream(buildWrapper("9.0"))) {
         written.load(input);
      }
      // The input already uses library.path 3 and 4 and additional 5, so the new entries take the
      // next free indexes, 5 and 6. Because the whole map is compared, the output must hold only
      // these three keys and no line copied from the input.
      assertEquals(Map.of(
         "wrapper.java.library.path.5", "/opt/profiler/lib",
         "wrapper.java.additional.6", "-Dprofiler=on",
         "wrapper.java.additional.6.stripquotes", "TRUE"), written);
   }

   @Test
   public void writesNothingBelow82() throws Exception {
      // Version 8.1 must leave the output file uncreated, not merely empty.
      assertFalse(buildWrapper("8.1").exists());
   }
}
