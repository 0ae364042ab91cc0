/*
 * Backs the screen for creating, editing, testing and deleting a SABnzbd server entry. onCreate
 * wires the form fields, decides between create and edit from an "id" extra, fills the form from
 * InstanceHelper when editing, and adapts the form to the premium flag. The action bar items then
 * validate and save through InstanceHelper, run a background connection test, or delete after a
 * confirmation. The id and wasDefault fields set in onCreate steer the later menu and save
 * decisions, while the application object holds the single-instance flag that this screen both
 * reads and updates.
 */
package com.miderix.sabnzbdroid.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.miderix.sabnzbdroid.R;
import com.miderix.sabnzbdroid.SABNZBDroidApplication;
import com.miderix.sabnzbdroid.helper.InstanceHelper;
import com.miderix.sabnzbdroid.model.sabnzbd.Instance;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * <p/>
 * Handler for the instance create / edit page
 * <p/>
 */
public class CRUDInstanceActivity extends ActionBarActivity {

    // Constants
    protected static final String TAG = "AddNewInstanceActivity";
    /**
     * Refresh interval values indexed by spinner position: saving stores TIMES[position] and
     * loading searches for the stored value, so the spinner's entries must stay in this order. For
     * example, position 2 saves 10, and a stored 10 reselects position 2.
     */
    private final Integer[] TIMES = new Integer[] {2, 5, 10, 15, 30, 60, 300, 600, 1800, 0};

    // Globals
    private SABNZBDroidApplication app;

    private InstanceHelper instanceHelper;

    private EditText instanceName;
    private EditText instanceUrl;
    private EditText instanceUsername;
    private EditText instancePassword;
    private EditText instanceApikey;
    private Spinner instanceRefreshInterval;
    private CheckBox instanceDefaultInstance;
    /**
     * Id of the instance being edited. It stays null in create mode, which hides the delete action
     * and makes saveInstance allocate a new id.
     */
    private String id;
    /**
     * Result text written by the background test task and read by the Runnable it posts to the UI
     * thread.
     */
    private String message;

    /**
     * Whether the instance was the default when the screen opened; on save it is compared with the
     * checkbox to detect the user unticking default.
     */
    private Boolean wasDefault;

