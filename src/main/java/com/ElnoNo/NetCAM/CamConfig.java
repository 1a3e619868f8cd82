/*
 * Keeps the monitor's shared configuration, created once per applet and reached through
 * UiFactory.config. Camera connections sit in a growable list paired slot for slot with their
 * options. Sequences, alarm panels, video panels, banners and frames each sit in an array with a
 * count of used slots, beside the default settings that parsing code falls back on. The
 * synchronized connection methods shift both connection arrays together, so one index names the
 * same pair in each, and they invalidate layout when it is set. The file methods ask for a
 * location with a FileDialog, remember it for the next prompt and pass the reading or writing to
 * UiFactory.xmlStore.
 */
package com.ElnoNo.NetCAM;

import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Rectangle;

public final class CamConfig
{
    // Open Connections
    protected int           count             = 0;
    /**
     * Only slots below count are live; removing and clearing move count without nulling the slots
     * beyond it.
     */
    protected CameraConfig  connections[];
    /**
     * Parallel to connections: connectionOptions[i] belongs to connections[i], and every shift
     * moves both arrays by the same amount.
     */
    protected CameraSource  connectionOptions[];

    // Sequential Modes
    protected int           sequenceCount     = 0;
    /**
     * One list of connection objects per sequence; a slot is null when its seq parameter named no
     * connection in range.
     */
    protected ObjectList    sequences[];

    // Alarm Panels
    protected int           alarmCount        = 0;
    protected DeviceControlPanel alarms[];

    // Displayed Cams
    protected int           camCount          = 0;
    protected VideoPanel    cams[];
    /**
     * Area of the video image alone, as given in the cam tuple.
     */
    protected Rectangle     camBounds[];
    /**
     * Same origin and width as camBounds, but the height also covers the bars: 20 for the control
     * bar, 12 for the status bar, 20 for the sequence bar and 12 for the name bar.
     */
    protected Rectangle     camFullBounds[];

    // Text Banners
    protected int           textCount         = 0;
    protected LogView       texts[];

    // Image Banners
    protected int           imageCount        = 0;
    protected ImageCanvas   images[];

    // Framed sections
    protected int           frameCount        = 0;
    protected BorderedLabel frames[];

    // Configuration File
    protected String        configDir         = ".";
    protected String        configFileName    = "vmoncnf.xml";

    // Default Connection Options
    protected String        defaultHost       = "video";
    protected int           defaultPort       = 80;
    /**
     * Null means no login was supplied; init then shows a login dialog.
     */
    protected String        login             = null;
    protected String        password          = null;

    protected String        proxyHost         = "proxy";
    protected int           proxyPort         = 80;
    protected String        proxyLogin        = null;
    protected String        proxyPassword     = null;

    // Default Sequence Options
    protected int           connectionType    = 0;
    protected int           protocolType      = 0;
    protected int           camWidth          = 320;
    protected int           camHeight         = 240;
    protected int           alarmWidth        = 80;
    protected int           alarmHeight       = 60;

    protected double        realtimeFps       = 0;
    /**
     * In seconds; init multiplies it by 1000 to get the per-cam delay in milliseconds.
     */
    protected double        sequentialDelay   = 2;
    protected int           transferSize      = 0;

    protected int           state             = 2;
    protected boolean       frameEnabled      = true;

    protected Color         bgColor           = null;
    protected ImageCanvas   bgImage           = null;

    // Miscellaneous Options
    protected int           target            = -1;
    protected boolean       disconnectTarget  = false;

    protected MainFrame   controlBar;
    protected Rectangle                                    bounds;
    /**
     * Invalidated after each change to the connection list, but only when it is non-null.
     */
    protected ConnectionPanel                         layout;
    protected CameraPanel                               panel;

    /*-----------------------------------------------------------------------*\
     |*                         connections[] Methods                         *|
    \*-----------------------------------------------------------------------*/

    private int indexOfConnection (CameraConfig config)
    {
        // Matching uses sameTarget rather than identity, and the first match wins.
        if (config != null) {
            for (int i = 0; i < count; i++)
                if (config.sameTarget(connections[i]))
                    return(i);
        }
        return(-1);
    }

