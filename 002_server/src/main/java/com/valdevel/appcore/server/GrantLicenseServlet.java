/*
 * Grants an existing account a license for a given number of days, and describes its own fields.
 * GET returns a fixed list of field descriptors: with cmd=ip the three fields POST reads (service,
 * email, days), otherwise the five fields POST writes back. POST gathers those fields plus any
 * property:-prefixed parameters. It builds a non-trial LicenseEntity keyed by the email, expiring
 * that many calendar days from now, and passes it to licenseChanged. It replies with the account's
 * names, photo and the expiry as JSON.
 */
package com.valdevel.appcore.server;

import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.server.entities.LicenseEntity;
import com.google.appengine.api.datastore.Entity;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class GrantLicenseServlet extends HttpServlet implements Servlet,
ServerConstants {
    private static final String PROPERTY_PREFIX = "property:";
    private static final Logger logger = Logger.getLogger(GrantLicenseServlet.class.getName());

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
    throws ServletException, IOException {
        final String command = req.getParameter("cmd");
        // Every cmd value other than ip returns the output field list.
        if (command.equals("ip")) {
            resp.getWriter().write(
                    "[ " +
                            "{ name : 'service', description : 'The name of the license', type : 0 }, " +
                            "{ name : 'email', description : 'The email of the licensee', type : 0 }, " +
                            "{ name : 'days', description : 'The number of days to be granted', type : 0 }" + "]");
        } else {
            resp.getWriter().write(
                    "[ " +
                            "{ name : 'fullName', description : 'The full name of the licensee', type : 0 }, " +
                            "{ name : 'givenName', description : 'The given name of the licensee', type : 0 }, " +
                            "{ name : 'familyName', description : 'The family name of the licensee', type : 0 }, " +
                            "{ name : 'photo', description : 'The contact photo URL of the licensee', type : 0 }, " +
                            "{ name : 'expires', description : 'The expiration date of the license in millis', type : 0 }" + "]");
        }
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
    throws ServletException, IOException {
        String service = null, email = null, days = null;
        Map<String, String[]> parameters = req.getParameterMap();
        Map<String, String> properties = new HashMap<String, String>();
        // Only the first value of a repeated parameter is kept; parameters with other names and no
        // prefix are ignored.
        for (final Map.Entry<String, String[]> parameter : parameters.entrySet()) {
            final String key = parameter.getKey();
            if (key.equals("service")) {
                service = parameter.getValue()[0];
            } else if (key.equals("email")) {
                email = parameter.getValue()[0];
            } else if (key.equals("days")) {
                days = parameter.getValue()[0];
            } else if (key.startsWith(PROPERTY_PREFIX)) {
                // The prefix is stripped, so property:seats=5 is stored as seats mapped to 5.
                properties.put(key.substring(PROPERTY_PREFIX.length()), parameter.getValue()[0]);
            }
        }

         try {
            AccountEntity account = AppCoreServlet.getDB().getAccountByEmail(email);
            // An unknown email ends the request with an empty body and no license written.
            if (account == null) {
                logger.log(AccountLogger.getLogLevel(account, Level.SEVERE), AccountLogger.enrichMessage(account, "Failed to find licensee=" + email));
                return;
            }
            LicenseEntity license = new LicenseEntity(new Entity(LicenseEntity.KIND, email));
            license.setEdition(service);
            final GregorianCalendar calendar = new GregorianCalendar();
            // Calendar.add rolls over month ends, so days=3 on the 30th of a 31-day month gives
            // the 2nd of the month after. A days value that is not a number throws, which the
            // catch logs, leaving the reply empty.
            calendar.add(Calendar.DATE, Integer.valueOf(days)); 
            // The expiry keeps the current time of day, since the calendar starts at now.
            license.setExpires(calendar.getTimeInMillis());
            license.setProperties(properties);
            license.setTrial(false);
            license.setTimestamp(System.currentTimeMillis());
            AppCoreServlet.getDB().licenseChanged(license);
            final Map<String, Object> model = new HashMap<String, Object>();
            model.put("fullName", account.getDisplayName());
            model.put("givenName", account.getGivenName());
            model.put("familyName", account.getFamilyName());
            model.put("photo", account.getPhoto());
            // The expiry in the reply is read back from the entity, the same millis value set
            // above.
            model.put("expires", license.getExpires());
            final Gson gson = new Gson();
            String json = gson.toJson(model);
            resp.getWriter().write(json);
            logger.log(AccountLogger.getLogLevel(account, Level.INFO), AccountLogger.enrichMessage(account, "License granted for licensee=" + email + ", service=" + service + ", days=" + days + ", response=" + json));
        } catch (Exception e) {
            // Failures are logged only; no error status is sent.
            logger.log(Level.WARNING, "Failed to grant license", e);
        }
    }
    
}
