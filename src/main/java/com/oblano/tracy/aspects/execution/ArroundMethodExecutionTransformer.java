/*
 * Weaves around advice into a class in a single ASM pass. The Weaver rewrites each selected method
 * in place, moves its body to a renamed method, and builds a matching joinpoint class in memory,
 * collecting these in order. After the pass, transformedClassBytes registers the collected
 * joinpoint classes with JoinpointHelper under the woven class's name, hands each one to the
 * dumper and returns the rewritten bytes. Every woven class's static initializer begins with a
 * call, generated by JoinpointHelper, that attaches them. Classes the locator rejects, classes
 * that already have a $tracy$ method and classes with nothing to weave come back unchanged, as the
 * same array.
 */
package com.oblano.tracy.aspects.execution;

import com.oblano.alien.org.objectweb.asm.ClassReader;
import com.oblano.alien.org.objectweb.asm.ClassVisitor;
import com.oblano.alien.org.objectweb.asm.ClassWriter;
import com.oblano.alien.org.objectweb.asm.MethodVisitor;
import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.alien.org.objectweb.asm.commons.GeneratorAdapter;
import com.oblano.alien.org.objectweb.asm.commons.Method;
import com.oblano.tracy.aspects.AspectDefinition;
import com.oblano.tracy.aspects.GeneratedClass;
import com.oblano.tracy.aspects.IAspectLocator;
import com.oblano.tracy.aspects.IClassDumper;
import com.oblano.tracy.aspects.JoinpointHelper;
import com.oblano.tracy.aspects.MethodMetadata;
import com.oblano.tracy.common.AsmTool;
import com.oblano.tracy.common.IClassTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * Weaves the around aspects that the locator gives. A woven method m keeps its declaration and
 * calls the aspect's advice with a joinpoint; its original body moves to m$tracy$N, which the
 * generated joinpoint class C$TracyJoinpointN calls from proceed(). The joinpoint classes are
 * registered with JoinpointHelper and defined when C initializes.
 */
public class ArroundMethodExecutionTransformer implements IClassTransformer {

   /**
    * Placed between a method's name and its index to name the moved body; finding it in any method
    * name also marks the class as already woven.
    */
   private static final String ORIGINAL_METHOD_MARK = "$tracy$";
   /**
    * Appended, with the index, to the class's internal name to name each joinpoint class, e.g.
    * a/B$TracyJoinpoint0, in the class's own package.
    */
   private static final String JOINPOINT_CLASS_MARK = "$TracyJoinpoint";
   private static final Type OBJECT_TYPE = Type.getType(Object.class);
   private static final Type OBJECT_ARRAY_TYPE = Type.getType(Object[].class);
   private static final Type STRING_TYPE = Type.getType(String.class);
   private static final Type METADATA_TYPE = Type.getType(MethodMetadata.class);
   /**
    * Every generated joinpoint takes the target and the boxed argument array, whatever the woven
    * method's signature is.
    */
   private static final Method JOINPOINT_CONSTRUCTOR = Method.getMethod("void <init> (Object, Object[])");
   /**
    * (IArroundMethodExecutionJoinpoint)Object: the advice must be a static method with exactly
    * this descriptor, because it is called with invokestatic.
    */
   private static final String ADVICE_DESCRIPTOR = Type.getMethodDescriptor(OBJECT_TYPE, Type.getType(IArroundMethodExecutionJoinpoint.class));

   private final IAspectLocator m_aspectLocator;
   private final IClassDumper m_classDumper;

   public ArroundMethodExecutionTransformer(IAspectLocator i_aspectLocator, IClassDumper i_classDumper) {
      m_aspectLocator = i_aspectLocator;
      m_classDumper = i_classDumper;
      // The Weaver asks JoinpointHelper, not m_aspectLocator, for each method's aspect, so the
      // locator has to be handed over before any class is transformed.
      JoinpointHelper.setAspectLocator(i_aspectLocator);
   }

