/*
 * Lets the user pick which receiver channel drives the flight-mode switch, and writes that choice
 * into a Structs built from the current model's registers. onCreate builds one tappable row per
 * label in channelTexts. It then reads the stored flightModeSwitch and calls refreshScreen to mark
 * the matching row. A row tap clears every check mark, shows its own, and calls FMselect, which
 * maps the row to a channel number and passes the struct to the application's synchronizeStructs.
 * While resumed, the screen borrows the application's sync button and registers a handler that
 * drives a progress dialog; onPause detaches both, saves models and sends a save-flash command.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.Structs;
import org.brinodex.programmer.tutorials.TutorialFlightMode;

public class FlightModeChannelActivity extends AppCompatActivity {

    /**
     * Channel number held as unsigned 0-255: rows map as channel = row + 4, and 255 means
     * unassigned.
     */
    int currentSelectedChannel;
    LinearLayout flButtons;
    TextView tvFMChannel, tvGear, tvAux1, tvAux2, tvAux3, tvUnassigned,tvSetup;
    ImageView imCheck;
    private final String TAG = FlightModeActivity.class.getSimpleName();
    private AS3XManager as3XManager;
    public Model currentModel;
    private Structs registerStruct;
    private String[] channelTexts;
    private Handler handler;
    public ProgressDialog progressDialog;

    /**
     * One row layout per channel label, in the same order as channelTexts, so an index here is the
     * same row index used by FMselect and refreshScreen.
     */
    private List<RelativeLayout> layoutList
            = new ArrayList<RelativeLayout>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide title and action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }
        as3XManager = (AS3XManager) getApplication();
        currentModel = as3XManager.modelCache.getCurrentModel();


        // Product code 219 gets two extra rows (Aux4, Aux5), seven in all; other products get
        // five. In both lists the unassigned label is last, which FMselect and refreshScreen rely
        // on.
        if (currentModel.ProductCode == 219) {
            channelTexts = new String[]{getResources().getString(R.string.mix_names_gear),
                    getResources().getString(R.string.mix_names_aux1),
                    getResources().getString(R.string.mix_names_aux2),
                    getResources().getString(R.string.mix_names_aux3),
                    getResources().getString(R.string.mix_names_aux4),
                    getResources().getString(R.string.mix_names_aux5),
                    getResources().getString(R.string.activity_flightmode_unassigned)};
        }  else {
            channelTexts = new String[]{getResources().getString(R.string.mix_names_gear),
                    getResources().getString(R.string.mix_names_aux1),
                    getResources().getString(R.string.mix_names_aux2),
                    getResources().getString(R.string.mix_names_aux3),
                    getResources().getString(R.string.activity_flightmode_unassigned)};
        }


        setContentView(R.layout.activity_flight_mode_channel);

        flButtons = (LinearLayout) findViewById(R.id.flButtons);

        // Rows must exist before refreshScreen runs, since it indexes layoutList directly.
        for (int i = 0; i < channelTexts.length; i++) {
            flButtons.addView(getChannel(i));
        }

        // Builds a Structs from the byte form of the model's registers and identity; FMselect
        // edits this object and passes it to synchronizeStructs.
        registerStruct = new Structs(currentModel.registerStruct.regs.getAsByte(), currentModel.registerStruct.identity.getAsByte());
        // Masking with 255 reads the signed byte as 0-255, so a stored 0xFF comes back as 255
        // (unassigned) rather than -1.
        currentSelectedChannel = registerStruct.regs.system.flightModeSwitch & 255;

        refreshScreen();
        // Outside wizard mode the back and next buttons are hidden, because they only step through
        // the wizard.
        if (!((AS3XManager) getApplication()).wizardMode) {
            Button back = (Button) findViewById(R.id.back_button);
            Button next = (Button) findViewById(R.id.next_button);
            back.setVisibility(View.INVISIBLE);
            next.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Inflates the row for index rows, tags its layout with rows + 1 and appends it to layoutList.
     * The click listener captures this row's own check icon, so a tap can show just that icon.
     */
    private View getChannel(final int rows) {

        View view = this.getLayoutInflater().inflate(R.layout.flight_mode_channels_row, null);
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.row_relative_view);
        relativeLayout.setTag(rows + 1);
        layoutList.add(relativeLayout);

        final ImageView imCheck = (ImageView) relativeLayout.findViewById(R.id.imCheck);
        imCheck.setVisibility(View.GONE);

        TextView tvChannel = (TextView) relativeLayout.findViewById(R.id.tvChannel);
        tvChannel.setText(channelTexts[rows]);


        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hide every check first so exactly one row stays marked.
                checkVisibility();
                imCheck.setVisibility(View.VISIBLE);

                FMselect(rows);

            }
        });

        return view;

    }

    private void checkVisibility() {

        if (layoutList != null) {
            for (int i = 0; i < layoutList.size(); i++) {

                layoutList.get(i).findViewById(R.id.imCheck).setVisibility(View.GONE);
            }
        }


    }

    // Rows map to channels starting at 4; the last row means unassigned (255)
    public void FMselect(int rows) {
        // Example: row 0 (Gear) gives channel 4 and row 3 (Aux3) gives 7. On the five-row list,
        // row 4 is the unassigned row, so it stores 255 instead of 8.
        int channelSelected = rows + 4;
        if (rows == channelTexts.length - 1) {
            currentSelectedChannel = 255;
        } else {
            currentSelectedChannel = channelSelected;
        }
        // The byte cast keeps the low 8 bits, so 255 is stored as -1, which onCreate's mask turns
        // back into 255.
        registerStruct.regs.system.flightModeSwitch = (byte) currentSelectedChannel;
        ((AS3XManager) getApplication()).synchronizeStructs(registerStruct);
    }


    /**
     * Marks the row for currentSelectedChannel. Example: channel 6 gives index 2 (Aux2). Channel
     * 255, or any channel whose index falls outside 0..length-1 such as 3 or 20, marks the
     * unassigned row. It only shows a check and never hides one, so it relies on all checks being
     * hidden as getChannel leaves them.
     */
    public void refreshScreen() {
        int channelSelected = currentSelectedChannel - 4;
        if (currentSelectedChannel == 255) {
            layoutList.get(channelTexts.length - 1).findViewById(R.id.imCheck).setVisibility(View.VISIBLE);
        } else if (channelSelected > -1 && channelSelected < channelTexts.length) {
            layoutList.get(channelSelected).findViewById(R.id.imCheck).setVisibility(View.VISIBLE);
        } else {
            layoutList.get(channelTexts.length - 1).findViewById(R.id.imCheck).setVisibility(View.VISIBLE);
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        Utils.setOrientation(this);
        // Re-attach sync button to this view.
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.flight_mode_main_frame);
        // The sync button is a single view owned by the application and moved between screens; it
        // is added here and removed in onPause, because a view can have only one parent.
        Button syncButton = ((AS3XManager) getApplication()).getSyncButton();
        // In wizard mode the button's existing layout params get a top margin of 10 and a right
        // margin of 50.
        if (((AS3XManager) getApplication()).wizardMode) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) syncButton.getLayoutParams();
            params.setMargins(0, 10, 50, 0);
        }
        mainFrame.addView(syncButton);

        // Handles connection messages from the application. SHOW opens a progress dialog with a
        // maximum of 8, UPDATE advances it by one, and HIDE dismisses it if it is still showing.
        // The handler is registered here and removed in onPause, so it receives messages only
        // while this screen is resumed.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // Check if out of synch
                if (msg.what == AS3XManager.SHOW_CONNECTING_DIALOG) {
                    Toast.makeText(getApplicationContext(), "Receiver Out of Sync",
                            Toast.LENGTH_SHORT).show();
                    progressDialog = ProgressDialog.show(FlightModeChannelActivity.this, "", "Reading Receiver");
                    progressDialog.setMax(8);
                    progressDialog.setProgress(0);
                } else if (msg.what == AS3XManager.UPDATE_CONNECTING_DIALOG) {
                    progressDialog.setProgress(progressDialog.getProgress() + 1);
                } else if (msg.what == AS3XManager.HIDE_CONNECTING_DIALOG) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                // Call the base method
                super.handleMessage(msg);
            }
        };
        Log.v(TAG, "addHandler from " + TAG);
        ((AS3XManager) getApplication()).addHandler(handler);
    }

    @Override
    public void onPause() {
        // Undoes onResume: frees the sync button for the next screen, saves models, unregisters
        // this handler and then sends the save-flash command.
        super.onPause();

        // Detach the sync button from this view
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.flight_mode_main_frame);
        mainFrame.removeView(((AS3XManager) getApplication()).getSyncButton());

        // Save the models
        ((AS3XManager) getApplication()).saveModels();

        Log.v(TAG, "removeHandler from " + TAG);
        ((AS3XManager) getApplication()).removeHandler(handler);
        ((AS3XManager) getApplication()).sendSaveFlashCommand();
    }

    /**
     * Returns result code -1 (RESULT_OK) with result BACK and current "0" to the launching
     * activity, then closes this screen.
     */
    public void backButtonPressed(View v) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "BACK");
        returnIntent.putExtra("current", "" + 0);
        setResult(-1, returnIntent);
        finish();
    }

    /**
     * Same as backButtonPressed but reports NEXT, so the caller can advance the wizard.
     */
    public void nextButtonPressed(View v) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "NEXT");
        returnIntent.putExtra("current", "" + 0);

        setResult(-1, returnIntent);
        finish();
    }

    public void showTutorialView(View v) {
        Intent intent = new Intent(this, TutorialFlightMode.class);
        startActivity(intent);
    }

}
