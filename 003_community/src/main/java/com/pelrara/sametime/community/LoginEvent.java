/*
 * Carries one login, logout, reconnect-setting or service-status notification, with its kind held
 * as the int type passed to STBaseEvent. Each constructor overload accepts only certain types,
 * checks them with Debug.stAssert, and fills just the fields that kind uses. Every other field
 * keeps its default of null, zero or false. Readers must use the getters that match the type: for
 * example a LOGIN_BY_TOKENS event has tokens but no password. No constructor sets the Login
 * reference, so it stays null until setLogin is called.
 */
package com.pelrara.sametime.community;

import com.pelrara.sametime.community.kernel.connhandler.ConnectionHandler;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.token.Token;

import java.net.InetAddress;

/**
 * A <code>LoginEvent</code> represents low-level authentication interactions with the
 * Sametime servers.
 */

public class LoginEvent extends STBaseEvent
{
   
   /* Interface types. */
   static final int LOGIN_BY_PASSWORD   = 0;
   static final int LOGIN_BY_TOKEN     = 1;
   static final int LOGIN_ANONYMOUS     = 2;
   static final int LOGIN_AS_SERVER_APP  = 3;
   static final int LOGOUT         = 4;
   
   static final int SERVICE_UP =5;
   static final int SERVICE_DOWN = 6;
   
   static final int DISABLE_AUTOMATIC_RECONNECT = 7;   
   static final int ENABLE_AUTOMATIC_RECONNECT = 8;   
   
   static final int LOGIN_NO_CREDENTIALS = 9;
   
   static final int LOGIN_BY_TOKENS	= 10;
   static final int LOGIN_BY_PASSWORD_CHARS	= 11;
   /**
    * Request codes run from 0 to 12 without gaps, while LOGGED_IN and LOGGED_OUT below are large
    * negative values, so neither can collide with any request code.
    */
   static final int LOGOUT_WITH_REASON	= 12;
   /** Event type: logged in */
   public  static final int LOGGED_IN  = -2147483647;
   /** Event type: logged out */
   public  static final int LOGGED_OUT = -2147483646;
   
   /**
    * m_password holds the String credential from the first constructor, and m_passwordChars holds
    * the char-array form for LOGIN_BY_PASSWORD_CHARS; no constructor sets both.
    */
   private String     m_host,
            m_community,    
            m_loginName,
            m_password;
   private char[] m_passwordChars;
   private Token []   m_tokens;
   private int        m_reason;     // for LOGGED_OUT and LOGOUT_WITH_REASON events
   /**
    * Set only by the LOGIN_AS_SERVER_APP constructor and zero for every other event.
    */
   private short      m_loginType;
   private int []     m_serviceTypes;
   private InetAddress   m_ip;
   private Login      m_login;
   private ConnectionHandler m_connectionHandler;
   /**
    * Stays false unless the five-argument LOGGED_OUT constructor is given true.
    */
   private boolean    m_isReconnecting = false;
   private int        m_reconnectAttempts;
   private long       m_sleepBetweenReconnect;
   private String     m_location;
   /**
    * Serves LOGIN_BY_TOKEN and LOGIN_BY_PASSWORD, and both carry their credential as a String in
    * m_password, so m_tokens, m_passwordChars and the reconnect settings stay unset.
    */
   LoginEvent(
         Object sourceObject,
         int type,
         String host,
         String loginName,
         String password,
         String community,
         ConnectionHandler  cliCnnCtx,
         InetAddress         ip,
         String     location)
   {
      super(sourceObject, type);
      Debug.stAssert(
         (type == LOGIN_BY_TOKEN) ||
         (type == LOGIN_BY_PASSWORD));
      m_host = host;
      m_loginName = loginName;
      m_password = password;
      m_community = community;
      m_connectionHandler = cliCnnCtx;
      m_ip = ip;
      m_location = location;
   }
   /**
    * The char array is stored as given, not copied, so later changes the caller makes to it show
    * through getPasswordChars.
    */
   LoginEvent(
	 Object sourceObject,
         int type,
         String host,
         String loginName,
         char[] password,
         String community,
         ConnectionHandler  cliCnnCtx,
         InetAddress         ip,
         String  location)
   {
      super(sourceObject, type);
      Debug.stAssert(type == LOGIN_BY_PASSWORD_CHARS);
      m_host = host;
      m_loginName = loginName;
      m_passwordChars = password;
      m_community = community;
      m_connectionHandler = cliCnnCtx;
      m_ip = ip;
      m_location = location;
   }
   /**
    * The token array is kept by reference and returned unchanged by getTokens.
    */
   LoginEvent(
         Object sourceObject,
         int type,
         String host,
         String loginName,
         Token [] tokens,
         String community,
         ConnectionHandler  cliCnnCtx,
         InetAddress         ip,
         String     location)
   {
      super(sourceObject, type);
      Debug.stAssert(
         (type == LOGIN_BY_TOKENS));
      m_host = host;
      m_loginName = loginName;
      m_tokens = tokens;
      m_community = community;
      m_connectionHandler = cliCnnCtx;
      m_ip = ip;
      m_location = location;
   }   LoginEvent(
         Object sourceObject,
         int type,
         String host,
         String loginName,
         String community,
         ConnectionHandler  cliCnnCtx,
         InetAddress         ip,
         String     location)
   {
      // LOGIN_ANONYMOUS and LOGIN_NO_CREDENTIALS carry no secret, so m_password, m_passwordChars
      // and m_tokens all stay null.
      super(sourceObject, type);
      Debug.stAssert(
         (type == LOGIN_ANONYMOUS) || (type==LOGIN_NO_CREDENTIALS));
      m_host = host;
      m_loginName = loginName;
      m_community = community;
      m_connectionHandler = cliCnnCtx;
      m_ip = ip;
      m_location = location;
   }
   /**
    * The reference number is kept in m_loginName, so getLoginName returns it; community,
    * connection handler, ip and location stay null.
    */
   LoginEvent(
         Object sourceObject,
         int type,
         String host,
         short loginType,
         String referenceNumber,
         int [] serviceTypes)
   {
      super(sourceObject, type);
      Debug.stAssert(type == LOGIN_AS_SERVER_APP);
      m_host = host;
      m_loginType = loginType;
      m_loginName = referenceNumber;
      m_serviceTypes = serviceTypes;
   }
   /**
    * LOGOUT and DISABLE_AUTOMATIC_RECONNECT need nothing beyond the type.
    */
   LoginEvent(Object sourceObject, int type)
   {
      super(sourceObject, type);
      Debug.stAssert(
         (type == LOGOUT) || 
         (type == DISABLE_AUTOMATIC_RECONNECT)   );
   }
   
