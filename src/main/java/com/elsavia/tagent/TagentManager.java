/*
 * Collects analytics events on a private HandlerThread, counts them in a TagentCache, and moves
 * them first to encrypted files and then to the network. The constructor links the model, uploader
 * and cache back to this manager and reads a persisted first-run flag. applyConfig must then run
 * once, because onEvent and runAction drop all work until started is true. Events are posted as
 * EventTask jobs; action 1 (flushTask) writes the cached counts to a file through the model, and
 * action 2 reads the saved files and hands them to the uploader. Both actions lock
 * TagentManager.class, so a flush and an upload never overlap.
 */
package com.elsavia.tagent;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.elsavia.tagent.monitor.MonitorReport;
import com.elsavia.tagent.monitor.MonitorStats;
import com.elsavia.tool.LogUtil;
import com.elsavia.tool.PrefsUtil;

import java.util.HashMap;
import java.util.List;

public class TagentManager implements TagentCallback, TagentModel.TagentModelListener, TagentUploader.TagentUploaderListener, TagentUploader.UploadCallback {
    int cacheLimit;
    long uploadInterval;
    private boolean started = false;
    /**
     * Starts true and is then replaced in the constructor by the persisted flag. Once
     * shouldWaitForOaid clears it, it stays false on later launches too, because the cleared value
     * is also written to preferences.
     */
    private volatile boolean checkPending = true;
    /**
     * Posting this runnable asks for a flush. It only enqueues action 1; the write itself happens
     * later on the work thread.
     */
    Runnable flushTask = new Runnable() {
        @Override
        public final void run() {
            TagentManager.this.runAction(1);
        }
    };
    Handler workHandler;
    private Context context;
    private TagentModel model;
    private HandlerThread workThread;
    TagentCache cache;
    private TagentUploader uploader;

    public TagentManager(Context context, TagentProvider provider) {
        this.context = context;
        // All events and both actions run on this single looper, so they execute one at a time in
        // the order they were posted.
        this.workThread = new HandlerThread("TagentManager", Process.THREAD_PRIORITY_DEFAULT);
        this.workThread.start();
        this.workHandler = new Handler(this.workThread.getLooper());
        this.cache = new TagentCache();
        this.model = new TagentModel(context, provider);
        this.uploader = new TagentUploader(provider);
        // The model and uploader report back to this manager through these listener and callback
        // fields, so the fields are set before any action can run.
        this.uploader.setListener(this);
        this.uploader.setModel(this.model);
        this.model.listener = this;
        this.uploader.callback = this;
        this.checkPending = PrefsUtil.getPrefs(context).getBoolean("cf79c465b621", true);
    }

    /**
     * Takes effect at most once: the started guard ignores any later config. Until this call
     * succeeds, every event and action is dropped.
     */
    @Override
    public final void applyConfig(Context context, TagentConfig tagentConfig) {
        if (this.workHandler == null || this.started) {
            return;
        }
        if (TagentDebug.enabled) {
            Log.d("TagentManager", tagentConfig.toString());
        }
        this.model.config = tagentConfig.modelConfig;
        this.uploader.config = tagentConfig.uploadConfig;
        this.uploader.context = context;
        // TagentParams is filled here because buildParam later reads the stored context and these
        // values when an upload request is built.
        TagentParams.init(context);
        TagentParams.setAppId(tagentConfig.appId);
        TagentParams.setAppName(tagentConfig.appName);
        TagentParams.setAppChannel(tagentConfig.appChannel);
        TagentParams.setUserId(tagentConfig.userId);
        TagentParams.setSdkVersion(tagentConfig.sdkVersion);
        this.cacheLimit = tagentConfig.cacheLimit;
        this.uploadInterval = tagentConfig.uploadInterval;
        if (TagentDebug.enabled) {
            MonitorStats.init(context);
        }
        this.started = true;
    }

    @Override
    public final void onEvent(String category, HashMap<String, String> params) {
        // Events that arrive before applyConfig are discarded, not queued.
        if (this.workHandler == null || !this.started) {
            return;
        }
        this.workHandler.post(new EventTask(this, params, category));
    }

