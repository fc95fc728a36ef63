package com.oblano.tracy.aspects;

/**
 * A class generated while weaving, to be defined in the loader of the woven class.
 */
public class GeneratedClass {
   private final ClassLoader m_loader;
   private final String m_className;
   private final byte[] m_classBytes;

   public GeneratedClass(ClassLoader i_loader, String i_className, byte[] i_classBytes) {
      m_loader = i_loader;
      m_className = i_className;
      m_classBytes = i_classBytes;
   }

   public ClassLoader getLoader() {
      return m_loader;
   }

   public String getClassName() {
      return m_className;
   }

   public byte[] getClassBytes() {
      return m_classBytes;
   }
}
