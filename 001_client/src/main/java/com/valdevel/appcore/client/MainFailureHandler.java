/*
 * Turns RPC failures into user feedback, with the first matching exception type deciding the
 * response. An outdated client gets a dialog whose only option reloads the page. A forced redirect
 * gets a confirm dialog that reloads, navigates, opens a centred popup or opens a named window.
 * Temporary and token failures show fixed notes or errors through the main module, and any other
 * failure with a message shows that message. A failure of none of these types with a null message
 * produces no feedback. All text comes from the main module's message bundle.
 */
package com.valdevel.appcore.client;

import com.valdevel.appcore.shared.ForceClientRedirectException;
import com.valdevel.appcore.shared.SharedConstants;
import com.valdevel.appcore.shared.TokenInvalidException;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;

/**
 * Default failure handler.
 */
public class MainFailureHandler implements FailureHandler, SharedConstants {

    /**
     * Supplies the localized messages and the showMessage display used for every response.
     */
    private final MainModule mainModule;

    public MainFailureHandler(MainModule mainModule) {
        this.mainModule = mainModule;
    }

    @Override
    public void handleException(Task task, Throwable caught) {
        // GWT raises this when the client's RPC code no longer matches the server, so a reload
        // fetches the current client.
        if (caught instanceof IncompatibleRemoteServiceException) {
            OptionsDialog reloadDialog = new OptionsDialog(
                    mainModule.getAppCoreMessages().applicationUpdatedTitle(),
                    new String[] { mainModule.getAppCoreMessages().reload() }) {

                @Override
                public Widget getContent() {
                    HTML message = new HTML(mainModule.getAppCoreMessages()
                            .applicationUpdatedPrompt());
                    message.setStyleName("fs-DialogDefaultContent");

                    return message;
                }

                @Override
                protected void onOptionSelected(String option) {
                    // The dialog offers a single option, so any selection reloads.
                    Window.Location.reload();
                }
            };
            reloadDialog.center();
        } else if (caught instanceof ForceClientRedirectException) {
            final ForceClientRedirectException redirect = (ForceClientRedirectException) caught;
            ConfirmDialog redirectDialog = new ConfirmDialog(
                    redirect.getTitle(),
                    redirect.getMessage(),
                    mainModule.getAppCoreMessages().ok(),
                    mainModule.getAppCoreMessages().cancel()) {
                @Override
                protected void onConfirmed() {
                    // Decision chain: a null URL reloads; a null target navigates the current
                    // window; "popup" opens a centred 500×500 window; any other target is used as
                    // a window name.
                    if (redirect.getUrl() == null) {
                        Window.Location.reload();
                    } else if (redirect.getTarget() == null) {
                        Window.Location.assign(redirect.getUrl());
                    } else if (redirect.getTarget().equals("popup")) {
                        popupCenter(redirect.getUrl(), redirect.getTitle(), 500,
                                500);
                    } else {
                        Window.open(redirect.getUrl(), redirect.getTarget(),
                                null);
                    }
                }
            };
            redirectDialog.center();
        } else if (caught instanceof TemporaryException) {
            mainModule.showMessage(NOTE_STYLE, mainModule.getAppCoreMessages()
                    .exceptionForcesRetry());
        } else if (caught instanceof TokenInvalidException) {
            mainModule.showMessage(ERROR_STYLE,
                    mainModule.getAppCoreMessages().tokenInvalid());
        } else if (caught.getMessage() != null) {
            String message = caught.getMessage();
            // The task is optional. For example, the message "Timeout" with the task message
            // "Saving" becomes "Timeout (Saving)".
            if (task != null) {
                message += " (" + task.getMessage() + ")";
            }
            mainModule.showMessage(ERROR_STYLE, message);
        }
    }

    /**
     * Centres a new window over the browser window, adding the window's screen offset so it works
     * on a second monitor. With an inner width of 1280, screenLeft 1920 and w 500, left = 640 −
     * 250 + 1920 = 2310. The title is passed as the window name, so repeated calls with the same
     * title reuse that window.
     */
    public static native void popupCenter(String url, String title, int w, int h) /*-{
        // Fixes dual-screen position
        var dualScreenLeft = $wnd.screenLeft != undefined ? $wnd.screenLeft : screen.left;
        var dualScreenTop = $wnd.screenTop != undefined ? $wnd.screenTop : screen.top;

        var width = $wnd.innerWidth ? $wnd.innerWidth : $doc.documentElement.clientWidth ? $doc.documentElement.clientWidth : screen.width;
        var height = $wnd.innerHeight ? $wnd.innerHeight : $doc.documentElement.clientHeight ? $doc.documentElement.clientHeight : screen.height;

        var left = ((width / 2) - (w / 2)) + dualScreenLeft;
        var top = ((height / 2) - (h / 2)) + dualScreenTop;

        var features = 'scrollbars=yes, width=' + w + ', height=' + h + ', top=' + top + ', left=' + left;

        var newWindow = $wnd.open(url, title, features);

        // Puts focus on the newWindow
        if ($wnd.focus && newWindow) {
            newWindow.focus();
        }
    }-*/;
}
