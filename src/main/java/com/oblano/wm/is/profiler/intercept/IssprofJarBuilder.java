package com.oblano.wm.is.profiler.intercept;

import com.oblano.tracy.cloader.JarBuilder;
import com.oblano.tracy.common.TracyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * This class simply generates the Wm Profiler ClassLoader delegator JAR file.
 * 
 */
public class IssprofJarBuilder
{
	private final static String PROPERTY_IS_INIT = "wm.server.init";
	
   	/**
   	 * This is the main entry point of the WebMethods Server JAR file builder.
   	 * There's exactly one argument required - the output JAR file name
   	 *
   	 * @param args - the output JAR file name
   	 */
	public static void main(String args[])
	{
	  // Exit status 1 means a wrong argument count; 2 means any failure while reading the version
	  // or building the JAR.
	  if (args.length != 1) {
		System.err.println("This application only accepts one argument: the name of the JAR file with the profiler's ClassLoader");
		System.exit(1);
	  } else {
		String jarName = args[0];
		try {
			Class transformationHelperClass = null;
			//derives IS version out of the file named by the PROPERTY_IS_INIT system property
			String isVersion = getServerVersion(System.getProperty(PROPERTY_IS_INIT));
			TracyLog.info("Generator set for IS v"+isVersion);
			
			// Any version starting with 6.0, such as 6.0.1, gets the 601 helper. Everything else
			// gets the base helper, including the 6.1 default used when no version is found.
			if (isVersion.startsWith("6.0"))
			{				
				 transformationHelperClass = IssprofClassLoaderTransformationHelper601.class;
			}
			else
			{
				transformationHelperClass = IssprofClassLoaderTransformationHelper.class;			
			}
			
			
			// Generate the Wm classLoader delegator JAR
			TracyLog.info("Generating Classloader JAR file: "+jarName);
			JarBuilder.buildClassLoaderJar(new File(jarName), transformationHelperClass);
			TracyLog.info("...JAR created sucessfuly.");
		}
		catch (Throwable t)
		{
			TracyLog.error("Error creating ClassLoader JAR: " + t);
			t.printStackTrace();
			System.exit(2);
		}
	  }
	}

	public static String getServerVersion(String startupFile)
	{
      // Returned when startupFile is null or cannot be read, or when it has no application.version
      // entry. An IOException is printed to stderr and otherwise ignored.
      String ret = "6.1";
      if (startupFile != null)
      {            
        // Open properties file
        FileInputStream startupFileStream = null;
        Properties startupFileProps = new Properties();
        try
        {
            startupFileStream = new FileInputStream(startupFile);
            startupFileProps.load(startupFileStream);
			String version = startupFileProps.getProperty("application.version");
			if (version != null)
			{
				ret = version;
			}
        }
        catch (IOException ioe)
        {
          System.err.println(ioe.getMessage());
        }
        finally
        {
          if (startupFileStream != null)
          {
            try
            {
              startupFileStream.close();
            }
            catch (IOException ioe)
            {
            }    
          }
        }
      }
      return ret;
    }	
}
