package com.valdevel.appcore.server;

import com.valdevel.appcore.server.email.EmailGatewayManager;
import com.valdevel.appcore.server.entities.AbstractEntity;
import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.server.entities.CounterEntity;
import com.valdevel.appcore.server.entities.GCPAccountEntity;
import com.valdevel.appcore.server.entities.LicenseEntity;
import com.valdevel.appcore.server.entities.SequenceEntity;
import com.valdevel.appcore.server.entities.SettingsEntity;
import com.valdevel.appcore.shared.License;
import com.valdevel.appcore.shared.LicenseState;
import com.valdevel.appcore.shared.Scope;
import com.valdevel.appcore.shared.event.LicenseStateChangedEvent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.directory.Directory;
import com.google.api.services.directory.model.Users;
import com.google.api.services.cloudcommerceprocurement.v1.CloudCommercePartnerProcurementService;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.servicecontrol.v1.ServiceControl;
import com.google.appengine.api.appidentity.AppIdentityServiceFactory;
import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.EntityNotFoundException;
import com.google.appengine.api.datastore.FetchOptions;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.mail.MailService;
import com.google.appengine.api.taskqueue.QueueFactory;
import com.google.appengine.api.taskqueue.TaskOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.i18n.MessageManager;

/**
 * The data layer on the App Engine Datastore: accounts, settings, licenses and their counted
 * properties (sharded sequences), GCP accounts, and the Google clients that act for them.
 */
public class DBCore implements ServerConstants {

  private static final Logger logger = Logger.getLogger(DBCore.class.getName());

  static final HttpTransport TRANSPORT = new NetHttpTransport();
  static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
  private static final String CLOUD_PLATFORM_SCOPE = "https://www.googleapis.com/auth/cloud-platform";

  public static final String LICENSE_PREFIX = "L:";
  public static final String GCP_MARKET = "gcp";

  private final DatastoreService datastore = DatastoreServiceFactory.getDatastoreService();

  public DatastoreService getDatastore() {
    return datastore;
  }

  /**
   * Does nothing for a null entity or an account read and left unchanged.
   */
  public void put(AbstractEntity abstractEntity) {
    if (abstractEntity == null || !abstractEntity.isDirty()) {
      return;
    }
    datastore.put(abstractEntity.getEntity());
  }

  public void delete(AbstractEntity abstractEntity) {
    datastore.delete(abstractEntity.getEntity().getKey());
  }

  private Entity get(String kind, String name) {
    try {
      return datastore.get(KeyFactory.createKey(kind, name));
    } catch (EntityNotFoundException e) {
      return null;
    }
  }

  /**
   * Null when there is no account with that address.
   */
  public AccountEntity getAccountByEmail(String email) {
    Entity entity = get(AccountEntity.KIND, email);
    return entity == null ? null : new AccountEntity(entity);
  }

  /**
   * A new, empty settings entity when the account has none yet.
   */
  public SettingsEntity getSettings(String email) {
    Entity entity = get(SettingsEntity.KIND, email);
    return new SettingsEntity(entity == null ? new Entity(SettingsEntity.KIND, email) : entity);
  }

  /**
   * Null when the licensee has no license.
   */
  public LicenseEntity getLicense(String licensee) {
    Entity entity = get(LicenseEntity.KIND, licensee);
    return entity == null ? null : new LicenseEntity(entity);
  }

  /**
   * The account's license. In a dedicated deployment the one license there is (a new one for the
   * account's domain if there is none); elsewhere the domain's license before the user's own, a
   * new trial when there is neither, and an expired license becomes the free plan.
   */
  public LicenseEntity getLicense(AccountEntity account) {
    String email = account.getEmail();
    String domain = account.getDomain();
    String deployment = AppCoreServlet.getParameterStringValue(DEPLOYMENT, PUBLIC_DEPLOYMENT);
    logger.log(Level.INFO, "Fetching license for user=" + email + ", domain=" + domain + ", deployment=" + deployment);
    if (deployment.equals(DEDICATED_DEPLOYMENT)) {
      for (Entity entity : datastore.prepare(new Query(LicenseEntity.KIND)).asIterable(FetchOptions.Builder.withLimit(1))) {
        return new LicenseEntity(entity);
      }
      if (domain == null) {
        logger.log(Level.SEVERE, "Dedicated deployment detected, but no domain set on account");
        return null;
      }
      LicenseEntity enterprise = new LicenseEntity(new Entity(LicenseEntity.KIND, domain));
      enterprise.setTrial(true);
      enterprise.setExpires(System.currentTimeMillis());
      put(enterprise);
      return enterprise;
    }
    LicenseEntity licenseEntity = domain == null ? null : getLicense(domain);
    if (licenseEntity == null) {
      licenseEntity = getLicense(email);
    }
    if (licenseEntity == null) {
      licenseEntity = new LicenseEntity(new Entity(LicenseEntity.KIND, email));
      licenseEntity.setTrial(true);
      licenseEntity.setEdition(TRIAL);
      GregorianCalendar calendar = new GregorianCalendar();
      calendar.add(Calendar.MONTH, 1);
      licenseEntity.setExpires(calendar.getTimeInMillis());
      put(licenseEntity);
    }
    if (licenseEntity.getExpires() > 0 && licenseEntity.getExpires() < System.currentTimeMillis()) {
      logger.log(Level.INFO, "License expired, converting to free plan");
      put(createFreeLicense(licenseEntity));
    }
    return licenseEntity;
  }

