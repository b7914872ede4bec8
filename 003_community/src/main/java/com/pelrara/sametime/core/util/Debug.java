package com.pelrara.sametime.core.util;

public class Debug
{
   /**
    * Fails when a condition that the toolkit relies on does not hold.
    */
   public static void stAssert(boolean condition)
   {
      if (!condition)
         throw new AssertionError("Sametime toolkit assertion failed");
   }
}
