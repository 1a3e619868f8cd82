/*
 * Drives a CameraController inside a VideoPanel shown in a real Frame, against a local
 * CameraStandIn, and checks what reaches the screen and the camera. Each test posts numeric
 * commands to the view. It then polls the current stream's frame, a bar label or a private field
 * until the expected value appears or a deadline passes. open builds the config, panel and window
 * before every test. close stops the video, disposes the window and closes the camera, in that
 * order.
 */
package com.ElnoNo.NetCAM;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.lang.reflect.Field;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.CameraStandIn;

/** A view, its settings and an alarm button against the camera stand-in. Needs a display. */
class CameraControllerTest
{
    CameraStandIn camera;
    CameraConfig config;
    Frame window;
    VideoPanel panel;

    @BeforeEach
    void open() throws Exception
    {
        camera = new CameraStandIn(0, "admin:segredo:5");
        // Gives the camera time to record the frames that the lookups below reach, up to index 7.
        Thread.sleep(2500);
        config = new CameraConfig(0, 0, "cam", "127.0.0.1", camera.port(), 0, 0, "admin", "segredo",
                                  false, null, 0, null, null);
        UiFactory.imageSet = new ImageSet();
        panel = new VideoPanel(0, config, new CameraSource(0, 0, 320, 240, 1, 0, 0, 2000,
                                                           true, true, false, true), null);
        window = new Frame("NetCAM");
        window.add(panel);
        window.setSize(340, 320);
        window.setVisible(true);
        panel.getThread();
    }

    @AfterEach
    void close() throws Exception
    {
        panel.stopVideo();
        window.dispose();
        camera.close();
    }

    /**
     * Posts a command and then polls every 50 ms, for up to 5 s, until the shown frame index
     * reaches expected. It returns the index actually shown, not a boolean, so a timed-out
     * assertion reports the frame the view stopped on.
     */
    static long shownAfter(CameraController view, int command, long expected) throws InterruptedException
    {
        view.postCommand(command);
        long deadline = System.currentTimeMillis() + 5000;
        while (view.currentStream.getCurrentFrame().frameIndex != expected && System.currentTimeMillis() < deadline)
            Thread.sleep(50);
        return view.currentStream.getCurrentFrame().frameIndex;
    }

    @Test
    void stepsAndTimeLookupsLandOnTheExpectedFrame() throws Exception
    {
        CameraController view = panel.view;
        // Commands 6, 8 and 9 go to the first frame and step by frameStep. The trace runs 1, then
        // 2, then with a step of 3 to 5, back to 2. A further step back would pass index 1, so the
        // view stays there.
        assertEquals(1, shownAfter(view, 6, 1), "first");
        assertEquals(2, shownAfter(view, 8, 2), "step forward");
        view.frameStep = 3;
        assertEquals(5, shownAfter(view, 8, 5));
        assertEquals(2, shownAfter(view, 9, 2), "step back");
        assertEquals(1, shownAfter(view, 9, 1), "no frame before the first");

        // A separate client reads frame 7's timestamp. Adding 1 puts the seek time just after that
        // frame, so a lookup that takes the frame at or before a time must still land on 7.
        NetCamClient lookup = new NetCamClient((CameraController) null, config, -1, false);
        view.seekTimestamp = lookup.getFrameAt(7, 0, 0).timestamp + 1;
        assertEquals(7, shownAfter(view, 10, 7), "the frame at or before the time");
        view.seekTime = 4;
        assertEquals(4, shownAfter(view, 5, 4), "go to event");
    }

    @Test
    void theBarsShowTheSessionAndTheConnectionsLabel() throws Exception
    {
        config.proxyHost = "proxy.local";     // the proxy host, never shown
        panel.view.postCommand(7);
        // Component 3 of the middle bar holds the session line and component 0 of the bottom bar
        // holds the connection's name, which must be the config's label "cam".
        Label session = (Label) panel.bar.middleBar.getComponent(3);
        Label name = (Label) panel.bar.bottomBar.getComponent(0);
        String expected = "v1.0.000 : # 00000000000000000001 : Cam 1/4";
        long deadline = System.currentTimeMillis() + 5000;
        // The labels are checked again every 100 ms, with a repaint of the bar requested each
        // round, for up to 5 s.
        while ((!session.getText().equals(expected) || !name.getText().equals("cam")) && System.currentTimeMillis() < deadline) {
            panel.bar.repaint();
            Thread.sleep(100);
        }
        assertEquals(expected, session.getText());
        assertEquals("cam", name.getText());
    }

