/*
 * Receives each generated joinpoint class's bytes and dotted name after weaving.
 */
package com.oblano.tracy.aspects;

public interface IClassDumper {
   public void dumpClass(byte[] i_classBytes, String i_className);
}
