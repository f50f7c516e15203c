/*
 * Walks every account entity flagged for a domain-wide license in key order. For each one with
 * both a plan and a usage reporting ID, it first asks Google Service Control to check the
 * consumer, then reports the seat count for the previous whole hour and sends the same figures to
 * a configurable logging URL. A check error cancels the plan for three specific codes and, for any
 * code, ends the request. When fewer than five seconds of request time remain after a report, a
 * GET task to /gcpReportUsage is queued whose start parameter carries the last reported key, so
 * that run resumes just after it.
 */
package com.valdevel.appcore.server.gcp;

import com.valdevel.appcore.server.AppCoreServlet;
import com.valdevel.appcore.server.DBCore;
import com.valdevel.appcore.server.ServerConstants;
import com.valdevel.appcore.server.entities.GCPAccountEntity;
import com.google.api.services.servicecontrol.v1.ServiceControl;
import com.google.api.services.servicecontrol.v1.model.CheckError;
import com.google.api.services.servicecontrol.v1.model.CheckRequest;
import com.google.api.services.servicecontrol.v1.model.CheckResponse;
import com.google.api.services.servicecontrol.v1.model.MetricValue;
import com.google.api.services.servicecontrol.v1.model.MetricValueSet;
import com.google.api.services.servicecontrol.v1.model.Operation;
import com.google.api.services.servicecontrol.v1.model.ReportRequest;
import com.google.api.services.servicecontrol.v1.model.ReportResponse;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.PreparedQuery;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.taskqueue.Queue;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskOptions;
import com.google.appengine.api.urlfetch.HTTPMethod;
import com.google.appengine.api.urlfetch.HTTPRequest;
import com.google.appengine.api.urlfetch.HTTPResponse;
import com.google.appengine.api.urlfetch.URLFetchServiceFactory;
import com.google.apphosting.api.ApiProxy;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reports usage data to Google Cloud Marketplace
 *
 */
public class GCPReportUsageServlet extends HttpServlet implements Servlet, ServerConstants {
    private static final Logger logger = Logger.getLogger(GCPReportUsageServlet.class.getName());

    /**
     * Service name used for every check and report call and as the prefix of the metric name. It
     * is static, so one value is shared by all instances, and it stays null until init reads the
     * gcpServiceName init parameter.
     */
    private static String gcpServiceName = null;

