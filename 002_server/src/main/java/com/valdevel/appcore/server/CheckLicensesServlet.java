/*
 * Finds licenses whose expiry time falls in the last two days, turns each into a free license
 * through createFreeLicense and stores it. It then fires a LicenseStateChangedEvent to the
 * licensee through the channel manager, so connected clients learn of the new state.
 */
package com.valdevel.appcore.server;

import com.valdevel.appcore.server.entities.LicenseEntity;
import com.valdevel.appcore.shared.License;
import com.valdevel.appcore.shared.LicenseState;
import com.valdevel.appcore.shared.event.LicenseStateChangedEvent;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.Query;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CheckLicensesServlet extends HttpServlet implements Servlet, ServerConstants {

  private static final Logger logger = Logger.getLogger(CheckLicensesServlet.class.getName());

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    DatastoreService datastore = AppCoreServlet.getDB().getDatastore();
    Query query = new Query(LicenseEntity.KIND);
    // Two days is 1000*60*60*24*2 = 172,800,000 ms, which still fits in int before it is
    // subtracted from the long clock value.
    long startDate = System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 2;
    long endDate = System.currentTimeMillis();
    logger.log(Level.INFO, new StringBuilder("Checking licenses that have expired between ").append(startDate)
        .append(" and ").append(endDate).toString());
    // Both bounds are exclusive, so an expiry exactly at startDate or endDate is not matched.
    query.setFilter(Query.CompositeFilterOperator.and(
        Query.FilterOperator.GREATER_THAN.of(LicenseEntity.EXPIRES, startDate),
        Query.FilterOperator.LESS_THAN.of(LicenseEntity.EXPIRES, endDate)));
    // Results are fetched in batches of 500 while the loop iterates.
    Iterable<Entity> entities = datastore.prepare(query).asIterable(FetchOptions.Builder.withChunkSize(500));
    for (Iterator<Entity> iterator = entities.iterator(); iterator.hasNext();) {
      Entity entity = iterator.next();
      LicenseEntity licenseEntity = new LicenseEntity(entity);
      logger
          .log(Level.INFO,
              new StringBuilder("Licese for licensee=").append(licenseEntity.getEntity().getKey().getName())
                  .append(" has expired! Converting to free plan if available").toString());
      // The returned entity is the one stored and converted. The event below therefore reports the
      // state after conversion.
      licenseEntity = AppCoreServlet.getDB().createFreeLicense(licenseEntity);
      AppCoreServlet.getDB().put(licenseEntity);
      License license = licenseEntity.toLicense();
      AppCoreServlet.getChannelManager().fireEvent(license.getLicensee(),
          new LicenseStateChangedEvent(new LicenseState(license)));
    }
  }
}
