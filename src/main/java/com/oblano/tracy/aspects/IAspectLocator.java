package com.oblano.tracy.aspects;

/**
 * Selects the classes to weave and the around aspect of each method.
 */
public interface IAspectLocator extends IAdviceCandidateClassFilter {
   /**
    * @return the aspect whose advice runs around each execution of the method, or null for none
    */
   public AspectDefinition locateArroundMethodAspect(MethodMetadata i_methodMetadata);
}
