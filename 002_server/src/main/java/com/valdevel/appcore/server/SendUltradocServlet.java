/*
 * Triggers document generation for one account by calling an external URL with the account's
 * profile data as query parameters. The account is loaded from the encoded key in to. The URL is
 * built from the ultradocUrl setting (with a fallback) plus the document key. Account fields and
 * every other request parameter are appended URL-encoded, and the URL is fetched with a 30-second
 * deadline, logging only the response code. Missing parameters or an unknown account produce a
 * plain text message instead.
 */
package com.valdevel.appcore.server;

import com.valdevel.appcore.server.entities.AccountEntity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.urlfetch.HTTPMethod;
import com.google.appengine.api.urlfetch.HTTPRequest;
import com.google.appengine.api.urlfetch.HTTPResponse;
import com.google.appengine.api.urlfetch.URLFetchService;
import com.google.appengine.api.urlfetch.URLFetchServiceFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SendUltradocServlet extends HttpServlet implements Servlet, ServerConstants {
	
	private static final Logger logger = Logger.getLogger(SendUltradocServlet.class.getName());
	private static final URLFetchService urlFetch = URLFetchServiceFactory.getURLFetchService();
	private static final String PARAMETER_KEY = "key";

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String key = request.getParameter(PARAMETER_KEY);
		String to = request.getParameter("to");

		if (key != null && to != null) {
			AccountEntity account;
			try{
				// to must be a full key string as made by KeyFactory.keyToString, not a bare
				// email.
				account = new AccountEntity(AppCoreServlet.getDB().getDatastore().get(KeyFactory.stringToKey(to)));
			} catch (EntityNotFoundException e){
				account = null;
			}
			if (account == null) {
				logger.log(Level.WARNING, "Failed to send Ultradc, account with email=" + to + " not found");
				response.getWriter().println("Failed to send Ultradc, account with email=" + to + " not found");
				return;
			}
			StringBuilder urlBuilder = new StringBuilder();
			// The document key becomes a path segment and email the first query parameter, so
			// every later field starts with '&'.
			urlBuilder.append(AppCoreServlet.getParameterStringValue("ultradocUrl", "https://www.docservice.example/runAsync/") + key + "?email="
					+ URLEncoder.encode(account.getEmail(),"UTF-8"));
			// Null profile fields are left out of the URL.
			append(urlBuilder, "domain", account.getDomain());
			append(urlBuilder, "gender", account.getGender());
			append(urlBuilder, "fullName", account.getDisplayName());
			append(urlBuilder, "givenName", account.getGivenName());
			append(urlBuilder, "familyName", account.getFamilyName());
			append(urlBuilder, "photo", account.getPhoto());
			append(urlBuilder, "lang", account.getLanguage());

			// Request parameters other than key and to are forwarded, so extras such as cache
			// reach the external call; a name that matches an account field appears twice.
			List<String> parameters = Collections.list(request.getParameterNames());
			for (String parameter : parameters) {
				if (parameter.equals(PARAMETER_KEY) || parameter.equals("to")) {
					continue;
				}
				append(urlBuilder, parameter, request.getParameter(parameter));
			}

			HTTPRequest fetchRequest = new HTTPRequest(new URL(urlBuilder.toString()), HTTPMethod.GET);
			// Deadline for the fetch, in seconds.
			fetchRequest.getFetchOptions().setDeadline(30d);
			HTTPResponse resp = urlFetch.fetch(fetchRequest);
			logger.log(Level.INFO, "Sending Ultradox with URL=" + urlBuilder.toString() + ", response="
					+ resp.getResponseCode());
		} else {
			logger.log(Level.WARNING, "Failed to send Ultradc, parameter is missing");
			response.getWriter().println("Failed to send Ultradc, parameter is missing");
		}
	}

	/**
	 * Appends &name=value with the value URL-encoded in UTF-8, while the name is appended as
	 * given; null values add nothing.
	 */
	private void append(StringBuilder urlBuilder, String name, String value) {
		if (value == null)
			return;
		try {
			urlBuilder.append('&').append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// ignore
		}
	}

}
