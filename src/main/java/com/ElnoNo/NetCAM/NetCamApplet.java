/*
 * Applet that builds the shared CamConfig from its parameters and shows it in a CameraPanel
 * covering the applet. init creates the UiFactory singletons, takes the default host and port from
 * the document URL, and asks for a login when none is given. It then reads the scalar defaults,
 * followed by the numbered parameter families in the order their references need: connections
 * first, because sequences, alarms and cams name them by 1-based number, then sequences before
 * cams, which name sequences. Every ':'-separated tuple is read through nextToken, which moves the
 * shared parseIndex, so each parse starts by setting that index to 0. start, stop and destroy
 * drive the worker threads through CameraPanel's static methods and the panels' stopThread calls.
 */
package com.ElnoNo.NetCAM;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

@SuppressWarnings("deprecation")
public class NetCamApplet extends Applet
{
    private String appletInfo = "VideoMON(Flow) Applet v4.4 - Copyright 2002-2007 Example Vendor";
    /**
     * Returned as is by getParameterInfo; each row gives name, type and description, and '#'
     * stands for a 1-based family number such as con1 up to the count in nCons.
     */
    private String parameterInfo[][] = {
        {"host", "string",
            "Default host to be used wherever a host is expected - defaults to the base host if not supplied"},
        {"port", "integer",
            "Default port to be used wherever a port is expected - defaults to the base port if not supplied"},
        {"login", "string", "Default login to be used wherever a login is expected - prompt if not supplied"},
        {"password", "string",
            "Default password to be used wherever a password is expected - prompt if not supplied"},
        {"proxyhost", "string",
            "Default proxy host to be used wherever a proxyhost is expected - defaults to the base host if not supplied"},
        {"proxyport", "integer",
            "Default proxy port to be used wherever a proxyport is expected - defaults to the base port if not supplied"},
        {"proxylogin", "string", "Default login to be used for the proxy"},
        {"proxypassword", "string", "Default password to be used for the proxy"},
        {"frame", "boolean", "Draws a frame around each cam in the panel - defaults to true"},
        {"bgcolor", "string", "Hex string starting with # containing the three color components of the background"},
        {"bgimage", "string", "tuple 'x:y:width:height:fit:imagename'"},
        {"camwidth", "integer", "Default camera width - defaults to 320"},
        {"camheight", "integer", "Default camera height - defaults to 240"},
        {"connectiontype", "string", "Default connection type (vmcam|ipcam-?) - defaults to vmcam"},
        {"alarmwidth", "integer", "Default alarm button width - defaults to 80"},
        {"alarmheight", "integer", "Default alarm button height - defaults to 60"},
        {"realtimefps", "double", "Default fps rate for monitoring"},
        {"sequentialdelay", "double", "Default delay for sequential mode"},
        {"transfersize", "integer", "Default size for ezk and ezbt transfer in bytes"},
        {"state", "integer", "Default state of the camera where state can be {realtime|disconnect}"},
        {"target", "integer", "Default camera to receive double click"},
        {"disconnectTarget", "boolean", "Disconnect the target cam on double click instead of popup"},
        {"nCons", "integer", "Number of connections"},
        {"con#", "string",
            "tuple 'host:port:proc:input:login:password:proxy:proxyhost:proxyport:proxylogin:proxypassword:conntype:prototype:label' from 1 to nCons"},
        {"nSeqs", "integer", "Number of sequential sequences"},
        {"seq#", "string", "tuple with the connection numbers that comprise this sequence from 1 to nSeqs"},
        {"nCams", "integer", "Number of cameras to display"},
        {"cam#", "string",
            "tuple 'con#:x:y:width:height:seq#:controlbar:statusbar:seqbar:namebar:state:realtimefps:seqdelay:transfersize' from 1 to nCams"},
        {"nAlarms", "integer", "Number of alarms"},
        {"alarm#", "string",
            "tuple 'con#:x:y:width:height:alarmname:pollinterval' from 1 to nAlarms where alarmname can be {light|smoke|door|sound}"},
        {"nTexts", "integer", "Number of text banners"},
        {"txt#", "string",
            "tuple 'x:y:width:height:bgcolor:fgcolor:fontname:fontsize:fontstyle:textalignment:text'"},
        {"nImages", "integer", "Number of image banners"},
        {"img#", "string", "tuple 'x:y:width:height:fit:imagename'"},
        {"nFrames", "integer", "Number of frame banners"},
        {"frm#", "string", "tuple 'x:y:width:height:bordername:label' where bodername can be {single|etched}"}};

