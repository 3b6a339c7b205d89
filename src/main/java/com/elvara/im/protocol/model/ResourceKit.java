/*
 * Serializable pair of a kit id string and a long last-change time, both set by the constructor
 * and printed by toString as "kitId:..., lastmodefyTime:...".
 */
package com.elvara.im.protocol.model;

import java.io.Serializable;

public class ResourceKit implements Serializable {
  
  private static final long serialVersionUID = -8878518044041697506L;
  public String kitId;
  public long lastmodefyTime;

  public ResourceKit(String kitId, long lastmodefyTime) {
    this.kitId = kitId;
    this.lastmodefyTime = lastmodefyTime;
  }

  @Override
  public String toString() {
    return new StringBuilder(
        "kitId:").append(kitId).append(", lastmodefyTime:").append(lastmodefyTime).toString();
  }

}
