/*
 * Adapts two subclass predicates to the weaver's aspect locator: isProfiledClass decides which
 * classes are woven at all, and isProfiledMethod picks the methods within them that go to the
 * profiler advice. Every other method gets null and is left unwoven.
 */
package com.oblano.profiler.intercept;

import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.tracy.aspects.AspectDefinition;
import com.oblano.tracy.aspects.IAspectLocator;
import com.oblano.tracy.aspects.MethodMetadata;

/**
 * Aspect locator that sends the profiled methods of the profiled classes through
 * MethodProfilerAspect.aroundCall.
 */
public abstract class AbstractProfilerMethodFilter implements IAspectLocator {
   /**
    * One shared definition, returned for every profiled method.
    */
   private static final AspectDefinition PROFILER_ASPECT = new AspectDefinition(MethodProfilerAspect.class, "aroundCall");

   public boolean isAdviceCandidateClass(Type i_type) {
      return isProfiledClass(i_type);
   }

   public AspectDefinition locateArroundMethodAspect(MethodMetadata i_methodMetadata) {
      return isProfiledMethod(i_methodMetadata) ? PROFILER_ASPECT : null;
   }

   protected abstract boolean isProfiledClass(Type classType);

   protected abstract boolean isProfiledMethod(MethodMetadata mdata);
}
