/*
 * Shows a 12-pixel status bar with four labels: the current frame's time, index and byte size, and
 * a session line with protocol version, key and camera grid position. Each paint reads these from
 * the controller's current stream. The time, index and size labels carry popup menus and respond
 * to left clicks. Menu picks and clicks become controller commands, a seek dialog, or a
 * transfer-size change through the controller's parseTransferSize and setTransferSize. setBounds
 * fixes the label positions that paint's divider lines depend on, and release drops the controller
 * so later paints leave the labels untouched.
 */
package com.ElnoNo.NetCAM;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.MenuComponent;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 *  It displays status information of the current frame. It has three
 *  main functions:
 *  
 *<ul>
 *  <li> It allow the user to set the time
 *  to be replayed.
 *  <li> It allow the user to chose the transfer size.
 *  <li> It displays frame time, frame index and frame size.
 *</ul>
 */
public 
final class CameraStatusBar extends BasePanel 
                              implements ActionListener, ItemListener,
                                         MouseListener {

    /**
     * Read by paint, the menu handlers and the click handlers. release sets it to null, after
     * which paint skips all label updates.
     */
    private CameraController controller = null;
    
    /**
     * The time, index and size labels each get a popup menu and this object as mouse listener in
     * the constructor. The data label gets neither, so clicks on it do nothing.
     */
    private Label timeLabel = null;
    private Label indexLabel = null;
    private Label sizeLabel = null;
    private Label dataLabel = null;

    /**
     * Kept so actionPerformed can tell which label's menu was used, by comparing a menu item's
     * parent against these, and so the mouse handlers can show the right menu.
     */
    private PopupMenu timeMenu = null;
    private PopupMenu indexMenu = null;
    private PopupMenu sizeMenu = null;

    public CameraStatusBar(CameraController c, int w) {
        super((byte) 0);

        this.controller = c;

        this.setBackground( UiFactory.statusBackground );

        Color cText = Color.black;
        Color cBack = Color.white;

        // clock
        String s = "time";
        Label l0 = 
            UiFactory.createLabel
                (s, 
                 "", 
                 Label.CENTER,
                 UiFactory.statusFont);
        l0.setForeground(cText);
        l0.setBackground(cBack);

        // actionPerformed acts on these two entries by item name. The index menu below repeats the
        // same pair and posts the same commands.
        PopupMenu m0 = UiFactory.createPopupMenu ("time", "time", UiFactory.statusFont, this);
        MenuItem i1 = UiFactory.createMenuItem ("- inf", "- inf", this);
        m0.add(i1);
        MenuItem i2 = UiFactory.createMenuItem ("+ inf", "+ inf", this);
        m0.add(i2);
        this.timeMenu = m0;
        l0.add(m0);
        l0.addMouseListener(this);

        this.timeLabel = l0;
        this.add(l0);

        // current frame index
        cText = Color.black;
        cBack = UiFactory.indexBackground;
        s = "index";
        l0 = 
            UiFactory.createLabel
                (s, 
                 "", 
                 Label.RIGHT,
                 UiFactory.statusFont);
        l0.setForeground(cText);
        l0.setBackground(cBack);

        m0 = UiFactory.createPopupMenu ("index", "index", UiFactory.statusFont, this);
        i1 = UiFactory.createMenuItem ("- inf", "- inf", this);
        m0.add(i1);
        i2 = UiFactory.createMenuItem ("+ inf", "+ inf", this);
        m0.add(i2);
        this.indexMenu = m0;
        l0.add(m0);
        l0.addMouseListener(this);

        this.indexLabel = l0;
        this.add(l0);

        // size
        cText = Color.black;
        cBack = UiFactory.sizeBackground;
        s = "size";
        l0 = 
            UiFactory.createLabel
                (s, 
                 "", 
                 Label.RIGHT,
                 UiFactory.statusFont);
        l0.setForeground(cText);
        l0.setBackground(cBack);

        // Entries list transfer sizes from 256 bytes to 16Kb, plus "0" shown as "inf". On
        // selection actionPerformed passes the item's name to parseTransferSize. "custom" is the
        // same string a left click on this label passes.
        m0 = UiFactory.createPopupMenu ("transfersize", "transfersize", UiFactory.statusFont, this);
             
                    MenuItem i = UiFactory.createMenuItem( "0", "inf", this );
                    m0.add(i);

                    i = UiFactory.createMenuItem( "256", "256 bytes", this );
                    m0.add(i);

                    i = UiFactory.createMenuItem( "512", "512 bytes", this );
                    m0.add(i);

                    i = UiFactory.createMenuItem( "768", "768 bytes", this );
                    m0.add(i);

                    i = UiFactory.createMenuItem( "1024", "1Kb", this );
                    m0.add(i);

                    i = UiFactory.createMenuItem( "1536", "1.5Kb", this );
                    m0.add(i);

                    i = UiFactory.createMenuItem( "2048", "2Kb", this );
                    m0.add(i);

                    i = UiFactory.createMenuItem( "2560", "2.5Kb", this );
                    m0.add(i);

                    i = UiFactory.createMenuItem( "3072", "3Kb", this );
                    m0.add(i);

                    i = UiFactory.createMenuItem( "4096", "4Kb", this );
                    m0.add(i);

                    i = UiFactory.createMenuItem( "5120", "5Kb", this );
                    m0.add(i);

                    i = UiFactory.createMenuItem( "6144", "6Kb", this );
                    m0.add(i);

                    i = UiFactory.createMenuItem( "7168", "7Kb", this );
                    m0.add(i);

                    i = UiFactory.createMenuItem( "8192", "8Kb", this );
                    m0.add(i);

                    i = UiFactory.createMenuItem( "10240", "10Kb", this );
                    m0.add(i);

                    i = UiFactory.createMenuItem( "12288", "12Kb", this );
                    m0.add(i);

                    i = UiFactory.createMenuItem( "16384", "16Kb", this );
                    m0.add(i);

                    /////  separator
                    m0.addSeparator();

                    i = UiFactory.createMenuItem( "custom", "custom", this );
                    m0.add(i);

        this.sizeMenu = m0;
        l0.add(m0);
        l0.addMouseListener(this);

        this.sizeLabel = l0;
        this.add(l0);

        // version, session name and camera label
        cText = Color.black;
        cBack = Color.white;
        l0 = 
            UiFactory.createLabel
                ("data", 
                 "", 
                 Label.LEFT,
                 UiFactory.statusFont);
        l0.setForeground(cText);
        l0.setBackground(cBack);

        this.dataLabel = l0;
        this.add(l0);

        // The zero height is not kept once setBounds runs, since setBounds forces the bar to 12
        // pixels.
        this.setSize (w, 0);
    }

    public 
    final void release() {
        
        // Only the controller reference is dropped. paint then skips label updates but still draws
        // the divider lines.
        this.controller = null;
    }

    /**
     *  It updates the graphic screen. Applet call this method when
     *  needed.
     *
     */
    public
    final void update(Graphics g) {

        // Calls paint directly instead of AWT's default update, which clears the background first,
        // so a repaint does not blank the bar before the labels are redrawn.
        this.paint(g);
    }

    /**
     *  It updates dynamic content (the frame time, index, size
     *  and the session data).
     */
    public
    final void paint(Graphics g) {

        super.paint(g);

        Label label = null;

        if( this.controller != null ) {

            // The frame is read fresh on each paint, so the labels show whatever frame the stream
            // reports at repaint time.
            CameraFrame stats = this.controller.currentStream.getCurrentFrame();

            label = this.timeLabel;
            // A zero or negative value shows as an empty label rather than a formatted number. The
            // index and size labels below follow the same rule.
            label.setText
                       ( stats.timestamp <= 0 ? "" : UiFactory.formatTime(stats.timestamp,3));

            label.update(g);

            label = this.indexLabel;
            label.setText
                       ( stats.frameIndex <= 0 ? "" : UiFactory.formatCount(stats.frameIndex));

            label.update(g);

            label = this.sizeLabel;
            label.setText
                       ( stats.dataLength <= 0 ? "" : UiFactory.formatCount(stats.dataLength));
            label.update(g);

            // The session line needs an open stream with a known protocol version; otherwise it is
            // cleared. Grid coordinates are shown one-based: version 2, key text AB, gridX 0 and
            // gridY 2 give "v2 : # AB : Cam 1/3".
            if( this.controller.currentStream.isOpen() && this.controller.currentStream.protocolVersion != null ) {

                String  sName = new String(stats.key);

                label = this.dataLabel;
                StringBuffer buff = new StringBuffer ("v");

                buff.append( this.controller.currentStream.protocolVersion ).
                     append( " : # " ).
                     append( sName ).
                     append( " : Cam " ).
                     append( stats.gridX + 1 ).
                     append( "/" ).
                     append( stats.gridY + 1 );

                label.setText( buff.toString() );

            } else {
                label = this.dataLabel;
                label.setText( "" );
            }
            // Runs after both branches, since label holds the data label either way.
            label.update(g);
        }

        // The three vertical lines fall on the one-pixel gaps that setBounds leaves between labels
        // at x 159, 255 and 319. They are drawn even when the controller is gone.
        g.setPaintMode();
        g.setColor(Color.black);
        g.drawLine(159, 0, 159, 12);
        g.drawLine(255, 0, 255, 12);
        g.drawLine(319, 0, 319, 12);
    }

    /**
     *  It lays out the labels in a bar 12 pixels high.
     */
    public
    final void setBounds(int x, int y, int w, int h) {

        // The height argument is ignored; the bar and all labels are 12 pixels high.
        super.setBounds(x, y, w, 12);

        this. timeLabel.setBounds(0, 0, 159, 12);
        this.indexLabel.setBounds(160, 0, 95, 12);
        this. sizeLabel.setBounds(256, 0, 63, 12);

        // The data label takes the width left after the first 320 pixels, so w 500 gives it 180. A
        // bar narrower than 320 gives it width 0 instead of a negative width.
        int m = w - 320;
        if( m < 0 )                 m = 0;

        this.dataLabel.setBounds(320, 0, m, 12);

        return;
    }

    public final
    void itemStateChanged(ItemEvent e) {}

    public final
    void actionPerformed(ActionEvent e) {

        Object o = null;
        if( (o = e.getSource()) instanceof MenuItem ) {

            MenuItem i = (MenuItem) o;

            // Items added to the three popups have a PopupMenu as parent. Identity with a stored
            // menu picks the branch.
            PopupMenu m = (PopupMenu) i.getParent();

            if( m == this.timeMenu ) {

                String s = null;

                // Both the time and index menus map "- inf" to command 6 and "+ inf" to command 7.
                // Any other name posts nothing.
                if( (s = i.getName()).equals("- inf") ) {

                    this.controller.postCommand(6);

                } else if( s.equals("+ inf") ) {

                    this.controller.postCommand(7);

                }
                return;
            } else if( m == this.indexMenu ) {

                String s = null;

                if( (s = i.getName()).equals("- inf") ) {

                    this.controller.postCommand(6);

                } else if( s.equals("+ inf") ) {

                    this.controller.postCommand(7);

                }
                return;
            } else if( m == this.sizeMenu ) {

                // A negative result from parseTransferSize leaves the transfer size unchanged, and
                // control falls through to the final return.
                int stepCount = -1;
                if( (stepCount = 
                     this.controller.parseTransferSize(i.getName())) 
                        >= 0 ) {

                    this.controller.setTransferSize(stepCount);
                    return;
                }
            }
        }
        return;
    }

    public final
    void mouseClicked(MouseEvent e) {}

    public final 
    void mouseEntered(MouseEvent e) {}

    public final 
    void mouseExited(MouseEvent e) {}

    public final 
    void mousePressed(MouseEvent e) {

        Object o = e.getSource();

        // The popup trigger is checked in both mousePressed and mouseReleased because AWT
        // platforms differ in which of the two events reports it.
        if( e.isPopupTrigger() ) {

            if( o == this.timeLabel ) {
                this.timeMenu.show(e.getComponent(), e.getX(), e.getY());

            } else if( o == this.indexLabel ) {
                this.indexMenu.show(e.getComponent(), e.getX(), e.getY());

            } else if( o == this.sizeLabel ) {
                this.sizeMenu.show(e.getComponent(), e.getX(), e.getY());

            }

        } else {

            // A plain left press does one of three things. It opens the time chooser, or the
            // event-index dialog, which seeks through the controller once a positive index is
            // confirmed. Or it takes the same "custom" transfer-size path as the size menu's last
            // item.
            if( (e.getModifiers() & InputEvent.BUTTON1_MASK ) ==
                InputEvent.BUTTON1_MASK ) {

                if( o == this.timeLabel ) {
                    CalendarDialog.chooseTime(this.controller);

                } else if( o == this.indexLabel ) {
                    InputDialog.gotoEvent(this.controller);

                } else if( o == this.sizeLabel ) {

                    int stepCount = -1;
                    if( (stepCount = 
                         this.controller.parseTransferSize("custom")) 
                            >= 0 ) {

                        this.controller.setTransferSize(stepCount);
                    }
                }
            }
        }
        return;
    }

    public final 
    void mouseReleased(MouseEvent e) {

        Object o = e.getSource();

        if( e.isPopupTrigger() ) {

            if( o == this.timeLabel ) {
                this.timeMenu.show(e.getComponent(), e.getX(), e.getY());

            } else if( o == this.indexLabel ) {
                this.indexMenu.show(e.getComponent(), e.getX(), e.getY());

            } else if( o == this.sizeLabel ) {
                this.sizeMenu.show(e.getComponent(), e.getX(), e.getY());

            }
        }
    }
}
