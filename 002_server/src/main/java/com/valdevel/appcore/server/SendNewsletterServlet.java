/*
 * Fans a newsletter out to accounts by scanning every account in ascending key order. It keeps
 * accounts whose boolean property named by category is true and, when a license edition is given,
 * whose license entity has that edition. For each match it queues one GET task to /sendUltradoc on
 * the sendNewsletter queue, unless simulation is on. After 20 seconds it queues a continuation of
 * itself with the same parameters and a URL-encoded start key. The response reports how many
 * accounts matched in this run.
 */
package com.valdevel.appcore.server;

import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.server.entities.LicenseEntity;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.PreparedQuery;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.taskqueue.Queue;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskOptions;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SendNewsletterServlet extends HttpServlet implements Servlet, ServerConstants {

	private static final String PARAMETER_KEY = "key";
	private static final String PARAMETER_CATEGORY = "category";
	private static final String PARAMETER_LICENSE = "license";
	private static final String PARAMETER_SIMULATE = "simulate";
	private static final Logger logger = Logger.getLogger(SendNewsletterServlet.class.getName());

	/**
	 * POST requests are handled exactly like GET.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doGet(req, resp);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String key = request.getParameter(PARAMETER_KEY);
		String category = request.getParameter(PARAMETER_CATEGORY);
		String license = request.getParameter(PARAMETER_LICENSE);
		String simulate = request.getParameter(PARAMETER_SIMULATE);
		String cache = request.getParameter("cache");
		// key names the document to send and category the subscription flag; both are needed
		// before any account is read.
		if (key == null || category == null) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Paramter missing");
			return;
		}

		long timestampStart = System.currentTimeMillis();
		String startKey = request.getParameter("start");
		logger.log(Level.INFO, "Sending Ultradox newsletter with key=" + key + " to all accounts subscribing to "
				+ category + " and license=" + license);

		DatastoreService db = AppCoreServlet.getDB().getDatastore();

		Query q = new Query(AccountEntity.KIND);
		q.addSort(Entity.KEY_RESERVED_PROPERTY, Query.SortDirection.ASCENDING);
		if (startKey != null) {
			// start arrives URL-encoded because the continuation task below encodes it.
			q.setFilter(Query.FilterOperator.GREATER_THAN.of(Entity.KEY_RESERVED_PROPERTY,
					KeyFactory.stringToKey(URLDecoder.decode(startKey, "UTF-8"))));
		}
		PreparedQuery pq = db.prepare(q);
		Iterable<Entity> accounts = pq.asIterable(FetchOptions.Builder.withChunkSize(500));

		Queue queue = QueueFactory.getQueue("sendNewsletter");
		int counter = 0;
		for (Entity a : accounts) {
			// The account key name serves as the email address and as the key name of the matching
			// license entity.
			String email = a.getKey().getName();
			Boolean checked = (Boolean) a.getProperty(category);
			// A missing category property counts as not subscribed.
			if (checked != null && checked == true) {
				boolean send = false;
				if (license != null && !license.isEmpty()) {
					try {
						LicenseEntity licenseEntity = new LicenseEntity(db.get(KeyFactory.createKey(LicenseEntity.KIND, email)));
						// When a license filter is set, accounts without a license entity are
						// skipped.
						send = license.equals(licenseEntity.getEdition());
					} catch (EntityNotFoundException e) {
						// skip
					}
				} else {
					send = true;
				}
				if (send) {
					++counter;
					// For example, simulate=true or simulate=yes only logs, while simulate=False
					// or an empty value really queues sends; either way the counter grows.
					if (simulate != null && !simulate.isEmpty() && !simulate.toLowerCase().equals("false")) {
						logger.log(Level.INFO, "Simulating to send Ultradox newsletter to=" + email);
					} else {
						logger.log(Level.INFO, "Sending Ultradox newsletter to=" + email);
						// to carries the full account key as a key string, not the bare email.
						TaskOptions defaultTask = TaskOptions.Builder.withUrl("/sendUltradoc").method(TaskOptions.Method.GET)
								.param("to", KeyFactory.keyToString(a.getKey())).param("key", key);
						if (cache != null) {
							defaultTask.param("cache", cache);
						}
						queue.add(defaultTask);
					}
				}
			} else {
				logger.log(Level.INFO, "Skipping " + email + ", unsubscribed from category=" + category);
			}

			long timestampNow = System.currentTimeMillis();
			long duration = timestampNow - timestampStart;
			// We need to resubmitt task if processing takes too long
			if (duration > 20000) {
				logger.log(Level.INFO, "Tasks execution took " + (timestampNow - timestampStart)
						+ " ms so far, deferring execution");
				TaskOptions task = TaskOptions.Builder.withUrl("/sendNewsletter").method(TaskOptions.Method.GET).param("key", key)
						.param("category", category).param("start", URLEncoder.encode(KeyFactory.keyToString(a.getKey()), "UTF-8"));
				// simulate, license and cache are passed on only when present, so the continuation
				// filters and sends the same way.
				if (simulate != null) {
					task.param("simulate", simulate);
				}
				if (license != null) {
					task.param("license", license);
				}
				if (cache != null) {
					task.param("cache", cache);
				}
				queue.add(task);
				break;
			}
		}
		response.getWriter().println("{ newsletters : " + counter + " }");
	}
}
