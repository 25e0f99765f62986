package net.renvonia.cmsv6.model;

/**
 * The "userAccount" object of a non-808 vehicle entry: name is shown as the vehicle name, account
 * is the id sent in status requests.
 */
public class UserAccountEx {

	private String name;
	private String account;

	public String getName() {
		return name;
	}

	public String getAccount() {
		return account;
	}

	@Override
	public String toString() {
		return "UserAccountEx{" + "name='" + name + '\'' + ", account='" + account + '\'' + '}';
	}
}
