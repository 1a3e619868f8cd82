/*
 * Holds the parameters of one camera connection and decides whether two configurations point at
 * the same camera. sameTarget first compares the connection settings, then the host names ignoring
 * case, and only if the names differ resolves both hosts through DNS. It caches each resolved
 * address in the address field of its own object.
 */
package com.ElnoNo.NetCAM;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class CameraConfig {

    // Connection parameters
    protected int type = 0;                // connection type
    protected int protocol = 0;            // protocol type
    protected String label = null;         // connection description
    protected String host = null;          // hostname of server
    protected int port = 0;                // server listener port
    protected int processor = -1;          // processor number
    protected int camera = -1;             // input number
    protected String user = null;          // login user
    protected String password = null;      // login password
    protected boolean useProxy = false;
    protected String proxyHost = null;
    protected int proxyPort = 0;
    protected String proxyLogin = null;
    protected String proxyPassword = null;
    /**
     * Null until sameTarget resolves the host or a caller assigns it; ConnectionDialog sets it to
     * the address it already looked up. The constructor always clears it.
     */
    protected InetAddress address = null;  // The host's InetAddress object

    // Connection parameters construction
    public CameraConfig(int type, int protocol, String label, String host, int port,
                 int processor, int camera, String user, String password, boolean useProxy,
                 String proxyHost, int proxyPort, String proxyLogin, String proxyPassword) {
        this.type = type;
        this.protocol = protocol;
        this.label = label;
        this.host = host;
        this.port = port;
        this.processor = processor;
        this.camera = camera;
        this.user = user;
        this.password = password;
        this.useProxy = useProxy;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyLogin = proxyLogin;
        this.proxyPassword = proxyPassword;
        address = null;
    }
    public CameraConfig() {
        this(0, 0, "VideoMON", "video", 80, 0, 0,
                "user", "user", false, null, 0, null, null);
    }

    // Domain test methods
    public final boolean isDirect() {
        // Only type 0 counts as direct; any other value, negative ones included, is not.
        if (type == 0)
            return true;
        else
            return false;
    }
    public final boolean sameTarget(CameraConfig p2) {
        // Processor and camera are compared only for direct connections. Types are already equal
        // at this point, so p2 is direct too.
        if ((type != p2.type) || (protocol != p2.protocol) ||
                (port != p2.port) || (isDirect() &&
                ((processor != p2.processor) ||
                        (camera != p2.camera))))
            return false;
        // Names that differ only in case match without any lookup: "Video" and "video" return true
        // here.
        if ((host != null) && (p2.host != null)) {
            if (host.toLowerCase().compareTo(p2.host.toLowerCase()) == 0)
                return true;
            // Names differ, so compare the resolved addresses
            if (address == null) try {
                // A failed lookup leaves address null, which makes the test below false. A success
                // is cached, so later calls skip the lookup. Note that this also writes into p2.
                address = InetAddress.getByName(host);
            }
            catch (UnknownHostException e) {};
            if (p2.address == null) try {
                p2.address = InetAddress.getByName(p2.host);
            }
            catch (UnknownHostException e) {};
            if ((address != null) && address.equals(p2.address))
                return true;
        }
        else if ((host == null) && (p2.host == null))
            return true;
        return false;
    }
}
