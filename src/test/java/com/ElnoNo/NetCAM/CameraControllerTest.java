package com.ElnoNo.NetCAM;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import org.junit.jupiter.api.Test;
import standin.CameraStandIn;

/** Playback commands of a view against the camera stand-in's frame store. Needs a display. */
class CameraControllerTest
{
    static long shownAfter(CameraController view, int command, long expected) throws InterruptedException
    {
        view.postCommand(command);
        long deadline = System.currentTimeMillis() + 5000;
        while (view.currentStream.getCurrentFrame().hexCode != expected && System.currentTimeMillis() < deadline)
            Thread.sleep(50);
        return view.currentStream.getCurrentFrame().hexCode;
    }

    @Test
    void stepsAndTimeLookupsLandOnTheExpectedFrame() throws Exception
    {
        CameraStandIn camera = new CameraStandIn(0, "admin:segredo:5");
        Thread.sleep(2500);
        CameraConfig config = new CameraConfig(0, 0, "cam", "127.0.0.1", camera.port(), 0, 0, "admin",
                                               "segredo", false, null, 0, null, null);
        UiFactory.imageSet = new ImageSet();
        VideoPanel panel = new VideoPanel(0, config, new CameraSource(0, 0, 320, 240, 1, 0, 0, 2000,
                                                                      true, true, false, true), null);
        Frame window = new Frame("NetCAM");
        window.add(panel);
        window.setSize(340, 320);
        window.setVisible(true);
        try {
            CameraController view = panel.view;
            panel.getThread();
            assertEquals(1, shownAfter(view, 6, 1), "first");
            assertEquals(2, shownAfter(view, 8, 2), "step forward");
            view.frameStep = 3;
            assertEquals(5, shownAfter(view, 8, 5));
            assertEquals(2, shownAfter(view, 9, 2), "step back");
            assertEquals(1, shownAfter(view, 9, 1), "no frame before the first");

            NetCamClient lookup = new NetCamClient((CameraController) null, config, -1, false);
            view.seekTimestamp = lookup.getFrameAt(7, 0, 0).decimalCode + 1;
            assertEquals(7, shownAfter(view, 10, 7), "the frame at or before the time");
            view.seekTime = 4;
            assertEquals(4, shownAfter(view, 5, 4), "go to event");
        } finally {
            panel.stopVideo();
            window.dispose();
            camera.close();
        }
    }
}
