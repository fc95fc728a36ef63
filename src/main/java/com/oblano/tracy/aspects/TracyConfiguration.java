/*
 * Lazily assembles the instrumentation pipeline of aspect locator, class dumper and class
 * transformer. Each part comes from a setter or, failing that, from system properties. The first
 * transformedClassBytes call runs loadClassTransformer. That instantiates the locator class named
 * by the property, chooses a file or no-op dumper, builds an AdviceTransformer and marks the
 * configuration initialized, after which every setter throws IllegalStateException. Until a
 * locator can be obtained, classes pass through unchanged and loading is retried on each later
 * class.
 */
package com.oblano.tracy.aspects;

import com.oblano.tracy.common.ClassTool;
import com.oblano.tracy.common.IClassTransformer;
import com.oblano.tracy.common.ITracyConfiguration;
import com.oblano.tracy.common.TracyLog;

import java.io.File;

/**
 * Configuration of instrumentation, holds most adjustable properties.
 */
public class TracyConfiguration implements ITracyConfiguration{

   public static final String ASPECTLOCATOR_CLASSNAME_PROPERTY = "oblano.tracy.filter";
   public static final String CLASSDUMP_DIRECTORY_PROPERTY = "oblano.tracy.classdump.dir";

   /**
    * Null means unresolved; getClassDumpDirectory then falls back to the system property on every
    * call until one is found.
    */
   private File m_classDumpDirectory = null;
   private IAspectLocator m_aspectLocator = null;
   private IClassDumper m_classDumper = null;
   private IClassTransformer m_classTransformer = null;
   
   /**
    * Consulted only while m_aspectLocator is still null; a value set here takes precedence over
    * the system property.
    */
   private String m_aspectLocatorClassName = null;

   /**
    * Becomes true only after an AdviceTransformer has been constructed, and from then on
    * checkNotInitialized rejects all setters.
    */
   private boolean m_isInitialized = false;
   
   public TracyConfiguration() {
      if (TracyLog.isDebug())
         TracyLog.debug("Loaded " + getClass().getName() + ", instance = " + this);
   }

   public void setAspectLocator(IAspectLocator aspectLocator) {
      checkNotInitialized();
      if (TracyLog.isDebug())
         TracyLog.debug(logInstanceDesc() + ".setAspectLocator(" + logInstanceDesc(aspectLocator) + ")");
      m_aspectLocator = aspectLocator;
   }

   public IAspectLocator getAspectLocator() {
      // Still null afterwards if no class name is configured or instantiation failed; the load is
      // then attempted again on the next call.
      if (m_aspectLocator == null)
         loadAspectLocator();
      return m_aspectLocator;
   }

   public void setAspectLocatorClassName(String i_theAspectLocatorClassName) {
      checkNotInitialized();
      if (TracyLog.isDebug())
         TracyLog.debug(logInstanceDesc() + ".setAspectLocatorClassName(" + i_theAspectLocatorClassName + ")");
      m_aspectLocatorClassName = i_theAspectLocatorClassName;
   }

   public synchronized void setClassDumpDirectory(File classDumpDirectory) {
      checkNotInitialized();
      if (TracyLog.isDebug())
         TracyLog.debug(logInstanceDesc() + ".setClassDumpDirectory(" + logInstanceDesc(classDumpDirectory) + ")");
      this.m_classDumpDirectory = classDumpDirectory;
   }

   public synchronized File getClassDumpDirectory() {
      // An explicitly set directory wins; the property is read only while none is set.
      if (m_classDumpDirectory == null) {
         String classDumpDirectoryStr = System.getProperty(CLASSDUMP_DIRECTORY_PROPERTY);
         if (classDumpDirectoryStr != null) {
            try {
               m_classDumpDirectory = new File(classDumpDirectoryStr);
            } catch (Exception e) {
               m_classDumpDirectory = null;
            }
         }
      }
      return m_classDumpDirectory;
   }

   public void setClassDumper(IClassDumper classDumper) {
      checkNotInitialized();
      if (TracyLog.isDebug())
         TracyLog.debug(logInstanceDesc() + ".setClassDumper(" + logInstanceDesc(classDumper) + ")");
      this.m_classDumper = classDumper;
   }

   public boolean isInitialized() {
      return m_isInitialized;
   }
   
   public String logInstanceDesc() {
       return getClass().getName() + '[' + this + ']';
   }

   public byte[] transformedClassBytes(final ClassLoader i_loader, final String i_className, final byte[] i_classBytes) {
      if (TracyLog.isTrace())
         TracyLog.trace("Loading " + i_className);

      if (m_classTransformer == null)
         loadClassTransformer();
      // Without a locator the original array is returned as is, so AdviceTransformer is never
      // involved.
      if (m_classTransformer == null)
         return i_classBytes;
      return m_classTransformer.transformedClassBytes(i_loader, i_className, i_classBytes);
   }