    /**
     * Rejects null arguments and any config whose target is already listed. An index outside
     * 0..count becomes count, which appends; for example, with count 3 an index of 7 stores at
     * slot 3. An index below count first moves the later pairs one slot right.
     */
    public final synchronized boolean addConnection (int index, CameraConfig config, CameraSource options)
    {
        if ((config == null) || (options == null) ||
            (indexOfConnection(config) >= 0))
            return(false);

        // Arrays are created only on first use and then grow by 256 slots whenever they are full.
        if (connections == null) {
            connections = new CameraConfig[256];
            connectionOptions = new CameraSource[256];
        }
        else if (count >= connections.length) {
            CameraConfig tempConfig[] = new CameraConfig[count+256];
            System.arraycopy(connections, 0, tempConfig, 0, count);
            connections = tempConfig;

            CameraSource tempOptions[] = new CameraSource[count+256];
            System.arraycopy(connectionOptions, 0, tempOptions, 0, count);
            connectionOptions = tempOptions;
        }

        if ((index < 0) || (index > count)) index = count;

        if (index < count) {
            // arraycopy handles the overlapping source and destination as if through a temporary
            // copy.
            System.arraycopy(connections, index, connections, index+1, count-index);
            System.arraycopy(connectionOptions, index, connectionOptions, index+1, count-index);
        }

        connections[index] = config;
        connectionOptions[index] = options;
        count++;

        if (layout != null)
            layout.invalidate();

        return(true);
    }

    /**
     * Returns the removed config, or null when the index is out of range. count drops before the
     * shift, so count-index is the number of trailing pairs; with count 4, removing index 1 leaves
     * count 3 and moves slots 2..3 down to 1..2.
     */
    public final synchronized CameraConfig removeConnection (int index)
    {
        CameraConfig config = null;
        if ((index >= 0) && (index < count)) {
            config = connections[index];
            count--;
            if (index < count) {
                System.arraycopy(connections, index+1, connections, index, count-index);
                System.arraycopy(connectionOptions, index+1, connectionOptions, index, count-index);
            }

            if (layout != null)
                layout.invalidate();
        }
        return(config);
    }

    public final synchronized void clearConnections ()
    {
        count = 0;

        if (layout != null)
            layout.invalidate();
    }

    public final synchronized CameraConfig getConnection (int index)
    {
        CameraConfig config = null;
        if ((index >= 0) && (index < count))
            config = connections[index];
        return(config);
    }

    /**
     * Replaces the config in place without checking it against the other targets, and keeps the
     * options already stored at that slot.
     */
    public final synchronized boolean setConnection (int index, CameraConfig config)
    {
        boolean success = false;
        if ((config != null) && (index >= 0) && (index < count)) {
            connections[index] = config;
            success = true;
        }
        return(success);
    }

    public final synchronized CameraSource getConnectionOptions (int index)
    {
        CameraSource options = null;
        if ((index >= 0) && (index < count))
            options = connectionOptions[index];
        return(options);
    }

    public final synchronized boolean setConnectionOptions (int index, CameraSource options)
    {
        boolean success = false;
        if ((options != null) && (index >= 0) && (index < count)) {
            connectionOptions[index] = options;
            success = true;
        }
        return(success);
    }

    /**
     * Finds the slot by sameTarget, so the config passed only needs to name the same target as the
     * stored one.
     */
    public final synchronized boolean setOptionsFor (CameraConfig config, CameraSource options)
    {
        boolean success = false;
        int index;
        if ((config != null) && (options != null) && ((index = indexOfConnection(config)) >= 0) && (index < count)) {
            connectionOptions[index] = options;
            success = true;
        }
        return(success);
    }

    /*-----------------------------------------------------------------------*\
     |*                       Configuration File Methods                      *|
    \*-----------------------------------------------------------------------*/

    public final boolean loadConfig (Component parent)
    {
        // FileDialog is modal, so show blocks until it closes. A cancelled dialog returns a null
        // file, which leaves both the list and the remembered location unchanged.
        FileDialog dialog = new FileDialog(UiFactory.frameOf(parent), "Ler configura\u00e7\u00e3o", FileDialog.LOAD);
        if (configDir != null)
            dialog.setDirectory(configDir);
        dialog.setFile(configFileName);
        dialog.show();

        boolean success = false;
        if (dialog.getFile() != null) {
            // The list is emptied only after a file is chosen, so the store's load starts with no
            // connections.
            clearConnections();
            configDir = dialog.getDirectory();
            configFileName = dialog.getFile();
            success = UiFactory.xmlStore.loadFile(configDir, configFileName);
        }
        return(success);
    }

    public final boolean saveConfig (Component parent)
    {
        FileDialog dialog = new FileDialog(UiFactory.frameOf(parent), "Salvar configura\u00e7\u00e3o", FileDialog.SAVE);
        if (configDir != null)
            dialog.setDirectory(configDir);
        dialog.setFile(configFileName);
        dialog.show();

        boolean success = false;
        // The chosen directory and name are remembered before saving, and they stay remembered
        // even when saveFile reports failure.
        if (dialog.getFile() != null) {
            configDir = dialog.getDirectory();
            configFileName = dialog.getFile();
            success = UiFactory.xmlStore.saveFile(configDir, configFileName);
        }
        return(success);
    }

  }
