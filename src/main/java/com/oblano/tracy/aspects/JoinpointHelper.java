/*
 * Links load-time instrumentation to class initialization. registerGeneratedJoinPointClasses
 * queues generated joinpoint classes under the instrumented class's name.
 * generateCall2attachJoinPointClasses emits bytecode that pushes that name and calls
 * attachGeneratedClasses; its debug message names <clinit> as the target. At run time
 * attachGeneratedClasses takes the queue out of the map and defines each class through its
 * recorded loader. A separate static aspect locator serves getArroundExecutionAspect.
 */
package com.oblano.tracy.aspects;

import com.oblano.alien.org.objectweb.asm.MethodVisitor;
import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.tracy.common.AsmTool;
import com.oblano.tracy.common.ClassTool;
import com.oblano.tracy.common.TracyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds the aspect locator and the generated joinpoint classes,
 * which are defined when the instrumented class is initialized.
 */
public class JoinpointHelper {
   
   /**
    * While null, getArroundExecutionAspect returns null for every method, which is how aspects are
    * switched off.
    */
   private static IAspectLocator m_aspectLocator = null;
   
   /**
    * Maps a class name to a List of GeneratedClass. It is guarded by locking on the map itself,
    * not by the class lock that guards m_aspectLocator.
    */
   private static final Map m_generatedByClass = new HashMap();
   
   private static final String ATTACHJOINPOINTCLASSES_METHODNAME = "attachGeneratedClasses";
   /**
    * Must match attachGeneratedClasses exactly (static, void, one String parameter), or the
    * injected INVOKESTATIC cannot link.
    */
   private static final String ATTACHJOINPOINTCLASSES_DESCRIPTOR = AsmTool.methodDescriptor(void.class, new Class[]{String.class});
   private static final String JOINPOINT_HELPER_INTERNALCLASSNAME = Type.getInternalName(JoinpointHelper.class);
    
   public synchronized static AspectDefinition getArroundExecutionAspect(MethodMetadata i_methodMetadata) {
      if (m_aspectLocator == null) return null;
      return m_aspectLocator.locateArroundMethodAspect(i_methodMetadata);
   }
   
   /**
    * Attaches an external AspectLocator.
    * @param i_aspectLocator may be null to disable aspects.
    */
   public synchronized static void setAspectLocator(IAspectLocator i_aspectLocator) {
      m_aspectLocator = i_aspectLocator;
   }
   
   public static void attachGeneratedClasses(String i_className) {
      
      if (TracyLog.isDebug())
         TracyLog.debug("Going to attach generated classes for " + i_className);
         
      final List generated;

      synchronized (m_generatedByClass) {
         // Removing rather than reading means each name's queue is consumed once; a second call
         // for the same name defines nothing. Classes are defined outside the lock, so
         // registrations are not blocked meanwhile.
         generated = (List)m_generatedByClass.remove(i_className);
      }

      if (generated != null) for (Iterator gIter = generated.iterator(); gIter.hasNext();) {
         GeneratedClass gc = (GeneratedClass)gIter.next();
         if (TracyLog.isDebug())
            TracyLog.debug("Going to attach class " + gc.getClassName());
         // Each class is defined in the loader stored with it, not in the loader of the class
         // being initialized.
         ClassTool.defineClass(gc.getLoader(), gc.getClassName(), gc.getClassBytes());
         if (TracyLog.isDebug())
            TracyLog.debug("Done attaching class " + gc.getClassName());
      }

      if (TracyLog.isDebug())
         TracyLog.debug("Done attaching generated classes for " + i_className);
   }

   public static void generateCall2attachJoinPointClasses(MethodVisitor mv, String i_className) {
      if (TracyLog.isDebug())
         TracyLog.debug("Injecting on <clinit> a call to JoinpointHelper.attachGeneratedClasses()");

      // The pushed constant must equal the key used at registration; the static call below takes
      // it as its only argument.
      mv.visitLdcInsn(i_className);
      
      mv.visitMethodInsn(
         Opcodes.INVOKESTATIC,
         JOINPOINT_HELPER_INTERNALCLASSNAME,
         ATTACHJOINPOINTCLASSES_METHODNAME,
         ATTACHJOINPOINTCLASSES_DESCRIPTOR
      );
   }

   /**
    * @param i_className key under which the generated classes are registered
    * @param i_generatedClasses can be a 0-length array
    */
   public static void registerGeneratedJoinPointClasses(String i_className, GeneratedClass[] i_generatedClasses) {

      // Null or empty input is ignored, so no empty list is ever placed in the map.
      if (i_className == null || i_generatedClasses == null) return;
      final int length = i_generatedClasses.length;
      if (length <= 0) return;

      synchronized (m_generatedByClass) {
         List gcList = (List)m_generatedByClass.get(i_className);
         if (gcList == null) {
            gcList = new ArrayList(length + 1);
            m_generatedByClass.put(i_className, gcList);
         }

         // Appends to an existing list instead of replacing it, so two registrations for the same
         // name before attachment keep both sets in order.
         for (int i = 0; i < length; gcList.add(i_generatedClasses[i++]));
      }
   }

}
