/*
 * Patches the class-definition entry points of ClassLoader by streaming its class file through
 * ASM. Every method keeps its code, and only the two defineClass forms that match by exact name
 * and descriptor get a helper call prepended. The helper can be given by class, by dotted name, or
 * left as the default. It is called by its slashed internal name with invokestatic, so it must
 * declare static beforeDefineClassCall methods with the matching descriptors.
 */
package com.oblano.tracy.cloader;

import com.oblano.alien.org.objectweb.asm.ClassReader;
import com.oblano.alien.org.objectweb.asm.ClassVisitor;
import com.oblano.alien.org.objectweb.asm.ClassWriter;
import com.oblano.alien.org.objectweb.asm.MethodVisitor;
import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.tracy.common.ClassLoaderTransformationHelper;

/**
 * Rewrites java.lang.ClassLoader so that both defineClass(String, byte[], int, int, ProtectionDomain)
 * and defineClass(String, ByteBuffer, ProtectionDomain) first hand the class bytes to the helper's
 * beforeDefineClassCall and go on with what it returns. Nothing else in the class changes.
 */
public class ClassLoaderTransformer {

   private static final String DEFINE_CLASS = "defineClass";
   /**
    * The descriptor strings must match exactly; any other defineClass overload passes through
    * unchanged.
    */
   private static final String BYTES_DESCRIPTOR = "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;";
   private static final String BUFFER_DESCRIPTOR = "(Ljava/lang/String;Ljava/nio/ByteBuffer;Ljava/security/ProtectionDomain;)Ljava/lang/Class;";
   private static final String HELPER_METHOD = "beforeDefineClassCall";
   /**
    * The byte[] overload returns the bytes to define; the Object overload takes the buffer as
    * Object and returns its replacement the same way.
    */
   private static final String HELPER_BYTES_DESCRIPTOR = "(Ljava/lang/ClassLoader;Ljava/lang/String;[BIILjava/security/ProtectionDomain;)[B";
   private static final String HELPER_OBJECT_DESCRIPTOR = "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/lang/Object;IILjava/security/ProtectionDomain;)Ljava/lang/Object;";

   public static byte[] instrumentedClassBytes(byte[] i_classBytes) {
      return instrumentedClassBytes(i_classBytes, ClassLoaderTransformationHelper.class);
   }

   public static byte[] instrumentedClassBytes(byte[] i_classBytes, Class i_helperClass) {
      return instrumentedClassBytes(i_classBytes, i_helperClass.getName());
   }

   public static byte[] instrumentedClassBytes(byte[] i_classBytes, String i_helperClassName) {
      // JVM internal names use slashes; e.g. a.b.Helper becomes a/b/Helper.
      final String helper = i_helperClassName.replace('.', '/');
      ClassReader reader = new ClassReader(i_classBytes);
      ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
      reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
         public MethodVisitor visitMethod(int access, String name, final String descriptor, String signature, String[] exceptions) {
            // Every method is copied to the writer first; matching methods are only wrapped.
            MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
            if (!DEFINE_CLASS.equals(name) || !(BYTES_DESCRIPTOR.equals(descriptor) || BUFFER_DESCRIPTOR.equals(descriptor)))
               return mv;
            return new MethodVisitor(Opcodes.ASM9, mv) {
               // Inserted right after visitCode, so the helper runs before any original
               // instruction of defineClass.
               public void visitCode() {
                  super.visitCode();
                  if (BYTES_DESCRIPTOR.equals(descriptor))
                     callBeforeDefineClassWithBytes(mv, helper);
                  else
                     callBeforeDefineClassWithBuffer(mv, helper);
               }
            };
         }
      }, 0);
      return writer.toByteArray();
   }

   /**
    * b = helper.beforeDefineClassCall(this, name, b, off, len, pd); off = 0; len = b.length;
    */
   private static void callBeforeDefineClassWithBytes(MethodVisitor mv, String i_helper) {
      // Slots 0 to 5 hold this, name, b, off, len and pd, which are the non-static method's
      // parameters in order.
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitVarInsn(Opcodes.ALOAD, 1);
      mv.visitVarInsn(Opcodes.ALOAD, 2);
      mv.visitVarInsn(Opcodes.ILOAD, 3);
      mv.visitVarInsn(Opcodes.ILOAD, 4);
      mv.visitVarInsn(Opcodes.ALOAD, 5);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, i_helper, HELPER_METHOD, HELPER_BYTES_DESCRIPTOR, false);
      // The rest of the method reads these parameter slots, so overwriting them makes it work on
      // the returned array. E.g. b with off 16 and len 100 becomes the returned array with off 0
      // and len equal to its length. The operand stack ends empty and every slot keeps its type,
      // so existing frames stay valid.
      mv.visitVarInsn(Opcodes.ASTORE, 2);
      mv.visitInsn(Opcodes.ICONST_0);
      mv.visitVarInsn(Opcodes.ISTORE, 3);
      mv.visitVarInsn(Opcodes.ALOAD, 2);
      mv.visitInsn(Opcodes.ARRAYLENGTH);
      mv.visitVarInsn(Opcodes.ISTORE, 4);
   }

   /**
    * b = (ByteBuffer)helper.beforeDefineClassCall(this, name, b, 0, b.remaining(), pd);
    */
   private static void callBeforeDefineClassWithBuffer(MethodVisitor mv, String i_helper) {
      // Slots 0 to 3 hold this, name, buffer and pd. The offset passed is always 0, and the length
      // is the buffer's remaining count.
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitVarInsn(Opcodes.ALOAD, 1);
      mv.visitVarInsn(Opcodes.ALOAD, 2);
      mv.visitInsn(Opcodes.ICONST_0);
      mv.visitVarInsn(Opcodes.ALOAD, 2);
      mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/nio/ByteBuffer", "remaining", "()I", false);
      mv.visitVarInsn(Opcodes.ALOAD, 3);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, i_helper, HELPER_METHOD, HELPER_OBJECT_DESCRIPTOR, false);
      // The helper returns Object. The cast keeps slot 2 typed as ByteBuffer for the verifier, and
      // it throws ClassCastException if anything else comes back.
      mv.visitTypeInsn(Opcodes.CHECKCAST, "java/nio/ByteBuffer");
      mv.visitVarInsn(Opcodes.ASTORE, 2);
   }
}
