/*
 * Screen for editing per-surface servo settings of the current model. It draws one button per
 * servo at that servo's position on an airplane picture. Tapping a selectable button opens a panel
 * with reverse switches, a subtrim readout and a travel readout. Edits go into a working Structs
 * built from the model's register bytes, and each change is pushed through the application's
 * synchronizeStructs. The selection lives in surfaceValue and selectedServoIndex: surfaceSelected
 * sets them, and refreshScreen, the subtrim handlers and the switch observer read them. Elevon
 * wings (wingType 7) and V-tails (tailType 4) use a second panel with two reverse switches, whose
 * states come from the reverse bit and the surface's associated axis.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.SpektrumSwitch;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.Servos;
import org.brinodex.programmer.models.Structs;
import org.brinodex.programmer.tutorials.TutorialSurfaceSetup;

/**
 * Activity holding the working registers and the current selection. Its public methods that take a
 * single View match the signature Android uses for click handlers.
 */
public class SurfaceSetup extends AppCompatActivity {


    private final String TAG = SurfaceSetup.class.getSimpleName();
    /**
     * A new handler is created in each onResume and registered with the application, and onPause
     * unregisters that same instance.
     */
    private Handler handler;
    /**
     * Working register set for this screen. It is rebuilt from the model's register bytes in
     * onCreate and again in every onResume, so it reflects the model each time the screen comes to
     * the foreground. All edits write into it before synchronizeStructs is called.
     */
    private Structs registerStruct;
    public Model currentModel;
    /**
     * Only a SHOW_CONNECTING_DIALOG message assigns this; the update and hide messages use it
     * afterwards.
     */
    public ProgressDialog progressDialog;
    /**
     * reverseSwitch sits on the plain panel; the aileron and elevator switches sit together on the
     * elevon panel.
     */
    private SpektrumSwitch reverseSwitch;
    private SpektrumSwitch reverseSwitchAileron;
    private SpektrumSwitch reverseSwitchElevator;
    /**
     * Only createSurfaceSubMenu assigns this field; onCreate and the panel methods use local
     * variables of the same name instead.
     */
    public FrameLayout modifyValuesHolder;

    /**
     * Each SpektrumSwitch is given one of these tags, and it comes back as the first element of
     * the observer's Number[] argument. This lets one observer tell which switch changed.
     */
    private static final int REVERSE_TAG = 100;
    private static final int REVERSE_AILERON_TAG = 101;
    private static final int REVERSE_ELEVATOR_TAG = 102;

    /**
     * Index into regs.surface for the surface being edited. For V-tail servos, surfaceSelected
     * shifts it by one from the servo's own surface value.
     */
    private int surfaceValue;
    /**
     * Subtrim in display units, clamped to -250..250, kept in register sign (before any reverse
     * flip). The registers hold this value times -3.
     */
    private int subtrim;
    /**
     * Index into currentModel.servoArray. It stays 0 until a surface is tapped, so the first
     * refreshScreen in onResume shows servo 0 and surface 0 and needs a non-empty servo array.
     */
    private int selectedServoIndex;
    /**
     * When true, hideSurfaceMenu closes only the subtrim view, and refreshScreen also repositions
     * the seek bar.
     */
    private boolean showingSubtrimView;
    /**
     * Reassigned in onCreate. The first instance observes both elevon-panel switches, the second
     * only the plain switch. Both read registerStruct and surfaceValue at the moment a switch
     * fires.
     */
    private SpektrumSwitchUpdater switchUpdater;

