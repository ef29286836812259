/*
 * Stand-in for PayLoad of the maker's webhook library (com.dravozo.security.webhook), which is not
 * available here: the user name and the secret key that a signature header is made from.
 */
package com.dravozo.security.webhook;

public class PayLoad {

	private String userName;
	private String secretKey;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
}
