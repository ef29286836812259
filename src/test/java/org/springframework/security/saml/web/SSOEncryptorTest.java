package org.springframework.security.saml.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brineno.spring.boot.security.saml.web.TestHome;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SSOEncryptorTest {

	@BeforeAll
	static void home() {
		TestHome.init();
	}

	@Test
	void deterministicRoundTripThatFitsANameInAUrlOrACookie() {
		String name = SSOEncryptor.encrypt("appURL");
		assertEquals(name, SSOEncryptor.encrypt("appURL"));
		assertNotEquals(name, SSOEncryptor.encrypt("appURl"));
		assertTrue(name.matches("[0-9a-f]+"));
		assertEquals("https://app.example.org/home?x=1", SSOEncryptor.decrypt(SSOEncryptor.encrypt("https://app.example.org/home?x=1")));
	}

	@Test
	void nullAndUndecryptableText() {
		assertNull(SSOEncryptor.encrypt(null));
		assertNull(SSOEncryptor.decrypt(null));
		assertEquals("", SSOEncryptor.decrypt("not-encrypted"));
		assertEquals("", SSOEncryptor.decrypt("00112233445566778899aabbccddeeff"));
	}
}
