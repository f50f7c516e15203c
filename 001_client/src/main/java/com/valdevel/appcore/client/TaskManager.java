/*
 * Tracks running tasks in a static list and mirrors them in one shared indicator: a label with a
 * task message and a busy image shown while any task is open. taskStarted appends and shows the
 * new message; taskDone removes a task and either clears the indicator or falls back to the last
 * remaining task. All state is static, so every caller shares the same list and widgets.
 */
package com.valdevel.appcore.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;

import java.util.ArrayList;
import java.util.List;

public class TaskManager {

  private static List<Task> tasks = new ArrayList<Task>();
  /**
   * Set only inside getTaskIndicator, which runs during class initialization, so it is non-null
   * once the class is loaded.
   */
  private static HTML currentTaskLabel;
  // Must be initialized before the task indicator so it is added to it
  private static Image busyImage = new Image(GWT.getModuleBaseURL()
      + "runningTask.gif");
  /**
   * During static initialization getTaskIndicator sees a null field, builds the panel and label,
   * and this assignment then stores that same panel.
   */
  private static HorizontalPanel taskIndicator = getTaskIndicator();

  /**
   * Puts the image in the indicator in place of the one it shows.
   */
  public static void setBusyImage(Image busyImage) {
    // Detaches the old image first; passing null leaves no image, and later calls skip it through
    // their null checks.
    if (TaskManager.busyImage != null) {
      taskIndicator.remove(TaskManager.busyImage);
    }
    TaskManager.busyImage = busyImage;
    if (busyImage != null) {
      taskIndicator.add(busyImage);
      busyImage.setStyleName("fs-TaskIndicator-image");
      taskIndicator.setCellWidth(busyImage, "30px");
      // Matches the current state, so a swap while tasks are open keeps the image showing.
      busyImage.setVisible(isBusy());
    }
  }

  public static Task taskStarted(String message) {
    // The task id is the current time in milliseconds as a string.
    Task task = new Task(String.valueOf(System.currentTimeMillis()), message);
    taskStarted(task);
    return task;
  }

  public static void taskStarted(Task task) {
    tasks.add(task);
    if (busyImage != null) {
      busyImage.setVisible(true);
    }
    taskIndicator.addStyleName("fs-TaskIndicatorBusy");
    // The label shows the most recently started task.
    currentTaskLabel.setText(task.getMessage());
  }

  public static void taskDone(Task task) {
    // If the list still holds the task after this removal (it was started twice), the indicator
    // stays busy.
    tasks.remove(task);
    if (tasks.size() == 0) {
      taskIndicator.removeStyleName("fs-TaskIndicatorBusy");
      if (busyImage != null) {
        busyImage.setVisible(false);
      }
      // A non-breaking space keeps the label from collapsing while idle.
      currentTaskLabel.setHTML("&nbsp;");
    } else {
      // Example: start A, then B; taskDone(B) leaves [A], so the label shows A's message again.
      Task openTask = tasks.get(tasks.size() - 1);
      currentTaskLabel.setText(openTask.getMessage());
    }
  }

  public static HorizontalPanel getTaskIndicator() {
    if (taskIndicator == null) {
      taskIndicator = new HorizontalPanel();
      taskIndicator.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
      taskIndicator.setSize("100%", "100%");
      taskIndicator.setStyleName("fs-TaskIndicator");
      currentTaskLabel = new HTML();
      currentTaskLabel.setStyleName("fs-TaskIndicator-label");
      currentTaskLabel.setWordWrap(false);
      taskIndicator.add(currentTaskLabel);
      // The label takes all free width; the image cell is fixed at 30px.
      taskIndicator.setCellWidth(currentTaskLabel, "100%");
      if (busyImage != null) {
        taskIndicator.add(busyImage);
        busyImage.setStyleName("fs-TaskIndicator-image");
        taskIndicator.setCellWidth(busyImage, "30px");
        busyImage.setVisible(false);
      }
    }
    return taskIndicator;
  }

  public static boolean isBusy() {
    return tasks.size() > 0;
  }
}
