/*
 * Hooks run before a class is defined: they copy the class bytes out of the caller's array or
 * ByteBuffer, pass the copy to the configured IClassTransformer and return the result. The
 * transformer is fetched lazily from ConfigurationLocator on first use. The get and wrap methods
 * of java.nio.ByteBuffer are looked up by reflection and cached in static fields, and each loader
 * is synchronized and re-checks its field.
 */
package com.oblano.tracy.common;

import java.lang.reflect.Method;
import java.security.ProtectionDomain;

public class ClassLoaderTransformationHelper {
	private static final String NIO_BYTEBUFFER_CLASSNAME = "java.nio.ByteBuffer";
	private static IClassTransformer m_classTransformer = null;
	private static boolean m_isTransformerInitialized = false;
	private static Method m_nioByteBufferGet = null;
	private static Method m_nioByteBufferWrap = null;

	/**
	 * Copies len bytes starting at ofs into a fresh array that starts at index 0; for ofs 10 and
	 * len 100 the copy holds source bytes 10 through 109. With no transformer the plain copy is
	 * returned, and if the transformer throws, the error is printed and the untransformed copy is
	 * returned.
	 */
	public static byte[] beforeDefineClassCall( ClassLoader classLoader, String className, byte[] classbytes, int ofs, int len, ProtectionDomain domain ) {
		if ( !m_isTransformerInitialized ) initializeTransformer();
		byte[] copy = new byte[len];
		System.arraycopy( classbytes, ofs, copy, 0, len );
		if ( m_classTransformer == null ) return copy;
		try {
			copy = m_classTransformer.transformedClassBytes( classLoader, className, copy );
		} catch ( Throwable t ) {
			System.err.println( "Error transforming class " + className + ':' );
			t.printStackTrace();
		}
		return copy;
	}

	public static Object beforeDefineClassCall( ClassLoader classLoader, String className, Object bytebuffer, int ofs, int len, ProtectionDomain domain ) {
		// ofs counts from the buffer's position, as it counts from the start of the array above.
		byte[] copy = new byte[ofs + len];
		byteBufferGet( bytebuffer, copy, 0, copy.length );
		// Reading ofs plus len bytes and then skipping ofs keeps the same window: with ofs 4 and
		// len 50, get reads 54 bytes and the class bytes are indexes 4 to 53. The result is then
		// wrapped in a new ByteBuffer.
		copy = beforeDefineClassCall( classLoader, className, copy, ofs, len, domain );
		return nioByteBufferWrap( copy );
	}

	private static Method getNioMethod( String methodName, Class[] params ) throws SecurityException, NoSuchMethodException, ClassNotFoundException {
		return Class.forName( NIO_BYTEBUFFER_CLASSNAME ).getDeclaredMethod( methodName, params );
	}

	private static void byteBufferGet( Object bytebuffer, byte[] bytes, int ofs, int len ) {
		try {
			if ( m_nioByteBufferGet == null ) loadNioByteBufferGetMethod();
			m_nioByteBufferGet.invoke( bytebuffer, new Object[] { bytes, new Integer( ofs ), new Integer( len ) } );
		} catch ( Throwable t ) {
			throw new IllegalStateException( "Could not call " + NIO_BYTEBUFFER_CLASSNAME + ".get(bytes, ofs, len): " + t );
		}
	}

	private static synchronized void initializeTransformer() {
		if ( m_isTransformerInitialized ) return;
		ITracyConfiguration config = ConfigurationLocator.getConfiguration();
		// With no configuration yet the flag stays false, so the next define call tries again.
		if ( config == null ) return;
		m_classTransformer = config;
		m_isTransformerInitialized = m_classTransformer != null;
	}

	private static synchronized void loadNioByteBufferGetMethod() throws ClassNotFoundException, SecurityException, NoSuchMethodException {
		if ( m_nioByteBufferGet != null ) return;
		Class[] params = new Class[3];
		params[0] = byte[].class;
		params[1] = int.class;
		params[2] = int.class;
		m_nioByteBufferGet = getNioMethod( "get", params );
	}

	private static synchronized void loadNioByteBufferWrapMethod() throws ClassNotFoundException, SecurityException, NoSuchMethodException {
		if ( m_nioByteBufferWrap != null ) return;
		Class[] params = new Class[1];
		params[0] = byte[].class;
		m_nioByteBufferWrap = getNioMethod( "wrap", params );
	}

	private static Object nioByteBufferWrap( byte[] bytes ) {
		try {
			if ( m_nioByteBufferWrap == null ) loadNioByteBufferWrapMethod();
			return m_nioByteBufferWrap.invoke( null, new Object[] { bytes } );
		} catch ( Throwable t ) {
			System.err.println( "Could not call java.nio.ByteBuffer.wrap(bytes)" );
			throw new IllegalStateException( t.toString() );
		}
	}
}
