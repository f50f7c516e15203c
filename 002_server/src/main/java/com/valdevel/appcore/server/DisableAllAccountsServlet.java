/*
 * Sets the disabled flag on every account that is not yet disabled, walking them in ascending key
 * order. One request works for about 20 seconds at most; when that budget runs out it enqueues a
 * GET task back to /disableAllAccounts and stops. The task's start parameter carries the
 * URL-encoded key of the last account saved. Each follow-up run resumes strictly after that key,
 * so a chain of tasks covers all accounts.
 */
package com.valdevel.appcore.server;

import com.valdevel.appcore.server.entities.AccountEntity;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class DisableAllAccountsServlet extends HttpServlet implements Servlet,
		ServerConstants {
	private static final Logger logger = Logger.getLogger(DisableAllAccountsServlet.class.getName());

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		long timestampStart = System.currentTimeMillis();

		final String startKey = req.getParameter("start");

		logger.log(Level.INFO, "Disabling accounts with key > " + startKey);

		DatastoreService datastore = AppCoreServlet.getDB().getDatastore();
		Query q = new Query(AccountEntity.KIND);
		// Only enabled accounts are read, so a run that restarts from the beginning skips accounts
		// an earlier run already disabled.
		q.addFilter(AccountEntity.DISABLED, Query.FilterOperator.EQUAL, Boolean.FALSE);
		q.addSort(Entity.KEY_RESERVED_PROPERTY, Query.SortDirection.ASCENDING);

		// The first call has no start parameter and begins at the lowest key; later calls decode
		// the key string that the previous run encoded.
		if (startKey != null) {
			q.addFilter(Entity.KEY_RESERVED_PROPERTY,
					Query.FilterOperator.GREATER_THAN,
					KeyFactory.stringToKey(URLDecoder.decode(startKey, "UTF-8")));
		}

		// Fetch entities in chunks of 500
		final Iterable<Entity> accountEntities = datastore
				.prepare(q).asIterable(FetchOptions.Builder.withChunkSize(500));


		for (Entity entity : accountEntities) {
			AccountEntity account = new AccountEntity(entity);
			account.setDisabled(true);
			AppCoreServlet.getDB().put(account);

			// Checked after the put, so the account whose key is handed on is already saved; the
			// next run's greater-than filter then skips it.
			if ((System.currentTimeMillis() - timestampStart) > 20 * 1000) {

				logger.log(AccountLogger.getLogLevel(account, Level.INFO), AccountLogger.enrichMessage(account, "Tasks execution took " + (System.currentTimeMillis() - timestampStart) + " ms so far, deferring execution"));

				// Enqueue a task that continues after the last processed key
				final Queue queue = QueueFactory.getQueue("fetchLicense");
				TaskOptions taskParams = TaskOptions.Builder.withUrl(
						"/disableAllAccounts").method(TaskOptions.Method.GET).param(
						"start",
						URLEncoder.encode(KeyFactory.keyToString(entity
								.getKey()), "UTF-8"));
				queue.add(taskParams);

				break;
			}
		}
	}
}
