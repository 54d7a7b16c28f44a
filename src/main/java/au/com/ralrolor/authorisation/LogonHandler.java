/*
 * Checks a user credential through JAAS with the login configuration entry "DynoDiag" (the
 * configuration file is named by the java.security.auth.login.config property, which MainFrame
 * sets). The callback handler answers name and password callbacks from the credential. A failed
 * login, or a missing or unreadable configuration, gives false.
 */
package au.com.ralrolor.authorisation;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class LogonHandler {
	public static final String LOGIN_ENTRY = "DynoDiag";

	/**
	 * Supplies the credential's user name and password to the login modules.
	 */
	private static class CredentialCallbackHandler implements CallbackHandler {
		private UserCredential credential;

		CredentialCallbackHandler(UserCredential credential) {
			this.credential = credential;
		}

		@Override
		public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
			for (int i = 0; i < callbacks.length; i++) {
				if (callbacks[i] instanceof NameCallback) {
					((NameCallback) callbacks[i]).setName(credential.getUser());
				} else if (callbacks[i] instanceof PasswordCallback) {
					String password = credential.getPassword();
					((PasswordCallback) callbacks[i]).setPassword(password != null ? password.toCharArray() : new char[0]);
				} else {
					throw new UnsupportedCallbackException(callbacks[i]);
				}
			}
		}
	}

	public boolean logon(UserCredential credential) {
		if (credential == null)
			return false;
		try {
			LoginContext loginContext = new LoginContext(LOGIN_ENTRY, new CredentialCallbackHandler(credential));
			loginContext.login();
			return true;
		} catch (LoginException e) {
			return false;
		} catch (SecurityException e) {
			// No usable login configuration.
			return false;
		}
	}
}