    /**
     * Cursor into the tuple being read; nextToken and every parser share it, so each parse resets
     * it to 0 before its first token.
     */
    private int parseIndex;

    public String getAppletInfo()
    {
        return(appletInfo);
    }

    public String[][] getParameterInfo()
    {
        return(parameterInfo);
    }

    // Returns the next ':'-separated token of s starting at parseIndex, or null if it is empty or none is left
    private String nextToken(String s)
    {
        int i;
        String ret;

        // indexOf searching from parseIndex returns -1 or a position at or after it, so this test
        // simply asks whether a colon remains. Example on "a::b" from 0: "a" with cursor 2, then
        // null for the empty field with cursor 3, then "b" with cursor 4, then null on every
        // further call.
        if ((i = s.indexOf(':', parseIndex)) >= parseIndex) {
            ret = (i == parseIndex) ? null : s.substring(parseIndex, i);
            parseIndex = i+1;
        }
        else {
            ret = (parseIndex >= s.length()) ? null : s.substring(parseIndex);
            parseIndex = s.length();
        }
        return(ret);
    }

    /**
     * Turns each 1-based connection number into the connection object and drops numbers out of
     * range; with three connections, "2:9:1" keeps connections[1] and connections[0]. The loop
     * stops at the first empty field, because nextToken returns null for it.
     */
    private int parseSequence (String param, int index)
    {
        parseIndex = 0;
        String next;
        ObjectList list = new ObjectList();
        for (next = nextToken(param); next != null; next = nextToken(param)) {
            int n = UiFactory.parseIntParam(next, 0);
            // Number 1 maps to slot 0; 0 or a missing number becomes -1 and fails the range test.
            n -= 1;
            if ((n >= 0) && (n < UiFactory.config.count))
                list.add(UiFactory.config.connections[n]);
        }
        // Returns index+1 even when the list is stored as null, so the caller's slot counter still
        // advances.
        UiFactory.config.sequences[index] = (list.size() <= 0) ? null : list;
        return(index+1);
    }

    /**
     * Reads ten fixed fields, each with its own default, then takes the whole rest of the string
     * as the text, so the text may itself contain ':'. When the fields use up the string,
     * substring returns an empty string rather than null.
     */
    private int parseText (String param, int index)
    {
        parseIndex = 0;
        int x = UiFactory.parseIntParam(nextToken(param), 0);
        int y = UiFactory.parseIntParam(nextToken(param), 0);
        int width = UiFactory.parseIntParam(nextToken(param), 320);
        int height = UiFactory.parseIntParam(nextToken(param), 240);
        Color bg = UiFactory.parseColorParam(nextToken(param), Color.white);
        Color fg = UiFactory.parseColorParam(nextToken(param), Color.black);
        String fontName = UiFactory.parseString(nextToken(param), "Default");
        int fontSize = UiFactory.parseIntParam(nextToken(param), 10);
        String fontStyle = UiFactory.parseString(nextToken(param), "normal");
        String textAlign = UiFactory.parseString(nextToken(param), "left");
        String text = null;
        try { text = param.substring(parseIndex); }
        catch (IndexOutOfBoundsException ioe) {}
        UiFactory.config.texts[index] = new LogView(x, y, width, height, bg, fg, fontName, fontSize, fontStyle, textAlign, text, getCodeBase());
        return(index+1);
    }

    /**
     * Reads five fixed fields, then takes the rest of the string as the image name, which keeps
     * any colons in it.
     */
    private int parseImage (String param, int index)
    {
        parseIndex = 0;
        int x = UiFactory.parseIntParam(nextToken(param), 0);
        int y = UiFactory.parseIntParam(nextToken(param), 0);
        int width = UiFactory.parseIntParam(nextToken(param), 320);
        int height = UiFactory.parseIntParam(nextToken(param), 240);
        boolean fit = UiFactory.parseBoolParam(nextToken(param), true);
        String text = null;
        try { text = param.substring(parseIndex); }
        catch (IndexOutOfBoundsException ioe) {}
        UiFactory.config.images[index] = new ImageCanvas(text, getCodeBase(), fit, x, y, width, height);
        return(index+1);
    }

    /**
     * Skips the background clear that the default update does before painting, and paints
     * directly.
     */
    public void update (Graphics g)
    {
        paint(g);
    }

