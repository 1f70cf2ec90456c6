/*
 * Reply to "getUserServicePassword" holding the returned password string; the constructor sets the
 * matching interface name.
 */
package unnamed;

public class UserServicePasswordResponse extends BaseResponse {

	private String password;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public UserServicePasswordResponse()
	{
		setInterfaceName("getUserServicePassword");
	}
}
