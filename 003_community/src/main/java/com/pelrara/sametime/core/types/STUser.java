/*
 * Holds a community user's id, set once; toString returns just that id.
 */
package com.pelrara.sametime.core.types;

/**
 * A user of the community.
 */
public class STUser
{
   private final String m_id;

   public STUser(String id)
   {
      m_id = id;
   }

   public String getId()
   {
      return m_id;
   }

   public String toString()
   {
      return m_id;
   }
}
