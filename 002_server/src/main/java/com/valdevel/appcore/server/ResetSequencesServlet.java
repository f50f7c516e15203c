/*
 * Resets sequence counters through the database helper from AppCoreServlet.getDB(). It resets
 * either the one sequence named by the key parameter or, without that parameter, every sequence
 * whose reset property equals the frequency parameter. The batch path walks sequences in ascending
 * key order. Once 30 seconds have passed, it queues a GET to /resetSequences on the fetchLicense
 * queue, carrying the last processed key as start and the same frequency, and the next run resumes
 * just after that key. Only the single-key path writes a response body.
 */
package com.valdevel.appcore.server;

import com.valdevel.appcore.server.entities.SequenceEntity;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResetSequencesServlet extends HttpServlet implements ServerConstants {

	/**
	 * Milliseconds of work allowed before the batch path hands the remaining sequences to a new
	 * task.
	 */
	private static final int EXECUTION_TIME_THRESHOLD = 30000;
	private static final Logger logger = Logger.getLogger(ResetSequencesServlet.class.getName());

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String key = req.getParameter("key");
		String startKey = req.getParameter("start");
		String frequency = req.getParameter("frequency");
		logger.log(Level.INFO, "Resetting sequences with frequency=" + frequency + ", start=" + startKey);

		long timestampStart = System.currentTimeMillis();
		DatastoreService db = AppCoreServlet.getDB().getDatastore();
		if (key == null) {
			Query q = new Query(SequenceEntity.KIND);
			// Key order together with the start filter below lets a resumed task continue right
			// after the last key already reset.
			q.addSort(Entity.KEY_RESERVED_PROPERTY, Query.SortDirection.ASCENDING);
			if (startKey != null) {
				// start is the string form made by KeyFactory.keyToString when the task was
				// deferred.
				q.addFilter(Entity.KEY_RESERVED_PROPERTY, Query.FilterOperator.GREATER_THAN, KeyFactory.stringToKey(startKey));
			}
			// frequency must parse as a long, since it is compared with the stored reset value.
			q.addFilter(SequenceEntity.RESET, Query.FilterOperator.EQUAL, Long.valueOf(frequency));
			PreparedQuery pq = db.prepare(q);
			for (Entity e : pq.asIterable(FetchOptions.Builder.withChunkSize(250))) {
				AppCoreServlet.getDB().resetSequence(new SequenceEntity(e));

				long timestampNow = System.currentTimeMillis();
				long duration = timestampNow - timestampStart;
				// We need to resubmitt task if processing takes too long
				if (duration > EXECUTION_TIME_THRESHOLD) {
					logger.log(Level.INFO, "Tasks execution took " + (timestampNow - timestampStart)
							+ " ms so far, deferring execution");
					try {
						Queue queue = QueueFactory.getQueue("fetchLicense");
						queue.add(TaskOptions.Builder.withUrl("/resetSequences").param("start", KeyFactory.keyToString(e.getKey()))
								.param("frequency", frequency).method(TaskOptions.Method.GET));
					} catch (Exception e1) {
						logger.log(Level.SEVERE, "Failed to defer task!", e1);
					}
					return;
				}
			}
		} else {
			try {
				// Here key is the plain key name, not an encoded key string as in start.
				Entity sequenceEntity = db.get(KeyFactory.createKey(SequenceEntity.KIND, key));
				AppCoreServlet.getDB().resetSequence(new SequenceEntity(sequenceEntity));
				logger.log(Level.INFO, "Counter deleted for sequence with key=" + key);
				resp.getWriter().println("{ message : 'Counter deleted for sequence with key=" +  key + "'}");
			} catch (EntityNotFoundException e1) {
				logger.log(Level.SEVERE, "Sequence with key=" + key + " not found");
				resp.getWriter().println("{ message : 'Sequence with key=" +  key + " not found'}");
			}
		}
	}
}
