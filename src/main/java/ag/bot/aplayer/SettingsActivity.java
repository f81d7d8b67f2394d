/*
 * Settings screen where the user enters two keys, tests them against the server and sees the
 * stored service data. onCreate fills both text fields from pref, wires the buttons and the debug
 * switch, then calls showInfo. doOK checks the keys and saves them with pref.setKeys before it
 * calls MyServer.ping. A good reply stores the returned content, url, param and client timestamp,
 * then refreshes showInfo so the labels show the new values. Confirming the "Connected" dialog
 * leaves the screen through onBackPressed.
 */
package ag.bot.aplayer;

import ag.bot.aplayer.tools.MyDialog;
import ag.bot.aplayer.tools.MyDownload;
import ag.bot.aplayer.tools.MyServer;
import ag.bot.aplayer.ui.MyActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

public class SettingsActivity extends MyActivity {
    /**
     * Created in onCreate, and the ping reply in doOK uses it, so it exists before any button can
     * be clicked.
     */
    protected MyDialog dialog;
    private EditText etAKey;

    private EditText etSKey;

    /**
     * Assigned in the constructor, so the inherited PERMISSIONS field holds this write-storage and
     * fine-location pair before any lifecycle method runs.
     */
    public SettingsActivity() {
        PERMISSIONS = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION"};
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        dialog = new MyDialog(this);
        etSKey = findViewById(R.id.et_skey);
        // Both fields start with the saved keys, so pressing OK without editing resends the stored
        // pair.
        etSKey.setText(pref.getSKey());
        etAKey = findViewById(R.id.et_akey);
        etAKey.setText(pref.getAKey());

        findViewById(R.id.b_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doOK();
            }
        });

        findViewById(R.id.b_settings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doSettings();
            }
        });

        findViewById(R.id.b_update).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doUpdate();
            }
        });


        // The switch is final so the listener can read it; each click writes its state straight to
        // pref, so the setting is kept without pressing OK.
        final Switch sDebug = findViewById(R.id.s_debug);
        sDebug.setChecked(pref.getDebugSwitch());
        sDebug.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                pref.setDebugSwitch(sDebug.isChecked());
            }
        });

        findViewById(R.id.b_ble).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

            }
        });

        showInfo();
    }

    /**
     * Logs, then finishes the activity; the confirm dialog in doOK also exits through here.
     */
    public void onBackPressed() {
        w("onBackPressed: ");
        finish();
    }

    /**
     * Both fields need at least three non-space characters, and the Shop ID is checked first. For
     * example "ab " trims to length 2 and is rejected, while " abc" passes. The keys that get
     * saved are the untrimmed text.
     */
    private void doOK() {
        String skey = etSKey.getText().toString();
        String akey = etAKey.getText().toString();
        if (skey.trim().length() < 3) {
            toast("Enter a Shop ID");
            return;
        }
        if (akey.trim().length() < 3) {
            toast("Enter an App ID");
            return;
        }
        toast("Connecting ..");
        // The keys are stored before the ping, so they stay saved even when the ping fails.
        pref.setKeys(skey, akey);
        MyServer.ping(new MyServer.PingHandler() {
            // A non-null error means failure. An empty url also counts as failure, and neither case
            // touches the stored service data.
            public void run(String error, String shop, String content, String url, String param, long tsClient) {
                if (error != null) {
                    toast(error);
                    return;
                }
                if (url.length() == 0) {
                    toast("Could not find app url");
                    return;
                }
                w("ping: " + shop + " " + url + " " + param);
                // Only a reply that passed both checks gets here, and the labels are refreshed
                // from pref right after storing.
                pref.setServiceData(content, url, param, tsClient);
                showInfo();
                dialog.confirm("Connected: " + shop, new MyDialog.Event() {
                    @Override
                    public void onOK(String editText) {
                        onBackPressed();
                    }
                });
            }
        });
    }

    private void doSettings() {
        device.startSettings();
    }

    private void doUpdate() {
        toast("Update app");

        MyDownload.downloadInstallArisApk(this);
    }

    /**
     * Every label is read from pref, so it shows whatever was last stored; the version label uses
     * the build's version code.
     */
    private void showInfo() {
        ((TextView) findViewById(R.id.t_version)).setText("Version: " + BuildConfig.VERSION_CODE);
        ((TextView) findViewById(R.id.t_content)).setText("Content: " + pref.getContent());
        ((TextView) findViewById(R.id.t_url)).setText("Url: " + pref.getUrl());
        ((TextView) findViewById(R.id.t_param)).setText("Param: " + pref.getParam());
        ((TextView) findViewById(R.id.t_tdif)).setText("Time dif: " + pref.getTdif());
        ((TextView) findViewById(R.id.t_clicks)).setText("Clicks: " + pref.getClicks());
        ((TextView) findViewById(R.id.t_error)).setText("Errors: " + pref.getError());
    }

}
