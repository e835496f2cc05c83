/*
 * Singleton that starts a native P2P engine and uses it to turn cloud urls into playable urls. The
 * engine loads a downloaded library, checked by md5 against plugin info in SharedPreferences, and
 * falls back to a bundled copy when that fails. getPlayingUrl blocks on the engine and reports
 * success or failure with an error code through AlvilinSettingProxy. The error code comes from
 * ready events that this class records as the engine's ICallback. Stops are queued under mLock and
 * flushed by a background HandlerThread 3 s after the latest request. A new request for a queued
 * url cancels its pending stop. Nothing runs on SDK levels at or above Lollipop.
 */
package com.alvilin.plugincenter.cloudservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alvilin.ccapi.ICallback;
import com.alvilin.ccapi.P2pEngine;
import com.alvilin.module.proxy.AlvilinSettingProxy;
import com.alvilin.plugincenter.media.adapter.BasicMediaAdapter;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudVideoService implements ICallback {
    private static final String TAG = "CloudVideoService";
    private static final String STAT_ID = "YOUR_STAT_ID";
    
    private static final String CLOUD_PREF = "cloud_pref";
    private static final String LIB_CLOUD_CACHE_AGENT = "libCloudCacheAgent.so";
    private static final String LIB_BACK_CLOUD_CACHE_AGENT = "libCloudCacheAgent.so.back";
    
    
    private static final String KEY_STAT_ID = "stat_id";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_TIME_STAMP = "time_stamp";
    private static final String KEY_RESULT_CODE = "result_code";
    private static final String KEY_CLOUD_URL = "cloud_url";
    private static final String KEY_RETURN_VALUE = "return_value";
    
    private static final String KEY_VERSION_NAME = "version_name";
    private static final String KEY_VERSION_CODE = "version_code";
    private static final String KEY_DEVICE_MODEL = "device_model";
    private static final String KEY_OS_VERSION = "os_version";
    private static final String KEY_LOCAL_CITY = "city";
    private static final String KEY_LOCAL_PROVINCE = "province";
    private static final String KEY_ISP = "isp";
    
    
    private static final int RESULT_FAILED = 0;
    private static final int RESULT_SUCCESS = 1;
    
    private static final int MSG_STOP_CLOUD = 1;
    private static final int MSG_START_SHARE = 2;
    private static final int MSG_ADD_STOP_URL = 3;
    /**
     * Error code reported when no ready event was recorded for the task url before the wait ended.
     */
    private static final int STATE_TIMEOUT = -1000;
    /**
     * result msg
     */
    private static final int MSG_P2P_READY = 11;
    
    private static final int API_LEVEL_5 = Build.VERSION_CODES.LOLLIPOP;
    private static final int STATE_SUCCESS = 0;
    
    private static CloudVideoService sInstance;
    
    /**
     * Guards mNeedStopSources and the flush that drains it, which run on different threads.
     */
    private final Object mLock = new Object();
    
    private Context mContext;
    private P2pEngine mP2pEngine;
    private String mDocRoot;
    private Handler mTaskHandler;
    /**
     * Boxed so that null means not yet checked; isDebug fills it on first use.
     */
    private Boolean mDebug;
    
    /**
     * Set by startP2pEngine and useDefaultLib, and cleared by exitLastProcess and
     * releaseP2pEngine. Stops are only queued or flushed while it is true.
     */
    private boolean mP2pEngineStarted = false;
    /**
     * Maps task url to the ext1 of its latest ready event. After a failed wait it is read to
     * choose the reported error code.
     */
    private ConcurrentHashMap<String, Integer> mResultMap;
    /**
     * Cloud urls waiting to be stopped, in request order, without duplicates. Access it only while
     * holding mLock.
     */
    private LinkedList<String> mNeedStopSources;
    
    /**
     * Registers itself as the engine callback before any engine call, so no ready event is missed.
     * It also starts the handler thread that later messages need.
     */
    private CloudVideoService(Context c) {
        mContext = c;
        mResultMap = new ConcurrentHashMap<String, Integer>();
        mP2pEngine = new P2pEngine();
        mP2pEngine.setCallback(this);
        mNeedStopSources = new LinkedList<String>();
        createTaskHandler();
    }
    
    /**
     * Only the first caller's Context is kept; later arguments are ignored. If construction
     * throws, the error is printed and null is returned, and the next call tries again.
     */
    public synchronized static CloudVideoService getInstance(Context c) {
        try {
            if (sInstance == null) {
                sInstance = new CloudVideoService(c);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return sInstance;
    }
    
    /**
     * Tears down the handler and the engine. The next getInstance builds a fresh instance with a
     * new thread.
     */
    public synchronized static void release() {
        if (sInstance != null) {
            sInstance.releaseP2pEngine();
            sInstance = null;
        }
    }
    
    /**
     * Does nothing when no instance exists, or (inside addStopTask) when the engine has not
     * started.
     */
    public static void stopCloudUrl(String cloudUrl) {
        if (sInstance != null) {
            sInstance.addStopTask(cloudUrl);
        }
    }
    
    /**
     * sendEmptyMessage first removes any pending MSG_START_SHARE, so repeated calls push sharing
     * back to 120000 ms after the last call.
     */
    public void startShareDelay() {
        sendEmptyMessage(MSG_START_SHARE, 2 * 60 * 1000);
    }
    
    /**
     * All three message kinds run one after another on this single thread, so a flush never
     * overlaps another queued stop or share start.
     */
    private void createTaskHandler() {
        HandlerThread thread = new HandlerThread("cloud_stop_thread");
        thread.start();
        
        mTaskHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_STOP_CLOUD: 
                    stopCloudUrls();
                    break;
                case MSG_START_SHARE: 
                    startShare();
                    break;
                case MSG_ADD_STOP_URL: 
                    if (msg.obj instanceof String) {
                        stopCloudDelay((String)msg.obj);
                    }
                    break;
                default:
                    break;
                }
            }
        };
    }
    
    /**
     * Drains the queue in FIFO order, stopping each url, then starts sharing once. If the engine
     * has not started, the queue is kept untouched. Exceptions are caught so the handler thread
     * survives.
     */
    private void stopCloudUrls() {
        try {
            synchronized (mLock) {
                if (mP2pEngineStarted && !mNeedStopSources.isEmpty()) {
                    while (!mNeedStopSources.isEmpty()) {
                        String cloudSource = mNeedStopSources.removeFirst();
                        logcat("start stop cloud source : " + cloudSource);
                        mP2pEngine.stop(cloudSource);
                        logcat("end stop cloud source >>> " + cloudSource);
                    }
                    mP2pEngine.startShare();
                    logcat("stop finish start share >>>>");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Posts the url to the handler thread, where stopCloudDelay queues it under mLock.
     */
    private void addStopTask(String url) {
        if (mP2pEngineStarted && !TextUtils.isEmpty(url)) {
            sendMessage(MSG_ADD_STOP_URL, url);
        }
    }
    
    /**
     * Ignores a url that is already queued. Each new url reschedules the flush to 3 s later
     * because sendEmptyMessage cancels the pending one. For example, urls added at t=0 and t=2 s
     * are both stopped by one flush at t=5 s.
     */
    private void stopCloudDelay(String url) {
        synchronized (mLock) {
            if (mNeedStopSources.contains(url)) {
                return;
            }
            mNeedStopSources.add(url);
            sendEmptyMessage(MSG_STOP_CLOUD, 3000);
        }
    }
    
    /**
     * Replaces any pending message with the same what, so at most one delayed message of each kind
     * is waiting.
     */
    private void sendEmptyMessage(int what, int delayMills) {
        if (mTaskHandler != null) {
            mTaskHandler.removeMessages(what);
            mTaskHandler.sendEmptyMessageDelayed(what, delayMills);
            Log.d(TAG, "send message :" + what + "  delay:  " + delayMills);
        }
    }
    
    /**
     * Not deduplicated: each call enqueues its own message.
     */
    private void sendMessage(int what, Object extra) {
        if (mTaskHandler != null) {
            Message msg = mTaskHandler.obtainMessage(what, extra);
            mTaskHandler.sendMessage(msg);
            Log.d(TAG, "send message :" + what);
        }
    }
    
    private void removeMessage(int what) {
        if (mTaskHandler != null) {
            mTaskHandler.removeMessages(what);
        }
    }
    
    /**
     * Clears pending messages before quitting the looper. Setting the field to null turns later
     * send and remove calls into no-ops.
     */
    private void releaseHandler() {
        try {
            if (mTaskHandler != null) {
                mTaskHandler.removeCallbacksAndMessages(null);
                mTaskHandler.getLooper().quit();
                mTaskHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only below Lollipop (API 21).
     */
    private boolean supportCloud() {
        return Build.VERSION.SDK_INT < API_LEVEL_5;
    }
    
    /**
     * 获取云播地址
     * @param cloudUrl cloud_cache 地址
     * @param originPlayUrl origin url
     * @param timeOut 超时时长
     * @return 失败或超时返回 null，不支持云播时返回空串
     */
    public String getPlayingUrl(String cloudUrl, String originPlayUrl, int timeOut) {
        if (TextUtils.isEmpty(cloudUrl) || !supportCloud()) {
            //android 5 以上， cloud cache 不再支持
            return "";
        }
        // Composite key "cloud@origin"; for example, cloudUrl "c" with origin "o" gives "c@o".
        // This key is what P2pEngine.stop(cloudUrl) clears by prefix.
        String taskUrl = cloudUrl;
        if (!TextUtils.isEmpty(originPlayUrl)) {
            taskUrl = cloudUrl + "@" + originPlayUrl;
        }
        try {
            logcat("get cloud play url : " + cloudUrl + "  time out:  " + timeOut);
            startP2pEngine();
            if (mP2pEngineStarted) {
                //上次有要停止的任务 现在被重新调用，需要从stop 列表中 移除
                synchronized (mLock) {
                    if (mNeedStopSources.contains(cloudUrl)) {
                        mNeedStopSources.remove(cloudUrl);
                        if (mNeedStopSources.isEmpty()) {
                            removeMessage(MSG_STOP_CLOUD);
                        }
                        mP2pEngine.stop(cloudUrl);
                    }
                }
                // Drops any earlier result so the error code reported below belongs to this
                // attempt only.
                mResultMap.remove(taskUrl);
                // Blocks the calling thread for up to about timeOut seconds.
                String result = mP2pEngine.getPlayingUrl(taskUrl, "", timeOut);//阻塞等待
                if (!TextUtils.isEmpty(result)) {
                    statisticCloud(cloudUrl, RESULT_SUCCESS, 0);
                    return result;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Any failure ends here: an unstarted engine, a null or empty result, or an exception. It
        // schedules a stop and reports either the recorded ext1 or STATE_TIMEOUT.
        addStopTask(cloudUrl);
        if (mResultMap.containsKey(taskUrl)) {
            statisticCloud(cloudUrl, RESULT_FAILED, mResultMap.get(taskUrl));
        } else {
            statisticCloud(cloudUrl, RESULT_FAILED, STATE_TIMEOUT);
        }
        return null;
    }
    
    /**
     * Skips reporting when the proxy has no uuid. Session id and timestamp come from two separate
     * clock reads, so they can differ.
     */
    private void statisticCloud(String cloudUrl, int resultCode, int errorCode) {
        try {
            AlvilinSettingProxy settingProxy = AlvilinSettingProxy.getInstance();
            String uuid = settingProxy.getLocalUuid();
            if (TextUtils.isEmpty(uuid)) {
                return;
            }
            HashMap<String, Object> event = new HashMap<String, Object>();
            event.put(KEY_STAT_ID, STAT_ID);
            event.put(KEY_DEVICE_ID, uuid);
            event.put(KEY_SESSION_ID, "cloud_" + settingProxy.currentTimeMillis());
            event.put(KEY_TIME_STAMP, settingProxy.currentTimeMillis());
            event.put(KEY_CLOUD_URL, cloudUrl);
            event.put(KEY_RETURN_VALUE, errorCode);
            event.put(KEY_RESULT_CODE, resultCode);
            event.put(KEY_DEVICE_MODEL, Build.MODEL);
            event.put(KEY_OS_VERSION, Build.VERSION.RELEASE);
            appendRegionInfo(event);
            settingProxy.onSessionEvent(event);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Adds the app version and the cached city, ISP and region strings. Empty values are left out,
     * and any failure keeps whatever was already added.
     */
    private void appendRegionInfo(HashMap<String, Object> event) {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info != null) {
                event.put(KEY_VERSION_CODE, info.versionCode);
                event.put(KEY_VERSION_NAME, info.versionName);
            }
            SharedPreferences shP = mContext.getSharedPreferences("multi_process_list",
                    Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            if (shP != null) {
                String temp = shP.getString("local_city", "");
                if (!TextUtils.isEmpty(temp)) {
                    event.put(KEY_LOCAL_CITY, temp);
                }
                temp = shP.getString("local_isp", "");
                if (!TextUtils.isEmpty(temp)) {
                    event.put(KEY_ISP, temp);
                }
                temp = shP.getString("local_region", "");
                if (!TextUtils.isEmpty(temp)) {
                    event.put(KEY_LOCAL_PROVINCE, temp);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    /**
     * Runs on the handler thread. It starts the engine if needed, and shares only if that
     * succeeded.
     */
    private void startShare() {
        try {
            startP2pEngine();
            if (mP2pEngineStarted) {
                mP2pEngine.startShare();
                Log.i(TAG, "start cloud share >>>>>>>>>>>> ");
            } else {
                Log.i(TAG, "p2p engine not started can not start share.");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * Synchronized on the instance, not on mLock. A running engine is kept unless a new, different
     * md5 is published, compared without case (for example "ab" vs "AB" keeps it). Otherwise the
     * downloaded library is used when its file, or its restored backup, matches the new md5.
     */
    private synchronized void startP2pEngine() {
        try {
            if (!supportCloud()) {
                Log.d(TAG, "system not support p2p !!!!!!!!!!");
                return;
            }
            int res = -1;
            String lastMd5 = getLastLibMd5();
            String newMd5 = getCloudLibMd5();
            Log.i(TAG, "new md5 >>>>>>> " + newMd5);
            if (mP2pEngineStarted && (TextUtils.isEmpty(newMd5) || newMd5.equalsIgnoreCase(lastMd5))) {
                Log.d(TAG, "lib not updated : " + newMd5);
                //没有更新  说明启动过的lib引擎 仍然有效
                return;
            }
            if (isCloudLibValid(newMd5)) {
                File f = new File(mContext.getDir("parsers", Context.MODE_PRIVATE), LIB_CLOUD_CACHE_AGENT);
                String p2pPath = f.getAbsolutePath();
                // With no stored md5 the strings also differ, so the first start exits a previous
                // process too.
                if (!newMd5.equalsIgnoreCase(lastMd5)) {
                    //lib 更新了  需要先退出之前的进程
                    exitLastProcess(p2pPath);
                }
                //开始创建新的引擎
                mP2pEngine.setLibPath(p2pPath);
                mP2pEngine.setMode(1);
                res = mP2pEngine.create(getCloudDir());
            }
            // res stays -1 when the library is invalid. On failure it falls back to the bundled
            // library, unless the engine is running with no stored md5, meaning it is already on
            // the bundled library.
            if (res == STATE_SUCCESS) {
                setLastLibMd5(newMd5);//创建成功 记录一下当前的md5，如果下一次lib不升级 就不需要区别启动引擎
                mP2pEngineStarted = true;
            } else if (!mP2pEngineStarted || !TextUtils.isEmpty(lastMd5)) {
                //默认 lib 已在运行时不再重建
                mP2pEngineStarted = false;
                // Clearing the stored md5 marks the engine as running on the bundled library, so
                // the next start checks a downloaded one again.
                setLastLibMd5("");
                useDefaultLib();
            }
            Log.i(TAG, "crate p2p Engine success >>>>>>>>> " + mP2pEngineStarted);      
        } catch (Throwable e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * Binds the engine to libpath and creates it before calling exit, ignoring the create result.
     * The separate try blocks let exit still run when create throws. The engine is marked not
     * started either way.
     */
    private void exitLastProcess(String libpath) {
        try {
            mP2pEngine.setLibPath(libpath);
            mP2pEngine.create(getCloudDir());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            mP2pEngineStarted = false;
            mP2pEngine.exit();
        } catch (Throwable e) {
            e.printStackTrace();//may UnsatisfiedLinkError  双层保护一下
        }
    }
    
    /**
     * Uses the copy in the app's lib directory. If that file is missing, mP2pEngineStarted keeps
     * the value the caller set.
     */
    private void useDefaultLib() {
        File f = new File(mContext.getFilesDir().getParent() + "/lib/" + LIB_CLOUD_CACHE_AGENT);
        if (f.exists()) {
            exitLastProcess(f.getAbsolutePath());
            mP2pEngine.setLibPath(f.getAbsolutePath());
            mP2pEngine.setMode(1);
            int res = mP2pEngine.create(getCloudDir());
            if (res == STATE_SUCCESS) {
                mP2pEngineStarted = true;
            } else {
                mP2pEngineStarted = false;
            }
        }
        Log.d(TAG, "use default lib : " + mP2pEngineStarted);
    }
    
    
    /**
     * Quits the handler first so no queued stop or share runs during release. Pending stops are
     * then flushed only if the engine is still marked started.
     */
    private void releaseP2pEngine() {
        releaseHandler();
        try {
            Log.i(TAG, "release p2pEngine >>> " + mP2pEngine);
            if (mP2pEngine != null) {
                stopCloudUrls();//停止任务
                mP2pEngineStarted = false;
                mP2pEngine.release();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Computed once and cached. External storage is chosen only when the write test passes;
     * otherwise a private app directory is used.
     */
    private String getCloudDir() {
        if (!TextUtils.isEmpty(mDocRoot)) {
            return mDocRoot;
        }
        if (isSDCardValid()) {
            mDocRoot = Environment.getExternalStorageDirectory() + "/" + mContext.getPackageName() + "/cloud_video";
        } else {
            mDocRoot = mContext.getDir("cloud_video", Context.MODE_PRIVATE).getAbsolutePath();//data/data/xx/
        }
        return mDocRoot;
    }
    
    private void logcat(String msg) {
        try {
            if (isDebug()) {
                Log.i(TAG, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Checks once for a "Debug" file at the external storage root and caches the answer for this
     * instance.
     */
    private boolean isDebug() {
        if (mDebug != null) {
            return mDebug;
        }
        File f = new File(Environment.getExternalStorageDirectory() + "/" + "Debug");
        mDebug = f.exists();
        return mDebug;
    }
    
    /**
     * Creates the package directory and a test file, then writes a random float's text. Any
     * exception, including a refused write, returns false, and the stream is always closed.
     */
    private boolean isSDCardValid() {
        FileOutputStream fos = null;
        try {
            if (!isSDCardMounted()) {
                return false;
            }
            //test write 
            String root = Environment.getExternalStorageDirectory() + "/" + mContext.getPackageName();
            
            File dir = new File(root);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            
            File f = new File(dir, "cloud_path_test.txt");
            if (!f.exists()) {
                f.createNewFile();
            }
            fos = new FileOutputStream(f);
            fos.write(String.valueOf(new Random().nextFloat()).getBytes());
            fos.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeIO(fos);
        }
        return false;
    }
    
    private boolean isSDCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    private void closeIO(Closeable io) {
        if (io != null) {
            try {
                io.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 从插件信息中解析 libCloudCacheAgent.so 的 md5：
     * 默认使用 carousel 中的 md5，如果 video_root_parser 中对应的 version 更高则使用它的 md5
     * @return md5，解析失败返回 null
     */
    private String getCloudLibMd5() {
        // Example: carousel lists the library at version 3 with md5 X. If video_root_parser lists
        // it at version 5 with md5 Y, the result is Y; at version 3 it stays X. No carousel entry
        // yields "". A missing file_list throws inside the try, so the result is null.
        try {
            SharedPreferences sp = mContext.getSharedPreferences("plugin_info", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            String jsonContent = sp.getString("carousel", "");
            logcat("carousel :" + jsonContent);
            String md5 = "";
            int carouselVersion = 0;
            if (!TextUtils.isEmpty(jsonContent)) {
                JSONObject jo = new JSONObject(jsonContent);
                JSONArray ja = jo.optJSONArray("file_list");
                int length = ja.length();
                for (int i = 0; i < length; i++) {
                    JSONObject dataJO = ja.optJSONObject(i);
                    if (LIB_CLOUD_CACHE_AGENT.equals(dataJO.optString("name"))) {
                        md5 = dataJO.optString("md5");
                        carouselVersion = dataJO.optInt("version");
                        break;
                    }
                }
            }
            
            jsonContent = sp.getString("video_root_parser", "");
            logcat("video root :" + jsonContent);
            
            if (!TextUtils.isEmpty(jsonContent)) {
                JSONObject jo = new JSONObject(jsonContent);
                JSONArray ja = jo.optJSONArray("file_list");
                int length = ja.length();
                for (int i = 0; i < length; i++) {
                    JSONObject dataJO = ja.optJSONObject(i);
                    // Strictly greater: an equal version keeps the carousel md5. The first
                    // qualifying entry wins.
                    if (LIB_CLOUD_CACHE_AGENT.equals(dataJO.optString("name")) && dataJO.optInt("version") > carouselVersion) {
                        Log.i(TAG, "return p200 md5 >>>>>>");
                        return dataJO.optString("md5");
                    }
                }
            }
            Log.i(TAG, "return root md5 >>> ");
            return md5;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Returns true when the unpacked library matches md5. If only the backup matches, the backup
     * replaces the library, and the result is whether the rename succeeded. An empty md5 is always
     * false.
     */
    private boolean isCloudLibValid(String md5) {
        if (!TextUtils.isEmpty(md5)) {
            //首先判断unzip 之后的lib 是否有效
            File f = new File(mContext.getDir("parsers", Context.MODE_PRIVATE), LIB_CLOUD_CACHE_AGENT);
            if (f.exists()) {
                String md5base = BasicMediaAdapter.getMD5StringOfFile(f);
                if (md5base != null && md5base.equalsIgnoreCase(md5)) {
                    return true;
                }
            }
            f = new File(mContext.getDir("parsers", Context.MODE_PRIVATE), LIB_BACK_CLOUD_CACHE_AGENT);
            if (f.exists()) {
                //备份的lib 有效
                String md5base = BasicMediaAdapter.getMD5StringOfFile(f);
                if (md5base != null && md5base.equalsIgnoreCase(md5)) {
                    File libAgent = new File(mContext.getDir("parsers", Context.MODE_PRIVATE), LIB_CLOUD_CACHE_AGENT);
                    if (libAgent.exists()) {
                        libAgent.delete();
                    }
                    return f.renameTo(libAgent);//用备份的lib 替换
                }
            }
        }
        return false;
    }
    
    /**
     * Uses commit so the md5 is written before the method returns. The shared-preferences mode
     * lets other processes read it.
     */
    private void setLastLibMd5(String md5) {
        try {
            SharedPreferences sp = mContext.getSharedPreferences(CLOUD_PREF, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            sp.edit().putString("last_md5", md5).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    private String getLastLibMd5() {
        String md5 = "";
        try {
            SharedPreferences sp = mContext.getSharedPreferences(CLOUD_PREF, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
            md5 = sp.getString("last_md5", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }
    
    @Override
    public void func(int msg, int ext1, float ext2, String ext3) {
        logcat("onP2pEvent msg : " + msg + "  ext1  " + ext1 + "  ext2:  " + ext2 + "  ext3:  " + ext3);
        if (msg == MSG_P2P_READY) {
            mResultMap.put(ext3, ext1);
        }
    }
    
}
