package com.oblano.tracy.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;

/**
 * Locates the default classloader of the running JVM and provides access to its define class method.
 */
public class ClassTool {
    private static final Integer INTEGER_ZERO = new Integer(0);

    public static final String CLASSLOADER_CLASSNAME = "java.lang.ClassLoader";

    private static final Class m_classLoaderClass;
    private static final Method m_classLoaderDefineMethod;
    /**
     * Every class defined through defineClass gets this class's own protection domain. It is read
     * inside a privileged action so permission checks stop at this class's frame.
     */
    private static final ProtectionDomain m_protectionDomain = 
            (ProtectionDomain) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return ClassTool.class.getProtectionDomain();
                }
            });

    /**
     * Tries to fetch current's thread ThreadContextClassLoader and if not found fallbacks
     * to the classloader that loaded java.lang.ClassLoader.
     * 
     * @return the default classloader for the running JVM
     */
    public static ClassLoader getDefaultLoader() {
        ClassLoader currentCL = Thread.currentThread().getContextClassLoader();
        // Without a context loader this falls back to the loader of java.lang.ClassLoader. On a
        // standard JVM that is the bootstrap loader, which is reported as null, so callers must
        // accept a null result.
        return (currentCL != null) ? currentCL : m_classLoaderClass.getClassLoader();
    }

    /**
     * Returns the passed classloader if non-null, or the JVM's default otherwise.
     * 
     * @param cl
     *            the source classloader. May be null.
     * @return the source classloader if its non-null, or the JVM's default otherwise.
     */
    public static ClassLoader getDefaultLoaderIfNull(ClassLoader cl) {
        return (cl != null) ? cl : getDefaultLoader();
    }

    /**
     * Defines a class by calling the classloader default method. This is a thin wrapper method which always
     * return the invocation even if ClassLoader.defineClass isn't made public.
     * 
     * @param loader
     *            the classloader on which defineClass will be called
     * @param className
     *            the name of the class being define
     * @param code
     *            the class byte code
     * @return the newly defined class, or the already loaded one if defining it caused a linkage error
     */
    public static Class defineClass(ClassLoader loader, String className, byte[] code) {
        Class ret = null;
        try {
            // Offset 0 and code.length always define the whole array. A null code throws here and
            // is wrapped by the last catch.
            Object[] args = { className, code, INTEGER_ZERO, new Integer(code.length), m_protectionDomain };
            ret = (Class) m_classLoaderDefineMethod.invoke(loader, args);
        }
        catch (InvocationTargetException e) {
            // A LinkageError, for example when this loader already defined the class, is not
            // fatal: the existing class is looked up without initializing it. If that lookup also
            // fails, the original invocation error is wrapped, not the lookup error.
            if (e.getTargetException() instanceof LinkageError) {
                try {
                    ret = Class.forName(className, false, loader);
                }
                catch (Exception e1) {
                    throw new RuntimeWrapperException(e);
                }
            }
            else {
                throw new RuntimeWrapperException(e);
            }
        }
        catch (Exception e) {
            throw new RuntimeWrapperException(e);
        }
        return ret;
    }

    public static Class forName(ClassLoader loader, String className) throws ClassNotFoundException {
        return forName(loader, false, className);
    }

    public static Class forName(ClassLoader loader, boolean initialize, String className)
            throws ClassNotFoundException {
        try {
            return Class.forName(className, initialize, loader);
        }
        catch (ClassNotFoundException e) {
            // Retries once with the default loader, and only when it differs from the given one.
            // If the retry fails too, its ClassNotFoundException propagates.
            if (getDefaultLoader() == loader) {
                throw e;
            }
            else {
                // one more try
                return Class.forName(className, initialize, getDefaultLoader());
            }
        }
    }

    public static final String resourceNameForClass(String className) {
        // "a.b.C" becomes "a/b/C.class"; a '$' in nested class names is kept as is.
        return new StringBuffer(className.replace('.', '/')).append(".class").toString();
    }

    //
    // INNER CLASSES
    //

    /*
     * Fetches java.lang.ClassLoader and its defineClass method, made accessible.
     */
    static {
        // obtain the ClassLoader.defineClass method via a privileged action.
        ILoaderDataFetcher loaderBootstrap = new ILoaderDataFetcher() {
            private Class m_clClass;
            private Method m_clDefineMethod;

            public Object run() {
                try {
                    m_clClass = Class.forName(CLASSLOADER_CLASSNAME);
                    m_clDefineMethod = m_clClass.getDeclaredMethod("defineClass", new Class[] {
                            String.class,
                            byte[].class,
                            int.class, int.class,
                            ProtectionDomain.class });
                    // ClassLoader.defineClass is protected, so it is made accessible once here and
                    // reused for every call.
                    m_clDefineMethod.setAccessible(true);
                }
                catch (Throwable t) {
                    // Any lookup failure becomes an Error, so ClassTool itself fails to initialize
                    // and cannot be used at all.
                    throw new Error(t.toString());
                }
                return null;
            }

            public Class getClassLoaderClass() {
                return m_clClass;
            }

            public Method getClassLoaderDefineMethod() {
                return m_clDefineMethod;
            }
        };
        // The static fields are final, so the action only stores its results and they are copied
        // out once it has run.
        AccessController.doPrivileged(loaderBootstrap);

        m_classLoaderClass = loaderBootstrap.getClassLoaderClass();
        m_classLoaderDefineMethod = loaderBootstrap.getClassLoaderDefineMethod();
    }

    /**
     * Interface that defines the functionality of the ClassLoaderFetcher privileged action implementation. With this
     * interface we can do all the privileged work without any unnecessary casts.
     */
    private static interface ILoaderDataFetcher extends PrivilegedAction {
        public Class getClassLoaderClass();

        public Method getClassLoaderDefineMethod();
    }
}
