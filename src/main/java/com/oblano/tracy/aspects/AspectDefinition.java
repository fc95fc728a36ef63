package com.oblano.tracy.aspects;

import com.oblano.alien.org.objectweb.asm.Type;

/**
 * An aspect's advice: a static method of the aspect class taking an
 * IArroundMethodExecutionJoinpoint and returning Object.
 */
public class AspectDefinition {
   private final String m_aspectInternalClassName;
   private final String m_adviceMethodName;

   public AspectDefinition(Class i_aspectClass, String i_adviceMethodName) {
      m_aspectInternalClassName = Type.getInternalName(i_aspectClass);
      m_adviceMethodName = i_adviceMethodName;
   }

   public String getAspectInternalClassName() {
      return m_aspectInternalClassName;
   }

   public String getAdviceMethodName() {
      return m_adviceMethodName;
   }
}
