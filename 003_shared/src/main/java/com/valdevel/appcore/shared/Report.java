/*
 * Serializable list of messages for one batch item, each message a text with a severity of INFO,
 * WARNING or ERROR. The list starts empty and getMessages returns it as is, so callers add to it
 * directly, as ExampleMainModule does.
 */
package com.valdevel.appcore.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What one item of a batch did: the messages that BatchController lists.
 */
public class Report implements Serializable {

  public static class Message implements Serializable {
    public enum State {
      INFO, WARNING, ERROR
    }

    private String text;
    private State state;

    public Message() {
    }

    public Message(String text, State state) {
      this.text = text;
      this.state = state;
    }

    public String getText() {
      return text;
    }

    public State getState() {
      return state;
    }
  }

  private List<Message> messages = new ArrayList<Message>();

  public Report() {
  }

  public List<Message> getMessages() {
    return messages;
  }
}
