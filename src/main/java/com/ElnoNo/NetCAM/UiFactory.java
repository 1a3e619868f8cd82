package com.ElnoNo.NetCAM;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuComponent;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

/**
 * The state and helpers shared by the whole program: the configuration, the images and the XML
 * store, the fonts, colours and cursors, the AWT factories, the parsers and formatters, and the
 * builders of the commands sent to a direct connection.
 */
public final class UiFactory
{
    // Shared objects, set when the program or the applet starts
    public static CamConfig          config;
    public static ImageSet           imageSet;
    public static XmlConnectionStore xmlStore;

    // Runtime
    public static int     javaVersion;
    public static boolean java2D;
    public static boolean undecoratedSupported;

    // Times copied between views, in microseconds; 0 when nothing was copied
    public static long copiedStartTime;
    public static long copiedEndTime;
    public static long timestampClipboard;

    // Fonts
    public static final Font defaultFont  = new Font("Dialog", Font.PLAIN, 12);
    public static final Font defaultStyle = defaultFont;
    public static final Font headerStyle  = new Font("Dialog", Font.BOLD, 14);
    public static final Font titleFont    = new Font("Dialog", Font.BOLD, 14);
    public static final Font dialogFont   = defaultFont;
    public static final Font labelFont    = new Font("Dialog", Font.BOLD, 12);
    public static final Font controlFont  = defaultFont;
    public static final Font statusFont   = new Font("Dialog", Font.PLAIN, 10);
    public static final Font smallFont    = new Font("Dialog", Font.PLAIN, 10);
    public static final Font DEFAULT_FONT = defaultFont;
    public static final Font LABEL_FONT   = labelFont;
    public static final Font BUTTON_FONT  = defaultFont;

    // Colours
    public static final Color backgroundColor    = Color.lightGray;
    public static final Color barBackground      = Color.lightGray;
    public static final Color statusBackground   = Color.lightGray;
    public static final Color indexBackground    = Color.white;
    public static final Color sizeBackground     = Color.white;
    public static final Color nameBackground     = Color.white;
    public static final Color videoBackground    = Color.black;
    public static final Color shadowColor        = Color.gray;
    public static final Color evenRowColor       = Color.white;
    public static final Color oddRowColor        = new Color(0xe0e0e0);
    public static final Color dragColor          = Color.white;
    public static final Color maskColor          = Color.red;
    public static final Color DEFAULT_BACKGROUND = Color.white;
    public static final Color DEFAULT_FOREGROUND = Color.black;

    // Cursors
    public static final Cursor defaultCursor  = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    public static final Cursor viewCursor     = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    public static final Cursor settingsCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    public static final Cursor configCursor   = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    public static final Cursor maskCursor     = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

    // Name tables
    public static final String[] connectionTypes = {"vmcam", "ipcam-1", "ipcam-2", "ipcam-3"};
    public static final String[] protocolTypes = {"netcam", "netcam09"};
    /** Indexed by the controller's command code. */
    public static final String[] stateNames = {"", "stop", "realtime", "playforward", "playbackward",
        "gotoindex", "first", "last", "skipforward", "skipbackward", "gototime", "skiptimeforward",
        "skiptimebackward", "saveavi", "reconnect", "sequential", "sequentialnext", "transfersize",
        "disconnect"};
    /**
     * Index 0 is January.
     */
    public static final String[] monthNames = {"Janeiro", "Fevereiro", "Mar\u00e7o", "Abril", "Maio",
        "Junho", "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro"};
    /**
     * Index 0 is Sunday.
     */
    public static final String[] weekDayNames = {"Dom", "Seg", "Ter", "Qua", "Qui", "Sex", "S\u00e1b"};
    /** Entry i (1 to 32) names the images of camera button i. */
    public static final String[] buttonNames = new String[33];

