/*
 * Hooks the two web helpers into Spring MVC: the @CurrentUser argument resolver and the JSONObject
 * converter.
 */
package com.brineno.spring.boot.security.saml.web.config;

import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class MvcConfig implements WebMvcConfigurer {

	@Override
	public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
		argumentResolvers.add(new CurrentUserArgumentResolver());
	}

	@Override
	public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
		// Index 0 puts the Jettison converter ahead of the converters Spring already added, so it
		// gets the first chance to write a JSONObject.
		converters.add(0, new JettisonJsonConverter());
	}
}