   protected synchronized IClassDumper getClassDumper() {
      // loadClassDumper does nothing once a dumper exists, so one supplied through setClassDumper
      // is kept.
      loadClassDumper();
      return m_classDumper;
   }

   protected void checkNotInitialized() {
      // The transformer has already captured the locator and dumper, so later changes here could
      // not reach it.
      if (m_isInitialized)
         throw new IllegalStateException("Changing configuration properties after initialization NOT allowed");
   }

   protected synchronized void loadAspectLocator() {
      if (m_aspectLocator == null) {
         loadAspectLocatorClassName();
         if (m_aspectLocatorClassName == null)
            return;
         try {
            // The class is resolved against the system class loader, and newInstance needs an
            // accessible no-argument constructor.
            m_aspectLocator = (IAspectLocator)
               ClassTool 
                  .forName(
                     ClassLoader.getSystemClassLoader(),
                     false /*init*/,
                     m_aspectLocatorClassName
                  )
                  .newInstance();

            if (TracyLog.isDebug())
               TracyLog.debug(logInstanceDesc() + ".loadAspectLocator() - aspectLocator = " + m_aspectLocator);

         } catch (final Throwable t) {
            // Any failure, including a ClassCastException when the class is not an IAspectLocator,
            // leaves the locator null. The stack trace is printed regardless of log level.
            m_aspectLocator = null;

            t.printStackTrace();
            
            if (TracyLog.isTrace()) {
               TracyLog.trace(logInstanceDesc() + ".loadAspectLocator() - Failed instantiating aspectLocator for : " + m_aspectLocatorClassName);
            }
         }
      }
   }

   protected synchronized void loadAspectLocatorClassName() {
      if (m_aspectLocatorClassName == null) {
         try {
            m_aspectLocatorClassName = System.getProperty(ASPECTLOCATOR_CLASSNAME_PROPERTY);

            // When the name is set but debug logging is off, the else branch logs it at trace
            // level instead.
            if( m_aspectLocatorClassName != null && TracyLog.isDebug() ) {
               TracyLog.debug(logInstanceDesc() + ".loadAspectLocatorClassName() - aspectLocatorClassName = " + m_aspectLocatorClassName);
            } else {

               if (TracyLog.isTrace())
                  TracyLog.trace(logInstanceDesc() + ".loadAspectLocatorClassName() - aspectLocatorClassName = "
                                 + m_aspectLocatorClassName);
            }
         } catch (Throwable t) {
            m_aspectLocatorClassName = null;
         }
      }
   }

   protected synchronized void loadClassDumper() {
      if (m_classDumper == null) {
         try {
            final File dumpDirectory = getClassDumpDirectory();
            if (dumpDirectory != null) {
               // With a dump directory, transformed classes are written to files; otherwise, or if
               // the dumper cannot be built, the no-op dumper is used.
               m_classDumper = new FileClassDumper(dumpDirectory);
            } else {
               m_classDumper = NoOpClassDumper.INSTANCE;
            }
         } catch (final Exception e) {
            m_classDumper = NoOpClassDumper.INSTANCE;
         }
      }
   }

   protected synchronized void loadClassTransformer() {
      if (m_classTransformer == null) {
         loadAspectLocator();
         if (m_aspectLocator == null)
            return;

         try {
            // getClassDumper resolves the dumper first, and m_isInitialized is set only once
            // construction succeeds, so a failure here keeps the setters usable.
            m_classTransformer = new AdviceTransformer(m_aspectLocator, getClassDumper());
            m_isInitialized = true;

            if (TracyLog.isDebug())
               TracyLog.debug(logInstanceDesc() + ".loadClassTransformer() - classTransformer = " + logInstanceDesc(m_classTransformer));
            
            try {
               // The directory is created after initialization, and any error doing so is
               // swallowed without undoing the transformer.
               final File dumpDirectory = getClassDumpDirectory();
               if (dumpDirectory != null && !dumpDirectory.exists())
                  dumpDirectory.mkdirs();
            } catch (final Throwable t) {
               // ignore
            }
         } catch (final Throwable t) {
            // Clearing the locator makes the next attempt instantiate it again from the class
            // name.
            m_aspectLocator = null;
         }
      }
   }

   /**
    * Formats a value for log messages as class name plus toString in brackets, or "[null]" for
    * null.
    */
   protected static String logInstanceDesc(final Object obj) {
      if (obj == null)
         return "[null]";
      return obj.getClass().getName() + '[' + obj + ']';
   }
}
