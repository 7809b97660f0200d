package com.brinotec.vgo.pm.cli;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;

/**
 * Callback is used to provide a username and password identifer for WS Security.
 * When a WS Security context is in place, the context requires a security client handler.
 * The security handler will call this callback to supply the username and password
 * 
 */
public final class PWCallback implements CallbackHandler {
	
	/**
	 * Credentials are static, so every handler in the JVM shares them and the last value set wins.
	 */
	private static String m_strUsername = null;
	private static String m_strPassword = null;
	
	private static String getUsername() { 
		return m_strUsername; 
	}
	private static String getPassword() { 
		return m_strPassword; 
	}
	
	public static void setUsername(String strUsername) throws IllegalArgumentException, Exception {
        if (strUsername == null) {
          CliDebug.LoggedThrow("PWCallback.setUsername", new IllegalArgumentException("Username cannot be null."));
        }
		m_strUsername = strUsername; 
	}
	public static void setPassword(String strPassword) throws IllegalArgumentException, Exception {
        if (strPassword == null) {
          CliDebug.LoggedThrow("PWCallback.setPassword", new IllegalArgumentException("Password cannot be null."));
        }
		m_strPassword = strPassword; 
	}
	
	/**
	 * Set the ID and password of the callback.
	 * 
	 * @param callbacks
	 *            an array of password callback
	 * @throws IOException
	 * @throws UnsupportedCallbackException
	 */
	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException {
		for (int i = 0; i < callbacks.length; i++){
			if (!(callbacks[i] instanceof WSPasswordCallback)) {
				// Any other callback type aborts the whole array, even if earlier callbacks were
				// already filled.
				throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");
			}
			WSPasswordCallback wspc = (WSPasswordCallback) callbacks[i];
			// Set the password to our callback object for the provided identifier.
			if (wspc.getIdentifer().equals(getUsername())) {
				wspc.setPassword(getPassword());
			}
		}
	}
}