    /**
     * Only 1 (flush) and 2 (upload) do any work; any other value posts a task that returns at
     * once.
     */
    public final void runAction(final int action) {
        if (this.workHandler == null || !this.started) {
            return;
        }
        this.workHandler.post(new Runnable() {
            @Override
            public final void run() {
                boolean saved = false;
                switch (action) {
                    case 1:
                        if (TagentDebug.enabled) {
                            Log.d("TagentManager", "action flush");
                        }
                        synchronized (TagentManager.class) {
                            // Each cached key becomes one line: key, "ev_vl=", count, "`stm=",
                            // timestamp, "`". For example, key k with count 3 and timestamp T
                            // gives "kev_vl=3`stm=T`" plus a newline, and every line in the batch
                            // shares the same timestamp.
                            HashMap<String, Integer> events = TagentManager.this.cache.getEvents();
                            if (events.isEmpty()) {
                                LogUtil.log("TagentModel", "begin save to file but cache empty, quit");
                            } else {
                                String timestamp = TagentUtil.getTimestamp();
                                StringBuilder sb = new StringBuilder();
                                for (String key : events.keySet()) {
                                    sb.append(key);
                                    sb.append("ev_vl=");
                                    sb.append(events.get(key));
                                    sb.append("`stm=");
                                    sb.append(timestamp);
                                    sb.append("`\n");
                                }
                                if (TagentDebug.enabled) {
                                    Log.d("TagentModel", "save to file " + sb.toString());
                                }
                                String encrypted = TagentManager.this.model.encryptor.encrypt(sb.toString());
                                LogUtil.log("TagentModel", "encrypted upload content: " + encrypted);
                                // An empty encrypted string is not written, so saved stays false
                                // and the batch counts as failed.
                                if (!TextUtils.isEmpty(encrypted)) {
                                    saved = TagentManager.this.model.saveToFile(encrypted.getBytes());
                                    LogUtil.log("TagentModel", "save file result : " + saved);
                                    if (saved && TagentDebug.enabled) {
                                        MonitorReport.reportSaved(events);
                                    }
                                }
                            }
                            // The cache is cleared only after a successful write. A failed flush
                            // keeps the counts, and the next flush writes them again.
                            if (saved) {
                                TagentManager.this.cache.events.clear();
                            } else {
                                if (TagentDebug.enabled) {
                                    Log.e("TagentManager", "save to file fail!!!");
                                }
                            }
                        }
                        break;
                    case 2:
                        if (TagentDebug.enabled) {
                            Log.d("TagentManager", "action upload");
                        }
                        synchronized (TagentManager.class) {
                            TagentUtil.refresh(TagentManager.this.uploader.context);
                            // uploading stays true for the whole upload. A second upload request
                            // that sees it set is logged and skipped.
                            if (TagentManager.this.uploader.uploading) {
                                if (TagentDebug.enabled) {
                                    Log.d("TagentManager", "limit by time or uploading now");
                                }
                            } else {
                                TagentManager.this.uploader.uploading = true;
                                // At most once per install, pauses 2 seconds before reading files
                                // when the device is on Android 10 or later and the OAID is still
                                // empty.
                                if (shouldWaitForOaid(TagentManager.this)) {
                                    LogUtil.log("TagentManager", "upload checking...");
                                    try {
                                        Thread.sleep(2000L);
                                    } catch (Throwable ignored) {
                                    }
                                }
                                List<String> files = TagentManager.this.model.readFromFile();
                                if (files == null || files.isEmpty()) {
                                    if (TagentDebug.enabled) {
                                        Log.d("TagentManager", "upload list from file is empty");
                                    }
                                } else {
                                    if (TagentDebug.enabled) {
                                        MonitorReport.reportUploaded(files);
                                    }
                                    try {
                                        // reset drops the cached network values, so the request
                                        // carries the current connection type.
                                        TagentParams.reset();
                                        // Exceptions from building or sending the request are
                                        // swallowed, so uploading is still cleared below.
                                        TagentManager.this.uploader.upload(TagentManager.this.uploader.buildRequest(files));
                                    } catch (Throwable ignored) {
                                    }
                                }
                                TagentManager.this.uploader.uploading = false;
                            }
                        }
                        break;
                }
            }
        });
    }

    @Override
    public final void reportResult(int size) {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("rst", "1");
        hashMap.put("size", String.valueOf(size));
        if (TagentDebug.enabled) {
            int eventCount = MonitorStats.getEventCount();
            int saveCount = MonitorStats.getSaveCount();
            int getCount = MonitorStats.getFetchCount();
            int cacheCount = this.cache.getCount();
            Log.d("TagentManager", "event count " + eventCount + " save count " + saveCount + " get count " + getCount + "cache count " + cacheCount);
            if (saveCount >= getCount) {
                hashMap.put("ev_cnt", String.valueOf(eventCount));
                hashMap.put("sv_cnt", String.valueOf(saveCount));
                hashMap.put("get_cnt", String.valueOf(getCount));
                hashMap.put("cch_cnt", String.valueOf(cacheCount));
                MonitorStats.appendLog("upl_suc.log", eventCount + "," + saveCount + "," + getCount + "," + cacheCount);
            }
            MonitorStats.writeCount("on_event.log", cacheCount);
            MonitorStats.writeCount("save_file.log", 0);
            MonitorStats.writeCount("get_file.log", 0);
        }
        hashMap.put("ev_ct", "monitor");
        hashMap.put("ev_ac", "upSuc");
    }

    // True only on the first check on Android 10+ while the OAID is still empty.
    static boolean shouldWaitForOaid(TagentManager tagentManager) {
        if (!tagentManager.checkPending) {
            return false;
        }
        // The flag is cleared in memory and in preferences before the SDK check, so even on older
        // devices this decision is made only once per install.
        tagentManager.checkPending = false;
        PrefsUtil.getPrefs(tagentManager.context).edit().putBoolean("cf79c465b621", false).apply();
        if (Build.VERSION.SDK_INT < 29) {
            return false;
        }
        return TextUtils.isEmpty(TagentUtil.getOaid(tagentManager.context));
    }

    @Override
    public final void onReady() {
    }
}