    public void init()
    {
        // With no layout manager, children keep their own bounds; the camera panel is sized by
        // hand at the end of init.
        setLayout(null);

        // A java.version that parses to 0 counts as 1.4.0, which sets both feature flags below to
        // true.
        if ((UiFactory.javaVersion = UiFactory.parseVersion(UiFactory.systemProperty("java.version"))) == 0)
            UiFactory.javaVersion = UiFactory.versionCode(1,4,0);

        UiFactory.java2D = UiFactory.javaVersion >= UiFactory.versionCode(1,2,0);
        UiFactory.undecoratedSupported = UiFactory.javaVersion >= UiFactory.versionCode(1,4,0);
        // These singletons must exist before any parsing, because the parsers and CamConfig's
        // methods reach them through UiFactory.
        UiFactory.imageSet = new ImageSet();
        UiFactory.config = new CamConfig();
        UiFactory.xmlStore = new XmlConnectionStore();

        // The document URL's host wins over the built-in default; an empty or missing host keeps
        // the default.
        String str = getDocumentBase().getHost();
        if ((str == null) || str.equals(""))
            str = UiFactory.config.defaultHost;
        UiFactory.config.defaultHost = str;

        // getPort gives -1 when the URL names no explicit port, which keeps the default of 80.
        int i = getDocumentBase().getPort();
        if (i == -1)
            i = UiFactory.config.defaultPort;
        UiFactory.config.defaultPort = i;

        UiFactory.config.login = UiFactory.parseString(getParameter("login"), UiFactory.config.login);
        UiFactory.config.password = UiFactory.parseString(getParameter("password"), UiFactory.config.password);
        // The dialog appears only when no login parameter was given; if it is not accepted, login
        // stays null. Credentials are settled before the con tuples, which fall back on them.
        if (UiFactory.config.login == null) {
            LoginDialog ld = new LoginDialog(UiFactory.frameOf(this), "VideoMON Login", UiFactory.config.login, UiFactory.config.password);
            ld.show();
            if (ld.isAccepted()) {
                UiFactory.config.login =    ld.getLogin();
                UiFactory.config.password = ld.getPassword();
            }
        }

        // Explicit host and port parameters override the values taken from the document URL.
        UiFactory.config.defaultHost = UiFactory.parseString(getParameter("host"), UiFactory.config.defaultHost);
        UiFactory.config.defaultPort = UiFactory.parseIntParam(getParameter("port"), UiFactory.config.defaultPort);

        UiFactory.config.proxyHost = UiFactory.parseString(getParameter("proxyhost"), UiFactory.config.proxyHost);
        UiFactory.config.proxyPort = UiFactory.parseIntParam(getParameter("proxyport"), UiFactory.config.proxyPort);
        UiFactory.config.proxyLogin = UiFactory.parseString(getParameter("proxylogin"), UiFactory.config.proxyLogin);
        UiFactory.config.proxyPassword = UiFactory.parseString(getParameter("proxypassword"), UiFactory.config.proxyPassword);

        UiFactory.config.frameEnabled = UiFactory.parseBoolParam(getParameter("frame"), UiFactory.config.frameEnabled);
        UiFactory.config.bgColor = UiFactory.parseColorParam(getParameter("bgcolor"), UiFactory.config.bgColor);
        UiFactory.config.camWidth = UiFactory.parseIntParam(getParameter("camwidth"), UiFactory.config.camWidth);
        UiFactory.config.camHeight = UiFactory.parseIntParam(getParameter("camheight"), UiFactory.config.camHeight);
        i = UiFactory.parseConnectionType(getParameter("connectiontype"));
        // -1 means the parser found no usable value, so the current default stays; the same
        // pattern applies to protocol type and state below.
        UiFactory.config.connectionType = (i == -1) ? UiFactory.config.connectionType : i;
        i = UiFactory.parseProtocolType(getParameter("protocoltype"));
        UiFactory.config.protocolType = (i == -1) ? UiFactory.config.protocolType : i;
        UiFactory.config.alarmWidth = UiFactory.parseIntParam(getParameter("alarmwidth"), UiFactory.config.alarmWidth);
        UiFactory.config.alarmHeight = UiFactory.parseIntParam(getParameter("alarmheight"), UiFactory.config.alarmHeight);

        UiFactory.config.realtimeFps = UiFactory.parseDoubleParam(getParameter("realtimefps"), UiFactory.config.realtimeFps);
        UiFactory.config.sequentialDelay = UiFactory.parseDoubleParam(getParameter("sequentialdelay"), UiFactory.config.sequentialDelay);
        UiFactory.config.transferSize = UiFactory.parseIntParam(getParameter("transfersize"), UiFactory.config.transferSize);
        i = UiFactory.parseState(getParameter("state"));
        UiFactory.config.state = (i == -1) ? UiFactory.config.state : i;

        // Uses the same field layout as an img# tuple, but with a default size of 800x600.
        String p = UiFactory.parseString(getParameter("bgimage"), null);
        if (p != null) {
            parseIndex = 0;
            int x = UiFactory.parseIntParam(nextToken(p), 0);
            int y = UiFactory.parseIntParam(nextToken(p), 0);
            int width = UiFactory.parseIntParam(nextToken(p), 800);
            int height = UiFactory.parseIntParam(nextToken(p), 600);
            boolean fit = UiFactory.parseBoolParam(nextToken(p), true);
            String text = null;
            try { text = p.substring(parseIndex); }
            catch (IndexOutOfBoundsException ioe) {}
            UiFactory.config.bgImage = new ImageCanvas(text, getCodeBase(), fit, x, y, width, height);
        }

        // These counts are only upper bounds for the loops; each section below lowers its count to
        // the number of parameters actually present.
        UiFactory.config.sequenceCount = UiFactory.parseIntParam(getParameter("nseqs"), 0);
        UiFactory.config.camCount = UiFactory.parseIntParam(getParameter("ncams"), 0);
        UiFactory.config.alarmCount = UiFactory.parseIntParam(getParameter("nalarms"), 0);
        UiFactory.config.textCount = UiFactory.parseIntParam(getParameter("ntexts"), 0);
        UiFactory.config.frameCount = UiFactory.parseIntParam(getParameter("nframes"), 0);

        int n = UiFactory.parseIntParam(getParameter("ncons"), 0);
        if (n > 0) {
            int index = 0;
            // A missing con# is skipped and the following ones fill the gap, so the 1-based
            // numbers in seq, alarm and cam tuples index this compacted list.
            for (int j = 0; j < n; j++) {
                if ((p = getParameter("con"+(j+1))) != null) {
                    parseIndex = 0;
                    String host = UiFactory.parseString(nextToken(p), UiFactory.config.defaultHost);
                    int port = UiFactory.parseIntParam(nextToken(p), UiFactory.config.defaultPort);
                    // Processor and input are written 1-based and stored 0-based; a missing field
                    // gives -1.
                    int processor = UiFactory.parseIntParam(nextToken(p), 0) - 1;
                    int input = UiFactory.parseIntParam(nextToken(p), 0) - 1;
                    String login = UiFactory.parseString(nextToken(p), UiFactory.config.login);
                    String password = UiFactory.parseString(nextToken(p), UiFactory.config.password);
                    boolean useProxy = UiFactory.parseBoolParam(nextToken(p), false);
                    String proxyHost = UiFactory.parseString(nextToken(p), UiFactory.config.proxyHost);
                    int proxyPort = UiFactory.parseIntParam(nextToken(p), UiFactory.config.proxyPort);
                    String proxyLogin = UiFactory.parseString(nextToken(p), UiFactory.config.proxyLogin);
                    String proxyPassword = UiFactory.parseString(nextToken(p), UiFactory.config.proxyPassword);
                    int ctype = UiFactory.parseConnectionType(nextToken(p));
                    int ptype = UiFactory.parseProtocolType(nextToken(p));
                    ctype = (ctype == -1) ? UiFactory.config.connectionType : ctype;
                    ptype = (ptype == -1) ? UiFactory.config.protocolType : ptype;
                    // The label has no default, so an empty or missing field leaves it null.
                    String label = nextToken(p);

                    CameraConfig config = new CameraConfig(ctype, ptype, label, host, port, processor, input, login, password, useProxy, proxyHost, proxyPort, proxyLogin, proxyPassword);
                    // Each connection gets fresh default options; per-cam options are built
                    // separately below.
                    CameraSource options = new CameraSource();
                    UiFactory.config.addConnection(index, config, options);
                    index++;
                }
            }
        }

        if (UiFactory.config.sequenceCount > 0) {
            UiFactory.config.sequences = new ObjectList[UiFactory.config.sequenceCount];
            int index = 0;
            for (int j = 0; j < UiFactory.config.sequenceCount; j++)
                if ((p = getParameter("seq"+(j+1))) != null)
                    index = parseSequence(p, index);
            // Only the seq parameters that exist are counted; slots past the new count stay null.
            UiFactory.config.sequenceCount = index;
            if (UiFactory.config.sequenceCount == 0)
                UiFactory.config.sequences = null;
        }

        if (UiFactory.config.alarmCount > 0) {
            int index = 0;
            UiFactory.config.alarms = new DeviceControlPanel[UiFactory.config.alarmCount];
            for (int j = 0; j < UiFactory.config.alarmCount; j++) {
                if ((p = getParameter("alarm"+(j+1))) != null) {
                    parseIndex = 0;
                    int camera = UiFactory.parseIntParam(nextToken(p), 0) - 1;
                    // A connection number out of range gives -1, and the panel is then built with
                    // a null connection.
                    if ((camera < 0) || (camera >= UiFactory.config.count))
                        camera = -1;

                    int x = UiFactory.parseIntParam(nextToken(p), 0);
                    int y = UiFactory.parseIntParam(nextToken(p), 0);
                    int width = UiFactory.parseIntParam(nextToken(p), UiFactory.config.alarmWidth);
                    int height = UiFactory.parseIntParam(nextToken(p), UiFactory.config.alarmHeight);
                    // A missing device name reaches deviceTypeOf as an empty string.
                    int deviceType = DeviceControlPanel.deviceTypeOf(UiFactory.parseString(nextToken(p), ""));
                    int pollInterval = UiFactory.parseIntParam(nextToken(p), 1);
                    UiFactory.config.alarms[index] = new DeviceControlPanel((camera < 0) ? null : UiFactory.config.connections[camera], deviceType, pollInterval, x, y, width, height);
                    index++;
                }
            }
            UiFactory.config.alarmCount = index;
            if (UiFactory.config.alarmCount == 0)
                UiFactory.config.alarms = null;
        }

        if (UiFactory.config.camCount > 0) {
            UiFactory.config.cams = new VideoPanel[UiFactory.config.camCount];
            UiFactory.config.camBounds = new Rectangle[UiFactory.config.camCount];
            UiFactory.config.camFullBounds = new Rectangle[UiFactory.config.camCount];
            int index = 0;
            for (int j = 0; j < UiFactory.config.camCount; j++) {
                if ((p = getParameter("cam"+(j+1))) != null) {
                    parseIndex = 0;
                    int camera = UiFactory.parseIntParam(nextToken(p), 0) - 1;
                    if ((camera < 0) || (camera >= UiFactory.config.count))
                        camera = -1;

                    int x = UiFactory.parseIntParam(nextToken(p), 0);
                    int y = UiFactory.parseIntParam(nextToken(p), 0);
                    int width = UiFactory.parseIntParam(nextToken(p), UiFactory.config.camWidth);
                    int height = UiFactory.parseIntParam(nextToken(p), UiFactory.config.camHeight);
                    int sequence = UiFactory.parseIntParam(nextToken(p), 0) - 1;
                    // Checked against the trimmed sequence count, which is why the sequences are
                    // parsed before the cams.
                    if ((sequence < 0) || (sequence >= UiFactory.config.sequenceCount))
                        sequence = -1;

                    boolean controlBar = UiFactory.parseBoolParam(nextToken(p), false);
                    boolean statusBar =  UiFactory.parseBoolParam(nextToken(p), false);
                    boolean seqBar =     UiFactory.parseBoolParam(nextToken(p), false);
                    boolean nameBar =    UiFactory.parseBoolParam(nextToken(p), false);
                    int state = UiFactory.parseState(nextToken(p));
                    state = (state == -1) ? UiFactory.config.state : state;
                    double fps = UiFactory.parseDoubleParam(nextToken(p), UiFactory.config.realtimeFps);
                    double seqDelay = UiFactory.parseDoubleParam(nextToken(p), UiFactory.config.sequentialDelay);
                    int transferSize = UiFactory.parseIntParam(nextToken(p), UiFactory.config.transferSize);

                    // fps is passed on as milliseconds through convertRate. The delay is in seconds:
                    // 2.5, for example, becomes 2500 ms.
                    CameraSource options = new CameraSource(x, y, width, height, state, transferSize,
                        UiFactory.convertRate(fps), (long)(seqDelay*1000), controlBar, statusBar, seqBar, nameBar);
                    UiFactory.config.cams[index] = new VideoPanel(index, (camera < 0) ? null : UiFactory.config.connections[camera],
                        options, (sequence < 0) ? null : UiFactory.config.sequences[sequence]);
                    UiFactory.config.camBounds[index] = new Rectangle(x, y, width, height);
                    // Adds the height of each enabled bar; with control and status bars on a
                    // 240-high cam, the full height is 240+20+12 = 272.
                    UiFactory.config.camFullBounds[index] = new Rectangle(x, y, width,
                        height + (controlBar ? 20 : 0) + (statusBar ? 12 : 0) + (seqBar ? 20 : 0) + (nameBar ? 12 : 0));
                    index++;
                }
            }
            UiFactory.config.camCount = index;
            if (UiFactory.config.camCount == 0) {
                UiFactory.config.cams = null;
                UiFactory.config.camBounds = null;
                UiFactory.config.camFullBounds = null;
            }
        }

        // A 1-based index into the displayed cams, not the connections, checked against the
        // trimmed camCount; 0 or a missing value gives -1.
        i = UiFactory.parseIntParam(getParameter("target"), 0) - 1;
        UiFactory.config.target = (i < 0 || i >= UiFactory.config.camCount) ? -1 : i;
        UiFactory.config.disconnectTarget = UiFactory.parseBoolParam(getParameter("disconnecttarget"), false);

        if (UiFactory.config.textCount > 0) {
            UiFactory.config.texts = new LogView[UiFactory.config.textCount];
            int index = 0;
            for (int j = 0; j < UiFactory.config.textCount; j++)
                if ((p = getParameter("txt"+(j+1))) != null)
                    index = parseText(p, index);
            UiFactory.config.textCount = index;
        }

        // Unlike the other counts, this one is read just before its own section.
        UiFactory.config.imageCount = UiFactory.parseIntParam(getParameter("nimages"), 0);
        if (UiFactory.config.imageCount > 0) {
            UiFactory.config.images = new ImageCanvas[UiFactory.config.imageCount];
            int index = 0;
            for (int j = 0; j < UiFactory.config.imageCount; j++)
                if ((p = getParameter("img"+(j+1))) != null)
                    index = parseImage(p, index);
            UiFactory.config.imageCount = index;
        }

        if (UiFactory.config.frameCount > 0) {
            int index = 0;
            UiFactory.config.frames = new BorderedLabel[UiFactory.config.frameCount];
            for (int j = 0; j < UiFactory.config.frameCount; j++) {
                if ((p = getParameter("frm"+(j+1))) != null) {
                    parseIndex = 0;
                    int x = UiFactory.parseIntParam(nextToken(p), 0);
                    int y = UiFactory.parseIntParam(nextToken(p), 0);
                    int width = UiFactory.parseIntParam(nextToken(p), 0);
                    int height = UiFactory.parseIntParam(nextToken(p), 0);
                    // An empty field means "single"; the name is compared in lower case, and any
                    // other name gives border 0.
                    String borderName = UiFactory.parseString(nextToken(p), "single");
                    int border = 0;
                    if (borderName != null) {
                        if (borderName.toLowerCase().equals("single"))
                            border = 1;
                        else if (borderName.toLowerCase().equals("etched"))
                            border = 2;
                    }
                    String text = UiFactory.parseString(nextToken(p), "");
                    UiFactory.config.frames[index] = new BorderedLabel(x, y, width, height, border, text);
                    index++;
                }
            }
            UiFactory.config.frameCount = index;
        }


        // Created last, so it sees the fully built configuration, and sized to the applet's
        // current area.
        UiFactory.config.panel = new CameraPanel();
        Dimension d = getSize();
        UiFactory.config.panel.setBounds(0, 0, d.width, d.height);
        add(UiFactory.config.panel);
    }

    public void start()
    {
        // Each call acts on all camera threads at once through CameraPanel's static method.
        CameraPanel.startAll();
    }

    public void stop()
    {
        CameraPanel.stopAll();
    }

    public void destroy()
    {
        // startAll lifts the pause that stop left, so each loop gets to read its stop; lifted
        // after the stop, a thread that had already ended would be started again.
        CameraPanel.startAll();
        // The counts were trimmed in init, so every slot below them holds a panel.
        for (int i = 0; i < UiFactory.config.alarmCount; i++)
            UiFactory.config.alarms[i].stopThread();
        for (int i = 0; i < UiFactory.config.camCount; i++)
            UiFactory.config.cams[i].view.stopThread();
    }
}
