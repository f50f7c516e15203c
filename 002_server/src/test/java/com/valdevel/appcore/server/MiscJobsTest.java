/*
 * Covers three unrelated servlets: bulk deletion of one datastore kind, pushing a named event to a
 * channel through PusherStub, and drawing a fixed PNG. The PNG is checked for size and sample
 * pixel colours, then drawn 100 times at once from one servlet instance to show that concurrent
 * calls give byte-identical output.
 */
package com.valdevel.appcore.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;

import com.valdevel.appcore.stubs.PusherStub;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Query;
import com.google.apphosting.api.ApiProxy;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class MiscJobsTest extends ServerTestCase {

  @Test
  public void deleteDatastoreDeletesEveryEntityOfTheKind() throws Exception {
    // Three entities of the kind to delete plus one of another kind show that deletion stops at
    // the requested kind.
    for (int i = 0; i < 3; i++) {
      db.getDatastore().put(new Entity("Scratch"));
    }
    db.getDatastore().put(new Entity("Kept"));
    new DeleteDatastoreServlet().doPost(request("kind", "Scratch"), response());
    assertEquals(0, db.getDatastore().prepare(new Query("Scratch")).countEntities());
    assertEquals(1, db.getDatastore().prepare(new Query("Kept")).countEntities());
    // For three entities the job finishes in one call and leaves no follow-up task in the
    // deleteDatastore queue.
    assertTrue(tasks("deleteDatastore").isEmpty());
  }

  @Test
  public void fireEventPushesCloseBuyWizardToTheTopic() throws Exception {
    new FireEventServlet().doGet(request("event", "closeBuyWizard", "topic", "buyer@example.com"), response());
    // The topic becomes the channel "private-" followed by the topic, the event name is "events",
    // and the payload names the dialog-closing event class.
    assertEquals("private-buyer@example.com", PusherStub.triggered.get(0)[0]);
    assertEquals("events", PusherStub.triggered.get(0)[1]);
    assertTrue(PusherStub.triggered.get(0)[2].contains("CloseBuyLicenseDialogEvent"));
    // The response is kept in a variable so the 404 sent when "topic" is missing can be verified
    // on it.
    HttpServletResponse response = response();
    new FireEventServlet().doGet(request("event", "closeBuyWizard"), response);
    verify(response).sendError(404, "Parameters missing!");
  }

  @Test
  public void imageDrawsTheRectanglesIntoAPng() throws Exception {
    new ImageServlet().doGet(request(), response());
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
    assertEquals(200, image.getWidth());
    assertEquals(180, image.getHeight());
    // The mask 0xffffff drops the alpha byte from getRGB, so only the colour at each sample point
    // is compared.
    assertEquals(0x00ff00, image.getRGB(30, 30) & 0xffffff);
    assertEquals(0xff0000, image.getRGB(82, 82) & 0xffffff);
    assertEquals(0x000000, image.getRGB(150, 150) & 0xffffff);
  }

  @Test
  public void imagesDrawnAtTheSameTimeByOneServletComeOutWhole() throws Exception {
    new ImageServlet().doGet(request(), response());
    // The image drawn by a single call is the reference that every concurrent result must match
    // byte for byte.
    byte[] alone = bytes.toByteArray();
    ImageServlet servlet = new ImageServlet();
    ApiProxy.Environment environment = ApiProxy.getCurrentEnvironment();
    ExecutorService threads = Executors.newFixedThreadPool(4);
    List<Future<byte[]>> images = new ArrayList<Future<byte[]>>();
    for (int i = 0; i < 100; i++) {
      images.add(threads.submit(() -> {
        // App Engine's API environment is held per thread, so each pool thread installs the test
        // thread's environment before calling the servlet.
        ApiProxy.setEnvironmentForCurrentThread(environment);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // The static response overload gives each call its own streams, because the shared body
        // and bytes fields would be overwritten by concurrent response() calls.
        servlet.doGet(request(), response(new StringWriter(), image));
        return image.toByteArray();
      }));
    }
    // shutdown lets the pool finish the 100 queued calls and then end its threads; each get()
    // below waits for its call.
    threads.shutdown();
    for (Future<byte[]> image : images) {
      assertTrue(Arrays.equals(alone, image.get()));
    }
  }
}
