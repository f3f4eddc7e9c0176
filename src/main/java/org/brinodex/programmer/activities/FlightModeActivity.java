/*
 * Lets the user pick which channel acts as the flight mode switch and marks the choice with a
 * check image beside a column of buttons. The choice lives in the system flightModeSwitch byte of
 * a working register set built from the application's current model. FMselect writes it, passes
 * the set to synchronizeStructs and calls refreshScreen, which moves the check mark to the
 * selected row. onResume and onPause attach and detach the shared sync button and a handler that
 * shows a "Reading Receiver" progress dialog, and onPause also saves models and sends the
 * save-flash command.
 */
package org.brinodex.programmer.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.Structs;
import org.brinodex.programmer.tutorials.TutorialFlightMode;

public class FlightModeActivity extends AppCompatActivity {
    private final String TAG = FlightModeActivity.class.getSimpleName();
    public Model currentModel;
    private Handler handler;
    public ProgressDialog progressDialog;
    private Structs registerStruct;
    //Flight mode channel, retrieved from the system register
    int currentSelectedChannel;
    TextView tvSetup;
    TextView tvFMChannel;
    TextView tvGear;
    TextView tvAux1;
    TextView tvAux2;
    TextView tvAux3;
    TextView tvUnassigned;
    ImageView imCheck;
    LinearLayout flButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_flight_mode);

        tvSetup = (TextView) findViewById(R.id.tvSetup);
        flButtons = (LinearLayout) findViewById(R.id.flButtons);
        // flButtons has height 0 until it is laid out, so the first refreshScreen waits for the
        // first layout pass; the listener then removes itself so later layout changes do not
        // reposition the check.
        flButtons.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                FlightModeActivity.this.refreshScreen();
                flButtons.removeOnLayoutChangeListener(this);
            }
        });

        tvFMChannel = (TextView) findViewById(R.id.tvFMChannel);
        tvGear = (TextView) findViewById(R.id.tvGear);
        tvAux1 = (TextView) findViewById(R.id.tvAux1);
        tvAux2 = (TextView) findViewById(R.id.tvAux2);
        tvAux3 = (TextView) findViewById(R.id.tvAux3);
        tvUnassigned = (TextView) findViewById(R.id.tvUnassigned);
        currentModel = ((AS3XManager) getApplication()).modelCache.getCurrentModel();
        imCheck = (ImageView) findViewById(R.id.imCheck);
        // Builds the working register set from the getAsByte() forms of the current model's regs
        // and identity.
        registerStruct = new Structs(currentModel.registerStruct.regs.getAsByte(),
                currentModel.registerStruct.identity.getAsByte());

        // Masks to 0..255 so a stored (byte)0xFF reads back as 255 rather than -1, matching the
        // unassigned test in refreshScreen.
        currentSelectedChannel = registerStruct.regs.system.flightModeSwitch & 0xFF;//Get the initial value

        if (!((AS3XManager) getApplication()).wizardMode) {
            Button back = (Button) findViewById(R.id.back_button);
            Button next = (Button) findViewById(R.id.next_button);
            back.setVisibility(View.INVISIBLE);
            next.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Click handler for the mode buttons; each view's tag must be a decimal string or parseInt
     * throws. Tag 5 selects unassigned (255); any other tag n selects channel n + 3, e.g. tag 1
     * gives 4. The check mark is shown if it is still invisible.
     */
    public void FMselect(View v) {
        if (imCheck.getVisibility() == View.INVISIBLE)
            imCheck.setVisibility(View.VISIBLE);
        int selectedMode = Integer.parseInt((String) v.getTag());
        int forwardMode = Integer.parseInt((String) v.getTag()) + 4 - 1;
        if (selectedMode != 5)
            currentSelectedChannel = forwardMode;
        else
            currentSelectedChannel = 0xFF;//255 is unassigned
        // Stored as a signed byte, so 255 becomes -1 and is read back with & 0xFF.
        registerStruct.regs.system.flightModeSwitch = (byte) currentSelectedChannel; //Set the value
        ((AS3XManager) getApplication()).synchronizeStructs(registerStruct);
        refreshScreen();
    }

    /**
     * Inverts FMselect's mapping to a row: channel 4 gives position 1 and 255 gives position 5.
     * The check's top margin is the button column's top margin plus one sixth of its height per
     * position plus height/34; for a 600 px column at position 1 that is topMargin + 100 + 17.
     * Before layout the height is 0 and the check sits at the column's top margin.
     */
    public void refreshScreen() {
        int position = 0;
        if (currentSelectedChannel == 0xFF)
            position = 5;
        else
            position = currentSelectedChannel + 1 - 4;
        //Get the height of the container object
        int heightContainer = flButtons.getHeight();
        Log.d("FM Select", Integer.toString(currentSelectedChannel));
        FrameLayout.LayoutParams FMTableParams = (FrameLayout.LayoutParams) flButtons.getLayoutParams();
        FrameLayout.LayoutParams checkParams = (FrameLayout.LayoutParams) imCheck.getLayoutParams();
        checkParams.setMargins(checkParams.leftMargin, (FMTableParams.topMargin) + ((heightContainer / 6) * position) + (heightContainer / 34), checkParams.rightMargin, checkParams.bottomMargin);
        imCheck.setLayoutParams(checkParams);
    }

    /**
     * Returns true without inflating anything, so the menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.setOrientation(this);
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.flight_mode_main_frame);
        Button syncButton = ((AS3XManager) getApplication()).getSyncButton();
        mainFrame.addView(syncButton);
        // A new handler is made on each resume and registered with the application; onPause
        // unregisters it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == AS3XManager.SHOW_CONNECTING_DIALOG) {//OUT OF SYNC
                    Toast.makeText(getApplicationContext(), "Receiver Out of Sync", Toast.LENGTH_SHORT).show();
                    // Dismisses any dialog from an earlier SHOW message before opening a new one,
                    // so repeated out-of-sync messages do not stack dialogs.
                    if (progressDialog != null) progressDialog.dismiss();
                    progressDialog = ProgressDialog.show(FlightModeActivity.this, "", "Reading Receiver");
                    // Progress counts up to 8, one step per UPDATE_CONNECTING_DIALOG message;
                    // those updates need an earlier SHOW to have created the dialog.
                    progressDialog.setMax(8);
                    progressDialog.setProgress(0);
                } else if (msg.what == AS3XManager.UPDATE_CONNECTING_DIALOG) {//Increment Progress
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
        // Detaches the shared sync button so another screen can add it, saves models, unregisters
        // the handler, then sends the save-flash command.
        super.onPause();
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.flight_mode_main_frame);
        Button syncButton = ((AS3XManager) getApplication()).getSyncButton();
        mainFrame.removeView(syncButton);
        ((AS3XManager) getApplication()).saveModels();//save current state to file

        Log.v(TAG, "removeHandler from " + TAG);
        ((AS3XManager) getApplication()).removeHandler(handler);
        ((AS3XManager) getApplication()).sendSaveFlashCommand();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that may still be showing so it does not outlive the activity's
        // window.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Sets RESULT_OK with extras result BACK and current "0", then finishes this activity.
     */
    public void backButtonPressed(View v) {//Returns to previous screen
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "BACK");
        returnIntent.putExtra("current", "0");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Sets RESULT_OK with extras result NEXT and current "0", then finishes this activity.
     */
    public void nextButtonPressed(View v) {//Goes to next screen
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "NEXT");
        returnIntent.putExtra("current", "0");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Opens the flight mode tutorial on top of this screen.
     */
    public void showTutorialView(View v) {
        Intent intent = new Intent(this, TutorialFlightMode.class);
        startActivity(intent);
    }


}
