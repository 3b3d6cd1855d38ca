/*
 * Drives TagentManager under Robolectric as its caller would. Tests record events with onEvent,
 * flush with runAction(1) and upload with runAction(2), then check the cache, the encrypted files
 * under files/tagent, the bodies the CollectionServer received and the debug count files. Work
 * runs on the manager's work handler, so each check first waits with drain, or advances the looper
 * clock to fire the delayed flush.
 */
package com.elsavia.tagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.elsavia.tool.PrefsUtil;

import collector.CollectionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives TagentManager as its caller does, against the stand-in collection server.
 */
@RunWith(RobolectricTestRunner.class)
public class TagentManagerTest {
    private final TagentProvider provider = new TagentProvider("0123456789abcdef");
    private Application app;
    private CollectionServer server;
    private TagentConfig config;
    private TagentManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new CollectionServer(0);
        config = new TagentConfig();
        config.appId = "app1";
        config.appChannel = "store";
        config.cacheLimit = 5;
        config.uploadInterval = 60000;
        config.modelConfig = "tagent";
        config.uploadConfig = server.getUrl();
        // The first upload's wait has a test of its own.
        PrefsUtil.getPrefs(app).edit().putBoolean("cf79c465b621", false).commit();
        manager = start();
    }

    @After
    public void tearDown() {
        server.stop();
        // TagentDebug.enabled is static, so a test that turns it on would otherwise leave it on
        // for the next test.
        TagentDebug.enabled = false;
    }

    private TagentManager start() {
        TagentManager started = new TagentManager(app, provider);
        started.applyConfig(app, config);
        return started;
    }

    /** Waits until the work thread has run what is posted, and what that posts in turn. */
    private void drain() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // The first task runs after everything already queued, and the second queues behind
        // whatever those tasks posted in turn. Delayed posts, such as the interval flush, run only
        // when a test advances the looper clock.
        manager.workHandler.post(() -> manager.workHandler.post(latch::countDown));
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    private void event(String category, String... params) {
        HashMap<String, String> map = new HashMap<>();
        // Arguments are key/value pairs, so event("login", "from", "menu") records {from=menu}; an
        // odd count throws.
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        manager.onEvent(category, map);
    }

    private File[] savedFiles() {
        File[] files = new File(app.getFilesDir(), "tagent").listFiles();
        return files == null ? new File[0] : files;
    }

    private int count(String log) throws Exception {
        return Integer.parseInt(new String(Files.readAllBytes(new File(app.getFilesDir(), log).toPath())).trim());
    }

    @Test
    public void eventsWaitForTheConfigAndTheFirstConfigStays() throws Exception {
        manager = new TagentManager(app, provider);
        event("early");
        manager.runAction(1);
        drain();
        assertEquals(0, manager.cache.getCount());
        manager.applyConfig(app, config);
        TagentConfig second = new TagentConfig();
        second.cacheLimit = 1;
        manager.applyConfig(app, second);
        event("late");
        drain();
        // Only late is cached. early, sent before any config, never appears, and the second
        // config's cacheLimit 1 did not take hold, since one event would have reached it and
        // flushed the cache empty.
        assertEquals(Map.of("ev_ct=late`", 1), manager.cache.getEvents());
    }

    @Test
    public void identicalEventsShareOneKeyAndTheFlushWaitsForTheInterval() throws Exception {
        event("login", "from", "menu");
        event("login", "from", "menu");
        event("login", "from", "shop");
        drain();
        assertEquals(Map.of("ev_ct=login`from=menu`", 2, "ev_ct=login`from=shop`", 1), manager.cache.getEvents());
        // At 59999 ms after the last event the interval flush is still pending, so no file exists
        // yet.
        shadowOf(manager.workHandler.getLooper()).idleFor(Duration.ofMillis(config.uploadInterval - 1));
        assertEquals(0, savedFiles().length);
        // One more millisecond reaches the 60000 ms delay and runs flushTask; drain then waits for
        // any work that it posts.
        shadowOf(manager.workHandler.getLooper()).idleFor(Duration.ofMillis(1));
        drain();
        assertEquals(1, savedFiles().length);
        assertEquals(0, manager.cache.getCount());
    }

    @Test
    public void aFullCacheIsFlushedAtOnce() throws Exception {
        // Five identical taps merge into one key with count 5, and getCount sums the counts, so
        // the fifth tap reaches cacheLimit 5.
        for (int i = 0; i < config.cacheLimit; i++) {
            event("tap");
        }
        drain();
        assertEquals(1, savedFiles().length);
        // EventTask removes the pending flushTask before it flushes at once, so no delayed flush
        // is left behind.
        assertFalse(manager.workHandler.hasCallbacks(manager.flushTask));
    }

    @Test
    public void aFlushSavesOneEncryptedFileAndAnEmptyCacheNone() throws Exception {
        manager.runAction(1);
        drain();
        assertEquals(0, savedFiles().length);
        event("login", "from", "menu");
        event("login", "from", "menu");
        manager.runAction(1);
        drain();
        String saved = new String(Files.readAllBytes(savedFiles()[0].toPath()));
        // The file holds Base64 cipher text, so the event key must not show in it.
        assertFalse(saved.contains("login"));
        // Each key is one line: the key, ev_vl with the merged count (here 2), stm with digits,
        // then a newline.
        assertTrue(provider.decrypt(saved).matches("ev_ct=login`from=menu`ev_vl=2`stm=\\d+`\n"));
    }

    @Test
    public void uploadSendsTheParamsAndTheSavedLinesOldestFirstThenDeletesThem() throws Exception {
        event("first");
        manager.runAction(1);
        event("second");
        manager.runAction(1);
        // Each runAction(1) saves its own file, named by save time in ms and bumped past any
        // existing name, so the first file is older and sorts first.
        manager.runAction(2);
        drain();
        String[] lines = provider.decrypt(server.bodies.get(0)).split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[0].startsWith("app_id=app1`app_name=`app_ch=store`imei="));
        assertTrue(lines[0].endsWith("`oaid=`"));
        // Each of the 23 PARAM_KEYS ends in a backtick, and split drops the empty string after the
        // last one, which leaves 23 parts.
        assertEquals(23, lines[0].split("`").length);
        assertTrue(lines[1].startsWith("ev_ct=first`ev_vl=1`"));
        assertTrue(lines[2].startsWith("ev_ct=second`ev_vl=1`"));
        assertEquals(0, savedFiles().length);
    }

    @Test
    public void aFailedUploadKeepsTheFilesForTheNextOne() throws Exception {
        // With the server stopped the connection fails and upload throws before deleteReadFiles,
        // so the saved file stays.
        server.stop();
        event("kept");
        manager.runAction(1);
        manager.runAction(2);
        drain();
        assertEquals(1, savedFiles().length);
        server = new CollectionServer(new URL(config.uploadConfig).getPort());
        manager.runAction(2);
        drain();
        assertTrue(provider.decrypt(server.bodies.get(0)).contains("\nev_ct=kept`ev_vl=1`"));
        assertEquals(0, savedFiles().length);
    }

    @Test
    public void paramsTellTheNetwork() {
        String[] keys = {"app_id", "fr", "asdk", "prd_pkg", "apn", "ap", "nokey"};
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED);
        shadowOf(mobile).setExtraInfo("CMNET.GD");
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        // reset comes before each round of buildParam calls, whose expected values change with the
        // active network.
        TagentParams.reset();
        // The test expects the APN from the extra info lowercased and cut at the dot, and a key
        // outside the known set to give an empty value.
        String[] expected = {"app_id=app1`", "fr=android`", "asdk=35`", "prd_pkg=" + app.getPackageName() + "`",
                "apn=cmnet`", "ap=3`", "nokey=`"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(expected[i], TagentParams.buildParam(keys[i]));
        }
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TagentParams.reset();
        assertEquals("apn=wifi`ap=5`", TagentParams.buildParam("apn") + TagentParams.buildParam("ap"));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TagentParams.reset();
        assertEquals("apn=unknown`ap=-1`", TagentParams.buildParam("apn") + TagentParams.buildParam("ap"));
    }

    @Test
    public void debugMonitorCountsEventsSavesAndUploads() throws Exception {
        TagentDebug.enabled = true;
        manager = start();
        event("a");
        event("a");
        event("b");
        drain();
        // Each EventTask adds 1 to on_event.log, so three events count 3 even though the two a
        // events share one key.
        assertEquals(3, count("on_event.log"));
        manager.runAction(1);
        drain();
        // The flush counts saved events with their merged counts: 2 for a plus 1 for b.
        assertEquals(3, count("save_file.log"));
        manager.runAction(2);
        drain();
        // get_file.log counts the lines read back, and a and b make two lines. The expected log
        // line then holds 3, 3 and 2, and afterwards all three counts are expected at 0.
        assertEquals("3,3,2,0\n", new String(Files.readAllBytes(new File(app.getFilesDir(), "upl_suc.log").toPath())));
        assertArrayEquals(new int[3], new int[] {count("on_event.log"), count("save_file.log"), count("get_file.log")});
    }

    @Test
    public void theFirstUploadWaitsForTheOaidOncePerInstall() throws Exception {
        PrefsUtil.getPrefs(app).edit().clear().commit();
        manager = start();
        long begin = System.nanoTime();
        manager.runAction(2);
        drain();
        // The first upload of the install is expected to take at least 2 s.
        assertTrue(System.nanoTime() - begin >= 2_000_000_000L);
        // getBoolean defaults to true here, so false shows the flag was written after that first
        // upload.
        assertFalse(PrefsUtil.getPrefs(app).getBoolean("cf79c465b621", true));
        begin = System.nanoTime();
        manager.runAction(2);
        drain();
        assertTrue(System.nanoTime() - begin < 2_000_000_000L);
    }
}
