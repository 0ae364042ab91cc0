/*
 * Checks rules below the screens: InstanceHelper's default lookup, read by id, in-place update and
 * delete; QueueItem.fromJson stopping at the first missing key; and Instance.fetchApikey ending in
 * failure for wrong credentials and for an address with no server.
 */
package com.miderix.sabnzbdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.miderix.sabnzbdroid.helper.InstanceHelper;
import com.miderix.sabnzbdroid.model.sabnzbd.Instance;
import com.miderix.sabnzbdroid.model.sabnzbd.QueueItem;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;

public class RulesTest extends AppTest {

    @Test
    public void helperReadsTheDefaultAndByIdAndUpdatesInPlace() throws Exception {
        // Nothing needs to answer here, because the rows only store this url.
        url = "http://127.0.0.1:1";
        String other = saveInstance("Other", "K1", false, 5);
        InstanceHelper helper = helper();
        // The only row saved so far has default set to false, so no default instance is found yet.
        assertNull(helper.getDefaultInstance());

        String home = saveInstance("Home", "K2", true, 10);
        assertEquals(home, helper.getDefaultInstance().getId().toString());
        Instance read = helper.getInstanceById(other);
        assertEquals("Other", read.getName());
        assertEquals(false, read.getDefaultInstance());

        read.setName("Renamed");
        // Saving under the existing id updates that row, and the count staying at 2 shows that no
        // row was added.
        helper.saveInstance(read, other);
        assertEquals(2, (int) helper.getInstanceCount());
        assertEquals("Renamed", helper.getInstanceById(other).getName());
        assertEquals("Home", helper.getInstanceById(home).getName());

        helper.deleteInstanceById(other);
        assertNull(helper.getInstanceById(other));
    }

    @Test
    public void queueItemStopsAtTheFirstMissingKey() throws Exception {
        QueueItem item = new QueueItem();
        // The object lacks mb. mbleft, read before mb, stays set, while percentage and status,
        // read after it, stay null although present.
        item.fromJson(new JSONObject("{\"nzo_id\": \"A\", \"filename\": \"a.nzb\", \"mbleft\": \"1\", \"percentage\": \"42\", \"status\": \"Queued\"}"));
        assertEquals("a.nzb", item.getFilename());
        assertEquals("1", item.getMbleft());
        assertNull(item.getMb());
        assertNull(item.getPercentage());
        assertNull(item.getStatus());
    }

    /** Wrong credentials and no server both end in the failure callback, never in success. */
    @Test
    public void keyFetchFailsOnWrongCredentialsOrNoServer() throws Exception {
        startServer("{}");
        for (String address : new String[] {url, "http://127.0.0.1:1"}) {
            Instance instance = new Instance(null);
            instance.setUrl(address);
            instance.setUsername("user");
            instance.setPassword("wrong");
            // The key starts empty, so the last check shows that a failed fetch leaves it
            // unchanged.
            instance.setApikey("");
            AtomicInteger successes = new AtomicInteger();
            CountDownLatch failed = new CountDownLatch(1);
            // Success calls are counted so the test can prove that none happened.
            instance.fetchApikey(successes::incrementAndGet, failed::countDown);
            // Waits on the latch because both callbacks run on fetchApikey's background thread.
            assertEquals(true, failed.await(10, TimeUnit.SECONDS));
            assertEquals(0, successes.get());
            assertEquals("", instance.getApikey());
        }
    }
}
