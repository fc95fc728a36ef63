/*
 * Checks the jar written by JarBuilder.main, which should hold only the manifest and the rewritten
 * ClassLoader, by scanning its bytecode with ASM for helper calls. It also exercises the helper's
 * buffer form directly. Finally it runs JarBuilder in a child JVM with no arguments and checks the
 * exit status and message.
 */
package com.oblano.tracy.cloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblano.alien.org.objectweb.asm.ClassReader;
import com.oblano.alien.org.objectweb.asm.ClassVisitor;
import com.oblano.alien.org.objectweb.asm.MethodVisitor;
import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.tracy.common.ClassLoaderTransformationHelper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarBuilderTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void jarHoldsOnlyClassLoaderCallingTheHelperFromBothDefineClassForms() throws Exception {
      File jar = new File(folder.getRoot(), "cl.jar");
      JarBuilder.main(new String[] { jar.getPath() });

      try (JarFile jarFile = new JarFile(jar)) {
         // The test asserts the order of the entries, not just which ones are present.
         List<String> names = Collections.list(jarFile.entries()).stream().map(ZipEntry::getName).toList();
         assertEquals(List.of("META-INF/MANIFEST.MF", "java/lang/ClassLoader.class"), names);
         byte[] bytes = jarFile.getInputStream(jarFile.getEntry(JarBuilder.CLASS_LOADER_RESOURCE_NAME)).readAllBytes();
         List<String> calls = new ArrayList<>();
         // Visits every method and records each call to a method named beforeDefineClassCall,
         // together with the calling method's name and descriptor and the called owner.
         new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
               return new MethodVisitor(Opcodes.ASM9) {
                  public void visitMethodInsn(int opcode, String owner, String called, String calledDescriptor, boolean isInterface) {
                     if (called.equals("beforeDefineClassCall"))
                        calls.add(name + descriptor + " -> " + owner);
                  }
               };
            }
         }, 0);
         // Expects exactly one call in each defineClass form, in class file order, and both must
         // go to the default helper class.
         assertEquals(List.of(
            "defineClass(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class; -> com/oblano/tracy/common/ClassLoaderTransformationHelper",
            "defineClass(Ljava/lang/String;Ljava/nio/ByteBuffer;Ljava/security/ProtectionDomain;)Ljava/lang/Class; -> com/oblano/tracy/common/ClassLoaderTransformationHelper"),
            calls);
      }
   }

   @Test
   public void helperTakesBufferBytesFromTheGivenOffset() {
      // Four filler bytes come before the class bytes. Offset 4 and length 3 select {1, 2, 3}, and
      // ByteBuffer.equals compares only the remaining bytes.
      ByteBuffer buffer = ByteBuffer.wrap(new byte[] { 9, 9, 9, 9, 1, 2, 3 });
      ByteBuffer copy = (ByteBuffer)ClassLoaderTransformationHelper.beforeDefineClassCall(getClass().getClassLoader(), "x.Y", buffer, 4, 3, null);
      assertEquals(ByteBuffer.wrap(new byte[] { 1, 2, 3 }), copy);
   }

   @Test
   public void wrongArgumentCountExitsWithOne() throws Exception {
      // The child's class path is the locations, jar or directory, that JarBuilder and the ASM
      // classes were loaded from.
      String classPath = codeSource(JarBuilder.class) + File.pathSeparator + codeSource(ClassReader.class);
      // Started with no program arguments. --add-opens opens java.lang to unnamed-module code, and
      // stderr is merged so the message is found whichever stream carries it.
      Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                                           "-cp", classPath, JarBuilder.class.getName())
         .redirectErrorStream(true).start();
      String output = new String(process.getInputStream().readAllBytes());
      // waitFor is called only after the output has been read fully, so the child cannot block on
      // a full pipe.
      assertEquals(1, process.waitFor());
      assertTrue(output, output.contains("only accepts one argument"));
   }

   /**
    * Converts the code source URL to a file path through a URI, which decodes escaped characters
    * such as spaces.
    */
   private static String codeSource(Class<?> type) throws Exception {
      return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
   }
}