    @Test
    void aPausedViewEndsWhenStopped() throws Exception
    {
        Thread worker = panel.getThread();
        // Command 2 pauses the view. The test then requires stopVideo followed by stopThread to
        // end the worker even while it is paused.
        panel.view.postCommand(2);
        Thread.sleep(1000);
        panel.stopVideo();
        Thread.sleep(500);
        panel.view.stopThread();
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    void compressionSetThroughTheSettingsMenuGivesEzkAndEzbtFrames() throws Exception
    {
        CameraController view = panel.view;
        // Settings go through a second connection opened as a copy of the current stream, and that
        // connection starts out with JPEG compression.
        view.sequentialStream = view.currentStream.openCopy();
        assertEquals("jpeg", CameraSettings.getSettingByKey(view.sequentialStream, "compression").stringValue);
        for (String format : new String[] {"ezk", "ezbt"}) {
            // The same handleItemEvent path as a menu click, with the format as the item and
            // SELECTED as the state.
            CheckboxMenuItem item = UiFactory.createCheckboxItem("compression", format, view);
            CameraSettings.handleItemEvent(new ItemEvent(item, ItemEvent.ITEM_STATE_CHANGED, format,
                                                         ItemEvent.SELECTED), view);
            // A new, authenticated client reads the setting back from the camera itself, which
            // shows that the change was sent and not only kept in the view.
            NetCamClient fresh = new NetCamClient(new Object(), config);
            fresh.authenticate("admin", "segredo");
            assertEquals(format, CameraSettings.getSettingByKey(fresh, "compression").stringValue);

            // Frame format codes: ezk arrives as 1, ezbt as 3.
            int expected = format.equals("ezk") ? 1 : 3;
            view.postCommand(7);
            long deadline = System.currentTimeMillis() + 5000;
            while (view.currentStream.getCurrentFrame().format != expected && System.currentTimeMillis() < deadline)
                Thread.sleep(50);
            CameraFrame frame = view.currentStream.getCurrentFrame();
            assertEquals(expected, frame.format, "the last frame, in the format set");
            assertEquals(320, frame.width);
            int rgb = ((java.awt.image.BufferedImage) frame.image).getRGB(100, 100);
            assertEquals(rgb, ((java.awt.image.BufferedImage) frame.image).getRGB(300, 200), "a flat picture");
            // Shifts the blue byte into green's place to compare them. For 0x204010 the test
            // compares 0x4000 > 0x1000, which passes.
            assertTrue((rgb & 0xff00) > (rgb & 0xff) << 8, "of the stand-in's greenish mean colour");
        }
    }

    @Test
    void anAlarmClickConfirmedTogglesTheCamerasAlarm() throws Exception
    {
        DeviceControlPanel alarm = new DeviceControlPanel(config, 3, 1, 0, 0, 80, 60);
        window.add(alarm);
        alarm.startThread();
        // A null event stands for the click. The loop scans every window each 100 ms for a shown
        // ConfirmDialog, and the same 10 s deadline also bounds the later wait for active.
        alarm.actionPerformed(null);
        ConfirmDialog dialog = null;
        long deadline = System.currentTimeMillis() + 10000;
        while (dialog == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof ConfirmDialog && w.isShowing())
                    dialog = (ConfirmDialog) w;
        }
        // Component 1 of the dialog is a container whose component 1 is the button. Its label is
        // checked so the right button gets pressed.
        Button yes = (Button) ((Container) dialog.getComponent(1)).getComponent(1);
        assertEquals("sim", yes.getLabel());
        // The button's own action, not a pointer click: with no window manager the dialog's
        // reported place can differ from where it is drawn.
        yes.dispatchEvent(new ActionEvent(yes, ActionEvent.ACTION_PERFORMED, yes.getActionCommand()));
        // active is private, so it is read through reflection until the button reports the alarm.
        Field active = DeviceControlPanel.class.getDeclaredField("active");
        active.setAccessible(true);
        while (!(Boolean) active.get(alarm) && System.currentTimeMillis() < deadline)
            Thread.sleep(100);
        assertTrue((Boolean) active.get(alarm), "the button shows it");
        NetCamClient query = new NetCamClient(new Object(), config);
        query.authenticate("admin", "segredo");
        // The alarm must be on in the camera as well, read with the query command built for 0, 0.
        assertTrue(query.requestToken(UiFactory.buildQueryCommand(0, 0)).boolValue, "the camera's alarm is on");
        alarm.pause();
    }
}
