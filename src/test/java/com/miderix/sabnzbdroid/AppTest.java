/*
 * Base for the app's Robolectric tests. It gives each test the running SABNZBDroidApplication, a
 * SabnzbdStandIn server seeded from a JSON file, helpers that save instance rows through
 * InstanceHelper and build intents carrying an "id" extra, and a loop that waits on main-thread
 * work. saveInstance copies the url field, so a test needing a reachable server calls startServer
 * first; the @After hook stops whichever server a test started.
 */
package com.miderix.sabnzbdroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.miderix.sabnzbdroid.helper.InstanceHelper;
import com.miderix.sabnzbdroid.model.sabnzbd.Instance;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sabnzbd.SabnzbdStandIn;

/** The app as Robolectric starts it, and a SABnzbd stand-in on 127.0.0.1 with the test's data. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Seed state with two queue slots and one history slot; the second queue slot has no mbleft
     * key.
     */
    protected static final String QUEUE = "{\"queue\": [{\"nzo_id\": \"A\", \"filename\": \"alpha.nzb\", \"mb\": \"10.00\", \"mbleft\": \"5.00\"},"
            + " {\"nzo_id\": \"B\", \"filename\": \"beta.nzb\", \"mb\": \"20.00\"}],"
            + " \"history\": [{\"nzo_id\": \"H\", \"name\": \"old.nzb\", \"status\": \"Completed\", \"size\": \"1 MB\"}]}";

    protected final SABNZBDroidApplication app = (SABNZBDroidApplication) RuntimeEnvironment.getApplication();
    protected SabnzbdStandIn server;
    protected String url;

    protected void startServer(String state) throws Exception {
        File file = File.createTempFile("sabnzbd", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), state.getBytes("UTF-8"));
        // The url is built from server.port() rather than a fixed number, so it always matches the
        // port the server took.
        server = new SabnzbdStandIn(0, "KEY", "user", "pass", file.getPath());
        url = "http://127.0.0.1:" + server.port();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    protected InstanceHelper helper() {
        // Each call builds a freshly created activity to serve as the helper's context.
        return new InstanceHelper(Robolectric.buildActivity(Activity.class).create().get());
    }

    /** Saves an instance row and returns its id, as the editor does. */
    protected String saveInstance(String name, String apikey, boolean isDefault, int refreshInterval) {
        // No activity is attached, since this instance is only saved and never shown.
        Instance instance = new Instance(null);
        instance.setName(name);
        instance.setUrl(url);
        instance.setUsername("user");
        instance.setPassword("pass");
        instance.setApikey(apikey);
        instance.setDefaultInstance(isDefault);
        instance.setRefreshInterval(refreshInterval);
        InstanceHelper helper = helper();
        helper.saveInstance(instance, null);
        // Relies on getInstances listing rows in insertion order, so the last entry is the row
        // just saved.
        return helper.getInstances().get(helper.getInstanceCount() - 1).getId().toString();
    }

    protected static Intent withId(Class<?> activity, String id) {
        return new Intent(RuntimeEnvironment.getApplication(), activity).putExtra("id", id);
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs posted main-thread work, such as Volley deliveries and toasts, before
            // the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition that turns true on
            // the last pass still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep lets background threads, such as fetchApikey's, post their work
            // before the next idle.
            Thread.sleep(20);
        }
    }
}