   /**
    * The reason is read back through getReason, which LOGGED_OUT events share.
    */
   LoginEvent(Object sourceObject, int type, int reason)
   {
      super(sourceObject, type);
      Debug.stAssert(type == LOGOUT_WITH_REASON);
      m_reason = reason;
   }
   /**
    * Both values are stored unchecked, so zero or negative counts pass through to
    * getNumOfReconnectAttempts and getSleepTimeBetweenReconnects as given.
    */
   LoginEvent(Object sourceObject, int type, int numOfReconnectAttempts, long sleepBetweenReconnect)
   {
      super(sourceObject, type);
      Debug.stAssert(type == ENABLE_AUTOMATIC_RECONNECT);
      m_reconnectAttempts = numOfReconnectAttempts;
      m_sleepBetweenReconnect = sleepBetweenReconnect;
   }

   LoginEvent(Object sourceObject, int type, String host)
   {
      super (sourceObject, type);
      Debug.stAssert (type==LOGGED_IN);
      m_host=host;
   }

   /**
    * Leaves m_isReconnecting false; the five-argument overload is the only way to mark a
    * LOGGED_OUT event as reconnecting.
    */
   LoginEvent(Object sourceObject, int type, int reason, String host)
   {
      super (sourceObject, type);
      Debug.stAssert (type==LOGGED_OUT);
   
      m_reason=reason;
      m_host=host;
   }

   LoginEvent(Object sourceObject, int type, int reason, String host, boolean isReconnecting)
   {
      super (sourceObject, type);
      Debug.stAssert (type==LOGGED_OUT);
   
      m_reason=reason;
      m_host=host;
      m_isReconnecting = isReconnecting;
   }

   /**
    * SERVICE_UP and SERVICE_DOWN reuse m_serviceTypes, the same field the LOGIN_AS_SERVER_APP
    * constructor fills.
    */
   LoginEvent(Object sourceObject, int type, int[] serviceTypes)
   {
      super (sourceObject, type);
      Debug.stAssert( type == SERVICE_UP || type== SERVICE_DOWN);
      m_serviceTypes = serviceTypes;
   }


   public String getHost()
   {
      return m_host;
   }
   public String getCommunity()
   {
      return m_community;
   }
   
   String getLoginName()
   {
      return m_loginName;
   }
   String getPassword()
   {
      return m_password;
   }
   
   
   public int getReason()
   {
      return m_reason;
   }
   /**
    * Returns null until setLogin has been called.
    */
   public Login getLogin()
   {
      return m_login;
   }
   
   public short getLoginType()
   {
      return m_loginType;
   }
   
   /**
    * Returns the stored array itself, not a copy.
    */
   public int[] getServiceTypes()
   {
      return m_serviceTypes;
   }
   
   public InetAddress getIp()
   {
      return m_ip;
   }
   
   protected ConnectionHandler getConnectionHandler()
   {
      return m_connectionHandler;
   }
   /**
    * The only way to set m_login, and it is package-private.
    */
   void setLogin(Login login)
   {
      m_login = login;
   }
   public boolean isReconnecting()
   {
       return m_isReconnecting;
   }
   int getNumOfReconnectAttempts()
   {
       return m_reconnectAttempts;
   }
   long getSleepTimeBetweenReconnects()
   {
       return m_sleepBetweenReconnect;
   }
   public String getLocation()
   {
      return m_location;
   }
  /**
   * Null for every event type except LOGIN_BY_TOKENS.
   */
  Token [] getTokens() 
  { 
	  return m_tokens; 
  }
  
  /**
   * Null for every event type except LOGIN_BY_PASSWORD_CHARS.
   */
  char [] getPasswordChars()
  {
	  return m_passwordChars; 
  }
}
