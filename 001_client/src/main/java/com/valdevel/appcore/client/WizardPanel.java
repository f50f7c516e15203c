/*
 * Lays out every step widget side by side in a clipped layout panel and shows one by shifting all
 * of them by the selected index times the width, optionally animating the slide. A width of zero
 * makes the width follow the panel's measured offset width, taken after load and on each resize.
 * With dynamic height on, the panel height is set a second later to the height of the first child
 * of the selected step's element. After an animated slide, the selected widget is cast to
 * WizardStep and told it is active.
 */
package com.valdevel.appcore.client;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.layout.client.Layout;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.ResizeComposite;
import com.google.gwt.user.client.ui.Widget;

public class WizardPanel extends ResizeComposite {

	private LayoutPanel layoutPanel = new LayoutPanel();
	private int width;
	private int selectedStep = 0;
	private boolean dynamicHeight = false;
	private boolean dynamicWidth = false;

	public WizardPanel() {
		this(0);
	}

	public WizardPanel(int width) {
		this.width = width;
		if (width == 0) {
			dynamicWidth = true;
		}
		// Hidden overflow clips the off-screen steps so only the selected one shows.
		layoutPanel.getElement().getStyle().setOverflow(Style.Overflow.HIDDEN);
		initWidget(layoutPanel);
	}

	public void clear() {
		layoutPanel.clear();
	}

	public void addPanel(Widget widget) {
		layoutPanel.add(widget);
		updateLayout(false);
	}

	public void selectStep(int step, boolean animate) {
		this.selectedStep = step;
		updateLayout(animate);
	}

	public void onResize() {
		super.onResize();
		if (dynamicWidth) {
			width = getOffsetWidth();
		}
		updateLayout(false);
	}

	public int getSelectedStep() {
		return selectedStep;
	}

	public boolean isFirstStepSelected() {
		return selectedStep == 0;
	}

	public boolean isLastStepSelected() {
		return selectedStep == layoutPanel.getWidgetCount() - 1;
	}

	public void setDynamicHeight(boolean dynamicHeight) {
		this.dynamicHeight = dynamicHeight;
	}
	
	public void onHeightChanged(int height) {
		
	}

	protected void onLoad() {
		// Deferred so the browser has laid out the widget before getOffsetWidth is read.
		Scheduler.get().scheduleDeferred(new Command() {
			public void execute() {
				if (dynamicWidth) {
					width = getOffsetWidth();
				}
				updateLayout(false);
			}
		});
	}

	protected void updateLayout(boolean animate) {
		for (int i = 0; i < layoutPanel.getWidgetCount(); i++) {
			// Example: width 400 and selectedStep 1 put step 0 at left -400, step 1 at 0 and step
			// 2 at 400.
			layoutPanel.setWidgetLeftWidth(layoutPanel.getWidget(i),
					(i - selectedStep) * width, Style.Unit.PX, width, Style.Unit.PX);
		}
		if (dynamicHeight) {
			Timer t = new Timer() {

				public void run() {
					Element selectedElement = layoutPanel.getWidget(selectedStep).getElement();
					if (selectedElement != null) {
						Element child = selectedElement.getFirstChildElement();
						if (child != null) {
							int height = child.getOffsetHeight();
							// A zero height, as in a not yet rendered step, leaves the current
							// height in place.
							if (height > 0) {
								layoutPanel.setHeight(height + "px");
								onHeightChanged(height);
							}
						}
					}
				}
			};
			t.schedule(1000);
		}
		if (animate) {
			layoutPanel.animate(500, new Layout.AnimationCallback() {

				public void onAnimationComplete() {
					((WizardStep) layoutPanel.getWidget(selectedStep)).onActive();
				}

				public void onLayout(Layout.Layer layer, double progress) {
				}
			});
		} else {
			layoutPanel.forceLayout();
		}
	}
}
