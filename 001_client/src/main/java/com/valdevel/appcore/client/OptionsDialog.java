package com.valdevel.appcore.client;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * A dialog whose buttons may contain arbitrary options.
 * 
 * Styling:
 * 
 * <ul>
 * <li>.fs-DialogBox - the dialog box
 * <li>.fs-DialogBox .fs-DialogContent - the dialog's content
 * <li>.fs-DialogBox .fs-DialogButtons - the dialog's buttons
 * <li>.fs-DialogBox .fs-DialogButtons button - a button
 * <li>.fs-DialogBox .fs-DialogButtons .fs-ButtonPrimary - the primary button
 * <li>.fs-DialogBox .fs-DialogButtons .fs-ButtonSecondary - any secondary button
 * <li>.fs-DialogBox .fs-DialogButtons .fs-ButtonDefault - the default button
 * <li>.fs-DialogBox .fs-GlassPanel - the panel shown when busy
 * </ul>
 * 
 */
public abstract class OptionsDialog extends DialogBox implements ActivityIndicator, ClickHandler, KeyUpHandler {
  protected PushButton[] buttons;
  protected String defaultOption;
  protected AbsolutePanel glassPanel;
  protected HorizontalPanel buttonPanel;
  private String[] options;
  private String[] labels;
  private VerticalPanel verticalPanel;
  private boolean buttonFocussed = false;
  private Image loadingImage;

  public OptionsDialog(String title, String[] options) {
    this(title, options, null);
  }

  /**
   * getContent() is called from this constructor, before subclass fields are assigned. Subclasses
   * create their content widget there and must not give that field an initializer, which would
   * overwrite it afterwards.
   */
  public OptionsDialog(String title, String[] options, String[] labels) {
    // Make background for menus popup
    setGlassEnabled(true);
    setStyleName("fs-DialogBox");
    setText(title);
    glassPanel = new AbsolutePanel();
    glassPanel.setStyleName("fs-GlassPanel");

    // The key-up handler on the whole panel lets Enter and Escape anywhere inside the dialog reach
    // onKeyUp.
    verticalPanel = new VerticalPanel() {
      {
        addDomHandler(OptionsDialog.this, KeyUpEvent.getType());
      }
    };
    verticalPanel.setWidth("100%");
    Widget content = getContent();
    content.addStyleName("fs-DialogContent");
    verticalPanel.add(content);
    verticalPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
    buttonPanel = new HorizontalPanel();
    // Must follow creation of buttonPanel, which setOptions clears and refills.
    setOptions(options, labels);
    buttonPanel.setStyleName("fs-DialogButtons");
    verticalPanel.add(buttonPanel);
    setWidget(verticalPanel);
  }

  public abstract Widget getContent();

  public PushButton[] getButtons() {
    return buttons;
  }

  @Override
  public void onBusy() {
    // Adds the glass panel only once; an index of -1 means it is not shown yet.
    if (verticalPanel.getWidgetIndex(glassPanel) == -1) {
      verticalPanel.add(glassPanel);
      Style glassStyle = glassPanel.getElement().getStyle();
      glassStyle.setPosition(Style.Position.ABSOLUTE);
      glassStyle.setTop(0, Style.Unit.PX);
      glassStyle.setBottom(0, Style.Unit.PX);
      glassStyle.setLeft(0, Style.Unit.PX);
      glassStyle.setRight(0, Style.Unit.PX);
    }
  }

  @Override
  public void onIdle() {
    verticalPanel.remove(glassPanel);
  }

  @Override
  public void show() {
    super.show();
    // Mark the body as showing a modal dialog
    getBody().addClassName("fs-Modal");

    // Options must not be empty: the default focus target is buttons[0].
    final Focusable elementToFocus = getElementToFocus();
    if (elementToFocus != null) {
      // Focus is set once after 300 ms; returning false stops the repeating command after its
      // first run.
      Scheduler.get().scheduleFixedDelay(new Scheduler.RepeatingCommand() {

        @Override
        public boolean execute() {
          elementToFocus.setFocus(true);
          return false;
        }
      }, 300);
    }
  }

  @Override
  public void hide() {
    super.hide();
    // Remove the modal marker from the body again
    getBody().removeClassName("fs-Modal");
  }

