/*
 * Wizard step showing an image and scrollable HTML terms with two checkboxes, one for accepting
 * the terms and one for accepting emails. The wizard hands over its Next button in init; after
 * that, every checkbox change recomputes whether Next is enabled. Next is allowed only when terms
 * are accepted and, if acceptEmailsRequired is set, emails are accepted too. The three news
 * getters all report the single email checkbox.
 */
package com.valdevel.appcore.client;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

/**
 * Create a completely customizable terms of service step 
 * for the wizard.
 *
 */
public class TermsOfServiceStep extends Composite implements WizardStep {

  private PushButton nextButton;
  private CheckBox tosBox;
  private CheckBox emailBox;
  private boolean acceptEmailsRequired;
  /**
   * Shorter form that makes email acceptance required.
   */
  public TermsOfServiceStep(Image image, String html, String acceptTos, String acceptEmails) {
    this(image, html, acceptTos, acceptEmails, true);
  }
  public TermsOfServiceStep(Image image, String html, String acceptTos, String acceptEmails, boolean acceptEmailsRequired) {
    this.acceptEmailsRequired = acceptEmailsRequired;
    LayoutPanel wrapper = new LayoutPanel();
    VerticalPanel layout = new VerticalPanel();
    layout.add(new HTML(html));
    tosBox = new CheckBox(acceptTos);
    // enableNextButton uses the button stored by init, so the handler relies on init having run.
    tosBox.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
      public void onValueChange(ValueChangeEvent<Boolean> event) {
        enableNextButton();
      }
    });
    // setValue without a fire flag raises no change event, so this does not reach the handler
    // before init.
    tosBox.setValue(false);
    layout.add(tosBox);
    emailBox = new CheckBox(acceptEmails);
    emailBox.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
      public void onValueChange(ValueChangeEvent<Boolean> event) {
        enableNextButton();
      }
    });
    emailBox.setValue(false);
    layout.add(emailBox);
    layout.setStyleName("fs-WizardContent");
    wrapper.add(image);
    wrapper.add(new ScrollPanel(layout));
    initWidget(wrapper);
  }

  @Override
  public void init(PushButton previousButton, PushButton nextButton, PushButton cancelButton) {
    this.nextButton = nextButton;
    // Example: required and only terms ticked gives false; not required and only terms ticked
    // gives true.
    nextButton.setEnabled(tosBox.getValue() && (emailBox.getValue() || !acceptEmailsRequired));

  }


  @Override
  public void onPrevious() {}

  @Override
  public void onNext() {}

  @Override
  public void onActive() {}

  /**
   * All three news flags come from the same email checkbox.
   */
  public boolean isProductNews() {
    return emailBox.getValue();
  }

  public boolean isSupportNews() {
    return emailBox.getValue();
  }

  public boolean isCompanyNews() {
    return emailBox.getValue();
  }
  
  /**
   * Same rule as in init.
   */
  protected void enableNextButton() {
    nextButton.setEnabled(tosBox.getValue() && (emailBox.getValue() || !acceptEmailsRequired));
  }

}
