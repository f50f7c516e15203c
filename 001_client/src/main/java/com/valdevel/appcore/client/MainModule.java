/*
 * Bootstraps the client application: it reads startup values from the host page's "user"
 * dictionary, builds the license toolbar, loads settings, and only then hands control to the
 * overridable initApplication hook. License data arrives either from a getLicenseState call or
 * from CollaborationEvents on the shared event bus; both paths go through updateLicenseState or
 * updateLicensePanel. The license and state fields are shared by the market button, the license
 * text and the event handler. Status messages are stacked popups whose vertical position is
 * derived from the popups list, so showMessage and hidePopup must keep that list in step with what
 * is on screen.
 */
package com.valdevel.appcore.client;

import com.valdevel.appcore.client.event.CollaborationEvent;
import com.valdevel.appcore.shared.AppCoreService;
import com.valdevel.appcore.shared.AppCoreServiceAsync;
import com.valdevel.appcore.shared.License;
import com.valdevel.appcore.shared.LicenseState;
import com.valdevel.appcore.shared.event.CloseBuyLicenseDialogEvent;
import com.valdevel.appcore.shared.event.LicenseStateChangedEvent;
import com.valdevel.appcore.shared.event.LicenseStatePropertyChangedEvent;
import com.valdevel.appcore.shared.event.TaskEvent;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.SimpleEventBus;
import com.google.gwt.http.client.URL;
import com.google.gwt.i18n.client.Dictionary;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.RootLayoutPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.logging.Logger;

public class MainModule implements AppModule, ClientConstants, CollaborationEvent.Handler {

    private static final Logger logger = Logger.getLogger(MainModule.class.getName());

    /**
     * Milliseconds before a NOTE_STYLE message hides itself; other styles stay until their close
     * link is clicked.
     */
    private final static int POPUP_TIMEOUT = 5000;

    public AppCoreServiceAsync appCoreService;

    /**
     * Static so it can be read without a module instance; it is filled from the dictionary in
     * onModuleLoaded.
     */
    public static String accountKeyConfig = "";
    private AppCoreMessages messages;
    private AppCoreResources resources;
    private EventBus eventBus;

    protected String helpUrl = "http://www.vendor.example";
    protected String bugsEmail = "mailto:bugs@vendor.example";
    protected String marketUrl = "https://market.vendor.example";
    protected String email = null;
    protected String domain = null;
    protected String title = "";
    protected String captchaToken = "";
    protected String captchaUrl = "";
    protected String application = "";
    protected String newsUrl = "";
    protected String logoutUrl = null;
    protected boolean admin = false;
    protected boolean freeVersionDisabled = false;
    protected boolean isEmbedded = false;
    protected boolean maxAccountsExceeded = false;
    protected boolean tosAccepted = false;
    protected boolean updateAvailable;

    protected Dictionary startupParameters = null;
    protected LayoutPanel layout = new LayoutPanel();
    protected LayoutPanel loginPanelContainer =
            new LayoutPanel();
    protected Widget emptyPanel = null;

    protected Image logoImage = null;
    protected HintPopup hintPopup = null;
    protected HorizontalPanel licenseToolbar;
    protected HTML licensePanel = null;

    protected String message = "";
    protected String version = "";

    protected SettingsPanel settingsPanel;

    /**
     * Top offset in pixels of the first message popup; each further popup sits 30 pixels lower.
     */
    protected int MESSAGE_OFFSET = 32;
    /**
     * On-screen message popups in display order; a popup's index decides its vertical position.
     */
    protected List<PopupPanel> popups = new ArrayList< PopupPanel>();

    protected License license;
    /**
     * License state counters keyed by property name; null until a LicenseState carrying a state
     * map arrives.
     */
    protected Map<String, Integer> state;

    public MainModule() {
        appCoreService = GWT.create(AppCoreService.class);
    }

    protected ClickHandler buyLicenseHandler = new ClickHandler() {
        public void onClick(ClickEvent event) {
            openMarket();
        }
    };