  /**
   * Each button shows labels[i] if present, else options[i], so labels may be shorter than
   * options.
   */
  public void setOptions(String[] options, String[] labels) {
    this.options = options;
    this.labels = labels;
    buttonPanel.clear();
    // the default is chosen anew from these options
    defaultOption = null;
    buttons = new PushButton[options.length];
    for (int i = 0; i < options.length; i++) {
      String label = options[i];
      if (labels != null && (labels.length > i)) {
        label = labels[i];
      }
      buttons[i] = new PushButton(label);
      buttons[i].addFocusHandler(new FocusHandler() {
        @Override
        public void onFocus(FocusEvent event) {
          buttonFocussed = true;
        }
      });
      buttons[i].addBlurHandler(new BlurHandler() {
        @Override
        public void onBlur(BlurEvent event) {
          buttonFocussed = false;
        }
      });

      // With one option, or for the second-to-last one, the button is secondary. Any other
      // all-uppercase label is primary and becomes the default. For {"DELETE", "Keep", "Cancel"},
      // DELETE is primary and default, Keep is secondary, and Cancel gets fs-ButtonDefault.
      if ((options.length == 1) || (i == options.length - 2)) {
        buttons[i].setStyleName("fs-ButtonSecondary");
      } else {
        if (label.toUpperCase().equals(label)) {
          buttons[i].setStyleName("fs-ButtonPrimary");
          defaultOption = options[i];
        } else {
          buttons[i].setStyleName("fs-ButtonDefault");
        }
      }
      // Without a primary button, Enter picks the first option.
      if (defaultOption == null) {
        defaultOption = options[0];
      }
      buttonPanel.add(buttons[i]);
      buttons[i].addClickHandler(this);
    }
  }

  @Override
  public void onClick(ClickEvent event) {
    hide();
    // The dialog is hidden before the callback, so the callback may open another dialog.
    onOptionSelected(getSelectedOption((PushButton) event.getSource()));
  }

  public void onKeyUp(KeyUpEvent event) {
    // escape pressed
    if (event.getNativeKeyCode() == KeyCodes.KEY_ESCAPE) {
      event.preventDefault();
      event.stopPropagation();
      hide();
      // Escape selects the last option listed
      onOptionSelected(options[options.length - 1]);
    }
    // return/enter pressed
    else if (!ignoreKeyEvents() && event.getNativeKeyCode() == KeyCodes.KEY_ENTER && !event.getNativeEvent().getShiftKey() && !buttonFocussed) {
      // Enter with Shift, while a button has focus, or while ignoreKeyEvents() is true is left
      // alone. A focused button handles its own click.
      event.preventDefault();
      event.stopPropagation();
      hide();
      onOptionSelected(defaultOption);
    }
  }

  /**
   * When loaded, add a loading image to the center of the glass panel.
   */
  @Override
  protected void onLoad() {
    // Added on the first load only. The glass panel is attached only when busy, so the image is
    // centred by its style rather than by the panel's size now.
    if (loadingImage == null) {
      loadingImage = new Image("/loading.gif");
      glassPanel.add(loadingImage, 0, 0);
      Style imageStyle = loadingImage.getElement().getStyle();
      imageStyle.setLeft(50, Style.Unit.PCT);
      imageStyle.setTop(50, Style.Unit.PCT);
      imageStyle.setMarginLeft(-8, Style.Unit.PX);
      imageStyle.setMarginTop(-8, Style.Unit.PX);
    }
  }

  protected void onOptionSelected(String option) {

  }

  protected Focusable getElementToFocus() {
    return buttons[0];
  }

  /**
   * Return true to disable Enter; Escape still selects the last option.
   */
  protected boolean ignoreKeyEvents() {
    return false;
  }

  /**
   * Maps a button's text back to its option by the first matching label, so duplicate labels
   * resolve to the first option. Text with no matching label is already the option.
   */
  protected String getSelectedOption(PushButton button) {
    String label = button.getText();
    if (labels != null) {
      for (int i = 0; i < labels.length; i++) {
        if (label.equals(labels[i])) {
          return options[i];
        }
      }
    }
    return label;
  }

  /**
   * Gets the body element.
   * 
   * @return the body element
   */
  public static native Element getBody()
  /*-{
    return $doc.body;
  }-*/;

}
