/*
 * Helpers for writing a jar: open one with its manifest, then add complete entries one at a time.
 * The caller owns the returned stream and must close it.
 */
package com.oblano.tracy.cloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class JarTool {

   public static ZipOutputStream createJarFileStream(File i_jarFile, Manifest i_manifest) throws IOException {
      return new JarOutputStream(new FileOutputStream(i_jarFile), i_manifest);
   }

   public static void addZipEntry(ZipOutputStream i_output, byte[] i_bytes, String i_entryName) throws IOException {
      i_output.putNextEntry(new ZipEntry(i_entryName));
      i_output.write(i_bytes);
      i_output.closeEntry();
   }
}
