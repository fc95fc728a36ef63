package com.oblano.tracy.aspects;

import com.oblano.alien.org.objectweb.asm.Type;

/**
 * Tells whether the methods of a class may receive advice at all.
 */
public interface IAdviceCandidateClassFilter {
   public boolean isAdviceCandidateClass(Type i_type);
}
