/*
 * Exercises RootMediaParser's cloud operations and the CloudVideoService behind them under
 * Robolectric, with SDK_INT forced to 19 and the debug-log file created before each test. A test
 * installs an agent file into the app's parsers directory and registers its md5 under plugin_info.
 * It then calls get_cloud_play_url or stop_cloud_task and checks results, SharedPreferences and
 * log lines under the CloudVideoService and AlvilinSettingProxy tags. Timed behaviour is checked
 * by advancing the looper of the thread named cloud_stop_thread. tearDown releases the service and
 * restores the real SDK_INT so no state carries into the next test.
 */
package com.alvilin.plugincenter;

import static com.alvilin.plugincenter.CloudPlayExample.cloudLooper;
import static com.alvilin.plugincenter.CloudPlayExample.fileList;
import static com.alvilin.plugincenter.CloudPlayExample.installAgent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.alvilin.module.proxy.AlvilinSettingProxy;
import com.alvilin.plugincenter.cloudservice.CloudVideoService;
import com.alvilin.plugincenter.media.adapter.BasicMediaAdapter;
import com.alvilin.plugincenter.media.parser.impl.RootMediaParser;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CloudPlayTest {
    private static final String SOURCE = "cloud://a";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read when the test instance is built, before setUp forces 19, so tearDown can put the real
     * value back.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private File parsers;
    /**
     * Created on the first get and reused, so stop and later gets in one test go to the same
     * parser.
     */
    private RootMediaParser parser;

    @Before
    public void setUp() throws Exception {
        CloudPlayExample.emulateKitKat();
        CloudPlayExample.switchOnDebugLog();
        parsers = context.getDir("parsers", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        CloudVideoService.release();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * Writes the text into a fresh temporary file, so two agents made from equal text have equal
     * md5 values.
     */
    private File agent(String content) throws Exception {
        File file = File.createTempFile("agent", ".so");
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    private JSONObject get(String source, String playUrl) throws Exception {
        if (parser == null) {
            parser = new RootMediaParser(context);
        }
        JSONObject params = new JSONObject().put("cloud_source", source).put("play_url", playUrl);
        return parser.executeTaskSync("get_cloud_play_url", params);
    }

    /**
     * stop_cloud_task answers null at once; the stop itself runs later on the task thread.
     */
    private void stop(String source) throws Exception {
        assertNull(parser.executeTaskSync("stop_cloud_task", new JSONObject().put("cloud_source", source)));
    }

    /**
     * Matches by substring, so "end stop cloud source" also counts lines naming any source after
     * it.
     */
    private List<String> logs(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg)
                .filter(msg -> msg.contains(text)).collect(Collectors.toList());
    }

    /**
     * last_md5 in cloud_pref, or null when nothing has stored it yet.
     */
    private String lastMd5() {
        return context.getSharedPreferences("cloud_pref", Context.MODE_PRIVATE).getString("last_md5", null);
    }

    private void setPluginInfo(String key, String md5, int version) {
        context.getSharedPreferences("plugin_info", Context.MODE_PRIVATE).edit()
                .putString(key, fileList(md5, version)).commit();
    }

    /**
     * Constructing the parser alone schedules sharing: no "start cloud share" line after 119 s,
     * exactly one at 120 s.
     */
    @Test
    public void startSharesTwoMinutesLater() throws Exception {
        installAgent(context, agent("agent"));
        new RootMediaParser(context);
        ShadowLooper looper = shadowOf(cloudLooper());
        looper.idleFor(Duration.ofSeconds(119));
        assertTrue(logs("CloudVideoService", "start cloud share").isEmpty());
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals(1, logs("CloudVideoService", "start cloud share").size());
    }

    @Test
    public void getCloudPlayUrlGivesAddressFromAgent() throws Exception {
        File agent = agent("agent");
        installAgent(context, agent);
        JSONObject result = get(SOURCE, "http://v/1.mp4");
        assertEquals(SOURCE, result.getString("cloud_source"));
        String address = result.getString("cloud_play_url");
        assertTrue(address.startsWith("file://"));
        assertNotEquals(address, get("cloud://b", "http://v/2.mp4").getString("cloud_play_url"));
        assertEquals(BasicMediaAdapter.getMD5StringOfFile(agent), lastMd5());
    }

    /**
     * The stop is delayed on the task thread: nothing after 2999 ms, and at 3000 ms it logs the
     * end of the stop and the restart of sharing.
     */
    @Test
    public void stopCloudTaskStopsThreeSecondsLater() throws Exception {
        installAgent(context, agent("agent"));
        get(SOURCE, "http://v/1.mp4");
        stop(SOURCE);
        ShadowLooper looper = shadowOf(cloudLooper());
        looper.idleFor(Duration.ofMillis(2999));
        assertTrue(logs("CloudVideoService", "start stop cloud source").isEmpty());
        looper.idleFor(Duration.ofMillis(1));
        assertEquals(1, logs("CloudVideoService", "end stop cloud source >>> " + SOURCE).size());
        assertEquals(1, logs("CloudVideoService", "stop finish start share").size());
    }

    /**
     * One successful get sends exactly one session event whose text carries every listed key=value
     * pair; city, isp and province come from the multi_process_list preferences written first.
     */
    @Test
    public void statisticsEventCarriesItsFields() throws Exception {
        context.getSharedPreferences("multi_process_list", Context.MODE_PRIVATE).edit()
                .putString("local_city", "Hangzhou").putString("local_isp", "telecom")
                .putString("local_region", "Zhejiang").commit();
        installAgent(context, agent("agent"));
        get(SOURCE, "http://v/1.mp4");
        List<String> events = logs("AlvilinSettingProxy", "session event");
        assertEquals(1, events.size());
        for (String field : new String[] {"stat_id=YOUR_STAT_ID",
                "device_id=" + AlvilinSettingProxy.getInstance().getLocalUuid(), "session_id=cloud_",
                "time_stamp=", "cloud_url=" + SOURCE, "return_value=0", "result_code=1",
                "device_model=" + Build.MODEL, "os_version=" + Build.VERSION.RELEASE, "version_code=",
                "version_name=", "city=Hangzhou", "isp=telecom", "province=Zhejiang"}) {
            assertTrue(field, events.get(0).contains(field));
        }
    }

    /**
     * release runs the still-queued stop at once instead of after 3 s, lets the thread end within
     * 5 s, and drops the instance so getInstance builds a new service.
     */
    @Test
    public void releaseStopsQueuedSourcesAndQuitsThread() throws Exception {
        installAgent(context, agent("agent"));
        get(SOURCE, "http://v/1.mp4");
        stop(SOURCE);
        Looper looper = cloudLooper();
        shadowOf(looper).idle();
        Thread thread = looper.getThread();
        CloudVideoService service = CloudVideoService.getInstance(context);
        CloudVideoService.release();
        assertEquals(1, logs("CloudVideoService", "end stop cloud source >>> " + SOURCE).size());
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertNotSame(service, CloudVideoService.getInstance(context));
    }

    /**
     * An op the parser does not handle gives null, as the base parser does.
     */
    @Test
    public void otherOpGivesBaseAnswer() throws Exception {
        installAgent(context, agent("agent"));
        get(SOURCE, "http://v/1.mp4");
        assertNull(parser.executeTaskSync("parse", new JSONObject().put("cloud_source", SOURCE)));
    }

    /**
     * With carousel given a different md5 at version 1, the same version under video_root_parser
     * is not enough and get fails; at version 2 its matching md5 wins and get succeeds.
     */
    @Test
    public void videoRootParserMd5WinsOnlyWithHigherVersion() throws Exception {
        File agent = agent("agent");
        installAgent(context, agent);
        String md5 = BasicMediaAdapter.getMD5StringOfFile(agent);
        setPluginInfo("carousel", "0123456789abcdef0123456789abcdef", 1);
        setPluginInfo("video_root_parser", md5, 1);
        assertNull(get(SOURCE, "http://v/1.mp4"));
        setPluginInfo("video_root_parser", md5, 2);
        assertTrue(get(SOURCE, "http://v/1.mp4").has("cloud_play_url"));
    }

    /**
     * The good file is moved to the .back name and other bytes take its place; because the backup
     * matches the registered md5, get renames it back and succeeds, leaving no backup.
     */
    @Test
    public void matchingBackupAgentIsRenamedIntoPlace() throws Exception {
        File agent = agent("agent");
        installAgent(context, agent);
        File installed = new File(parsers, "libCloudCacheAgent.so");
        File backup = new File(parsers, "libCloudCacheAgent.so.back");
        assertTrue(installed.renameTo(backup));
        Files.write(installed.toPath(), "broken".getBytes());
        assertTrue(get(SOURCE, "http://v/1.mp4").has("cloud_play_url"));
        assertFalse(backup.exists());
        assertEquals(BasicMediaAdapter.getMD5StringOfFile(agent), BasicMediaAdapter.getMD5StringOfFile(installed));
    }

    /**
     * An installed file that no longer matches its registered md5 makes get fail and log
     * result_code 0 with return_value -1000.
     */
    @Test
    public void withoutValidAgentFailsThenTriesDefaultLib() throws Exception {
        installAgent(context, agent("agent"));
        Files.write(new File(parsers, "libCloudCacheAgent.so").toPath(), "other".getBytes());
        assertNull(get(SOURCE, "http://v/1.mp4"));
        List<String> events = logs("AlvilinSettingProxy", "session event");
        assertTrue(events.get(0).contains("result_code=0"));
        assertTrue(events.get(0).contains("return_value=-1000"));

        // Once a file exists under lib beside the files directory, get falls back to it; over two
        // calls "use default lib : true" is logged once, and last_md5 is stored as empty.
        File lib = new File(context.getFilesDir().getParent(), "lib/libCloudCacheAgent.so");
        lib.getParentFile().mkdirs();
        Files.write(lib.toPath(), "default".getBytes());
        assertTrue(get(SOURCE, "http://v/1.mp4").has("cloud_play_url"));
        assertTrue(get(SOURCE, "http://v/1.mp4").has("cloud_play_url"));
        assertEquals(1, logs("CloudVideoService", "use default lib : true").size());
        assertEquals("", lastMd5());
    }

    /**
     * Empty cloud_source, empty play_url or SDK 21 each give null without creating an engine or
     * sending a session event.
     */
    @Test
    public void noCloudPlayOnAndroid5OrWithEmptyParams() throws Exception {
        installAgent(context, agent("agent"));
        assertNull(get("", "http://v/1.mp4"));
        assertNull(get(SOURCE, ""));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);
        assertNull(get(SOURCE, "http://v/1.mp4"));
        assertTrue(logs("CloudVideoService", "crate p2p Engine").isEmpty());
        assertTrue(logs("AlvilinSettingProxy", "session event").isEmpty());
    }

    /**
     * Two stops of one source queue it once, so after 3 s exactly one end-stop line appears.
     */
    @Test
    public void sourceIsQueuedOnceAndTakenOffByNewGet() throws Exception {
        installAgent(context, agent("agent"));
        get(SOURCE, "http://v/1.mp4");
        stop(SOURCE);
        stop(SOURCE);
        ShadowLooper looper = shadowOf(cloudLooper());
        looper.idleFor(Duration.ofSeconds(3));
        assertEquals(1, logs("CloudVideoService", "end stop cloud source").size());

        get(SOURCE, "http://v/1.mp4");
        // idle runs only what is due now, so the new stop stays queued; the next get of the same
        // source removes it, and release then finds nothing to stop, keeping the count at one.
        stop(SOURCE);
        looper.idle();
        assertTrue(get(SOURCE, "http://v/1.mp4").has("cloud_play_url"));
        CloudVideoService.release();
        assertEquals(1, logs("CloudVideoService", "end stop cloud source").size());
    }
}