   public byte[] transformedClassBytes(ClassLoader i_loader, String i_className, byte[] i_classBytes) {
      // The loader may pass no name. The reader's name is slashed while a loader's name is dotted,
      // and typeFromAnyClassName accepts either form.
      String className = i_className != null ? i_className : new ClassReader(i_classBytes).getClassName();
      if (!m_aspectLocator.isAdviceCandidateClass(AsmTool.typeFromAnyClassName(className)))
         return i_classBytes;
      ClassReader reader = new ClassReader(i_classBytes);
      // Built on the reader so its constant pool is reused; COMPUTE_MAXS recomputes stack and
      // local sizes for the added code, but no frames are computed.
      ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
      Weaver weaver = new Weaver(writer, i_loader);
      // The whole class is rewritten into writer even when the result goes unused; the early
      // returns below discard it.
      reader.accept(weaver, 0);
      // A class already woven arrives again when a ByteBuffer defineClass hands on to the byte[] one.
      if (weaver.m_isWoven || weaver.m_joinpoints.isEmpty())
         return i_classBytes;

      // Index i of this array is joinpoint class i, in the order the methods were visited.
      GeneratedClass[] generated = (GeneratedClass[])weaver.m_joinpoints.toArray(new GeneratedClass[0]);
      // Registered before the woven bytes are returned, and so before the class can be defined and
      // its static initializer can ask for them.
      JoinpointHelper.registerGeneratedJoinPointClasses(weaver.m_className, generated);
      for (int i = 0; i < generated.length; i++)
         m_classDumper.dumpClass(generated[i].getClassBytes(), generated[i].getClassName());
      return writer.toByteArray();
   }

   /**
    * Visitor state for one class. visit fills the names, visitMethod and visitEnd use them, and
    * transformedClassBytes reads m_isWoven, m_joinpoints and m_className after accept returns.
    */
   private static class Weaver extends ClassVisitor {
      private final ClassLoader m_loader;
      /**
       * Holds GeneratedClass entries. Its size before each add is the index N used in both
       * generated names, which keeps the names unique within one class.
       */
      private final List m_joinpoints = new ArrayList();
      private String m_internalName;
      private String m_className;
      /**
       * Set when the class already has a <clinit>, so visitEnd adds one only when none exists.
       */
      private boolean m_hasStaticInitializer = false;
      /**
       * Set when any method name contains the mark, meaning the class was woven before.
       */
      private boolean m_isWoven = false;

      Weaver(ClassVisitor i_writer, ClassLoader i_loader) {
         super(Opcodes.ASM9, i_writer);
         m_loader = i_loader;
      }

      public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
         m_internalName = name;
         // The dotted name goes into MethodMetadata and to JoinpointHelper; the slashed name
         // builds the internal type names.
         m_className = name.replace('/', '.');
         super.visit(version, access, name, signature, superName, interfaces);
      }

