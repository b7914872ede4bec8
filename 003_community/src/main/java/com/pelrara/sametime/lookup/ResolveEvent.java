package com.pelrara.sametime.lookup;

import com.pelrara.sametime.community.STBaseEvent;
import com.pelrara.sametime.core.types.STUser;

public class ResolveEvent extends STBaseEvent
{
   private static final long serialVersionUID = 1L;

   public static final int RESOLVED = 1;
   public static final int RESOLVE_FAILED = 2;

   /** The name that was asked for. */
   private final String m_name;
   private final STUser m_resolved;

   ResolveEvent(Resolver resolver, int type, String name, STUser resolved)
   {
      super(resolver, type);
      m_name = name;
      m_resolved = resolved;
   }

   /**
    * @return the user that the name stands for, or null when it failed
    */
   public STUser getResolved()
   {
      return m_resolved;
   }
}
