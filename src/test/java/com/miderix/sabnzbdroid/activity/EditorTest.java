/*
 * Drives the instance screens through Robolectric: the launch routing in InstancesActivity; the
 * checks, save, edit, delete and connection test of the CRUDInstanceActivity editor; and the
 * premium instance list. Helpers type into fields, read them back, check the next started activity
 * and its id extra, and press the positive button of the latest dialog. Tests that need a
 * reachable server call startServer first, so saved rows carry its url.
 */
package com.miderix.sabnzbdroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.miderix.sabnzbdroid.AppTest;
import com.miderix.sabnzbdroid.R;
import com.miderix.sabnzbdroid.model.sabnzbd.Instance;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EditorTest extends AppTest {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String field(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next started intent off the queue, so consecutive calls check successive starts in
     * order.
     */
    private static void assertStarted(Activity from, Class<?> activity, String id) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(activity.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("id"));
    }

    private static void confirm() {
        // Presses OK on the latest dialog, then idles so the click's main-thread work finishes
        // before the assertions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchOpensTheEditorOrTheDefaultInstance() throws Exception {
        // With no rows stored, the launcher opens an empty editor whose intent has no id.
        assertStarted(Robolectric.buildActivity(InstancesActivity.class).setup().get(), CRUDInstanceActivity.class, null);

        startServer(QUEUE);
        String id = saveInstance("Home", "KEY", true, 0);
        // Once a default instance is stored, launch goes straight to its viewer with that row's
        // id.
        assertStarted(Robolectric.buildActivity(InstancesActivity.class).setup().get(), InstanceViewerActivity.class, id);
    }

    @Test
    public void saveChecksTheFieldsThenStoresTheDefaultInstance() throws Exception {
        CRUDInstanceActivity editor = Robolectric.buildActivity(CRUDInstanceActivity.class).setup().get();
        CheckBox isDefault = (CheckBox) editor.findViewById(R.id.defaultInstance);
        // For the first instance the default checkbox and its label are hidden but the box stays
        // checked, so the first saved instance becomes the default.
        assertEquals(View.GONE, isDefault.getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.defaultInstanceLabel).getVisibility());
        assertTrue(isDefault.isChecked());

        shadowOf(editor).clickMenuItem(R.id.action_save);
        // The url is checked first. With only a username and no key, the second message shows that
        // credentials need both username and password.
        assertEquals("You need to specify a URL", ShadowToast.getTextOfLatestToast());
        type(editor, R.id.instanceUrl, "http://127.0.0.1:1");
        type(editor, R.id.instanceUsername, "user");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals("You need to specify an API key or your username and password.", ShadowToast.getTextOfLatestToast());
        // Neither failed save stored a row.
        assertEquals(0, (int) helper().getInstanceCount());

        type(editor, R.id.instanceName, "Home");
        type(editor, R.id.instancePassword, "pass");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        Instance saved = helper().getDefaultInstance();
        assertEquals("Home", saved.getName());
        // Saved with credentials only, the key is stored as empty, and the refresh interval is
        // stored as 2 although none was chosen.
        assertEquals("", saved.getApikey());
        assertEquals(2, (int) saved.getRefreshInterval());
        // After a save, the editor opens the viewer for the new row.
        assertStarted(editor, InstanceViewerActivity.class, saved.getId().toString());
    }

    @Test
    public void editFillsTheFieldsAndSaveUpdatesThatRow() throws Exception {
        startServer(QUEUE);
        String id = saveInstance("Home", "KEY", true, 300);
        CRUDInstanceActivity editor = Robolectric.buildActivity(CRUDInstanceActivity.class, withId(CRUDInstanceActivity.class, id)).setup().get();
        assertEquals("Home", field(editor, R.id.instanceName));
        assertEquals(url, field(editor, R.id.instanceUrl));
        assertEquals("user", field(editor, R.id.instanceUsername));
        assertEquals("pass", field(editor, R.id.instancePassword));
        assertEquals("KEY", field(editor, R.id.instanceApikey));
        Spinner interval = (Spinner) editor.findViewById(R.id.refreshInterval);
        // A stored 300 seconds appears as the "5 minutes" choice in the spinner.
        assertEquals("5 minutes", interval.getSelectedItem().toString());

        type(editor, R.id.instanceName, "Office");
        // Choice 9 stores 0, the interval that loads once without polling.
        interval.setSelection(9);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        Instance saved = helper().getInstanceById(id);
        assertEquals("Office", saved.getName());
        assertEquals(0, (int) saved.getRefreshInterval());
        // The edit updated the existing row rather than adding a second one.
        assertEquals(1, (int) helper().getInstanceCount());
    }

    @Test
    public void deleteIsOfferedForAStoredInstanceAndRemovesItsRow() throws Exception {
        app.setIsPremium(true);
        startServer(QUEUE);
        String id = saveInstance("Home", "KEY", false, 0);
        RoboMenu menu = new RoboMenu(app);
        CRUDInstanceActivity editor = Robolectric.buildActivity(CRUDInstanceActivity.class, withId(CRUDInstanceActivity.class, id)).setup().get();
        editor.onCreateOptionsMenu(menu);
        // Premium is set and the row is not default, yet delete is hidden at this point.
        assertFalse(menu.findItem(R.id.action_delete).isVisible());

        // The viewer of a non-default instance leaves single-instance mode, as a premium user's list leads there.
        Robolectric.buildActivity(InstanceViewerActivity.class, withId(InstanceViewerActivity.class, id)).setup();
        editor = Robolectric.buildActivity(CRUDInstanceActivity.class, withId(CRUDInstanceActivity.class, id)).setup().get();
        menu = new RoboMenu(app);
        editor.onCreateOptionsMenu(menu);
        // Once the viewer has left single-instance mode, delete is offered.
        assertTrue(menu.findItem(R.id.action_delete).isVisible());
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        // Confirming the dialog removes the row and closes the editor.
        confirm();
        assertEquals(0, (int) helper().getInstanceCount());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void premiumListOffersToAddThenListsInstances() throws Exception {
        app.setIsPremium(true);
        InstancesActivity list = Robolectric.buildActivity(InstancesActivity.class).setup().get();
        // With no instances, the premium list asks whether to add one, and confirming opens an
        // empty editor.
        assertEquals("Would you like to add a new instance?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertStarted(list, CRUDInstanceActivity.class, null);

        startServer(QUEUE);
        String id = saveInstance("Home", "KEY", false, 0);
        list = Robolectric.buildActivity(InstancesActivity.class).setup().get();
        assertFalse(list.isFinishing());
        ListView instances = (ListView) list.findViewById(R.id.instanceList);
        // Each list row is a TextView holding the instance's name.
        assertEquals("Home", ((TextView) instances.getAdapter().getView(0, null, instances)).getText().toString());
        // A tap opens the viewer with that row's id.
        instances.getOnItemClickListener().onItemClick(instances, null, 0, 0);
        assertStarted(list, InstanceViewerActivity.class, id);
        // The long press is consumed, so no click (and no viewer) follows it.
        assertTrue(instances.getOnItemLongClickListener().onItemLongClick(instances, null, 0, 0));
        // The long press opens the editor for that row instead.
        assertStarted(list, CRUDInstanceActivity.class, id);
        shadowOf(list).clickMenuItem(R.id.action_new_instance);
        assertStarted(list, CRUDInstanceActivity.class, null);
    }

    @Test
    public void testActionChecksTheConnectionAndCredentials() throws Exception {
        startServer(QUEUE);
        CRUDInstanceActivity editor = Robolectric.buildActivity(CRUDInstanceActivity.class).setup().get();
        type(editor, R.id.instanceUrl, url);
        type(editor, R.id.instanceUsername, "user");
        type(editor, R.id.instancePassword, "pass");
        shadowOf(editor).clickMenuItem(R.id.action_test);
        // The test runs off the main thread, so waitFor idles until the success toast appears.
        waitFor(() -> "Successfully tested SABNZBD+ instance.".equals(ShadowToast.getTextOfLatestToast()));

        type(editor, R.id.instancePassword, "wrong");
        shadowOf(editor).clickMenuItem(R.id.action_test);
        // Same server with a wrong password: the credentials message appears instead.
        waitFor(() -> "It appears your HTTP credentials were incorrect, try again".equals(ShadowToast.getTextOfLatestToast()));
    }
}
