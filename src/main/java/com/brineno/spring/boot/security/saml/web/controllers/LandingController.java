/*
 * Serves /exterrosso/landing by putting the current user's username into the model and returning a
 * new CustomSavedRequestAwareAuthenticationSuccessHandler.
 */
package com.brineno.spring.boot.security.saml.web.controllers;

import com.brineno.spring.boot.security.saml.web.stereotypes.CurrentUser;

import org.springframework.security.core.userdetails.User;
import org.springframework.security.saml.web.CustomSavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/exterrosso")
public class LandingController {
	@RequestMapping("/landing")
	public SimpleUrlAuthenticationSuccessHandler landing(@CurrentUser User user,Model model) {
		// user is dereferenced directly, so the request must have a principal resolved through
		// @CurrentUser.
		model.addAttribute("username", user.getUsername());
		return new CustomSavedRequestAwareAuthenticationSuccessHandler();
	}
}
