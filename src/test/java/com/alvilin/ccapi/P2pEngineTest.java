/*
 * Drives a P2pEngine through its life cycle in a temporary directory. Creation fails while no file
 * exists at the library path and succeeds once one does, creating the cache directory. A started
 * task can be paused, resumed, queried and stopped once. Play URLs point into the cache and raise
 * a callback event, and release ends sharing.
 */
package com.alvilin.ccapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P2pEngineTest {

    @Test
    public void engineRunsTasksAndWaitsForReadyEvent() throws Exception {
        File dir = Files.createTempDirectory("engine").toFile();
        File agent = new File(dir, "libCloudCacheAgent.so");
        File cache = new File(dir, "cache/cloud_video");
        P2pEngine engine = new P2pEngine();
        List<String> events = new ArrayList<>();
        engine.setCallback((msg, ext1, ext2, ext3) -> events.add(msg + " " + ext1 + " " + ext3));

        engine.setLibPath(agent.getPath());
        // Before the library file exists, create returns -1 and getPlayingUrl gives null.
        assertEquals(-1, engine.create(cache.getPath()));
        assertNull(engine.getPlayingUrl("cloud://a@http://v", "", 1));
        Files.write(agent.toPath(), "agent".getBytes());
        assertEquals(0, engine.setMode(1));
        assertEquals(0, engine.setOpenId("id"));
        assertEquals(0, engine.create(cache.getPath()));
        assertTrue(cache.isDirectory());

        assertEquals(0, engine.start("cloud://a@http://v", ""));
        assertEquals(0, engine.pause("cloud://a"));
        assertEquals(0, engine.resume("cloud://a"));
        assertEquals(0f, engine.getProgress("cloud://a"), 0f);
        assertEquals(0, engine.stop("cloud://a"));
        // A second stop of the same source gives -1 and its progress becomes -1, so the first stop
        // removed the task.
        assertEquals(-1, engine.stop("cloud://a"));
        assertEquals(-1f, engine.getProgress("cloud://a"), 0f);

        String url = engine.getPlayingUrl("cloud://b@http://v", "", 1);
        assertTrue(url.startsWith("file://" + cache.getPath()));
        // Only the getPlayingUrl call raised an event: message 11, ext1 0 and ext3 the full source
        // string.
        assertEquals(List.of("11 0 cloud://b@http://v"), events);
        assertNotEquals(url, engine.getPlayingUrlAsync("cloud://c@http://v", ""));
        assertEquals(0, engine.startShare());
        assertEquals(0, engine.stopShare());
        assertEquals(0, engine.stopAll());
        assertEquals(-1f, engine.getProgress("cloud://b"), 0f);
        assertEquals(0, engine.release());
        // After release, startShare answers -1.
        assertEquals(-1, engine.startShare());
    }
}
