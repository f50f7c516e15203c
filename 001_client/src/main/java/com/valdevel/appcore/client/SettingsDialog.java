/*
 * Shows a caller-supplied SettingsPanel in an OK/Cancel dialog and saves the panel's settings
 * through the service when OK is pressed.
 */
package com.valdevel.appcore.client;

import com.valdevel.appcore.shared.AppCoreServiceAsync;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.Map;

public class SettingsDialog extends OkCancelDialog {

  private final SettingsPanel settingsPanel;
  private final String email;
  private final AppCoreMessages messages;
  private final AppCoreServiceAsync service;
  private VerticalPanel layout;

  public SettingsDialog(final String email, SettingsPanel settingsPanel, final AppCoreMessages messages, final AppCoreResources resources, final AppCoreServiceAsync service) {
    super(messages.settings(), messages.ok(), messages.cancel());
    this.email = email;
    this.settingsPanel = settingsPanel;
    this.messages = messages;
    this.service = service;

    // The panel must also be a Widget or this cast throws; after that it gets a reference back to
    // this dialog.
    layout.add((Widget) settingsPanel);
    settingsPanel.setSettingsDialog(this);
  }

  @Override
  public Widget getContent() {
    layout = new VerticalPanel();
    return layout;
  }
  
  @Override
  protected void onCancel() {
    
  }

  @Override
  protected void onSubmit() {
    // The map read here is the one sent and, after a successful save, handed back to the panel, so
    // later edits to it would change both.
    final Map<String, String> settings = settingsPanel.getSettings();
    service
        .setSettings(messages.locale(), email, settings,
            new ServerCallback<Void>(messages.saveSettingsTask()) {
              @Override
              protected void success(Void result) {
                settingsPanel.setSettings(settings);
              }
            });
  }
}
