/*
 * Builds a login landing page and keeps its scroll-driven effects in sync. The constructor gets
 * messages and resources from overridable factories, then builds the content panel. It reads the
 * host page's "user" dictionary, lets subclasses initialise from it and fill the content, and
 * installs a scroll listener. onModuleLoaded swaps the page body for that panel, and attaching it
 * triggers init. From then on each scroll pins or releases the optional toolbar and plays or stops
 * each registered animation depending on visibility. The inner Menu builds the header, with a
 * logo, title, external links and an optional getting-started video link plus a login form.
 */
package com.valdevel.appcore.client;

import com.valdevel.appcore.client.grid.Animation;
import com.valdevel.appcore.client.grid.FixedToolbar;
import com.valdevel.appcore.shared.SharedConstants;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Dictionary;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.FormPanel;
import com.google.gwt.user.client.ui.Frame;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;

public abstract class LoginModule implements AppModule, SharedConstants {

    /**
     * Assigned from createResources() in the constructor, after messages.
     */
    protected LoginResources resources;

    /**
     * Assigned first in the constructor so that Menu instances built during populateContent() can
     * read their labels.
     */
    protected LoginMessages messages;

    /**
     * Subclasses register animations here; every scroll and the initial init() re-check each one
     * against the viewport.
     */
    protected List<Animation> animations = new ArrayList<Animation>();

    /**
     * Stays null unless a subclass sets it, and then checkFixedElements() does nothing.
     */
    protected FixedToolbar fixedToolbar;

    protected FlowPanel content;

    /**
     * Non-null exactly while the toolbar is in its fixed state, so it also serves as the state
     * flag that makes onStateChanged fire once per transition.
     */
    protected HandlerRegistration resizeHandler;

    /**
     * Non-static so it can read the outer messages and call showVideo; it must therefore be
     * created after the constructor has set messages.
     */
    public class Menu extends Composite {

        /**
         * The "_self" target makes the form submission navigate the current window.
         */
        private FormPanel loginForm = new FormPanel("_self");

        public Menu(String logoIcon, String title, String[] menuItems,
                final String[] menuUrls, final String videoId) {
            this(logoIcon, title, menuItems, menuUrls, videoId, true);
        }

        /**
         * menuUrls must have at least as many entries as menuItems, because each item is paired
         * with the URL at the same index.
         */
        public Menu(String logoIcon, String title, String[] menuItems,
                final String[] menuUrls, final String videoId,
                boolean showActions) {
            FlowPanel layout = new FlowPanel();
            layout.setStyleName("fs-Menu");

            HTML logo = new HTML(logoIcon);
            logo.setStyleName("fs-IconFont");
            logo.addStyleName("fs-LogoButton");
            layout.add(logo);

            HorizontalPanel links = new HorizontalPanel();
            links.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
            Label label = new Label(title);
            label.setStyleName("fs-Title");
            links.add(label);
            // The title cell takes all spare width, so the links that follow sit at the right.
            links.setCellWidth(label, "100%");
            links.setStyleName("fs-Links");
            for (int i = 0; i < menuItems.length; i++) {
                links.add(new Anchor(menuItems[i], menuUrls[i], "_blank"));
            }
            layout.add(links);
            links.addStyleName("hide-on-mobile");

            if (showActions) {
                HorizontalPanel actions = new HorizontalPanel();
                actions.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
                actions.setStyleName("fs-Actions");

                // A null videoId leaves out the getting-started link, so no video popup can be
                // opened.
                if (videoId != null) {
                    Anchor gettingStarted = new Anchor(
                            messages.gettingStarted());
                    gettingStarted.addClickHandler(new ClickHandler() {
                        @Override
                        public void onClick(ClickEvent event) {
                            showVideo(videoId);
                        }
                    });
                    gettingStarted.addStyleName("hide-on-mobile");
                    actions.add(gettingStarted);
                    // HorizontalPanel wraps each child in a table cell, so the class is put on
                    // that cell rather than on the anchor.
                    gettingStarted.getElement().getParentElement()
                            .setClassName("fs-GettingStarted");
                }

                // The login anchor is not a submit button, so its click handler submits the form
                // explicitly as a POST to "/".
                loginForm.setAction("/");
                loginForm.setMethod("post");
                Anchor loginButton = new Anchor(messages.login());
                loginForm.setWidget(loginButton);
                loginButton.addClickHandler(new ClickHandler() {
                    @Override
                    public void onClick(ClickEvent event) {
                        loginForm.submit();

                    }
                });
                actions.add(loginForm);
                loginForm.getElement().getParentElement()
                        .setClassName("fs-Login");
                actions.setCellWidth(loginForm, "100%");

                actions.addStyleName("expand-on-mobile");
                layout.add(actions);
            }
            layout.setStyleName("fs-Menu");
            initWidget(layout);
        }

        public FormPanel getLoginForm() {
            return loginForm;
        }
    }

