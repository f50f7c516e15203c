/*
 * Draws a progress count as a frame holding an inner bar whose width is the share of the range
 * reached, beside a label with the count; the constructor builds the layout and then draws the
 * starting value through setProgress.
 */
package com.valdevel.appcore.client;

import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;

/**
 * A bar that fills from min to max as the progress grows, with the count beside it.
 */
public class ProgressBar extends Composite {
  private final int min;
  private final int max;
  private final SimplePanel bar = new SimplePanel();
  private final Label text = new Label();

  public ProgressBar(int min, int max, int current) {
    this.min = min;
    this.max = max;
    FlowPanel layout = new FlowPanel();
    layout.setStyleName("fs-ProgressBar");
    SimplePanel frame = new SimplePanel(bar);
    frame.setStyleName("fs-ProgressBar-frame");
    bar.setStyleName("fs-ProgressBar-bar");
    text.setStyleName("fs-ProgressBar-text");
    layout.add(frame);
    layout.add(text);
    initWidget(layout);
    setProgress(current);
  }

  public void setProgress(int current) {
    // With min 10 and max 20, current 15 gives 0.5; an empty or reversed range (max not above min)
    // counts as complete.
    double share = max > min ? (double) (current - min) / (max - min) : 1;
    // Clamped to 0–100%: current 25 there draws a full bar, though the text still reads 15 / 10.
    bar.getElement().getStyle().setWidth(Math.max(0, Math.min(1, share)) * 100, Unit.PCT);
    text.setText((current - min) + " / " + (max - min));
  }
}