    @Override
    public boolean onCreateOptionsMenu(Menu _menu) {
        getMenuInflater().inflate(R.menu.crud_instance, _menu);

        // Check if this is actually a create / edit screen
        if (id == null || app.getIsSingleInstance()) {
            // Delete is offered only when editing an existing instance outside single-instance
            // mode.
            _menu.findItem(R.id.action_delete).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem _item) {
        switch (_item.getItemId()) {
            case android.R.id.home:

                // In single-instance mode with no default yet, the tap is swallowed because the
                // case still returns true. This matches onCreate disabling the up button in that
                // same state.
                if (!app.getIsSingleInstance() || instanceHelper.getDefaultInstance() != null) {
                    /**
                     * If we're not running in single instance mode, or if there is a default
                     * instance, go back to the default instance or the instances list
                     */
                    Intent mintent = new Intent();
                    Instance defaultInstance = instanceHelper.getDefaultInstance();
                    if (defaultInstance == null) {
                        // With no default instance the user lands on the list; otherwise the
                        // viewer opens on the default's id.
                        mintent.setClassName(this, InstancesActivity.class.getName());
                    } else {
                        mintent.setClassName(this, InstanceViewerActivity.class.getName());
                        mintent.putExtra("id", defaultInstance.getId().toString());
                    }
                    startActivity(mintent);

                    finish();
                }

                break;
            case R.id.action_save:
                /**
                 * Save action from Actionbar
                 *
                 *  Save the item in the database
                 */
                if ((instanceUrl.getText().length() == 0)) {
                    // A URL is always required. Beyond that, either an API key or both username
                    // and password must be present, so an empty key with only a username fails the
                    // second check.
                    Toast.makeText(this, "You need to specify a URL", Toast.LENGTH_SHORT).show();
                } else if (instanceApikey.getText().length() == 0  && (instanceUsername.getText().length() == 0 || instancePassword.getText().length() == 0)) {
                    Toast.makeText(this, "You need to specify an API key or your username and password.", Toast.LENGTH_SHORT).show();
                } else {
                    Instance sabnzbd = new Instance(this);
                    sabnzbd.setUsername(instanceUsername.getText().toString());
                    sabnzbd.setPassword(instancePassword.getText().toString());
                    sabnzbd.setApikey(instanceApikey.getText().toString());
                    sabnzbd.setUrl(instanceUrl.getText().toString());
                    sabnzbd.setName(instanceName.getText().toString());
                    Log.d(TAG, "Should be saving refresh interval as: "+ TIMES[instanceRefreshInterval.getSelectedItemPosition()]);
                    // The selected position maps straight into TIMES; see the array for the order
                    // it depends on.
                    sabnzbd.setRefreshInterval(TIMES[instanceRefreshInterval.getSelectedItemPosition()]);
                    sabnzbd.setDefaultInstance(instanceDefaultInstance.isChecked());

                    /**
                     * Save the instance with a new id if the id is null;
                     */
                    InstanceHelper ih = new InstanceHelper(this);
                    // The save goes through a fresh helper, while the redirect below reads back
                    // through instanceHelper. The getDefaultInstance lookup therefore depends on
                    // this save having been stored first.
                    ih.saveInstance(sabnzbd, id);

                    // wasDefault is false in create mode, so this branch only fires when an
                    // existing default is edited and unticked. Single-instance mode is turned off
                    // so the user can choose from the list.
                    if(wasDefault && !instanceDefaultInstance.isChecked()) {
                        // They're removing default instance? Send them to instances page.
                        Intent intent = new Intent();
                        app.setIsSingleInstance(false);
                        intent.setClassName(this, InstancesActivity.class.getName());
                        startActivity(intent);
                    } else {
                        /**
                         * Redirect to the default instance or the instances page after saving
                         */
                        Intent intent = new Intent();
                        if(instanceDefaultInstance.isChecked()) {
                            // Ticking default turns single-instance mode on. The id for the viewer
                            // comes from re-reading the default that was just saved, not from the
                            // form.
                            app.setIsSingleInstance(true);
                            Instance defaultInstance = instanceHelper.getDefaultInstance();
                            intent.setClassName(this, InstanceViewerActivity.class.getName());
                            intent.putExtra("id", defaultInstance.getId().toString());
                        } else {
                            intent.setClassName(this, InstancesActivity.class.getName());
                        }
                        startActivity(intent);
                    }
                    // Both branches finish the editor, so pressing back does not return to the
                    // saved form.
                    finish();
                }

                break;
            case R.id.action_test:
                // Credentials are sent as Base64 of "username:password"; NO_WRAP keeps the value
                // on one line for the Authorization header. The API key field is not part of this
                // test.
                new UPWTestTask().execute(instanceUrl.getText().toString(), Base64.encodeToString(
                        (instanceUsername.getText() + ":" + instancePassword.getText()).getBytes(), Base64.NO_WRAP));
                break;
            case R.id.action_delete:
                /**
                 * Delete action from Actionbar
                 *
                 *  Ask for confirmation, then delete the item from the database
                 */
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Confirm Deletion")
                        .setMessage("Are you sure you wish to delete this instance?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes by the id captured in onCreate and closes the editor
                                // without opening another screen.
                                instanceHelper.deleteInstanceById(id);
                                finish();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();

                break;
            default:
                // Items not handled here go to the superclass, which reports whether it consumed
                // them.
                return super.onOptionsItemSelected(_item);
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crud_instance);

        // Grab the application
        app = (SABNZBDroidApplication) getApplication();
        // Defaults to false so that a save in create mode never takes the un-default branch.
        wasDefault = false;

        // Setup the elements on the page
        instanceName            = (EditText) findViewById(R.id.instanceName);
        instanceUrl             = (EditText) findViewById(R.id.instanceUrl);
        instanceUsername        = (EditText) findViewById(R.id.instanceUsername);
        instancePassword        = (EditText) findViewById(R.id.instancePassword);
        instanceApikey          = (EditText) findViewById(R.id.instanceApikey);
        instanceDefaultInstance = (CheckBox) findViewById(R.id.defaultInstance);
        instanceRefreshInterval = (Spinner)  findViewById(R.id.refreshInterval);

        /**
         * Enable the back function in the Actionbar
         */
        instanceHelper = new InstanceHelper(this);

        ActionBar actionBar = getSupportActionBar();
        // Up navigation is hidden when there is nowhere to go back to, that is, single-instance
        // mode without a default. onOptionsItemSelected applies the same test.
        if (app.getIsSingleInstance() && instanceHelper.getDefaultInstance() == null) {
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        } else {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        /**
         * Check if we're editing a current instance, check the bundle for information
         * pertaining to an instance. If the instance id field is show, then we're
         * editing. Otherwise it is a create.
         */
        Bundle bundle = getIntent().getExtras();
        // The assignment inside the condition sets id only when the extras carry it. Any other
        // launch leaves id null and the form empty for a create.
        if (bundle != null && (id = bundle.getString("id")) != null) {
            final Instance instance = instanceHelper.getInstanceById(id);
            setTitle(instance.getName());
            instanceName.setText(instance.getName());
            instanceUrl.setText(instance.getUrl());
            instanceUsername.setText(instance.getUsername());
            instancePassword.setText(instance.getPassword());
            instanceApikey.setText(instance.getApikey());
            if (instance.getRefreshInterval() != null) {
                Log.d(TAG, "Refresh Interval is: "+ instance.getRefreshInterval());
                for(int i=0; i< TIMES.length; i++) {
                    // TIMES[i] is unboxed against the int, so values are compared rather than
                    // references. A stored value that is not in TIMES leaves the spinner at its
                    // initial position.
                    if(TIMES[i] == (int) instance.getRefreshInterval()) {
                        Log.d(TAG, "Times is "+ TIMES[i]);
                        instanceRefreshInterval.setSelection(i);
                        break;
                    }
                }
            } else {
                // A missing interval selects the first entry, 2.
                instanceRefreshInterval.setSelection(0);
            }

            if (instance.getDefaultInstance()) {
                instanceDefaultInstance.setChecked(instance.getDefaultInstance());
                wasDefault = true;
            } else {
                instanceDefaultInstance.setChecked(false);
                wasDefault = false;
            }
        }

        /**
         * Check if the user is premium or not, and set the permissions
         * on the default instance button accordingly.
         *
         * This is more for UX to indicate they can use this feature if they were to buy premium
         */
        if (!app.getIsPremium()) {
            instanceDefaultInstance.setVisibility(View.GONE);
            TextView label = (TextView) findViewById(R.id.defaultInstanceLabel);
            label.setVisibility(View.GONE);
            // For non-premium users the checkbox is hidden but ticked. Every save then marks the
            // instance as default and redirects to the viewer with single-instance mode on.
            instanceDefaultInstance.setChecked(true);
        }

    }

    /**
     * Async task that tests an instance by fetching its configuration page
     */
    private class UPWTestTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                // Loads the config/general page under the given base URL with Basic auth. Reaching
                // the end of this try without an exception is what counts as success.
                Document doc = Jsoup.connect(params[0] + "/config/general").header("Authorization", "Basic " + params[1]).get();
                Elements apiKeyEl = doc.select("#apikey");
                apiKeyEl.first();

                message = "Successfully tested SABNZBD+ instance.";
            } catch (SocketTimeoutException ste) {
                // SocketTimeoutException and HttpStatusException are IOException subtypes, so they
                // must be caught before the generic IOException below to keep their specific
                // messages.
                message = "Could not connect to server, check the URL and try again";
            } catch (HttpStatusException hse) {
                // A 401 means the server rejected the credentials; every other HTTP error status
                // is treated as a wrong URL.
                if (hse.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    message = "It appears your HTTP credentials were incorrect, try again";
                } else {
                    message = "Are you sure you have the URL right? Go try it in a browser, I don't think you actually do.";
                }
            } catch (IllegalArgumentException iae) {
                // Jsoup raises IllegalArgumentException for arguments it rejects, such as an
                // address it cannot parse as a URL.
                message = "I don't even know what you're doing anymore.";
            } catch (IOException e) {
                e.printStackTrace();
                message = "Could not connect to server, check the URL and try again";
            }

            // The toast is posted from here because doInBackground runs off the UI thread and
            // onPostExecute is not overridden; the message field carries the text across.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(CRUDInstanceActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });

            // The task result is unused, since the toast above has already reported the outcome.
            return null;
        }
    }
}
