/*
 * Set once in the constructor, with no setters; NVClient.request sends nothing and reports
 * LOCAL_ERR_INVALID_NVUSER_CREDENTIAL when this or either value is null.
 */
package com.belvenix.business;

/**
 * A NetView account's user name and password.
 */
public class NVUserCredentials {
	private String username;
	private String password;

	public NVUserCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
