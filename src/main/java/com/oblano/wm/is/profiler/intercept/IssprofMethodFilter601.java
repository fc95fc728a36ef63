/*
 * Same filter as the IS 6.1+ one, but with two targets paired by index. Index 0 is
 * ServiceManager.invoke with three arguments, and index 1 is InvokeManager.invoke, which adds
 * AuditRuntimeInfo. The static block turns each pair into MethodMetadata, and both predicates scan
 * all the entries.
 */
package com.oblano.wm.is.profiler.intercept;

import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.profiler.intercept.AbstractProfilerMethodFilter;
import com.oblano.tracy.aspects.MethodMetadata;
import com.oblano.tracy.common.AsmTool;

/**
 * IS 6.0 specific method matching predicate
 * 
 */
public class IssprofMethodFilter601 extends AbstractProfilerMethodFilter
{
    /**
     * Parallel to PROFILED_METHODS_ARGTYPES: entry i here owns the argument list at index i, so
     * the two arrays must keep the same length and order.
     */
    private static final String[] PROFILED_CLASSNAMES = { "com.wm.app.b2b.server.ServiceManager", "com.wm.app.b2b.server.invoke.InvokeManager" };
    private static final Type[][] PROFILED_METHODS_ARGTYPES = { { AsmTool.typeFromAnyClassName("com.wm.app.b2b.server.BaseService"), AsmTool.typeFromAnyClassName("com.wm.data.IData"), Type.getType(boolean.class) },
                                                                { AsmTool.typeFromAnyClassName("com.wm.app.b2b.server.BaseService"), AsmTool.typeFromAnyClassName("com.wm.data.IData"), Type.getType(boolean.class), AsmTool.typeFromAnyClassName("com.wm.app.b2b.server.AuditRuntimeInfo") } };
    private static final MethodMetadata[] PROFILED_METHODS_METADATA;
    static
    {
        // Sized from the class-name array and filled by index from both arrays, so a shorter
        // argument-type array would throw during static initialization.
        PROFILED_METHODS_METADATA = new MethodMetadata[PROFILED_CLASSNAMES.length];
        for (int i = 0; i < PROFILED_METHODS_METADATA.length; i++)
        {
            PROFILED_METHODS_METADATA[i] = new MethodMetadata(PROFILED_CLASSNAMES[i], Opcodes.ACC_PUBLIC, "invoke", Type.getMethodDescriptor(Type.getType(void.class), PROFILED_METHODS_ARGTYPES[i]), new String[0]);
        }
    }

    @Override
    protected boolean isProfiledClass(Type classType)
    {
        // A class is profiled if its dotted name equals either entry; with no match the method
        // falls through to false.
        for (int i = 0; i < PROFILED_CLASSNAMES.length; i++)
        {
            if (PROFILED_CLASSNAMES[i].equals(classType.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isProfiledMethod(MethodMetadata mdata)
    {
        // The loop bound is the class-name count, which equals the metadata count because the
        // static block sized that array from it.
        for (int i = 0; i < PROFILED_CLASSNAMES.length; i++)
        {
            if (PROFILED_METHODS_METADATA[i].equalDeclarationSignature(mdata))
            {
                return true;
            }
        }
        return false;
    }
}
