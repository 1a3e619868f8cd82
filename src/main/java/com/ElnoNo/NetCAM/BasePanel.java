/*
 * AWT container that uses a flow layout by default, or no layout manager when built with the byte
 * constructor.
 */
package com.ElnoNo.NetCAM;

import java.awt.Container;
import java.awt.FlowLayout;

public class BasePanel extends Container {
  public BasePanel() {
    super();
    setLayout(new FlowLayout());
  }

  public BasePanel(byte bogus) {
    super();
    setLayout(null);  // User-controlled layout.
  }

}
