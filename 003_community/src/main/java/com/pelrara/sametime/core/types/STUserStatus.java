package com.pelrara.sametime.core.types;

/**
 * The status of a user: its type, since when (in seconds) and the text shown with it.
 */
public class STUserStatus
{
   private final short m_statusType;
   private final int m_time;
   private final String m_description;

   public STUserStatus(short statusType, int time, String description)
   {
      m_statusType = statusType;
      m_time = time;
      m_description = description;
   }

   public short getStatusType()
   {
      return m_statusType;
   }

   public int getTime()
   {
      return m_time;
   }

   public String getDescription()
   {
      return m_description;
   }
}
