/*
 * Exercises NetCamClient directly, with no controller, in two settings. Against a CameraStandIn it
 * covers the camera's own protocols. Against one-shot servers written in the test it covers HTTP
 * replies. serve, jpeg and join assemble raw replies byte by byte, so a test fixes exactly what
 * arrives and when. Each test gets a new CameraStandIn, which is closed afterwards.
 */
package com.ElnoNo.NetCAM;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.Random;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.CameraStandIn;

class NetCamClientTest
{
    CameraStandIn camera;

    @BeforeEach
    void start() throws Exception
    {
        camera = new CameraStandIn(0, "admin:segredo:5");
        Thread.sleep(700);
    }

    @AfterEach
    void stop() throws Exception
    {
        camera.close();
    }

    /**
     * Builds a client for the CameraStandIn's port as admin. The tests vary type, protocol and
     * password.
     */
    NetCamClient client(int type, int protocol, String password)
    {
        return new NetCamClient((CameraController) null, new CameraConfig(type, protocol, "cam",
            "127.0.0.1", camera.port(), 0, 0, "admin", password, false, null, 0, null, null), -1, false);
    }

    @Test
    void handshakeThenLiveFramesWithIncreasingIndex() throws Exception
    {
        // Runs once for each of protocols 0 and 1. The 450 ms pause lets the camera produce a
        // newer frame than the first.
        for (int protocol = 0; protocol < 2; protocol++) {
            NetCamClient client = client(0, protocol, "segredo");
            CameraFrame first = client.getLatestFrame(0);
            assertNotNull(first);
            assertEquals("1.0.000", client.protocolVersion);
            assertEquals(320, first.width);
            assertTrue(first.timestamp > 0);
            Thread.sleep(450);
            CameraFrame next = client.getLatestFrame(0);
            assertTrue(next.frameIndex > first.frameIndex);
            assertTrue(next.timestamp > first.timestamp);
            client.disconnect();
        }
    }

    @Test
    void wrongPasswordGoesOnAtLevelZeroOrStopsAnHttpView()
    {
        // A direct connection with a wrong password still streams. authenticate returns the level
        // granted: 0 for the wrong password and 5 for the right one, as in the account string.
        NetCamClient direct = client(0, 0, "errada");
        assertNotNull(direct.getLatestFrame(0));
        assertEquals(0, direct.authenticate("admin", "errada"));
        assertEquals(5, direct.authenticate("admin", "segredo"));

        // Over HTTP, a wrong password stops the view instead and leaves status 32.
        NetCamClient http = client(1, 0, "errada");
        assertNull(http.getLatestFrame(0));
        assertEquals(32, http.getStatus());
        assertNotNull(client(1, 0, "segredo").getLatestFrame(0));
    }

    @Test
    void frameAtAndTimeLookupsLandOnTheRightIndex() throws Exception
    {
        // Added to the setup's wait, this lets enough frames build up that last minus 2 is a
        // recorded frame.
        Thread.sleep(700);
        NetCamClient client = client(0, 0, "segredo");
        CameraFrame last = client.getLastFrame(0);
        // The middle argument picks a direction: 0 means exact, -1 the nearest at or before, and 1
        // the nearest after. For an index 50 past the last, -1 gives the newest frame and 1 gives
        // null. For a time 1 past a frame's, 1 gives the next frame and -1 the same frame.
        CameraFrame before = client.getFrameAt(last.frameIndex - 2, 0, 0);
        assertEquals(last.frameIndex - 2, before.frameIndex);
        assertTrue(client.getFrameAt(last.frameIndex + 50, -1, 0).frameIndex >= last.frameIndex, "the newest");
        assertNull(client.getFrameAt(last.frameIndex + 50, 1, 0));
        assertEquals(before.frameIndex, client.getFrameByTime(before.timestamp, 0, 0).frameIndex);
        assertEquals(before.frameIndex + 1, client.getFrameByTime(before.timestamp + 1, 1, 0).frameIndex);
        assertEquals(before.frameIndex, client.getFrameByTime(before.timestamp + 1, -1, 0).frameIndex);
        assertEquals(1, client.getFirstFrame(0).frameIndex);
    }