      public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
         if (name.indexOf(ORIGINAL_METHOD_MARK) >= 0)
            m_isWoven = true;
         // The static initializer is never woven itself. Its body is prefixed with the attach
         // call, which runs before any original initializer code.
         if ("<clinit>".equals(name)) {
            m_hasStaticInitializer = true;
            return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {
               public void visitCode() {
                  super.visitCode();
                  // mv is the next visitor in the chain, so the generated call reaches the output
                  // ahead of the original instructions.
                  JoinpointHelper.generateCall2attachJoinPointClasses(mv, m_className);
               }
            };
         }
         AspectDefinition aspect = null;
         // Abstract and native methods have no body to move, and constructors are left alone; no
         // aspect is requested for any of them.
         if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0 && !"<init>".equals(name))
            aspect = JoinpointHelper.getArroundExecutionAspect(new MethodMetadata(m_className, access, name, descriptor, exceptions));
         if (aspect == null)
            return super.visitMethod(access, name, descriptor, signature, exceptions);

         // E.g. the first woven method run becomes run$tracy$0, and its joinpoint class is
         // ...$TracyJoinpoint0.
         String originalName = name + ORIGINAL_METHOD_MARK + m_joinpoints.size();
         Type joinpointType = Type.getObjectType(m_internalName + JOINPOINT_CLASS_MARK + m_joinpoints.size());
         // Emits the new body under the original name and access straight to the writer; the
         // reader then streams the original code into the renamed method returned below.
         generateAdviceCall(access, name, descriptor, signature, exceptions, aspect, joinpointType);
         // Uses the unmodified access flags, so proceed uses invokestatic exactly when the woven
         // method is static.
         byte[] joinpointBytes = joinpointClassBytes(joinpointType, access, name, originalName, descriptor, exceptions);
         // The joinpoint is tied to the woven class's loader because package access works only
         // within one runtime package, which means the same loader and the same package.
         m_joinpoints.add(new GeneratedClass(m_loader, joinpointType.getClassName(), joinpointBytes));
         // Package access, so that the joinpoint class beside it can call the original body.
         int originalAccess = (access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED | Opcodes.ACC_PRIVATE)) | Opcodes.ACC_SYNTHETIC;
         // All other flags stay, so e.g. ACC_PUBLIC|ACC_STATIC becomes ACC_STATIC|ACC_SYNTHETIC.
         return super.visitMethod(originalAccess, originalName, descriptor, signature, exceptions);
      }

      public void visitEnd() {
         // A class without a static initializer gets one holding only the attach call, so
         // attachment happens at initialization in every class whose woven bytes are used.
         if (!m_hasStaticInitializer) {
            MethodVisitor mv = super.visitMethod(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
            mv.visitCode();
            JoinpointHelper.generateCall2attachJoinPointClasses(mv, m_className);
            mv.visitInsn(Opcodes.RETURN);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
         }
         super.visitEnd();
      }

      /**
       * return advice(new Joinpoint(this or null, new Object[] {args})), unboxed to the return type.
       */
      private void generateAdviceCall(int access, String name, String descriptor, String signature, String[] exceptions,
                                      AspectDefinition aspect, Type joinpointType) {
         // Writes through cv, the writer, instead of this visitor's visitMethod, so the new body
         // is not inspected or woven a second time.
         GeneratorAdapter g = new GeneratorAdapter(cv.visitMethod(access, name, descriptor, signature, exceptions), access, name, descriptor);
         g.visitCode();
         g.newInstance(joinpointType);
         g.dup();
         // A static method has no this, so the joinpoint's target is null.
         if ((access & Opcodes.ACC_STATIC) != 0)
            g.visitInsn(Opcodes.ACONST_NULL);
         else
            g.loadThis();
         // Boxes every argument into a fresh Object[] in declaration order; e.g. (long 7, "abc")
         // becomes [Long 7, "abc"].
         g.loadArgArray();
         g.invokeConstructor(joinpointType, JOINPOINT_CONSTRUCTOR);
         // Consumes the joinpoint and leaves the advice's Object result on the stack.
         g.invokeStatic(Type.getObjectType(aspect.getAspectInternalClassName()), new Method(aspect.getAdviceMethodName(), ADVICE_DESCRIPTOR));
         Type returnType = Type.getReturnType(descriptor);
         // A void method drops the result. Other methods unbox it: reference types get a cast, and
         // primitives are unwrapped from a Number or similar, so a null result for a primitive
         // return throws NullPointerException.
         if (returnType.getSort() == Type.VOID)
            g.pop();
         else
            g.unbox(returnType);
         g.returnValue();
         g.endMethod();
      }

      private byte[] joinpointClassBytes(Type joinpointType, int access, String name, String originalName, String descriptor, String[] exceptions) {
         // The joinpoint code has no branches, so the maxima are enough and no stack map frames
         // are needed even at the Java 8 class version.
         ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
         // Public and synthetic; it extends Object and implements IArroundMethodExecutionJoinpoint
         // directly.
         cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER | Opcodes.ACC_SYNTHETIC, joinpointType.getInternalName(), null,
                  OBJECT_TYPE.getInternalName(), new String[] { Type.getInternalName(IArroundMethodExecutionJoinpoint.class) });
         // Both fields are set once by the constructor and only read after that.
         cw.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "m_target", OBJECT_TYPE.getDescriptor(), null, null);
         cw.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "m_arguments", OBJECT_ARRAY_TYPE.getDescriptor(), null, null);

         // Stores the target (null for static methods) and the argument array itself, without
         // copying it.
         GeneratorAdapter g = publicMethod(cw, JOINPOINT_CONSTRUCTOR);
         g.loadThis();
         g.invokeConstructor(OBJECT_TYPE, Method.getMethod("void <init> ()"));
         g.loadThis();
         g.loadArg(0);
         g.putField(joinpointType, "m_target", OBJECT_TYPE);
         g.loadThis();
         g.loadArg(1);
         g.putField(joinpointType, "m_arguments", OBJECT_ARRAY_TYPE);
         g.returnValue();
         g.endMethod();

         g = publicMethod(cw, Method.getMethod("Object getTarget ()"));
         g.loadThis();
         g.getField(joinpointType, "m_target", OBJECT_TYPE);
         g.returnValue();
         g.endMethod();

         g = publicMethod(cw, Method.getMethod("Object[] getArguments ()"));
         g.loadThis();
         g.getField(joinpointType, "m_arguments", OBJECT_ARRAY_TYPE);
         g.returnValue();
         g.endMethod();

         // Rebuilds the metadata from constants fixed at weave time, creating a new object on each
         // call; equalDeclarationSignature still matches it against others by class, name and
         // descriptor.
         g = publicMethod(cw, new Method("getMethodMetadata", METADATA_TYPE, new Type[0]));
         g.newInstance(METADATA_TYPE);
         g.dup();
         g.push(m_className);
         g.push(access);
         g.push(name);
         g.push(descriptor);
         // Null exceptions become an empty String[], so the array-building loop below always has a
         // length.
         String[] declared = exceptions == null ? new String[0] : exceptions;
         g.push(declared.length);
         g.newArray(STRING_TYPE);
         for (int i = 0; i < declared.length; i++) {
            g.dup();
            g.push(i);
            g.push(declared[i]);
            g.arrayStore(STRING_TYPE);
         }
         g.invokeConstructor(METADATA_TYPE, Method.getMethod("void <init> (String, int, String, String, String[])"));
         g.returnValue();
         g.endMethod();

         // proceed(): the original body with the original arguments, its result boxed (null for void)
         g = publicMethod(cw, Method.getMethod("Object proceed ()"));
         // proceed calls the renamed body on the woven class; for an instance method, the stored
         // target is first cast to that class.
         Type owner = Type.getObjectType(m_internalName);
         boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
         if (!isStatic) {
            g.loadThis();
            g.getField(joinpointType, "m_target", OBJECT_TYPE);
            g.checkCast(owner);
         }
         // Each argument is unboxed again from the stored array, so any element an advice replaces
         // in the array from getArguments reaches the original body.
         Type[] argumentTypes = Type.getArgumentTypes(descriptor);
         for (int i = 0; i < argumentTypes.length; i++) {
            g.loadThis();
            g.getField(joinpointType, "m_arguments", OBJECT_ARRAY_TYPE);
            g.push(i);
            g.arrayLoad(OBJECT_TYPE);
            g.unbox(argumentTypes[i]);
         }
         Method original = new Method(originalName, descriptor);
         // A static body is called with invokestatic and no receiver.
         if (isStatic)
            g.invokeStatic(owner, original);
         else
            g.invokeVirtual(owner, original);
         // box leaves references as they are, boxes primitives and pushes null for void, which
         // matches proceed's contract.
         g.box(Type.getReturnType(descriptor));
         g.returnValue();
         g.endMethod();

         cw.visitEnd();
         return cw.toByteArray();
      }

      /**
       * A public method with no generic signature and no declared exceptions.
       */
      private static GeneratorAdapter publicMethod(ClassVisitor cw, Method method) {
         return new GeneratorAdapter(Opcodes.ACC_PUBLIC, method, null, null, cw);
      }
   }
}
