package ice.authentication;

import java.util.EventListener;

/**
 * Told when credentials are needed or change.
 *
 * @see AuthenticationManager#addAuthenticationListener
 */
public interface AuthenticationListener extends EventListener {

    /**
     * Called for each event the manager fires; a listener may set credentials before the handler
     * reads them.
     */
    public void onAuthenticationEvent(AuthenticationEvent event);
}
