package com.oblano.tracy.common;

import com.oblano.alien.org.objectweb.asm.Type;

public class AsmTool {

   public static String methodDescriptor(Class i_returnType, Class[] i_argumentTypes) {
      Type[] argumentTypes = new Type[i_argumentTypes.length];
      for (int i = 0; i < argumentTypes.length; i++)
         argumentTypes[i] = Type.getType(i_argumentTypes[i]);
      return Type.getMethodDescriptor(Type.getType(i_returnType), argumentTypes);
   }

   /**
    * The object type of a dotted or slashed class name; the class is not loaded.
    */
   public static Type typeFromAnyClassName(String i_className) {
      return Type.getObjectType(i_className.replace('.', '/'));
   }
}
