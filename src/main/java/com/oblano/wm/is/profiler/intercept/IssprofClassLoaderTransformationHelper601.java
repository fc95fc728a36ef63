package com.oblano.wm.is.profiler.intercept;

import com.oblano.tracy.aspects.TracyConfiguration;
import com.oblano.tracy.common.ClassLoaderTransformationHelper;
import com.oblano.tracy.common.ConfigurationLocator;
import com.oblano.tracy.common.TracyLog;

import java.security.ProtectionDomain;

/**
 * This class is used to set appropriate IssprofMethodFilter601 instance in Tracy
 * {@link #ASPECT_LOCATOR_CLASSNAME} class name will be loaded that will help
 * to select methods of interest by the Tracy ClassFileTransformer.
 * 
 * There are 2 defineClass() variants: one accepting a byte[] array and one accepting Object.
 * With this in mind this helper class has 2 corresponding beforeDefineClassCall() methods: one 
 * accepting byte[] and the other accepting Object.
 */
public class IssprofClassLoaderTransformationHelper601
{
   private static final String TRACE_PREFIX = "IssprofClassLoaderTransformationHelper601";
   /**
    * Taken from the class literal, so it follows any rename of IssprofMethodFilter601.
    */
   private static final String ASPECT_LOCATOR_CLASSNAME = IssprofMethodFilter601.class.getName();
   
   //set to true by initialize(), but reset to false after the class's static initialization
   private static boolean m_isInitialized;
   
   /**
    * Runs initialize() once when the class loads, then clears the flag so that the first
    * beforeDefineClassCall() runs it again and sets the aspect locator name on whichever
    * configuration is current at that point.
    */
   static
   {
       initialize(); 
       m_isInitialized = false;
   }
   
   /**
    * Called just before the server's classloader's defineClass() that takes byte[] array.
    */
   public static byte[] beforeDefineClassCall(ClassLoader loader, String name, byte[] b, int off, int len, ProtectionDomain pd)
   {
       // This unlocked read only skips the call; initialize() checks again under the class lock,
       // so concurrent callers run its body once.
       if (!m_isInitialized)
       {	   
           initialize();
       }
       
       return ClassLoaderTransformationHelper.beforeDefineClassCall(loader, name, b, off, len, pd);
   }

   /**
    * Called just before the server's classloader's defineClass() that takes an Object.
    */
   public static Object beforeDefineClassCall(ClassLoader loader, String name, Object b, int off, int len, ProtectionDomain pd)
   {
       if (!m_isInitialized)
       {	   
           initialize();
       }
       
       return ClassLoaderTransformationHelper.beforeDefineClassCall(loader, name, b, off, len, pd);
   }
   
   	
   /**
    * Initialize Profiler configuration. Prepare additional configuration for glueing Issprof's classes and methods.
    */
   private static synchronized void initialize()
   {
       if (m_isInitialized)
       {
           return;
       }
       
	   // Set before the try so a failure is not retried: the Throwable is only logged, and later
	   // calls go straight to delegation.
	   m_isInitialized = true;
	   try
       {		   
           if (TracyLog.isDebug()) TracyLog.debug(TRACE_PREFIX+" .initialize() - BEGIN");
    	    
    	   // An existing configuration is kept; only its aspect locator class name is replaced.
    	   if (!ConfigurationLocator.isConfigurationInitialized())
    	   {
    	       //no Tracy configuration yet: create a default one to hold the name of the AspectLocator class
               TracyConfiguration cfg = new TracyConfiguration();
               if (TracyLog.isDebug()) TracyLog.debug(TRACE_PREFIX+" .initialize() - cfg = "+cfg.logInstanceDesc());
    		   ConfigurationLocator.setConfiguration( cfg );                 
    	   }
    	   //set name of the class that will be used for ClassFileTransformer
    	   ConfigurationLocator.getConfiguration().setAspectLocatorClassName(ASPECT_LOCATOR_CLASSNAME);

	       if (TracyLog.isDebug()) TracyLog.debug(TRACE_PREFIX+" .initialize() - END - configuration was successfully assigned");    	       
       }
       catch (Throwable t)
       {
           if (TracyLog.isWarn()) TracyLog.warn(TRACE_PREFIX+" .initialize() - Exception: "+t);
       }
   }
}
