/*
 * Wraps GWT async results so each server call with a message is tracked as a task, can toggle a
 * busy indicator, and can route failures to one shared handler. Subclasses override success,
 * failure and retry. onSuccess and onFailure are final, so the task and indicator bookkeeping
 * around them always runs.
 */
package com.valdevel.appcore.client;

import com.google.gwt.user.client.rpc.AsyncCallback;

public class ServerCallback<T> implements AsyncCallback<T> {
  protected static FailureHandler failureHandler = null;
  private final static String ERROR_PAGE_SRC = "Error: Server Error";

  private Task task = null;
  private ActivityIndicator activityIndicator;

  public ServerCallback(String message, ActivityIndicator activityIndicator) {
    this(message);
    this.activityIndicator = activityIndicator;
    activityIndicator.onBusy();
  }

  public ServerCallback(String message) {
    // A null or empty message starts no task, so task stays null and taskDone is skipped later.
    if (null != message && 0 != message.length()) {
      task = TaskManager.taskStarted(message);
    }
    if (this.activityIndicator != null) {
      this.activityIndicator.onBusy();
    }
  }

  public static void setFailureHandler(FailureHandler handler) {
    failureHandler = handler;
  }

  public final void onSuccess(T result) {
    if (null != task) {
      TaskManager.taskDone(task);
    }
    success(result);
    if (this.activityIndicator != null) {
      this.activityIndicator.onIdle();
    }
  }

  public final void onFailure(Throwable caught) {
    if (null != task) {
      TaskManager.taskDone(task);
    }

    // A failure whose message contains the server error marker counts as temporary. In that case
    // retry is called instead of failure, and the handler receives a TemporaryException rather
    // than the original.
    if (isTemporary(caught)) {
      retry();
      caught = new TemporaryException();
    } else {
      failure(caught);
    }
    if (failureHandler != null && useFailureHandler()) {
      failureHandler.handleException(task, caught);
    }
    if (this.activityIndicator != null) {
      this.activityIndicator.onIdle();
    }
  }

  protected boolean useFailureHandler() {
    return true;
  }

  protected void success(T result) {

  }

  protected void failure(Throwable caught) {

  }

  protected void retry() {

  }

  private boolean isTemporary(Throwable caught) {
    if (caught.getMessage() != null && caught.getMessage().contains(ERROR_PAGE_SRC)) {
      return true;
    } else {
      return false;
    }
  }

}
