/*
 * Builds a modal privacy settings dialog with sections for newsletter choices, a logging level, a
 * data request, account deletion and, when configured, an account key. The constructor fills a
 * FlexTable created by getContent, then asks the service for the current settings. Those settings
 * are applied asynchronously to the checkboxes, the log list and the key box. The request and
 * delete buttons open chains of confirm dialogs that end in a server call and a final notice. OK
 * sends the current values back through setPrivacySettings.
 */
package com.valdevel.appcore.client;

import com.valdevel.appcore.shared.AppCoreServiceAsync;
import com.valdevel.appcore.shared.PrivacySettings;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.Widget;

import java.util.logging.Level;

public class PrivacyDialog extends OkCancelDialog {

  private CheckBox companyNews;
  private CheckBox productNews;
  private CheckBox supportNews;
  private ListBox logLevels;
  private CopyPasteBox apiKeyBox;
  private FlexTable layout;
  private AppCoreServiceAsync service;
  private AppCoreMessages messages;
  private String actor;
  /**
   * Last known account key, from the loaded settings or a freshly generated key; it is null until
   * one arrives and is sent as is on submit.
   */
  private String accountKey;

  public PrivacyDialog(final String actor, final String logoutUrl, final String accountKeyConfig, final AppCoreMessages messages, AppCoreServiceAsync service) {
    super(messages.configurePrivacyTitle(), messages.ok(), messages.cancel());
    this.actor = actor;
    this.messages = messages;
    this.service = service;

    // layout is already built here because getContent assigns it during superclass construction.
    // The field must keep no initializer, since an initializer would run after the superclass
    // constructor and reset it to null. row grows after each row so the sections stack in order,
    // and most rows span all three columns.
    int row = 0;
    layout.setHTML(row, 0, messages.configureNewsletterTitle());
    layout.getFlexCellFormatter().setStyleName(row, 0, "fs-DialogPrompt");
    layout.getFlexCellFormatter().setColSpan(row++, 0, 3);
    layout.setHTML(row, 0, messages.configureNewsletterPrompt());
    layout.getFlexCellFormatter().setColSpan(row++, 0, 3);
    productNews = new CheckBox();
    supportNews = new CheckBox();
    companyNews = new CheckBox();
    // Checkbox rows put the box in a 30px first column and its label in a cell spanning the other
    // two columns.
    layout.getFlexCellFormatter().setWidth(row, 0, "30px");
    layout.setWidget(row, 0, productNews);
    layout.getFlexCellFormatter().setColSpan(row, 1, 2);
    layout.setHTML(row++, 1, messages.productNews());
    layout.setWidget(row, 0, supportNews);
    layout.getFlexCellFormatter().setColSpan(row, 1, 2);
    layout.setHTML(row++, 1, messages.supportNews());
    layout.setWidget(row, 0, companyNews);
    layout.getFlexCellFormatter().setColSpan(row, 1, 2);
    layout.setHTML(row++, 1, messages.companyNews());

    layout.setHTML(row, 0, messages.loggingTitle());
    layout.getFlexCellFormatter().setStyleName(row, 0, "fs-DialogPrompt");
    layout.getFlexCellFormatter().setColSpan(row++, 0, 3);
    layout.setHTML(row, 0, messages.loggingPrompt());
    layout.getFlexCellFormatter().setColSpan(row++, 0, 3);
    logLevels = new ListBox();
    logLevels.setStyleName("fs-DialogInput");
    // Each item's value is a java.util.logging level name, so the loaded setting can be matched by
    // value and the selected value sent back unchanged; the labels are only shown text.
    logLevels.addItem(messages.loggingNo(), Level.OFF.getName());
    logLevels.addItem(messages.loggingAll(), Level.FINE.getName());
    logLevels.addItem(messages.loggingWanrings(), Level.WARNING.getName());
    logLevels.addItem(messages.loggingErrors(), Level.SEVERE.getName());
    layout.setWidget(row, 0, logLevels);
    layout.getFlexCellFormatter().setColSpan(row++, 0, 3);

    // The reply arrives after the constructor has returned, so apiKeyBox is decided by then and
    // updateAccountKey can fill it.
    service.getPrivacySettings(messages.locale(), actor, new ServerCallback<PrivacySettings>(messages.loadSettingsTask()) {
      @Override
      public void success(PrivacySettings settings) {
        productNews.setValue(settings.isProductNews());
        companyNews.setValue(settings.isCompanyNews());
        supportNews.setValue(settings.isSupportNews());
        accountKey = settings.getAccountKey();
        updateAccountKey();
        String logLevel = settings.getLogLevel();
        // A missing level is treated as OFF, which selects the first item.
        if (logLevel == null) {
          logLevel = Level.OFF.getName();
        }
        // Selects the first item whose value equals the level name; with no match the selection
        // stays where it was.
        for (int i = 0; i < logLevels.getItemCount(); i++) {
          if (logLevels.getValue(i).equals(logLevel)) {
            logLevels.setSelectedIndex(i);
            break;
          }
        }
      }
    });

    layout.setHTML(row, 0, messages.requestDataPrompt());
    layout.getFlexCellFormatter().setStyleName(row, 0, "fs-DialogPrompt");
    layout.getFlexCellFormatter().setColSpan(row++, 0, 3);
    layout.setHTML(row, 0, messages.requestDataHelpText());
    layout.getFlexCellFormatter().setColSpan(row++, 0, 3);
    PushButton requestDataButton = new PushButton(messages.requestData());
    requestDataButton.setStyleName("fs-ButtonDefault");
    requestDataButton.addStyleName("fs-RequestDataButton");
    layout.setWidget(row, 0, requestDataButton);
    layout.getFlexCellFormatter().setColSpan(row++, 0, 3);

    requestDataButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Requesting data takes one confirmation, and only confirming calls the service. On
        // success a single-button notice is centred; it overrides no option handler, so its OK
        // only closes it.
        ConfirmDialog confirmRequestDataDialog = new ConfirmDialog(messages.requestDataTitle(), messages.confirmRequestData(), messages.requestData(),
            messages.cancel()) {
          @Override
          protected void onConfirmed() {
            service.requestData(messages.locale(), actor, new ServerCallback<Void>(messages.requestDataTask()) {
              @Override
              protected void success(Void result) {
                OptionsDialog okDialog = new OptionsDialog(messages.dataRequestedTitle(), new String[] { messages.ok() }) {
                  @Override
                  public Widget getContent() {
                    HTML layout = new HTML(messages.dataRequested());
                    layout.setStyleName("fs-DialogDefaultContent");
                    layout.setWidth("550px");
                    return layout;
                  }
                };
                okDialog.center();
              }
            });
          }
        };
        confirmRequestDataDialog.addStyleName("fs-WarningDialog");
        confirmRequestDataDialog.setWidth("550px");
        confirmRequestDataDialog.center();
      }
    });

    layout.setHTML(row, 0, messages.deleteAccountPrompt());
    layout.getFlexCellFormatter().setStyleName(row, 0, "fs-DialogPrompt");
    layout.getFlexCellFormatter().setColSpan(row++, 0, 3);
    layout.setHTML(row, 0, messages.deleteAccountHelpText());
    layout.getFlexCellFormatter().setColSpan(row++, 0, 3);
    PushButton deleteAccountButton = new PushButton(messages.deleteAccount());
    deleteAccountButton.setStyleName("fs-ButtonPrimary");
    deleteAccountButton.addStyleName("fs-DeleteAccountButton");
    layout.setWidget(row, 0, deleteAccountButton);
    layout.getFlexCellFormatter().setColSpan(row++, 0, 3);
    deleteAccountButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        ConfirmDialog confirmDeleteAccount = new ConfirmDialog(messages.deleteAccountTitle(), messages.confirmDeleteAccount(), messages.deleteAccount(),
            messages.cancel()) {
          @Override
          protected void onConfirmed() {
            // Deletion asks twice: the second dialog is only created from the first one's
            // onConfirmed, and the server call only from the second's.
            ConfirmDialog confirmReallyDeleteAccount = new ConfirmDialog(messages.reallyDeleteAccountTitle(), messages.confirmReallyDeleteAccount(),
                messages.yesReallySure(), messages.cancel()) {
              @Override
              protected void onConfirmed() {
                service.deleteAccount(messages.locale(), actor, new ServerCallback<Void>(messages.deleteAccountTask()) {
                  @Override
                  protected void success(Void result) {
                    OptionsDialog okDialog = new OptionsDialog(messages.accountDeletedTitle(), new String[] { messages.goodBye() }) {
                      @Override
                      protected void onOptionSelected(String option) {
                        // Any choice here, by click or Escape, reaches onOptionSelected and
                        // navigates to the logout URL.
                        Window.Location.assign(logoutUrl);
                      }

                      @Override
                      public Widget getContent() {
                        HTML layout = new HTML(messages.accountDeleted());
                        layout.setStyleName("fs-DialogDefaultContent");
                        layout.setWidth("550px");
                        return layout;
                      }
                    };
                    okDialog.center();
                  }
                });
              }
            };
            confirmReallyDeleteAccount.addStyleName("fs-ErrorDialog");
            confirmReallyDeleteAccount.setWidth("550px");
            confirmReallyDeleteAccount.center();
          }
        };
        confirmDeleteAccount.addStyleName("fs-WarningDialog");
        confirmDeleteAccount.setWidth("550px");
        confirmDeleteAccount.center();
      }
    });
    // The key section is built only when an account key configuration is given; otherwise
    // apiKeyBox stays null and updateAccountKey does nothing.
    apiKeyBox = null;
    if (accountKeyConfig != null && !accountKeyConfig.isEmpty()) {
      layout.getFlexCellFormatter().setColSpan(row, 0, 3);
      layout.setHTML(row, 0, messages.accountKeyPrompt());
      layout.getFlexCellFormatter().setStyleName(row++, 0, "fs-DialogPrompt");
      layout.setHTML(row, 0, messages.generateAccountKeyPrompt());
      layout.getFlexCellFormatter().setColSpan(row++, 0, 3);
      apiKeyBox = new CopyPasteBox(null);
      apiKeyBox.setWidth("100%");
      apiKeyBox.addStyleName("fsu-APIBox");
      layout.setWidget(row, 0, apiKeyBox);
      // The key box spans the first two columns, so the generate button added at cell index 1
      // lands in the third column.
      layout.getFlexCellFormatter().setColSpan(row, 0, 2);

      PushButton generateKey = new PushButton(messages.generateAccountKey());
      generateKey.setStyleName("fs-ButtonPrimary");
      generateKey.addStyleName("fsu-APIButton");
      generateKey.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          generateAccountKey(accountKeyConfig);
        }
      });
      layout.getFlexCellFormatter().setWidth(row, 1, "30px");
      layout.setWidget(row++, 1, generateKey);

      // Clears the box now; the settings callback fills it once the stored key arrives.
      updateAccountKey();
    }
  }

  /**
   * Asks the service for a new key built from the given configuration. On success the returned key
   * replaces accountKey, is shown in the box, and is what onSubmit sends.
   */
  private void generateAccountKey(String accountKeyConfig) {
    service.generateAccountKey(messages.locale(), actor, accountKeyConfig, new ServerCallback<String>(messages.generateAccountKeyTask()) {
      @Override
      protected void success(String publicKey) {
        accountKey = publicKey;
        updateAccountKey();
      }
    });
  }

  /**
   * Writes accountKey into the box, or an empty string when there is none; does nothing when the
   * key section was not built.
   */
  private void updateAccountKey() {
    if (apiKeyBox != null) {
      if (accountKey != null) {
        apiKeyBox.setText(accountKey);
      } else {
        apiKeyBox.setText("");
      }
    }
  }

  @Override
  public Widget getContent() {
    // Creates the table the constructor fills; assigning the field here is what makes layout
    // usable in the constructor body.
    layout = new FlexTable();
    layout.setCellPadding(0);
    layout.setCellSpacing(0);
    layout.setStyleName("fs-DialogDefaultContent");
    layout.setWidth("700px");
    return layout;
  }

  @Override
  protected void onSubmit() {
    // Sends the current checkbox states, the selected level name and accountKey, which can be null
    // if settings never loaded and no key was generated. The callback only tracks the save task
    // and adds no success handling.
    service.setPrivacySettings(messages.locale(), actor, new PrivacySettings(productNews.getValue(), companyNews.getValue(), supportNews.getValue(),
        logLevels.getSelectedValue(), accountKey), new ServerCallback<Void>(messages.saveSettingsTask()));
  }
}