    // Character tables: the value of a digit, or -1
    public static final int[] decimalTable = new int[256];
    /**
     * Indexed by a byte masked with & 255; hexTable takes both letter cases, while hexDigits
     * writes upper case.
     */
    public static final int[] hexTable = new int[256];
    public static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    static {
        // Entry 0 is empty because buttons are numbered from 1.
        buttonNames[0] = "";
        for (int i = 1; i < buttonNames.length; i++)
            buttonNames[i] = Integer.toString(i);
        // Character.digit gives -1 for every value that is not a digit in the radix.
        for (int c = 0; c < 256; c++) {
            decimalTable[c] = Character.digit((char) c, 10);
            hexTable[c] = Character.digit((char) c, 16);
        }
    }

    private UiFactory() {
    }

    /*-----------------------------------------------------------------------*\
     |*                                Runtime                                *|
    \*-----------------------------------------------------------------------*/

    public static String systemProperty(String name) {
        // A security manager may refuse the read; that is reported as null, like an unset
        // property.
        try {
            return System.getProperty(name);
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * e.g. 1.4.2 gives 10402 and 17.0.15 gives 170015; minor and micro must stay below 100 for
     * codes to compare in version order.
     */
    public static int versionCode(int major, int minor, int micro) {
        return (major * 100 + minor) * 100 + micro;
    }

    /** Reads "1.4.2_03" or "17.0.15"; 0 when the text holds no version. */
    public static int parseVersion(String version) {
        int[] parts = new int[3];
        int part = 0, digits = 0;
        // Reading stops at the first character that is not a digit or a dot after digits, so
        // "1.4.2_03" gives 10402. Missing parts count as 0; null, empty text or a major of 0 give
        // 0.
        for (int i = 0; version != null && i < version.length() && part < 3; i++) {
            char c = version.charAt(i);
            if (c >= '0' && c <= '9') {
                parts[part] = parts[part] * 10 + (c - '0');
                digits++;
            } else if (c == '.' && digits > 0) {
                part++;
                digits = 0;
            } else
                break;
        }
        return (parts[0] == 0) ? 0 : versionCode(parts[0], parts[1], parts[2]);
    }

    /*-----------------------------------------------------------------------*\
     |*                                  AWT                                  *|
    \*-----------------------------------------------------------------------*/

    /** The frame holding c; a new hidden frame when c is not in one, so dialogs always have an owner. */
    public static Frame frameOf(Component c) {
        // The new Frame is not shown here.
        while (c != null && !(c instanceof Frame))
            c = c.getParent();
        return (c != null) ? (Frame) c : new Frame();
    }

    /**
     * Compares by identity; -1 when c is not a direct child of parent.
     */
    public static int getComponentIndex(Container parent, Component c) {
        Component[] children = parent.getComponents();
        for (int i = 0; i < children.length; i++)
            if (children[i] == c)
                return i;
        return -1;
    }

    public static Point screenLocationOf(Component c) {
        // AWT throws when c is not showing on screen.
        return c.getLocationOnScreen();
    }

    /** Waits until the image is loaded; false when it is null or failed to load. */
    public static boolean waitForImage(Image image, Component observer) {
        if (image == null)
            return false;
        // Blocks the calling thread until loading ends; an interrupt gives false.
        MediaTracker tracker = new MediaTracker(observer);
        tracker.addImage(image, 0);
        try {
            tracker.waitForID(0);
        } catch (InterruptedException e) {
            return false;
        }
        return !tracker.isErrorID(0);
    }

    public static void copyToClipboard(Image image) {
        // With a null owner nobody is told when the contents are later replaced.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageTransferable(image), null);
    }

    /** The item's key: the name of the component or menu item that sent the event. */
    public static String commandOf(ActionEvent event) {
        return nameOf(event.getSource());
    }

    public static String commandOf(ItemEvent event) {
        return nameOf(event.getSource());
    }

    /**
     * Menu items and components carry their key as their name; any other source gives null.
     */
    private static String nameOf(Object source) {
        if (source instanceof MenuComponent)
            return ((MenuComponent) source).getName();
        if (source instanceof Component)
            return ((Component) source).getName();
        return null;
    }

    /** The window title of a view: the connection's label, or host and port. */
    public static String titleOf(CameraController view) {
        return "NetCAM - " + describeView(view);
    }

    public static String describeView(CameraController view) {
        // The current stream and its config must be set; without a label the text is host:port.
        CameraConfig c = view.currentStream.config;
        return (c.label != null) ? c.label : (c.host + ":" + c.port);
    }

    /**
     * Any mode other than 1 or 2, including 0, gives the third name.
     */
    public static String interpolationName(int mode) {
        switch (mode) {
            case 1:  return "bilinear";
            case 2:  return "bic\u00fabica";
            default: return "pontual";
        }
    }

    /**
     * Exact, case-sensitive match; names must hold no null entry, while a null name simply matches
     * nothing.
     */
    public static int indexOf(String[] names, String name) {
        for (int i = 0; names != null && i < names.length; i++)
            if (names[i].equals(name))
                return i;
        return -1;
    }

    /*-----------------------------------------------------------------------*\
     |*                    Factories; each item is named by its key           *|
    \*-----------------------------------------------------------------------*/

    public static MenuItem createMenuItem(String key, String label, ActionListener listener) {
        return named(new MenuItem(label), key, listener);
    }

    public static CheckboxMenuItem createCheckboxItem(String key, String label, ItemListener listener) {
        CheckboxMenuItem item = new CheckboxMenuItem(label);
        item.setName(key);
        item.addItemListener(listener);
        return item;
    }

    public static Menu createMenu(String key, String label, ActionListener listener) {
        // The casts hold because named returns the item it was given.
        return (Menu) named(new Menu(label), key, listener);
    }

    public static PopupMenu createPopupMenu(String key, String label, Font font, ActionListener listener) {
        PopupMenu menu = (PopupMenu) named(new PopupMenu(label), key, listener);
        menu.setFont(font);
        return menu;
    }

    /** A menu of check items, all named by key, one for each choice label. */
    public static Menu createChoiceMenu(String key, String label, String[] choices, ItemListener listener) {
        // All items share one key, so a listener tells them apart by label; checking one does not
        // clear the others here.
        Menu menu = new Menu(label);
        for (int i = 0; i < choices.length; i++)
            menu.add(createCheckboxItem(key, choices[i], listener));
        return menu;
    }

    private static MenuItem named(MenuItem item, String key, ActionListener listener) {
        if (key != null)
            item.setName(key);
        if (listener != null)
            item.addActionListener(listener);
        return item;
    }

    public static Label createLabel(String key, String text, int alignment, Font font) {
        Label label = new Label(text, alignment);
        if (key != null)
            label.setName(key);
        label.setFont(font);
        return label;
    }

    public static Button createButton(String key, String label, Font font, ActionListener listener) {
        Button button = new Button(label);
        button.setName(key);
        button.setFont(font);
        button.addActionListener(listener);
        return button;
    }

    public static TextField createTextField(String key, String text, int columns, Font font, ActionListener listener) {
        TextField field = new TextField(text, columns);
        field.setName(key);
        field.setFont(font);
        field.addActionListener(listener);
        return field;
    }

    public static Checkbox createCheckbox(String key, String label) {
        Checkbox box = new Checkbox(label);
        box.setName(key);
        return box;
    }

    public static ChoiceList createChoice(String key, String[] items, ItemListener listener) {
        ChoiceList choice = new ChoiceList(items);
        choice.setName(key);
        choice.addItemListener(listener);
        return choice;
    }

    /** Adds c to a GridBagLayout container at column x, row y, spanning width columns. */
    public static void addToGrid(Container panel, Component c, int x, int y, int width, int anchor) {
        // Padding is 2 pixels on each side; fill and weights keep their defaults, so c keeps its
        // preferred size.
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = x;
        gc.gridy = y;
        gc.gridwidth = width;
        gc.anchor = anchor;
        gc.insets = new Insets(2, 2, 2, 2);
        panel.add(c, gc);
    }

    /** A null label leaves the item's label as it is. */
    public static void updateItem(MenuItem item, boolean enabled, String label) {
        item.setEnabled(enabled);
        if (label != null)
            item.setLabel(label);
    }

    public static void updateCheckbox(CheckboxMenuItem item, String label, boolean state) {
        item.setState(state);
        if (label != null)
            item.setLabel(label);
    }

    /*-----------------------------------------------------------------------*\
     |*                  Parsers of parameters, with a default                *|
    \*-----------------------------------------------------------------------*/

    public static int parseIntParam(String text, int defaultValue) {
        try {
            // Null text throws inside the try and gives the default too, as does any non-integer
            // such as "12px".
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static double parseDoubleParam(String text, double defaultValue) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static boolean parseBoolParam(String text, boolean defaultValue) {
        // Only true or false, in any case and with blanks trimmed; anything else, "yes" included,
        // gives the default.
        if (text != null && text.trim().equalsIgnoreCase("true"))
            return true;
        if (text != null && text.trim().equalsIgnoreCase("false"))
            return false;
        return defaultValue;
    }

    public static String parseString(String text, String defaultValue) {
        // Only null and empty text take the default; blank text is returned as it is.
        return (text == null || text.length() == 0) ? defaultValue : text;
    }

    /** Reads "#rrggbb". */
    public static Color parseColorParam(String text, Color defaultValue) {
        if (text == null || !text.startsWith("#"))
            return defaultValue;
        try {
            // e.g. "#ff8000" gives red 255, green 128, blue 0; bits above the low 24 are ignored,
            // and text too long for an int gives the default.
            return new Color(Integer.parseInt(text.substring(1).trim(), 16));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The index of the name in connectionTypes, or -1. */
    public static int parseConnectionType(String text) {
        return indexOfIgnoreCase(connectionTypes, text);
    }

    public static int parseProtocolType(String text) {
        return indexOfIgnoreCase(protocolTypes, text);
    }

    /** The command code named in stateNames, or -1 for an absent or unknown name. */
    public static int parseState(String text) {
        int state = indexOfIgnoreCase(stateNames, text);
        // Index 0 holds the empty name, so blank text would match it; that is turned into -1.
        return (state == 0) ? -1 : state;
    }

    private static int indexOfIgnoreCase(String[] names, String text) {
        // Only text is trimmed, and null text never matches.
        for (int i = 0; text != null && i < names.length; i++)
            if (names[i].equalsIgnoreCase(text.trim()))
                return i;
        return -1;
    }

    public static long parseNumber(String text, long defaultValue) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /** null when the text is absent or does not match the pattern. */
    public static Date parseDate(String text, String pattern) {
        try {
            // SimpleDateFormat instances are not safe to share between threads, so one is made per
            // call; it uses the default time zone, and text after a match is ignored.
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads "[[h:]m:]s[.fraction]", as formatDuration writes it, in microseconds; 0 when it does not parse. */
    public static long parseTimeStep(String text) {
        if (text == null)
            return 0;
        // At most three fields; those before the last add up whole minutes and the last holds
        // seconds, rounded to the microsecond. e.g. "1:30" gives 90,000,000 and "1:02:03.5" gives
        // 3,723,500,000. Empty text or an empty field fails to parse and gives 0.
        String[] fields = text.trim().split(":");
        if (fields.length > 3)
            return 0;
        try {
            long seconds = 0;
            for (int i = 0; i < fields.length - 1; i++)
                seconds = seconds * 60 + Long.parseLong(fields[i].trim());
            return seconds * 60000000L + Math.round(Double.parseDouble(fields[fields.length - 1].trim()) * 1000000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /*-----------------------------------------------------------------------*\
     |*          Readers of a reply line; each returns the index after what   *|
     |*          it read, or the start index when nothing matched             *|
    \*-----------------------------------------------------------------------*/

    public static boolean isDigit(byte b) {
        return b >= '0' && b <= '9';
    }

    public static boolean isLetter(byte b) {
        return (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z');
    }

    public static int skipBlanks(byte[] buffer, int index) {
        // There is no bound check, so the buffer must hold a non-blank byte after index.
        while (buffer[index] == ' ' || buffer[index] == '\t')
            index++;
        return index;
    }

    /** A word of letters, digits and '_' that starts with a letter or '_'. */
    public static int parseWord(byte[] buffer, int index, Setting value) {
        int end = index;
        // Nothing is read unless the first byte is a letter or '_', and value is then left
        // unchanged; some other byte must follow the word before the buffer ends.
        if (isLetter(buffer[end]) || buffer[end] == '_')
            while (isLetter(buffer[end]) || isDigit(buffer[end]) || buffer[end] == '_')
                end++;
        if (end > index)
            value.setString(new String(buffer, index, end - index));
        return end;
    }

    /** An optionally negative decimal integer. */
    public static int parseNumber(byte[] buffer, int index, Setting value) {
        // e.g. "-42," sets -42 and returns index+3; a lone '-' or no digit returns index and
        // leaves value as it was. More digits than an int holds wrap around.
        int end = (buffer[index] == '-') ? index + 1 : index;
        int n = 0;
        if (!isDigit(buffer[end]))
            return index;
        while (isDigit(buffer[end]))
            n = n * 10 + decimalTable[buffer[end++]];
        value.setInt(buffer[index] == '-' ? -n : n);
        return end;
    }

    /** Text between double quotes, before limit, with '\' escaping the next character. */
    public static int parseQuoted(byte[] buffer, int index, int limit, Setting value) {
        StringBuffer text = new StringBuffer();
        // buffer[index] is taken to be the opening quote. A backslash takes the next byte
        // literally, so a\"b reads as a"b, and each byte maps to one char. No closing quote before
        // limit returns index with value unchanged.
        for (int i = index + 1; i < limit; i++) {
            if (buffer[i] == '"') {
                value.setString(text.toString());
                return i + 1;
            }
            if (buffer[i] == '\\' && i + 1 < limit)
                i++;
            text.append((char) (buffer[i] & 255));
        }
        return index;
    }

    /** The index of the two-byte marker 0xFF, marker in [start, end), or -1. */
    public static int findMarker(byte[] buffer, int start, int end, int marker) {
        // i+1 < end keeps the second byte inside the range; marker is cast to byte, so -2 and 0xFE
        // both find FF FE.
        for (int i = start; i + 1 < end; i++)
            if (buffer[i] == (byte) 0xff && buffer[i + 1] == (byte) marker)
                return i;
        return -1;
    }

    /*-----------------------------------------------------------------------*\
     |*                           Formatters                                  *|
    \*-----------------------------------------------------------------------*/

    /** A rate in frames per second as a delay in milliseconds, and back; 0 means no limit. */
    public static long convertRate(double fps) {
        // e.g. 25 fps gives 40 ms and 30 fps gives 33 ms, rounded; back, 33 ms gives about 30.3,
        // so the round trip is not exact.
        return (fps <= 0) ? 0 : Math.round(1000.0 / fps);
    }

    public static double convertRate(long delay) {
        return (delay <= 0) ? 0 : 1000.0 / delay;
    }

    /** A time in microseconds since 1970 as a date, with digits decimals of the second. */
    public static String formatTime(long micros, int digits) {
        // Adding 10^6 keeps leading zeros: 250000 micros past the second with 3 digits gives
        // "1250000", cut to "250"; the fraction is truncated, not rounded. digits runs from 0 to
        // 6, and the date uses the default time zone.
        String fraction = Long.toString(1000000 + micros % 1000000).substring(1, 1 + digits);
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(micros / 1000))
            + (digits > 0 ? "." + fraction : "");
    }

    public static String formatCount(long count) {
        // Brazilian grouping, e.g. 1234567 gives "1.234.567".
        return NumberFormat.getIntegerInstance(new Locale("pt", "BR")).format(count);
    }

    /** A step in microseconds as "h:mm:ss[.ffffff]". */
    public static String formatDuration(long micros) {
        // e.g. 3,723,500,000 gives "1:02:03.500000"; hours do not wrap at 24, and a zero fraction
        // is left off. parseTimeStep reads this back to the same value.
        long seconds = micros / 1000000;
        long fraction = micros % 1000000;
        return (seconds / 3600) + ":" + Long.toString(100 + seconds / 60 % 60).substring(1) + ":"
            + Long.toString(100 + seconds % 60).substring(1)
            + (fraction == 0 ? "" : "." + Long.toString(1000000 + fraction).substring(1));
    }

    /** Text as a quoted setting value, '"' and '\' escaped. */
    public static String encodeText(String text) {
        // e.g. a"b becomes "a\"b"; null text gives an empty quoted value.
        StringBuffer quoted = new StringBuffer("\"");
        for (int i = 0; text != null && i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\')
                quoted.append('\\');
            quoted.append(c);
        }
        return quoted.append('"').toString();
    }

    /** The text of a quoted value; text that is not quoted is returned as it is. */
    public static String decodeText(String text) {
        if (text == null || text.length() < 2 || !text.startsWith("\"") || !text.endsWith("\""))
            return text;
        StringBuffer plain = new StringBuffer();
        for (int i = 1; i < text.length() - 1; i++) {
            // A backslash right before the closing quote is kept, so what encodeText wrote decodes
            // to the same text, e.g. "a\\" gives a\.
            if (text.charAt(i) == '\\' && i + 2 < text.length())
                i++;
            plain.append(text.charAt(i));
        }
        return plain.toString();
    }

    /** The line a text banner shows for its page parameter. */
    public static String loadText(String text) {
        return decodeText(text);
    }

    public static String encodeBase64(String text) {
        // The ISO-8859-1 encoder sends characters above U+00FF as '?'.
        return Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    /*-----------------------------------------------------------------------*\
     |*        Commands of a direct connection; processors and inputs are     *|
     |*        numbered from 1 on the wire, from 0 in memory                  *|
    \*-----------------------------------------------------------------------*/

    private static String target(int processor, int input) {
        // e.g. processor 0, input 2 gives "proc 1.input 3.".
        return "proc " + (processor + 1) + ".input " + (input + 1) + ".";
    }

    public static String buildCommand(int processor, int input, String verb, String argument) {
        return target(processor, input) + verb + " " + argument + "\n";
    }

    public static String queryCommand(int processor, int input, String name) {
        return target(processor, input) + name + "\n";
    }

    public static String setCommand(int processor, int input, String name, boolean value) {
        return setCommand(processor, input, name, value ? "true" : "false");
    }

    public static String setCommand(int processor, int input, String name, int value) {
        return setCommand(processor, input, name, Integer.toString(value));
    }

    /** A choice is sent by its name when it has one. */
    public static String setCommand(int processor, int input, String name, int value, String text) {
        // text wins over value whenever it is not null.
        return setCommand(processor, input, name, (text != null) ? text : Integer.toString(value));
    }

    public static String setCommand(int processor, int input, String name, String value) {
        // The value is not quoted here; encodeText does that.
        return target(processor, input) + name + " = " + value + "\n";
    }

    public static String buildQueryCommand(int processor, int input) {
        // The alarm form has no input part: input 0 of processor 1 gives "proc 2.alarm 1".
        return "proc " + (processor + 1) + ".alarm " + (input + 1) + "\n";
    }

    public static String buildSetCommand(int processor, int input, boolean active) {
        // active is written as true or false.
        return "proc " + (processor + 1) + ".alarm " + (input + 1) + " = " + active + "\n";
    }

    /** The frame at or next to index: direction -1 at or before, 0 exact, 1 at or after. */
    public static String buildFrameAtCommand(long index, int direction, int transferSize) {
        // e.g. index 120, direction -1, size 4 gives "frame 120 -1@4"; a size of 0 omits the @
        // part.
        return "frame " + index + " " + direction + (transferSize == 0 ? "" : "@" + transferSize) + "\n";
    }

    /** The index of the frame at or next to a time in microseconds. */
    public static String buildTimeQuery(long micros, int direction) {
        // direction follows the same -1, 0, 1 rule as buildFrameAtCommand.
        return "time " + micros + " " + direction + "\n";
    }
}
