/*
 * A write-only Spring MVC message converter that turns a JSONObject returned by a controller into
 * a UTF-8 application/json body. MvcConfig places it first so it is asked before the default
 * converters.
 */
package com.brineno.spring.boot.security.saml.web.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.codehaus.jettison.json.JSONObject;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;

/**
 * Writes a Jettison JSONObject that a controller returns as its JSON text.
 */
public class JettisonJsonConverter extends AbstractHttpMessageConverter<JSONObject> {

	public JettisonJsonConverter() {
		// The charset becomes the default for written bodies, and the media type is the only one
		// offered in content negotiation.
		super(StandardCharsets.UTF_8, MediaType.APPLICATION_JSON);
	}

	@Override
	protected boolean supports(Class<?> clazz) {
		return JSONObject.class.isAssignableFrom(clazz);
	}

	@Override
	protected boolean canRead(MediaType mediaType) {
		// Reading is refused for every media type, so this converter never binds a request body
		// and readInternal is not reached through the normal read path.
		return false;
	}

	@Override
	protected JSONObject readInternal(Class<? extends JSONObject> clazz, HttpInputMessage inputMessage) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void writeInternal(JSONObject json, HttpOutputMessage outputMessage) throws IOException {
		// The text is encoded as UTF-8 explicitly to match the charset given to the parent
		// constructor.
		outputMessage.getBody().write(json.toString().getBytes(StandardCharsets.UTF_8));
	}
}
