/*
 * Top-level window that shows the shared ConnectionPanel from UiFactory.config.layout. If that
 * panel already has a parent, the frame borrows it and gives it back on close; otherwise it
 * creates the panel, and closing exits the JVM. startThread shows the frame on its own thread,
 * which then waits until close sets running and notifies it. Horizontal scrolling moves the view
 * left by scrollOffset cell widths and widens it by the same amount in doLayout.
 */
package com.ElnoNo.NetCAM;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public final class MainFrame
    extends Frame
    implements ActionListener, WindowListener, Runnable {

  private MenuBar 	    menuBar;
  private ConnectionPanel     view;
  /**
   * Original parent of the view, or null when this frame created it; this choice decides which
   * branch close takes.
   */
  private Container  	    container;
  private Rectangle 	    savedBounds;
  /**
   * Scroll position counted in columns, not pixels.
   */
  private int                 scrollOffset;
  private Thread              thread = null;
  /**
   * Set by close to release the thread waiting in run.
   */
  private boolean             running = false;

  /**
   * Creates and starts the thread only once; later calls return the same thread until close clears
   * it.
   */
  public final Thread startThread() {
    if (thread == null) {
      thread = new Thread(this);
      thread.start();
    }
    return thread;
  }

  /**
   * The loop checks running again after each wakeup, so a spurious wakeup or an ignored interrupt
   * does not end the thread early.
   */
  public final void run() {
    setVisible(true);
    synchronized (this) {
      while (!running) {
        try {
          wait();
        }
        catch (InterruptedException e) { }
      }
    }
  }
	
  /**
   * The waiting thread is released and joined before the frame is hidden; if no thread was
   * started, this step is skipped.
   */
  private void close() {
    if (thread != null) {
      synchronized (this) {
        running = true;
        this.notify();
      }
      try {
        thread.join();
      }
      catch (InterruptedException e) { }
      thread = null;
    }
    setVisible(false);
    if (container != null) { // Give the view back to its original container
      view.setBounds(savedBounds);
      container.add(view);
      container = null;
      view = null;
      UiFactory.config.controlBar = null;
      dispose();
    }
    else {
      // This branch owns the view, so after dispose it ends the whole JVM.
      remove(view);
      view = null;
      UiFactory.config.controlBar = null;
      dispose();
      System.exit(0);
    }
  }

  public final void update(Graphics g) {
    paint(g);
  }

  /**
   * With scrollOffset 3, 2 columns and a cell width of 200, the offset drops to 1, and the view
   * starts 200 pixels left of the inset and is 200 pixels wider, so its right edge still meets the
   * client area's right edge.
   */
  public final void doLayout() {
    super.doLayout();
    Insets insets = getInsets();
    Dimension size = getSize();
    int width = size.width - insets.left - insets.right;
    int height = size.height - insets.top - insets.bottom;
    // Offset is clamped to columns - 1; columnsNeeded gives at least one column, so it stays at
    // 0 or above.
    int columns = view.columnsNeeded(height);
    // Reposition child containers and components for scrolling
    if (scrollOffset >= columns) {
      scrollOffset = columns - 1; // keep the offset within the available columns
    }
    int horizontalOffset = scrollOffset * view.cellWidth();
    view.setBounds(insets.left - horizontalOffset, insets.top,
        width + horizontalOffset, height);
  }

  /**
   * Stops at 0 and lays out again only when the offset changes.
   */
  private void scrollBack() {
    if (scrollOffset > 0) {
      scrollOffset--;
      doLayout();
    }
  }

  /**
   * The upper limit comes from getColumnCount, and doLayout may then lower the offset further from
   * the column count it computes.
   */
  private void scrollForward() {
    int maximumOffset = view.getColumnCount() - 1;
    if (scrollOffset < maximumOffset) {
      scrollOffset++;
      doLayout();
    }
  }

  public MainFrame(String title) {
    super(title);
    // With no layout manager, super.doLayout places nothing, so doLayout sets the view's bounds
    // itself.
    setLayout(null);
    MenuBar mb = new MenuBar();
    Menu m = UiFactory.createMenu("file", "Arquivo", null);
    m.add(UiFactory.createMenuItem("newfile", "Novo", this));
    m.add(UiFactory.createMenuItem("openfile",  "Abrir", this));
    m.add(UiFactory.createMenuItem("savefile",  "Salvar", this));
    m.addSeparator();
    m.add(UiFactory.createMenuItem("exit", "Sair", this));
    mb.add(m);
    m = UiFactory.createMenu("connection", "Conexão", null);
    m.add(UiFactory.createMenuItem("newconnection",
        "Nova", this));
    mb.add(m);
    m = UiFactory.createMenu("scroll", "Scroll", null);
    m.add(UiFactory.createMenuItem("left", "<<", this));
    m.add(UiFactory.createMenuItem("right", ">>", this));
    mb.add(m);
    // Add the menu bar
    menuBar = mb;
    setMenuBar(menuBar);
    //
    // Now obtain the central view component
    //
    synchronized(UiFactory.config) {
      view = UiFactory.config.layout;
      if (view != null) {
        container = UiFactory.config.layout.getParent();
        savedBounds = UiFactory.config.layout.getBounds();
      }
      if (view == null) {
        view = new ConnectionPanel();
        UiFactory.config.layout = view;
      }
    }
    add(view);
    // Creating the native peer first makes getInsets report the real decoration sizes used for the
    // window size below.
    addNotify();
    // Set the size of the window
    Insets insets = getInsets();
    Rectangle bounds = UiFactory.config.bounds;
    // Without a saved size, the window is one cell wide and the panel's preferred height tall,
    // plus the insets.
    if (bounds == null)
			bounds = new Rectangle(0, 0,
					 ConnectionPanel.cellWidth() + insets.left + insets.right,
					 ConnectionPanel.preferredHeight() + insets.top + insets.bottom);
    setBounds(bounds);
    // Position the view to the upper-left corner
    scrollOffset = 0;
    view.setBounds(insets.left, insets.top, bounds.width, bounds.height);
    // Register the listeners
    addWindowListener(this);
  }

  public final void windowActivated(WindowEvent e) {}
  public final void windowClosed(WindowEvent e) {}
  public final void windowClosing(WindowEvent e) {
    close();
  }
  public final void windowDeactivated(WindowEvent e) {}
  public final void windowDeiconified(WindowEvent e) {}
  public final void windowIconified(WindowEvent e) {}
  public final void windowOpened(WindowEvent e) {}
  public final void actionPerformed(ActionEvent event) {
    String command = UiFactory.commandOf(event);
    if (command == null) {
      return;
    }
    if (command.equals("newfile")) {
      UiFactory.config.clearConnections();
      validate();
      return;
    }
    if (command.equals("openfile")) {
      UiFactory.config.loadConfig(this);
      validate();
      return;
    }
    if (command.equals("savefile")) {
      UiFactory.config.saveConfig(this);
      return;
    }
    if (command.equals("exit")) {
      close();
      return;
    }
    // The new entry goes at index i = count, and its dialog is prefilled from the last
    // connection's config and options; the title shows i+1, so the first connection is "# 1".
    if (command.equals("newconnection")) {
      // Try to get the previous configuration for the connection
      int i = UiFactory.config.count;
      CameraConfig cc;
      CameraSource cs;
      if (i > 0) {
        cc = UiFactory.config.getConnection(i-1);
        cs = UiFactory.config.getConnectionOptions(i-1);
      }
      else {
        cc = new CameraConfig();
        cs = new CameraSource();
      }
      ConnectionDialog cd =
          new ConnectionDialog(UiFactory.frameOf(this), "Inserir conexão # "+(i+1), i, cc);
      cd.show();
      if (cd.isConfirmed()) {
        UiFactory.config.addConnection(i, cd.getResult(), cs);
        validate();
      }
      return;
    }
    if (command.equals("left")) {
      scrollForward();
      repaint();
      return;
    }
    if (command.equals("right")) {
      scrollBack();
      repaint();
      return;
    }
    // Any command not handled above is only printed to standard output.
    System.out.println(command);
  }
}
