// Stand-in of the integration server's start, not the real server: it registers a listener that
// prints each profiled call and invokes the services named on the command line.
package com.wm.app.b2b.server;

import com.oblano.profiler.intercept.IInvocationContext;
import com.oblano.profiler.intercept.IInvocationListener;
import com.oblano.profiler.intercept.MethodProfilerAspect;
import com.oblano.tracy.aspects.MethodCallData;
import com.wm.data.IData;

public class Server {

   public static void main(String[] args) {
      MethodProfilerAspect.registerInvocationListener(new PrintingListener());
      ServiceManager serviceManager = new ServiceManager();
      for (int i = 0; i < args.length; i++) {
         IData pipeline = new IData();
         try {
            serviceManager.invoke(new BaseService(args[i]), pipeline, true);
            System.out.println("invoked " + pipeline.get("service"));
         } catch (RuntimeException e) {
            System.out.println("failed " + args[i] + ": " + e);
         }
      }
   }

   static class PrintingListener implements IInvocationListener {
      public IInvocationContext notifyInvocationBegin(MethodCallData i_callData) {
         PrintingContext context = new PrintingContext(i_callData);
         System.out.println("begin " + context.describe());
         return context;
      }

      public void notifyInvocationEnd(IInvocationContext i_context) {
         PrintingContext context = (PrintingContext)i_context;
         System.out.println("end " + context.describe() + (context.m_exception == null ? "" : " exception " + context.m_exception));
      }
   }

   static class PrintingContext implements IInvocationContext {
      private final MethodCallData m_callData;
      private Throwable m_exception;

      PrintingContext(MethodCallData i_callData) {
         m_callData = i_callData;
      }

      public void setLastThrownException(Throwable i_exception) {
         m_exception = i_exception;
      }

      String describe() {
         return m_callData.getMethodMetadata() + " " + ((BaseService)m_callData.getArguments()[0]).getName();
      }
   }
}
