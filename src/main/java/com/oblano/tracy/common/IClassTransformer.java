package com.oblano.tracy.common;

/**
 * Transforms the bytes of a class about to be defined.
 */
public interface IClassTransformer {
   /**
    * @return the bytes to define, the given array when nothing changes
    */
   public byte[] transformedClassBytes(ClassLoader i_loader, String i_className, byte[] i_classBytes);
}
