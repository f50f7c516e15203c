/*
 * Panel with one text box for a greeting setting. getSettings builds a new map each time with the
 * greeting key. setSettings shows an empty box when the map or its greeting entry is null.
 */
package com.valdevel.appcore.example.client;

import com.valdevel.appcore.client.SettingsDialog;
import com.valdevel.appcore.client.SettingsPanel;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;

import java.util.HashMap;
import java.util.Map;

/**
 * One setting, a greeting, kept with the account on the server.
 */
public class ExampleSettingsPanel extends Composite implements SettingsPanel {

  public static final String GREETING = "greeting";

  private final TextBox greeting = new TextBox();

  public ExampleSettingsPanel() {
    FlowPanel layout = new FlowPanel();
    layout.add(new Label("Greeting"));
    // The element id is the same string as GREETING but is set separately, so changing one leaves
    // the other as it is.
    greeting.getElement().setId("greeting");
    layout.add(greeting);
    initWidget(layout);
  }

  @Override
  public Map<String, String> getSettings() {
    Map<String, String> settings = new HashMap<String, String>();
    // The text is stored as typed; an empty box gives an empty string, not a missing key.
    settings.put(GREETING, greeting.getText());
    return settings;
  }

  @Override
  public void setSettings(Map<String, String> settings) {
    greeting.setText(settings == null || settings.get(GREETING) == null ? "" : settings.get(GREETING));
  }

  @Override
  public void setSettingsDialog(SettingsDialog settingsDialog) {
  }
}
