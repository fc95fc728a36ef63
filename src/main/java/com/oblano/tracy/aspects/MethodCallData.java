package com.oblano.tracy.aspects;

import com.oblano.tracy.aspects.execution.IArroundMethodExecutionJoinpoint;

/**
 * One call of a woven method: the method, its target (null for a static method) and its arguments.
 */
public class MethodCallData {
   private final MethodMetadata m_methodMetadata;
   private final Object m_target;
   private final Object[] m_arguments;

   public MethodCallData(IArroundMethodExecutionJoinpoint i_joinpoint) {
      m_methodMetadata = i_joinpoint.getMethodMetadata();
      m_target = i_joinpoint.getTarget();
      m_arguments = i_joinpoint.getArguments();
   }

   public MethodMetadata getMethodMetadata() {
      return m_methodMetadata;
   }

   public Object getTarget() {
      return m_target;
   }

   public Object[] getArguments() {
      return m_arguments;
   }
}
