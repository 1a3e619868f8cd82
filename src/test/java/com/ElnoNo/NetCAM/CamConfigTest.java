/*
 * Checks that connections saved through XmlConnectionStore load back field for field, and that
 * values that do not parse, empty values and absent elements fall back to defaults. It also checks
 * that files with another root element, or missing files, fail to load. The rest covers how
 * CamConfig adds, inserts, rejects duplicates, removes and clears connections. The store reads and
 * writes the shared UiFactory.config, so each test installs a fresh CamConfig there before it
 * runs.
 */
package com.ElnoNo.NetCAM;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CamConfigTest
{
    @TempDir
    Path dir;

    @BeforeEach
    void freshConfig()
    {
        UiFactory.config = new CamConfig();
    }

    static CameraConfig camera(int type, String host, int port, int processor, int input)
    {
        // Only the type, host, port, processor and input vary, because these are the fields the
        // duplicate-target rules look at.
        return new CameraConfig(type, 0, null, host, port, processor, input, "u", "p", false,
                                null, 0, null, null);
    }

    @Test
    void savedConnectionsLoadBackEqual()
    {
        // Every field gets a value that differs from its default, so any field the store drops or
        // mixes up shows in the comparison.
        CameraConfig proxied = new CameraConfig(0, 1, "Portaria", "127.0.0.1", 7000, 1, 2, "admin",
                                                "segredo", true, "proxy.local", 3128, "pu", "pp");
        CameraSource options = new CameraSource(10, 20, 352, 288, 18, 4096, 100, 3000,
                                                true, false, true, false);
        // Index -1 appends.
        assertTrue(UiFactory.config.addConnection(-1, proxied, options));
        assertTrue(UiFactory.config.addConnection(-1, camera(2, "10.0.0.9", 80, 0, 0), new CameraSource()));
        assertTrue(XmlConnectionStore.saveFile(dir.toString(), "c.xml"));

        UiFactory.config = new CamConfig();
        assertTrue(XmlConnectionStore.loadFile(dir.toString(), "c.xml"));
        assertEquals(2, UiFactory.config.count);
        CameraConfig c = UiFactory.config.getConnection(0);
        // All fields are joined into one string, so a single failure shows every value at once.
        assertEquals("0 1 Portaria 127.0.0.1 7000 1 2 admin segredo true proxy.local 3128 pu pp",
                     c.type + " " + c.protocol + " " + c.label + " " + c.host + " " + c.port + " "
                     + c.processor + " " + c.camera + " " + c.user + " " + c.password + " " + c.useProxy
                     + " " + c.proxyHost + " " + c.proxyPort + " " + c.proxyLogin + " " + c.proxyPassword);
        CameraSource o = UiFactory.config.getConnectionOptions(0);
        assertEquals("10 20 352 288 18 4096 100 3000 true false true false",
                     o.x + " " + o.y + " " + o.width + " " + o.height + " " + o.state + " "
                     + o.transferSize + " " + o.realTimeDelayMs + " " + o.sequentialDelayMs + " "
                     + o.controlBar + " " + o.statusBar + " " + o.sequentialBar + " " + o.nameBar);
        assertEquals(2, UiFactory.config.getConnection(1).type);
        // Processor 5 and input 5 still match the saved 0 and 0, because for type 2 only the host
        // and port count.
        assertTrue(UiFactory.config.getConnection(1).sameTarget(camera(2, "10.0.0.9", 80, 5, 5)));
    }

    @Test
    void aFileNameWithoutDirectoryIsInTheWorkingDirectory() throws Exception
    {
        CamConfig config = UiFactory.config;
        // A bare file name with the fresh config's own directory setting must resolve against the
        // working directory, so the test cleans up in finally.
        config.configFileName = "CamConfigTest-cwd.xml";
        Path file = Path.of(config.configFileName);
        try {
            Files.write(file, "<videomon-client><connections><connection><host>cwd</host></connection></connections></videomon-client>".getBytes());
            assertTrue(XmlConnectionStore.loadFile(config.configDir, config.configFileName));
            assertEquals("cwd", config.getConnection(0).host);
            // Deleting the file first means the read at 899 proves that saveFile wrote it.
            Files.delete(file);
            assertTrue(XmlConnectionStore.saveFile(config.configDir, config.configFileName));
            assertTrue(Files.readString(file).contains("cwd"));
        }
        finally {
            Files.deleteIfExists(file);
        }
    }

    @Test
    void valuesThatDoNotParseFallBack() throws Exception
    {
        // A port that does not parse gives 0, yet a missing port keeps 80 (see 923). An empty
        // input keeps its default, and unparsable width, bar and delay values keep 320, true and
        // 2000.
        Files.write(dir.resolve("bad.xml"), ("<videomon-client><connections><connection>"
            + "<host>cam</host><port>abc</port><proc>x</proc><input></input>"
            + "<parameters><width>wide</width><controlbar>maybe</controlbar>"
            + "<sequentialdelayms>soon</sequentialdelayms></parameters>"
            + "</connection><connection><host>cam2</host></connection></connections></videomon-client>").getBytes());
        assertTrue(XmlConnectionStore.loadFile(dir.toString(), "bad.xml"));
        CameraConfig c = UiFactory.config.getConnection(0);
        assertEquals(0, c.port);
        assertEquals(0, c.processor);
        assertEquals(0, c.camera, "an empty input keeps the default");
        CameraSource o = UiFactory.config.getConnectionOptions(0);
        assertEquals(320, o.width);
        assertTrue(o.controlBar);
        assertEquals(2000, o.sequentialDelayMs);
        assertEquals(80, UiFactory.config.getConnection(1).port, "no port keeps the default");

        Files.write(dir.resolve("other.xml"), "<config/>".getBytes());
        // A root other than videomon-client fails, and so does a missing file.
        assertFalse(XmlConnectionStore.loadFile(dir.toString(), "other.xml"));
        assertFalse(XmlConnectionStore.loadFile(dir.toString(), "missing.xml"));
    }

    @Test
    void addRemoveAndDuplicateTargetRules()
    {
        CamConfig config = UiFactory.config;
        CameraSource s = new CameraSource();
        assertFalse(config.addConnection(0, null, s));
        assertFalse(config.addConnection(0, camera(0, "a", 1, 0, 0), null));
        assertTrue(config.addConnection(-1, camera(0, "a", 1, 0, 0), s));
        // An index past the end appends instead of failing.
        assertTrue(config.addConnection(99, camera(0, "a", 1, 0, 1), s), "past the end appends");
        assertTrue(config.addConnection(0, camera(0, "b", 1, 0, 0), s), "inserts before");
        // Type 0 compares processor and input as well, and the hosts "A" and "a" still clash, so
        // the host match ignores case.
        assertFalse(config.addConnection(-1, camera(0, "A", 1, 0, 1), s), "same host, port and input");
        assertTrue(config.addConnection(-1, camera(1, "c", 1, 0, 0), s));
        assertFalse(config.addConnection(-1, camera(1, "c", 1, 3, 3), s),
                    "processor and input only count for direct connections");
        // Traced: [a0], then [a0, a1], then b inserted first gives [b, a0, a1], the duplicate is
        // rejected, then c is appended.
        assertEquals("b a a c", config.getConnection(0).host + " " + config.getConnection(1).host + " "
                     + config.getConnection(2).host + " " + config.getConnection(3).host);

        // Index 4 equals the count of 4, so it is out of range.
        assertNull(config.removeConnection(4));
        assertEquals("a", config.removeConnection(1).host);
        assertEquals(3, config.count);
        // After the removal, the later "a" with input 1 shifts down to index 1.
        assertEquals(1, config.getConnection(1).camera);
        assertNull(config.getConnection(3));
        config.clearConnections();
        assertEquals(0, config.count);
        // Re-adding b with processor 0 and input 0 succeeds, which shows the duplicate check no
        // longer sees cleared entries.
        assertTrue(config.addConnection(-1, camera(0, "b", 1, 0, 0), s), "cleared entries are gone");
    }
}
