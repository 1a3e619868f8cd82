/*
 * Camera stand-in: a plain replacement for the network camera or video server the client talks
 * to, written for running and testing the client here. It is not part of the product.
 *
 * It listens on 127.0.0.1 only and speaks what the client's NetCamClient speaks:
 *  - direct connections: the greetings "#TNetCAM[ connect host port]" (protocol 0) and
 *    "GET NetCAM09" (protocol 1, every command then prefixed "GET "), auth, authlevel,
 *    "proc P.input I.name[ = value]" settings, "proc P.input I.open flow", bmask,
 *    "proc P.alarm I[ = true|false]", now/first/last[@N], "frame INDEX DIR[@N]",
 *    "time MICROS DIR", "save 0" and exit;
 *  - HTTP/1.0 with Basic authentication on /goform/video2 (Time and Usec headers), /MJPEG.CGI
 *    (multipart/x-mixed-replace) and /admin-bin/ccam.cgi?opt=vhcxy (Date header).
 * It draws its own frames, five a second, the frame number and time on each, numbered from 1
 * with times in microseconds. The "compression" setting (jpeg, ezk, ezbt) picks the frame format
 * of direct connections; an ezk or ezbt frame is the plainest valid one: its header, with the
 * picture's mean colour as the DC offsets.
 *
 * Start: java stubs/camera/standin/CameraStandIn.java PORT USER:PASSWORD:LEVEL ...
 * (port 0 picks a free one; the port is printed on the first line).
 */
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import javax.imageio.ImageIO;

public class CameraStandIn
{
    /** One frame of the store, drawn once. */
    static final class Frame
    {
        final long index, micros;
        final BufferedImage picture;
        final byte[] jpeg;

        Frame(long index, long micros, BufferedImage picture, byte[] jpeg)
        {
            this.index = index;
            this.micros = micros;
            this.picture = picture;
            this.jpeg = jpeg;
        }
    }

    static final int WIDTH = 320, HEIGHT = 240, KEPT = 600, INPUTS = 4;
    static final String SESSION = "0000-0000-0000-0000-0001";

    final ServerSocket server;
    final Map<String, String[]> users = new HashMap<>();
    final List<Frame> frames = new ArrayList<>();
    /** Settings per "P.I", values as the wire shows them. */
    final Map<String, Map<String, String>> settings = new HashMap<>();
    final Map<String, Boolean> alarms = new HashMap<>();
    volatile boolean running = true;

    public CameraStandIn(int port, String... userSpecs) throws IOException
    {
        for (String spec : userSpecs) {
            String[] u = spec.split(":", 3);
            users.put(u[0], u);
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        addFrame();
        daemon(this::drawFrames);
        daemon(this::accept);
    }

    public int port()
    {
        return server.getLocalPort();
    }

    public void close() throws IOException
    {
        running = false;
        server.close();
    }

    public static void main(String[] args) throws Exception
    {
        CameraStandIn camera = new CameraStandIn(Integer.parseInt(args[0]),
            java.util.Arrays.copyOfRange(args, 1, args.length));
        System.out.println("camera stand-in on 127.0.0.1:" + camera.port());
        Thread.currentThread().join();
    }

    static void daemon(Runnable r)
    {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /*------------------------------ frame store ------------------------------*/

    void drawFrames()
    {
        while (running) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            addFrame();
        }
    }

    void addFrame()
    {
        long index, micros = System.currentTimeMillis() * 1000;
        synchronized (frames) {
            index = frames.isEmpty() ? 1 : frames.get(frames.size() - 1).index + 1;
        }
        BufferedImage picture = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(40, 60 + (int) (index % 10) * 12, 90));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.white);
        g.setFont(new Font("Dialog", Font.BOLD, 22));
        g.drawString("quadro " + index, 20, 90);
        g.setFont(new Font("Dialog", Font.PLAIN, 16));
        g.drawString(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS").format(new Date(micros / 1000)), 20, 130);
        g.dispose();
        Frame frame = new Frame(index, micros, picture, jpeg(picture));
        synchronized (frames) {
            frames.add(frame);
            if (frames.size() > KEPT)
                frames.remove(0);
        }
    }

