/*
 * Transforms class bytes by delegating all rewriting to an ArroundMethodExecutionTransformer that
 * shares this object's aspect locator and class dumper. Advice candidacy is decided by the aspect
 * locator. When the returned bytes differ from the input, the class name is logged and the new
 * bytes go to the dumper. The delegate's result is returned either way.
 */
package com.oblano.tracy.aspects;

import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.tracy.aspects.execution.ArroundMethodExecutionTransformer;
import com.oblano.tracy.common.IClassTransformer;
import com.oblano.tracy.common.TracyLog;

import java.util.Arrays;

public class AdviceTransformer implements IAdviceCandidateClassFilter, IClassTransformer {
   
   private final IAspectLocator m_aspectLocator;
   private final IClassDumper m_classDumper;

   final ArroundMethodExecutionTransformer m_arroundExecutionTransformer;
   
   public AdviceTransformer(IAspectLocator i_aspectLocator, IClassDumper i_classDumper) {
      m_aspectLocator = i_aspectLocator;
      m_classDumper = i_classDumper;
      
      m_arroundExecutionTransformer = new ArroundMethodExecutionTransformer(m_aspectLocator, m_classDumper);
   }

   public boolean isAdviceCandidateClass(Type i_type) {
      return m_aspectLocator.isAdviceCandidateClass(i_type);
   }
   
   public byte[] transformedClassBytes(ClassLoader i_loader, String i_className, byte[] i_classBytes) {
      
      byte[] transformedBytes = m_arroundExecutionTransformer.transformedClassBytes(i_loader, i_className, i_classBytes);
      
      // The reference check skips the byte-by-byte comparison when the delegate returned the input
      // array itself, and Arrays.equals filters out an identical copy, so only classes that really
      // changed are dumped.
      if (transformedBytes != i_classBytes && !Arrays.equals(i_classBytes, transformedBytes)) {
         if (TracyLog.isDebug())
            TracyLog.debug("Transformed class " + i_className);
         
         m_classDumper.dumpClass(transformedBytes, i_className);
      }
      
      return transformedBytes;
   }
}
