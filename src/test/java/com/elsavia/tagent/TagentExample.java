package com.elsavia.tagent;

import android.content.Context;

import collector.CollectionServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * The analytics library's example, under Robolectric: records events, flushes, uploads to the
 * stand-in collection server and prints what it received. Run: mvn -q test -Dtest=TagentExample
 * (-Dcollector.port=N sets the server's port; by default it takes a free one).
 */
@RunWith(RobolectricTestRunner.class)
public class TagentExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Port 0 lets the server take a free port, and getUrl then carries the one it took.
        CollectionServer server = new CollectionServer(Integer.getInteger("collector.port", 0));
        // 16 UTF-8 bytes, so AES-128. The same provider decrypts what the server received.
        TagentProvider provider = new TagentProvider("0123456789abcdef");
        TagentConfig config = new TagentConfig();
        config.appId = "feixing";
        config.appName = "Feixing";
        config.appChannel = "example";
        config.userId = "player1";
        config.sdkVersion = "1.0";
        config.cacheLimit = 100;
        config.uploadInterval = 30000;
        config.modelConfig = "tagent";
        config.uploadConfig = server.getUrl();

        TagentManager manager = new TagentManager(context, provider);
        manager.applyConfig(context, config);
        HashMap<String, String> level = new HashMap<>();
        level.put("level", "1");
        // The two identical starts share one key with a count of 2.
        manager.onEvent("start", level);
        manager.onEvent("start", level);
        manager.onEvent("share", new HashMap<>());
        // Flushes now instead of waiting the 30000 ms interval. The next call then uploads.
        manager.runAction(1);
        manager.runAction(2);
        // Waits up to 100 × 100 ms = 10 s. If nothing arrived, get(0) throws.
        for (int i = 0; i < 100 && server.bodies.isEmpty(); i++) {
            Thread.sleep(100);
        }
        System.out.println("The collection server at " + config.uploadConfig + " received:\n"
                + provider.decrypt(server.bodies.get(0)));
        server.stop();
    }
}
