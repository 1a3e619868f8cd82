package com.ElnoNo.NetCAM;

import static org.junit.jupiter.api.Assertions.*;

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

    NetCamClient client(int type, int protocol, String password)
    {
        return new NetCamClient((CameraController) null, new CameraConfig(type, protocol, "cam",
            "127.0.0.1", camera.port(), 0, 0, "admin", password, false, null, 0, null, null), -1, false);
    }

    @Test
    void handshakeThenLiveFramesWithIncreasingIndex() throws Exception
    {
        for (int protocol = 0; protocol < 2; protocol++) {
            NetCamClient client = client(0, protocol, "segredo");
            CameraFrame first = client.getLatestFrame(0);
            assertNotNull(first);
            assertEquals("1.0.000", client.protocolVersion);
            assertEquals(320, first.width);
            assertTrue(first.decimalCode > 0);
            Thread.sleep(450);
            CameraFrame next = client.getLatestFrame(0);
            assertTrue(next.hexCode > first.hexCode);
            assertTrue(next.decimalCode > first.decimalCode);
            client.disconnect();
        }
    }

    @Test
    void wrongPasswordGoesOnAtLevelZeroOrStopsAnHttpView()
    {
        NetCamClient direct = client(0, 0, "errada");
        assertNotNull(direct.getLatestFrame(0));
        assertEquals(0, direct.authenticate("admin", "errada"));
        assertEquals(5, direct.authenticate("admin", "segredo"));

        NetCamClient http = client(1, 0, "errada");
        assertNull(http.getLatestFrame(0));
        assertEquals(32, http.getStatus());
        assertNotNull(client(1, 0, "segredo").getLatestFrame(0));
    }

    @Test
    void frameAtAndTimeLookupsLandOnTheRightIndex() throws Exception
    {
        Thread.sleep(700);
        NetCamClient client = client(0, 0, "segredo");
        CameraFrame last = client.getLastFrame(0);
        CameraFrame before = client.getFrameAt(last.hexCode - 2, 0, 0);
        assertEquals(last.hexCode - 2, before.hexCode);
        assertTrue(client.getFrameAt(last.hexCode + 50, -1, 0).hexCode >= last.hexCode, "the newest");
        assertNull(client.getFrameAt(last.hexCode + 50, 1, 0));
        assertEquals(before.hexCode, client.getFrameByTime(before.decimalCode, 0, 0).hexCode);
        assertEquals(before.hexCode + 1, client.getFrameByTime(before.decimalCode + 1, 1, 0).hexCode);
        assertEquals(before.hexCode, client.getFrameByTime(before.decimalCode + 1, -1, 0).hexCode);
        assertEquals(1, client.getFirstFrame(0).hexCode);
    }
}
