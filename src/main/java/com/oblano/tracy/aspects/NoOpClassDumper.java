/*
 * A dumper that discards the bytes; one shared instance serves every caller.
 */
package com.oblano.tracy.aspects;

/**
 * Writes nothing.
 */
public class NoOpClassDumper implements IClassDumper {
   public static final NoOpClassDumper INSTANCE = new NoOpClassDumper();

   public void dumpClass(byte[] i_classBytes, String i_className) {
   }
}