    /**
     * Builds the screen once: servo buttons, the plane, tail and rudder pictures, the three
     * reverse switches and the subtrim seek bar. Register values are filled in later by onResume
     * through refreshScreen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ******* hide the title bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_surface_setup);

        FrameLayout frame = (FrameLayout) findViewById(R.id.surface_setup_main_frame);
        // Every cast of getApplication() to AS3XManager assumes the activity runs under that
        // application class.
        currentModel = ((AS3XManager) getApplication()).modelCache.getCurrentModel();
        // A separate Structs built from the byte forms of the model's registers and identity. The
        // controls on this screen edit this object.
        registerStruct = new Structs(currentModel.registerStruct.regs.getAsByte(), currentModel.registerStruct.identity.getAsByte());
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float Xdpi = dm.xdpi;
        float Ydpi = dm.ydpi;

        // Fallback 80x80 px rudder positions. They are replaced by the LayoutParams of the servos
        // named R. RUDDER and L. RUDDER when those servos map to a selectable surface.
        FrameLayout.LayoutParams rightRudder = new FrameLayout.LayoutParams(80, 80);
        FrameLayout.LayoutParams leftRudder = new FrameLayout.LayoutParams(80, 80);
        // createServos lays out servo positions for this screen size. The loop below reuses each
        // servo's positionInAirplane object directly as its button's LayoutParams.
        currentModel.createServos(dm.heightPixels, dm.widthPixels);
        int times = currentModel.servoArray.size();

        // One button per servo, in servoArray order. Only outputs whose surface code (low six
        // bits) is 32..39 become clickable; the rest get the non-surface drawable.
        for (int i = 0; i < times; i++) {
            Servos servo = currentModel.servoArray.get(i);
            Button button = new Button(this);

            // Outputs mapped to surfaces 32..39 get a selectable button
            if ((registerStruct.regs.servo.outputSurface2servo[servo.channelOuput] & 63) >= 32 && (registerStruct.regs.servo.outputSurface2servo[servo.channelOuput] & 63) <= 39) {
                // The rudder servos' params are kept so the rudder images can be placed next to
                // them after the loop.
                if (servo.name.equals("R. RUDDER"))
                    rightRudder = servo.positionInAirplane;
                if (servo.name.equals("L. RUDDER"))
                    leftRudder = servo.positionInAirplane;
                if (servo.name.equals("L. V-Tail")) {
                    button.setBackgroundResource(R.drawable.vtail_right);
                } else if (servo.name.equals("R. V-Tail")) {
                    button.setBackgroundResource(R.drawable.vtail_left);
                } else {
                    Log.v(TAG, "servo.name " + servo.name);
                    Log.v(TAG, "servo.positionInAirplane.height " + servo.positionInAirplane.height);
                    Log.v(TAG, "servo.positionInAirplane.width " + servo.positionInAirplane.width);
                    Log.v(TAG, "servo.buttonTag " + servo.buttonTag);
                    Log.v(TAG, "servo.surface " + servo.surface);
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        button.setBackgroundResource(R.drawable.surface_setup_servo_small);
                    else
                        button.setBackgroundResource(R.drawable.surface_setup_servo_small);
                }
                // surfaceSelected finds the servo again from the button's tag, so the listener
                // needs no captured index.
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        surfaceSelected(v);
                    }
                });
            } else
                button.setBackgroundResource(R.drawable.servo_off_nonsurface);
            // Text is cleared so only the drawable shows.
            button.setText("");

            // buttonTag is the key surfaceSelected matches on. If two servos share a tag, the
            // first one in servoArray is always the one selected.
            button.setTag(servo.buttonTag);
            button.setLayoutParams(servo.positionInAirplane);
            frame.addView(button);
        }
        // Swapping to elevon mode

        ImageView tailImage = (ImageView) findViewById(R.id.surface_tail_image);

        // Elevon wings swap in a wing picture without separate servos and hide the tail picture.
        if (currentModel.wingType == 7) {
            ImageView planeImage = (ImageView) findViewById(R.id.surface_plane_image);
            planeImage.setImageResource(R.drawable.wing_elevon_noservos);
            tailImage.setVisibility(View.INVISIBLE);
        }
        // This local shadows the field. The two elevon-panel switches go into this holder.
        FrameLayout modifyValuesHolder = (FrameLayout) findViewById(R.id.surface_edit_values_holder_elevon);

        // An 80x44 dp box converted with the density factor, e.g. 160x88 px at density 2.0.
        // Margins differ by orientation.
        FrameLayout.LayoutParams switchParams3 = new FrameLayout.LayoutParams((int) (80 * dm.density), (int) (44 * dm.density));
        switchParams3.gravity = Gravity.CENTER_HORIZONTAL;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            switchParams3.setMargins((int) (80 * dm.density), (int) (65 * dm.density), 0, 0);
        else
            switchParams3.setMargins((int) (68 * dm.density), (int) (210 * dm.density), 0, 0);

        // The aileron switch starts off and the elevator switch starts on. refreshScreen later
        // sets both from the registers.
        reverseSwitchAileron = new SpektrumSwitch(false, switchParams3, this, "NOR", "REV", REVERSE_AILERON_TAG);
        // One updater serves both elevon switches and tells them apart by tag.
        switchUpdater = new SpektrumSwitchUpdater(reverseSwitchAileron);
        reverseSwitchAileron.addObserver(switchUpdater);
        modifyValuesHolder.addView(reverseSwitchAileron.switchView);

        FrameLayout.LayoutParams switchParams2 = new FrameLayout.LayoutParams((int) (80 * dm.density), (int) (44 * dm.density));
        switchParams2.gravity = Gravity.CENTER_HORIZONTAL;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            switchParams2.setMargins((int) (80 * dm.density), (int) (103 * dm.density), 0, 0);
        else
            switchParams2.setMargins((int) (68 * dm.density), (int) (260 * dm.density), 0, 0);
        reverseSwitchElevator = new SpektrumSwitch(true, switchParams2, this, "NOR", "REV", REVERSE_ELEVATOR_TAG);
        reverseSwitchElevator.addObserver(switchUpdater);
        modifyValuesHolder.addView(reverseSwitchElevator.switchView);

        // The holder now points at the plain panel, which carries a single reverse switch.
        modifyValuesHolder = (FrameLayout) findViewById(R.id.surface_edit_values_holder);

        FrameLayout.LayoutParams switchParams1 = new FrameLayout.LayoutParams((int) (80 * dm.density), (int) (44 * dm.density));
        switchParams1.gravity = Gravity.CENTER_HORIZONTAL;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            switchParams1.setMargins((int) (70 * dm.density), (int) (65 * dm.density), 0, 0);
        else
            switchParams1.setMargins((int) (68 * dm.density), (int) (210 * dm.density), 0, 0);
        reverseSwitch = new SpektrumSwitch(true, switchParams1, this, "NOR", "REV", REVERSE_TAG);
        // The field now refers to a new updater for the plain switch. The elevon switches keep the
        // earlier instance through addObserver.
        switchUpdater = new SpektrumSwitchUpdater(reverseSwitch);
        reverseSwitch.addObserver(switchUpdater);
        modifyValuesHolder.addView(reverseSwitch.switchView);

        ImageView leftRudderImage = (ImageView) findViewById(R.id.surface_left_rudder_image);
        ImageView rightRudderImage = (ImageView) findViewById(R.id.surface_right_rudder_image);

        // Works out to about 78% of the screen height in pixels, e.g. about 1497 for 1920 px. The
        // rudder images are sized from it.
        int scaledHeight = (int) (565 * (((float) dm.heightPixels * 0.78) / 565));
        int scaledWidth = (int) (350 * ((Xdpi * 0.98) / 350));


        // Portrait uses 0.4 of the horizontal dpi by 16% of scaledHeight. Landscape uses 0.24 of
        // the vertical dpi by 17%, or 0.54 and 27% when the density is exactly 2.0.
        FrameLayout.LayoutParams tempR = new FrameLayout.LayoutParams((int) (Xdpi * 0.4), (int) (scaledHeight * 0.16));
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tempR = new FrameLayout.LayoutParams((int) (Ydpi * 0.24), (int) ((scaledHeight * 0.17)));
            tempR.setMargins((int) (rightRudder.leftMargin * 1.0), (int) ((rightRudder.topMargin * 0.95)), rightRudder.rightMargin, rightRudder.bottomMargin);
            if (dm.density == 2.0) {
                tempR.width = (int) (dm.ydpi * 0.54);
                tempR.height = (int) ((scaledHeight * 0.27));
                tempR.setMargins((int) (rightRudder.leftMargin * 1.0), (int) ((rightRudder.topMargin * 0.95)), rightRudder.rightMargin, rightRudder.bottomMargin);
            }
        } else
            tempR.setMargins((int) (rightRudder.leftMargin * 1.0), (int) ((rightRudder.topMargin * 0.95)), rightRudder.rightMargin, rightRudder.bottomMargin);
        // Margins follow the right rudder servo: the same left margin and 95% of its top margin,
        // e.g. a top of 200 px becomes 190.
        rightRudderImage.setLayoutParams(tempR);
        // The left rudder image is shown only for tail types 2, 3 and 7. Tail types 4 and 5 also
        // hide the right one.
        leftRudderImage.setVisibility(View.INVISIBLE);
        if (currentModel.tailType == 5 || currentModel.tailType == 4) {
            rightRudderImage.setVisibility(View.INVISIBLE);
        }
        if (currentModel.tailType == 2 || currentModel.tailType == 3 || currentModel.tailType == 7) {
            // The left image uses the same sizes as the right, but its left margin is scaled down:
            // 0.65 of the servo's in landscape, 0.45 in portrait.
            FrameLayout.LayoutParams tempL = new FrameLayout.LayoutParams((int) (Xdpi * 0.4), (int) (scaledHeight * 0.16));
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                tempL = new FrameLayout.LayoutParams((int) (Ydpi * 0.24), (int) ((scaledHeight * 0.17)));
                tempL.setMargins((int) (leftRudder.leftMargin * 0.65), (int) ((leftRudder.topMargin * 0.95)), leftRudder.rightMargin, leftRudder.bottomMargin);
                if (dm.density == 2.0) {
                    tempL.width = (int) (dm.ydpi * 0.54);
                    tempL.height = (int) ((scaledHeight * 0.27));
                    tempL.setMargins((int) (leftRudder.leftMargin * 0.65), (int) ((leftRudder.topMargin * 0.95)), leftRudder.rightMargin, leftRudder.bottomMargin);
                }
            } else
                tempL.setMargins((int) (leftRudder.leftMargin * 0.45), (int) ((leftRudder.topMargin * 0.95)), leftRudder.rightMargin, leftRudder.bottomMargin);
            leftRudderImage.setLayoutParams(tempL);
            leftRudderImage.setVisibility(View.VISIBLE);
        }
        // tailType 4 shows the V-tail picture in place of the default tail.
        if (currentModel.tailType == 4) {
            tailImage.setImageResource(R.drawable.planeimage_vtail);
        }


        SeekBar sb1 = (SeekBar) findViewById(R.id.seekBar1);
        // The range 0..500 maps to subtrim -250..250, with 250 as the centre.
        sb1.setMax(500);
        sb1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                           // Same write as onProgressChanged, run once more when
                                           // the finger lifts, after ack-less mode is stopped. It
                                           // passes true so the bar is repositioned from the
                                           // stored value.
                                           @Override
                                           public void onStopTrackingTouch(SeekBar seekBar) {
                                               ((AS3XManager) getApplication()).messageGenerator.stopAcklessMode();
                                               subtrim = seekBar.getProgress();
                                               subtrim -= 250;
                                               // Example: progress 300 gives 50, and times -3 gives
                                               // -150 (0xFFFFFF6A). The low byte 0x6A goes to
                                               // subTrimL, and (-150 >> 8) & 7 = 7 goes into bits
                                               // 0-2 of subTrimH.
                                               subtrim = subtrim * -3;
                                               registerStruct.regs.surface[surfaceValue].subTrimL = (byte) (subtrim & 0xff);
                                               // Masking with 128 keeps only bit 7, the reverse
                                               // flag, and zeroes the old subtrim bits before the
                                               // new high bits are ORed in.
                                               registerStruct.regs.surface[surfaceValue].subTrimH &= 128;
                                               registerStruct.regs.surface[surfaceValue].subTrimH |= (subtrim >> 8) & 7;
                                               // Dividing by -3 returns exactly the display value,
                                               // since it was just multiplied by -3.
                                               subtrim = subtrim / -3;
                                               applyNewSubtrimToView(true);
                                               ((AS3XManager) getApplication()).synchronizeStructs(registerStruct);
                                           }

                                           @Override
                                           public void onStartTrackingTouch(SeekBar seekBar) {
                                           }

                                           @Override
                                           public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                               // Dragging updates the registers and sends them on
                                               // every step without moving the bar itself. The bar
                                               // is only repositioned when the touch ends. A bar
                                               // set from code already shows the stored value.
                                               if (!fromUser)
                                                   return;
                                               // Same 11-bit encoding as onStopTrackingTouch. The
                                               // largest magnitude, 250 times 3 = 750, fits the
                                               // signed range -1024..1023.
                                               subtrim = progress;
                                               subtrim -= 250;
                                               subtrim = subtrim * -3;
                                               registerStruct.regs.surface[surfaceValue].subTrimL = (byte) (subtrim & 0xff);
                                               registerStruct.regs.surface[surfaceValue].subTrimH &= 128;
                                               registerStruct.regs.surface[surfaceValue].subTrimH |= (subtrim >> 8) & 7;
                                               subtrim = subtrim / -3;
                                               // false leaves the bar alone while the finger is
                                               // still on it.
                                               applyNewSubtrimToView(false);
                                               ((AS3XManager) getApplication()).synchronizeStructs(registerStruct);
                                           }
                                       }
        );
        // The back and next buttons are only visible in wizard mode.
        if (((AS3XManager) getApplication()).wizardMode) {
        } else {
            Button back = (Button) findViewById(R.id.back_button);
            Button next = (Button) findViewById(R.id.next_button);
            back.setVisibility(View.INVISIBLE);
            next.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Runs each time the screen comes forward. It reattaches the application's shared sync button,
     * rebuilds registerStruct from the current model, redraws the panel and registers a fresh
     * handler for receiver sync messages.
     */
    @Override
    public void onResume() {
        super.onResume();
        Utils.setOrientation(this);
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.surface_setup_main_frame_layout);
        // The sync button is a single view owned by the application. A view can have only one
        // parent, so onPause must remove it before another screen adds it.
        Button syncButton = ((AS3XManager) getApplication()).getSyncButton();
        if (((AS3XManager) getApplication()).wizardMode) {
            ((FrameLayout.LayoutParams) syncButton.getLayoutParams()).setMargins(0, 10, 50, 0);
        }
        mainFrame.addView(syncButton);
        registerStruct = null;
        currentModel = ((AS3XManager) getApplication()).modelCache.getCurrentModel();
        registerStruct = new Structs(currentModel.registerStruct.regs.getAsByte(), currentModel.registerStruct.identity.getAsByte());
        // refreshScreen needs the rebuilt registerStruct, because it reads the selected surface's
        // registers and sets the switches from them.
        refreshScreen();
        // A Handler built without a Looper binds to the creating thread, here the main thread, so
        // the dialog calls run on the UI thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // SHOW opens a progress dialog with a maximum of 8, each UPDATE adds one step, and
                // HIDE dismisses it if it is still showing. UPDATE and HIDE rely on an earlier
                // SHOW, because only SHOW assigns progressDialog.
                if (msg.what == AS3XManager.SHOW_CONNECTING_DIALOG) {
                    Toast.makeText(getApplicationContext(), "Receiver Out of Sync", Toast.LENGTH_SHORT).show();
                    progressDialog = ProgressDialog.show(SurfaceSetup.this, "", "Reading Receiver");
                    progressDialog.setMax(8);
                    progressDialog.setProgress(0);
                } else if (msg.what == AS3XManager.UPDATE_CONNECTING_DIALOG) {
                    progressDialog.setProgress(progressDialog.getProgress() + 1);
                } else if (msg.what == AS3XManager.HIDE_CONNECTING_DIALOG) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
                super.handleMessage(msg);
            }
        };
        Log.v(TAG, "addHandler from " + TAG);
        ((AS3XManager) getApplication()).addHandler(handler);
    }

    /**
     * Reverses the attachments made in onResume and persists state.
     */
    @Override
    public void onPause() {
        super.onPause();
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.surface_setup_main_frame_layout);
        mainFrame.removeView(((AS3XManager) getApplication()).getSyncButton());
        ((AS3XManager) getApplication()).saveModels();
        Log.v(TAG, "removeHandler from " + TAG);
        ((AS3XManager) getApplication()).removeHandler(handler);
        ((AS3XManager) getApplication()).sendSaveFlashCommand();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.surface_setup, menu);
        return true;
    }

    /**
     * Steps subtrim down by one unit, stopping at -250, and writes it with the seek bar's times -3
     * encoding. subtrim is in register sign here, so with the reverse bit set the shown number
     * moves the other way. Example: 10 becomes 9, stored as -27, low byte 0xE5 and high bits 7.
     */
    public void minusSubtrim(View v) {
        if (subtrim > -250)
            subtrim -= 1;
        subtrim = subtrim * -3;
        registerStruct.regs.surface[surfaceValue].subTrimL = (byte) (subtrim & 255);
        registerStruct.regs.surface[surfaceValue].subTrimH &= 128;
        registerStruct.regs.surface[surfaceValue].subTrimH |= ((subtrim >> 8) & 7);

        subtrim = subtrim / -3;
        applyNewSubtrimToView(true);
        ((AS3XManager) getApplication()).synchronizeStructs(registerStruct);

    }

    /**
     * Mirror of minusSubtrim, capped at 250. Example: 249 becomes 250, stored as -750, with low
     * byte 0x12 and high bits 5.
     */
    public void plusSubtrim(View v) {
        if (subtrim < 250)
            subtrim += 1;
        subtrim = subtrim * -3;
        registerStruct.regs.surface[surfaceValue].subTrimL = (byte) (subtrim & 255);
        registerStruct.regs.surface[surfaceValue].subTrimH &= 128;
        registerStruct.regs.surface[surfaceValue].subTrimH |= ((subtrim >> 8) & 7);

        subtrim = subtrim / -3;

        applyNewSubtrimToView(true);
        ((AS3XManager) getApplication()).synchronizeStructs(registerStruct);
    }

    /**
     * Method to update the values of the surface
     *
     * @param refreshProgress update the progressBar to the new subtrim
     */
    void applyNewSubtrimToView(boolean refreshProgress) {


        FrameLayout modifyValuesHolder;
        if (currentModel.wingType == 7 && (currentModel.servoArray.get(selectedServoIndex).buttonTag == 22
                || currentModel.servoArray.get(selectedServoIndex).buttonTag == 23)) {
            modifyValuesHolder = (FrameLayout) findViewById(R.id.surface_edit_values_holder_elevon);
        } else if (currentModel.tailType == 4 && (currentModel.servoArray.get(selectedServoIndex).buttonTag == 26 || currentModel.servoArray.get(selectedServoIndex).buttonTag == 27)) {
            modifyValuesHolder = (FrameLayout) findViewById(R.id.surface_edit_values_holder_elevon);
        } else
            modifyValuesHolder = (FrameLayout) findViewById(R.id.surface_edit_values_holder);

        // The reverse bit flips the sign only for display. The value is negated, clamped to ±250
        // and labelled, then negated back so the field stays in register sign.
        TextView subTrimValueLabel = (TextView) findViewById(R.id.surface_setup_subtrim_change_label);
        SeekBar sb1 = (SeekBar) findViewById(R.id.seekBar1);
        if ((registerStruct.regs.surface[surfaceValue].subTrimH & 128) != 0)
            subtrim *= -1;
        // Tags 26 and 27 label positive values U and negative D; all other servos use R and L.
        // Example: -40 with the reverse bit set shows as 40 R.
        if (subtrim > 250) {
            subtrim = 250;
            if (currentModel.servoArray.get(selectedServoIndex).buttonTag == 26 || currentModel.servoArray.get(selectedServoIndex).buttonTag == 27)
                subTrimValueLabel.setText(Math.abs(subtrim) + " U");
            else
                subTrimValueLabel.setText(Math.abs(subtrim) + " R");
        } else if (subtrim > 0) {
            if (currentModel.servoArray.get(selectedServoIndex).buttonTag == 26 || currentModel.servoArray.get(selectedServoIndex).buttonTag == 27)
                subTrimValueLabel.setText(Math.abs(subtrim) + " U");
            else
                subTrimValueLabel.setText(Math.abs(subtrim) + " R");
        } else if (subtrim == 0)
            subTrimValueLabel.setText("" + Math.abs(subtrim));
        else if (subtrim < 0 && subtrim > -250) {
            if (currentModel.servoArray.get(selectedServoIndex).buttonTag == 26 || currentModel.servoArray.get(selectedServoIndex).buttonTag == 27)
                subTrimValueLabel.setText(Math.abs(subtrim) + " D");
            else
                subTrimValueLabel.setText(Math.abs(subtrim) + " L");
        } else if (subtrim <= -250) {
            subtrim = -250;
            if (currentModel.servoArray.get(selectedServoIndex).buttonTag == 26 || currentModel.servoArray.get(selectedServoIndex).buttonTag == 27)
                subTrimValueLabel.setText(Math.abs(subtrim) + " D");
            else
                subTrimValueLabel.setText(Math.abs(subtrim) + " L");
        }
        if ((registerStruct.regs.surface[surfaceValue].subTrimH & 128) != 0)
            subtrim *= -1;
        // progress = subtrim + 250 maps -250..250 back onto 0..500, using the register-sign value
        // the seek bar callbacks also use.
        if (refreshProgress)
            sb1.setProgress(subtrim + 250);


    }

    /**
     * Click handler for a surface button. It resets showingSubtrimView, finds the servo whose
     * buttonTag matches the view's tag, and records its surface and index. It then labels and
     * shows the matching panel and fills it via refreshScreen. If no servo matches, the previous
     * selection stays.
     */
    public void surfaceSelected(View sender) {
        showingSubtrimView = false;
        int times = currentModel.servoArray.size();
        Number tag = (Number) sender.getTag();
        for (int i = 0; i < times; i++) {
            // The first servo with a matching tag wins, and the search stops there.
            if (currentModel.servoArray.get(i).buttonTag == tag.intValue()) {
                surfaceValue = currentModel.servoArray.get(i).surface;
                selectedServoIndex = i;
                break;
            }

        }
        // Panel test repeated in every panel method: the elevon panel for wingType 7 with tags 22
        // or 23, or for tailType 4 with tags 26 or 27; otherwise the plain panel. Changing the
        // rule means changing every copy.
        FrameLayout modifyValuesHolder;
        TextView tempA;
        if (currentModel.wingType == 7 && (currentModel.servoArray.get(selectedServoIndex).buttonTag == 22
                || currentModel.servoArray.get(selectedServoIndex).buttonTag == 23)) {
            modifyValuesHolder = (FrameLayout) findViewById(R.id.surface_edit_values_holder_elevon);
            tempA = (TextView) modifyValuesHolder.findViewById(R.id.tailtype_name_label1_1);
            TextView tempB = (TextView) modifyValuesHolder.findViewById(R.id.values_holder_first_label_1);
            // The elevon panel's two switch captions are reused: REV.AILERON and REV.ELEVATOR for
            // elevons, REV.RUDDER and REV.ELEVATOR for a V-tail.
            tempB.setText("REV.AILERON");
            TextView tempC = (TextView) modifyValuesHolder.findViewById(R.id.TextView02_1);
            tempC.setText("REV.ELEVATOR");
        } else if (currentModel.tailType == 4 && (currentModel.servoArray.get(selectedServoIndex).buttonTag == 26
                || currentModel.servoArray.get(selectedServoIndex).buttonTag == 27)) {
            modifyValuesHolder = (FrameLayout) findViewById(R.id.surface_edit_values_holder_elevon);
            tempA = (TextView) modifyValuesHolder.findViewById(R.id.tailtype_name_label1_1);
            TextView tempB = (TextView) modifyValuesHolder.findViewById(R.id.values_holder_first_label_1);
            tempB.setText("REV.RUDDER");
            TextView tempC = (TextView) modifyValuesHolder.findViewById(R.id.TextView02_1);
            tempC.setText("REV.ELEVATOR");
            int surface;
            surface = currentModel.servoArray.get(selectedServoIndex).surface;
            String tmpName = currentModel.servoArray.get(selectedServoIndex).name;

            // V-tail servos edit the neighbouring surface entry. L. V-Tail uses surfaceValue minus
            // one and R. V-Tail plus one, e.g. surface 5 on L. V-Tail edits entry 4.
            if (tmpName.equals("L. V-Tail"))
                surfaceValue--;
            else if (tmpName.equals("R. V-Tail"))
                surfaceValue++;
        } else {
            modifyValuesHolder = (FrameLayout) findViewById(R.id.surface_edit_values_holder);
            tempA = (TextView) modifyValuesHolder.findViewById(R.id.tailtype_name_label1);
        }
        tempA.setText(currentModel.servoArray.get(selectedServoIndex).name);
        modifyValuesHolder.setVisibility(View.VISIBLE);
        // refreshScreen runs only after surfaceValue is final, including the V-tail shift.
        refreshScreen();
    }

    /**
     * Back action for the panel. If the subtrim view is open, it closes only that view; otherwise
     * it hides the surface panel chosen by the same test as surfaceSelected.
     */
    public void hideSurfaceMenu(View clickedView) {
        if (showingSubtrimView)
            hideSubtrimView(null);
        else {
            FrameLayout temp;
            if (currentModel.wingType == 7 && (currentModel.servoArray.get(selectedServoIndex).buttonTag == 22
                    || currentModel.servoArray.get(selectedServoIndex).buttonTag == 23)) {
                temp = (FrameLayout) findViewById(R.id.surface_edit_values_holder_elevon);
            } else if (currentModel.tailType == 4 && (currentModel.servoArray.get(selectedServoIndex).buttonTag == 26
                    || currentModel.servoArray.get(selectedServoIndex).buttonTag == 27)) {
                temp = (FrameLayout) findViewById(R.id.surface_edit_values_holder_elevon);
            } else
                temp = (FrameLayout) findViewById(R.id.surface_edit_values_holder);


            temp.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Passes the selection to the travel screen; surfaceValue already includes any V-tail shift.
     * onResume rebuilds registerStruct when this screen returns.
     */
    public void showTravelActivity(View clickedView) {
        Intent intent = new Intent(this, TravelActitivity.class);
        // Both values are sent as strings, so the receiving screen has to parse them.
        intent.putExtra("selectedSurface", "" + surfaceValue);
        intent.putExtra("selectedServoIndex", "" + selectedServoIndex);
        startActivity(intent);

    }

    /**
     * Same extras as showTravelActivity, sent to BalanceActivity.
     */
    public void showBalanceActivity(View clickedView) {
        Intent intent = new Intent(this, BalanceActivity.class);
        intent.putExtra("selectedSurface", "" + surfaceValue);
        intent.putExtra("selectedServoIndex", "" + selectedServoIndex);
        startActivity(intent);
    }

    /**
     * Scales dp by densityDpi / 160 and truncates, e.g. 10 dp at 320 dpi gives 20 px.
     */
    public static int convertDpToPixels(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (metrics.densityDpi / 160f * dp);
    }

    /**
     * refreshScreen runs while showingSubtrimView is still true, so the seek bar is repositioned
     * before the flag is cleared. The view hidden at the end is surface_setup_subtrim_adjust.
     */
    public void hideSubtrimView(View clickedView) {
        refreshScreen();
        showingSubtrimView = false;
        FrameLayout modifyValuesHolder;
        if (currentModel.wingType == 7 && (currentModel.servoArray.get(selectedServoIndex).buttonTag == 22
                || currentModel.servoArray.get(selectedServoIndex).buttonTag == 23)) {
            modifyValuesHolder = (FrameLayout) findViewById(R.id.surface_edit_values_holder_elevon);
        } else if (currentModel.tailType == 4 && (currentModel.servoArray.get(selectedServoIndex).buttonTag == 26 || currentModel.servoArray.get(selectedServoIndex).buttonTag == 27)) {
            modifyValuesHolder = (FrameLayout) findViewById(R.id.surface_edit_values_holder_elevon);
        } else
            modifyValuesHolder = (FrameLayout) findViewById(R.id.surface_edit_values_holder);

        modifyValuesHolder = (FrameLayout) findViewById(R.id.surface_setup_subtrim_adjust);
        modifyValuesHolder.setVisibility(View.INVISIBLE);
    }

    /**
     * The flag is set before applyNewSubtrimToView, so later refreshScreen calls keep the bar in
     * step. The subtrim adjust view is then shown and raised above its siblings.
     */
    public void showSubtrimView(View clickedView) {
        showingSubtrimView = true;
        applyNewSubtrimToView(true);
        FrameLayout modifyValuesHolder;
        if (currentModel.wingType == 7 && (currentModel.servoArray.get(selectedServoIndex).buttonTag == 22
                || currentModel.servoArray.get(selectedServoIndex).buttonTag == 23)) {
            modifyValuesHolder = (FrameLayout) findViewById(R.id.surface_edit_values_holder_elevon);
        } else if (currentModel.tailType == 4 && (currentModel.servoArray.get(selectedServoIndex).buttonTag == 26
                || currentModel.servoArray.get(selectedServoIndex).buttonTag == 27)) {
            modifyValuesHolder = (FrameLayout) findViewById(R.id.surface_edit_values_holder_elevon);
        } else
            modifyValuesHolder = (FrameLayout) findViewById(R.id.surface_edit_values_holder);

        modifyValuesHolder = (FrameLayout) findViewById(R.id.surface_setup_subtrim_adjust);
        modifyValuesHolder.setVisibility(View.VISIBLE);
        modifyValuesHolder.bringToFront();
    }

    /**
     * Redraws the chosen panel for the selected surface. It sets the reverse switches from the
     * registers, decodes subtrim into display units with its label, moves the seek bar if the
     * subtrim view is open, and shows travel as negative / positive.
     */
    private void refreshScreen() {

        FrameLayout modifyValuesHolder;
        boolean reverseOn;
        TextView subTrimValueLabel;
        TextView travelValueLabel;
        if (currentModel.wingType == 7 && (currentModel.servoArray.get(selectedServoIndex).buttonTag == 22
                || currentModel.servoArray.get(selectedServoIndex).buttonTag == 23)) {
            modifyValuesHolder = (FrameLayout) findViewById(R.id.surface_edit_values_holder_elevon);
            subTrimValueLabel = (TextView) modifyValuesHolder.findViewById(R.id.surface_setup_subtrim_2);
            travelValueLabel = (TextView) modifyValuesHolder.findViewById(R.id.surface_setup_travel_label_1);
            byte subTrimH = registerStruct.regs.surface[surfaceValue].subTrimH;
            // The aileron switch mirrors bit 7 of subTrimH. The elevator switch is on when the
            // axis is 14 or 15, inverted when the aileron switch is on; e.g. bit set and axis 12
            // shows the elevator switch on.
            reverseSwitchAileron.changeSwitchState((registerStruct.regs.surface[surfaceValue].subTrimH & 128) != 0);
            if (!reverseSwitchAileron.state) {
                reverseSwitchElevator.changeSwitchState(registerStruct.regs.surface[surfaceValue].associatedAxis == 14 ||
                        registerStruct.regs.surface[surfaceValue].associatedAxis == 15);
            } else {
                reverseSwitchElevator.changeSwitchState(registerStruct.regs.surface[surfaceValue].associatedAxis == 14 ||
                        registerStruct.regs.surface[surfaceValue].associatedAxis == 15 ? false : true);
            }

        } else if (currentModel.tailType == 4 && (currentModel.servoArray.get(selectedServoIndex).buttonTag == 26
                || currentModel.servoArray.get(selectedServoIndex).buttonTag == 27)) {
            modifyValuesHolder = (FrameLayout) findViewById(R.id.surface_edit_values_holder_elevon);
            subTrimValueLabel = (TextView) modifyValuesHolder.findViewById(R.id.surface_setup_subtrim_2);
            travelValueLabel = (TextView) modifyValuesHolder.findViewById(R.id.surface_setup_travel_label_1);
            // In the V-tail case, the aileron switch is the rudder reverse and mirrors the reverse
            // bit. Axes 26 and 27 count as reversed for the elevator switch, with the same
            // inversion when the aileron switch is on.
            reverseSwitchAileron.changeSwitchState((registerStruct.regs.surface[surfaceValue].subTrimH & 128) != 0);
            if (!reverseSwitchAileron.state) {
                reverseSwitchElevator.changeSwitchState(registerStruct.regs.surface[surfaceValue].associatedAxis == 26 ||
                        registerStruct.regs.surface[surfaceValue].associatedAxis == 27);
            } else {
                reverseSwitchElevator.changeSwitchState(registerStruct.regs.surface[surfaceValue].associatedAxis == 26 ||
                        registerStruct.regs.surface[surfaceValue].associatedAxis == 27 ? false : true);
            }
        } else {
            modifyValuesHolder = (FrameLayout) findViewById(R.id.surface_edit_values_holder);
            subTrimValueLabel = (TextView) modifyValuesHolder.findViewById(R.id.surface_setup_subtrim_1);
            travelValueLabel = (TextView) modifyValuesHolder.findViewById(R.id.surface_setup_travel_label);
            // On the plain panel, the single switch shows the reverse bit alone.
            reverseOn = (registerStruct.regs.surface[surfaceValue].subTrimH & 128) != 0;
            reverseSwitch.changeSwitchState(reverseOn);
        }


        // Rebuild the 11-bit signed subtrim from its low byte and the low bits of the high byte
        subtrim = (registerStruct.regs.surface[surfaceValue].subTrimL & 255);
        // Bit 2 of subTrimH is the sign of the 11-bit value, and when set, 0xFFFFF800 sign-extends
        // it. Example: subTrimL 0x6A with high bits 7 gives 0xFFFFFF6A = -150.
        if ((registerStruct.regs.surface[surfaceValue].subTrimH & 4) != 0)
            subtrim |= 0xFFFFF800 | ((registerStruct.regs.surface[surfaceValue].subTrimH & 7) << 8);
        else
            subtrim |= ((registerStruct.regs.surface[surfaceValue].subTrimH & 7) << 8);
        // Integer division truncates toward zero, so -150 gives 50 and a raw -151 also gives 50.
        subtrim /= -3;
        if ((registerStruct.regs.surface[surfaceValue].subTrimH & 128) != 0)
            subtrim *= -1;
        // Same flip, clamp and labelling as applyNewSubtrimToView, leaving subtrim in register
        // sign for the plus and minus handlers.
        if (subtrim > 250) {
            subtrim = 250;
            if (currentModel.servoArray.get(selectedServoIndex).buttonTag == 26 || currentModel.servoArray.get(selectedServoIndex).buttonTag == 27)
                subTrimValueLabel.setText(Math.abs(subtrim) + " U");
            else
                subTrimValueLabel.setText(Math.abs(subtrim) + " R");
        } else if (subtrim > 0) {
            if (currentModel.servoArray.get(selectedServoIndex).buttonTag == 26 || currentModel.servoArray.get(selectedServoIndex).buttonTag == 27)
                subTrimValueLabel.setText(Math.abs(subtrim) + " U");
            else
                subTrimValueLabel.setText(Math.abs(subtrim) + " R");
        } else if (subtrim == 0)
            subTrimValueLabel.setText("" + subtrim);
        else if (subtrim < 0 && subtrim > -250) {
            if (currentModel.servoArray.get(selectedServoIndex).buttonTag == 26 || currentModel.servoArray.get(selectedServoIndex).buttonTag == 27)
                subTrimValueLabel.setText(Math.abs(subtrim) + " D");
            else
                subTrimValueLabel.setText(Math.abs(subtrim) + " L");
        } else if (subtrim <= -250) {
            subtrim = -250;
            if (currentModel.servoArray.get(selectedServoIndex).buttonTag == 26 || currentModel.servoArray.get(selectedServoIndex).buttonTag == 27)
                subTrimValueLabel.setText(Math.abs(subtrim) + " D");
            else
                subTrimValueLabel.setText(Math.abs(subtrim) + " L");
        }
        if ((registerStruct.regs.surface[surfaceValue].subTrimH & 128) != 0)
            subtrim *= -1;

        // The seek bar is only moved while the subtrim view is open.
        if (showingSubtrimView)
            applyNewSubtrimToView(true);

        // Travel bytes are read unsigned with & 255, so a stored -1 shows as 255.
        travelValueLabel.setText((registerStruct.regs.surface[surfaceValue].negTravel & 255) + " / " + (registerStruct.regs.surface[surfaceValue].posTravel & 255));
    }

    /**
     * Hands RESULT_OK with result BACK and current 0 to the activity that started this one for a
     * result, then closes.
     */
    public void backButtonPressed(View v) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "BACK");
        returnIntent.putExtra("current", "0");
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Same as backButtonPressed, but with result NEXT.
     */
    public void nextButtonPressed(View v) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "NEXT");
        returnIntent.putExtra("current", "0");
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Points the modifyValuesHolder field at the plain panel. When dualReverse is true, it swaps
     * the panel background for the five-row elevon image.
     */
    private void createSurfaceSubMenu(boolean dualReverse) {

        modifyValuesHolder = (FrameLayout) findViewById(R.id.surface_edit_values_holder);
        ImageView background = (ImageView) findViewById(R.id.value_holder_background);
        if (dualReverse) {
            background.setImageResource(R.drawable.surface_setup_5rows_elevon);
        }
    }

    public void showTutorialView(View v) {
        Intent intent = new Intent(this, TutorialSurfaceSetup.class);
        startActivity(intent);
    }

    /**
     * Observer on the reverse switches. The notify argument is a Number[] of the switch tag and
     * its state, where non-zero means on. It edits registerStruct.regs.surface[surfaceValue] for
     * whatever surface is selected when the switch changes.
     */
    private class SpektrumSwitchUpdater implements Observer {

        SpektrumSwitch spektrumSwitch;

        public SpektrumSwitchUpdater(SpektrumSwitch spektrumSwitch) {
            this.spektrumSwitch = spektrumSwitch;
        }

        @Override
        public void update(Observable o, Object arg) {
            // The cast needs the switch to notify with a Number[] of at least two entries.
            Number[] data = (Number[]) arg;
            int tag = data[0].intValue();
            boolean state = data[1].intValue() != 0;
            // Plain switch: sets or clears bit 7 of subTrimH. That bit also flips the sign
            // refreshScreen shows for subtrim.
            if (tag == REVERSE_TAG) {
                if (state) {
                    Log.i("SWITCH", "ON VALUE");
                    registerStruct.regs.surface[surfaceValue].subTrimH |= 128;
                } else {
                    registerStruct.regs.surface[surfaceValue].subTrimH &= 127;
                    Log.i("SWITCH", "OFF VALUE");
                }
                ((AS3XManager) getApplication()).synchronizeStructs(registerStruct);
                refreshScreen();
            }
            // Aileron (or V-tail rudder) switch: sets the reverse bit from the state, and in
            // either state swaps the axis within the pairs 12/14 and 13/15. refreshScreen shows
            // the elevator switch as axis-in-upper-pair XOR reverse bit, so changing both leaves
            // that switch unchanged. Example: bit 0 with axis 12 becomes bit 1 with axis 14, and
            // the elevator switch stays off.
            if (tag == REVERSE_AILERON_TAG) {
                if (currentModel.wingType == 7) {
                    if (state) {
                        registerStruct.regs.surface[surfaceValue].subTrimH |= 128;
                        if (registerStruct.regs.surface[surfaceValue].associatedAxis == 13) {
                            registerStruct.regs.surface[surfaceValue].associatedAxis = 15;
                        } else if (registerStruct.regs.surface[surfaceValue].associatedAxis == 12) {
                            registerStruct.regs.surface[surfaceValue].associatedAxis = 14;
                        } else if (registerStruct.regs.surface[surfaceValue].associatedAxis == 15) {
                            registerStruct.regs.surface[surfaceValue].associatedAxis = 13;
                        } else if (registerStruct.regs.surface[surfaceValue].associatedAxis == 14) {
                            registerStruct.regs.surface[surfaceValue].associatedAxis = 12;
                        }
                    } else {
                        registerStruct.regs.surface[surfaceValue].subTrimH &= 127;
                        if (registerStruct.regs.surface[surfaceValue].associatedAxis == 13) {
                            registerStruct.regs.surface[surfaceValue].associatedAxis = 15;
                        } else if (registerStruct.regs.surface[surfaceValue].associatedAxis == 12) {
                            registerStruct.regs.surface[surfaceValue].associatedAxis = 14;
                        } else if (registerStruct.regs.surface[surfaceValue].associatedAxis == 15) {
                            registerStruct.regs.surface[surfaceValue].associatedAxis = 13;
                        } else if (registerStruct.regs.surface[surfaceValue].associatedAxis == 14) {
                            registerStruct.regs.surface[surfaceValue].associatedAxis = 12;
                        }
                    }

                }
                // V-tail uses the same pattern with pairs 24/26 and 25/27. It is tested
                // independently of the elevon block, not as an else.
                if (currentModel.tailType == 4) {
                    if (state) {
                        registerStruct.regs.surface[surfaceValue].subTrimH |= 128;
                        if (registerStruct.regs.surface[surfaceValue].associatedAxis == 25) {
                            registerStruct.regs.surface[surfaceValue].associatedAxis = 27;
                        } else if (registerStruct.regs.surface[surfaceValue].associatedAxis == 24) {
                            registerStruct.regs.surface[surfaceValue].associatedAxis = 26;
                        } else if (registerStruct.regs.surface[surfaceValue].associatedAxis == 27) {
                            registerStruct.regs.surface[surfaceValue].associatedAxis = 25;
                        } else if (registerStruct.regs.surface[surfaceValue].associatedAxis == 26) {
                            registerStruct.regs.surface[surfaceValue].associatedAxis = 24;
                        }
                    } else {
                        registerStruct.regs.surface[surfaceValue].subTrimH &= 127;
                        if (registerStruct.regs.surface[surfaceValue].associatedAxis == 25) {
                            registerStruct.regs.surface[surfaceValue].associatedAxis = 27;
                        } else if (registerStruct.regs.surface[surfaceValue].associatedAxis == 24) {
                            registerStruct.regs.surface[surfaceValue].associatedAxis = 26;
                        } else if (registerStruct.regs.surface[surfaceValue].associatedAxis == 27) {
                            registerStruct.regs.surface[surfaceValue].associatedAxis = 25;
                        } else if (registerStruct.regs.surface[surfaceValue].associatedAxis == 26) {
                            registerStruct.regs.surface[surfaceValue].associatedAxis = 24;
                        }
                    }
                }
                ((AS3XManager) getApplication()).synchronizeStructs(registerStruct);
                refreshScreen();
            } else if (tag == REVERSE_ELEVATOR_TAG) {
                if (currentModel.wingType == 7) {
                    if (state) {
                        if ((registerStruct.regs.surface[surfaceValue].subTrimH & 128)
                                == 0) {
                            if (registerStruct.regs.surface[surfaceValue].associatedAxis == 13) {
                                registerStruct.regs.surface[surfaceValue].associatedAxis = 15;
                            } else if (registerStruct.regs.surface[surfaceValue].associatedAxis == 12) {
                                registerStruct.regs.surface[surfaceValue].associatedAxis = 14;
                            }
                        } else {
                            if (registerStruct.regs.surface[surfaceValue].associatedAxis == 15) {
                                registerStruct.regs.surface[surfaceValue].associatedAxis = 13;
                            } else if (registerStruct.regs.surface[surfaceValue].associatedAxis == 14) {
                                registerStruct.regs.surface[surfaceValue].associatedAxis = 12;
                            }
                        }
                    } else {
                        if ((registerStruct.regs.surface[surfaceValue].subTrimH & 128)
                                == 0) {
                            if (registerStruct.regs.surface[surfaceValue].associatedAxis == 15) {
                                registerStruct.regs.surface[surfaceValue].associatedAxis = 13;
                            } else if (registerStruct.regs.surface[surfaceValue].associatedAxis == 14) {
                                registerStruct.regs.surface[surfaceValue].associatedAxis = 12;
                            }
                        } else {
                            if (registerStruct.regs.surface[surfaceValue].associatedAxis == 13) {
                                registerStruct.regs.surface[surfaceValue].associatedAxis = 15;
                            } else if (registerStruct.regs.surface[surfaceValue].associatedAxis == 12) {
                                registerStruct.regs.surface[surfaceValue].associatedAxis = 14;
                            }
                        }
                    }

                    ((AS3XManager) getApplication()).synchronizeStructs(registerStruct);
                }
                // Same rule for axes 24..27. Here synchronizeStructs runs inside each block, and
                // refreshScreen is not called.
                if (currentModel.tailType == 4) {
                    if (state) {
                        if ((registerStruct.regs.surface[surfaceValue].subTrimH & 128)
                                == 0) {
                            if (registerStruct.regs.surface[surfaceValue].associatedAxis == 25) {
                                registerStruct.regs.surface[surfaceValue].associatedAxis = 27;
                            } else if (registerStruct.regs.surface[surfaceValue].associatedAxis == 24) {
                                registerStruct.regs.surface[surfaceValue].associatedAxis = 26;
                            }
                        } else {
                            if (registerStruct.regs.surface[surfaceValue].associatedAxis == 27) {
                                registerStruct.regs.surface[surfaceValue].associatedAxis = 25;
                            } else if (registerStruct.regs.surface[surfaceValue].associatedAxis == 26) {
                                registerStruct.regs.surface[surfaceValue].associatedAxis = 24;
                            }
                        }
                    } else {
                        if ((registerStruct.regs.surface[surfaceValue].subTrimH & 128)
                                == 0) {
                            if (registerStruct.regs.surface[surfaceValue].associatedAxis == 27) {
                                registerStruct.regs.surface[surfaceValue].associatedAxis = 25;
                            } else if (registerStruct.regs.surface[surfaceValue].associatedAxis == 26) {
                                registerStruct.regs.surface[surfaceValue].associatedAxis = 24;
                            }
                        } else {
                            if (registerStruct.regs.surface[surfaceValue].associatedAxis == 25) {
                                registerStruct.regs.surface[surfaceValue].associatedAxis = 27;
                            } else if (registerStruct.regs.surface[surfaceValue].associatedAxis == 24) {
                                registerStruct.regs.surface[surfaceValue].associatedAxis = 26;
                            }
                        }
                    }
                    ((AS3XManager) getApplication()).synchronizeStructs(registerStruct);
                }
            }
        }
    }
}
