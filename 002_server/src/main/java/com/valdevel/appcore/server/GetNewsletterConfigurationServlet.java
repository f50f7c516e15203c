/*
 * Reports which newsletters the account with the given email receives, answering GET and POST
 * alike. The reply is one line in a JSON-like form with the unquoted keys company, product and
 * support, each true or false as taken from the account.
 */
package com.valdevel.appcore.server;

import com.valdevel.appcore.server.entities.AccountEntity;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class GetNewsletterConfigurationServlet extends HttpServlet implements
        Servlet, ServerConstants {
    private static final Logger logger = Logger.getLogger(GetNewsletterConfigurationServlet.class.getName());
    /**
     * The email arrives in the request parameter named by this constant.
     */
    private static final String PARAMETER_EMAIL = "e";

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
    throws ServletException, IOException {
        // POST is handled exactly like GET, reading the same parameter.
        this.doGet(req, resp);
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
    throws ServletException, IOException {

        final String email = request.getParameter(PARAMETER_EMAIL);
        logger.log(Level.INFO, "User with email=" + email + " is requesting newsletter configuration");

        // Without an email the response stays empty; no error status is sent.
        if (email == null) {
            return;
        }
        try {
            AccountEntity accountEntity = AppCoreServlet.getDB().getAccountByEmail(email);
            // If the lookup throws, or returns no account so the getter calls fail, the catch
            // below answers all false.
            response.getWriter().println("{ company : " + accountEntity.isCompanyNews() + 
                    ", product : " + accountEntity.isProductNews() + 
                    ", support : " + accountEntity.isSupportNews() + " }");
        } catch (Exception e) {
            // On any lookup failure report all newsletters as disabled
            response.getWriter().println("{ company : false, product : false, support : false }");
        }
    }
}
