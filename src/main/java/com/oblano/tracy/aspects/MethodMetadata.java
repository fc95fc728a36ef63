package com.oblano.tracy.aspects;

/**
 * Declaration of a method: its class (dotted name), access flags, name, descriptor and exceptions.
 */
public class MethodMetadata {
   private final String m_className;
   private final int m_access;
   private final String m_name;
   private final String m_descriptor;
   private final String[] m_exceptions;

   public MethodMetadata(String i_className, int i_access, String i_name, String i_descriptor, String[] i_exceptions) {
      m_className = i_className;
      m_access = i_access;
      m_name = i_name;
      m_descriptor = i_descriptor;
      m_exceptions = i_exceptions;
   }

   /**
    * Same declaring class, name and descriptor; access flags and exceptions may differ.
    */
   public boolean equalDeclarationSignature(MethodMetadata i_other) {
      return i_other != null && m_className.equals(i_other.m_className) && m_name.equals(i_other.m_name)
         && m_descriptor.equals(i_other.m_descriptor);
   }

   public String toString() {
      return m_className + '.' + m_name + m_descriptor;
   }
}
