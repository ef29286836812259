/*
 * Stand-in for PropertyCipher of the maker's common library (com.dravozo.fusion.core), which is not
 * available here. It decrypts Base64 AES text under a key derived from the given key string and
 * throws when the text can't be decrypted.
 */
package com.dravozo.fusion.core.common.util.config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PropertyCipher {

	private PropertyCipher() {
	}

	public static String decryptAES(String value, String key) throws Exception {
		byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
	}
}
