package com.ElnoNo.NetCAM;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 *  It displays a modal dialog to enter a single value.
 *
 */
public 
final class InputDialog extends Dialog
            implements ActionListener, ItemListener, WindowListener {

    private Label titleLabel = null;
    private Label promptLabel = null;

    private TextField valueField = null;

    private Button okButton = null;
    private Button cancelButton = null;

    private boolean confirmed = false;

    /**
     * Builds a modal dialog, sized with pack and centred on the parent frame but kept at
     * non-negative coordinates. A null promptString leaves out the prompt label.
     */
    private
    InputDialog(Frame f, String title,
                         String promptString, 
                         String valueString,
                         int charCount) {

        // Modal, so show() blocks the caller until the dialog is disposed by a button, Enter in
        // the field, or closing the window; the field keeps its text for readValue.
        super(f, "VideoMON", true);

        // title
        this.titleLabel = 
            UiFactory.createLabel
                ("title", 
                 title, 
                 Label.CENTER, 
                 UiFactory.titleFont);

        Panel titlePane = new Panel(new FlowLayout());	

        titlePane.add(this.titleLabel);

        // prompt and value

        if( promptString != null ) {
            this.promptLabel = 
                UiFactory.createLabel
                    ("label", 
                     promptString, 
                     Label.RIGHT, 
                     UiFactory.dialogFont);

        }

        this.valueField = 
            UiFactory.createTextField
                ("value", 
                 valueString, 
                 charCount, 
                 UiFactory.dialogFont,
                 this );    // action listener

        Panel inputPane = new Panel(new FlowLayout());	

        if( promptString != null ) {
            inputPane.add(this.promptLabel);
        }

        inputPane.add(this.valueField);

        // buttons
        this.okButton = 
            UiFactory.createButton
                ("ok", 
                 "ok", 
                 UiFactory.dialogFont, 
                 this);

        this.cancelButton = 
            UiFactory.createButton
                ("cancel", 
                 "cancelar", 
                 UiFactory.dialogFont, 
                 this);

        Panel buttonPane = new Panel(new FlowLayout());	

        buttonPane.add(this.okButton);
        buttonPane.add(this.cancelButton);

        this.setLayout
                (new BorderLayout());

        this.add(titlePane, BorderLayout.NORTH);
        this.add(inputPane, BorderLayout.CENTER);
        this.add(buttonPane, BorderLayout.SOUTH);

        this.pack();

        // center dialog in parent
        Dimension d = this.getSize();

        Rectangle r = f.getBounds();

        int x = r.x + (r.width - d.width) / 2;
        int y = r.y + (r.height - d.height) / 2;
        if( x < 0 ) x = 0;
        if( y < 0 ) y = 0;

        this.setLocation(x, y);

        this.addWindowListener(this);
    }

    /**
     * After cancel, s stays null and parse returns null, which ends every ask loop with a null
     * result. Types 1, 3 and 7 always return null.
     */
    private
    Setting readValue(int type) {

        Setting setting = null;

        String s = null;

        switch(type) {

            case 1 : {
                     }   break;

            case 2 : // int
	            case 4 : // long
            case 5 : // String
            case 6 : { // double
                         s = null;
                         if( this.confirmed ) {
                             // On confirm a null field text is turned into "" so parse returns a
                             // type-0 Setting rather than null, which keeps the dialog open.
                             if( (s = this.valueField.getText()) == null ) {
                                 // value field cannot be void
                                 s = "";
                             }
                         }

                         setting = Setting.parse(s, type);
                     }   break;

            case 7 : {
                     }   break;
        }

        return setting;
    }

    /**
     *  It creates and handles a dialog to read the frame rate.
     *
     *@return	       it returns null if user canceled or some value.
     */
    public static
    Setting askFrameRate (CameraController controller,
                          String title,
                          String valueString) {

        Setting setting = null;

        Frame frame = UiFactory.frameOf(controller);

        InputDialog d = 
            new InputDialog
                (frame, 
                 title, 
                 "fps:", 
                 valueString, 
                 8);

        // The dialog is re-shown until the user cancels or enters a non-negative number; invalid
        // input just reopens it.
        do	{
            d.show();

            // blocks until cancel or ok
        } while( (setting = d.readValue(6)) != null &&
                 (setting.type == 0 || setting.doubleValue < 0) );

        return setting;
    }

    /**
     *  It creates and handles a dialog to read the time period.
     *
     *@return	       it returns null if user canceled or some value.
     */
    public static
    Setting askPeriod (CameraController controller,
                          String title,
                          String valueString) {

        Setting setting = null;

        Frame frame = UiFactory.frameOf(controller);

        InputDialog d = 
            new InputDialog
                (frame, 
                 title, 
                 "período:", 
                 valueString, 
                 8);

        do	{
            d.show();

            // blocks until cancel or ok
        } while( (setting = d.readValue(6)) != null &&
                 (setting.type == 0 || setting.doubleValue < 0) );

        return setting;
    }

    /**
     *  It creates and handles a dialog to read an event index
     *  and seeks for that event.
     */
    public static
    void gotoEvent(CameraController controller) {

        Setting setting = null;

        String title = "Ir para evento";
        Frame frame = UiFactory.frameOf(controller);

        InputDialog d =
            new InputDialog
                (frame,
                 title,
                 "índice:",
                 null,
                 10);

        // Loops until cancel or a positive long; the value is used as the seek target before
        // posting command 5.
        do  {
            d.show();

            // blocks until cancel or ok
        } while( (setting = d.readValue(4)) != null &&
                 (setting.type == 0 || setting.longValue <= 0) );

        // The extra checks repeat the loop condition, so a cancel (null) skips the seek.
        if( setting != null && setting.type == 4 ) {

            if( setting.longValue > 0 ) {
                controller.seekTime = setting.longValue;
                controller.postCommand(5);
            }
        }
    }

    /**
     *  It creates and handles a dialog to read a positive step.
     *
     */
    public static
    Setting askStep (CameraController controller,
                     String title,
                     String valueString) {

        Setting setting = null;

        Frame frame = UiFactory.frameOf(controller);

        InputDialog d = 
            new InputDialog
                (frame, 
                 title, 
                 "passo:", 
                 valueString, 
                 10);

        do	{
            d.show();

            // blocks until cancel or ok
        } while( (setting = d.readValue(4)) != null &&
                 (setting.type == 0 || setting.longValue <= 0) );

        return setting;
    }

    /**
     *  It creates and handles a dialog to read a positive step
     *  given as text.
     */
    public static
    Setting askStepName (CameraController controller,
                     String title,
                     String valueString) {

        Setting setting = null;

        Frame frame = UiFactory.frameOf(controller);

        InputDialog d = 
            new InputDialog
                (frame, 
                 title, 
                 "passo:", 
                 valueString, 
                 10);

        // Accepts only text that parseTimeStep maps to a positive value.
        do	{
            d.show();

            // blocks until cancel or ok
        } while( (setting = d.readValue(5)) != null &&
                 (setting.type == 0 || 
                  UiFactory.parseTimeStep(setting.stringValue) <= 0) );

        return setting;
    }


    /**
     *  It creates and handles a dialog to read an integer number
     *  between given range.
     *
     *@param	minValue	might be negative.
     *@param	maxValue	might be positive or zero.
     *
     *@return	       it returns null if user canceled or some value.
     */
    public static
    Setting askRange (CameraController controller,
                      String title,
                      String valueString,
                      int minValue, 
                      int maxValue) {

        Setting setting = null;

        Frame frame = UiFactory.frameOf(controller);

        InputDialog d = 
            new InputDialog
                (frame, 
                 title, 
                 null,
                 valueString, 
                 8);

        // Repeats until cancel or an int inside minValue..maxValue inclusive; hex input with '#'
        // or '$' is accepted.
        do	{
            d.show();

            // blocks until cancel or ok
        } while( (setting = d.readValue(2)) != null &&
                 (setting.type == 0 || setting.intValue < minValue ||
                                       setting.intValue > maxValue) );

        return setting;
    }

    /**
     *  It creates and handles a dialog to read some text. DO NOT ADD A PROMPT STRING.
     *
     *@return	       it returns null if user canceled or some setting.
     */
    public static
    Setting askText (CameraController controller,
                          String title,
                          String valueString) {

        Frame frame = UiFactory.frameOf(controller);

        InputDialog d = 
            new InputDialog
                (frame, 
                 title, 
                 null,
                 valueString, 
                 20);

        // blocks until cancel or ok
        d.show();

        // Shown once with no validation; returns null on cancel, a type-0 Setting for empty text.
        return d.readValue(5);
    }

    /**
     *  It creates and handles a dialog to read the size in bytes.
     *
     */
    public static
    Setting askSize (CameraController controller,
                          String title,
                          String valueString) {

        Setting setting = null;

        Frame frame = UiFactory.frameOf(controller);

        InputDialog d = 
            new InputDialog
                (frame, 
                 title, 
                 "tamanho:", 
                 valueString, 
                 10);

        do	{
            d.show();

            // blocks until cancel or ok
        } while( (setting = d.readValue(2)) != null &&
                 (setting.type == 0 || setting.intValue < 0) );

        return setting;
    }

    public final
    void itemStateChanged(ItemEvent e) {}

    /**
     * Enter in the value field counts as ok; any other source is treated as neither and leaves
     * confirmed as it was before hiding.
     */
    public final
    void actionPerformed(ActionEvent e) {

        Object o = null;
        if( (o = e.getSource()) == this.cancelButton ) {

            this.confirmed = false;

        } else if( o == this.okButton ||
                   o == this.valueField ) {

            this.confirmed = true;
        }

        this.dispose();
    }

    public final
    void windowActivated(WindowEvent evt) {}

    public final    
    void windowClosed(WindowEvent evt) {}

    /**
     * Closing the window counts as cancel, so readValue returns null.
     */
    public final    
    void windowClosing(WindowEvent evt) {
        this.confirmed = false;
        this.dispose();
    }

    public final    
    void windowDeactivated(WindowEvent evt) {}

    public final    
    void windowDeiconified(WindowEvent evt) {}

    public final    
    void windowIconified(WindowEvent evt) {}

    public final    
    void windowOpened(WindowEvent evt) {}
}
