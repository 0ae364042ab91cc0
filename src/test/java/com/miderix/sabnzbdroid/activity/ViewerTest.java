/*
 * Drives InstanceViewerActivity under Robolectric against the HTTP server that AppTest starts, and
 * checks what the viewer shows and what it asks the server to do. Most tests first call open,
 * which starts the server, saves a default instance, sets up the activity into the shared
 * controller and viewer fields, and waits for the first load. The helpers read texts, drawable
 * ids, fragments and row texts from that viewer. Each test then changes the server's state, clicks
 * a view or menu item, or advances the main looper's clock, and waits for the model or the views
 * to follow.
 */
package com.miderix.sabnzbdroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.AdView;
import com.miderix.sabnzbdroid.AppTest;
import com.miderix.sabnzbdroid.R;
import com.miderix.sabnzbdroid.fragment.HistoryFragment;
import com.miderix.sabnzbdroid.fragment.QueueFragment;
import com.miderix.sabnzbdroid.model.sabnzbd.Instance;
import com.mobeta.android.dslv.DragSortListView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ViewerTest extends AppTest {
    private ActivityController<InstanceViewerActivity> controller;
    private InstanceViewerActivity viewer;

    /** Opens the viewer of a default instance, as the launcher does, and waits for its first load. */
    private Instance open(String apikey, int refreshInterval) throws Exception {
        startServer(QUEUE);
        String id = saveInstance("Home", apikey, true, refreshInterval);
        controller = Robolectric.buildActivity(InstanceViewerActivity.class, withId(InstanceViewerActivity.class, id)).setup();
        viewer = controller.get();
        Instance instance = app.getInstance();
        // The first load is complete once the Instance holds both queue items and the one history
        // item that the QUEUE state leads the test to expect.
        waitFor(() -> instance.getQueueItems().size() == 2 && instance.getHistoryItems().size() == 1);
        // onCreate and onResume both load: let every answer of the first load arrive.
        Thread.sleep(300);
        // Runs the tasks that the answers posted to the main looper, so the views are up to date
        // before any test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return instance;
    }

    private String text(int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }

    /**
     * The shadow records which resource a drawable was made from, so tests compare the result with
     * R.drawable ids and not with drawable objects.
     */
    private int icon(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /**
     * Looks the fragment up by class among those the activity's fragment manager holds; the
     * AssertionError fails the test with the class name when it is not attached.
     */
    private <T extends ListFragment> T fragment(Class<T> fragment) {
        for (android.support.v4.app.Fragment f : viewer.getSupportFragmentManager().getFragments()) {
            if (fragment.isInstance(f)) {
                return fragment.cast(f);
            }
        }
        throw new AssertionError(fragment + " not shown");
    }

    private ListView list(Class<? extends ListFragment> fragment) {
        return fragment(fragment).getListView();
    }

    /** The texts that a row shows. */
    private static String row(ListView list, int position) {
        // Passing null as the convert view makes the adapter build a fresh row, so each call
        // reflects the adapter's current data. Only ids present in the row are appended: a queue
        // row gives "filename|status|" and a history row gives "name|status|", as in
        // "old.nzb|Completed|".
        View row = list.getAdapter().getView(position, null, list);
        StringBuilder texts = new StringBuilder();
        for (int id : new int[] {R.id.queueItemFilename, R.id.queueItemStatus, R.id.historyItemName, R.id.historyItemStatus}) {
            TextView text = (TextView) row.findViewById(id);
            if (text != null) {
                texts.append(text.getText()).append('|');
            }
        }
        return texts.toString();
    }

    private void longPressAndConfirm(ListView list, int position) {
        // Calls the long-click listener directly with a null view and the position as the id, then
        // presses the positive button of the confirmation dialog that the listener opened.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void showsQueueAndHistoryAndPolls() throws Exception {
        Instance instance = open("KEY", 2);
        ListView queue = list(QueueFragment.class);
        // The times shown are cumulative down the queue. Beta's 0:00:50 includes alpha's 0:00:10,
        // and after alpha is deleted beta alone shows 0:00:40.
        assertEquals("alpha.nzb|Downloading - 0:00:10|", row(queue, 0));
        assertEquals(50, ((ProgressBar) queue.getAdapter().getView(0, null, queue).findViewById(R.id.queueItemProgress)).getProgress());
        assertEquals("beta.nzb|Queued - 0:00:50|", row(queue, 1));
        assertEquals("old.nzb|Completed|", row(list(HistoryFragment.class), 0));
        assertEquals("512.00 KB/s", text(R.id.instanceSpeed));
        assertEquals("0:00:50", text(R.id.instanceTimeLeft));
        // While the server is running, the button shows the play drawable; once the server is
        // paused it shows pause.
        assertEquals(R.drawable.play, icon(viewer.findViewById(R.id.instancePlaypause)));

        server.paused = true;
        // Advancing the looper's clock by the instance's 2-second refresh interval lets the
        // scheduled poll run and pick up the paused flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> text(R.id.instanceSpeed).equals("0.00 KB/s"));
        assertEquals(R.drawable.pause, icon(viewer.findViewById(R.id.instancePlaypause)));
    }

    @Test
    public void intervalZeroLoadsOnceAndRefreshMenuReloads() throws Exception {
        Instance instance = open("KEY", 0);
        server.queue.remove(1);
        // With interval 0, thirty seconds of looper time and a real wait still leave the removed
        // item in the model, so no poll was scheduled after the first load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, instance.getQueueItems().size());

        shadowOf(viewer).clickMenuItem(R.id.action_refresh);
        waitFor(() -> instance.getQueueItems().size() == 1);
    }

    @Test
    public void playPauseTogglesTheWholeQueue() throws Exception {
        open("KEY", 0);
        viewer.findViewById(R.id.instancePlaypause).performClick();
        waitFor(() -> icon(viewer.findViewById(R.id.instancePlaypause)) == R.drawable.pause);
        assertTrue(server.paused);

        viewer.findViewById(R.id.instancePlaypause).performClick();
        waitFor(() -> icon(viewer.findViewById(R.id.instancePlaypause)) == R.drawable.play);
        assertFalse(server.paused);
    }

    @Test
    public void playPauseBeforeTheFirstAnswerPausesTheQueue() throws Exception {
        startServer(QUEUE);
        String id = saveInstance("Home", "KEY", true, 0);
        // Only create() runs, so no answer has arrived and isPaused is still null; the click must
        // then pause the queue.
        viewer = Robolectric.buildActivity(InstanceViewerActivity.class, withId(InstanceViewerActivity.class, id)).create().get();
        assertNull(viewer.isPaused);
        viewer.findViewById(R.id.instancePlaypause).performClick();
        waitFor(() -> server.paused);
    }

    /** A recreated viewer (a rotation) has a new Instance: the retained fragments' lists show its rows. */
    @Test
    public void recreatedViewerListsTheNewLoad() throws Exception {
        open("KEY", 0);
        synchronized (server) {
            server.queue.remove(1);
            server.history.clear();
        }
        // recreate gives a new activity and a new Instance, so the Instance is read from app again
        // rather than reusing the one open returned.
        viewer = controller.recreate().get();
        Instance instance = app.getInstance();
        waitFor(() -> instance.getQueueItems().size() == 1 && instance.getHistoryItems().isEmpty());
        assertEquals(1, list(QueueFragment.class).getAdapter().getCount());
        assertEquals(0, list(HistoryFragment.class).getAdapter().getCount());

        View loading = viewer.findViewById(R.id.queueLoading);
        // The two calls must toggle the queue's loading view between VISIBLE and INVISIBLE.
        fragment(QueueFragment.class).setQueueLoading();
        assertEquals(View.VISIBLE, loading.getVisibility());
        fragment(QueueFragment.class).setQueueLoaded();
        assertEquals(View.INVISIBLE, loading.getVisibility());
    }

    @Test
    public void rowControlPausesAndResumesOneItem() throws Exception {
        Instance instance = open("KEY", 0);
        ListView queue = list(QueueFragment.class);
        // Each click goes to the control of a newly built row, so the second click sees the paused
        // status that the first one produced.
        queue.getAdapter().getView(0, null, queue).findViewById(R.id.queueItemPlaypause).performClick();
        waitFor(() -> "Paused".equals(instance.getQueueItems().get(0).getStatus()));
        assertEquals(R.drawable.pause, icon(queue.getAdapter().getView(0, null, queue).findViewById(R.id.queueItemPlaypause)));

        queue.getAdapter().getView(0, null, queue).findViewById(R.id.queueItemPlaypause).performClick();
        waitFor(() -> "Downloading".equals(instance.getQueueItems().get(0).getStatus()));
    }

    @Test
    public void droppingARowMovesTheItem() throws Exception {
        open("KEY", 0);
        ((DragSortListView) list(QueueFragment.class)).moveItem(0, 1);
        assertEquals("Moving alpha.nzb", ShadowToast.getTextOfLatestToast());
        waitFor(() -> {
            synchronized (server) {
                return server.queue.get(1).get("nzo_id").equals("A");
            }
        });
    }

    @Test
    public void longPressDeletesAQueueItem() throws Exception {
        Instance instance = open("KEY", 0);
        longPressAndConfirm(list(QueueFragment.class), 0);
        waitFor(() -> instance.getQueueItems().size() == 1);
        assertEquals("beta.nzb|Downloading - 0:00:40|", row(list(QueueFragment.class), 0));
    }

    @Test
    public void longPressDeletesAHistoryItem() throws Exception {
        Instance instance = open("KEY", 0);
        longPressAndConfirm(list(HistoryFragment.class), 0);
        waitFor(() -> instance.getHistoryItems().isEmpty());
        assertTrue(server.history.isEmpty());
    }

    @Test
    public void emptyApiKeyIsFetchedWithTheCredentials() throws Exception {
        // An empty key makes the viewer fetch the key with the credentials; the instance then
        // holds the server's "KEY".
        Instance instance = open("", 0);
        assertEquals("KEY", instance.getApikey());
    }

    @Test
    public void failedKeyFetchShowsAToast() throws Exception {
        // This is an address the key fetch is expected to fail to reach, so the test waits for the
        // connection-failure toast.
        url = "http://127.0.0.1:1";
        String id = saveInstance("Home", "", true, 0);
        Robolectric.buildActivity(InstanceViewerActivity.class, withId(InstanceViewerActivity.class, id)).setup();
        waitFor(() -> "Cannot connect to SABNZBD+ instance, check your url and credentials and try again.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void adShownForNonPremiumAndHiddenForPremium() throws Exception {
        open("KEY", 0);
        AdView ad = (AdView) viewer.findViewById(R.id.ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The ad view's text is what its loadAd set, which shows that non-premium viewers
        // requested an ad.
        assertEquals("Advertisement", ad.getText().toString());

        app.setIsPremium(true);
        // A new viewer is set up from the same intent after the premium flag is set, so the flag
        // is read during setup.
        viewer = Robolectric.buildActivity(InstanceViewerActivity.class, viewer.getIntent()).setup().get();
        assertEquals(View.GONE, viewer.findViewById(R.id.ad).getVisibility());
    }

    @Test
    public void wrongApiKeyStopsPollingWithAToast() throws Exception {
        startServer(QUEUE);
        String id = saveInstance("Home", "WRONG", true, 2);
        viewer = Robolectric.buildActivity(InstanceViewerActivity.class, withId(InstanceViewerActivity.class, id)).setup().get();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The private handler is read by reflection: with a wrong key, no run of the viewer's r
        // callback may still be queued, so polling has stopped.
        assertFalse(((Handler) ReflectionHelpers.getField(viewer, "handler")).hasCallbacks(viewer.r));
        assertTrue(app.getInstance().getQueueItems().isEmpty());
    }

    @Test
    public void settingsMenuOpensTheSerialPreference() throws Exception {
        open("KEY", 0);
        shadowOf(viewer).clickMenuItem(R.id.action_settings);
        // The settings activity is built from the intent that the settings menu item started.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(viewer).getNextStartedActivity()).setup().get();
        ((android.preference.EditTextPreference) settings.findPreference("nzb_serial")).setText("abc");
        assertEquals("abc", android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("nzb_serial", ""));
    }

    @Test
    public void queueListenerTakesAnExplicitTrueStatus() throws Exception {
        Instance instance = open("KEY", 0);
        // The private listener factory is called by reflection and fed an answer that carries an
        // explicit "status": true.
        com.android.volley.Response.Listener<String> listener = ReflectionHelpers.callInstanceMethod(viewer, "createSuccessQueueListener");
        listener.onResponse("{\"status\": true, \"queue\": {\"slots\": [], \"kbpersec\": \"7\", \"timeleft\": \"0:00:00\", \"paused\": true}}");
        assertTrue(instance.getQueueItems().isEmpty());
        // "7" is shown as "7 KB/s", not "7.00": the viewer shows kbpersec as the server wrote it,
        // and the earlier "512.00 KB/s" is the server's own formatting.
        assertEquals("7 KB/s", text(R.id.instanceSpeed));
    }
}
