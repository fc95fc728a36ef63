/*
 * Routes intercepted method executions to one statically registered IInvocationListener.
 * aroundCall reads the volatile listener field without locking and keeps it in a local. With a
 * listener, it wraps proceed() between notifyInvocationBegin and notifyInvocationEnd, and records
 * any thrown exception on the begin context before rethrowing. Registration, reset and
 * unregistration synchronize on the class. A tracing flag, read from a system property at class
 * load and changeable later, prints progress to standard output.
 */
package com.oblano.profiler.intercept;

import com.oblano.tracy.aspects.MethodCallData;
import com.oblano.tracy.aspects.execution.IArroundMethodExecutionJoinpoint;

/**
 * Around-execution aspect that forwards method invocations
 * to the registered invocation listener (the profiler).
 * <p>
 * Without a registered listener, the intercepted method simply proceeds.
 * <p>
 * Tracing output of the aspect can be switched on with the system property
 * <i>net2.profiler.trace=true</i> or via {@link #setTracing(boolean)}.
 */

public class MethodProfilerAspect {
    
   public static final String TRACE = "net2.profiler.trace";
   public static final boolean TRACE_DEFAULT = false;

   /**
    * Volatile so that aroundCall, which takes no lock, sees listeners set or cleared by the
    * synchronized registration methods.
    */
   private static volatile IInvocationListener m_invocationListener = null;

   private static boolean m_isTracing;
   
   static {
      // The default string is built from TRACE_DEFAULT; Boolean.valueOf yields true only for
      // "true" in any letter case, so any other value turns tracing off.
      String isTracingStr = System.getProperty(TRACE, TRACE_DEFAULT+"");
      try {
         m_isTracing = Boolean.valueOf(isTracingStr).booleanValue();
      } catch (Exception ex) {
         m_isTracing = TRACE_DEFAULT;
      }
   }
   
   public static synchronized boolean isRegistered(IInvocationListener i_profilerEngine) {
      if (i_profilerEngine == null) return false;
      // Identity comparison, not equals: an equal but distinct listener instance is reported as
      // not registered.
      if (i_profilerEngine == m_invocationListener) return true;
      return false;
   }
   
   public static void setTracing(boolean i_isTracing) {
      m_isTracing = i_isTracing;
   }
   
   public static boolean isTracing() {
      return m_isTracing;
   }  
   
   public static Object aroundCall(IArroundMethodExecutionJoinpoint i_joinpoint) throws Throwable {
      // Reading the field once means a concurrent unregister cannot swap listeners between the
      // begin and end notifications of one call.
      IInvocationListener profiler = m_invocationListener;
      // With no listener, the method runs untouched and no tracing is printed.
      if (profiler == null) return i_joinpoint.proceed();
      
      trace("{1");
      // The context returned here is the one handed to notifyInvocationEnd, which pairs the two
      // notifications for this invocation.
      IInvocationContext beginContext = profiler.notifyInvocationBegin(new MethodCallData(i_joinpoint));
      
      Object res = null;
      try {
         res = i_joinpoint.proceed();
      } catch (Throwable e) {
         // Stored before the finally block runs, so the end notification can see the exception
         // that is being rethrown.
         beginContext.setLastThrownException(e);
         throw e;
      } finally {
         // The finally block sends the end notification for both normal returns and throws; with
         // tracing on, one call prints "{123}" on a single line.
         trace("2");
         profiler.notifyInvocationEnd(beginContext);
         trace("3}");
      }
      return res;
   }
   
   public synchronized static void registerInvocationListener(IInvocationListener i_invocationListener) {
      m_invocationListener = i_invocationListener;
      if (m_isTracing) traceln(">>>Registered profiler: " + getProfilerClassName());
   }
      
   public static synchronized void resetProfiler() {
      m_invocationListener = null;
   }

   public synchronized static void unregisterInvocationListener(IInvocationListener i_profilerEngine) {
     // Only the currently registered instance, by identity, can unregister itself; any other
     // argument leaves the registration in place.
     if (m_invocationListener == null) return;
      if (i_profilerEngine == m_invocationListener) {
         m_invocationListener = null;
         traceln(">>>Profiler unregistered!");
      }
   }
   
   private final static void trace(String i_text) {
      if (m_isTracing) System.out.print(i_text);
   }

   private final static void traceln(String i_text) {
      if (m_isTracing) System.out.println(i_text);
   }
   
   private static String getProfilerClassName() {
      if (m_invocationListener == null) return "<null>";
      Class cls = m_invocationListener.getClass();
      if (cls == null) return "<null class>";
      return cls.getName();
   }
}
