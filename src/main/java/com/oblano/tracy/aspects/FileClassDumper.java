/*
 * Saves each class's bytes to a file named from the class under the given directory. It creates
 * any missing parent directories first and closes the stream even when the write fails.
 */
package com.oblano.tracy.aspects;

import com.oblano.tracy.common.ClassTool;
import com.oblano.tracy.common.TracyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes each class as a .class file under its package path in a directory.
 */
public class FileClassDumper implements IClassDumper {
   private final File m_directory;

   public FileClassDumper(File i_directory) {
      m_directory = i_directory;
   }

   public void dumpClass(byte[] i_classBytes, String i_className) {
      File file = new File(m_directory, ClassTool.resourceNameForClass(i_className));
      try {
         file.getParentFile().mkdirs();
         FileOutputStream output = new FileOutputStream(file);
         try {
            output.write(i_classBytes);
         } finally {
            output.close();
         }
      } catch (IOException e) {
         // I/O failures are logged rather than thrown, so a failed dump does not stop the weaving
         // that called it.
         TracyLog.error("Could not dump class " + i_className + " to " + file + ": " + e);
      }
   }
}
