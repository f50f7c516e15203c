/*
 * Receives Google Cloud Pub/Sub push messages about Cloud Marketplace procurement events and
 * applies them to locally stored GCP account records. On App Engine, a POST must first carry the
 * configured token. The request body's "message" is then parsed, its base64 data is decoded into a
 * GCPPubsubMessageData, and processEvent dispatches on the event type. Entitlement handlers fetch
 * the entitlement from the Procurement API and skip products not in the configured list. They then
 * resolve the account id, load the GCPAccountEntity through DBCore, approve or cancel its plan and
 * save it. The token and product list are set once in init and only read afterwards, and a GET
 * just logs current procurement state.
 */
package com.valdevel.appcore.server.gcp;

import com.valdevel.appcore.server.AppCoreServlet;
import com.valdevel.appcore.server.DBCore;
import com.valdevel.appcore.server.ServerConstants;
import com.valdevel.appcore.server.entities.GCPAccountEntity;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.cloudcommerceprocurement.v1.CloudCommercePartnerProcurementService;
import com.google.api.services.cloudcommerceprocurement.v1.model.Account;
import com.google.api.services.cloudcommerceprocurement.v1.model.ApproveEntitlementPlanChangeRequest;
import com.google.api.services.cloudcommerceprocurement.v1.model.ApproveEntitlementRequest;
import com.google.api.services.cloudcommerceprocurement.v1.model.Empty;
import com.google.api.services.cloudcommerceprocurement.v1.model.Entitlement;
import com.google.api.services.cloudcommerceprocurement.v1.model.ListAccountsResponse;
import com.google.api.services.cloudcommerceprocurement.v1.model.ListEntitlementsResponse;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class GCPCallbackServlet extends HttpServlet implements ServerConstants
{
    private static final Logger logger = Logger.getLogger(GCPCallbackServlet.class.getName());

    /**
     * Shared, stateless JSON and HTTP helpers held statically so every request reuses one
     * instance.
     */
    protected static final JsonFactory JSON_FACTORY = new GsonFactory();
    protected static final JsonParser JSON_PARSER = new JsonParser();
    protected static final HttpTransport TRANSPORT = new NetHttpTransport();
    /**
     * Requests built by this factory parse JSON responses with the shared Gson-based factory.
     */
    protected static final HttpRequestFactory REQUEST_FACTORY = TRANSPORT.createRequestFactory(
            request -> request.setParser(new JsonObjectParser(JSON_FACTORY)));

    /**
     * Secret compared against the "token" query parameter of each POST; read from the
     * gcpPubsubVerificationToken init parameter.
     */
    private String pubsubVerificationToken;
    /**
     * Product names that this instance handles; entitlements for any other product are ignored.
     */
    private List<String> products;

    /**
     * Constant names must match the eventType strings in the message JSON, because Gson binds enum
     * values by name.
     */
    enum GCPEventType
    {
        ACCOUNT_CREATED, //
        ACCOUNT_DELETED, //
        ENTITLEMENT_PLAN_CHANGE, //
        ENTITLEMENT_CREATION_REQUESTED, //
        ENTITLEMENT_ACTIVATION_REQUESTED, //
        ENTITLEMENT_PLAN_CHANGE_REQUESTED, //
        ENTITLEMENT_PLAN_CHANGED, //
        ENTITLEMENT_PENDING_CANCELLATION, //
        ENTITLEMENT_ACTIVE, //
        ENTITLEMENT_CANCELLED, //
        ENTITLEMENT_SUSPENDED, //
        ENTITLEMENT_DELETED;
    }

    /**
     * Mirrors the "message" object of a push request; data arrives base64-encoded and is replaced
     * with its decoded text in getMessage.
     */
    static class PubsubMessage
    {
        String messageId;
        String publishTime;
        String data;

        @Override
        public String toString()
        {
            return "PubsubMessage [" //
                    + "messageId=" + messageId + ", publishTime=" + publishTime + ", data=" + data//
                    + "]";
        }
    }

    static class GCPPubsubAccount
    {
        String id;
    }

    /**
     * newPlan is read only when a plan change is requested; the other handlers use only id.
     */
    static class GCPPubsubEntitlement
    {
        String id;
        String newPlan;
    }

    /**
     * Decoded payload of a Pub/Sub message; Gson fills these fields by their names.
     */
    static class GCPPubsubMessageData
    {
        GCPEventType eventType;
        GCPPubsubAccount account;
        GCPPubsubEntitlement entitlement;

        /**
         * A payload with no eventType but with an account, such as {"account":{"id":"A"}}, is
         * handled as ACCOUNT_CREATED.
         */
        public GCPEventType getEventType()
        {
            if (eventType == null && account != null)
            {
                return GCPEventType.ACCOUNT_CREATED;
            }
            return eventType;
        }

        public void setEventType(GCPEventType eventType)
        {
            this.eventType = eventType;
        }
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
        pubsubVerificationToken = config.getInitParameter("gcpPubsubVerificationToken");
        logger.info("Inititalized GCP callback for products=" + config.getInitParameter("products"));
        // Entries are not trimmed, so "a, b" yields " b", which will not match a product named
        // "b".
        products = Arrays.asList(config.getInitParameter("products").split(","));
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // Only logs; no body is written, so the container answers with its default status.
        logProcurement();
    }

    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException
    {
        // The token check runs only on the App Engine runtime, so a local run accepts any POST.
        if (AppCoreServlet.isAppEngineRuntime())
        {
            try
            {
                String token = req.getParameter("token");
                // compareTo returning 0 means an exact string match; a missing or different token
                // is rejected.
                if (token == null || token.compareTo(pubsubVerificationToken) != 0)
                {
                    // Thrown only to reach the catch below, which logs the error and answers 400
                    // without processing the message.
                    throw new GeneralSecurityException("Error verifying Pub/Sub token");
                }
            }
            catch (GeneralSecurityException e)
            {
                logger.log(Level.SEVERE, "Failed to verify Pub/Sub authorization!", e);
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
        }

        try
        {
            PubsubMessage message = getMessage(req);
            logger.info("GCP Pubsub message received: " + message.data);
            GCPPubsubMessageData messageData = getMessageData(message);
            logger.info(messageData.toString());
            // Any exception from parsing or handling falls to the catch and yields 500, so the
            // handlers do not need to catch errors themselves.
            processEvent(messageData);
            // return success
            resp.setStatus(HttpServletResponse.SC_OK);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Error processing GCP Pubsub message", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private PubsubMessage getMessage(HttpServletRequest request) throws IOException
    {
        // Reads the whole body and rejoins its lines with "\n" before parsing.
        String requestBody = request.getReader().lines().collect(Collectors.joining("\n"));
        JsonElement jsonRoot = JSON_PARSER.parse(requestBody);
        // The "message" object is turned back into JSON text so Gson can bind it to PubsubMessage.
        String messageStr = jsonRoot.getAsJsonObject().get("message").toString();

        PubsubMessage message = new Gson().fromJson(messageStr, PubsubMessage.class);
        // From here on, data holds the decoded JSON text, which the caller logs and getMessageData
        // parses.
        message.data = decode(message.data);
        return message;
    }

    private GCPPubsubMessageData getMessageData(PubsubMessage message)
    {
        return new Gson().fromJson(message.data, GCPPubsubMessageData.class);
    }

    private String decode(String data)
    {
        // The decoded bytes become a String using the platform default charset.
        return new String(Base64.getDecoder().decode(data));
    }

    private void processEvent(GCPPubsubMessageData event) throws Exception
    {
        logger.info("Processing event=" + new Gson().toJson(event));
        // getEventType applies the account fallback before the switch.
        GCPEventType eventType = event.getEventType();
        switch (eventType)
        {
            case ACCOUNT_CREATED:
                accountCreated(event);
                break;
            case ACCOUNT_DELETED:
                accountDeleted(event);
                break;
            case ENTITLEMENT_ACTIVATION_REQUESTED:
            // Activation and creation requests share the same approval path.
            case ENTITLEMENT_CREATION_REQUESTED:
                entitlementCreationRequested(event);
                break;
            case ENTITLEMENT_PLAN_CHANGE_REQUESTED:
                entitlementPlanChangeRequested(event);
                break;
            case ENTITLEMENT_PLAN_CHANGED:
                entitlementPlanChanged(event);
                break;
            case ENTITLEMENT_PENDING_CANCELLATION:
            case ENTITLEMENT_CANCELLED:
            case ENTITLEMENT_SUSPENDED:
                entitlementCanceledOrSuspended(event);
                break;
            case ENTITLEMENT_ACTIVE:
                entitlementActive(event);
                break;
            // ENTITLEMENT_PLAN_CHANGE and ENTITLEMENT_DELETED land here and are acknowledged
            // without any action.
            default:
                break;
        }
    }

    /**
     * Marks a record as PENDING with today's registration date only while it has no linked account
     * id; a record that already has one is saved again unchanged.
     */
    private void accountCreated(GCPPubsubMessageData event) throws Exception
    {
        String gcpAccountId = event.account.id;
        DBCore db = AppCoreServlet.getDB();
        logger.info("Account created, GCP account id=" + gcpAccountId);
        GCPAccountEntity gcpAccount = db.getGCPAccount(gcpAccountId);
        if (gcpAccount.getAccountId() == null)
        {
            gcpAccount.setState(GCPAccountEntity.GCPAccountState.PENDING);
            gcpAccount.setRegistrationDate(new Date());
        }
        db.put(gcpAccount);
    }

    private void accountDeleted(GCPPubsubMessageData event) throws Exception
    {
        String gcpAccountId = event.account.id;
        logger.info("Account deleted, GCP account id=" + gcpAccountId);
        DBCore db = AppCoreServlet.getDB();
        // Fetch GCP account
        GCPAccountEntity gcpAccount = db.getGCPAccount(gcpAccountId);
        // cancel plan and delete GCP account
        db.cancelPlan(gcpAccount);
        db.delete(gcpAccount);
    }

    /**
     * Plan and usage reporting id come from the entitlement fetched from the API, not from the
     * message payload.
     */
    private void entitlementActive(GCPPubsubMessageData event) throws Exception
    {
        String entitlementId = event.entitlement.id;
        Entitlement entitlement = getEntitlement(entitlementId);
        if (isProduct(entitlement.getProduct()))
        {
            String gcpPlan = entitlement.getPlan();
            DBCore db = AppCoreServlet.getDB();
            // Get account from entitlement
            Account account = db.getCloudCommercePartnerProcurementService().providers().accounts().get(entitlement.getAccount()).execute();
            final String gcpAccountId = getAccountId(account);
            logger.info("Entitlement active, GCP plan=" + gcpPlan + ", GCP account id=" + gcpAccountId);
            // Fetch GCP account
            GCPAccountEntity gcpAccount = db.getGCPAccount(gcpAccountId);
            gcpAccount.setUsageReportingId(entitlement.getUsageReportingId());
            // The plan is set on the record before approvePlan runs, and the record is saved only
            // after approval returns.
            gcpAccount.setPlan(gcpPlan);
            // activate the plan
            db.approvePlan(gcpAccount, gcpPlan);
            db.put(gcpAccount);
        }
    }

    /**
     * Replaces the stored plan and approves the new one directly, without cancelling the old plan
     * first.
     */
    private void entitlementPlanChanged(GCPPubsubMessageData event) throws Exception
    {
        String entitlementId = event.entitlement.id;
        Entitlement entitlement = getEntitlement(entitlementId);
        if (isProduct(entitlement.getProduct()))
        {
            String gcpPlan = entitlement.getPlan();
            DBCore db = AppCoreServlet.getDB();
            // Get account from entitlement
            Account account = db.getCloudCommercePartnerProcurementService().providers().accounts().get(entitlement.getAccount()).execute();
            final String gcpAccountId = getAccountId(account);
            logger.info("Entitlement plan changed, GCP plan=" + gcpPlan + ", GCP account id=" + gcpAccountId);
            // Fetch GCP account
            final GCPAccountEntity gcpAccount = db.getGCPAccount(gcpAccountId);
            gcpAccount.setUsageReportingId(entitlement.getUsageReportingId());
            // switch from one plan to another without cancelling first
            gcpAccount.setPlan(gcpPlan);
            db.approvePlan(gcpAccount, gcpPlan);
            db.put(gcpAccount);
        }
    }

    /**
     * Sends approval for the newPlan named in the message payload; nothing is stored locally here.
     */
    private void entitlementPlanChangeRequested(GCPPubsubMessageData event) throws Exception
    {
        String entitlementId = event.entitlement.id;
        Entitlement entitlement = getEntitlement(entitlementId);
        if (isProduct(entitlement.getProduct()))
        {
            ApproveEntitlementPlanChangeRequest content = new ApproveEntitlementPlanChangeRequest();
            content.setPendingPlanName(event.entitlement.newPlan);
            // Entitlement resource name under the fixed provider path, also used by getEntitlement
            // and entitlementCreationRequested.
            String name = "providers/example-provider-public/entitlements/" + entitlementId;
            AppCoreServlet.getDB().getCloudCommercePartnerProcurementService().providers().entitlements().approvePlanChange(name, content).execute();
            logger.info("Entitlement plan change requested, new plan=" + event.entitlement.newPlan);
        }
    }

    private void entitlementCreationRequested(GCPPubsubMessageData event) throws Exception
    {
        String entitlementId = event.entitlement.id;
        Entitlement entitlement = getEntitlement(entitlementId);
        if (isProduct(entitlement.getProduct()))
        {
            DBCore db = AppCoreServlet.getDB();
            CloudCommercePartnerProcurementService ps = db.getCloudCommercePartnerProcurementService();

            // Get account from entitlement
            Account account = ps.providers().accounts().get(entitlement.getAccount()).execute();
            final String gcpAccountId = getAccountId(account);
            // Fetch GCP account
            final GCPAccountEntity gcpAccount = db.getGCPAccount(gcpAccountId);
            logger.info(
                    "GCP Account=" + gcpAccountId + " fetched, Ultradox accountId=" + gcpAccount.getAccountId());
            // Approval is sent only when the GCP account is already linked to a local account id;
            // otherwise the entitlement is left pending, but the record is still saved.
            if (gcpAccount.getAccountId() != null)
            {
                Empty empty = ps.providers().entitlements().approve(
                        "providers/example-provider-public/entitlements/" + entitlementId, new ApproveEntitlementRequest()).execute();
                logger.info("Entitlement approved (id=" + entitlementId + "), response=" + empty.toPrettyString());
            }
            db.put(gcpAccount);
        }
    }

    /**
     * Handles pending cancellation, cancellation and suspension the same way: the plan is
     * cancelled, then the usage reporting id and plan are cleared before saving.
     */
    private void entitlementCanceledOrSuspended(GCPPubsubMessageData event) throws Exception
    {
        String entitlementId = event.entitlement.id;
        Entitlement entitlement = getEntitlement(entitlementId);
        if (isProduct(entitlement.getProduct()))
        {
            DBCore db = AppCoreServlet.getDB();
            // Get account from entitlement
            Account account = db.getCloudCommercePartnerProcurementService().providers().accounts().get(entitlement.getAccount()).execute();
            final String gcpAccountId = getAccountId(account);
            logger.info("Entitlement canceled or suspended, GCP account=" + gcpAccountId);
            // Fetch GCP account
            final GCPAccountEntity gcpAccount = db.getGCPAccount(gcpAccountId);

            // cancel
            db.cancelPlan(gcpAccount);

            gcpAccount.setUsageReportingId(null);
            gcpAccount.setPlan(null);
            db.put(gcpAccount);
        }
    }

    /**
     * Gets the entitlement with the given id.
     */
    private Entitlement getEntitlement(String entitlementId) throws IOException
    {
        String name = "providers/example-provider-public/entitlements/" + entitlementId;
        return AppCoreServlet.getDB().getCloudCommercePartnerProcurementService().providers().entitlements().get(name).execute();
    }

    /**
     * Extract account ID from the provided account.
     */
    private String getAccountId(Account account)
    {
        // A null account yields a null id instead of failing.
        if (account == null)
        {
            return null;
        }

        // The name field in Account has format: providers/{provider-id}/accounts/{account-id}
        // We need to extract the {account-id} from this name field.
        String name = account.getName();
        String[] namePaths = name.split("/");
        // Example: "providers/p/accounts/abc" splits into four parts, and the last, "abc", is
        // returned.
        return namePaths[namePaths.length - 1];
    }

    /**
     * Logs current procurement information.
     */
    private void logProcurement()
    {
        // Each list call sends a single request and logs whatever that response holds; a null list
        // is logged as none found.
        logger.info("Logging current procurement state");
        try
        {
            DBCore db = AppCoreServlet.getDB();
            List<Entitlement> entitlements =
                    db.getCloudCommercePartnerProcurementService().providers().entitlements().list("providers/example-provider-public").execute()
                            .getEntitlements();
            if (entitlements != null)
            {
                for (Entitlement entitlement : entitlements)
                {
                    logger.info("Entitlement retrieved: " + entitlement.toPrettyString());
                }
            }
            else
            {
                logger.info("No entitlements found");
            }

            List<Account> accounts =
                    db.getCloudCommercePartnerProcurementService().providers().accounts().list("providers/example-provider-public").execute()
                            .getAccounts();
            if (accounts != null)
            {
                for (Account account : accounts)
                {
                    logger.info("Account retrieved: " + account.toPrettyString());
                }
            }
            else
            {
                logger.info("No accounts found");
            }
        }
        catch (Exception e)
        {
            // Errors are only logged, so doGet still returns normally.
            logger.log(Level.SEVERE, "Failed to list entitlements / accounts", e);
        }
    }

    /**
     * Checks if the provided product matches products configured for this instance.
     */
    private boolean isProduct(String product)
    {
        // Exact, case-sensitive match against the trimmed-free entries split from the products
        // init parameter.
        if (products.contains(product))
        {
            logger.log(Level.INFO,
                    "Received entitlement for product=" + product + ". Matching product, process entitlement");
            return true;
        }
        else
        {
            logger.log(Level.INFO,
                    "Received entitlement for product=" + product + ". Different product, skip entitlement");
            return false;
        }
    }
}
