/*
 * Builds a one-row AWT toolbar of eight 20-pixel image buttons, followed by a label for a
 * reference timestamp, and turns user input into work on a shared CameraController. A plain click
 * on a button posts a numeric command through postCommand. A popup trigger on a button or on the
 * label first refreshes that popup's check marks from controller fields and then shows the popup.
 * Each chosen item arrives as an ActionEvent or, for checkbox items, as an ItemEvent; the owning
 * menu's identity routes it to a handler that writes maxWait, skipDelay, frameStep, timeStep,
 * realtimeMode or seekTimestamp back into the controller.
 */
package com.ElnoNo.NetCAM;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * PlaybackToolbar shows the playback buttons with their popup menus
 * and a label with the reference time.
 */

public final class PlaybackToolbar extends BasePanel implements ActionListener,
               ItemListener, MouseListener {
    /** Private member variables */
    private CameraController controller;
    /**
     * Buttons in left-to-right order; the constructor places them at x = 0, 20 and so on up to
     * 140, each carrying its own popup menu.
     */
    private ImageButton skipTimeBackward;
    private ImageButton skipFrameBackward;
    private ImageButton playBackward;
    private ImageButton stop;
    private ImageButton playForward;
    private ImageButton skipFrameForward;
    private ImageButton skipTimeForward;
    private ImageButton realtime;
    /**
     * Shows the controller's seekTimestamp; setBounds and refreshTimeLabel both dereference it, so
     * it must exist before either runs.
     */
    private Label timeLabel = null;
    /**
     * X position where the label starts, equal to the width of the eight buttons: 8 * 20 = 160.
     */
    private int labelOffset = 0;
    /**
     * The one button shown toggled, or null; it changes only through setActiveButton, so at most
     * one button is toggled at a time.
     */
    private ImageButton activeButton = null;
    /**
     * The handlers compare these menu references by identity to pick what to do, so each menu must
     * be kept in its own field when it is built.
     */
    private PopupMenu realtimeMenu = null;
    private PopupMenu playForwardMenu = null;
    private PopupMenu playBackwardMenu = null;
    private PopupMenu skipFrameForwardMenu = null;
    private PopupMenu skipFrameBackwardMenu = null;
    private PopupMenu skipTimeForwardMenu = null;
    private PopupMenu skipTimeBackwardMenu = null;
    private PopupMenu stopMenu = null;
    /**
     * Popup attached to timeLabel rather than to a button; its items act on realtimeMode and
     * seekTimestamp.
     */
    private PopupMenu referenceMenu = null;

    /* Logic for toolbar display */

    private synchronized void setActiveButton (ImageButton newButton) {
        // Asking for the current button again does nothing. Otherwise the previous button is reset
        // before the new one is toggled, so activatePlayForward followed by activateStop leaves
        // only stop toggled.
        if (activeButton != newButton) {
            if (activeButton != null) activeButton.reset();
            if (newButton != null) newButton.setToggled(true);
            activeButton = newButton;
        }
    }

    /**
     * Public entry points that mirror the playback state on the toolbar; passing null clears the
     * toggle entirely.
     */
    public final void clearActiveButton() { setActiveButton(null); }
    public final void activateSkipTimeBackward() {
                          setActiveButton(skipTimeBackward); }
    public final void activateSkipFrameBackward() {
                          setActiveButton(skipFrameBackward); }
    public final void activatePlayBackward() {
                          setActiveButton(playBackward); }
    public final void activateStop() { setActiveButton(stop); }
    public final void activatePlayForward() { setActiveButton(playForward); }
    public final void activateSkipFrameForward() {
                          setActiveButton(skipFrameForward); }
    public final void activateSkipTimeForward() {
                          setActiveButton(skipTimeForward); }
    public final void activateRealtime() { setActiveButton(realtime); }

    /* Menu creation logic */

    private ImageButton createButton(Image up, Image down, Image undlup,
                                     Image undldw, Image dim) {
        // Registering this as both listeners lets a plain click post a command through
        // actionPerformed, while a popup trigger reaches mousePressed or mouseReleased.
        ImageButton button = new ImageButton(up, down, undlup, undldw, dim);
        button.addActionListener(this);
        button.addMouseListener(this);
        return button;
    }

    /**
     * Item names are the values handleRateMenuItem parses, either inf or a number of frames per
     * second. Presets sit at indexes 0 to 8, the separator at 9 and custom at 10, and
     * updateRateMenuChecks addresses the items by those indexes.
     */
    private PopupMenu createRateMenu(String name, String label, Font font) {
        PopupMenu menu = UiFactory.createPopupMenu(name, label, font, this);
        menu.add(UiFactory.createCheckboxItem("inf",  "inf", this));
        menu.add(UiFactory.createCheckboxItem("1",    "1 fps", this));
        menu.add(UiFactory.createCheckboxItem("2",    "2 fps", this));
        menu.add(UiFactory.createCheckboxItem("2.5",  "2.5 fps", this));
        menu.add(UiFactory.createCheckboxItem("4",    "4 fps", this));
        menu.add(UiFactory.createCheckboxItem("5",    "5 fps", this));
        menu.add(UiFactory.createCheckboxItem("8",    "8 fps", this));
        menu.add(UiFactory.createCheckboxItem("10",   "10 fps", this));
        menu.add(UiFactory.createCheckboxItem("20",   "20 fps", this));
        menu.addSeparator();
        menu.add(UiFactory.createCheckboxItem("custom", "custom", this));
        return menu;
    }

    /**
     * custom ends true if any preset matched, and the custom item is checked only when none did,
     * with its label showing the value. For example, 3.0 matches no preset, so item 10 reads
     * "custom (3.0)" and is checked. A value of 5.0 checks item 5 and leaves item 10 unchecked as
     * plain "custom". Matching uses exact double equality.
     */
    private static void updateRateMenuChecks(PopupMenu menu, double value) {
        boolean custom = false;
        boolean match;
        UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(0),
                                      null, match = value == 0.0); // inf
        custom |= match;
        UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(1),
                                      null, match = value == 1.0);
        custom |= match;
        UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(2),
                                      null, match = value == 2.0);
        custom |= match;
        UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(3),
                                      null, match = value == 2.5);
        custom |= match;
        UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(4),
                                      null, match = value == 4.0);
        custom |= match;
        UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(5),
                                      null, match = value == 5.0);
        custom |= match;
        UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(6),
                                      null, match = value == 8.0);
        custom |= match;
        UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(7),
                                      null, match = value == 10.0);
        custom |= match;
        UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(8),
                                      null, match = value == 20.0);
        custom |= match;
        // Index 10, not 9, because addSeparator in createRateMenu took index 9.
        UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(10),
                  custom? "custom": "custom ("+value+")", !custom);
    }

    /**
     * Presets are powers of two from 1 to 1024 at indexes 0 to 10, with the separator at 11 and
     * custom at 12; handleEventMenuItem parses the names as longs.
     */
    private PopupMenu createEventMenu(String name, String label, Font font) {
        PopupMenu menu = UiFactory.createPopupMenu(name, label, font, this);
        menu.add(UiFactory.createCheckboxItem("1",    "1 evento", this));
        menu.add(UiFactory.createCheckboxItem("2",    "2 eventos", this));
        menu.add(UiFactory.createCheckboxItem("4",    "4 eventos", this));
        menu.add(UiFactory.createCheckboxItem("8",    "8 eventos", this));
        menu.add(UiFactory.createCheckboxItem("16",   "16 eventos", this));
        menu.add(UiFactory.createCheckboxItem("32",   "32 eventos", this));
        menu.add(UiFactory.createCheckboxItem("64",   "64 eventos", this));
        menu.add(UiFactory.createCheckboxItem("128",  "128 eventos", this));
        menu.add(UiFactory.createCheckboxItem("256",  "256 eventos", this));
        menu.add(UiFactory.createCheckboxItem("512",  "512 eventos", this));
        menu.add(UiFactory.createCheckboxItem("1024", "1024 eventos", this));
        menu.addSeparator();
        menu.add(UiFactory.createCheckboxItem("custom", "custom", this));
        return menu;
    }

    /**
     * Names are durations in microseconds, as the labels show: 1000000 is one second, so
     * 3600000000 is one hour. Several names exceed the int range, which is why handleTimeMenuItem
     * parses them as long. Presets sit at indexes 0 to 9, the separator at 10 and custom at 11.
     */
    private PopupMenu createTimeMenu(String name, String label, Font font) {
        PopupMenu menu = UiFactory.createPopupMenu(name, label, font, this);
        menu.add(UiFactory.createCheckboxItem("1000000",		"1 segundo", this));
        menu.add(UiFactory.createCheckboxItem("10000000",	"10 segundos", this));
        menu.add(UiFactory.createCheckboxItem("60000000",	"1 minuto", this));
        menu.add(UiFactory.createCheckboxItem("600000000",	"10 minutos", this));
        menu.add(UiFactory.createCheckboxItem("3600000000",	"1 hora", this));
        menu.add(UiFactory.createCheckboxItem("21600000000",	"6 horas", this));
        menu.add(UiFactory.createCheckboxItem("86400000000",	"1 dia", this));
        menu.add(UiFactory.createCheckboxItem("604800000000",	"1 semana", this));
        menu.add(UiFactory.createCheckboxItem("2592000000000",	"1 m\u00eas", this)); // 30 days
        menu.add(UiFactory.createCheckboxItem("31536000000000",	"1 ano", this));   // year/365 days
        menu.addSeparator();
        menu.add(UiFactory.createCheckboxItem("custom", "custom", this));
        return menu;
    }

    /**
     * Brings one menu's check marks in line with the controller just before the menu is shown; the
     * controller field it reads depends on which menu field matches by identity.
     */
    private void updateMenuChecks(PopupMenu menu) {
        if (menu == realtimeMenu) {
            // Both rate menus hold a delay; convertRate turns it into the frames-per-second figure
            // the items are named after.
            updateRateMenuChecks(menu, UiFactory.convertRate(controller.maxWait));
        }
        else if (menu == playBackwardMenu || menu == playForwardMenu) {
            // Forward and backward play share skipDelay, so both menus show the same check.
            updateRateMenuChecks(menu, UiFactory.convertRate(controller.skipDelay));
        }
        else if (menu == skipFrameBackwardMenu || menu == skipFrameForwardMenu) {
            // Same preset-or-custom scheme as updateRateMenuChecks, applied to frameStep: a step
            // of 16 checks item 4, while 20 matches nothing, so only item 12 is checked and
            // labelled with formatCount of 20.
            boolean custom = false;
            boolean match;
            long value = controller.frameStep;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(0),
                                         null, match = value == 1);
            custom |= match;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(1),
                                         null, match = value == 2);
            custom |= match;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(2),
                                         null, match = value == 4);
            custom |= match;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(3),
                                         null, match = value == 8);
            custom |= match;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(4),
                                         null, match = value == 16);
            custom |= match;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(5),
                                         null, match = value == 32);
            custom |= match;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(6),
                                         null, match = value == 64);
            custom |= match;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(7),
                                         null, match = value == 128);
            custom |= match;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(8),
                                         null, match = value == 256);
            custom |= match;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(9),
                                         null, match = value == 512);
            custom |= match;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(10),
                                         null, match = value == 1024);
            custom |= match;
            // Index 12 skips the separator at 11.
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(12),
                  custom? "custom": "custom ("+UiFactory.formatCount(value)+")", !custom);
        }
        else if (menu == skipTimeBackwardMenu || menu == skipTimeForwardMenu) {
            // timeStep is compared against the microsecond presets; 30 seconds, or 30000000,
            // matches none, so item 11 is checked and shows formatDuration of that value.
            boolean custom = false;
            boolean match;
            long value = controller.timeStep;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(0),
                                         null, match = value == 1000000);       // 1 second
            custom |= match;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(1),
                                         null, match = value == 10000000);      // 10 seconds
            custom |= match;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(2),
                                         null, match = value == 60000000);      // 1 minute
            custom |= match;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(3),
                                         null, match = value == 600000000);     // 10 minutes
            custom |= match;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(4),
                                         null, match = value == 3600000000l);   // 1 hour
            custom |= match;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(5),
                                         null, match = value == 21600000000l);  // 6 hours
            custom |= match;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(6),
                                         null, match = value == 86400000000l);  // 1 day
            custom |= match;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(7),
                                         null, match = value == 604800000000l); // 1 week
            custom |= match;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(8),
                                         null, match = value == 2592000000000l);// 1 month (30 days)
            custom |= match;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(9),
                                         null, match = value == 31536000000000l);// 1 year (365 days)
            custom |= match;
            // Index 11 skips the separator at 10.
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(11),
                   custom? "custom": "custom ("+UiFactory.formatDuration(value)+")", !custom);
        }
        else if (menu == stopMenu) {
            // nothing to do here
        }
        else if (menu == referenceMenu) {
            // Item 0 is the useref checkbox and item 1 the separator, so items 2 to 7 are clear,
            // copy, paste, sync, now and goto.
            boolean realtime = controller.realtimeMode;
            UiFactory.updateCheckbox((CheckboxMenuItem) menu.getItem(0), null, realtime); // realtime
            // grey if not in realtime
            UiFactory.updateItem(menu.getItem(2), realtime, null);
            UiFactory.updateItem(menu.getItem(3), realtime, null);
            UiFactory.updateItem(menu.getItem(4), realtime, null);
            UiFactory.updateItem(menu.getItem(5), realtime, null);
            UiFactory.updateItem(menu.getItem(6), realtime, null);
            UiFactory.updateItem(menu.getItem(7), realtime, null);
        }
    }

    private void handleStopMenuItem(MenuItem item) {
        // Both items open a dialog that is handed the controller; any other item name is ignored.
        String c = item.getName();
        if (c.equals("frame")) InputDialog.gotoEvent(controller);
        else if (c.equals("date")) CalendarDialog.chooseTime(controller);
    }

    private void handleRateMenuItem(MenuItem item) {
        PopupMenu menu = (PopupMenu) item.getParent();
        // The realtime menu edits maxWait and the two play menus edit skipDelay; they are told
        // apart by the name given in the constructor, not by identity.
        boolean realtime = menu.getName().equals("realtime");
        long result = 0;
        String c = item.getName();
        if (c.equals("custom")) {
            // Starting from the current delay means a dismissed or rejected dialog writes the old
            // value back; the dialog is seeded with that delay shown as a rate.
            result = (realtime? controller.maxWait: controller.skipDelay);
            Setting s = InputDialog.askFrameRate(controller, menu.getLabel(),
                                             Double.toString(UiFactory.convertRate(result)));
            // Only a type 6 answer with a non-negative rate replaces the delay.
            if (s != null && s.type == 6 &&
                s.doubleValue >= 0) {
                    result = UiFactory.convertRate(s.doubleValue);
            }
        }
        else if (c.equals("inf")) {
            result = 0;
        }
        else {
            // Preset names are frame rates, converted to a delay before being stored.
            try { result = UiFactory.convertRate(Double.valueOf(c).doubleValue()); }
            catch (NumberFormatException e) { }
        }
        // One of the two delays is written on every path, including the custom case where the
        // value is unchanged.
        if (realtime) controller.maxWait = result;
        else controller.skipDelay = result;
    }

    private void handleEventMenuItem(MenuItem item) {
        PopupMenu menu = (PopupMenu) item.getParent();
        long result = 0;
        String c = item.getName();
        if (c.equals("custom")) {
            // The dialog is seeded with the current step, and only a type 4 answer greater than
            // zero is stored. The early return keeps a cancelled or invalid answer from reaching
            // the assignment below.
            result = controller.frameStep;
            Setting s = InputDialog.askStep(controller, menu.getLabel(),
                                                Long.toString(result));
            if (s != null && s.type == 4 && s.longValue > 0) {
                result = s.longValue;
                controller.frameStep = result;
            }
            return;
        }
        else {
            // A name that is not a number returns without touching frameStep.
            try { result = Long.valueOf(c).longValue(); }
            catch (NumberFormatException e) { return; }
        }
        controller.frameStep = result;
    }

    private void handleTimeMenuItem(MenuItem item) {
        PopupMenu menu = (PopupMenu) item.getParent();
        long result = 0;
        String c = item.getName();
        if (c.equals("custom")) {
            // The dialog shows the current step as text, and parseTimeStep turns the answer back
            // into microseconds; any other answer type sets result to 0.
            result = controller.timeStep;
            Setting s = InputDialog.askStepName(controller, menu.getLabel(),
                                                UiFactory.formatDuration(result));
            if (s != null && s.type == 5) {
                result = UiFactory.parseTimeStep(s.stringValue);
            }
            else result = 0;
        }
        else result = Long.valueOf(c).longValue();
        // Because of the positive check, a cancelled dialog or a result of 0 or less keeps the old
        // timeStep.
        if (result > 0) controller.timeStep = result;
    }

    private void handleReferenceMenuItem(MenuItem item) {
        // seekTimestamp is in microseconds, as the now item shows by multiplying currentTimeMillis
        // by 1000. A value of 0 marks no reference: clear writes 0, and goto posts nothing in that
        // case. Copy and paste go through the static UiFactory.timestampClipboard, so the copied
        // value is shared across toolbars.
        String c = item.getName();
        if (c.equals("useref")) controller.realtimeMode =
                                        !controller.realtimeMode;
        else if (c.equals("clear")) controller.seekTimestamp = 0;
        else if (c.equals("copy")) UiFactory.timestampClipboard = controller.seekTimestamp;
        else if (c.equals("paste")) controller.seekTimestamp = UiFactory.timestampClipboard;
        else if (c.equals("sync")) controller.seekTimestamp =
                controller.currentStream.getCurrentFrame().timestamp;
        else if (c.equals("now"))
            controller.seekTimestamp = System.currentTimeMillis() * 1000;
        else if (c.equals("goto") && controller.seekTimestamp != 0)
            controller.postCommand(10);
        // Refreshing after every choice keeps the label in step with whatever realtimeMode or
        // seekTimestamp now hold.
        refreshTimeLabel();
    }

    public final void itemStateChanged(ItemEvent event) {
        // handle permanent state change for some menu items
        Object o = event.getSource();
        // Only checkbox items are handled here, because they report choices through ItemEvent; the
        // same menu-identity routing as actionPerformed sends them to the matching handler.
        if (!(o instanceof CheckboxMenuItem)) return;
        CheckboxMenuItem item = (CheckboxMenuItem) o;
        PopupMenu menu = (PopupMenu) item.getParent();
        if (menu == stopMenu) handleStopMenuItem(item);
        else if (menu == realtimeMenu ||
                 menu == playForwardMenu || menu == playBackwardMenu)
            handleRateMenuItem(item);
        else if (menu == skipFrameBackwardMenu ||
                 menu == skipFrameForwardMenu) handleEventMenuItem(item);
        else if (menu == skipTimeBackwardMenu ||
                 menu == skipTimeForwardMenu) handleTimeMenuItem(item);
        else if (menu == referenceMenu) handleReferenceMenuItem(item);
    }

    /** Called when buttons or menu items are invoked */
    public final void actionPerformed(ActionEvent event) {
        // After release the controller is null, so later events are dropped.
        if (controller == null) return;
        Object o = event.getSource();
        // Each of the eight buttons posts its own command code to the controller on a plain click.
        if (o == skipTimeBackward) controller.postCommand(12);
        else if (o == skipFrameBackward) controller.postCommand(9);
        else if (o == playBackward) controller.postCommand(4);
        else if (o == stop) controller.postCommand(1);
        else if (o == playForward) controller.postCommand(3);
        else if (o == skipFrameForward) controller.postCommand(8);
        else if (o == skipTimeForward) controller.postCommand(11);
        else if (o == realtime) controller.postCommand(2);
        else if (o instanceof MenuItem) {
            // handle action for some menu items
            MenuItem item = (MenuItem) o;
            // Plain menu items, such as the stop menu items and all reference menu items except
            // useref, arrive here rather than through itemStateChanged.
            PopupMenu menu = (PopupMenu) item.getParent();
            if (menu == stopMenu) handleStopMenuItem(item);
            else if (menu == realtimeMenu ||
                     menu == playForwardMenu ||
                     menu == playBackwardMenu) handleRateMenuItem(item);
            else if (menu == skipFrameBackwardMenu ||
                     menu == skipFrameForwardMenu) handleEventMenuItem(item);
            else if (menu == skipTimeBackwardMenu ||
                     menu == skipTimeForwardMenu) handleTimeMenuItem(item);
            else if (menu == referenceMenu) handleReferenceMenuItem(item);
        }
    }

    public final void refreshTimeLabel() {
        // The timestamp is shown only in realtime mode, with a reference set and the current
        // stream's config reporting direct; every other case blanks the label.
        if (controller.realtimeMode && controller.seekTimestamp != 0 &&
                 controller.currentStream.config.isDirect()) {
            timeLabel.setText(UiFactory.formatTime(controller.seekTimestamp, 3));
        } else
            timeLabel.setText("");
        timeLabel.repaint();
    }

    /**
     * Painting directly skips the background clear that AWT's default update performs before
     * paint.
     */
    public final void update(Graphics g) { paint(g); }

    public final void setBounds(int x, int y, int width, int height) {
        // The height is forced to 20 whatever the caller asks. The label takes the width left
        // after the buttons, clamped at 0: a width of 400 gives a 240-pixel label, and a width of
        // 100 gives 0.
        super.setBounds(x, y, width, 20);
        int w = width - labelOffset;
        if (w < 0) w = 0;
        timeLabel.setSize(w, 20);
    }

    public PlaybackToolbar(CameraController controller, int width) {
        super((byte) 0);
        this.controller = controller;
        setBackground(UiFactory.backgroundColor);
        ImageSet i = UiFactory.imageSet;
        // Every button follows the same steps: build it from its five images, place it in its
        // 20-pixel slot, build and attach its popup, and add it to the panel.
        skipTimeBackward = createButton(i.skipTimeBackwardUp,
                i.skipTimeBackwardDown, i.skipTimeBackwardHoverUp,
                i.skipTimeBackwardHoverDown, i.offButton);
        skipTimeBackward.setBounds(0, 0, 20, 20);
        skipTimeBackwardMenu =
            createTimeMenu("skiptimebackward", "Busca por data", UiFactory.defaultFont);
        skipTimeBackward.add(skipTimeBackwardMenu);
        add(skipTimeBackward);

        skipFrameBackward = createButton(i.skipFrameBackwardUp,
                i.skipFrameBackwardDown, i.skipFrameBackwardHoverUp,
                i.skipFrameBackwardHoverDown, i.offButton);
        skipFrameBackward.setBounds(20, 0, 20, 20);
        skipFrameBackwardMenu =
            createEventMenu("skipframebackward", "Busca por evento", UiFactory.defaultFont);
        skipFrameBackward.add(skipFrameBackwardMenu);
        add(skipFrameBackward);

        playBackward = createButton(i.playBackwardUp,
                i.playBackwardDown, i.playBackwardHoverUp,
                i.playBackwardHoverDown, i.offButton);
        playBackward.setBounds(40, 0, 20, 20);
        playBackwardMenu =
            createRateMenu("playbackward", "Taxa de reprodu\u00e7\u00e3o", UiFactory.defaultFont);
        playBackward.add(playBackwardMenu);
        add(playBackward);

        stop = createButton(i.stopButtonUp,
                i.stopButtonDown, i.stopButtonHoverUp,
                i.stopButtonHoverDown, i.offButton);
        stop.setBounds(60, 0, 20, 20);
        // The stop menu holds two plain items built inline rather than by one of the menu helpers.
        stopMenu = UiFactory.createPopupMenu("stop", "Parar", UiFactory.defaultFont, this);
        stopMenu.add(UiFactory.createMenuItem("frame", "ir para evento", this));
        stopMenu.add(UiFactory.createMenuItem("date", "ir para data", this));
        stop.add(stopMenu);
        add(stop);

        playForward = createButton(i.playForwardUp,
                i.playForwardDown, i.playForwardHoverUp,
                i.playForwardHoverDown, i.offButton);
        playForward.setBounds(80, 0, 20, 20);
        playForwardMenu =
            createRateMenu("playforward", "Taxa de reprodu\u00e7\u00e3o", UiFactory.defaultFont);
        playForward.add(playForwardMenu);
        add(playForward);

        skipFrameForward = createButton(i.skipFrameForwardUp,
                i.skipFrameForwardDown, i.skipFrameForwardHoverUp,
                i.skipFrameForwardHoverDown, i.offButton);
        skipFrameForward.setBounds(100, 0, 20, 20);
        skipFrameForwardMenu =
            createEventMenu("skipframeforward", "Busca por evento", UiFactory.defaultFont);
        skipFrameForward.add(skipFrameForwardMenu);
        add(skipFrameForward);

        skipTimeForward = createButton(i.skipTimeForwardUp,
                i.skipTimeForwardDown, i.skipTimeForwardHoverUp,
                i.skipTimeForwardHoverDown, i.offButton);
        skipTimeForward.setBounds(120, 0, 20, 20);
        skipTimeForwardMenu =
            createTimeMenu("skiptimeforward", "Busca por tempo", UiFactory.defaultFont);
        skipTimeForward.add(skipTimeForwardMenu);
        add(skipTimeForward);

        realtime = createButton(i.realtimeUp,
                i.realtimeDown, i.realtimeHoverUp,
                i.realtimeHoverDown, i.offButton);
        realtime.setBounds(140, 0, 20, 20);
        realtimeMenu =
            createRateMenu("realtime", "Taxa de monitoramento", UiFactory.defaultFont);
        realtime.add(realtimeMenu);
        add(realtime);

        // Eight buttons of 20 pixels each end at x = 160, where the label begins.
        labelOffset = 20*8;
        timeLabel = new Label("", Label.LEFT);
        timeLabel.setFont(UiFactory.defaultFont);
        timeLabel.setBackground(UiFactory.backgroundColor);
        timeLabel.setForeground(Color.blue);
        // Item order here fixes the indexes that updateMenuChecks uses: useref at 0, the separator
        // at 1, then clear, copy, paste, sync, now and goto at 2 to 7.
        PopupMenu tlmenu = UiFactory.createPopupMenu("reftime", "reftime", UiFactory.defaultFont, this);
        tlmenu.add(UiFactory.createCheckboxItem("useref", "usar ref", this));
        tlmenu.addSeparator();
        tlmenu.add(UiFactory.createMenuItem("clear", "limpar", this));
        tlmenu.add(UiFactory.createMenuItem("copy", "copiar", this));
        tlmenu.add(UiFactory.createMenuItem("paste", "colar", this));
        tlmenu.add(UiFactory.createMenuItem("sync", "sincronizar", this));
        tlmenu.add(UiFactory.createMenuItem("now", "agora", this));
        tlmenu.add(UiFactory.createMenuItem("goto", "ir", this));
        referenceMenu = tlmenu;
        timeLabel.add(tlmenu);
        int w = width - labelOffset;
        if (w < 0) w = 0;
        timeLabel.setBounds(labelOffset, 0, w, 20);
        add(timeLabel);
        // The label needs this listener for its popup, since createButton registers it only on the
        // buttons.
        timeLabel.addMouseListener(this);
        // In AWT, setSize ends in the overridden setBounds, which forces the height to 20 and
        // resizes timeLabel, so the label must already exist at this point.
        setSize(width, 0);
    }

    /**
     * Drops the controller reference so that actionPerformed ignores later clicks.
     */
    public final void release() { controller = null; }

    /**
     * Clicks, enter and exit need no handling; popups are handled on press and release.
     */
    public final void mouseClicked(MouseEvent event) { }
    public final void mouseEntered(MouseEvent event) { }
    public final void mouseExited(MouseEvent event) { }

    public final void mousePressed(MouseEvent event) {
        // Depending on the platform, the popup trigger comes on either press or release, so both
        // handlers do the same work. Check marks are refreshed from the controller first, so the
        // menu reflects current values.
        if (event.isPopupTrigger()) {
            if (event.getSource() == timeLabel) {
                updateMenuChecks(referenceMenu);
                referenceMenu.show(event.getComponent(),
                    event.getX(), event.getY());
            }
            else {
                // Any other source is one of the buttons, since createButton and the constructor
                // are the only places this listener is added.
                ImageButton button = (ImageButton) event.getSource();
                updateMenuChecks(button.popupMenu);
                button.popupMenu.show(event.getComponent(),
                    event.getX(), event.getY());
            }
        }
    }

    /**
     * Mirrors mousePressed for platforms that signal the popup trigger on release.
     */
    public final void mouseReleased(MouseEvent event) {
        if (event.isPopupTrigger()) {
            if (event.getSource() == timeLabel) {
                updateMenuChecks(referenceMenu);
                referenceMenu.show(event.getComponent(),
                    event.getX(), event.getY());
            }
            else {
                ImageButton button = (ImageButton) event.getSource();
                updateMenuChecks(button.popupMenu);
                button.popupMenu.show(event.getComponent(),
                    event.getX(), event.getY());
            }
        }
    }
}
