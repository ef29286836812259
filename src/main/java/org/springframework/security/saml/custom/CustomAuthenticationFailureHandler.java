/*
 * Handles a failed authentication by recording the failure and redirecting the browser to a
 * tenant-specific error page. onAuthenticationFailure stamps the time, extracts a short cause text
 * and draws a reference code from generateErrorCode. It copies these values into the session, the
 * request attributes and an encoded query string. It then uses getTenantID to read the tenant from
 * the request URL, writes a per-tenant error file under the configured error-log directory, and
 * redirects to an error URL built from environment configuration.
 */
package org.springframework.security.saml.custom;

import com.dravozo.enviroinment.utils.CommonConstant;
import com.dravozo.enviroinment.utils.EnviroinmentVariables;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;

/**
 * <code>CustomAuthenticationFailureHandler</code> customized implementation of
 * <code>AuthenticationFailureHandler</code>
 *
 */
public class CustomAuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler {

    protected final Log logger = LogFactory.getLog(getClass());

    private String defaultFailureUrl;
    private boolean forwardToDestination = false;
    private boolean allowSessionCreation = true;
    private RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

    /**
     * Every failure ends in a redirect carrying time, message and cause as query parameters; the
     * parent's failure-URL handling is not invoked.
     */
    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException exception) throws IOException, ServletException {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe and
        // requests arrive concurrently.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final String currentTime = sdf.format(new Date());
        String causedBy = "";
        // Keeps only the text between the first and second colon of the cause's toString, so
        // 'java.io.IOException: timed out' gives ' timed out', leading space included. A text
        // whose only colon is last has no index 1, and the catch then leaves causedBy empty.
        try {
            if (exception != null && exception.getCause() != null) {
                causedBy = exception.getCause().toString().contains(":") ? exception.getCause().toString().split(":")[1]
                        : exception.getCause().toString();
            }
        } catch (Exception ig) {
            // ignored
        }
        // The code is 'ERR' plus six random characters, nine in all (for example 'ERRA7K2Q9'), and
        // it links this log line to the error file name.
        final String errorCode = generateErrorCode(6);
        logger.error("errorCode " + errorCode + " causedBy: " + causedBy);
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        final Map<String, Object> data = new HashMap<>();
        data.put("timestamp", currentTime);
        data.put("exception", exception.getMessage());
        data.put("Causedby", causedBy);
        // Creates a session when none exists, so the values below are stored even for a request
        // that arrived without one.
        HttpSession session = request.getSession(false);
        if (session == null) {
            session = request.getSession();
        }
        if (session != null) {
            session.setAttribute("timestamp", currentTime);
            session.setAttribute("exception", exception.getMessage());
            session.setAttribute("Causedby", causedBy);
        }
        // Request attributes use the key 'causedby', while the session uses 'Causedby'; readers
        // must match each spelling.
        request.setAttribute("timestamp", currentTime);
        request.setAttribute("exception", exception.getMessage());
        request.setAttribute("causedby", causedBy);
        String param = "?".concat("timestamp=").concat(URLEncoder.encode(currentTime, "UTF-8")).concat("&")
                .concat("exception=").concat(URLEncoder.encode(exception.getMessage(), "UTF-8")).concat("&")
                .concat("causedby=").concat(URLEncoder.encode(causedBy, "UTF-8"));
        logger.error("Exception occurred while processing :" + exception);
        final String tenantId = getTenantID(request);
        // Ensures exactly one separator before 'error_logs/': a base of 'conf' or 'conf/' both
        // yield 'conf/error_logs/' on a '/' file system.
        final String errorDirPath = CommonConstant.CONFIG_PATH.endsWith(File.separator) ? CommonConstant.CONFIG_PATH
                .concat("error_logs/") : CommonConstant.CONFIG_PATH.concat(File.separator).concat("error_logs/");
        final String errorFilePath = errorDirPath.concat(tenantId).concat("_").concat(errorCode).concat(".log");
        final File errorFile = new File(errorFilePath);
        logger.info("errorFile location: " + errorFilePath);
        // The file is written only when its canonical path lies under the canonical error
        // directory; otherwise only the path is logged.
        final String errorDirCanonical = new File(errorDirPath).getCanonicalPath();
        if (errorFile.getCanonicalPath().startsWith(errorDirCanonical + File.separator)) {
            if (!errorFile.getParentFile().exists()) {
                if (errorFile.getParentFile().mkdirs()) {
                    logger.info("Directories created: " + errorFile.getParentFile().getAbsolutePath());
                }

            }
            if (!errorFile.exists()) {
                errorFile.createNewFile();     

            }
            // A PrintWriter on the file truncates any earlier content. The file then receives the
            // message, the exception's toString and one stack frame per line.
            final PrintWriter printWriter = new PrintWriter(errorFile);
            printWriter.printf("exception : %s", exception.getMessage());
            printWriter.println("");
            printWriter.printf("caused by : %s", exception);
            printWriter.println("");
            if (exception.getStackTrace() != null) {
                for (StackTraceElement error : exception.getStackTrace()) {
                    printWriter.println(error);
                }
            }
            printWriter.close();
        } else {
            logger.error("errorFile location outside of error log directory: " + errorFilePath);
        }

        final String domain = EnviroinmentVariables.Config.DRAVOZO_CERT_ISSUED_TO.startsWith(".") ? EnviroinmentVariables.Config.DRAVOZO_CERT_ISSUED_TO
                : ".".concat(EnviroinmentVariables.Config.DRAVOZO_CERT_ISSUED_TO);
        String endPointURL = EnviroinmentVariables.Config.PROTOCAL.concat("://").concat(tenantId).concat(domain);
        endPointURL = EnviroinmentVariables.Config.PROVIDER_CONTEXT_PATH.startsWith("/") ? endPointURL
                .concat(EnviroinmentVariables.Config.PROVIDER_CONTEXT_PATH) : endPointURL.concat("/")
                .concat(EnviroinmentVariables.Config.PROVIDER_CONTEXT_PATH);
        endPointURL = endPointURL.endsWith("/") ? endPointURL.concat("saml/errorPage") : endPointURL.concat("/saml/errorPage");
        getRedirectStrategy().sendRedirect(request, response, endPointURL.concat(param));

    }

    /**
     * get the Tenant id or subdomain
     *
     * @param request Servlet Request Obtain the subdomain from request
     * @return subdomain or Tenantid
     */
    public String getTenantID(HttpServletRequest request) {
        // An empty result means no tenant label was found in the URL; null means an exception
        // occurred.
        String tenantId = "";
        try {
            String requestURL = request.getRequestURL().toString();
            logger.error("Error handler page :" + requestURL);
            if (requestURL != null && !"".equals(requestURL)) {

                String splitString = EnviroinmentVariables.Config.DRAVOZO_CERT_ISSUED_TO.startsWith(".") ? EnviroinmentVariables.Config.DRAVOZO_CERT_ISSUED_TO
                        : ".".concat(EnviroinmentVariables.Config.DRAVOZO_CERT_ISSUED_TO);
                requestURL = requestURL.replace(EnviroinmentVariables.Config.PROTOCAL.concat("://"), "");
                // Only letters, digits, underscores, dots and hyphens are accepted, which keeps
                // path separators out of the tenant used in the error file name.
                if (requestURL.split(splitString).length >0 && requestURL.split(splitString)[0].matches("[\\w.-]+")) {
                    tenantId = requestURL.split(splitString)[0];
                } 
                logger.error("IDP Initilized tenantID :" + tenantId);
            }
        } catch (Exception ex) {
            logger.error("Exception occurred while getting tenant id ", ex);
            return null;
        }
        return tenantId;
    }
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Each character is drawn uniformly from the 36 upper-case letters and digits; a length of
     * zero or less returns just 'ERR'.
     */
    public static String generateErrorCode(int length) {
        StringBuilder errorCode = new StringBuilder("ERR");
        for (int i = 0; i < length; i++) {
            int index = RANDOM.nextInt(CHARACTERS.length());
            errorCode.append(CHARACTERS.charAt(index));
        }
        return errorCode.toString();
    }
}