  /**
   * The free plan never expires.
   */
  public LicenseEntity createFreeLicense(LicenseEntity licenseEntity) {
    licenseEntity.setTrial(false);
    licenseEntity.setEdition(FREE);
    licenseEntity.setExpires(0L);
    return licenseEntity;
  }

  /**
   * The license with the count of each of its properties; a property never counted is 0.
   */
  public LicenseState getLicenseState(License license) {
    Map<String, Integer> state = new HashMap<String, Integer>();
    if (license.getProperties() != null) {
      for (String property : license.getProperties().keySet()) {
        Entity sequence = get(SequenceEntity.KIND, LICENSE_PREFIX + license.getLicensee() + ":" + property);
        state.put(property, sequence == null ? 0 : (int) getSequenceValue(new SequenceEntity(sequence)));
      }
    }
    return new LicenseState(state, license);
  }

  /**
   * The sum of the sequence's counters.
   */
  public long getSequenceValue(SequenceEntity sequence) {
    long value = 0;
    if (sequence.getCounters() != null) {
      for (Entity counter : datastore.get(sequence.getCounters()).values()) {
        value += new CounterEntity(counter).getValue();
      }
    }
    return value;
  }

  /**
   * Deletes the counters and then the sequence, so it starts again from 0.
   */
  public void resetSequence(SequenceEntity sequenceEntity) {
    List<Key> counters = sequenceEntity.getCounters();
    if (counters != null && !counters.isEmpty()) {
      datastore.delete(counters);
    }
    datastore.delete(sequenceEntity.getEntity().getKey());
  }

  /**
   * Stores the license and tells the licensee's browsers.
   */
  public void licenseChanged(LicenseEntity licenseEntity) {
    License license = licenseEntity.toLicense();
    put(licenseEntity);
    AppCoreServlet.getChannelManager().fireEvent(license.getLicensee(),
        new LicenseStateChangedEvent(new LicenseState(license)));
  }

  /**
   * Queues the document of that key to be sent to the account.
   */
  public void sendUltradoc(Locale locale, AccountEntity account, String key, Map<String, String> parameters,
      boolean cache) {
    TaskOptions task = TaskOptions.Builder.withUrl("/sendUltradoc").method(TaskOptions.Method.GET)
        .param("to", KeyFactory.keyToString(account.getEntity().getKey())).param("key", key)
        .param("locale", locale.getLanguage());
    if (parameters != null) {
      for (Map.Entry<String, String> parameter : parameters.entrySet()) {
        task.param(parameter.getKey(), parameter.getValue());
      }
    }
    if (cache) {
      task.param("cache", "true");
    }
    QueueFactory.getQueue("sendNewsletter").add(task);
  }

  /**
   * Sends the notification msg (its subject and body in the message file) through the account's
   * e-mail gateway to the given addresses, or to the account when none is given, and notes it on
   * the account.
   */
  public void sendNotification(Locale locale, AccountEntity account, String from, String cc, String bcc, String msg,
      String[] to) throws Exception {
    Object[] arguments = new Object[] { account.getEmail(), account.getDisplayName() };
    MailService.Message message = new MailService.Message();
    message.setSender(from);
    List<String> recipients = new ArrayList<String>();
    for (String address : to) {
      if (address != null) {
        recipients.add(address);
      }
    }
    message.setTo(recipients.isEmpty() ? Collections.singletonList(account.getEmail()) : recipients);
    if (cc != null) {
      message.setCc(cc);
    }
    if (bcc != null) {
      message.setBcc(bcc);
    }
    message.setSubject(MessageManager.getText(msg, "subject", arguments, locale));
    message.setTextBody(MessageManager.getText(msg, "body", arguments, locale).replace("\\n", "\n"));
    EmailGatewayManager.getEmailGateway().sendMail(locale, account, null, message);
    account.addNotification(msg);
  }

