/*
 * Returns the stored license of the licensee parameter as JSON, converting the entity with
 * toLicense and writing it straight to the response with Gson.
 */
package com.valdevel.appcore.server;

import com.valdevel.appcore.server.entities.LicenseEntity;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class GetLicenseServlet extends HttpServlet implements Servlet,
ServerConstants {
    private static final Logger logger = Logger.getLogger(GetLicenseServlet.class.getName());

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
    throws ServletException, IOException {
        final String licensee = req.getParameter("licensee");

        // A missing parameter gets the same 404 as an unknown licensee, with the message ending in
        // licensee=null.
        if (licensee == null) {
            resp.sendError(404, "No license found for licensee=" + licensee);
        } else {
            LicenseEntity license = AppCoreServlet.getDB().getLicense(licensee);

            if (license != null) {
                final Gson gson = new Gson();
                // Gson serializes the License object rather than the entity, so only its fields
                // reach the client.
                gson.toJson(license.toLicense(), resp.getWriter());
            } else {
                resp.sendError(404, "No license found for licensee=" + licensee);
            }
        }
    }

}
