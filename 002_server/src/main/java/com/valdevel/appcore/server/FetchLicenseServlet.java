/*
 * Pulls one license from the market service at the marketUrl parameter and stores it. The request
 * is built from appid alone or, when appid is absent, from service and licensee. The response is a
 * JSON License, copied field by field into a LicenseEntity keyed by the licensee and handed to
 * licenseChanged. A 404 and any exception are only logged, other status codes are ignored, and the
 * servlet writes no response body in any case.
 */
package com.valdevel.appcore.server;

import com.valdevel.appcore.server.entities.LicenseEntity;
import com.valdevel.appcore.shared.License;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.urlfetch.FetchOptions;
import com.google.appengine.api.urlfetch.HTTPMethod;
import com.google.appengine.api.urlfetch.HTTPRequest;
import com.google.appengine.api.urlfetch.HTTPResponse;
import com.google.appengine.api.urlfetch.URLFetchService;
import com.google.appengine.api.urlfetch.URLFetchServiceFactory;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class FetchLicenseServlet extends HttpServlet implements Servlet,
		ServerConstants {
	private static final Logger logger = Logger.getLogger(FetchLicenseServlet.class
			.getName());

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String service = req.getParameter("service");
		String licensee = req.getParameter("licensee");
		String appId = req.getParameter("appid");

		URLFetchService urlFetchService = URLFetchServiceFactory
				.getURLFetchService();
		try {
			String url = null;
			if (appId != null) {
				url = AppCoreServlet.getParameterStringValue("marketUrl") + "/subscriptions/license?appid=" + URLEncoder.encode(appId, "UTF-8") + "&timestamp=" + System.currentTimeMillis();
			} else {
				// String.valueOf turns a missing parameter into the text "null", so the query is
				// still sent; both branches append the current time in millis.
				url = AppCoreServlet.getParameterStringValue("marketUrl") + "/subscriptions/license?service=" + URLEncoder.encode(String.valueOf(service), "UTF-8")
						+ "&licensee=" + URLEncoder.encode(String.valueOf(licensee), "UTF-8")
						+ "&timestamp=" + System.currentTimeMillis();
			}

			logger.log(Level.INFO, "Fetching license info from market, url=" + url);

			// The fetch waits up to 30000 ms, that is 30 seconds, before failing into the catch
			// below.
			HTTPResponse response = urlFetchService
					.fetch(new HTTPRequest(new URL(url), HTTPMethod.GET,
							FetchOptions.Builder.withDeadline(30000d)));
			if (response.getResponseCode() == 200) {
				// Decodes the body with the platform default charset.
				String licenseStr = new String(response.getContent());
				Gson gson = new Gson();
				License license = gson.fromJson(licenseStr, License.class);
				// The entity key name comes from the licensee field in the response, not from the
				// request parameter.
				LicenseEntity licenseEntity = new LicenseEntity(new Entity(LicenseEntity.KIND, license
						.getLicensee()));
				licenseEntity.setOwner(license.getOwner());
				licenseEntity.setEdition(license.getService());
				licenseEntity.setExpires(license.getExpires());
				licenseEntity.setProperties(license.getProperties());
				licenseEntity.setTrial(false); // Set to false explicitly since
												// it could have been a trial
												// license
				licenseEntity.setTimestamp(System.currentTimeMillis());
				// The built entity is passed on here; storing it is left to licenseChanged.
				AppCoreServlet.getDB().licenseChanged(licenseEntity);
				logger.log(Level.INFO, "Fire license change event");
			} else if (response.getResponseCode() == 404) {
				logger.log(Level.WARNING, "No license found!");
			}
		} catch (Exception e) {
			logger
					.log(Level.WARNING,
							"Failed to retrieve license information from subscription portal",
							e);
		}
	}
}