    @Override
    public void init(ServletConfig config) throws ServletException {
        // Calling the superclass first keeps the config available through getServletConfig before
        // the parameter is read.
        super.init(config);

        gcpServiceName = config.getInitParameter("gcpServiceName");
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        logger.log(Level.INFO, "Create usage report: Reporting number of domain users to GCP Marketplace, Service name="
                + gcpServiceName);

        ServiceControl serviceControl = AppCoreServlet.getDB().getServiceControl();
        DatastoreService datastore = AppCoreServlet.getDB().getDatastore();

        Query query = new Query(GCPAccountEntity.KIND);
        query.addFilter(GCPAccountEntity.DOMAIN_WIDE_LICENSE, Query.FilterOperator.EQUAL, true);
        // Sorting by key is what lets a follow-up run resume: it filters for keys strictly greater
        // than the one it was given, so it starts with the next account in this order.
        query.addSort(Entity.KEY_RESERVED_PROPERTY, Query.SortDirection.ASCENDING);
        String startCursor = req.getParameter("start");
        // The start value was URL-encoded when the follow-up task was queued, so it is decoded
        // before being parsed back into a key. Without the parameter the scan starts at the first
        // matching account.
        if (startCursor != null) {
            query.addFilter(Entity.KEY_RESERVED_PROPERTY, Query.FilterOperator.GREATER_THAN,
                    KeyFactory.stringToKey(URLDecoder.decode(startCursor, "UTF-8")));
        }

        PreparedQuery preparedQuery = datastore.prepare(query);
        // Entities are fetched in batches of 500 as the iterator advances, rather than all at
        // once.
        Iterable<Entity> entities = preparedQuery.asIterable(FetchOptions.Builder.withChunkSize(500));
        Iterator<Entity> iter = entities.iterator();
        while (iter.hasNext()) {
            Entity entity = iter.next();
            GCPAccountEntity gcpAccount = new GCPAccountEntity(entity);
            // Accounts without a plan cannot form a metric name, and those without a reporting ID
            // have no consumer, so both are skipped with an info log.
            if (gcpAccount.getPlan() != null && gcpAccount.getUsageReportingId() != null) {
                logger.log(Level.INFO, "Sending usage report for GCP account=" + gcpAccount.getId()
                        + ", usage reporting ID=" + gcpAccount.getUsageReportingId());
                try {
                    // check service
                    CheckRequest checkRequest = new CheckRequest();
                    Operation checkOperation = new Operation();
                    checkOperation
                            .setOperationName("Hourly Usage Report");
                    checkOperation
                            .setConsumerId(gcpAccount.getUsageReportingId());

                    // The check window is the last completed hour: minutes and seconds are zeroed
                    // in the JVM default time zone, the time is formatted as UTC with a literal Z,
                    // and one hour is subtracted for the start. For example, at 14:37:22 in a UTC
                    // zone the window is 13:00:00Z to 14:00:00Z. Milliseconds stay set, but the
                    // format drops them.
                    Calendar nowCheckCalendar = new GregorianCalendar();
                    nowCheckCalendar.set(Calendar.MINUTE, 0);
                    nowCheckCalendar.set(Calendar.SECOND, 0);

                    SimpleDateFormat checkSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    checkSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    checkOperation
                            .setEndTime(checkSdf.format(nowCheckCalendar
                                    .getTime()));
                    nowCheckCalendar.add(Calendar.HOUR, -1);
                    checkOperation
                            .setStartTime(checkSdf.format(nowCheckCalendar
                                    .getTime()));

                    checkRequest.setOperation(checkOperation);
                    CheckResponse checkResponse = serviceControl.services()
                            .check(gcpServiceName, checkRequest)
                            .execute();
                    List<CheckError> checkErrors = checkResponse.getCheckErrors();
                    // Only the first error is acted on, since both branches below return.
                    // Returning ends doGet, so no later account in this run is checked or reported
                    // and no follow-up task is queued.
                    if (checkErrors != null) {
                        for (CheckError checkError : checkErrors) {
                            String errorCode = checkError
                                    .getCode();
                            logger.log(Level.WARNING, "Error found for service, error code=" + checkError.getCode());

                            // For these three codes the plan is cancelled through DBCore and the
                            // account is written back before stopping.
                            if (errorCode.equals("SERVICE_NOT_ACTIVATED") || errorCode.equals("BILLING_DISABLED")
                                    || errorCode.equals("PROJECT_DELETED")) {
                                DBCore db = AppCoreServlet.getDB();
                                db.cancelPlan(gcpAccount);
                                db.put(gcpAccount);
                                logger.log(Level.INFO, "Plan cancelled due to error code=" + errorCode);
                                return;
                            }

                            logger.log(Level.INFO, "Ignoring unkonw error code=" + errorCode);
                            return;
                        }
                    }
                }
                catch (Exception e) {
                    // A failed check call, such as a network error, is only logged; reporting
                    // still goes ahead for this account.
                    logger.log(Level.SEVERE, "Failed to check service!", e);
                }

                // report usage
                try {
                    ReportRequest reportRequest = new ReportRequest();
                    List<Operation> operations = new ArrayList<Operation>();
                    Operation operation = new Operation();
                    operation.setOperationName("Hourly Usage Report");
                    operation.setConsumerId(gcpAccount.getUsageReportingId());
                    // A fresh random operation ID gives each hourly report its own identity.
                    operation.setOperationId(UUID.randomUUID().toString());

                    List<MetricValueSet> metricValueSets = new ArrayList<MetricValueSet>();
                    MetricValueSet metricValueSet = new MetricValueSet();
                    // The metric name is built from the service and the plan; for example, service
                    // name svc and plan basic give svc/basic_user.
                    metricValueSet.setMetricName(gcpServiceName + "/" + gcpAccount.getPlan() + "_user");

                    List<MetricValue> metricValues = new ArrayList<MetricValue>();
                    MetricValue metricValue = new MetricValue();
                    // If the fresh count cannot be read, the seat count already on the entity is
                    // reported instead. The new count is only set on this in-memory object here.
                    try {
                        // read new seat count
                        gcpAccount.setNumberOfSeats(AppCoreServlet.getDB().getNumberOfSeats(gcpAccount));
                    }
                    catch (Exception e) {
                        logger.log(Level.WARNING, "Failed to get number of seats for domain=" + gcpAccount.getDomain() + ", keeping old value="
                                + gcpAccount.getNumberOfSeats(), e);
                    }
                    metricValue.setInt64Value((long) gcpAccount
                            .getNumberOfSeats());
                    metricValues.add(metricValue);
                    metricValueSet.setMetricValues(metricValues);
                    metricValueSets.add(metricValueSet);
                    operation.setMetricValueSets(metricValueSets);

                    // Same last-completed-hour window as the check, computed again here, so if the
                    // hour changes during the check call the two windows differ.
                    Calendar nowCalendar = new GregorianCalendar();
                    nowCalendar.set(Calendar.MINUTE, 0);
                    nowCalendar.set(Calendar.SECOND, 0);

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    operation.setEndTime(sdf.format(nowCalendar.getTime()));
                    nowCalendar.add(Calendar.HOUR, -1);
                    operation.setStartTime(sdf.format(nowCalendar.getTime()));

                    operations.add(operation);
                    reportRequest.setOperations(operations);

                    ReportResponse reportResponse = serviceControl.services().report(gcpServiceName, reportRequest)
                            .execute();
                    logger.log(Level.FINE, "Reporting to service control, request="
                            + reportRequest.toPrettyString() + ", response="
                            + reportResponse.toPrettyString());

                    // Forwards the reported figures to the usage log URL. If that call throws, the
                    // catch below logs it as a reporting failure and the time check after it is
                    // skipped for this account.
                    log(sdf.format(new Date()), operation.getOperationId(), operation.getStartTime(), operation.getEndTime(),
                            operation.getConsumerId(), metricValueSet.getMetricName(), metricValue.getInt64Value());

                    // The time check runs only after a successful report and log call. With under
                    // 5000 ms left, the current entity's key is queued as the start of the next
                    // run. Because the query uses a strict greater-than filter, that run begins
                    // with the following account.
                    if (ApiProxy.getCurrentEnvironment().getRemainingMillis() < 5000) {
                        // near end of timeout -> requeue next chunk and take over
                        Queue queue = QueueFactory.getQueue("fetchLicense");
                        queue.add(TaskOptions.Builder.withUrl("/gcpReportUsage").method(TaskOptions.Method.GET)
                                .param("start", URLEncoder.encode(KeyFactory.keyToString(entity.getKey()), "UTF-8")));
                        return;
                    }
                }
                catch (Exception e) {
                    // Any failure while building, sending or logging a report is logged, and the
                    // loop moves on to the next account.
                    logger.log(Level.SEVERE, "Failed to report service usage!", e);
                }
            }
            else {
                logger.log(Level.INFO, "Skipping usage report for GCP account=" + gcpAccount.getId()
                        + " as usage reporting ID or plan is not set");
            }
        }
    }

