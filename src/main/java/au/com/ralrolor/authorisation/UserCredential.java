/*
 * A user name and password given to the LogonHandler for checking.
 */
package au.com.ralrolor.authorisation;

public class UserCredential {
	private String user;
	private String password;

	public UserCredential(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
