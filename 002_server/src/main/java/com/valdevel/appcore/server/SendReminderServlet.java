/*
 * Emails license owners in two stages. Licenses expiring within the next seven days get
 * expiresReminderEmail, and then licenses whose edition equals FREE get expiredEmail. Each email
 * is a GET task to /sendEmail on the fetchLicense queue. The license's reminder counter is raised
 * afterwards so a stage is not repeated.
 */
package com.valdevel.appcore.server;

import com.valdevel.appcore.server.entities.LicenseEntity;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.PreparedQuery;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.taskqueue.Queue;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskOptions;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SendReminderServlet extends HttpServlet implements Servlet, ServerConstants {

	/**
	 * 1000*60*60*24*7 = 604 800 000 ms, which still fits in an int.
	 */
	private static final int SEVEN_DAYS_IN_MILLIS = 1000 * 60 * 60 * 24 * 7;

	private static final Logger logger = Logger.getLogger(SendReminderServlet.class.getName());

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.log(Level.INFO, "Checking for licenses that are about to expire in less than a week");

		// Stage 0 sets reminder to 1, which still passes the stage 1 test reminder <= 1.
		sendReminders(0, "expiresReminderEmail");
		sendReminders(1, "expiredEmail");
	}

	private void sendReminders(int level, String message) throws ServletException {
		DatastoreService db = AppCoreServlet.getDB().getDatastore();

		Query q = new Query(LicenseEntity.KIND);
		if (level == 0) {
			// Matches expiry times strictly between now and now plus seven days.
			q.setFilter(Query.CompositeFilterOperator.and(new Query.FilterPredicate(LicenseEntity.EXPIRES, Query.FilterOperator.GREATER_THAN,
					System.currentTimeMillis()), new Query.FilterPredicate(LicenseEntity.EXPIRES, Query.FilterOperator.LESS_THAN,
					System.currentTimeMillis() + SEVEN_DAYS_IN_MILLIS)));
		} else if (level == 1) {
			q.setFilter(Query.FilterOperator.EQUAL.of(LicenseEntity.EDITION, FREE));
		}
		PreparedQuery pq = db.prepare(q);
		Queue queue = QueueFactory.getQueue("fetchLicense");
		for (Entity e : pq.asIterable(FetchOptions.Builder.withChunkSize(250))) {
			LicenseEntity licence = new LicenseEntity(e);
			String owner = licence.getOwner();
			// Without a stored owner, the key name is used as the address when it contains '@'
			// after its first character.
			if (owner == null && e.getKey().getName().indexOf('@') > 0) {
				owner = e.getKey().getName();
			}
			long reminder = licence.getReminder();
			// reminder <= level means this stage was not yet sent; after sending, the counter
			// becomes level + 1. For example, reminder 1 skips stage 0, passes stage 1 and then
			// becomes 2.
			if (reminder <= level && owner != null) {
				logger.log(Level.INFO, "Sending reminder to licenser owner=" + owner + ", message=" + message);
				queue.add(TaskOptions.Builder.withUrl("/sendEmail").param("to", owner).param("msg", message)
						.method(TaskOptions.Method.GET));
				licence.setReminder(level + 1);
				AppCoreServlet.getDB().put(licence);
			}
		}
	}
}
