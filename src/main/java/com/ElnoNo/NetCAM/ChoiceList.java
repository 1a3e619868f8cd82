/*
 * AWT drop-down choice filled with the given strings, in array order.
 */
package com.ElnoNo.NetCAM;

import java.awt.Choice;

public final class ChoiceList extends Choice {
  public ChoiceList(String[] items) {
    super();
    for (int i = 0; i < items.length; i++) {
      add(items[i]);
    }
  }
}
