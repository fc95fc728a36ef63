/*
 * Loads a nested sample class through a loader that defines it from the transformer's output,
 * registers a listener with MethodProfilerAspect, and calls one static and one instance method by
 * reflection. It checks that results survive the boxing and unboxing in the woven code. It also
 * checks that each call reached the listener with the right metadata, target and arguments.
 */
package com.oblano.tracy.aspects.execution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.profiler.intercept.IInvocationContext;
import com.oblano.profiler.intercept.IInvocationListener;
import com.oblano.profiler.intercept.MethodProfilerAspect;
import com.oblano.tracy.aspects.AspectDefinition;
import com.oblano.tracy.aspects.IAspectLocator;
import com.oblano.tracy.aspects.MethodCallData;
import com.oblano.tracy.aspects.MethodMetadata;
import com.oblano.tracy.aspects.NoOpClassDumper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Static methods, primitive arguments and results through the woven call and the joinpoint.
 */
public class ArroundMethodExecutionTransformerTest {
   public static class Sample {
      public static int twice(int x) {
         return 2 * x;
      }

      public long[] pair(long a, String b) {
         return new long[] { a, b.length() };
      }
   }

   private static final String SAMPLE = Sample.class.getName();

   /**
    * Accepts only Sample and returns the profiler aspect for every method it is asked about; the
    * Weaver itself skips constructors and the static initializer.
    */
   private final IAspectLocator m_locator = new IAspectLocator() {
      public boolean isAdviceCandidateClass(Type type) {
         return type.getClassName().equals(SAMPLE);
      }

      public AspectDefinition locateArroundMethodAspect(MethodMetadata method) {
         return new AspectDefinition(MethodProfilerAspect.class, "aroundCall");
      }
   };

   @After
   public void unregister() {
      // Runs after each test and resets the profiler state that the test changed.
      MethodProfilerAspect.resetProfiler();
   }

   @Test
   public void staticAndPrimitiveCallsKeepTheirArgumentsAndResults() throws Exception {
      ArroundMethodExecutionTransformer transformer = new ArroundMethodExecutionTransformer(m_locator, NoOpClassDumper.INSTANCE);
      // Only Sample is read as a resource and defined here from transformed bytes; every other
      // name goes to the parent. The joinpoint classes are recorded with this same loader.
      ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
         protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.equals(SAMPLE)) return super.loadClass(name, resolve);
            try {
               byte[] bytes = getParent().getResourceAsStream(name.replace('.', '/') + ".class").readAllBytes();
               bytes = transformer.transformedClassBytes(this, name, bytes);
               return defineClass(name, bytes, 0, bytes.length);
            } catch (java.io.IOException e) {
               throw new ClassNotFoundException(name, e);
            }
         }
      };
      List<String> calls = new ArrayList<>();
      MethodProfilerAspect.registerInvocationListener(new IInvocationListener() {
         public IInvocationContext notifyInvocationBegin(MethodCallData data) {
            calls.add(data.getMethodMetadata() + " " + data.getTarget() + " " + Arrays.toString(data.getArguments()));
            // The context ignores exceptions, and only begin notifications are recorded.
            return exception -> {};
         }

         public void notifyInvocationEnd(IInvocationContext context) {
         }
      });

      Class<?> sample = loader.loadClass(SAMPLE);
      // twice(21): the woven body boxes 21, the advice path returns Integer 42, which is unboxed
      // to int and boxed again by reflection.
      assertEquals(42, sample.getMethod("twice", int.class).invoke(null, 21));
      Object target = sample.getConstructor().newInstance();
      // pair(7, "abc") returns {7, 3} because b.length() is 3, so both the long and the reference
      // argument arrive intact.
      assertArrayEquals(new long[] { 7L, 3 }, (long[])sample.getMethod("pair", long.class, String.class).invoke(target, 7L, "abc"));
      assertEquals(List.of(SAMPLE + ".twice(I)I null [21]", SAMPLE + ".pair(JLjava/lang/String;)[J " + target + " [7, abc]"), calls);
   }
}
