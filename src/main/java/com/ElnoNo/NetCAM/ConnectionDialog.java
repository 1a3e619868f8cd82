/*
 * A modal dialog that loads one CameraConfig into editable fields and, when the user confirms,
 * builds a new CameraConfig from them. Both constructors fill the fields, enable the processor,
 * camera and protocol inputs only for direct connections, build the same layout and center it on
 * the parent. actionPerformed hides the dialog at once on cancel. On ok it runs
 * resolveAndValidate, which resolves the host, checks port, processor and camera, and stores the
 * result; on failure the dialog stays open with a message in the status label. Processor and
 * camera are shown one-based and stored zero-based. Callers read isConfirmed and getResult once
 * the modal show returns.
 */
package com.ElnoNo.NetCAM;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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
import java.net.InetAddress;
import java.net.UnknownHostException;

public final class ConnectionDialog extends Dialog
        implements ActionListener, ItemListener, WindowListener {

    // External access methods
    public final boolean isConfirmed() {
        // True only when ok led to a successful validation. Cancel or closing the window sets it
        // false.
        return confirmed;
    }
    public final CameraConfig getResult() {
        // Null until a validation succeeds.
        return result;
    }

    // Construction and initialization
    ConnectionDialog(Frame parent, String caption, int index, CameraConfig config) {
        // The third argument makes the dialog modal. A null caption falls back to the default
        // title.
        super(parent, (caption != null) ? caption : "VideoMON", true);

        // Initialize dialog data fields
        populate(index, config.type, config.protocol, config.label, config.host,
                config.port, config.processor, config.camera, config.user, config.password);
        // Enables the advanced inputs only when the loaded config is direct (type 0).
        setAdvancedEnabled(config.isDirect());

        // Build layout
        setLayout(new BorderLayout());
        Panel p;
        // The top block stacks the connection label, the type choice and the protocol choice from
        // north to south.
        Container typesPanel = new Panel(new BorderLayout());
        (p = new Panel(new FlowLayout())).add(connectionLabel);
        typesPanel.add(p, "North");
        (p = new LabeledBorderPanel("Tipo", new FlowLayout())).add(connectionChoice);
        typesPanel.add(p, "Center");
        (p = new LabeledBorderPanel("Protocolo", new FlowLayout())).add(protocolChoice);
        typesPanel.add(p, "South");
        add(typesPanel, "North");
        add(buildParamsPanel(), "Center");
        Container panel = new Panel(new BorderLayout());
        add(panel, "South");
        (p = new LabeledBorderPanel("Status", new BorderLayout())).add(statusLabel);
        panel.add(p, "North");
        (p = new Panel(new FlowLayout())).add(okButton);
        p.add(cancelButton);
        panel.add(p, "South");
        // pack must run before getSize so the centering below uses the packed size.
        pack();

        // Center on parent
        Dimension d = getSize();
        Rectangle b = parent.getBounds();
        // For example, a parent at x=100 with width 600 and a dialog 300 wide gives x=100+150=250.
        // A dialog larger than a parent near the screen edge would go negative and is clamped to
        // 0.
        int x = b.x + (b.width - d.width) / 2;
        int y = b.y + (b.height - d.height) / 2;
        if (x < 0) x = 0; if (y < 0) y = 0;
        setLocation(x, y);
        // Registering itself as window listener makes the close box act as cancel.
        addWindowListener(this);
    }

    // Construction with driver as argument
    ConnectionDialog(Frame parent, CameraController context) {
        super(parent, "VideoMON", true);

        // Initialize dialog data fields
        CameraConfig config = context.currentStream.config;
        // Starts from the controller's current stream config. Index -1 shows the header without a
        // number.
        populate(-1, config.type, config.protocol, config.label, config.host,
                config.port, config.processor, config.camera, config.user, config.password);
        setAdvancedEnabled(config.isDirect());

        // Build layout
        setLayout(new BorderLayout());
        Panel p;
        Container typesPanel = new Panel(new BorderLayout());
        (p = new Panel(new FlowLayout())).add(connectionLabel);
        typesPanel.add(p, "North");
        (p = new LabeledBorderPanel("Tipo", new FlowLayout())).add(connectionChoice);
        typesPanel.add(p, "Center");
        (p = new LabeledBorderPanel("Protocolo", new FlowLayout())).add(protocolChoice);
        typesPanel.add(p, "South");
        add(typesPanel, "North");
        add(buildParamsPanel(), "Center");
        Container panel = new Panel(new BorderLayout());
        add(panel, "South");
        (p = new LabeledBorderPanel("Status", new BorderLayout())).add(statusLabel);
        panel.add(p, "North");
        (p = new Panel(new FlowLayout())).add(okButton);
        p.add(cancelButton);
        panel.add(p, "South");
        pack();

        // Center on parent
        Dimension d = getSize();
        Rectangle b = parent.getBounds();
        int x = b.x + (b.width - d.width) / 2;
        int y = b.y + (b.height - d.height) / 2;
        if (x < 0) x = 0; if (y < 0) y = 0;
        setLocation(x, y);
        addWindowListener(this);
    }

    // Gets port number from text field
    private int readPort() {
        // Passes 0 as the second argument to UiFactory.parseIntParam. Range checks happen in
        // resolveAndValidate.
        return UiFactory.parseIntParam(portField.getText(), 0);
    }

    // Gets processor number from text field
    private int readProcessor() {
        // The field is one-based, so "1" becomes processor 0. An entry read as 0 becomes -1, which
        // resolveAndValidate rejects.
        return UiFactory.parseIntParam(processorField.getText(), 0) - 1;
    }

    // Gets camera number from text field
    private int readInput() {
        // Same one-based to zero-based shift as readProcessor: "3" becomes input 2.
        return UiFactory.parseIntParam(inputField.getText(), 0) - 1;
    }

    private void populate(int index, int type, int protocol, String label, String host,
                          int port, int processor, int camera, String user, String password) {
        // Index 2 shows "conexão 3"; a negative index leaves the number off.
        connectionLabel.setText((index < 0) ? "conex\u00e3o" : ("conex\u00e3o " + (index + 1)));
        // A negative type selects the first entry.
        connectionChoice.select((type < 0) ? 0 : type);
        protocolChoice.select((protocol < 0) ? 0 : protocol);
        hostField.setText(host);
        portField.setText(Integer.toString(port));
        // Adds one for display, so a stored processor 0 shows "1" and -1 shows "0".
        processorField.setText(Integer.toString(processor + 1));
        inputField.setText(Integer.toString(camera + 1));
        loginField.setText(user);
        passwordField.setText(password);
        labelField.setText(label);
        statusLabel.setText("");
    }

    private void setAdvancedEnabled(boolean enabled) {
        protocolChoice.setEnabled(enabled);
        processorField.setEnabled(enabled);
        inputField.setEnabled(enabled);
        // Runs on every call regardless of enabled, so the password is always masked.
        passwordField.setEchoChar('*');
    }

    // Builds and returns connection parameters panel
    private Panel buildParamsPanel() {
        // Two-column grid: labels right-aligned in column 0 and fields left-aligned in column 1,
        // rows 0 to 6.
        LabeledBorderPanel panel = new LabeledBorderPanel("Par\u00e2metros", new GridBagLayout());
        UiFactory.addToGrid(panel, serverLabel, 0, 0, 1, GridBagConstraints.EAST);
        UiFactory.addToGrid(panel, hostField, 1, 0, 1, GridBagConstraints.WEST);
        UiFactory.addToGrid(panel, portLabel, 0, 1, 1, GridBagConstraints.EAST);
        UiFactory.addToGrid(panel, portField, 1, 1, 1, GridBagConstraints.WEST);
        UiFactory.addToGrid(panel, processorLabel, 0, 2, 1, GridBagConstraints.EAST);
        UiFactory.addToGrid(panel, processorField, 1, 2, 1, GridBagConstraints.WEST);
        UiFactory.addToGrid(panel, cameraLabel, 0, 3, 1, GridBagConstraints.EAST);
        UiFactory.addToGrid(panel, inputField, 1, 3, 1, GridBagConstraints.WEST);
        UiFactory.addToGrid(panel, userLabel, 0, 4, 1, GridBagConstraints.EAST);
        UiFactory.addToGrid(panel, loginField, 1, 4, 1, GridBagConstraints.WEST);
        UiFactory.addToGrid(panel, passwordLabel, 0, 5, 1, GridBagConstraints.EAST);
        UiFactory.addToGrid(panel, passwordField, 1, 5, 1, GridBagConstraints.WEST);
        UiFactory.addToGrid(panel, descriptionLabel, 0, 6, 1, GridBagConstraints.EAST);
        UiFactory.addToGrid(panel, labelField, 1, 6, 1, GridBagConstraints.WEST);
        return panel;
    }

    // Gets and validates connection parameters from dialog
    private boolean resolveAndValidate() {

        // Does host lookup
        address = null;
        // The trimmed text is used only for this lookup. The stored config takes
        // hostField.getText() as typed.
        String host = hostField.getText().trim();
        // The lookup below runs on the calling thread. When called from actionPerformed, that is
        // the event thread.
        statusLabel.setText("Resolvendo DNS...");
        try {
            address = InetAddress.getByName(host);
        }
        catch (UnknownHostException e) {
            statusLabel.setText("Servidor desconhecido!");
            return false;
        }
        catch (SecurityException e) {
            statusLabel.setText("Permiss\u00e3o negada!");
            return false;
        }
        // Shows the resolved IP. Later checks overwrite it with an error message if they fail.
        statusLabel.setText("IP: " + address.getHostAddress());

        // Tests port number
        int d = readPort();
        // Accepts 0 through 65535; 0x10000 is 65536. Port 0 passes.
        if ((d < 0) || (d >= 0x10000)) {
            statusLabel.setText("Porta inv\u00e1lida!");
            return false;
        }

        // Tests processor number
        if (readProcessor() < 0) {
            // Reached when the field reads as 0 or less, because readProcessor subtracts one.
            statusLabel.setText("Processador inv\u00e1lido!");
            return false;
        }

        // Tests camera number
        if (readInput() < 0) {
            // Same rule as the processor: an input number below 1 is rejected.
            statusLabel.setText("C\u00e2mera inv\u00e1lida!");
            return false;
        }

        // Accepts parameters
        result = new CameraConfig(
                (connectionChoice.getSelectedIndex() < 0) ? 0 : connectionChoice.getSelectedIndex(),
                (protocolChoice.getSelectedIndex() < 0) ? 0 : protocolChoice.getSelectedIndex(),
                labelField.getText(), hostField.getText(), readPort(),
                readProcessor(), readInput(), loginField.getText(), passwordField.getText(), false,
                UiFactory.config.proxyHost, UiFactory.config.proxyPort,
                UiFactory.config.proxyLogin, UiFactory.config.proxyPassword);
        // The new config gets useProxy false, the proxy fields from the shared UiFactory.config,
        // and the address just resolved, so sameTarget needn't look it up again.
        result.address = address;
        return true;
    }

    // ActionListener interface method
    public final void actionPerformed(ActionEvent e) {
        // Any action source other than cancelButton counts as a confirmation attempt, including
        // okButton and any component created with this dialog as listener.
        confirmed = (e.getSource() != cancelButton);
        // Short-circuit: on cancel, validation is skipped and the dialog hides. On ok, confirmed
        // takes the validation result and the dialog hides only if it passed.
        if ((! confirmed) || (confirmed = resolveAndValidate()))
            hide();
    }

    // WindowListener interface methods
    public final void windowActivated(WindowEvent e) {}

    public final void windowClosed(WindowEvent e) {}

    // Closing the window cancels the dialog
    public final void windowClosing(final WindowEvent e) {
        // Closing the window is treated exactly like cancel.
        confirmed = false;
        hide();
    }

    public final void windowDeactivated(WindowEvent e) {}

    public final void windowDeiconified(WindowEvent e) {}

    public final void windowIconified(WindowEvent e) {}

    public final void windowOpened(WindowEvent e) {}

    // ItemListener interface method
    public final void itemStateChanged(ItemEvent e) {
        // Both choices report here, but only the connection type matters; a negative index is read
        // as type 0.
        int d = (connectionChoice.getSelectedIndex() < 0) ? 0 : connectionChoice.getSelectedIndex();
        setAdvancedEnabled(d == 0);
    }

    // Private data
    private boolean confirmed = false;
    /**
     * Field initializers run after the superclass constructor and before the constructor body, so
     * populate and the layout code can use these components.
     */
    private Label connectionLabel = UiFactory.createLabel(null, "Conex\u00e3o",
            Label.CENTER, UiFactory.headerStyle);
    private ChoiceList connectionChoice =
            UiFactory.createChoice("connectiontype", UiFactory.connectionTypes, this);
    private ChoiceList protocolChoice =
            UiFactory.createChoice("protocoltype", UiFactory.protocolTypes, this);
    private Label
            serverLabel = UiFactory.createLabel(null, "servidor", Label.RIGHT, UiFactory.defaultStyle),
            portLabel = UiFactory.createLabel(null, "porta", Label.RIGHT, UiFactory.defaultStyle),
            processorLabel = UiFactory.createLabel(null, "processador", Label.RIGHT, UiFactory.defaultStyle),
            cameraLabel = UiFactory.createLabel(null, "c\u00e2mera", Label.RIGHT, UiFactory.defaultStyle),
            userLabel = UiFactory.createLabel(null, "usu\u00e1rio", Label.RIGHT, UiFactory.defaultStyle),
            passwordLabel = UiFactory.createLabel(null, "senha:", Label.RIGHT, UiFactory.defaultStyle),
            descriptionLabel = UiFactory.createLabel(null, "descri\u00e7\u00e3o", Label.RIGHT, UiFactory.defaultStyle);
    private TextField
            hostField = UiFactory.createTextField("host", "", 20, UiFactory.defaultStyle, this),
            portField = UiFactory.createTextField("port", "", 4, UiFactory.defaultStyle, this),
            processorField = UiFactory.createTextField("proc", "", 2, UiFactory.defaultStyle, this),
            inputField = UiFactory.createTextField("input", "", 2, UiFactory.defaultStyle, this),
            loginField = UiFactory.createTextField("login", "", 8, UiFactory.defaultStyle, this),
            passwordField = UiFactory.createTextField("password", "", 8, UiFactory.defaultStyle, this),
            labelField = UiFactory.createTextField("label", "", 20, UiFactory.defaultStyle, this);
    private Label statusLabel = UiFactory.createLabel("status", "", Label.LEFT, UiFactory.defaultStyle);
    private Button
            okButton = UiFactory.createButton("ok", "ok", UiFactory.defaultStyle, this),
            cancelButton = UiFactory.createButton("cancel", "cancelar", UiFactory.defaultStyle, this);
    private CameraConfig result = null;
    /**
     * Address from the last lookup in resolveAndValidate, copied into result on success.
     */
    private InetAddress address = null;
}
