/*
 * Hosts a NetCamApplet in a Frame with an AppletStub that serves page parameters from a map and
 * points both bases at a local CameraStandIn. run shows the window and then calls init and start.
 * The tests read the parsed layout from the static UiFactory.config. They check what was built,
 * that video and the alarm state arrive, and that destroy ends every thread.
 */
package com.ElnoNo.NetCAM;

import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.CameraStandIn;

/** Runs the applet as its host would: a stub hands it the page's parameters. Needs a display. */
class NetCamAppletTest
{
    CameraStandIn camera;
    NetCamApplet applet;
    Frame window;

    @BeforeEach
    void start() throws Exception
    {
        camera = new CameraStandIn(0, "admin:segredo:5");
    }

    @AfterEach
    void stop() throws Exception
    {
        if (applet != null) {
            applet.stop();
            window.dispose();
        }
        camera.close();
    }

    void run(Map<String, String> page) throws Exception
    {
        // Both bases use the camera's port, so connections that leave host or port empty end up on
        // the camera.
        URL base = new URL("http://127.0.0.1:" + camera.port() + "/");
        applet = new NetCamApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            // Names are lower-cased before lookup, so the map's lower-case keys answer whatever
            // case the applet asks in.
            public String getParameter(String name) { return page.get(name.toLowerCase()); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        window = new Frame("NetCAM");
        window.setLayout(null);
        window.add(applet);
        applet.setBounds(0, 0, 900, 620);
        window.setSize(900, 640);
        window.setVisible(true);
        applet.init();
        applet.start();
    }

    /**
     * Chosen so that each case in the first test is hit: con3 repeats con1, seq2 and cam3 name
     * unknown connections, and target 5 lies past the last cam.
     */
    static Map<String, String> page()
    {
        Map<String, String> page = new HashMap<>();
        page.put("login", "admin");
        page.put("password", "segredo");
        page.put("bgcolor", "#203040");
        page.put("realtimefps", "5");
        page.put("ncons", "3");
        page.put("con1", "::1:1::::::::::Entrada");
        page.put("con2", "::1:2:::::::::netcam09:Garagem");
        page.put("con3", "::1:1");
        page.put("nseqs", "2");
        page.put("seq1", "1:2:9");
        page.put("seq2", "7");
        page.put("ncams", "3");
        page.put("cam1", "1:10:10:320:240::true:true:false:true:realtime");
        page.put("cam2", "2:350:10:320:240:1:true:true:true:true:realtime:2:2");
        page.put("cam3", "9:10:400:160:120:2");
        page.put("nalarms", "1");
        page.put("alarm1", "1:700:10:80:60:door:1");
        page.put("ntexts", "1");
        page.put("txt1", "10:360:320:60:#ffffff:#000000:Dialog:14:bold:center:Monitoramento");
        page.put("nframes", "1");
        page.put("frm1", "340:360:330:80:etched:Quadro");
        page.put("target", "5");
        return page;
    }

    @Test
    void initBuildsWhatThePageAsksForAndStartShowsLiveVideo() throws Exception
    {
        // Turns the camera's alarm on before the applet starts, so the button built from alarm1
        // must later show it as active.
        NetCamClient setter = new NetCamClient((CameraController) null, new CameraConfig(0, 0, null,
            "127.0.0.1", camera.port(), 0, 0, "admin", "segredo", false, null, 0, null, null), -1, false);
        assertEquals(1, setter.requestCommand(UiFactory.buildSetCommand(0, 0, true)));

        run(page());
        CamConfig c = UiFactory.config;
        assertEquals(2, c.count, "con3 is a duplicate of con1");
        // con1 leaves host, port and user empty, so they come from the document base and the login
        // parameter; its last field becomes the label.
        assertEquals("Entrada 127.0.0.1 " + camera.port() + " 0 0 admin", c.connections[0].label + " "
            + c.connections[0].host + " " + c.connections[0].port + " " + c.connections[0].processor + " "
            + c.connections[0].camera + " " + c.connections[0].user);
        assertEquals(1, c.connections[1].protocol);
        assertEquals(0x203040, c.bgColor.getRGB() & 0xffffff);
        // seq1 lists 1, 2 and 9, and only the two known connections remain. seq2 lists only
        // unknown ones, so its slot stays null but still counts.
        assertEquals(2, c.sequenceCount, "a sequence of unknown connections keeps its slot");
        assertEquals(2, c.sequences[0].size());
        assertNull(c.sequences[1]);
        assertEquals(3, c.camCount);
        assertEquals(-1, c.target, "past the last cam");
        // cam2's stream uses the very config object parsed for con2.
        assertSame(c.connections[1], c.cams[1].view.currentStream.config);
        assertNotNull(c.cams[1].view.sourceList);
        assertEquals("video", c.cams[2].view.currentStream.config.host, "an unknown connection: defaults");
        assertNull(c.cams[2].view.sourceList, "an empty sequence: no list");
        // 284 is the cam's 240-pixel height plus 44 pixels for the three bars.
        assertEquals(284, c.camFullBounds[0].height, "with control, status and name bars");
        assertEquals(1, c.alarmCount);
        assertEquals(1, c.textCount);
        assertEquals(1, c.frameCount);
        // The CameraPanel holds 3 cams plus one alarm, one text and one frame, which makes 6
        // components.
        assertEquals(6, ((CameraPanel) applet.getComponent(0)).getComponentCount(), "cams, alarm, text, frame");

        long deadline = System.currentTimeMillis() + 10000;
        // Live video shows once the first cam's frame index leaves 0. The same 10 s deadline then
        // bounds the wait for the alarm button.
        while (c.cams[0].view.currentStream.getCurrentFrame().frameIndex == 0 && System.currentTimeMillis() < deadline)
            Thread.sleep(100);
        assertTrue(c.cams[0].view.currentStream.getCurrentFrame().frameIndex > 0, "live video");
        Field active = DeviceControlPanel.class.getDeclaredField("active");
        active.setAccessible(true);
        while (!(Boolean) active.get(c.alarms[0]) && System.currentTimeMillis() < deadline)
            Thread.sleep(100);
        assertTrue((Boolean) active.get(c.alarms[0]), "the alarm button shows the camera's alarm");
    }

    @Test
    void destroyEndsEveryCamAndAlarmThread() throws Exception
    {
        run(page());
        CamConfig c = UiFactory.config;
        // Collected while the applet runs, and each of these threads must have ended within 10 s
        // of stop and destroy.
        Thread[] threads = {c.cams[0].getThread(), c.cams[1].getThread(), c.cams[2].getThread(),
                            c.alarms[0].startThread()};
        Thread.sleep(1500);
        applet.stop();
        Thread.sleep(500);
        applet.destroy();
        for (Thread t : threads) {
            t.join(10000);
            assertFalse(t.isAlive(), t.getName());
        }
    }
}
