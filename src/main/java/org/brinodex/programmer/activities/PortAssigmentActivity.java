/*
 * Lets the user map each servo of the current model, plus the gear and auxiliary transmitter
 * channels, onto receiver output ports by editing one register byte per port. onCreate draws servo
 * markers over the aircraft picture and builds the port and aux button columns, which
 * refreshScreen later finds again by their string tags. A tap on a servo or aux button stores a
 * selection in selectedServo and slides the port column in; a tap on a port then calls
 * changeOutputChannel, which edits the local Structs copy, hands it to the application through
 * synchronizeStructs and redraws. onResume reloads that copy and registers a handler for the
 * receiver-reading dialog; onPause undoes this, saves the models and sends a save-flash command.
 */
package org.brinodex.programmer.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.Servos;
import org.brinodex.programmer.models.Structs;
import org.brinodex.programmer.tutorials.TutorialPortAssignment;

public class PortAssigmentActivity extends AppCompatActivity {
    private final String TAG = PortAssigmentActivity.class.getSimpleName();

    /**
     * Current selection: 255 means nothing is selected, 0 up to servoArray.size()-1 is an index
     * into servoArray, and 70 to 89 is a gear or aux button tag (70 is GEAR, 70+n is AUX n).
     */
    int selectedServo;

    /**
     * Built anew in each onResume and registered with the application, so the instance removed in
     * onPause is the one that was added.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler;
    private int selectedServoIndex;
    /**
     * True while the port column is slid into view; servoSelected and hidePortView each flip it
     * once per slide.
     */
    private boolean isShowingPorts;
    private int surfaceValue;
    public Model currentModel;
    /**
     * Working copy of the model's register bytes; changeOutputChannel edits it and then passes it
     * to synchronizeStructs.
     */
    private Structs registerStruct;
    /**
     * Created only when a SHOW_CONNECTING_DIALOG message arrives; the update and hide messages act
     * on this instance.
     */
    public ProgressDialog progressDialog;


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getSupportActionBar returns null when the theme provides no action bar, so the check
        // avoids calling hide on null.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false); // hides the title
            getSupportActionBar().hide(); // or even hide the whole bar
        }

        setContentView(R.layout.activity_port_assigment);
        FrameLayout frame = (FrameLayout) findViewById(R.id.port_assignment_main_frame);

        // The model is read from the application's cache, so this screen edits the same model
        // other screens see.
        currentModel = ((AS3XManager) getApplication()).modelCache.getCurrentModel();

        // Building a Structs from the model's regs and identity bytes gives this screen its own
        // copy to edit before it is synchronized.
        registerStruct = new Structs(currentModel.registerStruct.regs.getAsByte(), currentModel.registerStruct.identity.getAsByte());
        // Starts with no selection, so port taps are ignored until a servo or aux button is
        // pressed.
        selectedServo = 255;
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Runs before the loop, which places every servo marker with its positionInAirplane.
        currentModel.createServos(dm.heightPixels, dm.widthPixels);

        // Fallback rudder positions with zero margins, kept when no servo named R. RUDDER or L.
        // RUDDER passes the surface test below.
        LayoutParams rightRudder = new LayoutParams(80, 80);
        LayoutParams leftRudder = new LayoutParams(80, 80);

        for (int i = 0, times = currentModel.servoArray.size(); i < times; i++) {
            Servos servo = currentModel.servoArray.get(i);
            TextView button = new TextView(this);

            // A port byte counts as a control surface when its low six bits lie in 32 to 39, which
            // changeOutputChannel writes as 0x80 | (0x20 + surface). For example 0xA3 masks to 35
            // and passes, while an empty port byte 0xFF masks to 63 and fails.
            if (((registerStruct.regs.servo.outputSurface2servo[servo.channelOuput] & 0x3F) >= 32)
                && ((registerStruct.regs.servo.outputSurface2servo[servo.channelOuput] & 0x3F) <= 39)) {
                // The rudder markers' layout params are kept so the rudder images can be placed by
                // their margins below.
                if (servo.name.equals("R. RUDDER")) {
                    rightRudder = servo.positionInAirplane;
                }

                if (servo.name.equals("L. RUDDER")) {
                    leftRudder = servo.positionInAirplane;
                }

                if (servo.name.equals("L. V-Tail")) {
                    button.setBackgroundResource(R.drawable.vtail_right);

                } else if (servo.name.equals("R. V-Tail")) {
                    button.setBackgroundResource(R.drawable.vtail_left);

                } else {
                    button.setBackgroundResource(R.drawable.surface_setup_servo_small);
                }

                // Only markers that pass the surface test get a click listener; the others show
                // the off drawable and cannot be selected.
                button.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        servoPressed(v);
                    }
                });

            } else {
                button.setBackgroundResource(R.drawable.servo_off_nonsurface);
            }

            button.setTextColor(0xFFFFFFFF);
            // The tag is the servo's buttonTag as a string; refreshScreen finds the marker by it
            // and servoPressed matches it back to a servo.
            button.setTag("" + servo.buttonTag);
            button.setGravity(Gravity.CENTER);
            button.setLayoutParams(servo.positionInAirplane);

            // Landscape uses half the text size of portrait, both scaled by display density, e.g.
            // 10 and 20 px at density 1.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10 * dm.density);

            } else {
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * dm.density);
            }

            frame.addView(button);
        }

        ImageView tailImage = (ImageView) findViewById(R.id.port_assignment_tail_image);

        // used to remove wing servos of elevon wings
        if (currentModel.wingType == 7) {
            ImageView planeImage = (ImageView) findViewById(R.id.port_assignment_plane_image);
            planeImage.setImageResource(R.drawable.wing_elevon_noservos);
            tailImage.setVisibility(View.INVISIBLE);
        }

        ImageView rightRudderImage = (ImageView) findViewById(R.id.port_assignment_right_rudder_image);
        ImageView leftRudderImage = (ImageView) findViewById(R.id.port_assignment_left_rudder_image);
        leftRudderImage.setVisibility(View.INVISIBLE);

        // Multiplying and dividing by 565 leaves about 0.78 of the screen height, e.g. close to
        // 780 for a 1000 pixel tall screen; the int cast can drop a pixel.
        int heightm = (int) (565 * ((dm.heightPixels * .78d) / 565));
        int scale = (int) (350 * ((dm.xdpi * .98d) / 350));

        // Portrait default for the right rudder image, e.g. 160 by 124 px for an xdpi of 400 and
        // heightm of 780.
        LayoutParams tempR = new LayoutParams((int) (.4 * dm.xdpi), (int) (heightm * .16));

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tempR = new LayoutParams((int) (.24 * dm.ydpi), (int) (heightm * .17));
            // The image takes the right rudder marker's left margin as is and 95 percent of its
            // top margin, so it sits just above the marker.
            tempR.setMargins((int) (1.0 * rightRudder.leftMargin), (int) (0.95 * rightRudder.topMargin), rightRudder.rightMargin, rightRudder.bottomMargin);

            // At density exactly 2 in landscape the image is enlarged to 0.54 ydpi wide and 27
            // percent of heightm high.
            if (dm.density == 2) {
                tempR.width = (int) (.54 * dm.ydpi);
                tempR.height = (int) (heightm * .27);
                tempR.setMargins((int) (1.0 * rightRudder.leftMargin), (int) (0.95 * rightRudder.topMargin), rightRudder.rightMargin, rightRudder.bottomMargin);
            }
        } else {
            tempR.setMargins((int) (1.0 * rightRudder.leftMargin), (int) (0.95 * rightRudder.topMargin), rightRudder.rightMargin, rightRudder.bottomMargin);
        }

        rightRudderImage.setLayoutParams(tempR);

        // Tail types 4 and 5 hide the right rudder image; the left one below stays hidden unless
        // the tail type is 2, 3 or 7.
        if (
                (currentModel.tailType == 5) ||
                        (currentModel.tailType == 4)) {
            rightRudderImage.setVisibility(View.INVISIBLE);
        }

        // The left rudder image is sized like the right one but its left margin is scaled down, by
        // 0.66 in landscape and 0.45 in portrait.
        if ((currentModel.tailType == 2) || (currentModel.tailType == 3) ||
                (currentModel.tailType == 7)) {
            LayoutParams tempL = new LayoutParams((int) (.4 * dm.xdpi), (int) (heightm * .16));

            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                tempL = new LayoutParams((int) (.24 * dm.ydpi), (int) (heightm * .17));
                tempL.setMargins((int) (0.66 * leftRudder.leftMargin), (int) (0.95 * leftRudder.topMargin), leftRudder.rightMargin, leftRudder.bottomMargin);

                if (dm.density == 2) {
                    tempL.width = (int) (.54 * dm.ydpi);
                    tempL.height = (int) (heightm * .27);
                    tempL.setMargins((int) (0.66 * leftRudder.leftMargin), (int) (0.95 * leftRudder.topMargin), leftRudder.rightMargin, leftRudder.bottomMargin);
                }
            } else {
                tempL.setMargins((int) (0.45 * leftRudder.leftMargin), (int) (0.95 * leftRudder.topMargin), leftRudder.rightMargin, leftRudder.bottomMargin);

            }

            leftRudderImage.setLayoutParams(tempL);
            leftRudderImage.setVisibility(View.VISIBLE);
        }


        // Tail type 4 also swaps the tail picture for the V-tail image.
        if (currentModel.tailType == 4) {
            tailImage.setImageResource(R.drawable.planeimage_vtail);
        }

        // Order matters: refreshScreen looks up the aux and port buttons by tag, so both columns
        // must already exist or findViewWithTag returns null.
        addLabelsToOtherChannels(false);
        addPortLabels();
        refreshScreen();

        // Outside wizard mode there are no back or next steps, so both buttons are hidden.
        if (!((AS3XManager) getApplication()).wizardMode) {
            Button back = (Button) findViewById(R.id.back_button);
            Button next = (Button) findViewById(R.id.next_button);
            back.setVisibility(View.INVISIBLE);
            next.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs after onCreate and after each return to this screen, so the register copy and handler
     * are refreshed every time.
     */
    public void onResume() {
        super.onResume();
        Utils.setOrientation(this);
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.port_assignment_main_frame_layout);
        // The sync button comes from the application and is attached here and detached in onPause;
        // an Android view can have only one parent, so it must be removed before it is added
        // elsewhere.
        Button syncButton = ((AS3XManager) getApplication()).getSyncButton();
        if (((AS3XManager) getApplication()).wizardMode) {
            LayoutParams tempR = (LayoutParams) syncButton.getLayoutParams();
            tempR.setMargins(0, 10, 50, 0);
        }
        mainFrame.addView(syncButton);
        registerStruct = null;
        currentModel = ((AS3XManager) getApplication()).modelCache.getCurrentModel();
        // Rebuilt from the cached model so any changes made while paused are shown, then
        // refreshScreen redraws from it.
        registerStruct = new Structs(currentModel.registerStruct.regs.getAsByte(), currentModel.registerStruct.identity.getAsByte());
        refreshScreen();

        // Drives the reading dialog from application messages: show creates it with 8 steps,
        // update adds one step, hide dismisses it if it is showing.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == AS3XManager.SHOW_CONNECTING_DIALOG) {
                    Toast.makeText(getApplicationContext(), "Receiver Out of Sync", Toast.LENGTH_SHORT).show();
                    progressDialog = ProgressDialog.show(PortAssigmentActivity.this, "", "Reading Receiver");
                    progressDialog.setMax(8);
                    progressDialog.setProgress(0);

                } else if (msg.what == AS3XManager.UPDATE_CONNECTING_DIALOG) {
                    progressDialog.setProgress(progressDialog.getProgress() + 1);

                } else if (msg.what == AS3XManager.HIDE_CONNECTING_DIALOG) {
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

    /**
     * Detaches the sync button, saves the models, unregisters the handler and finally asks the
     * application to send the save-flash command.
     */
    public void onPause() {
        super.onPause();
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.port_assignment_main_frame_layout);
        mainFrame.removeView(((AS3XManager) getApplication()).getSyncButton());
        ((AS3XManager) getApplication()).saveModels();
        Log.v(TAG, "removeHandler from " + TAG);
        ((AS3XManager) getApplication()).removeHandler(handler);
        ((AS3XManager) getApplication()).sendSaveFlashCommand();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.surface_setup, menu);
        return true;
    }

    private void refreshPorts() {
    }

    /**
     * Builds one button per receiver port except the first: port index i gets tag i+50 and the
     * label Port i+1.
     */
    private void addPortLabels() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        FrameLayout portHolder = (FrameLayout) findViewById(R.id.port_assignment_port_frame);
        portHolder.bringToFront();
        int numberOfChannels = 0;

        // For example at density 2, index 1 gets tag 51, label Port 2 and a top margin of 80 px;
        // index 2 gets tag 52, Port 3 and 180 px, stacking 50 dp apart.
        for (int i = 1; i < currentModel.numberOfChannels; i++) {
            Button boxImage1 = new Button(this);
            boxImage1.setBackgroundResource(R.drawable.blank_orangebutton);
            LayoutParams boxParams1 = new LayoutParams((int) (100 * dm.density), (int) (35 * dm.density),
                Gravity.CENTER_HORIZONTAL);
            boxParams1.setMargins(0, (int) ((40 + (numberOfChannels * 50)) * dm.density), 0, 0);
            boxImage1.setLayoutParams(boxParams1);
            boxImage1.setTag((i + 50)+"");
            boxImage1.setGravity(Gravity.CENTER_HORIZONTAL);
            boxImage1.setText("Port " + (i + 1));
            Log.v(TAG, "Port " + (i + 1));
            boxImage1.setTextColor(0xFFFFFFFF);

            boxImage1.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // A port tap only changes anything after a servo or aux button has set a
                    // selection.
                    if (selectedServo != 255) {
                        changeOutputChannel(v);
                    }
                }
            });
            portHolder.addView(boxImage1);
            numberOfChannels++;
        }
    }

    /**
     * Builds the right column: a GEAR row with tag 70 followed by one AUX row per transmitter
     * channel from index 4 up; each row's button calls servoPressed.
     */
    private void addLabelsToOtherChannels(boolean throttleLimiter) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        FrameLayout rightSlider = (FrameLayout) findViewById(R.id.port_assignment_aux_channel_frame);
        rightSlider.bringToFront();
        int numberOfMixes = 0;
        int numberOfChannels = 0;

        FrameLayout boxImageGear = new FrameLayout(this);
        boxImageGear.setBackgroundResource(R.drawable.box_outline);
        LayoutParams boxParamsGear = new LayoutParams((int) (150 * dm.density), (int) (45 * dm.density), Gravity.CENTER_HORIZONTAL);
        boxParamsGear.setMargins(0, (int) (40 * dm.density), 0, 0);
        boxImageGear.setLayoutParams(boxParamsGear);
        TextView gearName = new TextView(this);
        LayoutParams gearParams = new LayoutParams((int) (boxParamsGear.width * .5), LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        gearName.setLayoutParams(gearParams);
        gearParams.setMargins(10, 0, 0, 0);
        gearName.setText("GEAR");
        gearName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * dm.density);
        gearName.setTextColor(0xFFFFFFFF);
        boxImageGear.addView(gearName);
        numberOfChannels++;
        Button gearButton = new Button(this);

        LayoutParams buttonParams = new LayoutParams((int) ((boxParamsGear.height * .8)),
            (int) (boxParamsGear.height * .8), Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        buttonParams.setMargins(0, 0, 10, 0);
        gearButton.setLayoutParams(buttonParams);
        // Tag 70 is the gear code; changeOutputChannel turns it into the aux value 1 and
        // refreshScreen looks for that value.
        gearButton.setTag("70");
        gearButton.setTextColor(0xFFFFFFFF);

        gearButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                servoPressed(v);
            }
        });
        boxImageGear.addView(gearButton);
        rightSlider.addView(boxImageGear);

        // Transmitter channel i gives AUX i-3 with tag i+67, e.g. i=4 gives AUX 1, tag 71, placed
        // 50 dp below GEAR.
        for (int i = 4; i < currentModel.numberOfChannelsTransmitter; i++) {

            FrameLayout boxImage1 = new FrameLayout(this);
            boxImage1.setBackgroundResource(R.drawable.box_outline);
            LayoutParams boxParams1 = new LayoutParams((int) (150 * dm.density), (int) (45 * dm.density), Gravity.CENTER_HORIZONTAL);
            boxParams1.setMargins(0, (int) ((40 + (numberOfChannels * 50)) * dm.density), 0, 0);
            boxImage1.setLayoutParams(boxParams1);
            TextView mixName1 = new TextView(this);

            LayoutParams nameParams1 = new LayoutParams((int) (boxParams1.width * .5), LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.LEFT);

            nameParams1.setMargins(10, 0, 0, 0);
            mixName1.setLayoutParams(nameParams1);
            mixName1.setText("AUX " + (i - 3));
            mixName1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * dm.density);
            mixName1.setTextColor(0xFFFFFFFF);
            boxImage1.addView(mixName1);
            numberOfMixes++;

            Button channelButton1 = new Button(this);

            channelButton1.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    servoPressed(v);
                }
            });

            LayoutParams buttonParams1 = new LayoutParams((int) ((boxParams1.height * .8)), (int) (boxParams1.height * .8),
                    Gravity.CENTER_VERTICAL | Gravity.RIGHT);

            buttonParams1.setMargins(0, 0, 10, 0);
            channelButton1.setLayoutParams(buttonParams1);
            channelButton1.setTag("" + (i + 70 - 3));
            channelButton1.setTextColor(0xFFFFFFFF);
            boxImage1.addView(channelButton1);
            rightSlider.addView(boxImage1);
            numberOfChannels++;
        }
    }

    /**
     * Assigns the selected servo or aux function to the tapped port, whose index is its tag minus
     * 50 (tag 52 is index 2, shown as Port 3).
     */
    public void changeOutputChannel(View sender) {
        int tag = Integer.parseInt(sender.getTag().toString());
        int times = currentModel.servoArray.size();

        // Values below servoArray.size() are servo indices; the aux codes 70 to 89 fall through to
        // the second branch.
        if (selectedServo < times) {
            Servos servo = currentModel.servoArray.get(selectedServo);
            int secondServo = 255;

            // One pass finds a partner servo that shares the selected servo's current port (the
            // last such index is kept) and unassigns any other servo already on the target port.
            for (int j = 0; j < times; j++) {
                Servos otherServo = currentModel.servoArray.get(j);

                if (otherServo.channelOuput == servo.channelOuput && servo.channelOuput != 255) {
                    if (!servo.equals(otherServo)) {
                        secondServo = j;
                    }
                }

                // A servo already on the target port is unassigned. Its surface number is first
                // recovered from the register byte, e.g. 0xA3 gives (163 - 32) & 0x3F = 3. A second
                // servo on that port finds the byte cleared and keeps the surface both share.
                if (otherServo.channelOuput == (tag - 50)) {
                    if (!servo.equals(otherServo)) {
                        if (registerStruct.regs.servo.outputSurface2servo[otherServo.channelOuput] != (byte) 0xFF) {
                            otherServo.surface = (((registerStruct.regs.servo.outputSurface2servo[otherServo.channelOuput] - 32) & 0x3F));
                        }
                        registerStruct.regs.servo.outputSurface2servo[otherServo.channelOuput] = (byte) 0xFF;
                        otherServo.channelOuput = 255;
                    }
                }
            }

            // The old port of the selected servo is emptied before the move, so a servo never
            // occupies two ports.
            if (servo.channelOuput != 255) {
                registerStruct.regs.servo.outputSurface2servo[servo.channelOuput] = (byte) 0xFF;
            }

            servo.channelOuput = (tag - 50);

            // The partner found above follows the selected servo to the new port, so servos that
            // shared a port keep sharing it.
            if (secondServo != 255) {
                Servos secondServoItem = currentModel.servoArray.get(secondServo);
                secondServoItem.channelOuput = (tag - 50);
            }

            // The surface is encoded with bit 7 set plus 0x20, e.g. surface 3 on index 2 writes
            // 0xA3, which onCreate and refreshScreen read as a surface.
            registerStruct.regs.servo.outputSurface2servo[servo.channelOuput] = (byte) (0x80 | (0x20 + servo.surface));

        } else if (((selectedServo) > 69) && ((selectedServo) < 90)) {
            for (int j = 0; j < times; j++) {
                Servos otherServo = currentModel.servoArray.get(j);

                // Any servo sitting on the target port loses it, and its byte is set to 0xFF.
                if (otherServo.channelOuput == (tag - 50)) {
                    registerStruct.regs.servo.outputSurface2servo[otherServo.channelOuput] = (byte) 0xFF;
                    otherServo.channelOuput = 255;
                }
            }
            // Every other port already carrying the same aux value is cleared, so each aux
            // function ends up on one port only.
            for (int j = 0; j < registerStruct.regs.servo.outputSurface2servo.length; j++) {
                if ((registerStruct.regs.servo.outputSurface2servo[j] & 0x3F) == selectedServo - 70 + 1) {
                    registerStruct.regs.servo.outputSurface2servo[j] = (byte) 0xFF;
                }
            }
            registerStruct.regs.servo.outputSurface2servo[tag - 50] = (byte) (0x00 | (selectedServo - 70 + 1));
        }

        ((AS3XManager) getApplication()).synchronizeStructs(registerStruct);

        // Redraws from the edited copy, then slides the port column back if it was shown and
        // clears the selection for the next tap.
        refreshScreen();
        refreshPorts();
        if (isShowingPorts) {
            hidePortView(null);
        }
        selectedServo = 255;
    }

    /**
     * Redraws from registerStruct and servo state: all ports first reset to the orange drawable,
     * servo ports become blank, aux ports become red, and each aux button shows its port or --.
     */
    private void refreshScreen() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int times = currentModel.servoArray.size();
        FrameLayout portHolder = (FrameLayout) findViewById(R.id.port_assignment_port_frame);

        for (int j = 1; j < currentModel.numberOfChannels; j++) {
            Button port = (Button) portHolder.findViewWithTag("" + (j + 50));
            port.setBackgroundResource(R.drawable.submit_button); // orange button
        }

        FrameLayout frame = (FrameLayout) findViewById(R.id.port_assignment_main_frame);

        for (int i = 0; i < times; i++) {
            Servos servo = currentModel.servoArray.get(i);
            // The marker shows NOA when the servo has no port, otherwise the one-based port
            // number, e.g. index 2 shows 3.
            TextView servoButton = (TextView) frame.findViewWithTag("" + servo.buttonTag);
            int channelNumber = servo.channelOuput + 1;

            if (servo.channelOuput == 255) {
                servoButton.setText("NOA");

            } else {
                servoButton.setText("" + (servo.channelOuput + 1));
                Button port = (Button) portHolder.findViewWithTag("" + (servo.channelOuput + 50));
                port.setBackgroundResource(R.drawable.blank_orangebutton); // blank button
            }
        }

        // Low six bits of 1 to 11 mark an aux value on the port, so the port is drawn red over any
        // earlier drawable.
        for (int j = 1; j < currentModel.numberOfChannels; j++) {
            if (((registerStruct.regs.servo.outputSurface2servo[j] & 0x3F) >= 1)
                && ((registerStruct.regs.servo.outputSurface2servo[j] & 0x3F) <= 11)) {

                Button portButton = (Button) portHolder.findViewWithTag("" + (j + 50));
                portButton.setBackgroundResource(R.drawable.blank_redbutton); // red button
            }
        }

        FrameLayout rightSlider = (FrameLayout) findViewById(R.id.port_assignment_aux_channel_frame);

        // Transmitter channel i uses button tag i+67 and aux value i-2, so i=3 is GEAR with value
        // 1 and i=4 is AUX 1 with value 2.
        for (int i = 3; i < currentModel.numberOfChannelsTransmitter; i++) {
            Button channelButton = (Button) rightSlider.findViewWithTag("" + (i + 70 - 3));
            boolean found = false;

            // Every port is scanned and each match overwrites the text, so the highest matching
            // port number is shown.
            for (int j = 0; j < currentModel.numberOfChannels; j++) {
                if ((registerStruct.regs.servo.outputSurface2servo[j] & 0x3F) == ((i - 3) + 1)) {
                    channelButton.setText("" + (j + 1));
                    channelButton.setBackgroundResource(R.drawable.blank_redbutton); // red
                    found = true;
                }
            }

            if (!found) {
                channelButton.setText("--");
                channelButton.setBackgroundResource(R.drawable.submit_button); // orange button
            }
        }
    }

    /**
     * Slides the port column in by 170 dp unless it is already showing; in wizard mode nothing
     * moves and isShowingPorts stays false.
     */
    public void servoSelected(View v) {
        if (!isShowingPorts) {
            DisplayMetrics dm = getResources().getDisplayMetrics();

            if (!((AS3XManager) getApplication()).wizardMode) {
                Button help_tutorial_button = (Button) findViewById(R.id.help_tutorial_button);
                help_tutorial_button.setVisibility(View.GONE);
                ScrollView portHolder = (ScrollView) findViewById(R.id.port_right_slider_scrollview);

                translateView(portHolder, 0, (int) (-170 * dm.density));
                portHolder.bringToFront();
                isShowingPorts = !isShowingPorts;
            }
        }
    }

    /**
     * Reverses servoSelected: the column slides back by 170 dp, the help button returns and the
     * flag flips back.
     */
    public void hidePortView(View v) {
        isShowingPorts = !isShowingPorts;
        Button help_tutorial_button = (Button) findViewById(R.id.help_tutorial_button);
        help_tutorial_button.setVisibility(View.VISIBLE);
        DisplayMetrics dm = getResources().getDisplayMetrics();

        ScrollView portHolder = (ScrollView) findViewById(R.id.port_right_slider_scrollview);
        translateView(portHolder, 0, (int) (170 * dm.density));
    }

    /**
     * Moves the view by changing a margin at once, then animates from the opposite offset so it is
     * drawn at the old place and slides 300 ms to the new one. A non-zero left changes
     * rightMargin; right changes leftMargin only when left is 0.
     */
    public void translateView(View theView, int right, int left) {
        LayoutParams params = (LayoutParams) theView.getLayoutParams();
        TranslateAnimation anim;

        if (left != 0) {
            params.rightMargin -= left;
            theView.setLayoutParams(params);
            anim = new TranslateAnimation(-left, 0, 0, 0);

        } else {
            params.leftMargin += right;
            theView.setLayoutParams(params);
            anim = new TranslateAnimation(-right, 0, 0, 0);
        }

        anim.setDuration(300);
        anim.setRepeatCount(0);
        anim.setAnimationListener(new AnimationListener() {
            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        theView.startAnimation(anim);
    }

    /**
     * Reveals the ports, then finds the servo whose buttonTag equals the view's tag; when several
     * match, the last index wins.
     */
    public void servoPressed(View v) {
        servoSelected(v);
        int times = currentModel.servoArray.size();
        selectedServo = 255;

        for (int i = 0; i < times; i++) {
            Servos servo = currentModel.servoArray.get(i);

            if (servo.buttonTag == Integer.parseInt(v.getTag().toString())) {
                selectedServo = i;
            }
        }

        // With no matching servo the tag value itself becomes the selection, which is how GEAR
        // (70) and AUX buttons (71 and up) select the aux branch of changeOutputChannel.
        if (selectedServo == 255) {
            selectedServo = Integer.parseInt(v.getTag().toString());
        }
    }


    /**
     * Slides the aux column in by 170 dp through its left margin and hides the aux button;
     * hideAuxView reverses this, and neither keeps a flag.
     */
    public void showAuxPorts(View v) {
        Button auxilary_button = (Button) findViewById(R.id.auxilary_button);
        auxilary_button.setVisibility(View.GONE);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ScrollView portHolder = (ScrollView) findViewById(R.id.aux_channel_left_slider_scrollview);
        translateView(portHolder, (int) (170 * dm.density), 0);
        portHolder.bringToFront();
    }

    public void hideAuxView(View v) {
        Button auxilary_button = (Button) findViewById(R.id.auxilary_button);
        auxilary_button.setVisibility(View.VISIBLE);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ScrollView portHolder = (ScrollView) findViewById(R.id.aux_channel_left_slider_scrollview);
        translateView(portHolder, (int) (-170 * dm.density), 0);
    }

    /**
     * Returns BACK with current 0 to the calling activity and closes this screen.
     */
    public void backButtonPressed(View v) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "BACK");
        returnIntent.putExtra("current", "0");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void nextButtonPressed(View v) {
        // Only parameter version 254 asks about SAFE: yes returns SAFE, no returns NEXT, and
        // neither puts a current extra.
        if (currentModel.parameterVersion == 254) {
            final AlertDialog.Builder enableSAFE = new AlertDialog.Builder(this);
            enableSAFE.setMessage("Would you like to enable SAFE... ?");
            // Cancelling the dialog leaves this screen open with no result set.
            enableSAFE.setCancelable(true);
            enableSAFE.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", "SAFE");
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("result", "NEXT");
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            }).show();

        } else {
            // Every other parameter version returns NEXT with current 0 at once.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", "NEXT");
            returnIntent.putExtra("current", "0");
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Opens the port assignment tutorial on top of this screen, so onPause and onResume run around
     * it.
     */
    public void showTutorialView(View v) {
        Intent intent = new Intent(this, TutorialPortAssignment.class);
        startActivity(intent);
    }
}
