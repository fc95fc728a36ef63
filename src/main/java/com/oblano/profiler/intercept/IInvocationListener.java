package com.oblano.profiler.intercept;

import com.oblano.tracy.aspects.MethodCallData;

/**
 * The profiler that MethodProfilerAspect notifies around each intercepted call.
 */
public interface IInvocationListener {
   /**
    * @return the context handed back to notifyInvocationEnd for this call
    */
   public IInvocationContext notifyInvocationBegin(MethodCallData i_callData);

   public void notifyInvocationEnd(IInvocationContext i_context);
}