  public Gmail getGmail(AccountEntity account, Scope scope) throws Exception {
    return new Gmail.Builder(TRANSPORT, JSON_FACTORY, AppCoreServlet.getCredential(account, scope))
        .setRootUrl(AppCoreServlet.getParameterStringValue("gmailRootUrl", Gmail.DEFAULT_ROOT_URL))
        .setApplicationName(getApplicationName()).build();
  }

  /**
   * A new, pending one when the GCP account is not known yet.
   */
  public GCPAccountEntity getGCPAccount(String gcpAccountId) {
    Entity entity = get(GCPAccountEntity.KIND, gcpAccountId);
    return entity == null ? new GCPAccountEntity(gcpAccountId) : new GCPAccountEntity(entity);
  }

  /**
   * The number of users of the GCP account's domain, read from the directory with the account's
   * credentials.
   */
  public int getNumberOfSeats(GCPAccountEntity gcpAccount) throws Exception {
    Directory directory = new Directory.Builder(TRANSPORT, JSON_FACTORY, AppCoreServlet.getCredential(gcpAccount, null))
        .setRootUrl(AppCoreServlet.getParameterStringValue("directoryRootUrl", Directory.DEFAULT_ROOT_URL))
        .setApplicationName(getApplicationName()).build();
    int seats = 0;
    String pageToken = null;
    do {
      Users users = directory.users().list().setDomain(gcpAccount.getDomain()).setPageToken(pageToken).execute();
      if (users.getUsers() != null) {
        seats += users.getUsers().size();
      }
      pageToken = users.getNextPageToken();
    } while (pageToken != null);
    return seats;
  }

  /**
   * Licenses the plan to the GCP account's domain when it is domain-wide, else to its user.
   */
  public void approvePlan(GCPAccountEntity gcpAccount, String plan) {
    String licensee = getPlanLicensee(gcpAccount);
    if (licensee == null) {
      logger.log(Level.WARNING, "GCP account=" + gcpAccount.getId() + " is not connected, plan=" + plan + " not licensed");
      return;
    }
    gcpAccount.setLicensee(licensee);
    LicenseEntity license = new LicenseEntity(new Entity(LicenseEntity.KIND, licensee));
    license.setOwner(gcpAccount.getEmail());
    license.setEdition(plan);
    license.setExpires(0L);
    license.setTrial(false);
    license.setMarket(GCP_MARKET);
    license.setTimestamp(System.currentTimeMillis());
    licenseChanged(license);
  }

  /**
   * Whom the GCP account's plan licenses: its domain when it is domain-wide, else its user.
   */
  private static String getPlanLicensee(GCPAccountEntity gcpAccount) {
    return Boolean.TRUE.equals(gcpAccount.isDomainWideLicensee()) ? gcpAccount.getDomain() : gcpAccount.getEmail();
  }

  /**
   * The GCP account's licensee falls back to the free plan.
   */
  public void cancelPlan(GCPAccountEntity gcpAccount) {
    String licensee = gcpAccount.getLicensee() == null ? getPlanLicensee(gcpAccount) : gcpAccount.getLicensee();
    LicenseEntity license = licensee == null ? null : getLicense(licensee);
    if (license != null) {
      licenseChanged(createFreeLicense(license));
    }
  }

  public CloudCommercePartnerProcurementService getCloudCommercePartnerProcurementService() {
    return new CloudCommercePartnerProcurementService.Builder(TRANSPORT, JSON_FACTORY, appIdentity())
        .setRootUrl(AppCoreServlet.getParameterStringValue("procurementRootUrl",
            CloudCommercePartnerProcurementService.DEFAULT_ROOT_URL))
        .setApplicationName(getApplicationName()).build();
  }

  public ServiceControl getServiceControl() {
    return new ServiceControl.Builder(TRANSPORT, JSON_FACTORY, appIdentity())
        .setRootUrl(AppCoreServlet.getParameterStringValue("serviceControlRootUrl", ServiceControl.DEFAULT_ROOT_URL))
        .setApplicationName(getApplicationName()).build();
  }

  /**
   * Requests made as the application itself.
   */
  private HttpRequestInitializer appIdentity() {
    return request -> request.getHeaders().setAuthorization("Bearer " + AppIdentityServiceFactory
        .getAppIdentityService().getAccessToken(Collections.singletonList(CLOUD_PLATFORM_SCOPE)).getAccessToken());
  }

  private String getApplicationName() {
    return AppCoreServlet.getParameterStringValue(APPLICATION, "appcore");
  }
}
