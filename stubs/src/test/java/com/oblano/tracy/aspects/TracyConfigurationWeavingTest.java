package com.oblano.tracy.aspects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.oblano.profiler.intercept.IInvocationContext;
import com.oblano.profiler.intercept.IInvocationListener;
import com.oblano.profiler.intercept.MethodProfilerAspect;
import com.oblano.wm.is.profiler.intercept.IssprofMethodFilter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Weaves the stand-in server's classes through TracyConfiguration with the IS 6.1+ filter, in a
 * loader that defines them from the transformed bytes.
 */
public class TracyConfigurationWeavingTest {
   private final TracyConfiguration m_configuration = new TracyConfiguration();
   private final List<Object> m_events = new ArrayList<>();

   private class WeavingLoader extends ClassLoader {
      WeavingLoader() {
         super(TracyConfigurationWeavingTest.class.getClassLoader());
      }

      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
         if (!name.startsWith("com.wm.")) return super.loadClass(name, resolve);
         synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) return loaded;
            byte[] bytes = m_configuration.transformedClassBytes(this, name, classBytes(name));
            return defineClass(name, bytes, 0, bytes.length);
         }
      }
   }

   private static byte[] classBytes(String name) {
      try (InputStream input = ClassLoader.getSystemResourceAsStream(name.replace('.', '/') + ".class")) {
         return input.readAllBytes();
      } catch (IOException e) {
         throw new IllegalStateException(e);
      }
   }

   private final IInvocationListener m_listener = new IInvocationListener() {
      public IInvocationContext notifyInvocationBegin(MethodCallData callData) {
         m_events.add(callData.getMethodMetadata().toString());
         m_events.add(callData.getTarget());
         m_events.add(callData.getArguments()[0]);
         return exception -> m_events.add(exception);
      }

      public void notifyInvocationEnd(IInvocationContext context) {
         m_events.add("end");
      }
   };

   @After
   public void unregister() {
      MethodProfilerAspect.resetProfiler();
   }

   @Test
   public void filteredMethodRunsThroughTheListenerAndRethrowsUnchanged() throws Exception {
      m_configuration.setAspectLocatorClassName(IssprofMethodFilter.class.getName());
      ClassLoader loader = new WeavingLoader();
      Class<?> invokeManager = loader.loadClass("com.wm.app.b2b.server.invoke.InvokeManager");
      Object manager = invokeManager.getMethod("getDefault").invoke(null);
      Object pipeline = loader.loadClass("com.wm.data.IData").getConstructor().newInstance();
      Object audit = loader.loadClass("com.wm.app.b2b.server.AuditRuntimeInfo").getConstructor().newInstance();
      Class<?> serviceClass = loader.loadClass("com.wm.app.b2b.server.BaseService");
      java.lang.reflect.Method invoke = invokeManager.getMethod("invoke", serviceClass, pipeline.getClass(), boolean.class, audit.getClass());

      // without a listener the method just runs
      Object service = serviceClass.getConstructor(String.class).newInstance("a.b:one");
      invoke.invoke(manager, service, pipeline, true, audit);
      assertEquals("a.b:one", pipeline.getClass().getMethod("get", String.class).invoke(pipeline, "service"));
      assertEquals(List.of(), m_events);

      MethodProfilerAspect.registerInvocationListener(m_listener);
      invoke.invoke(manager, service, pipeline, true, audit);
      Object bad = serviceClass.getConstructor(String.class).newInstance("bad");
      Throwable thrown = null;
      try {
         invoke.invoke(manager, bad, pipeline, true, audit);
      } catch (InvocationTargetException e) {
         thrown = e.getTargetException();
      }
      String method = "com.wm.app.b2b.server.invoke.InvokeManager.invoke(Lcom/wm/app/b2b/server/BaseService;Lcom/wm/data/IData;ZLcom/wm/app/b2b/server/AuditRuntimeInfo;)V";
      assertEquals(IllegalArgumentException.class, thrown.getClass());
      assertEquals(List.of(method, manager, service, "end", method, manager, bad, thrown, "end"), m_events);
   }

   @Test
   public void refusedAndAlreadyWovenClassesComeBackAsTheSameArray() {
      m_configuration.setAspectLocatorClassName(IssprofMethodFilter.class.getName());
      ClassLoader loader = new WeavingLoader();
      byte[] refused = classBytes("com.wm.app.b2b.server.BaseService");
      assertSame(refused, m_configuration.transformedClassBytes(loader, "com.wm.app.b2b.server.BaseService", refused));
      String name = "com.wm.app.b2b.server.invoke.InvokeManager";
      byte[] woven = m_configuration.transformedClassBytes(loader, name, classBytes(name));
      assertSame(woven, m_configuration.transformedClassBytes(loader, name, woven));
   }
}
