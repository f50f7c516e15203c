package com.valdevel.appcore.server.gcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdevel.appcore.server.ServerTestCase;
import com.valdevel.appcore.server.entities.GCPAccountEntity;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class GCPReportUsageServletTest extends ServerTestCase {

  private static final String SERVICE = "/v1/services/appcore.example.com";

  private void report() throws Exception {
    GCPAccountEntity gcpAccount = new GCPAccountEntity("A1");
    gcpAccount.setEmail("admin@corp.example.com");
    gcpAccount.setDomain("corp.example.com");
    gcpAccount.setDomainWide(true);
    gcpAccount.setLicensee("corp.example.com");
    gcpAccount.setPlan("pro");
    gcpAccount.setUsageReportingId("U1");
    gcpAccount.setOAuth2AccessToken("access");
    gcpAccount.setOAuth2ExpirationTime(System.currentTimeMillis() + 3600000);
    db.put(gcpAccount);
    license("corp.example.com", "pro", 0);
    answers.put("/admin/directory/v1/users",
        "{\"users\":[{\"primaryEmail\":\"a@corp.example.com\"},{\"primaryEmail\":\"b@corp.example.com\"}]}");
    GCPReportUsageServlet servlet = new GCPReportUsageServlet();
    servlet.init(config(Collections.singletonMap("gcpServiceName", "appcore.example.com")));
    servlet.doGet(request(), response());
  }

  @Test
  public void theSeatsOfTheDomainAreReported() throws Exception {
    report();
    assertEquals(1, calls("POST " + SERVICE + ":check").size());
    assertTrue(calls("GET /admin/directory/v1/users?domain=corp.example.com").size() == 1);
    List<String> reports = calls("POST " + SERVICE + ":report");
    assertEquals(1, reports.size());
    assertTrue(reports.get(0).contains("\"consumerId\":\"U1\""));
    assertTrue(reports.get(0).contains("\"metricName\":\"appcore.example.com/pro_user\""));
    assertTrue(reports.get(0).contains("\"int64Value\":\"2\""));
    assertEquals(1, calls("GET /usageLog?").size());
  }

  @Test
  public void aDisabledBillingCancelsThePlanInsteadOfReporting() throws Exception {
    answers.put(SERVICE + ":check", "{\"checkErrors\":[{\"code\":\"BILLING_DISABLED\"}]}");
    report();
    assertEquals(0, calls("POST " + SERVICE + ":report").size());
    assertEquals(FREE, db.getLicense("corp.example.com").getEdition());
  }
}
