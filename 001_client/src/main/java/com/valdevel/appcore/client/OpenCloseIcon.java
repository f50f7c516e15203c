/*
 * Draws an icon with an open/close glyph layered over it at the same origin, both sized to width x
 * height, with overflow left visible so the content can extend past the box. Clicking toggles the
 * open flag, swaps the glyph and then calls the overridable onOpen with the new state. The glyph
 * shows closeIcon while open and openIcon while closed.
 */
package com.valdevel.appcore.client;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FocusPanel;
import com.google.gwt.user.client.ui.HTML;

public class OpenCloseIcon extends Composite implements ClientConstants {
    private HTML openCloseIcon;
    private boolean open;
    private HTML icon;
    private String openIcon;
    private String closeIcon;

    public OpenCloseIcon(HTML icon, String openIcon, String closeIcon, int width, int height, boolean open) {
        super();
        openCloseIcon = new HTML();
        this.icon = icon;
        this.openIcon = openIcon;
        this.closeIcon = closeIcon;
        AbsolutePanel layout = new AbsolutePanel();
        layout.setWidth(width + "px");
        layout.setHeight(height + "px");
        icon.setWidth(width + "px");
        icon.setHeight(height + "px");
        layout.add(icon, 0, 0);
        layout.getElement().getStyle().setOverflow(Style.Overflow.VISIBLE);
        icon.addStyleName("fs-OverlayIcon");
        icon.getElement().getStyle().setOverflow(Style.Overflow.VISIBLE);

        openCloseIcon.setWidth(width + "px");
        openCloseIcon.setHeight(height + "px");
        openCloseIcon.setStyleName("fsc-FontIcon");
        openCloseIcon.addStyleName("fs-OpenCloseIcon");
        layout.add(openCloseIcon, 0, 0);

        FocusPanel focusPanel = new FocusPanel(layout);
        focusPanel.setStyleName("fs-OpenClosePanel");
        focusPanel.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                // Stops the click from reaching enclosing widgets, so a parent row or panel
                // handler does not also fire when the icon is toggled.
                event.preventDefault();
                event.stopPropagation();
                setOpen(!isOpen());
                onOpen(isOpen());
            }
        });
        // Sets the initial glyph without calling onOpen; only clicks fire the hook.
        setOpen(open);
        initWidget(focusPanel);
    }

    /**
     * Copies the markup into the existing icon widget instead of replacing it, so the icon keeps
     * its size, style and place in the layout.
     */
    public void setIcon(HTML icon) {
        this.icon.setHTML(icon.getHTML());
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
        openCloseIcon.setHTML(open ? closeIcon : openIcon);
    }

    protected void onOpen(boolean open)
    {
        // to be overridden if necessary
    }
}
