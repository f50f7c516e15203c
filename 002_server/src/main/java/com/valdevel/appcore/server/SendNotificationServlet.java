/*
 * Sends a notification message, either to the one account named by to or to every account in key
 * order. Each send goes through the database helper's sendNotification, and the account is stored
 * again afterwards. Without msg only a warning is logged. After 20 seconds the all-accounts path
 * queues a GET to /sendNotification on the fetchLicense queue, with msg and the URL-encoded key of
 * the last processed account as start, so the next run continues after it.
 */
package com.valdevel.appcore.server;

import com.valdevel.appcore.server.entities.AccountEntity;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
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
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SendNotificationServlet extends HttpServlet implements Servlet, ServerConstants {

	private static final Logger logger = Logger.getLogger(SendNotificationServlet.class.getName());

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String msg = request.getParameter("msg");
		String to = request.getParameter("to");

		if (msg != null) {
			long timestampStart = System.currentTimeMillis();
			String startKey = request.getParameter("start");
			logger.log(Level.INFO, "Sending notification with message=" + msg + " to all accounts with key > " + startKey);

			DatastoreService db = AppCoreServlet.getDB().getDatastore();

			Query q = new Query(AccountEntity.KIND);
			if (to != null){
			  // With to set, only the account whose key name is that address matches, and start is
			  // ignored.
			  q.setFilter(Query.FilterOperator.EQUAL.of(Entity.KEY_RESERVED_PROPERTY,
					KeyFactory.createKey(AccountEntity.KIND,to)));
			} else {
				// Ascending order is what makes the start key a valid resume point.
				q.addSort(Entity.KEY_RESERVED_PROPERTY, Query.SortDirection.ASCENDING);
				if (startKey != null) {
					q.setFilter(Query.FilterOperator.GREATER_THAN.of(Entity.KEY_RESERVED_PROPERTY,
							KeyFactory.stringToKey(URLDecoder.decode(startKey, "UTF-8"))));
				}
			}
			PreparedQuery pq = db.prepare(q);
			Iterable<Entity> accounts = pq.asIterable(FetchOptions.Builder.withChunkSize(500));

			Queue queue = QueueFactory.getQueue("fetchLicense");
			for (Entity a : accounts) {
				String email = a.getKey().getName();
				try {
					// Each account is read again by its key name so sendNotification gets an
					// AccountEntity; the put afterwards saves whatever that call changed.
					AccountEntity account = AppCoreServlet.getDB().getAccountByEmail(email);
					AppCoreServlet.getDB().sendNotification(Locale.getDefault(), account, "sales@shop.example", null, null,
							msg, new String[] { to });
					AppCoreServlet.getDB().put(account);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Failed to send out notification email with msg=" + msg + " to="
							+ email);
				}
				long timestampNow = System.currentTimeMillis();
				long duration = timestampNow - timestampStart;
				// We need to resubmitt task if processing takes too long
				if (duration > 20000) {
					logger.log(Level.INFO, "Tasks execution took " + (timestampNow - timestampStart)
							+ " ms so far, deferring execution");
					// The continuation carries no to, so it always resumes the all-accounts path.
					queue.add(TaskOptions.Builder.withUrl("/sendNotification").method(TaskOptions.Method.GET).param("msg", msg)
							.param("start", URLEncoder.encode(KeyFactory.keyToString(a.getKey()), "UTF-8")));
					return;
				}
			}
		} else {
			logger.log(Level.WARNING, "Notification will not be sent, message not specified");
		}
	}
}
