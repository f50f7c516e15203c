/*
 * Wizard step showing an image and scrollable HTML content in a LayoutPanel. Its lifecycle hooks
 * do nothing, so it leaves the wizard's buttons as they are.
 */
package com.valdevel.appcore.client;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * A plain text step for a wizard.
 */
public class TextStep extends Composite implements WizardStep {

  public TextStep(Image image, String html) {
    // createContent runs inside the constructor, so an override in a subclass runs before that
    // subclass's own fields are set.
    Widget content = createContent(html);
    LayoutPanel wrapper = new LayoutPanel();
    wrapper.add(image);
    wrapper.add(content);
    initWidget(wrapper);
  }

  /**
   * Wraps the HTML in a ScrollPanel so long text scrolls inside the step.
   */
  protected Widget createContent(String html) {
    HTML content = new HTML(html);
    content.setStyleName("fs-WizardContent");
    return new ScrollPanel(content);
  }

  @Override
  public void init(PushButton previousButton, PushButton nextButton,
      PushButton cancelButton) {
  }

  @Override
  public void onPrevious() {
  }

  @Override
  public void onNext() {
  }

  @Override
  public void onActive() {
  }

}
