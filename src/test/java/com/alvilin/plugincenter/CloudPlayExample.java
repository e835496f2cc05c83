package com.alvilin.plugincenter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.alvilin.plugincenter.cloudservice.CloudVideoService;
import com.alvilin.plugincenter.media.adapter.BasicMediaAdapter;
import com.alvilin.plugincenter.media.parser.impl.RootMediaParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the plug-in center's part, then plays one cloud source through the plug-in.
 * mvn -q test -Dtest=CloudPlayExample -Dagent=FILE -Dcloud_source=URL -Dplay_url=URL
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPlayExample {

    /** Cloud play exists only below Android 5: emulates an Android 4.4 device. */
    static void emulateKitKat() {
        // The static field outlives the test, so run and CloudPlayTest save SDK_INT first and set
        // it back afterwards.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
    }

    /** Switches on the plug-in's debug log as a device does: the file Debug in external storage. */
    static void switchOnDebugLog() throws Exception {
        File debug = new File(Environment.getExternalStorageDirectory(), "Debug");
        // The storage folder may not exist yet; createNewFile leaves an existing Debug file as it
        // is.
        debug.getParentFile().mkdirs();
        debug.createNewFile();
    }

    /** Installs an agent as the plug-in center does after a download. */
    static void installAgent(Context context, File agent) throws Exception {
        File target = new File(context.getDir("parsers", Context.MODE_PRIVATE), "libCloudCacheAgent.so");
        // REPLACE_EXISTING lets a second install overwrite the agent instead of throwing.
        Files.copy(agent.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // commit writes before returning, so a parser made next reads the agent's md5 under
        // "carousel" at version 1.
        context.getSharedPreferences("plugin_info", Context.MODE_PRIVATE).edit()
                .putString("carousel", fileList(BasicMediaAdapter.getMD5StringOfFile(target), 1)).commit();
    }

    /** A plug-in's entry in "plugin_info": its file list with the agent. */
    static String fileList(String md5, int version) {
        // E.g. md5 "ab12" and version 1 give
        // {"file_list":[{"name":"libCloudCacheAgent.so","md5":"ab12","version":1}]}; a null md5
        // becomes the text "null".
        return "{\"file_list\":[{\"name\":\"libCloudCacheAgent.so\",\"md5\":\"" + md5 + "\",\"version\":" + version + "}]}";
    }

    /** The looper of the service's task thread. */
    static Looper cloudLooper() {
        // The looper is found by thread name only; null while no service has started that thread.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("cloud_stop_thread".equals(looper.getThread().getName())) {
                return looper;
            }
        }
        return null;
    }

    @Test
    public void run() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        emulateKitKat();
        ShadowLog.stream = System.out;
        switchOnDebugLog();
        Context context = RuntimeEnvironment.getApplication();
        String agent = System.getProperty("agent", "");
        // Without -Dagent nothing is installed here.
        if (!agent.isEmpty()) {
            installAgent(context, new File(agent));
        }
        try {
            RootMediaParser parser = new RootMediaParser(context);
            JSONObject params = new JSONObject()
                    .put("cloud_source", System.getProperty("cloud_source", ""))
                    .put("play_url", System.getProperty("play_url", ""));
            System.out.println("get_cloud_play_url: " + parser.executeTaskSync("get_cloud_play_url", params));
            // idle runs what is due now; 3 s more runs the delayed stop, and 2 minutes more passes
            // the share start queued for 120 s after the service began.
            parser.executeTaskSync("stop_cloud_task", params);
            ShadowLooper looper = shadowOf(cloudLooper());
            looper.idle();
            looper.idleFor(Duration.ofSeconds(3));
            looper.idleFor(Duration.ofMinutes(2));
        } finally {
            // Placed in finally so the task thread quits and SDK_INT is reset even when a step
            // throws.
            CloudVideoService.release();
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
