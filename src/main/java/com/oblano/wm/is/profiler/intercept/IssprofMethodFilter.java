/*
 * Picks the single method that the Tracy transformer profiles: the public void invoke(BaseService,
 * IData, boolean, AuditRuntimeInfo) of InvokeManager. isProfiledClass matches a class by its
 * dotted name, and isProfiledMethod compares a candidate's declaration with metadata built once
 * from the constants below.
 */
package com.oblano.wm.is.profiler.intercept;

import com.oblano.alien.org.objectweb.asm.Opcodes;
import com.oblano.alien.org.objectweb.asm.Type;
import com.oblano.profiler.intercept.AbstractProfilerMethodFilter;
import com.oblano.tracy.aspects.MethodMetadata;
import com.oblano.tracy.common.AsmTool;

/**
 * IS 6.1+ specific method matching predicate
 * 
 */
public class IssprofMethodFilter extends AbstractProfilerMethodFilter
{
    private static final String PROFILED_CLASSNAME = "com.wm.app.b2b.server.invoke.InvokeManager";
    /**
     * The order of these types is the order of the arguments, so reordering them changes the
     * descriptor built below.
     */
    private static final Type[] PROFILED_METHOD_ARGTYPES = { AsmTool.typeFromAnyClassName("com.wm.app.b2b.server.BaseService"), AsmTool.typeFromAnyClassName("com.wm.data.IData"), Type.getType(boolean.class), AsmTool.typeFromAnyClassName("com.wm.app.b2b.server.AuditRuntimeInfo") }; 
    /**
     * The boolean argument adds Z to the descriptor and the void return adds V.
     */
    private static final MethodMetadata PROFILED_METHOD_METADATA = new MethodMetadata(PROFILED_CLASSNAME, Opcodes.ACC_PUBLIC, "invoke", Type.getMethodDescriptor(Type.getType(void.class), PROFILED_METHOD_ARGTYPES), new String[0]);

    @Override
    protected boolean isProfiledClass(Type classType)
    {
        return PROFILED_CLASSNAME.equals(classType.getClassName());
    }

    @Override
    protected boolean isProfiledMethod(MethodMetadata mdata)
    {
        return PROFILED_METHOD_METADATA.equalDeclarationSignature(mdata);
    }
}
