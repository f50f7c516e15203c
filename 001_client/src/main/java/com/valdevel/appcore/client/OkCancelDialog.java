/*
 * Two-button dialog built on OptionsDialog, which creates one button per label in the given order,
 * so buttons[0] is OK and buttons[1] is Cancel. A selection is routed by comparing its label with
 * the OK label.
 */
package com.valdevel.appcore.client;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.VerticalPanel;

public abstract class OkCancelDialog extends OptionsDialog implements ActivityIndicator, ClickHandler {

    protected PushButton okButton;
    protected PushButton cancelButton;
    protected VerticalPanel verticalPanel;
    private String ok;
    private String cancel;

    public OkCancelDialog( String title, String ok, String cancel)
    {
        super(title, new String[] { ok, cancel});
        this.ok = ok;
        this.cancel = cancel;
        this.okButton = buttons[0];
        this.cancelButton = buttons[1];
    }

    /**
     * Every option other than the OK label counts as cancel; if both labels are the same text,
     * every choice submits.
     */
    @Override
    protected void onOptionSelected(String option) {
        if (option.equals(ok) )
        {
            onSubmit();
        }
        else {
            onCancel();
        }
    }

    protected void onSubmit()
    {
        
    }

    protected void onCancel()
    {

    }
}
