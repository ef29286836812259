/*
 * Turns text into lowercase hex ciphertext and back again, using one AES key and IV held in the
 * class. encrypt and decrypt each build a fresh Cipher through cipher(mode), so no cipher state is
 * shared between calls. Both return null for null input and answer "" on any failure.
 */
package org.springframework.security.saml.web;

import com.dravozo.enviroinment.utils.CommonConstant;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deterministic AES encryption of request parameter names, cookie names and token values. The
 * same text always gives the same hex string, so it can be used as a name across restarts.
 */
public class SSOEncryptor {

	private static final Logger log = LoggerFactory.getLogger(SSOEncryptor.class);

	private static final byte[] KEY = "sSo.Enc.Key#2024".getBytes(StandardCharsets.UTF_8);
	private static final byte[] IV = "sSo.Enc.Iv!#2024".getBytes(StandardCharsets.UTF_8);

	private SSOEncryptor() {
	}

	/**
	 * Builds a new Cipher on every call, with the transformation stored in the shared constants'
	 * map under AES_TRANSFORMATION_2, so concurrent callers never share an instance.
	 */
	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(CommonConstant.getCipherTransformationMap().get(CommonConstant.AES_TRANSFORMATION_2));
		cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		return cipher;
	}

	public static String encrypt(String value) {
		if (value == null) {
			return null;
		}
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : cipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes(StandardCharsets.UTF_8))) {
				// %02x pads every byte to two lowercase digits, negative bytes included: (byte) -1
				// gives "ff", so n cipher bytes always make 2n characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			log.error("Exception occurred while encrypting ", e);
			return "";
		}
	}

	public static String decrypt(String value) {
		if (value == null) {
			return null;
		}
		try {
			// Each byte takes two characters, so an odd length drops the last one: "a3f" yields
			// the single byte 0xa3 (-93).
			byte[] bytes = new byte[value.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
			}
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(bytes), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Bad hex and a failed doFinal both end here, are logged only at debug level, and give
			// "".
			log.debug("Value could not be decrypted");
			return "";
		}
	}
}
