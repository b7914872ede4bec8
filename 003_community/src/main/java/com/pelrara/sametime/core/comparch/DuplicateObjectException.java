package com.pelrara.sametime.core.comparch;

/**
 * Thrown when an object is made under a name that a live object already holds.
 */
public class DuplicateObjectException extends Exception
{
   private static final long serialVersionUID = 1L;

   public DuplicateObjectException(String message)
   {
      super(message);
   }
}
