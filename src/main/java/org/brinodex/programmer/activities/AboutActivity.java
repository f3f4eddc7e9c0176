/*
 * Screen that shows the receiver identity held in the current model, plus the app version and
 * serial number. On resume it attaches the shared sync button, copies the model's register and
 * identity bytes into a local Structs and fills the labels. It then registers a handler with
 * AS3XManager so refresh codes redraw the screen, and asks the receiver for its identity. On pause
 * the button and handler are removed again.
 */
package org.brinodex.programmer.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.Structs;

public class AboutActivity extends AppCompatActivity {

    private final String TAG = AboutActivity.class.getSimpleName();
    private AS3XManager as3XManager;
    private Structs registerStruct;
    private Model currentModel;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        as3XManager = ((AS3XManager) getApplication());
        // When a receiver is already connected, the message generator's isSerial flag is set
        // before the layout loads.
        if (((AS3XManager) getApplication()).messageGenerator.receiverIsConnected) {
            ((AS3XManager) getApplication()).messageGenerator.isSerial = true;
        }

        setContentView(R.layout.activity_about);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.about, menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Landscape is forced on the two device types Utils checks, portrait on all others.
        if (Utils.isIX20() || Utils.isIX12())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.about_main_frame);
        // The shared button can have only one parent, so it must be removed in onPause before
        // another screen adds it; addView on a view that already has a parent throws.
        mainFrame.addView(((AS3XManager) getApplication()).getSyncButton());

        registerStruct = null;

        currentModel = ((AS3XManager) getApplication()).modelCache.getCurrentModel();
        registerStruct = new Structs(currentModel.registerStruct.regs.getAsByte(),
                currentModel.registerStruct.identity.getAsByte());
        refreshScreen();
        // A new handler is made on each resume and registered after the first refresh, so it is
        // the top entry while this screen is visible.
        handler = new Handler() {


            public void handleMessage(Message msg) {

                if (msg.what == AS3XManager.UPDATE_UI_PARTIAL) {
                    refreshScreen();
                }

                if (msg.what == AS3XManager.UPDATE_UI_FULL) {
                    refreshScreen();
                }

                // On a link timeout, AS3XManager has already stopped the link; this only tells the
                // user to power cycle the receiver.
                if (msg.what == AS3XManager.FSK_SERVICE_TIMEOUT) {

                    new AlertDialog.Builder(AboutActivity.this)
                            .setMessage("Please power cycle the receiver.")
                            .setCancelable(false)
                            .setTitle("Receiver Communication Down")
                            .setPositiveButton(R.string.alert_transmitter_setup_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            return;
                                        }
                                    }).show();
                }

                super.handleMessage(msg);
            }
        };
        Log.v(TAG, "addHandler from " + TAG);
        ((AS3XManager) getApplication()).addHandler(handler);
        ((AS3XManager) getApplication()).messageGenerator.requestIdentityStruct();
    }


    @Override
    public void onPause() {
        super.onPause();
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.about_main_frame);
        mainFrame.removeView(((AS3XManager) getApplication()).getSyncButton());
        Log.v(TAG, "removeHandler from " + TAG);
        ((AS3XManager) getApplication()).removeHandler(handler);
    }

    /**
     * Rebuilds the struct from the model on every call, so labels show the latest bytes stored in
     * the model. Identity fields are cast to int before display, and only the first configMask
     * entry is shown.
     */
    public void refreshScreen() {
        registerStruct = new Structs(currentModel.registerStruct.regs.getAsByte(),
                currentModel.registerStruct.identity.getAsByte());
        TextView travel_activity_servo_name = (TextView) findViewById(R.id.travel_activity_servo_name);
        TextView firmwareLabel = (TextView) findViewById(R.id.about_version);
        TextView candidateLabel = (TextView) findViewById(R.id.about_candidate);
        TextView channelsLabel = (TextView) findViewById(R.id.about_channels);
        TextView surfacesLabel = (TextView) findViewById(R.id.about_sufaces);
        TextView mixesLabel = (TextView) findViewById(R.id.about_mixes);
        TextView maskLabel = (TextView) findViewById(R.id.about_mask);
        TextView modelLabel = (TextView) findViewById(R.id.about_model);
        TextView flightModesLabel = (TextView) findViewById(R.id.about_flightmodes);
        TextView appVersionLabel = (TextView) findViewById(R.id.about_appVersion);

        firmwareLabel.setText(((int) registerStruct.identity.fwVersion) + "");
        candidateLabel.setText(((int) registerStruct.identity.candidate) + "");
        channelsLabel.setText(((int) registerStruct.identity.numChannels) + "");
        surfacesLabel.setText(((int) registerStruct.identity.numSurfaces) + "");
        mixesLabel.setText(((int) registerStruct.identity.numMixes) + "");
        modelLabel.setText("");
        maskLabel.setText(((int) registerStruct.identity.configMask[0]) + "");
        flightModesLabel.setText(((int) registerStruct.identity.numFlightModes) + "");
        appVersionLabel.setText(((AS3XManager) getApplication()).APP_VERSION + "");
        // The serial appears only while a receiver is connected and the array exists; with no
        // receiver the label reads NA.
        if (as3XManager.messageGenerator.receiverIsConnected) {
            if (as3XManager.SerialNumber != null) {
                travel_activity_servo_name.setText(new String(as3XManager.SerialNumber));
            }
        } else {
            travel_activity_servo_name.setText("NA");
        }
    }
}