    /**
     * Google Cloud Marketplace licenses open that marketplace in a new window. Any other license
     * opens the vendor market in a 700x600 popup, with the application name lowercased and the
     * domain and account passed as query values. The values are appended as they are, without URL
     * encoding. Requires license to be set, which happens only after updateLicense or a license
     * event.
     */
    public void openMarket() {
        if (license.getMarket() != null && license.getMarket().equals("gcp")) {
            Window.open(getGCPMarketplaceUrl(license), "GCP Marketplace", null);
        } else {
            openPopup(marketUrl + "?" +
                    PARAMETER_SKIP_SPLASHSCREEN + "=true&" +
                    IS_EMBEDDED + "=true&" +
                    APPLICATION + "=" + application.toLowerCase() + "&" +
                    PRESELECTED_DOMAIN + "=" + domain + "&" +
                    ACCOUNT + "=" + email, "Market", 700, 600);
        }
    }

    /**
     * Opens a window without a menu bar, storing it in a page-level popup variable so closePopup
     * can close it later.
     */
    public static native void openPopup(String url, String name,
            int width, int height) /*-{

        var options = "menubar=no,height=" + height;
        options += ",width=" + width;

        popup = $wnd.open(url, name, options);
        popup.focus();
    }-*/;

    /**
     * Closes the window last opened by openPopup, if there is one; it runs when a
     * CloseBuyLicenseDialogEvent arrives.
     */
    public static native void closePopup() /*-{
        if (popup != null) {
            popup.close()
        }
    }-*/;

    public AppCoreMessages getAppCoreMessages() {
        return messages;
    }

