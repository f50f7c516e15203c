/*
 * Deletes all entities of the kind named in a POST, up to 250 per request. After a full batch it
 * queues another deleteDatastore POST for the same kind, so the queue keeps repeating until a
 * short batch shows the kind is empty.
 */
package com.valdevel.appcore.server;

import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.taskqueue.Queue;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeleteDatastoreServlet extends HttpServlet implements ServerConstants {

  private static final Logger logger = Logger.getLogger(DeleteDatastoreServlet.class.getName());

  @Override
  public void init(ServletConfig config) throws ServletException {
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String kind = req.getParameter("kind");
    logger.log(Level.INFO, new StringBuilder("Start deleting all entities of kind=").append(kind).toString());
    Query query = new Query(kind);
    // Only keys are needed for deletion, so entity properties are not loaded.
    query.setKeysOnly();
    Collection<Key> keysToDelete = new ArrayList<Key>();
    List<Entity> entities = AppCoreServlet.getDB().getDatastore().prepare(query)
        .asList(FetchOptions.Builder.withChunkSize(250).limit(250));
    int count = 0;
    for (Entity entity : entities) {
      keysToDelete.add(entity.getKey());
      count++;
    }
    AppCoreServlet.getDB().getDatastore().delete(keysToDelete);
    // Fewer than 250 means the last batch. Example: 500 entities take two full runs, and a third
    // run finds 0 and logs done.
    if (count < 250) {
      logger.log(Level.INFO, new StringBuilder("Deleting all entities of kind=").append(kind).append(" done")
          .toString());
    } else {
      Queue queue = QueueFactory.getQueue("deleteDatastore");
      queue.add(TaskOptions.Builder.withUrl("/deleteDatastore").param("kind", kind)
          .method(TaskOptions.Method.POST));
    }
  }

}
