package com.pelrara.sametime.lookup;

import java.util.EventListener;

public interface ResolveListener extends EventListener
{
   void resolved(ResolveEvent event);

   void resolveFailed(ResolveEvent event);

   /**
    * The name matches more than one user.
    */
   void resolveConflict(ResolveEvent event);
}
