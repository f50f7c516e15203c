/*
 * Three-way segmented control: an On button, an optional If button, and an Off button. Clicking a
 * button moves the "fs-Selected" style to it and then calls the matching abstract callback. The
 * setOn, setIf and setOff methods change only the highlight and fire no callback, so callers can
 * mirror external state without triggering actions. No button is selected until the first click or
 * set call.
 */
package com.valdevel.appcore.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.PushButton;

public abstract class OnIfOffButton extends Composite {

    private PushButton onButton;
    private PushButton ifButton;
    private PushButton offButton;
    private PushButton selectedButton;

    public OnIfOffButton(String onLabel, String ifLabel, String offLabel) {
        HorizontalPanel layout = new HorizontalPanel();
        layout.setStyleName("fs-OnIfOff");
        layout.setSpacing(0);
        onButton = new PushButton(onLabel);
        onButton.setStyleName("fs-OnButton");
        layout.add(onButton);
        // A null ifLabel leaves ifButton null, giving a two-button control.
        if ( ifLabel != null )
        {
            ifButton = new PushButton(ifLabel);
            ifButton.setStyleName("fs-IfButton");
            ifButton.addStyleName("fs-On");
            layout.add(ifButton);
            ifButton.addClickHandler(new ClickHandler() {

                public void onClick(ClickEvent event) {
                    select(ifButton);
                    ifSelected();
                }
            });
        }
        offButton = new PushButton(offLabel);
        offButton.setStyleName("fs-OffButton");
        layout.add(offButton);
        onButton.addClickHandler(new ClickHandler() {

            public void onClick(ClickEvent event) {
                select(onButton);
                onSelected();
            }
        });
        offButton.addClickHandler(new ClickHandler() {

            public void onClick(ClickEvent event) {
                select(offButton);
                offSelected();
            }
        });
        initWidget(layout);
    }

    public void setEnabled(boolean enabled) {
        onButton.setEnabled(enabled);
        // The If button is skipped when the control was built without one.
        if ( ifButton != null )
        {
            ifButton.setEnabled(enabled);
        }
        offButton.setEnabled(enabled);
    }

    protected abstract void onSelected();
    protected abstract void ifSelected();
    protected abstract void offSelected();

    /**
     * Only one button carries the selected style at a time; the previous holder loses it first.
     */
    private void select(PushButton button) {
        if (selectedButton != null) {
            selectedButton.removeStyleName("fs-Selected");
        }
        button.addStyleName("fs-Selected");
        selectedButton = button;
    }

    public void setOn() {
        select(onButton);
    }

    /**
     * Use only on a control built with an ifLabel, because ifButton is null otherwise.
     */
    public void setIf() {
        select(ifButton);
    }

    public void setOff() {
        select(offButton);
    }
}
