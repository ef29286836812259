/*
 * Stand-in for Webhook of the maker's webhook library (com.dravozo.security.webhook), which is not
 * available here. The signature header is "t=<timestamp>,v1=<hex HMAC-SHA256 of timestamp.userName>"
 * under the payload's secret key.
 */
package com.dravozo.security.webhook;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Webhook {

	private final PayLoad payLoad;

	public Webhook(PayLoad payLoad) {
		this.payLoad = payLoad;
	}

	public String generateSigHeader() throws InvalidKeyException, NoSuchAlgorithmException {
		long timestamp = System.currentTimeMillis() / 1000;
		Mac mac = Mac.getInstance("HmacSHA256");
		if (payLoad.getSecretKey() == null || payLoad.getSecretKey().isEmpty()) {
			throw new InvalidKeyException("Secret key missing");
		}
		mac.init(new SecretKeySpec(payLoad.getSecretKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal((timestamp + "." + payLoad.getUserName()).getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return "t=" + timestamp + ",v1=" + hex;
	}
}
