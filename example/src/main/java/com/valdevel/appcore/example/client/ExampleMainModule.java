/*
 * Builds the signed-in page: a 40 px top bar and a 24 px task indicator at the bottom. The bar
 * holds the title and email, who else is present, the license panel and one button per library
 * dialog. initFromDictionary reads the Pusher key and cluster, and initApplication then hands them
 * to a CollaborationManager. Its presence listener keeps others, a map from session to display
 * name, and rewrites othersLabel after each change. Each button builds its dialog anew on every
 * click, passing email, the library messages and appCoreService.
 */
package com.valdevel.appcore.example.client;

import com.valdevel.appcore.client.BatchController;
import com.valdevel.appcore.client.HintDialog;
import com.valdevel.appcore.client.HintPopup;
import com.valdevel.appcore.client.MainModule;
import com.valdevel.appcore.client.PrivacyDialog;
import com.valdevel.appcore.client.ServerCallback;
import com.valdevel.appcore.client.SettingsDialog;
import com.valdevel.appcore.client.SettingsPanel;
import com.valdevel.appcore.client.TaskManager;
import com.valdevel.appcore.client.TermsOfServiceStep;
import com.valdevel.appcore.client.TextStep;
import com.valdevel.appcore.client.WizardDialog;
import com.valdevel.appcore.client.WizardStep;
import com.valdevel.appcore.client.collaboration.CollaborationListener;
import com.valdevel.appcore.client.collaboration.CollaborationManager;
import com.valdevel.appcore.client.collaboration.Collaborator;
import com.valdevel.appcore.shared.Report;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.Dictionary;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The main module: a title bar with the license toolbar and a button for each of the library's
 * dialogs.
 */
public class ExampleMainModule extends MainModule {

  /**
   * getSettingsPanel returns this one instance, and every SettingsDialog that the Settings button
   * opens gets the same instance.
   */
  private final ExampleSettingsPanel settings = new ExampleSettingsPanel();
  /** The display names of the other sessions on the application's presence channel, by session. */
  private final Map<String, String> others = new LinkedHashMap<String, String>();
  /**
   * createLayout puts this label in the bar and showOthers sets its text. It stays empty while
   * nobody else is present.
   */
  private final Label othersLabel = new Label();
  private String pusherKey;
  private String pusherCluster;

  @Override
  protected void initFromDictionary(Dictionary dictionary) {
    // initApplication uses these values, so they must be read first. GWT's Dictionary.get throws
    // MissingResourceException when the host page lacks a key.
    pusherKey = dictionary.get("pusherKey");
    pusherCluster = dictionary.get("pusherCluster");
  }

  /**
   * Listens to the account's private channel: the events the server pushes there reach this
   * module through the event bus. The application's presence channel tells who else is there.
   */
  @Override
  protected void initApplication() {
    CollaborationManager collaboration = new CollaborationManager(pusherKey, pusherCluster, new String[0],
        new String[] { email }, new String[] { application }, getAppCoreMessages(), getEventBus(), appCoreService);
    // The channel name is presence- followed by application, the same value passed in the last
    // array above.
    collaboration.addCollaborationListener("presence-" + application, new CollaborationListener() {
      @Override
      public void setCollaborators(Collaborator me, List<Collaborator> collaborators) {
        // A full list replaces the map, so sessions that left since the last update disappear from
        // the label.
        others.clear();
        for (Collaborator collaborator : collaborators) {
          // The map is keyed by session, so one person in two sessions is listed twice. A repeated
          // session overwrites its entry but keeps its place in the LinkedHashMap.
          others.put(collaborator.sessionId(), collaborator.displayName());
        }
        showOthers();
      }

      @Override
      public void addCollaborator(Collaborator collaborator) {
        others.put(collaborator.sessionId(), collaborator.displayName());
        showOthers();
      }

      @Override
      public void removeCollaborator(Collaborator collaborator) {
        // Removing a session that is not in the map changes nothing, but the label is still
        // rewritten.
        others.remove(collaborator.sessionId());
        showOthers();
      }
    });
  }

  private void showOthers() {
    // The names join in insertion order. Ann then Bob gives "Also here: Ann, Bob", and an empty
    // map gives an empty label.
    othersLabel.setText(others.isEmpty() ? "" : "Also here: " + String.join(", ", others.values()));
  }

  @Override
  protected SettingsPanel getSettingsPanel() {
    return settings;
  }

