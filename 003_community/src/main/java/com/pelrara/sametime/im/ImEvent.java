/*
 * An instant message event: its source is the Im, its type one of the codes below, and its data
 * type, which the handlers fill in only for DATA_RECEIVED and otherwise leave 0.
 */
package com.pelrara.sametime.im;

import com.pelrara.sametime.community.STBaseEvent;

public class ImEvent extends STBaseEvent
{
   private static final long serialVersionUID = 1L;

   public static final int IM_OPENED = 1;
   public static final int OPEN_IM_FAILED = 2;
   public static final int DATA_RECEIVED = 3;
   public static final int IM_CLOSED = 4;
   public static final int TEXT_RECEIVED = 5;

   private final int m_dataType;

   ImEvent(Im im, int type, int dataType)
   {
      super(im, type);
      m_dataType = dataType;
   }

   public Im getIm()
   {
      // The constructor accepts only an Im as source, so this cast holds.
      return (Im) getSource();
   }

   /**
    * @return the type of the data received, for DATA_RECEIVED
    */
   public int getDataType()
   {
      return m_dataType;
   }
}
