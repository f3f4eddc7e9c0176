/*
 * Shows one row per model channel, each with a two-state switch, and keeps those switches in step
 * with the failsafe bit field of a working register set built from the application's current
 * model. onCreate builds the rows and the switch list, then refreshScreen reads each channel's bit
 * into its switch. When a switch changes, its SpektrumSwitchUpdater sets or clears that channel's
 * bit, passes the register set to the application's synchronizeStructs and redraws all switches.
 * onResume and onPause attach and detach the shared sync button and a message handler that drives
 * a "Reading Receiver" progress dialog, and onPause also saves models and sends the save-flash
 * command.
 */
package org.brinodex.programmer.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.SpektrumSwitch;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.Structs;
import org.brinodex.programmer.tutorials.TutorialFailsafe;

public class FailSafeActivity extends AppCompatActivity {
    private final String TAG = FailSafeActivity.class.getSimpleName();
    /**
     * Holds one switch per channel in channel order, so index i is the switch for channel i that
     * refreshScreen sets.
     */
    private ArrayList<SpektrumSwitch> switchArray;
    private Handler handler;
    public ProgressDialog progressDialog;
    /**
     * Working register set edited by the switches; built in onCreate and handed to
     * synchronizeStructs after each change.
     */
    private Structs registerStruct;
    private Model currentModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_fail_safe);
        FrameLayout tableLayout = (FrameLayout) findViewById(R.id.failsafe_switchtable);
        //clear the switchArray
        switchArray = new ArrayList<>();
        registerStruct = null;
        currentModel = ((AS3XManager) getApplication()).modelCache.getCurrentModel();
        // Builds the register set the switches edit from the getAsByte() forms of the current
        // model's regs and identity.
        registerStruct = new Structs(currentModel.registerStruct.regs.getAsByte(),
                currentModel.registerStruct.identity.getAsByte());


        //get important sizing information
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Pixels per dp keep their fraction, so a density of 1.5 gives 75 px for 50 dp.
        float pix_1dp = displayMetrics.density;
        // Row height of 50 dp; the trailing 0 * pix_1dp adds nothing, so rows are stacked exactly
        // 50 dp apart.
        int channelButtonHeight = (int) (50 * pix_1dp + 0 * pix_1dp);
        int offset;
        // Vertical align (offset in dp, converted to pixels below)
        if (currentModel.numberOfChannels % 2 != 0) // odd number of channels
        {
            // Portrait top offset in dp: with 7 channels it is 208 - 6*50/2 + 15 = 73, and with 9
            // channels 208 - 200 + 15 = 23, so each extra pair of channels moves the first row 50
            // dp higher.
            offset = (208 - ((currentModel.numberOfChannels - 1) * 50 / 2) + 15);
        } else // even number of channels
        {
            // With 6 channels this gives 182 - 4*50/2 + 15 = 97 dp; the division is exact because
            // (n - 2) is even here.
            offset = (182 - ((currentModel.numberOfChannels - 2) * 50 / 2) + 15);
        }
        // Converts the dp offset to pixels, e.g. 73 dp at density 2 becomes 146 px; the cast drops
        // any fraction.
        offset = (int) (offset * pix_1dp);
        int loopCounter = 0;
        for (int i = 0; i < currentModel.numberOfChannels; i++) {
            //build a channelSwitch for each model's channel
            FrameLayout buttonView = new FrameLayout(this);
            FrameLayout.LayoutParams buttonViewParams = new FrameLayout.LayoutParams((int) (250 * pix_1dp), channelButtonHeight);

            buttonViewParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

            // Landscape starts the rows at a fixed 15 px, not scaled by density, instead of the
            // computed offset; in both cases loopCounter, which equals i, puts each row one row
            // height below the previous one.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                buttonViewParams.setMargins((int) (5 * pix_1dp), channelButtonHeight * loopCounter + 15, 0, 0);
            else
                buttonViewParams.setMargins((int) (5 * pix_1dp), channelButtonHeight * loopCounter +offset, 0, 0);
            loopCounter++;
            buttonView.setBackgroundResource(R.drawable.table_head);
            buttonView.setLayoutParams(buttonViewParams);
            TextView label = new TextView(this);
            label.setText("PORT " + (i + 1));
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                label.setTextSize(18);
            else
                label.setTextSize(25);
            label.setGravity(Gravity.CENTER_VERTICAL);
            label.setTextColor(Color.WHITE);
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            labelParams.setMargins((int) (20 * pix_1dp), 0, 0, 0);
            label.setLayoutParams(labelParams);

            FrameLayout.LayoutParams switchParams = new FrameLayout.LayoutParams((int) (100 * pix_1dp), (int) (44 * pix_1dp));
            switchParams.gravity = Gravity.RIGHT;
            switchParams.setMargins(0, (int) (5 * pix_1dp), 0, (int) (10 * pix_1dp));//5dp top offset 10dp bottom offset
            // The channel index i given here identifies the switch; the updater takes the channel
            // from switchInfo[0] of the switch's notification.
            SpektrumSwitch failSafeSwitch = new SpektrumSwitch(true, switchParams, this, "PRESET", "HOLD", i);
            SpektrumSwitchUpdater switchUpdater = new SpektrumSwitchUpdater(failSafeSwitch);
            // Observing the switch is what turns a user toggle into a register change.
            failSafeSwitch.addObserver(switchUpdater);
            buttonView.addView(failSafeSwitch.switchView);
            buttonView.addView(label);
            tableLayout.addView(buttonView);
            // Added in channel order so switchArray.get(i) in refreshScreen returns this channel's
            // switch.
            switchArray.add(failSafeSwitch);
        }
        // Outside wizard mode the back and next buttons are made INVISIBLE, so they keep their
        // space in the layout but cannot be clicked.
        if (!((AS3XManager) getApplication()).wizardMode) {
            Button back = (Button) findViewById(R.id.back_button);
            Button next = (Button) findViewById(R.id.next_button);
            back.setVisibility(View.INVISIBLE);
            next.setVisibility(View.INVISIBLE);
        }
        // Sets every switch from the loaded failsafe bits before the screen is first shown.
        refreshScreen();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fail_safe, menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.setOrientation(this);
        //Add the syncButton to the main frame
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.failsafe_main_frame);
        // The sync button is one view shared through the application; it is added here and removed
        // in onPause, since a view can have only one parent at a time.
        Button syncButton = ((AS3XManager) getApplication()).getSyncButton();
        if (((AS3XManager) getApplication()).wizardMode) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) syncButton.getLayoutParams();
            // In wizard mode the shared button's existing layout params get margins of 10 px top
            // and 50 px right, in raw pixels.
            layoutParams.setMargins(0, 10, 50, 0);
        }
        mainFrame.addView(syncButton);
        // A new handler is made on every resume and registered with the application; its SHOW,
        // UPDATE and HIDE connecting messages drive the progress dialog, and onPause unregisters
        // it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == AS3XManager.SHOW_CONNECTING_DIALOG) {//OUT OF SYNC
                    Toast.makeText(getApplicationContext(), "Receiver Out of Sync", Toast.LENGTH_SHORT).show();
                    progressDialog = ProgressDialog.show(FailSafeActivity.this, "", "Reading Receiver");
                    // Progress counts up to 8, one step per UPDATE_CONNECTING_DIALOG message.
                    progressDialog.setMax(8);
                    progressDialog.setProgress(0);
                } else if (msg.what == AS3XManager.UPDATE_CONNECTING_DIALOG) {//Increment Progress
                    // Needs an earlier SHOW message to have created progressDialog.
                    progressDialog.setProgress(progressDialog.getProgress() + 1);
                } else if (msg.what == AS3XManager.HIDE_CONNECTING_DIALOG) {//Dismiss
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                super.handleMessage(msg);
            }
        };
        Log.v(TAG, "addHandler from " + TAG);
        ((AS3XManager) getApplication()).addHandler(handler);
    }

    @Override
    public void onPause() {
        // After detaching the shared sync button, saves models, unregisters the handler so no
        // dialog messages reach this paused screen, then sends the save-flash command.
        super.onPause();
        //remove the syncButton for when another activity is resumed.
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.failsafe_main_frame);
        Button syncButton = ((AS3XManager) getApplication()).getSyncButton();
        // Detaches the shared sync button so the next activity's onResume can add it to its own
        // frame.
        mainFrame.removeView(syncButton);
        ((AS3XManager) getApplication()).saveModels();//save current state to file
        //Remove the handler
        Log.v(TAG, "removeHandler from " + TAG);
        ((AS3XManager) getApplication()).removeHandler(handler);
        ((AS3XManager) getApplication()).sendSaveFlashCommand();
    }

    /**
     * Reads each channel's failsafe bit and sets the matching switch: channels 0-7 use
     * failsafe[0], 8-15 failsafe[1], 16 and up failsafe[2]. For channel 10 the bit is (failsafe[1]
     * & 0x04) >> 2. Needs switchArray to hold at least numberOfChannels switches, as onCreate
     * builds it.
     */
    public void refreshScreen() {
        for (int i = 0; i< currentModel.numberOfChannels; i++)
        {
            int value;
            if (i < 8)
                value = (registerStruct.regs.servo.failsafe[0] & (1 << (i))) >> (i ) & 1; //get the bit value of our channel[i]
            else if (i < 16)
                value = (registerStruct.regs.servo.failsafe[1] & (1 << (i -8))) >> (i - 8) & 1; //get the bit value of our channel[i]
            else
                value = (registerStruct.regs.servo.failsafe[2] & (1 << (i -16))) >> (i - 16) & 1; //get the bit value of our channel[i]
            SpektrumSwitch failSafeSwitch;
            failSafeSwitch = switchArray.get(i);
            // A 0 bit gives switch state true and a 1 bit gives false, matching the updater, which
            // clears the bit when the new state is true.
            failSafeSwitch.changeSwitchState(value != 1);
        }
    }

    /**
     * Sets RESULT_OK with extras result BACK and current "0", then finishes this activity.
     */
    public void backButtonPressed(View v){//Returns to previous screen
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "BACK");
        returnIntent.putExtra("current", "0");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Sets RESULT_OK with extras result NEXT and current "0", then finishes this activity.
     */
    public void nextButtonPressed(View v){//Goes to next screen
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "NEXT");
        returnIntent.putExtra("current", "0");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Opens the failsafe tutorial on top of this screen.
     */
    public void showTutorialView(View v){
        Intent intent = new Intent(this, TutorialFailsafe.class);
        startActivity(intent);
    }

    /**
     * Observer tied to one switch; turns a switch notification into a bit change in
     * registerStruct's failsafe bytes, then passes the set to synchronizeStructs and redraws.
     */
    private class SpektrumSwitchUpdater implements Observer {
        SpektrumSwitch spektrumSwitch;

        public SpektrumSwitchUpdater(SpektrumSwitch spektrumSwitch) {
            this.spektrumSwitch = spektrumSwitch;
        }

        @Override
        public void update(Observable observable, Object data) {
            // The notification data must be a Number array: index 0 holds the channel, index 1 is
            // nonzero when the new switch state is true.
            Number[] switchInfo = (Number[]) data;
            int spektrumSwitchNumber = switchInfo[0].intValue();
            boolean stateChange = switchInfo[1].intValue() != 0;

            //for use in finding what byte the channel is in
            int tempChannelNum = spektrumSwitchNumber;
            int regPpmIdx = 0; //the index of the failsafe register byte holding this channel

            // Splits the channel into a byte index and a bit: channel 10 becomes failsafe[1], bit
            // 2; channel 17 becomes failsafe[2], bit 1.
            if (tempChannelNum < 8)
                regPpmIdx = 0;
            else if (tempChannelNum < 16) {
                tempChannelNum -= 8; //8 channels in failsafe[0]
                regPpmIdx = 1;
            } else if (tempChannelNum < 21) {
                tempChannelNum -= 16; //16 channels in failsafe[0] and failsafe[1]
                regPpmIdx = 2;
            }

            if (stateChange) {
                //an 11111111 mask with the channel's bit cleared
                int tempFsafeMask = 0xFF;
                int tempFsafeMode = 1;
                // Clears only the channel's bit: for bit 2 the mask is 0xFF & ~0x04 = 0xFB, so a
                // byte of 0x0F becomes 0x0B.
                tempFsafeMask = tempFsafeMask & ~(tempFsafeMode << tempChannelNum);
                registerStruct.regs.servo.failsafe[regPpmIdx] &= tempFsafeMask;
            } else {
                //otherwise set the channel's bit to 1b
                int tempFsafeMask = 0x00;
                int tempFsafeMode = 1;
                // Sets only the channel's bit: for bit 2 the mask is 0x04, so 0x0B becomes 0x0F
                // again.
                tempFsafeMask = tempFsafeMask | (tempFsafeMode << tempChannelNum);
                registerStruct.regs.servo.failsafe[regPpmIdx] |= tempFsafeMask;
            }
            ((AS3XManager) getApplication()).synchronizeStructs(registerStruct);
            // Redraws every switch from the register bits, so the switches show the stored values.
            refreshScreen();
        }
    }
}