    public AppCoreResources getAppCoreResources() {
        return resources;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public boolean isFreeVersionDisabled()
    {
        return freeVersionDisabled;
    }

    /**
     * The failure handler is installed first so that the service calls made below report errors
     * through it.
     */
    public void onModuleLoaded() {
        // set our custom failure handler
        ServerCallback.setFailureHandler(new MainFailureHandler(this));

        eventBus = new SimpleEventBus();
        // Messages must exist before the dictionary is read, because the error path calls
        // showMessage, which needs messages.close().
        messages = createMessages();
        resources = createResources();
        // Dictionary.get throws MissingResourceException for an absent key, so reading stops at
        // the first missing value. The fields after it keep their defaults, initFromDictionary is
        // skipped, and the error is shown as a popup instead of failing the load.
        try {
            Dictionary dictionary = Dictionary.getDictionary("user");
            message = dictionary.get(MESSAGE);
            admin = Boolean.valueOf(dictionary.get(IS_ADMIN));
            email = dictionary.get(EMAIL);
            domain = dictionary.get(DOMAIN);
            logoutUrl = dictionary.get(LOGOUT_URL);
            title = dictionary.get(TITLE);
            application = dictionary.get(APPLICATION);
            helpUrl = dictionary.get(HELP_URL);
            marketUrl = dictionary.get(MARKET_URL);
            tosAccepted = Boolean.valueOf(dictionary.get(TOS_ACCEPTED));
            newsUrl = dictionary.get(NEWS_URL);
            accountKeyConfig = dictionary.get(ACCOUNT_KEY_CONFIG);
            version = dictionary.get(VERSION);
            updateAvailable = Boolean.valueOf(dictionary.get(UPDATE_AVAILABLE));
            initFromDictionary(dictionary);
        } catch (MissingResourceException e) {
            showMessage(ERROR_STYLE, "Missing shared parameter: " + e.getMessage());
        }

        licensePanel = new HTML();
        licenseToolbar = null;
         // The toolbar stays null when licensing is disabled; createLayout receives that null.
         if ( isLicenseEnabled() ) {
            licenseToolbar = new HorizontalPanel();
            licenseToolbar.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
            
            PushButton marketButton = new PushButton();
            marketButton.setHTML(SHOPPING_CART_ICON);
            marketButton.setStyleName("fs-ShoppingCart");
            
            licenseToolbar.add(marketButton);
            licenseToolbar.add(licensePanel);
            licensePanel.setWordWrap(false);
            licenseToolbar.setStyleName("fs-LicensePanel");

            // Both the cart button and the license text open the market when clicked.
            if ( licensePanel != null ) {
                marketButton.addClickHandler(buyLicenseHandler);
                licensePanel.addClickHandler(buyLicenseHandler);
            }


            // Fetched asynchronously, so the license text fills in after the layout is built.
            updateLicense();
        }

        settingsPanel = getSettingsPanel();

        // Registers for license and dialog events before any server traffic can produce them.
        eventBus.addHandler(CollaborationEvent.TYPE, this);

        RootLayoutPanel rootPanel = RootLayoutPanel.get();
        rootPanel.clear();
        rootPanel.add(layout);

        createLayout(layout, domain, licenseToolbar);


        // initApplication runs only after the settings call finishes, whether it succeeds or
        // fails, so subclasses can rely on settings already being applied when they are available.
        if (settingsPanel != null) {
            appCoreService.getSettings(messages.locale(), email, new ServerCallback<Map<String, String>>(messages.loadSettingsTask()) {
                @Override
                protected void failure(Throwable caught) {
                    initApplication();
                }

                @Override
                protected void success(Map<String, String> settings) {
                    settingsPanel.setSettings(settings);
                    initApplication();
                }
            });

        } else {
            initApplication();
        }

        // A startup message from the dictionary is shown last, above the finished layout.
        if (message.length() > 0) {
            showMessage(MESSAGE_STYLE, message);
        }
    }

    protected boolean isLicenseEnabled() {
        return true;
    }

    protected void updateLicense() {
        appCoreService.getLicenseState(messages.locale(), email, new ServerCallback<LicenseState>(messages.loadSettingsTask()) {
            @Override
            protected void success(LicenseState licenseState) {
                updateLicenseState(licenseState);
            }
        });
    }

    /**
     * A null license or state in the update keeps the previous value rather than clearing it; the
     * panel is redrawn either way.
     */
    protected void updateLicenseState(LicenseState licenseState) {
        if (licenseState.getLicense() != null) {
            license = licenseState.getLicense();
        }
        if (licenseState.getState() != null) {
            state = licenseState.getState();
        }
        updateLicensePanel();
    }

    protected void initFromDictionary(Dictionary dictionary) throws MissingResourceException {
        /* TO BE OVERRIDDEN IF NECESSARY */
    }

    protected SettingsPanel getSettingsPanel() {
        return null;
    }

    /**
     * Shows a status popup centered horizontally. NOTE_STYLE popups get no close link and hide
     * after POPUP_TIMEOUT; every other style gets a close link and stays until it is clicked.
     */
    public void showMessage(final String style, String message) {
        final PopupPanel popup = new PopupPanel(false, false);

        HorizontalPanel hp = new HorizontalPanel();
        hp.add(new HTML(message + "&nbsp;", false));
        hp.setSpacing(4);
        if (!style.equals(NOTE_STYLE)) {
            Anchor anchor = new Anchor(messages.close());
            anchor.addStyleName("bold");
            anchor.addClickHandler(new ClickHandler() {
                public void onClick(ClickEvent event) {
                    hidePopup(popup);
                }
            });
            hp.add(anchor);
        }
        popup.add(hp);

        popup.setStyleName(style);
        popup.setPopupPositionAndShow(new PopupPanel.PositionCallback() {

            // Runs before the popup is added to popups, so its row equals the current count. With
            // two popups already showing, y = 32 + 2 * 30 = 92.
            public void setPosition(int offsetWidth, int offsetHeight) {
                popup.setPopupPosition(
                        Window.getClientWidth() / 2 - offsetWidth / 2,
                        MESSAGE_OFFSET + popups.size() * 30);

                if (style.equals(NOTE_STYLE)) {
                    Timer timer = new Timer() {
                        public void run() {
                            hidePopup(popup);
                        }
                    };
                    timer.schedule(POPUP_TIMEOUT);
                }
            }
        });

        popups.add(popup);
    }

    /**
     * Removes the popup and moves every later popup up one row. Hiding the first of three (rows
     * 32, 62, 92) moves the other two to 32 and 62. The index is decremented after removal so the
     * next entry is not skipped. A popup that is not in the list is left showing.
     */
    protected void hidePopup(PopupPanel popup) {
        boolean found = false;
        for (int i = 0; i < popups.size(); i++) {
            PopupPanel pp = popups.get(i);
            if (found) {
                pp.setPopupPosition(pp.getPopupLeft(),
                        MESSAGE_OFFSET + i * 30);
            }
            if (pp == popup) {
                found = true;
                popup.hide();
                popups.remove(i);
                i--;
            }
        }
    }

    /**
     * Joins the addresses with ", " and opens a compose window, putting them in the bcc field when
     * bcc is true and in the to field otherwise.
     */
    public void sendEmail(List<String> emailAddresses, boolean bcc) {
        StringBuffer emailBuffer = new StringBuffer();
        boolean first = true;
        for (String emailAddress : emailAddresses) {
            if (first == false) {
                emailBuffer.append(", ");
            }
            first = false;
            emailBuffer.append(emailAddress);
        }

        if (bcc) {
            Window.open(createMailURL("", domain, "", "", emailBuffer.toString(), "", ""), "mail", null);
        } else {
            Window.open(createMailURL("", domain, emailBuffer.toString(), "", "", "", ""), "mail", null);
        }
    }

    /**
     * gmail.com and googlemail.com use the consumer Gmail compose URL; any other domain uses the
     * hosted-domain path /a/<domain>/. Only subject and body are URL-encoded; the address lists
     * are inserted as given. domain must not be null.
     */
    public String createMailURL(String from, String domain, String to, String cc, String bcc, String subject, String body) {
        String mailUrl = "";
        if (domain.equals("gmail.com") || domain.equals("googlemail.com")) {
            mailUrl = "https://mail.google.com/mail?view=cm&fs=1&tf=1&to=" + to + "&cc=" + cc + "&bcc=" + bcc +
                    "&su=" + URL.encode(subject) + "&body=" + URL.encode(body);
        } else {
            mailUrl = "https://mail.google.com/a/" + domain + "/mail?view=cm&fs=1&tf=1&to=" + to + "&cc=" + cc + "&bcc=" + bcc +
                    "&su=" + URL.encode(subject) + "&body=" + URL.encode(body);
        }
        return mailUrl;
    }

    public Anchor createMailLink(String text, String from, String domain, String to, String cc, String bcc, String subject, String body) {
        return new Anchor(text, createMailURL(from, domain, to, cc, bcc, subject, body), "mail");
    }

    /**
     * A full LicenseStateChangedEvent replaces the license data. A single-property change updates
     * the state map only when one is loaded, but the panel is redrawn in both cases.
     */
    public void onCollaborationEvent(CollaborationEvent event) {
        TaskEvent taskEvent = event.getEvent();
        if (taskEvent instanceof LicenseStateChangedEvent) {
            LicenseState licenseState = ((LicenseStateChangedEvent) taskEvent).getLicenseState();
            updateLicenseState(licenseState);
        } else if (taskEvent instanceof LicenseStatePropertyChangedEvent) {
            String property = ((LicenseStatePropertyChangedEvent) taskEvent).getProperty();
            int value = ((LicenseStatePropertyChangedEvent) taskEvent).getValue();
            if (state != null) {
                state.put(property, value);
            }
            updateLicensePanel();
        } else if (taskEvent instanceof CloseBuyLicenseDialogEvent) {
            closePopup();
        }
    }

    protected void initApplication() {
        /* TO BE OVERRIDDEN IF NECESSARY */
    }

    protected void initWidgets() {
        /* TO BE OVERRIDDEN IF NECESSARY */
    }

    protected String getApplicationName() {
        return "";
    }

    protected String createBugreportBody()
    {
        return messages.bugreportBody(Window.Navigator.getUserAgent());
    }

    protected void createLayout(LayoutPanel layout, String domain, Widget licensePanel) {
    }

    /**
     * The text is the edition info, then an update notice if one is available, then a date notice.
     * An expiry time in the past produces the expired message. A positive expiry time in the
     * future produces the cancelled message. An expiry of zero or less adds no date notice.
     * Requires license to be set.
     */
    protected void updateLicensePanel() {
        long expires = license.getExpires();
        StringBuilder licenseBuilder = new StringBuilder();
        licenseBuilder.append(getEditionInfo());
        if (updateAvailable)
        {
            licenseBuilder.append(" " + messages.updateAvailable() );
        }
        if (expires > 0 && expires < System.currentTimeMillis()) {
            licenseBuilder.append(" " + messages.licenseExpired(new Date(expires)));
        } else if ( expires > 0 ) {
            licenseBuilder.append(" " + messages.licenseCancelled(new Date(expires)));
        }
        licensePanel.setHTML(licenseBuilder.toString());
    }

    protected String getEditionInfo()
    {
        return license.getService();
    }

    protected AppCoreMessages createMessages() {
        return GWT.create(AppCoreMessages.class);
    }

    protected AppCoreResources createResources() {
        return GWT.create(AppCoreResources.class);
    }

    protected String getGCPMarketplaceUrl(License license) {
        return "https://console.cloud.google.com/marketplace";
    }
}
