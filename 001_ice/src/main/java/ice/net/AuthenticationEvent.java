/*
 * Event object that pairs an Authentication with an int type code and a source;
 * AuthenticationManager fires it with type UNKNOWN_INCOMING and itself as source.
 */
package ice.net;

import java.util.EventObject;

public class AuthenticationEvent extends EventObject
{
	public static final int UNKNOWN_INCOMING = 0x0001;

	private Authentication authentication;
	private int type;
	
	public AuthenticationEvent(int type, Authentication authentication, Object source)
	{
		super(source);
		this.type = type;
		this.authentication = authentication;
	}
	
	public int getType()
	{
		return(type);
	}
	
	public Authentication getAuthentication()
	{
		return(authentication);
	}
}
