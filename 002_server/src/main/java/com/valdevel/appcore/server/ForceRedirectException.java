/*
 * A ServletException that carries a redirect target URL and a message prefixed with the given
 * reason.
 */
package com.valdevel.appcore.server;

import javax.servlet.ServletException;

@SuppressWarnings("serial")
public class ForceRedirectException extends ServletException {
    private final String message;
    private final String targetUrl;

    public ForceRedirectException(final String reason, final String targetUrl) {
        super();
        // Built here because super() gets no message; getMessage returns this instead.
        this.message = "Redirecting user, reason: " + reason;
        this.targetUrl = targetUrl;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public String getTargetUrl() {
        return this.targetUrl;
    }
}
