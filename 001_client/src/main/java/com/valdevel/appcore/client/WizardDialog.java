/*
 * Modal dialog that walks a user through an array of WizardStep widgets held in a WizardPanel,
 * with Previous, Next and Cancel buttons and a row of step images under the content. The field
 * step is the current index, and selectStep keeps the step images, the Previous button's
 * visibility, the Next label (the done text on the last step) and the panel position in line with
 * it, then hands the buttons to the step through init. Next and Previous first call the step's own
 * onNext or onPrevious and then move; Next on the last step hides the dialog and calls onDone.
 * Escape and Cancel hide it and call onCancel. While busy, a glass panel with a loading image
 * covers the content.
 */
package com.valdevel.appcore.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public class WizardDialog extends DialogBox  implements ActivityIndicator, ClickHandler {
	protected final WizardPanel wizardPanel;
	protected final ImageResource inactiveStep;
	protected final ImageResource activeStep;
	private final String next;
	private final String done;
	protected int step = 0;
	protected WizardStep[] steps;
	protected PushButton previousButton;
	protected PushButton nextButton;

	protected PushButton cancelButton;
	protected Image[] stepImage;
	protected HorizontalPanel stepIndicatorPanel;
	protected AbsolutePanel glassPanel = new AbsolutePanel();
	private AbsolutePanel contentPanel;

	public WizardDialog(String title, WizardStep[] steps, String previous, String next, String done, String cancel,
			ImageResource activeStepIndicator, ImageResource inactiveStepIndicator, int width, int height) {
		// Not auto-hiding and modal, so clicks outside neither close the dialog nor reach the page
		// beneath.
		super(false, true);
		this.next = next;
		this.done = done;
		this.inactiveStep = inactiveStepIndicator;
		this.activeStep = activeStepIndicator;

		setGlassEnabled(true);
		glassPanel.setStyleName("fs-GlassPanel");

		previousButton = new PushButton(previous);
		nextButton = new PushButton(next);
		cancelButton = new PushButton(cancel);
		nextButton.setStyleName("fs-ButtonDefault");
		previousButton.setStyleName("fs-ButtonDefault");
		cancelButton.setStyleName("fs-ButtonDefault");

		setText(title);

		VerticalPanel verticalPanel = new VerticalPanel() {
			{
				// Escape pressed anywhere inside the dialog content cancels; default action and
				// propagation are stopped so the key does nothing else.
				addDomHandler(new KeyDownHandler() {
					public void onKeyDown(KeyDownEvent event) {
						if (event.getNativeKeyCode() == KeyCodes.KEY_ESCAPE) {
							event.preventDefault();
							event.stopPropagation();
							cancel();
						}
					}
				}, KeyDownEvent.getType());
			}
		};

		this.wizardPanel = new WizardPanel(width);
		this.stepIndicatorPanel = new HorizontalPanel();
		stepIndicatorPanel.addStyleName("fs-WizardStepIndicator");

		// Must run after wizardPanel and stepIndicatorPanel exist, since setSteps fills both and
		// selects the current step.
		setSteps(steps);
		wizardPanel.setStyleName("fs-DialogContent");

		contentPanel = new AbsolutePanel();
		contentPanel.setSize(width + "px", height + "px");
		wizardPanel.setSize(width + "px", height + "px");
		glassPanel.setSize(width + "px", height + "px");

		// Centers the loading image with an 8-pixel offset each way; for a 400 by 300 dialog its
		// corner sits at 192, 142.
		glassPanel.add(new Image("/loading.gif"), width/2 - 8, height/2 - 8);
		contentPanel.add(wizardPanel);

		verticalPanel.add(contentPanel);

		HorizontalPanel buttonPanel = new HorizontalPanel();
		buttonPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		buttonPanel.setStyleName("fs-DialogButtons");

		buttonPanel.add(previousButton);
		buttonPanel.add(nextButton);
		buttonPanel.add(cancelButton);
		previousButton.addClickHandler(this);
		nextButton.addClickHandler(this);
		cancelButton.addClickHandler(this);

		HorizontalPanel bottomPanel = new HorizontalPanel();
		bottomPanel.setSpacing(10);
		bottomPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		bottomPanel.setWidth("100%");
		bottomPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_LEFT);
		bottomPanel.add(stepIndicatorPanel);
		bottomPanel.setCellWidth(stepIndicatorPanel, "100%");

		// A single step needs no indicator row.
		if (steps.length == 1) {
			stepIndicatorPanel.setVisible(false);
		}

		// The alignment changes before the second add, so the step images sit left and the buttons
		// right.
		bottomPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
		bottomPanel.add(buttonPanel);
		verticalPanel.add(bottomPanel);

		setStyleName("fs-DialogBox");
		setWidget(verticalPanel);
	}

	/**
	 * Replaces all pages and indicator images but keeps the current index; the image at that index
	 * starts active, and selectStep re-runs for it without animation, which calls that step's init
	 * again.
	 */
	public void setSteps(WizardStep[] steps) {
		this.steps = steps;
		stepIndicatorPanel.clear();
		wizardPanel.clear();
		stepImage = new Image[steps.length];
		for (int i = 0; i < steps.length; i++) {
			wizardPanel.addPanel((Widget) steps[i]);
			if (i == this.step)
				stepImage[i] = new Image(activeStep);
			else
				stepImage[i] = new Image(inactiveStep);
			stepIndicatorPanel.add(stepImage[i]);
		}
		selectStep(this.step, false);
	}
	
	public WizardStep[] getSteps() {
		return steps;
	}
	
	public void selectStep(int step, boolean animate) {
		// The old image is reset before step changes; selecting the same index turns it inactive
		// and then active again.
		stepImage[this.step].setResource(inactiveStep);
		this.step = step;
		previousButton.setVisible(step > 0);
		stepImage[step].setResource(activeStep);
		wizardPanel.selectStep(step, animate);
		if (step == steps.length - 1) {
			// All three faces get the label, otherwise hovering or a disabled button would still
			// show the old text.
			nextButton.getUpFace().setText(done);
			nextButton.getUpDisabledFace().setText(done);
			nextButton.getUpHoveringFace().setText(done);
			nextButton.setStyleName("fs-ButtonSecondary");
		} else {
			nextButton.getUpFace().setText(next);
			nextButton.getUpDisabledFace().setText(next);
			nextButton.getUpHoveringFace().setText(next);
			nextButton.setStyleName("fs-ButtonDefault");
		}
		// init runs on every selection, so each step can set up the shared buttons for itself.
		steps[step].init(previousButton, nextButton, cancelButton);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.google.gwt.event.dom.client.ClickHandler#onClick(com.google.gwt.event
	 * .dom.client.ClickEvent)
	 */
	public void onClick(ClickEvent event) {
		final Object source = event.getSource();
		if (source == nextButton) {
			next();
		} else if (source == previousButton) {
			previous();
		} else if (source == cancelButton) {
			cancel();
		}
	}

	public void previous() {
		// The step's callback runs before the move, so it still sees itself as current.
		steps[step].onPrevious();
		onPrevious();
	}

	public void next() {
		steps[step].onNext();
		onNext();
	}

	public void done() {
		hide();
		onDone();
	}

	public void cancel() {
		hide();
		onCancel();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valdevel.appcore.client.ActivityIndicator#onBusy()
	 */
	public void onBusy() {
		// The guard keeps repeated onBusy calls from adding the glass panel twice; onIdle then
		// removes it once.
		if (contentPanel.getWidgetIndex(glassPanel) == -1) {
			contentPanel.add(glassPanel, 0, 0);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valdevel.appcore.client.ActivityIndicator#onIdle()
	 */
	public void onIdle() {
		contentPanel.remove(glassPanel);
	}

	protected void onPrevious() {
		selectStep(step - 1, true);
		previousButton.setVisible(step > 0);
	}

	protected void onNext() {
		// On the last step Next finishes instead of moving.
		if (step < steps.length - 1) {
			selectStep(step + 1, true);
			previousButton.setVisible(true);
		} else {
			done();
		}
	}

	/**
	 * Subclass hook, empty here, called after the dialog is hidden.
	 */
	protected void onDone() {
	}

	protected void onCancel() {
	}
}
