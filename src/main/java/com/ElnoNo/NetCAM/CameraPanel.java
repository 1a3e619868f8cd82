/*
 * Hosts every camera, alarm, image, text and frame component held in the shared UiFactory.config,
 * and adds a right-click menu for actions on all cameras. The panel has no layout manager, so each
 * child keeps the bounds it already carries. Menu commands either open a ConnectionDialog and
 * store its result in the config, or post one mode number to every camera view.
 */
package com.ElnoNo.NetCAM;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public final class CameraPanel
    extends Panel
    implements ActionListener, MouseListener {

  private PopupMenu contextMenu = null; // Popup menu, for adding connections/cameras

  /**
   * Paints straight over the old image, skipping the background clear that Component.update would
   * do first.
   */
  public final void update(Graphics g) {
    paint(g);
  }

  public final void paint(Graphics g) {
    super.paint(g);
    // The white box is width-1 by height-1 so it stays inside camBounds; the black box grows one
    // pixel on each side, so camFullBounds (10,10,100,80) gives drawRect(9,9,101,81), just outside
    // pixels 10 to 109.
    if (UiFactory.config.frameEnabled) {
      g.setColor(Color.white);
      for (int i = 0; i < UiFactory.config.camCount; i++) {
        if (UiFactory.config.cams[i].view.popupFrame != null) {
          Rectangle rectangle = UiFactory.config.camBounds[i];
          g.drawRect(rectangle.x, rectangle.y,
              rectangle.width - 1, rectangle.height - 1);
        }
      }
      g.setColor(Color.black);
      for (int i = 0; i < UiFactory.config.camCount; i++) {
        Rectangle rectangle = UiFactory.config.camFullBounds[i];
        g.drawRect(rectangle.x - 1, rectangle.y - 1,
            rectangle.width + 1, rectangle.height + 1);
      }
    }
  }

  /**
   * AWT draws earlier-added children on top, so cameras sit above alarms, images, texts and
   * frames, and the background image, added last, is drawn behind all of them.
   */
  private void addChildren() {
    setBackground(UiFactory.config.bgColor);
    int k;
    for (k = 0; k < UiFactory.config.camCount; k++) {
      add(UiFactory.config.cams[k]);
      UiFactory.config.cams[k].view.setParentHandler(this);
    }
    for (k = 0; k < UiFactory.config.alarmCount; k++) {
      add(UiFactory.config.alarms[k]);
    }
    for (k = 0; k < UiFactory.config.imageCount; k++){
      add(UiFactory.config.images[k]);
    }
    for (k = 0; k < UiFactory.config.textCount; k++) {
      add(UiFactory.config.texts[k]);
    }
    for (k = 0; k < UiFactory.config.frameCount; k++) {
      add(UiFactory.config.frames[k]);
    }
    if (UiFactory.config.bgImage != null) {
      add(UiFactory.config.bgImage);
    }
  }

  /**
   * Static, so it acts on the shared config without needing a panel instance; alarms are paused
   * before camera video is stopped.
   */
  public static void stopAll() {
    for (int i = 0; i < UiFactory.config.alarmCount; i++) {
      UiFactory.config.alarms[i].pause();
    }
    for (int i = 0; i < UiFactory.config.camCount; i++) {
      UiFactory.config.cams[i].stopVideo();
    }
  }

  public static void startAll() {
    for (int i = 0; i < UiFactory.config.alarmCount; i++) {
      UiFactory.config.alarms[i].startThread();
    }
    for (int i = 0; i < UiFactory.config.camCount; i++) {
      UiFactory.config.cams[i].getThread();
    }
  }

  /**
   * The popup menu must be added to this panel before show can open it here.
   */
  public CameraPanel() {
    super(null); // User-managed layout
    PopupMenu pm = new PopupMenu("CameraPanel");
    pm.add(UiFactory.createMenuItem("addconnection", "adicionar conexão", this));
    pm.add(UiFactory.createMenuItem("addcamera", "adicionar câmera", this));
    pm.addSeparator();
    pm.add(UiFactory.createMenuItem("realtimetall", "monitorar todas as câmeras", this));
    pm.add(UiFactory.createMenuItem("stopall", "parar todas as câmeras", this));
    pm.add(UiFactory.createMenuItem("disconnectall", "desconectar todas as câmeras", this));
    contextMenu = pm;
    add(pm);
    addMouseListener(this);
    addChildren();
  }

  public final void mouseClicked(MouseEvent e) { }
  public final void mouseEntered(MouseEvent e) { }
  public final void mouseExited(MouseEvent e) { }
  /**
   * Both press and release are checked because platforms differ on which of them reports the popup
   * trigger.
   */
  public final void mousePressed(MouseEvent e) {
    // Show the context menu on the platform's popup trigger.
    if (e.isPopupTrigger()) {
      contextMenu.show(e.getComponent(), e.getX(), e.getY());
    }
  }
  public final void mouseReleased(MouseEvent e) {
    // Show the context menu on the platform's popup trigger.
    if (e.isPopupTrigger()) {
      contextMenu.show(e.getComponent(), e.getX(), e.getY());
    }
  }
  /**
   * Synchronized on this panel so that two calls cannot interleave their loops; actionPerformed
   * passes 2 to monitor all cameras, 1 to stop them and 18 to disconnect them.
   */
  private synchronized void applyModeToAll(int mode) {
    for (int i = 0; i < UiFactory.config.camCount; i++) {
      UiFactory.config.cams[i].view.postCommand(mode);
    }
  }

  public final void actionPerformed(ActionEvent event) {
    String command = UiFactory.commandOf(event);
    if (command == null)
      return;
    // Match the commands of the context menu; any other command is ignored.
    if (command.equals("addconnection")) {
      // A new connection starts from an empty CameraConfig with index -1; the result is stored
      // only when the dialog reports confirmation, after which validate lays the panel out again.
      ConnectionDialog cd =
		  new ConnectionDialog(UiFactory.frameOf(this), null, -1,
              new CameraConfig());
      cd.show();
      if (cd.isConfirmed()) {
        UiFactory.config.addConnection(-1, cd.getResult(), new CameraSource());
        validate();
      }
      return;
    }
    if (command.equals("addcamera")) {
      return;  // adding a single camera is not handled here
    }
    if (command.equals("realtimetall")) {
      applyModeToAll(2);
      return;
    }
    if (command.equals("stopall")) {
      applyModeToAll(1);
      return;
    }
    if (command.equals("disconnectall")) {
      applyModeToAll(18);
      return;
    }
  }
}
