/*
 * Im.fire calls one of these per event; any type it does not list goes to imClosed.
 */
package com.pelrara.sametime.im;

import java.util.EventListener;

public interface ImListener extends EventListener
{
   void imOpened(ImEvent event);

   void openImFailed(ImEvent event);

   void textReceived(ImEvent event);

   void dataReceived(ImEvent event);

   void imClosed(ImEvent event);
}
