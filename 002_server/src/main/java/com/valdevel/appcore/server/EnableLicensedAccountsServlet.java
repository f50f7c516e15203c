/*
 * Re-enables disabled accounts whose licensee holds a license with an edition other than FREE.
 * License entities are read in ascending key order, and each key name is used as the email to look
 * up the account. After about 20 seconds it stops and enqueues a GET task to /checkAllLicenses
 * with the last license key as start, so the next run continues after it. The closing log line is
 * written only when the whole kind has been walked.
 */
package com.valdevel.appcore.server;

import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.server.entities.LicenseEntity;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.taskqueue.Queue;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskOptions;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class EnableLicensedAccountsServlet extends HttpServlet implements Servlet, ServerConstants {
	private static final Logger logger = Logger.getLogger(EnableLicensedAccountsServlet.class.getName());

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		long timestampStart = System.currentTimeMillis();

		final String startKey = req.getParameter("start");

		logger.log(Level.INFO, "Checking all licenses - start");

		DatastoreService datastore = AppCoreServlet.getDB().getDatastore();
		Query q = new Query(LicenseEntity.KIND);
		q.addSort(Entity.KEY_RESERVED_PROPERTY, Query.SortDirection.ASCENDING);

		if (startKey != null) {
			q.addFilter(Entity.KEY_RESERVED_PROPERTY, Query.FilterOperator.GREATER_THAN, KeyFactory.stringToKey(URLDecoder.decode(startKey, "UTF-8")));
		}

		final Iterable<Entity> licenseEntities = datastore.prepare(q).asIterable(FetchOptions.Builder.withDefaults());
		Queue queue = QueueFactory.getQueue("fetchLicense");
		// Kept outside the loop so the deferral step can read the key of the license just handled.
		Entity entity = null;
		for (Iterator<Entity> iterator = licenseEntities.iterator(); iterator.hasNext();) {
			entity = iterator.next();
			LicenseEntity licenseEntity = new LicenseEntity(entity);
			if (!licenseEntity.getEdition().equals(FREE)) {
				final String licensee = entity.getKey().getName();
				// Any exception while loading or saving one account, for example when no account
				// matches the email, is logged and the loop moves on to the next license.
				try {
					AccountEntity account = AppCoreServlet.getDB().getAccountByEmail(licensee);
					if (account.isDisabled()) {
						logger.log(AccountLogger.getLogLevel(account, Level.INFO), AccountLogger.enrichMessage(account, "Valid license found, enabled disabled account with email=" + account.getEmail()));
						account.setDisabled(false);
						AppCoreServlet.getDB().put(account);
					}
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Failed to activate disabled account with email=" + licensee, e);
				}
			}
			// Tested after every license, FREE ones included, so a long run of free licenses still
			// hands off on time.
			if ((System.currentTimeMillis() - timestampStart) > (20 * 1000)) {
				logger.log(Level.INFO, "Tasks execution took " + (System.currentTimeMillis() - timestampStart) + " ms so far, deferring execution");

				TaskOptions taskParams = TaskOptions.Builder.withUrl("/checkAllLicenses").method(TaskOptions.Method.GET).param("start", URLEncoder.encode(KeyFactory.keyToString(entity.getKey()), "UTF-8"));
				queue.add(taskParams);
				// Returns instead of breaking, so the done message below marks only a complete
				// pass.
				return;
			}
		}
		logger.log(Level.INFO, "Checking all licenses - done");
	}
}
