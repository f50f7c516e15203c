/*
 * Walks every license entity in key order and queues a fetchLicense task for each license that is
 * not FREE. When a run passes 20 seconds, it queues a new checkAllLicenses task carrying the last
 * processed key and stops. The next run resumes just after that key, so one pass over all licenses
 * can span several requests.
 */
package com.valdevel.appcore.server;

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

public class CheckAllLicensesServlet extends HttpServlet implements Servlet, ServerConstants {

  private static final Logger logger = Logger.getLogger(CheckAllLicensesServlet.class.getName());

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    long timestampStart = System.currentTimeMillis();
    // Holds the URL-encoded key string of the last entity handled by an earlier run, or null on a
    // first run.
    String startKey = request.getParameter("start");
    logger.log(Level.INFO, "Checking all licenses - start");
    DatastoreService datastore = AppCoreServlet.getDB().getDatastore();
    Query query = new Query(LicenseEntity.KIND);
    // The ascending key sort is what lets the greater-than filter resume right after the last
    // processed key, with no license skipped or repeated.
    query.addSort(Entity.KEY_RESERVED_PROPERTY, Query.SortDirection.ASCENDING);
    if (startKey != null) {
      // Decoded because the value was passed through URLEncoder.encode when the follow-up task was
      // queued below.
      query
          .addFilter(Entity.KEY_RESERVED_PROPERTY, Query.FilterOperator.GREATER_THAN, KeyFactory.stringToKey(URLDecoder.decode(startKey,
              "UTF-8")));
    }
    Iterable<Entity> entities = datastore.prepare(query).asIterable(FetchOptions.Builder.withDefaults());
    Queue queue = QueueFactory.getQueue("fetchLicense");
    Entity entity = null;
    for (Iterator<Entity> iterator = entities.iterator(); iterator.hasNext();) {
      entity = iterator.next();
      LicenseEntity licenseEntity = new LicenseEntity(entity);
      // A null edition also passes this test and then falls into the warning branch.
      if (!FREE.equals(licenseEntity.getEdition())) {
        String service = licenseEntity.getEdition();
        // The licensee is the key's name. A key with a numeric id gives null and is logged rather
        // than queued.
        String licensee = entity.getKey().getName();
        if (service != null && licensee != null) {
          logger.log(
              Level.INFO,
              new StringBuilder("Schedule updating request for service=").append(service).append(", licensee=")
                  .append(licensee).append(" from market").toString());
          queue.add(TaskOptions.Builder.withUrl("/fetchLicense").param("service", service).param("licensee", licensee)
              .method(TaskOptions.Method.GET));
        } else {
          logger.log(Level.WARNING,
              new StringBuilder("Edition not set for licensee=").append(licensee).toString());
        }
      }
      // The 20000 ms check runs after every entity, FREE ones included.
      if (System.currentTimeMillis() - timestampStart > 20000) {
        logger.log(Level.INFO, new StringBuilder("Tasks execution took ")
            .append(System.currentTimeMillis() - timestampStart).append(" ms so far, deferring execution")
            .toString());
        // The entity just handled becomes the resume point, so the next run starts with the entity
        // after it.
        queue.add(TaskOptions.Builder.withUrl("/checkAllLicenses").method(TaskOptions.Method.GET)
            .param("start", URLEncoder.encode(KeyFactory.keyToString(entity.getKey()), "UTF-8")));
        return;
      }
    }
    // Reached only when the iteration runs out before the time limit.
    logger.log(Level.INFO, "Checking all licenses - done");
  }

}
