package com.valdevel.appcore.client;

/**
 * A running task, as the task indicator shows it.
 */
public class Task {
  private final String id;
  private final String message;

  public Task(String id, String message) {
    this.id = id;
    this.message = message;
  }

  public String getId() {
    return id;
  }

  public String getMessage() {
    return message;
  }
}
