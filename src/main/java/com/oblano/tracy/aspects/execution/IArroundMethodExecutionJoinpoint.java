package com.oblano.tracy.aspects.execution;

import com.oblano.tracy.aspects.MethodMetadata;

/**
 * One execution of a woven method, handed to the around advice.
 */
public interface IArroundMethodExecutionJoinpoint {
   /**
    * Runs the original method body with the original arguments.
    * @return its result, boxed; null for void
    */
   public Object proceed() throws Throwable;

   public MethodMetadata getMethodMetadata();

   /**
    * @return the object the method runs on, null for a static method
    */
   public Object getTarget();

   public Object[] getArguments();
}
