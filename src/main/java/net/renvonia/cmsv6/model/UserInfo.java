package net.renvonia.cmsv6.model;

/**
 * A saved login (a row of the login history): account name, password, server, and remember as
 * "true"/"false".
 */
public class UserInfo {

	private String name;
	private String pwd;
	private String server;
	private String remember;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getRemember() {
		return remember;
	}

	public void setRemember(String remember) {
		this.remember = remember;
	}

	// the password is left out, since this is only logged
	@Override
	public String toString() {
		return "UserInfo{" + "name='" + name + '\'' + ", server='" + server + '\'' + ", remember='" + remember + '\''
				+ '}';
	}
}
