package com.oblano.profiler.intercept;

/**
 * State of one intercepted call between its begin and end notifications.
 */
public interface IInvocationContext {
   public void setLastThrownException(Throwable i_exception);
}