    /**
     * Sends one GET, with the report fields as query parameters, to the URL from the usageLogUrl
     * parameter, or to a built-in default. String fields are URL-encoded in UTF-8, while the
     * metric value is appended as is, so a null value appears as the text null. Exceptions
     * propagate to doGet.
     */
    private void log(String time, String operationId, String startTime, String endTime, String consumerId, String metricName, Long metricValue)
            throws Exception {
        String url = AppCoreServlet.getParameterStringValue("usageLogUrl", "https://www.ultradox.com/run/ULTRADOX_RUN_ID") + "?time=" + URLEncoder.encode(time, "UTF-8")
                + "&operationId=" + URLEncoder.encode(operationId, "UTF-8") + "&startTime=" + URLEncoder.encode(startTime, "UTF-8")
                + "&endTime=" + URLEncoder.encode(endTime, "UTF-8") + "&consumerId=" + URLEncoder.encode(consumerId, "UTF-8") + "&metricName="
                + URLEncoder.encode(
                metricName, "UTF-8") + "&metricValue="
                + metricValue;
        HTTPRequest ultraDoxRequest = new HTTPRequest(new URL(url), HTTPMethod.GET);
        // The fetch waits at most 30 seconds. The response code is only logged, so a non-success
        // status raises no error.
        ultraDoxRequest.getFetchOptions().setDeadline(30.0d);
        HTTPResponse ultraDoxResponse = URLFetchServiceFactory.getURLFetchService().fetch(ultraDoxRequest);
        logger.log(Level.INFO, "Sending Ultradox with URL=" + url + ", response=" + ultraDoxResponse.getResponseCode());
    }
}
