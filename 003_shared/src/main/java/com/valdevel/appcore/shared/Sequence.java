/*
 * Serializable value of an id, a name and a long value, set only through the three-argument
 * constructor. The empty constructor leaves null, null and 0.
 */
package com.valdevel.appcore.shared;

import java.io.Serializable;

public class Sequence implements Serializable {
  private String id;
  private String name;
  private long value;

  public Sequence() {
  }

  public Sequence(String id, String name, long value) {
    this.id = id;
    this.name = name;
    this.value = value;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public long getValue() {
    return value;
  }
}