    /**
     * Order matters: the factories run first, then the panel is built, then the dictionary-driven
     * setup. A missing dictionary or key jumps to the catch and skips populateContent and the
     * scroll listener.
     */
    public LoginModule() {
        messages = createMessages();
        resources = createResources();

        // onLoad fires only when the panel is attached, which happens in onModuleLoaded, so init()
        // measures real offsets.
        content = new FlowPanel() {
            @Override
            protected void onLoad() {
                super.onLoad();
                init();
            }
        };
        content.setWidth("100%");
        content.setStyleName("fs-Content");
        try {
            Dictionary dictionary = Dictionary.getDictionary("user");
            String logoutFromGoogle = dictionary.get(LOGOUT_FROM_GOOGLE);
            // An empty value means no logout; any other value adds a zero-size frame that loads
            // the Google account logout page in the background.
            if (logoutFromGoogle.length() > 0) {
                final Frame logoutFrame = new Frame(
                        "https://www.google.com/accounts/Logout");
                logoutFrame.setSize("0px", "0px");
                content.add(logoutFrame);
            }
            initFromDictionary(dictionary);

            populateContent();

            Window.addWindowScrollHandler(new Window.ScrollHandler() {
                public void onWindowScroll(Window.ScrollEvent event) {
                    checkFixedElements();
                    checkAnimations();
                }
            });
        } catch (MissingResourceException e) {
            Window.alert("Missing shared parameter: " + e.getMessage());
        }
    }

    /**
     * The hook does nothing by default; any MissingResourceException it throws is reported by the
     * constructor's alert.
     */
    protected void initFromDictionary(Dictionary dictionary)
            throws MissingResourceException {
    }

    protected abstract void populateContent();

    /**
     * Runs the scroll checks once so the toolbar and animations match a page that loads already
     * scrolled.
     */
    protected void init() {
        checkFixedElements();
        checkAnimations();
    }

    @Override
    public void onModuleLoaded() {
        RootPanel rootPanel = RootPanel.get();
        // Clearing removes whatever the host page placed in the body before the content is shown.
        rootPanel.clear();
        rootPanel.add(content);
    }

    protected void showVideo(String videoId) {
        // The popup auto-hides and is modal, so a click outside closes it; the glass dims the page
        // behind.
        final PopupPanel videoPopup = new PopupPanel(true, true);
        videoPopup.setGlassEnabled(true);
        videoPopup.setStyleName("fs-YouTubeVideo");
        HTML youTubePlayer = new HTML(
                "<object width=\"915\" height=\"515\"><param name=\"movie\" value=\"https://www.youtube.com/v/"
                        + videoId
                        + "?version=3&modestbranding=1&hd=1&fs=1&autoplay=1&rel=0&autohide=1&showinfo=0\"></param><param name=\"allowScriptAccess\" value=\"always\"></param><embed src=\"https://www.youtube.com/v/"
                        + videoId
                        + "?version=3&modestbranding=1&autohide=1&fs=1&hd=1&autoplay=1&rel=0&showinfo=0\" type=\"application/x-shockwave-flash\" allowscriptaccess=\"always\" width=\"915\" height=\"515\"></embed></object>");
        youTubePlayer.setSize("915px", "515px");
        videoPopup.setWidget(youTubePlayer);
        videoPopup.center();
    }

    protected LoginMessages createMessages() {
        return GWT.create(LoginMessages.class);
    }

    protected LoginResources createResources() {
        return GWT.create(LoginResources.class);
    }

    /**
     * Runs on every scroll, so each animation may get play() or stop() again even when its
     * visibility has not changed.
     */
    protected void checkAnimations() {
        for (Animation animation : animations) {
            if (isScrolledIntoView(animation.getElement())) {
                animation.play();
            } else {
                animation.stop();
            }
        }
    }

    /**
     * Fixes the toolbar once the page is scrolled past its threshold and
     * releases it again above.
     */
    protected void checkFixedElements() {
        if (fixedToolbar != null) {
            final Widget fixedWidget = fixedToolbar.getWidget();
            int docViewTop = Window.getScrollTop();
            // The comparison is strict: with a threshold of 200, a scroll offset of 200 keeps the
            // toolbar released and 201 fixes it.
            if (docViewTop > fixedToolbar.getThreshold()) {
                fixedWidget.addStyleName("fs-FixedToolbar");
                // While fixed, the width is locked to the content panel's current pixel width.
                fixedWidget
                        .getElement()
                        .getStyle()
                        .setWidth(content.getOffsetWidth(), Style.Unit.PX);
                // The handler is added only on the first scroll past the threshold, so later
                // scrolls just refresh the width and style.
                if (resizeHandler == null) {
                    fixedToolbar.onStateChanged(true);
                    resizeHandler = Window
                            .addResizeHandler(new ResizeHandler() {
                                @Override
                                public void onResize(ResizeEvent event) {
                                    // Keeps the fixed toolbar as wide as the content when the
                                    // window is resized.
                                    fixedWidget
                                            .getElement()
                                            .getStyle()
                                            .setWidth(content.getOffsetWidth(),
                                                    Style.Unit.PX);
                                }
                            });
                }
            } else {
                // Removing the handler and nulling it lets the next fix start a fresh transition.
                if (resizeHandler != null) {
                    resizeHandler.removeHandler();
                    resizeHandler = null;
                    fixedToolbar.onStateChanged(false);
                }
                fixedWidget.removeStyleName("fs-FixedToolbar");
                // Restores the width as a percentage so the released toolbar follows its container
                // again.
                fixedWidget.getElement().getStyle()
                        .setWidth(100, Style.Unit.PCT);
            }
        }
    }

    /**
     * Counts an element only when it is fully inside the viewport. With scrollTop 100 and a client
     * height of 600, the view is 100–700; an element at 650 with height 100 ends at 750 and
     * returns false. A null element also returns false.
     */
    private boolean isScrolledIntoView(Element element) {
        if (element != null) {
            int docViewTop = Window.getScrollTop();
            int docViewBottom = docViewTop + Window.getClientHeight();

            int elemTop = element.getAbsoluteTop();
            int elemBottom = elemTop + element.getOffsetHeight();

            return ((elemBottom <= docViewBottom) && (elemTop >= docViewTop));
        }
        return false;
    }
}
