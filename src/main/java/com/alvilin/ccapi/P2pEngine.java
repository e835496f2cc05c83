/*
 * Wraps a native library, loaded when the class initializes, behind public methods that mostly
 * forward straight to one native call each. Events passed to onP2PEngineEvent are forwarded to an
 * optional ICallback. Ready events are also cached in a concurrent map keyed by their string
 * extra. getPlayingUrl polls that cache after asking for a url, so it can block until a ready
 * event arrives or the timeout ends. stop and stopAll remove cached entries, so a later wait does
 * not see a ready event from an earlier task.
 */
package com.alvilin.ccapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class P2pEngine {
	/**
	 * Code of the ready notification; only events with this code are cached in programMsgMap.
	 */
	private final static int msgNotiPlReady = 11;
    /**
     * Maps a url (the event's ext3) to its latest ready event. A ConcurrentHashMap lets stop
     * remove entries while iterating keySet without a ConcurrentModificationException.
     */
    private Map<String, MsgStruct> programMsgMap = new ConcurrentHashMap<String, P2pEngine.MsgStruct>();
    private ICallback callback = null;
	static {
		// Link with the CloudVOD native library.
		System.loadLibrary("CloudVOD");
	}

	public int create(String config_file) {
		return nativeCreate(config_file);
	}

	public int release() {
		return nativeRelease();
	}
	
	public int exit() {
	    return nativeExit();
	}

	public int setMode(int mode) {
		return nativeSetMode(mode);
	}
	
	public int setOpenId(String openId) {
		return nativeSetOpenId(openId);
	}

	public int start(String url, String peerId) {
		return nativeStart(url, peerId);
	}

	/**
	 * Drops the cached ready event for the exact url and for every composite key "url@...", then
	 * stops the native task. For example, stop("a") removes "a" and "a@b" but keeps "ab".
	 */
	public int stop(String url) {
	    if (programMsgMap.containsKey(url)) {
	        programMsgMap.remove(url);
	    }
	    for (String key : programMsgMap.keySet()) {
	        if (key.startsWith(url + "@")) {
	            programMsgMap.remove(key);
	        }
	    }
		return nativeStop(url);
	}

	/**
	 * When the native call returns a non-empty url, this sleeps in 100 ms steps until a ready
	 * event for url is cached. timeOut is in seconds: with timeOut = 5 it returns null after the
	 * 51st empty step, about 5.1 s. An empty or null native result skips the wait. Either way, the
	 * result then goes through the ext1 check below.
	 */
	public String getPlayingUrl(String url, String peerId, int timeOut) {
		String playingUrl = nativeGetPlayingUrl(url, peerId);
		if (playingUrl != null) {
			int curTime = 0;
			while (true) {
				// 等待 ready 消息
				if (playingUrl.length() > 0 && !programMsgMap.containsKey(url)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						// Restores the interrupt flag and keeps polling. Because the flag stays
						// set, each later sleep throws at once, so the remaining timeout count
						// runs out without real delay.
						Thread.currentThread().interrupt();
					}
					curTime++;
					if (curTime > timeOut * 10) {
						// 超时
						return null;
					}
				} else {
					break;
				}
			}
		}
		// A cached ready event whose ext1 is -1 turns the result into null, even when the native
		// call returned a url.
		if (programMsgMap.containsKey(url)) {
			MsgStruct msg = programMsgMap.get(url);
			if (msg != null && msg.ext1 == -1) {
				playingUrl = null;
			}
		}
		return playingUrl;
	}
	
	/**
	 * Returns the native result at once without waiting. The caller must watch for the ready event
	 * through the callback.
	 */
	public String getPlayingUrlAsync(String url, String peerId) {
		return nativeGetPlayingUrl(url, peerId);
	}

	public float getProgress(String url) {
		return nativeGetProgress(url);
	}

	public int startShare() {
		return nativeStartShare();
	}

	public int stopShare() {
		return nativeStopShare();
	}

	/**
	 * Clears every cached ready event before stopping all native tasks.
	 */
	public int stopAll() {
		programMsgMap.clear();
		return nativeStopAll();
	}

	public int pause(String url) {
		return nativePause(url);
	}

	public int resume(String url) {
		return nativeResume(url);
	}
	
	public int setLibPath(String libPath) {
		return nativeSetLibPath(libPath);
	}
	
	public void setCallback(ICallback cb) {
	    callback = cb;
	}
	
	/**
	 * Inner (non-static) holder that copies one event's four values, so each instance is tied to
	 * its engine.
	 */
	public class MsgStruct {
	    public int msg;
	    public  int ext1;
	    public float ext2;
	    public String ext3;
	    public MsgStruct(int msg, int ext1, float ext2, String ext3) {
	        this.msg = msg;
	        this.ext1 = ext1;
	        this.ext2 = ext2;
	        this.ext3 = ext3;
	    }
	}
	
	/**
	 * Caches ready events before invoking the callback, then forwards every event, ready or not. A
	 * null ext3 would make ConcurrentHashMap.put throw, and the callback would not run.
	 */
	public void onP2PEngineEvent(int msg, int ext1, float ext2, String ext3) {//ext3 url 
        if (msg == msgNotiPlReady) {
            programMsgMap.put(ext3, new MsgStruct(msg, ext1, ext2, ext3));
        }
        if (callback != null) {
            callback.func(msg, ext1, ext2, ext3);
        }
    }

	/**
	 * Native entry points, resolved from the library loaded in the static initializer.
	 */
	private native int nativeCreate(String config_file);
	private native int nativeRelease();
	private native int nativeExit();
	private native int nativeSetMode(int mode);
	private native int nativeSetOpenId(String openId);
	private native int nativeSetLibPath(String libPath);
	
	private native int nativeStart(String url, String peerId);
	private native int nativeStop(String url);
	private native String nativeGetPlayingUrl(String url, String peerId);
	private native float nativeGetProgress(String url);
	private native int nativeStartShare();
	private native int nativeStopShare();
	private native int nativeStopAll();
	private native int nativePause(String url);
	private native int nativePauseAll();
	private native int nativeResume(String url);
	private native int nativeResumeAll();

	private native int nativeSetStringProp(String name, String value);
	private native int nativeSetIntProp(String name, int value);
	private native int nativeSetDoubleProp(String name, double value);
	private native String nativeGetStringProp(String name);
	private native int nativeGetIntProp(String name);
	private native double nativeGetDoubleProp(String name);
	private native int nativeGetUploadRate(String source);
	private native int nativeGetDownloadRate(String source);
	private native int nativeGetTorrentCount();
	private native String nativeGetError();
}
