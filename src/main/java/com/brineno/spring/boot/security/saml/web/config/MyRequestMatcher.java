/*
 * Request matcher that accepts every request, so any rule built on it covers all URLs.
 */
package com.brineno.spring.boot.security.saml.web.config;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.web.util.matcher.RequestMatcher;

public class MyRequestMatcher implements RequestMatcher{

	@Override
	public boolean matches(HttpServletRequest request) {
		return true;
	}
	
}
