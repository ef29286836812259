/*
 * Lets a controller method take the signed-in Spring Security User as a plain parameter.
 * supportsParameter selects parameters that carry @CurrentUser and are declared with exactly the
 * User type. resolveArgument then reads the principal from the current thread's security context.
 * MvcConfig registers this resolver with Spring MVC.
 */
package com.brineno.spring.boot.security.saml.web.config;

import com.brineno.spring.boot.security.saml.web.stereotypes.CurrentUser;

import org.springframework.core.MethodParameter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Hands the signed-in User to a parameter annotated with @CurrentUser.
 */
public class CurrentUserArgumentResolver implements HandlerMethodArgumentResolver {

	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		// The type test uses equals, so a parameter declared as a subclass or supertype of User is
		// not matched and falls to other resolvers.
		return parameter.hasParameterAnnotation(CurrentUser.class) && parameter.getParameterType().equals(User.class);
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
			NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// The result is null when nobody is authenticated or the principal is not a User, for
		// example a String principal, so the controller must accept a null argument.
		// WebSecurityConfig turns off forcing the principal to a String so that SAML logins yield
		// a User here.
		return authentication != null && authentication.getPrincipal() instanceof User ? authentication.getPrincipal() : null;
	}
}
