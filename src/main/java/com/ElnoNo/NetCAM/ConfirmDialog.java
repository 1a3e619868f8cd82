package com.ElnoNo.NetCAM;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
  *  class ConfirmDialog
  *
  *  This is the modal dialog that asks if an action should be confirmed.
  *  It has a title and message.  The title is the title of the window
  *  ("VideoMON" when none is given).  There are two buttons on this
  *  dialog: YES and NO, placed below the message.  Only one receiver, the
  *  dialog object itself, handles the button and window events.
  */
public final class ConfirmDialog
    extends Dialog
    implements ActionListener, KeyListener, WindowListener {

  private boolean confirmed = false;

  private Label message;
  private Button yesButton;
  private Button noButton;

  public ConfirmDialog(Frame parentFrame, String title, String message) {
    // The last argument makes the dialog modal, so show() blocks the caller until hide() runs.
    super(parentFrame, (title != null ? title : "VideoMON"), true);

    this.message = UiFactory.createLabel("title", message, Label.CENTER, UiFactory.LABEL_FONT);
    // The message goes on top and the buttons at the bottom.

    Panel messagePanel = new Panel(new FlowLayout());
    messagePanel.add(this.message);

    Panel buttonPanel = new Panel(new FlowLayout());
    yesButton = UiFactory.createButton("yes", "sim", UiFactory.BUTTON_FONT, this);
    noButton  = UiFactory.createButton("no",  "não", UiFactory.BUTTON_FONT, this);
    // No is added first, so it sits to the left of Yes.
    buttonPanel.add(noButton);
    buttonPanel.add(yesButton);

    setLayout(new BorderLayout());
    add(messagePanel, BorderLayout.NORTH);
    add(buttonPanel, BorderLayout.SOUTH);

    // Center the dialog on the parent frame
    pack();
    Dimension size = getSize();
    Rectangle bounds = parentFrame.getBounds();
    // Centers on the parent frame, then clamps to 0 so a frame near the top-left screen edge
    // cannot push the dialog off screen.
    int x = bounds.x+(bounds.width-size.width)/2;
    int y = bounds.y+(bounds.height-size.height)/2;
    if (x<0) x=0;
    if (y<0) y=0;
    setLocation(x,y);

    // Register the listeners
    addWindowListener(this);
  }

  public final boolean getConfirmed() {
    return confirmed;
  }

  public final void actionPerformed(ActionEvent event) {
    // Any action source other than the No button counts as confirmation.
    confirmed = (event.getSource() != noButton);
    hide();
  }
  public final void keyPressed(KeyEvent event) {}
  public final void keyReleased(KeyEvent event) {}
  public final void keyTyped(KeyEvent event) {}
  public final void windowActivated(WindowEvent event) {}
  public final void windowClosed(WindowEvent event) {}
  /**
   * Closing the window is treated as a refusal.
   */
  public final void windowClosing(WindowEvent event) {
    confirmed = false;
    hide();
  }
  public final void windowDeactivated(WindowEvent event) {}
  public final void windowDeiconified(WindowEvent event) {}
  public final void windowIconified(WindowEvent event) {}
  public final void windowOpened(WindowEvent event) {}
}