    static byte[] jpeg(BufferedImage picture)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The JPEG with a comment segment right after SOI. */
    static byte[] withComment(byte[] plain, String comment)
    {
        byte[] text = comment.getBytes(StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream with = new ByteArrayOutputStream();
        with.write(plain, 0, 2);
        with.write(0xff);
        with.write(0xfe);
        with.write((text.length + 2) >> 8);
        with.write((text.length + 2) & 255);
        with.write(text, 0, text.length);
        with.write(plain, 2, plain.length - 2);
        return with.toByteArray();
    }

    /** The comment CameraFrame.getJpegHeader reads: signature, input (from 0), inputs less one, index, time, mode, session key. */
    static String comment(Frame f, int input)
    {
        return "TopoLogica" + ", cam" + hex(input, 2) + ", " + hex(INPUTS - 1, 2) + ", " + hex(f.index, 10)
            + ", " + String.format("%010d.%06d", f.micros / 1000000, f.micros % 1000000)
            + ", md=4, " + SESSION.replace("-", "");
    }

    static String hex(long value, int digits)
    {
        return String.format("%0" + digits + "x", value);
    }

    Frame latest()
    {
        synchronized (frames) {
            return frames.get(frames.size() - 1);
        }
    }

    Frame first()
    {
        synchronized (frames) {
            return frames.get(0);
        }
    }

    /** The frame with the index, or the nearest before (dir -1) or after (dir 1) it; null if none. */
    Frame byIndex(long index, int dir)
    {
        return find(index, dir, true);
    }

    Frame byTime(long micros, int dir)
    {
        return find(micros, dir, false);
    }

    private Frame find(long key, int dir, boolean byIndex)
    {
        synchronized (frames) {
            Frame best = null;
            for (Frame f : frames) {
                long k = byIndex ? f.index : f.micros;
                if (k == key)
                    return f;
                if (dir < 0 && k < key)
                    best = f;
                if (dir > 0 && k > key && best == null)
                    best = f;
            }
            return best;
        }
    }

    /*------------------------------ connections ------------------------------*/

    void accept()
    {
        while (running) {
            try {
                Socket s = server.accept();
                daemon(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    void serve(Socket s)
    {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String first = readLine(in);
            if (first == null)
                return;
            if (first.startsWith("GET /"))
                serveHttp(first, in, out);
            else if (first.startsWith("#TNetCAM"))
                serveDirect(in, out, false);
            else if (first.startsWith("GET NetCAM09"))
                serveDirect(in, out, true);
        } catch (IOException e) {
            // the client went away
        }
    }

    static String readLine(InputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0)
                return line.length() == 0 ? null : line.toString();
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }

    static void send(OutputStream out, String text) throws IOException
    {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /*------------------------------ direct protocol ------------------------------*/

    void serveDirect(InputStream in, OutputStream out, boolean prefixed) throws IOException
    {
        send(out, "VideoMON 1.0.000 #" + SESSION + "\n");
        int level = 0;
        String[] opened = {"0.0"};
        String line;
        while ((line = readLine(in)) != null) {
            line = line.trim();
            if (prefixed && line.startsWith("GET "))
                line = line.substring(4).trim();
            String[] w = line.split("\\s+");
            if (w[0].equals("auth")) {
                String[] user = users.get(w.length > 1 ? w[1] : "");
                boolean ok = user != null && user[1].equals(w.length > 2 ? w[2] : "");
                level = ok ? Integer.parseInt(user[2]) : 0;
                send(out, ok ? "#ok\n" : "#fail\n");
            } else if (w[0].equals("authlevel")) {
                send(out, "authlevel = " + level + "\n#ok\n");
            } else if (w[0].equals("exit")) {
                send(out, "#ok\n");
                return;
            } else if (w[0].equals("save")) {
                send(out, level >= 4 ? "#ok\n" : "#fail\n");
            } else if (w[0].startsWith("now") || w[0].startsWith("first") || w[0].startsWith("last")) {
                sendFrame(out, w[0].startsWith("first") ? first() : latest(), opened[0]);
            } else if (w[0].equals("frame") && w.length == 3) {
                sendFrame(out, byIndex(Long.parseLong(w[1]), Integer.parseInt(w[2].split("@")[0])), opened[0]);
            } else if (w[0].equals("time") && w.length == 3) {
                Frame f = byTime(Long.parseLong(w[1]), Integer.parseInt(w[2]));
                send(out, (f == null ? 0 : f.index) + "\n");
            } else if (w[0].equals("proc")) {
                send(out, procCommand(line.substring(4).trim(), level, opened));
            } else {
                send(out, "#error\n");
            }
        }
    }

    /** Frames are sent as a length line and the bytes, in the format of the opened input's compression. */
    void sendFrame(OutputStream out, Frame f, String target) throws IOException
    {
        if (f == null) {
            send(out, "#fail\n");
            return;
        }
        byte[] data = frameData(f, target);
        send(out, data.length + "\n");
        out.write(data);
        out.flush();
    }

    byte[] frameData(Frame f, String target)
    {
        String format = store(target).get("compression");
        if (format.equals("ezk"))
            return waveletFrame(f, true);
        if (format.equals("ezbt"))
            return waveletFrame(f, false);
        return withComment(f.jpeg, comment(f, Integer.parseInt(target.split("\\.")[1])));
    }

    /** "P.input I.name[ = value]", "P.input I.verb arg" or "P.alarm I[ = value]". */
    String procCommand(String rest, int level, String[] opened)
    {
        int dot = rest.indexOf('.');
        String proc = rest.substring(0, dot).trim();
        String after = rest.substring(dot + 1).trim();
        if (after.startsWith("alarm")) {
            String[] parts = after.substring(5).split("=");
            String key = proc + "." + parts[0].trim();
            if (parts.length > 1) {
                if (level < 4)
                    return "#fail\n";
                alarms.put(key, Boolean.valueOf(parts[1].trim()));
            }
            return "alarm " + parts[0].trim() + " = " + alarms.getOrDefault(key, false) + "\n#ok\n";
        }
        int dot2 = after.indexOf('.');
        String input = after.substring(0, dot2).replace("input", "").trim();
        String target = (Integer.parseInt(proc) - 1) + "." + (Integer.parseInt(input) - 1);
        String command = after.substring(dot2 + 1).trim();
        if (command.startsWith("open "))
            opened[0] = target;
        if (command.startsWith("open ") || command.startsWith("bmask "))
            return "#ok\n";
        String[] nameValue = command.split("=", 2);
        String name = nameValue[0].trim();
        Map<String, String> store = store(target);
        if (!store.containsKey(name))
            return "#fail\n";
        if (nameValue.length > 1) {
            if (level < 4)
                return "#fail\n";
            store.put(name, nameValue[1].trim());
        }
        return name + " = " + store.get(name) + "\n#ok\n";
    }

    Map<String, String> store(String target)
    {
        synchronized (settings) {
            return settings.computeIfAbsent(target, t -> {
                Map<String, String> s = new HashMap<>();
                s.put("resolution", "(" + WIDTH + " " + HEIGHT + ")");
                s.put("compression", "jpeg");
                s.put("jpegquality", "75");
                s.put("brightness", "0");
                s.put("contrast", "256");
                s.put("saturation", "128");
                s.put("hue", "0");
                s.put("grid", "false");
                s.put("auto", "true");
                s.put("forcedenable", "false");
                s.put("forceddisable", "false");
                s.put("motionusemask", "false");
                s.put("motionwblock", "16");
                s.put("motionhblock", "16");
                s.put("textdesc", "true");
                s.put("textdescstring", "\"camera\"");
                return s;
            });
        }
    }

    /** An ezk ("TEzK") or ezbt ("TzBT") frame: 32-byte header, then the codec header, nothing coded. */
    static byte[] waveletFrame(Frame f, boolean ezk)
    {
        long r = 0, g = 0, b = 0;
        for (int y = 0; y < HEIGHT; y++)
            for (int x = 0; x < WIDTH; x++) {
                int p = f.picture.getRGB(x, y);
                r += (p >> 16) & 255;
                g += (p >> 8) & 255;
                b += p & 255;
            }
        double n = WIDTH * HEIGHT;
        double red = r / n, green = g / n, blue = b / n;
        int luma = (int) Math.round(0.299 * red + 0.587 * green + 0.114 * blue);
        int cb = (int) Math.round(128 + (blue - luma) / 1.772);
        int cr = (int) Math.round(128 + (red - luma) / 1.402);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes((ezk ? "TEzK" : "TzBT").getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(new byte[10]);                       // key
        out.write(0);                                       // grid x
        out.write(0);                                       // grid y
        for (int i = 6; i >= 0; i--)
            out.write((int) (f.micros >> (8 * i)));         // time
        for (int i = 4; i >= 0; i--)
            out.write((int) (f.index >> (8 * i)));          // index
        out.write(ezk ? 5 : 4);                             // mode
        out.writeBytes(new byte[3]);
        Bits bits = new Bits();
        if (ezk) {
            bits.put(0xCAF4D648L, 32).put(1, 4).put(1, 4).put(0, 4).put(0, 4).put(0, 4).put(0, 4)
                .put(8, 4).put(0, 4).put(WIDTH, 16).put(HEIGHT, 16).put(0, 16).put(0, 16)
                .put(luma, 8).put(cb, 8).put(cr, 8).put(0, 8);
        } else {
            bits.put(0x657a6274L, 32).put(0, 32).put(WIDTH - 1, 16).put(HEIGHT - 1, 16).put(8, 6)
                .put(0, 2).put(0, 16).put(luma, 8).put(0, 4).put(0, 4).put(1, 4).put(0, 12)
                .put(cb, 8).put(cr, 8).put(0, 8);
            while (bits.count % 32 != 0)
                bits.put(1, 1);
        }
        out.writeBytes(bits.bytes());
        return out.toByteArray();
    }

    static final class Bits
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current, count;

        Bits put(long value, int n)
        {
            while (n-- > 0) {
                current = (current << 1) | (int) ((value >>> n) & 1);
                if (++count % 8 == 0) {
                    out.write(current);
                    current = 0;
                }
            }
            return this;
        }

        byte[] bytes()
        {
            return out.toByteArray();
        }
    }

    /*------------------------------ HTTP ------------------------------*/

    void serveHttp(String requestLine, InputStream in, OutputStream out) throws IOException
    {
        while (requestLine != null) {
            String auth = null, header;
            while ((header = readLine(in)) != null && !header.isEmpty())
                if (header.toLowerCase().startsWith("authorization:"))
                    auth = header.substring(14).trim();
            String path = requestLine.split(" ")[1];
            if (!path.equals("/MJPEG.CGI") && !path.equals("/goform/video2")
                && !path.equals("/admin-bin/ccam.cgi?opt=vhcxy")) {
                servePage(path, out);
                return;
            }
            if (!authorized(auth)) {
                send(out, "HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"camera\"\r\n"
                    + "Content-Type: text/plain\r\n\r\n");
                return;
            }
            if (path.equals("/MJPEG.CGI")) {
                send(out, "HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n");
                SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                while (running) {
                    Frame f = latest();
                    send(out, "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + f.jpeg.length
                        + "\r\nDate: " + iso.format(new Date(f.micros / 1000)) + "\r\n\r\n");
                    out.write(f.jpeg);
                    send(out, "\r\n");
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                return;
            }
            Frame f = latest();
            String time;
            if (path.equals("/goform/video2")) {
                time = "Time: " + f.micros / 1000000 + "\r\nUsec: " + f.micros % 1000000 + "\r\n";
            } else {
                SimpleDateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                rfc.setTimeZone(TimeZone.getTimeZone("GMT"));
                time = "Date: " + rfc.format(new Date(f.micros / 1000)) + "\r\n";
            }
            send(out, "HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nContent-Length: " + f.jpeg.length
                + "\r\n" + time + "\r\n");
            out.write(f.jpeg);
            out.flush();
            requestLine = readLine(in);
        }
    }

    /** Like the device, it serves the applet's page: files below the working directory. */
    static void servePage(String path, OutputStream out) throws IOException
    {
        java.io.File file = new java.io.File("." + path.split("\\?")[0]);
        if (path.contains("..") || !file.isFile()) {
            send(out, "HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\n\r\n");
            return;
        }
        byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
        send(out, "HTTP/1.0 200 OK\r\nContent-Length: " + data.length + "\r\nContent-Type: "
            + (path.endsWith(".jnlp") ? "application/x-java-jnlp-file" : "application/octet-stream") + "\r\n\r\n");
        out.write(data);
        out.flush();
    }

    boolean authorized(String auth)
    {
        if (auth == null || !auth.startsWith("Basic "))
            return false;
        String[] pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()),
                                   StandardCharsets.ISO_8859_1).split(":", 2);
        String[] user = users.get(pair[0]);
        return user != null && pair.length == 2 && user[1].equals(pair[1]);
    }
}
