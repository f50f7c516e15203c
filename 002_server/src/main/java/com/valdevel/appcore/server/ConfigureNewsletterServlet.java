/*
 * Lets someone open a newsletter link to view or change the three news flags of the account named
 * by the e parameter. Without the u parameter it prints the configure page with checkboxes marked
 * from the account. With u it saves the c, p and s parameters as the new flags and prints the
 * configured page. Pages come from the newsletter messages through MessageManager in the requested
 * locale.
 */
package com.valdevel.appcore.server;

import com.valdevel.appcore.server.entities.AccountEntity;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.i18n.MessageManager;

public class ConfigureNewsletterServlet extends HttpServlet implements Servlet, ServerConstants {

  private static final Logger logger = Logger.getLogger(ConfigureNewsletterServlet.class.getName());

  private static final String PARAMETER_EMAIL = "e";
  private static final String COMPANY_NEWS = "c";
  private static final String PRODUCT_NEWS = "p";
  private static final String SUPPORT_NEWS = "s";
  private static final String UPDATE_SETTINGS = "u";

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // The locale parameter chooses the message language, and the server default is used when it is
    // absent.
    Locale locale = Locale.getDefault();
    String lang = request.getParameter("locale");
    if (lang != null) {
      locale = new Locale(lang);
    }

    String email = request.getParameter(PARAMETER_EMAIL);
    // A missing or blank email ends the request with an empty response.
    if (email == null || email.trim().isEmpty()) {
      return;
    }
    logger.log(Level.INFO,
        new StringBuilder("User with email=").append(email).append(" configures newsletter settings").toString());
    try {
      AccountEntity account = AppCoreServlet.getDB().getAccountByEmail(email);
      String updateSettings = request.getParameter(UPDATE_SETTINGS);
      // Any value of u, even an empty one, selects the update branch.
      if (updateSettings == null) {
        response.getWriter().print(
            MessageManager.getText("newsletter", "configure",
                new Object[] { email, account.isCompanyNews() ? "checked" : "", account.isProductNews() ? "checked" : "",
                    account.isSupportNews() ? "checked" : "" },
                locale));
      } else {
        logger.log(AccountLogger.getLogLevel(account, Level.INFO), AccountLogger.enrichMessage(account,
            new StringBuilder("Updating newsletter settings for email=").append(email).toString()));
        // An unchecked box sends no parameter and so clears its flag.
        account.setCompanyNews(getBoolean(request.getParameter(COMPANY_NEWS)));
        account.setProductNews(getBoolean(request.getParameter(PRODUCT_NEWS)));
        account.setSupportNews(getBoolean(request.getParameter(SUPPORT_NEWS)));
        AppCoreServlet.getDB().put(account);
        response.getWriter().print(
            MessageManager.getText("newsletter", "configured",
                new Object[] { email, account.isCompanyNews(), account.isProductNews(), account.isSupportNews() },
                locale));
      }
    } catch (Exception e) {
      // Any failure, whether in the lookup, the save or the page output, is answered with status
      // 500 and a not-found message.
      logger.log(Level.SEVERE,
          new StringBuilder("Failed to set newsletter configuration for user with email=").append(email).toString(), e);
      response.sendError(500, new StringBuilder("Account with email=").append(email).append(" not found").toString());
    }
  }

  /**
   * Boolean.valueOf is true only for "true" in any case, so a value such as "on" gives false.
   */
  private boolean getBoolean(String value) {
    if (value == null) {
      return false;
    }
    return Boolean.valueOf(value);
  }
}
