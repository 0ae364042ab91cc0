/*
 * Tests sending NZBs to a stored instance: UploadNZBActivity uploads a local file,
 * UploadNZBURLActivity sends a link, and both tell the user when no instance exists or the upload
 * fails. Each test opens the activity with an ACTION_VIEW intent on the file or link, presses the
 * upload menu item, and then checks the server's queue or the latest toast.
 */
package com.miderix.sabnzbdroid.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.miderix.sabnzbdroid.AppTest;
import com.miderix.sabnzbdroid.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UploadTest extends AppTest {

    /**
     * Builds the intent another app would send to open this data, addressed straight to the given
     * activity class.
     */
    private static Intent view(Class<?> activity, Uri data) {
        return new Intent(Intent.ACTION_VIEW, data).setClass(RuntimeEnvironment.getApplication(), activity);
    }

    @Test
    public void uploadsAnNzbFileToTheChosenInstance() throws Exception {
        startServer("{}");
        // Saved with an empty API key, together with the username and password the server was
        // started with.
        saveInstance("Home", "", true, 0);
        File nzb = File.createTempFile("show", ".nzb");
        nzb.deleteOnExit();
        Files.write(nzb.toPath(), "<nzb>bytes of the file</nzb>".getBytes("UTF-8"));
        UploadNZBActivity upload = Robolectric.buildActivity(UploadNZBActivity.class, view(UploadNZBActivity.class, Uri.fromFile(nzb))).setup().get();
        assertEquals(Uri.fromFile(nzb).toString(), ((TextView) upload.findViewById(R.id.nzb)).getText().toString());
        assertEquals(View.VISIBLE, upload.findViewById(R.id.uploadNzbAd).getVisibility());

        shadowOf(upload).clickMenuItem(R.id.action_upload);
        waitFor(() -> server.queue.size() == 1);
        Map<String, Object> slot = server.queue.get(0);
        assertEquals(nzb.getName(), slot.get("filename"));
        // The server records the file's name and byte count, so both match the temp file only if
        // the whole file arrived.
        assertEquals(nzb.length(), slot.get("bytes"));
    }

    /** No instance to pick, or no server to take the file: the user is told. */
    @Test
    public void uploadWithoutAnInstanceOrAServerSaysSo() throws Exception {
        Uri link = Uri.parse("https://example.org/get/show.nzb");
        for (Class<? extends Activity> activity : Arrays.asList(UploadNZBActivity.class, UploadNZBURLActivity.class)) {
            // With no instance saved, both activities give the same toast.
            shadowOf(Robolectric.buildActivity(activity, view(activity, link)).setup().get()).clickMenuItem(R.id.action_upload);
            assertEquals("No SABnzbd servers configured", ShadowToast.getTextOfLatestToast());
        }

        url = "http://127.0.0.1:1";
        saveInstance("Home", "KEY", true, 0);
        UploadNZBActivity upload = Robolectric.buildActivity(UploadNZBActivity.class, view(UploadNZBActivity.class, Uri.fromFile(new File("show.nzb")))).setup().get();
        shadowOf(upload).clickMenuItem(R.id.action_upload);
        // The error toast comes after work off the main thread, so waitFor idles until it appears.
        waitFor(() -> "The NZB could not be uploaded to the SABNZBD+ instance.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sendsAnNzbLinkAndReturnsToTheList() throws Exception {
        startServer("{}");
        saveInstance("Home", "KEY", true, 0);
        // The link carries its own ?, & and = characters, yet the queued name still comes out as
        // show.nzb.
        Uri link = Uri.parse("https://example.org/get/show.nzb?user=a&key=b");
        UploadNZBURLActivity upload = Robolectric.buildActivity(UploadNZBURLActivity.class, view(UploadNZBURLActivity.class, link)).setup().get();
        shadowOf(upload).clickMenuItem(R.id.action_upload);
        // The activity returns to the list at once, before the server has queued the link, so the
        // queue is awaited afterwards.
        assertEquals(InstancesActivity.class.getName(), shadowOf(upload).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> server.queue.size() == 1);
        assertEquals("show.nzb", server.queue.get(0).get("filename"));
    }
}
