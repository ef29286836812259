/*
 * Stand-in for CustomBase64 of the maker's webhook library (com.dravozo.security.webhook), which is
 * not available here: Base64 text that is safe in a URL query.
 */
package com.dravozo.security.webhook;

import java.util.Base64;

public class CustomBase64 {

	private CustomBase64() {
	}

	public static String encode(byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}
}
