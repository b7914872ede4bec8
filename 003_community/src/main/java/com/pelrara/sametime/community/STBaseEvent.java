package com.pelrara.sametime.community;

import java.util.EventObject;

/**
 * An event of the toolkit, of a type that its subclass defines.
 */
public class STBaseEvent extends EventObject
{
   private static final long serialVersionUID = 1L;

   private final int m_type;

   public STBaseEvent(Object source, int type)
   {
      super(source);
      m_type = type;
   }

   public int getType()
   {
      return m_type;
   }
}
