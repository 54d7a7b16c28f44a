/*
 * Stand-in for the dyno maker's sign-in service, which checks service-mode credentials. That
 * service is not available here, so this JAAS login module refuses every credential: login
 * always throws FailedLoginException and no password ever passes. It is named in jaas.config
 * under the DynoDiag entry used by LogonHandler.
 */

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class RefusingLoginModule implements LoginModule {

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler,
			Map<String, ?> sharedState, Map<String, ?> options) {
	}

	@Override
	public boolean login() throws LoginException {
		throw new FailedLoginException("Sign-in service not available: credential refused");
	}

	@Override
	public boolean commit() throws LoginException {
		return false;
	}

	@Override
	public boolean abort() throws LoginException {
		return true;
	}

	@Override
	public boolean logout() throws LoginException {
		return true;
	}
}