  @Override
  protected void createLayout(LayoutPanel layout, String domain, Widget licensePanel) {
    FlowPanel bar = new FlowPanel();
    bar.setStyleName("example-Bar");
    bar.add(new Label(title + " - " + email));
    bar.add(othersLabel);
    // When licensePanel is null the bar has no license toolbar, and the buttons follow directly.
    if (licensePanel != null) {
      bar.add(licensePanel);
    }
    bar.add(button("Settings", new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Each click builds a new dialog but hands it the shared settings panel.
        new SettingsDialog(email, settings, getAppCoreMessages(), getAppCoreResources(), appCoreService).center();
      }
    }));
    bar.add(button("Privacy", new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        new PrivacyDialog(email, logoutUrl, accountKeyConfig, getAppCoreMessages(), appCoreService).center();
      }
    }));
    bar.add(button("Hint", new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        new HintDialog(email, "welcome", "Welcome", "The buttons above open the library's dialogs.",
            getAppCoreMessages(), appCoreService) {
          @Override
          protected void onAcknowledged() {
            showMessage(NOTE_STYLE, "Hint acknowledged");
          }
        }.center();
      }
    }));
    bar.add(button("Hint popup", new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        final HintPopup popup = new HintPopup(HintPopup.Arrow.UP, "A hint beside a button.", 250);
        // The popup's left edge is the clicked button's left edge, and its top is 40 px, the
        // height given to the bar below, so it opens just under the bar.
        popup.setPopupPosition(((Widget) event.getSource()).getAbsoluteLeft(), 40);
        popup.show();
        // A one-shot timer hides the popup after 3000 ms. A second click within that time opens
        // another popup with its own timer.
        new Timer() {
          @Override
          public void run() {
            popup.hide();
          }
        }.schedule(3000);
      }
    }));
    bar.add(button("Wizard", new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        openWizard();
      }
    }));
    bar.add(button("Batch", new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Three string items with no shared data (Void, and null for it). execute fakes half a
        // second of work per item, then reports a Report with one INFO message through
        // BatchCallback.
        new BatchController<String, Void>("Batch", Arrays.asList("first", "second", "third"), null,
            getAppCoreMessages()) {
          @Override
          protected void execute(final String item, Void data) {
            // item is final so that the timer's run method can read it.
            new Timer() {
              @Override
              public void run() {
                Report report = new Report();
                report.getMessages().add(new Report.Message("Done with " + item, Report.Message.State.INFO));
                new BatchCallback().onSuccess(report);
              }
            }.schedule(500);
          }
        }.center();
      }
    }));
    layout.add(bar);
    // Pins the bar to the top at 40 px tall. The popup position above depends on this height.
    layout.setWidgetTopHeight(bar, 0, com.google.gwt.dom.client.Style.Unit.PX, 40,
        com.google.gwt.dom.client.Style.Unit.PX);
    Widget tasks = TaskManager.getTaskIndicator();
    layout.add(tasks);
    // Pins the task indicator to the bottom, 24 px tall.
    layout.setWidgetBottomHeight(tasks, 0, com.google.gwt.dom.client.Style.Unit.PX, 24,
        com.google.gwt.dom.client.Style.Unit.PX);
  }

  /**
   * A text step and the terms of service; done accepts them with the news chosen.
   */
  private void openWizard() {
    // terms is final so that onDone below can read the choices made on this step.
    final TermsOfServiceStep terms = new TermsOfServiceStep(new Image(getAppCoreResources().infoDialog()),
        "Please accept the terms of service.", "I accept the terms of service", "Send me news");
    WizardStep[] steps = new WizardStep[] {
        new TextStep(new Image(getAppCoreResources().application()), "Welcome to the example."), terms };
    new WizardDialog("Welcome", steps, "Back", "Next", "Done", "Cancel", getAppCoreResources().confirmDialog(),
        getAppCoreResources().editDialog(), 500, 300) {
      @Override
      protected void onDone() {
        // super.onDone runs before the acceptance is sent. The note appears only in the server
        // callback's success.
        super.onDone();
        appCoreService.acceptTOS(getAppCoreMessages().locale(), email, terms.isProductNews(), terms.isCompanyNews(),
            terms.isSupportNews(), new ServerCallback<Void>("Accepting the terms...") {
              @Override
              protected void success(Void result) {
                showMessage(NOTE_STYLE, "Terms accepted");
              }
            });
      }
    }.center();
  }

  private static Button button(String text, ClickHandler handler) {
    Button button = new Button(text, handler);
    // The id is the button text in lower case with spaces as dashes, so "Hint popup" becomes
    // hint-popup. Two buttons with the same text would get the same id.
    button.getElement().setId(text.toLowerCase().replace(' ', '-'));
    return button;
  }
}
