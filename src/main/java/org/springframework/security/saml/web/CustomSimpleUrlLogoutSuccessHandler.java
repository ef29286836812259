/*
 * Finishes a logout by invalidating the session, clearing cookies and redirecting to the identity
 * provider's logout URL. The URL comes from a request parameter whose name and value are both
 * SSOEncryptor-encrypted, or else from the system property <tenant>.idpLogoutURL that
 * CustomCachingMetadataManager sets while loading tenants. When neither gives a non-empty URL, no
 * redirect is sent.
 */
package org.springframework.security.saml.web;

import com.dravozo.enviroinment.utils.CommonUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;

public class CustomSimpleUrlLogoutSuccessHandler extends SimpleUrlLogoutSuccessHandler
        implements LogoutSuccessHandler {

    protected final Logger logger = LoggerFactory.getLogger(CustomSimpleUrlLogoutSuccessHandler.class);

    private final static String lgtResponse = SSOEncryptor.encrypt("Success");
    /**
     * The parameter name is itself the encrypted form of encIDPLogoutURL, computed once when the
     * class loads.
     */
    private final static String idpLogoutURL = SSOEncryptor.encrypt("encIDPLogoutURL");

    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response,
                                Authentication authentication) throws IOException {
        try {
            HttpSession ses = request.getSession(false);
            CommonUtils cUtil = new CommonUtils();
            if (ses != null) {
                ses.invalidate();
            }
            String idpURL = request.getParameter(idpLogoutURL);
            if (idpURL != null) {
                idpURL = SSOEncryptor.decrypt(idpURL);
                logger.info("idpLogoutURL = " + idpURL);
            } else {
                String tenantId = cUtil.getTenantID(request);
                // The tenant value defaults to an empty string, so a tenant with no idpLogoutURL
                // entry gets no redirect.
                idpURL = System.getProperty(tenantId + ".idpLogoutURL");
            }
            // A cookie cleanup failure is only logged; the redirect still proceeds.
            if (!cUtil.cleanupAllCookies(request, response)) {
                logger.error("Exception occurred while clean up cookies");
            }
            logger.info("idpURL -> " + idpURL);
            if (idpURL != null && !"".equals(idpURL)) {
                getRedirectStrategy().sendRedirect(request, response, idpURL);
            }
        } catch (IOException e) {
            logger.error("Error occurred (onLogoutSuccess) ", e);
        }
    }

}
