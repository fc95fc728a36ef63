package com.oblano.tracy.common;

/**
 * Unchecked wrapper of a checked exception.
 */
public class RuntimeWrapperException extends RuntimeException {
   public RuntimeWrapperException(Throwable i_cause) {
      super(i_cause);
   }
}