    /** A camera of the test's own: one connection, the reply's parts written 300 ms apart. */
    static int serve(byte[]... parts) throws Exception
    {
        // Port 0 lets the system pick a free port, which is returned before any client connects. A
        // backlog of 1 suffices for the one connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Closes both sockets once every part is sent; errors end the thread silently.
            try (server; Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                // Skips the request up to its blank line. n counts how many of CR, LF, CR, LF have
                // arrived in a row, and any other byte resets it to 0.
                for (int n = 0; n < 4; )
                    n = in.read() == (n % 2 == 0 ? '\r' : '\n') ? n + 1 : 0;
                OutputStream out = s.getOutputStream();
                for (byte[] part : parts) {
                    out.write(part);
                    out.flush();
                    Thread.sleep(300);
                }
            } catch (Exception e) {
            }
        }).start();
        return server.getLocalPort();
    }

    /** A noisy picture, so its JPEG is many times the client's first 4 KB buffer. */
    static byte[] jpeg(int seed) throws Exception
    {
        // Random pixels compress poorly, and the fixed seed makes the bytes repeatable.
        BufferedImage picture = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(seed);
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 320; x++)
                picture.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", out);
        return out.toByteArray();
    }

    static byte[] join(String head, byte[] body)
    {
        byte[] all = new byte[head.length() + body.length];
        System.arraycopy(head.getBytes(), 0, all, 0, head.length());
        System.arraycopy(body, 0, all, head.length(), body.length);
        return all;
    }

    static NetCamClient httpCamera(int type, int port)
    {
        return new NetCamClient((CameraController) null, new CameraConfig(type, 0, "cam", "127.0.0.1",
            port, 0, 0, "admin", "segredo", false, null, 0, null, null), -1, false);
    }

    @Test
    void anHttpFrameWithoutLengthBlankHeadersOrAnEnglishDateIsReadInAnyLocale() throws Exception
    {
        // A Brazilian Portuguese default locale forces the English day and month names to be
        // parsed independently of it. The finally block restores the old default.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
        try {
            byte[] picture = jpeg(1);
            // With no Content-Length and a blank Server value, the client must read the body to
            // the end of the stream, which is the whole JPEG.
            int port = serve(join("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\nServer:  \r\n"
                + "Date: Sun, 06 Nov 1994 08:49:37 GMT\r\n\r\n", picture));
            CameraFrame frame = httpCamera(3, port).getLatestFrame(0);
            assertNotNull(frame);
            assertEquals(picture.length, frame.dataLength);
            // Sun, 06 Nov 1994 08:49:37 GMT is 784111777 seconds after the epoch, here in
            // microseconds.
            assertEquals(784111777000000L, frame.timestamp, "the Date header's time");
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void aMultipartStreamGivesAFrameForEachPart() throws Exception
    {
        byte[] first = jpeg(2), second = jpeg(3);
        String part = "--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ";
        // The second part begins with CR LF before the boundary and arrives 300 ms after the
        // first, so the second getLatestFrame must wait for it.
        int port = serve(join("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n"
                              + part + first.length + "\r\n\r\n", first),
                         join("\r\n" + part + second.length + "\r\n\r\n", second));
        NetCamClient client = httpCamera(2, port);
        assertEquals(first.length, client.getLatestFrame(0).dataLength);
        CameraFrame next = client.getLatestFrame(0);
        assertNotNull(next, "the part that came after a pause");
        assertEquals(second.length, next.dataLength);
    }

    @Test
    void aCopyRefusedForItsLevelLeavesTheOriginalOpen() throws Exception
    {
        // The wrong password leaves level 0, so openCopy asks for a login. The helper thread
        // cancels it by closing any shown LoginDialog every 100 ms until it is interrupted.
        NetCamClient client = client(0, 0, "errada");
        assertNotNull(client.getLatestFrame(0));
        Thread cancel = new Thread(() -> {
            try {
                for (;;) {
                    Thread.sleep(100);
                    for (Window w : Window.getWindows())
                        if (w instanceof LoginDialog && w.isShowing())
                            ((LoginDialog) w).windowClosing(null);
                }
            } catch (InterruptedException e) {
            }
        });
        cancel.start();
        assertNull(client.openCopy(), "a level below 4, and the login asked for is cancelled");
        cancel.interrupt();
        assertTrue(client.isOpen());
    }
}
