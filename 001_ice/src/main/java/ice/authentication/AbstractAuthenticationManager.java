/*
 * Routes authentications to per-scheme handlers and notifies listeners of authentication events. A
 * scheme name maps to a handler class name. The first lookup for that scheme creates the handler
 * reflectively, gives it a back-reference to this manager and caches it by class name. Adding or
 * removing an authentication delegates to the handler for the authentication's scheme, while
 * clearing and listing walk only handlers already instantiated.
 */
package ice.authentication;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.Listeners;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An abstract base class for providing a default implementation of the
 * AuthenticationManager interface.
 * <p>
 * Subclasses are responsible for implementing the handleChallenge() method.
 *
 */
public abstract class AbstractAuthenticationManager
   implements AuthenticationManager
{
   protected AbstractAuthenticationManager()
   {
   }

   /**
    * @see ice.authentication.AuthenticationManager#addAuthentication(ice.authentication.Authentication)
    */
   public void addAuthentication(Authentication authentication)
   {
      // Null is ignored; otherwise the handler for the authentication's scheme is looked up, which
      // may create it on first use.
      if (authentication != null)
      {
         AuthenticationHandler authenticationHandler =
            getAuthenticationHandler (authentication.getScheme());

         if (authenticationHandler == null)
         {
            // Tracing is on when ice.authentication.debug is true; the nested call supplies its
            // fallback, so an unset property defers to ice.debug.debug, which itself falls back to
            // false.
            if (Defs.sysPropertyBoolean
                ("ice.authentication.debug",
                 Defs.sysPropertyBoolean
                 ("ice.debug.debug",
                  false)))
            {
               Debug.trace ("No handler found for " +
                            authentication.getScheme() +
                            " authentication");
            }
            // An authentication whose scheme has no registered handler is dropped, with only the
            // optional trace to show it.
            return;
         }

         authenticationHandler.addAuthentication (authentication);
      }
   }

   /**
    * @see ice.authentication.AuthenticationManager#addAuthenticationHandler(java.lang.String, java.lang.String)
    */
   public void addAuthenticationHandler
      (String scheme, String authenticationHandlerClassName)
   {
      // Null or blank scheme and class names are ignored; values are stored untrimmed, and a
      // second registration for the same scheme replaces the first class name.
      if (scheme != null && 
          scheme.trim().length() != 0 &&
          authenticationHandlerClassName != null &&
          authenticationHandlerClassName.trim().length() != 0)
      {
         authenticationHandlerMap.put (scheme, authenticationHandlerClassName);
      }
   }

   /** 
    * @see ice.authentication.AuthenticationManager#addAuthenticationListener(ice.authentication.AuthenticationListener)
    */
   public void addAuthenticationListener (AuthenticationListener listener)
   {
      if (listener != null)
      {
         // Add and remove replace the listener-set reference under the manager's lock, so two
         // concurrent updates are applied one after the other.
         synchronized (this)
         {
            authenticationListenerSet = 
               Listeners.add (authenticationListenerSet, listener);
         }
      }
   }

   /**
    * @see ice.authentication.AuthenticationManager#clearAuthenticationHandlers()
    */
   public void clearAuthenticationHandlers()
   {
      // Only forgets scheme-to-class mappings; handler instances already created stay cached, so
      // their stored authentications are still cleared and listed by the methods that walk the
      // instance map.
      authenticationHandlerMap.clear();
   }

   /**
    * @see ice.authentication.AuthenticationManager#clearAuthentications()
    */
   public void clearAuthentications()
   {
      // Only handlers that have already been instantiated are cleared; a scheme never looked up
      // has no instance and no stored authentications.
      Enumeration e = authenticationHandlerInstanceMap.elements();
      
      while (e.hasMoreElements())
      {
         AuthenticationHandler handler = (AuthenticationHandler)e.nextElement();
         
         handler.clearAuthentications();
      }
   }

   /** 
    * @see ice.authentication.AuthenticationManager#fireAuthenticationEvent(ice.authentication.Authentication)
    */
   public void fireAuthenticationEvent (Authentication authentication)
   {
      if (authentication == null)
         return;

      if (authenticationListenerSet != null)
      {
         // One event object is shared by all listeners, which are called in array order on the
         // calling thread.
         AuthenticationEvent ae = new AuthenticationEvent (this, authentication);

         // The listener set is either a single listener or an array of them.
         if (authenticationListenerSet instanceof Object[])
         {
            for (int i = 0; i < ((Object [])authenticationListenerSet).length; i++)
            {
               ((AuthenticationListener)((Object [])authenticationListenerSet)[i]).onAuthenticationEvent (ae);
            }
         }

         else
         {
            ((AuthenticationListener)authenticationListenerSet).onAuthenticationEvent (ae);
         }
      }
   }

   /**
    * @see ice.authentication.AuthenticationManager#getAllAuthentications()
    */
   public Authentication[] getAllAuthentications()
   {
      // Concatenates the arrays from each instantiated handler in the table's enumeration order;
      // with no handlers the result is an empty array.
      Vector vector = new Vector();

      Enumeration e = authenticationHandlerInstanceMap.elements();
      
      while (e.hasMoreElements())
      {
         Authentication[] list = 
            ((AuthenticationHandler)e.nextElement()).getAllAuthentications();

         for (int i = 0; i < list.length; ++i)
         {
            vector.addElement(list[i]);
         }
      }

      Authentication[] list = new Authentication[ vector.size() ];

      vector.copyInto (list);

      return list;
   }

   /**
    * @see ice.authentication.AuthenticationManager#getAuthenticationHandler(java.lang.String)
    */
   public AuthenticationHandler getAuthenticationHandler (String scheme)
   {
      AuthenticationHandler authenticationHandler = null;

      String authenticationHandlerClassName =
         (String)authenticationHandlerMap.get (scheme);

      if (authenticationHandlerClassName != null)
      {
         // Instances are cached by class name, not by scheme, so two schemes mapped to the same
         // class share one handler and its stored authentications.
         if (authenticationHandlerInstanceMap.containsKey 
             (authenticationHandlerClassName))
         {
            authenticationHandler = 
               (AuthenticationHandler)authenticationHandlerInstanceMap
               .get (authenticationHandlerClassName);
         }

         else
         {
            // A null result is returned without being cached, so the next lookup for this scheme
            // tries to create the handler again.
            authenticationHandler = 
               (AuthenticationHandler)Defs.newClassInstance 
               (authenticationHandlerClassName);

            if (authenticationHandler != null)
            {
               // The back-reference is set before the handler is cached, so any handler returned
               // from this method already knows its manager.
               authenticationHandler.setAuthenticationManager (this);
               authenticationHandlerInstanceMap.put 
                  (authenticationHandlerClassName, authenticationHandler);
            }
         }
      }

      return authenticationHandler;
   }

   /** 
    * @see ice.authentication.AuthenticationManager#handleChallenge(java.lang.String, java.net.URL, boolean)
    */
   public abstract Authentication handleChallenge (String raw, 
                                                   URL url, 
                                                   boolean goingThroughProxy);

   /**
    * @see ice.authentication.AuthenticationManager#hasAuthenticationListeners()
    */
   public boolean hasAuthenticationListeners()
   {
      return (authenticationListenerSet != null);
   }

   /**
    * @see ice.authentication.AuthenticationManager#removeAuthentication(ice.authentication.Authentication)
    */
   public void removeAuthentication(Authentication authentication)
   {
      if (authentication != null)
      {
         AuthenticationHandler authenticationHandler =
            getAuthenticationHandler (authentication.getScheme());

         if (authenticationHandler == null)
         {
            if (Defs.sysPropertyBoolean
                ("ice.authentication.debug",
                 Defs.sysPropertyBoolean
                 ("ice.debug.debug",
                  false)))
            {
               Debug.trace ("No handler found for " +
                            authentication.getScheme() +
                            " authentication");
            }
            return;
         }

         authenticationHandler.removeAuthentication (authentication);
      }
   }

   /**
    * @see ice.authentication.AuthenticationManager#removeAuthenticationHandler(java.lang.String)
    */
   public void removeAuthenticationHandler (String scheme)
   {
      // Drops only the scheme mapping; a handler instance already created remains cached and keeps
      // its authentications.
      authenticationHandlerMap.remove (scheme);
   }
   
   /**
    * @see ice.authentication.AuthenticationManager#removeAuthenticationListener(ice.authentication.AuthenticationListener)
    */
   public void removeAuthenticationListener (AuthenticationListener listener)
   {
      if (listener != null)
      {
         synchronized (this)
         {
            authenticationListenerSet = 
               Listeners.remove (authenticationListenerSet, listener);
         }
      }
   }

   /**
    * Scheme name to handler class name, matched by exact string equality, so scheme lookups are
    * case-sensitive.
    */
   protected Hashtable authenticationHandlerMap = new Hashtable();

   /**
    * Handler class name to the single handler instance created for it.
    */
   protected Hashtable authenticationHandlerInstanceMap = new Hashtable();

   /**
    * Holds null, a single listener, or an Object[] of listeners, the shapes
    * fireAuthenticationEvent distinguishes; it is changed only through Listeners.add and
    * Listeners.remove.
    */
   protected Object authenticationListenerSet;
}
