/*
 * Overrides the security-context logout step so that the session and security context stay
 * untouched when this handler runs, while an info entry is still written to the log.
 */
package org.springframework.security.saml.custom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;

/**
 * <code>CustomSecurityContextLogoutHandler</code> customized implementation of
 * <code>SecurityContextLogoutHandler</code>
 *
 */
public class CustomSecurityContextLogoutHandler extends SecurityContextLogoutHandler {

    protected final Log logger = LogFactory.getLog(CustomSecurityContextLogoutHandler.class);

    /**
     * Suppresses the default logout handling and only logs the call.
     */
    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        // The catch swallows any exception thrown by the logger, so it does not propagate out of
        // logout.
        try {
            logger.info("CustomSecurityContextLogoutHandler to supperss logout ");
        } catch (Exception e) {
        }
    }

}
