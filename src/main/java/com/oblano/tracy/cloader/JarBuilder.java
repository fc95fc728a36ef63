/*
 * Builds a JAR holding an instrumented copy of java.lang.ClassLoader. The class file is read
 * through the parent of the system class loader, and its bytes are passed to
 * ClassLoaderTransformer.instrumentedClassBytes. The result is written as the only entry of a new
 * JAR that also gets a small manifest. Every buildClassLoaderJar overload runs that read,
 * transform, write order and differs only in the extra argument given to the transformer, while
 * main wraps the one-argument form for command-line use.
 */
package com.oblano.tracy.cloader;

import com.oblano.tracy.common.ClassTool;
import com.oblano.tracy.common.TracyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipOutputStream;

public class JarBuilder {
	/**
	 * The same name is used to read the class and to name the JAR entry, so the patched class sits
	 * at the path the original was read from.
	 */
	public static final String CLASS_LOADER_RESOURCE_NAME = ClassTool.resourceNameForClass( "java.lang.ClassLoader" );

	private static final int BUF_SIZE = 2048;
	private static final String JAVA_VERSION = System.getProperty( "java.version" );
	private static final String MANIFEST_VERSION = "1.0";

	public static void buildClassLoaderJar( File outputJarFile ) throws IOException {
		byte[] bytecode = getClassLoaderBytes();
		bytecode = ClassLoaderTransformer.instrumentedClassBytes( bytecode );
		createClassLoaderJar( bytecode, outputJarFile );
	}

	public static void buildClassLoaderJar( File outputJarFile, String helperClassName ) throws IOException {
		byte[] bytecode = getClassLoaderBytes();
		bytecode = ClassLoaderTransformer.instrumentedClassBytes( bytecode, helperClassName );
		createClassLoaderJar( bytecode, outputJarFile );
	}

	public static void buildClassLoaderJar( File outputJarFile, Class helperClass ) throws IOException {
		byte[] bytecode = getClassLoaderBytes();
		bytecode = ClassLoaderTransformer.instrumentedClassBytes( bytecode, helperClass );
		createClassLoaderJar( bytecode, outputJarFile );
	}

	/**
	 * Exits with status 1 when there is not exactly one argument, and with status 2 on any
	 * Throwable from the build; on success it returns normally.
	 */
	public static void main( String[] arguments ) {
		if ( arguments.length != 1 ) {
			System.err.println( "This application only accepts one argument: the name of the JAR file with the patched ClassLoader" );
			System.exit( 1 );
		} else {
			String jarName = arguments[0];
			try {
				TracyLog.info( "Generating Classloader JAR file: " + jarName );
				buildClassLoaderJar( new File( jarName ) );
				TracyLog.info( "...JAR created sucessfuly." );
			} catch ( Throwable t ) {
				TracyLog.error( "Error creating ClassLoader JAR: " + t );
				t.printStackTrace();
				System.exit( 2 );
			}
		}
	}

	protected static byte[] getClassLoaderBytes() throws IOException {
		ClassLoader loader = topClassLoader();
		InputStream input = loader.getResourceAsStream( CLASS_LOADER_RESOURCE_NAME );
		try {
			return toByteArray( input );
		} finally {
			input.close();
		}
	}

	protected static void createClassLoaderJar( byte[] bytes, File outputFile ) throws IOException {
		// A missing file passes this check. Only an existing, unwritable file is refused, and it
		// is refused with an unchecked exception rather than an IOException.
		if ( outputFile.exists() && !outputFile.canWrite() ) {
			throw new IllegalArgumentException( "Can not write to " + outputFile.getCanonicalPath() );
		}
		ZipOutputStream output = JarTool.createJarFileStream( outputFile, newManifest() );
		// The finally block closes the stream even when adding the entry fails.
		try {
			JarTool.addZipEntry( output, bytes, CLASS_LOADER_RESOURCE_NAME );
		} finally {
			output.close();
		}
	}

	protected static byte[] toByteArray( InputStream input ) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUF_SIZE];
		// read returns -1 at end of stream, which ends the loop, and each pass appends only the ln
		// bytes actually read, not the whole buffer.
		for ( int ln = input.read( buffer ); ln > 0; ln = input.read( buffer ) ) {
			output.write( buffer, 0, ln );
		}
		return output.toByteArray();
	}

	private static Manifest newManifest() {
		Manifest manifest = new Manifest();
		Attributes mainAttributes = manifest.getMainAttributes();
		mainAttributes.putValue( Attributes.Name.MANIFEST_VERSION.toString(), MANIFEST_VERSION );
		mainAttributes.putValue( "Created-by", "Oblano Tracy [java " + JAVA_VERSION + ']' );
		return manifest;
	}

	private static ClassLoader topClassLoader() {
		return ClassLoader.getSystemClassLoader().getParent();
	}
}
