/*
 * Edits one mix of the current model. onCreate builds name lists for the master, slave, port and
 * switch spinners. A spinner choice then runs through three steps: didSelectSpinnerRow turns the
 * row into a register code, setMixValues writes that code into the activity's Structs and passes
 * it to the application's synchronizeStructs, and refreshScreen rebuilds the lists of offered
 * entries and reselects every row from the registers. The available* lists hold indexes, stored as
 * strings, into the *Names lists, so a spinner row and a name index differ and must be converted
 * through them. onResume registers a message handler and the sync button with the application, and
 * onPause takes both back, saves the models and sends a save-flash command.
 */
package org.brinodex.programmer.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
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
import org.brinodex.programmer.tutorials.TutorialMixing;

public class IndividualMixActivity extends AppCompatActivity {

    private final String TAG = IndividualMixActivity.class.getSimpleName();

    /**
     * 255 marks an unset surface or port; outputSurface2servo bytes are masked with 0xFF before
     * being compared to it, because a signed byte holding 255 reads as -1 in Java.
     */
    private final int VALUE_UNDEF = 255;
    private final int UNDEFINED_VALUE = 255;
    /**
     * These tags are stored as strings on the spinners and parsed back in each listener, so that
     * didSelectSpinnerRow and setMixValues can pick the branch for the spinner that fired.
     */
    private final int SLAVE_PICKER_TAG = 202;
    private final int MASTER_PICKER_TAG = 203;
    private final int PORT_PICKER_TAG = 204;
    private final int SWITCH_PICKER_TAG = 205;
    /**
     * Tags of the four EditTexts, which are found with findViewWithTag. modifyValue subtracts 100
     * from the tag, so 101 selects the positive rate (1), 102 the negative rate (2) and 103 the
     * offset (3); the name field (100) is handled apart from the numeric fields in the listeners.
     */
    private final String NAME_TEXT_LABEL = "100";
    private final String POS_RATE_TEXT_LABEL = "101";
    private final String NEG_RATE_TEXT_LABEL = "102";
    private final String OFFSET_TEXT_LABEL = "103";
    /**
     * Index into both registerStruct.regs.mixes and currentModel.mixNames, parsed from the intent
     * extras.
     */
    private int mixIndex;
    /**
     * determineAvailableChannels sets slaveIHNIndex to 0 and portIHNIndex to the last index of
     * portNames, where the IHN entry sits in each list.
     */
    private int slaveIHNIndex;
    private int portIHNIndex;

    /**
     * The current* fields hold register codes as written to the mix, and the *NameIndex fields
     * hold positions in the matching *Names list; didSelectSpinnerRow converts one way and
     * refreshScreen the other.
     */
    private int currentSlave;
    private int currentMaster;
    private int currentSwitch;
    private int currentOutputPort;
    /**
     * Surface index from the intent, used to index regs.surface and encoded into a servo output
     * byte as 0x40 | (32 + surface).
     */
    private int assignedSurface;
    /**
     * Position of the roll entry in slaveNames; roll, pitch and yaw are appended last, so it
     * equals slaveNames.size() - 3.
     */
    private int slaveRollIndex;
    private int currentSwitchNameIndex;
    private int currentMasterNameIndex;
    private int currentPortNameIndex;
    private int currentSlaveNameIndex;

    public ProgressDialog progressDialog;
    private Handler handler;
    public Model currentModel;

    /**
     * Built from the byte form of the model's registers and identity; every edit on this screen
     * goes into this object and is then handed to synchronizeStructs.
     */
    private Structs registerStruct;

    /*
    Arrays for holding the adapter values for the spinners
     */
    private ArrayList<String> masterNames;
    /**
     * Orders set in onCreate: masterNames is IHN, roll, pitch, yaw, then gear and aux; slaveNames
     * is IHN, gear and aux, then roll, pitch, yaw; switchNames is IHN, "ON", then gear and aux;
     * portNames is one entry per receiver port with IHN last.
     */
    private ArrayList<String> slaveNames;
    private ArrayList<String> portNames;
    private ArrayList<String> switchNames;
    /**
     * Each entry is a name index written as a string; spinner row i shows
     * names.get(parseInt(available.get(i))), and indexOf on the string gives the row back.
     */
    private ArrayList<String> availableChannels ;
    private ArrayList<String> availableSwitches ;
    private ArrayList<String> availablePorts;



    private SpektrumSwitch trimSwitch;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the action bar when one exists, so the layout fills the screen.
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }

        /* Getting a reference to the extra sent through the intent */
        Bundle extras = getIntent().getExtras();
        // Without extras, assignedSurface and mixIndex stay 0. Each extra is a string that must
        // parse as an int.
        if (extras != null) {
            assignedSurface = Integer.parseInt(extras.getString("selectedSurface"));
            mixIndex = Integer.parseInt(extras.getString("selectedMixIndex"));
        }

        setContentView(R.layout.activity_individual_mix);

        AS3XManager app = ((AS3XManager) getApplication());
        currentModel = app.modelCache.getCurrentModel();
        // The activity edits this object, not currentModel.registerStruct itself.
        registerStruct = new Structs(currentModel.registerStruct.regs.getAsByte(),currentModel.registerStruct.identity.getAsByte());



        editEmpty = (EditText) findViewById(R.id.individual_mix_empty_text);

        // Focus starts on this placeholder field, so the focus listener of a value field runs only
        // when the user taps that field.
        editEmpty.requestFocus();



        /*
        Initializing arrays to populate the adapters
         */
        masterNames = new ArrayList<String>();
        slaveNames = new ArrayList<String>();
        portNames = new ArrayList<String>();
        switchNames = new ArrayList<String>();

        /*
        Adding master names to the array.
         */


        masterNames.add(getResources().getString(R.string.mix_names_ihn));
        masterNames.add(getResources().getString(R.string.mix_names_roll));
        masterNames.add(getResources().getString(R.string.mix_names_pitch));
        masterNames.add(getResources().getString(R.string.mix_names_yaw));


        // slaveNames starts with IHN alone; roll, pitch and yaw are added after the aux loop so
        // that they end the list.
        slaveNames.add(getResources().getString(R.string.mix_names_ihn));

        // Switch rows 0 and 1 match the codes 0x00 and 0x1F that didSelectSpinnerRow and
        // refreshScreen use.
        switchNames.add(getResources().getString(R.string.mix_names_ihn));
        switchNames.add("ON");
        int numChannelsTransmitter = currentModel.numberOfChannelsTransmitter;
        int numChannelsRec = currentModel.numberOfChannels;

        // Example: with 6 transmitter channels the loop runs once (i = 5), adding aux1, and
        // masterNames becomes IHN, roll, pitch, yaw, gear, aux1.
        if (numChannelsTransmitter > 4) {
            masterNames.add(getResources().getString(R.string.mix_names_gear));
            slaveNames.add(getResources().getString(R.string.mix_names_gear));
            switchNames.add(getResources().getString(R.string.mix_names_gear));
            // The aux names are taken from resource ids counted from mix_names_aux1. Channel i uses
            // mix_names_aux1 + i - 5, so every aux name must sit in consecutive ids after it.
            for (int i = 5; i < numChannelsTransmitter; i++) {

                // aux channel names are consecutive string resources
                String slaveName = getResources().getString(R.string.mix_names_aux1 + i - 5);
                Log.v(TAG, "slaveName " + slaveName);
                masterNames.add(slaveName);
                slaveNames.add(slaveName);
                switchNames.add(slaveName);

            }

        }

        // With 6 transmitter channels slaveNames ends as IHN, gear, aux1, roll, pitch, yaw, so
        // slaveRollIndex becomes 3.
        slaveNames.add(getResources().getString(R.string.mix_names_roll));
        slaveNames.add(getResources().getString(R.string.mix_names_pitch));
        slaveNames.add(getResources().getString(R.string.mix_names_yaw));

        // Port labels are 1-based, but the index in portNames equals the servo output index j used
        // in outputSurface2servo.
        for (int i = 0; i < numChannelsRec; i++) {
            portNames.add(getResources().getString(R.string.mix_names_port) + " " + (i + 1));

        }

        // Appended after the ports, so the IHN entry's index equals numChannelsRec.
        portNames.add(getResources().getString(R.string.mix_names_ihn));

        availableChannels = new ArrayList<String>();
        availableSwitches = new ArrayList<String>();
        availablePorts = new ArrayList<String>();

        slaveRollIndex = 0;
        currentOutputPort = VALUE_UNDEF;
        // Must run after all name lists are filled, because it reads slaveNames.size() and
        // portNames.size().
        determineAvailableChannels();


        /*
        Initializing array for assigning to adapter view
        */
        ArrayList<String> slaveSpinnerArray = new ArrayList<String>();
        ArrayList<String> switchesSpinnerArray = new ArrayList<String>();
        ArrayList<String> portSpinnerArray = new ArrayList<String>();

        /*
        Taking values from array lists and adding them to adapter array
        */
        for(int i = 0; i < availableChannels.size();i++) {

            // Example: availableChannels "0","1","3","4","5" against IHN, gear, aux1, roll, pitch,
            // yaw gives the rows IHN, gear, roll, pitch, yaw.
            slaveSpinnerArray.add(slaveNames.get(Integer.parseInt(availableChannels.get(i))));
        }
        for(int i = 0; i < availableSwitches.size();i++) {

            switchesSpinnerArray.add(switchNames.get(Integer.parseInt(availableSwitches.get(i))));
        }
        for(int i = 0; i < availablePorts.size();i++) {

            portSpinnerArray.add(portNames.get(Integer.parseInt(availablePorts.get(i))));
        }

        /*
        Declaring and initializing spinner view objects
         */
        Spinner masterSpinner = (Spinner) findViewById(R.id.individual_mix_masterspiner);
        // The master spinner shows masterNames directly, so its row equals the master name index
        // with no lookup.
        ArrayAdapter<String> spinnerArrayAdapter =  new ArrayAdapter<String>(this, R.layout.spinner_picked_item, masterNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        masterSpinner.setAdapter(spinnerArrayAdapter);
        masterSpinner.setTag("" + MASTER_PICKER_TAG);

        Spinner slaveSpinner = (Spinner) findViewById(R.id.individual_mix_slavespinner);
        ArrayAdapter<String> slaveArrayAdapter =  new ArrayAdapter<String>(this, R.layout.spinner_picked_item, slaveSpinnerArray);
        slaveArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        slaveSpinner.setAdapter(slaveArrayAdapter);
        slaveSpinner.setTag("" + SLAVE_PICKER_TAG);

        Spinner portSpinner = (Spinner) findViewById(R.id.individual_mix_output_spinner);
        ArrayAdapter<String> portArrayAdapter =  new ArrayAdapter<String>(this, R.layout.spinner_picked_item, portSpinnerArray);
        portArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        portSpinner.setAdapter(portArrayAdapter);
        // The port spinner starts locked; the slave check below and associateMixToAxis decide
        // whether it can be used.
        portSpinner.setClickable(false);
        portSpinner.setTag("" + PORT_PICKER_TAG);

        Spinner switchSpinner = (Spinner) findViewById(R.id.individual_mix_switch_spinner);
        ArrayAdapter<String> switchArrayAdapter =  new ArrayAdapter<String>(this, R.layout.spinner_picked_item, switchesSpinnerArray);
        switchArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        switchSpinner.setAdapter(switchArrayAdapter);
        switchSpinner.setTag("" + SWITCH_PICKER_TAG);

        // Spinner on item selected listener
        masterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // On selecting a spinner item

                int tag = Integer.parseInt((String)parentView.getTag());

                // Set up accordingly
                didSelectSpinnerRow(tag, position);

                // Set the mix info
                setMixValues(Integer.parseInt((String)parentView.getTag()));



                refreshScreen();
            }
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // Port choices go through the PORT branch of setMixValues, which rewrites the servo output
        // bytes for the assigned surface.
        portSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // On selecting a spinner item

                int tag = Integer.parseInt((String)parentView.getTag());

                // Set up accordingly
                didSelectSpinnerRow(tag, position);

                // Set the mix info
                setMixValues(Integer.parseInt((String)parentView.getTag()));


                refreshScreen();
            }
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // Slave codes 0x01 to 0x0B are the range determineAvailableChannels accepts from
        // channel2slot; only for those does the mix get its own output port.
        if( (registerStruct.regs.mixes[mixIndex].mixSlave >= 0x01) && (registerStruct.regs.mixes[mixIndex].mixSlave <= 0x0B) ) {

            portSpinner.setClickable(true);
            portSpinner.setVisibility(View.VISIBLE);
        } else {

            portSpinner.setClickable(false);
            portSpinner.setVisibility(View.INVISIBLE);
        }

        // Switch choices store a condition code in conditionID through setMixValues.
        switchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // On selecting a spinner item

                int tag = Integer.parseInt((String)parentView.getTag());

                // Set up accordingly
                didSelectSpinnerRow(tag, position);

                // Set the mix info
                setMixValues(Integer.parseInt((String)parentView.getTag()));


                refreshScreen();
            }
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });

        // Slave choices can relink surfaces to this mix through clearMixFromSurface and
        // associateMixToAxis.
        slaveSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // On selecting a spinner item

                int tag = Integer.parseInt((String)parentView.getTag());

                // Set up accordingly
                didSelectSpinnerRow(tag, position);

                // Set the mix info
                setMixValues(Integer.parseInt((String)parentView.getTag()));



                refreshScreen();
            }
            public void onNothingSelected(AdapterView<?> parentView) {

            }

        });


            // The four value fields are looked up by their string tags inside the mix frame.
            FrameLayout mainFrame = (FrameLayout) findViewById(R.id.individual_mixes_frame);

            EditText nameValueHolder = (EditText) mainFrame.findViewWithTag(NAME_TEXT_LABEL);
            EditText posRateValueHolder = (EditText) mainFrame.findViewWithTag(POS_RATE_TEXT_LABEL);
            EditText negRateValueHolder = (EditText) mainFrame.findViewWithTag(NEG_RATE_TEXT_LABEL);
            EditText offsetValueHolder = (EditText) mainFrame.findViewWithTag(OFFSET_TEXT_LABEL);

            // When a field gains focus, it keeps the field's current number in modifiedValue and
            // empties the field. If the user then confirms an empty entry, the old value is stored
            // again; for example, "50%" is kept as 50.
            View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // Runs before the text is read, so the number kept comes from the registers
                    // and not from half-typed input; on focus loss it rewrites the field.
                    refreshScreen();

                    if (hasFocus) {
                        EditText editValueHolder = (EditText) v;
                        // The name field holds free text, so only the numeric fields are parsed.
                        if(v.getTag().toString().compareTo(NAME_TEXT_LABEL) != 0){
                            String values;
                            values =  editValueHolder.getText().toString().replace("%","");
                            modifiedValue =  Integer.parseInt(values);
                        }
                        editValueHolder.setText("");
                    }


                }
            };

            nameValueHolder.setOnFocusChangeListener(focusListener);
            posRateValueHolder.setOnFocusChangeListener(focusListener);
            negRateValueHolder.setOnFocusChangeListener(focusListener);
            offsetValueHolder.setOnFocusChangeListener(focusListener);

            // On confirm, numeric fields parse the entry, keeping modifiedValue when the entry is
            // empty, and pass it to modifyValue to be clamped and stored. The name field is
            // trimmed and stored in the model's mixNames.
            TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {


                    boolean handled = false;
                    String mixName;

                    if (actionId == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE){

                        EditText editValueHolder = (EditText) v;

                        if(v.getTag().toString().compareTo(NAME_TEXT_LABEL) != 0) {
                            if (editValueHolder.getText().toString().compareTo("") != 0) {
                                // A lone sign or a number too long for an int keeps that value too.
                                try {
                                    modifiedValue =  Integer.parseInt(editValueHolder.getText().toString().replace("%",""));
                                } catch (NumberFormatException e) {
                                }
                              }

                            // Example: an entry of "150" parses to 150, modifyValue clamps it to
                            // 100, and that value becomes both the stored rate and modifiedValue.
                            modifiedValue = modifyValue(modifiedValue, editValueHolder);
                        } else {
                            mixName = editValueHolder.getText().toString().trim();
                            // The name goes to the model, not the registers; onPause calls
                            // saveModels.
                            currentModel.mixNames.set(mixIndex, mixName);
                        }

                      Toast.makeText(getApplicationContext(), editValueHolder.getText(), Toast.LENGTH_SHORT).show();

                        InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        // Hides the keyboard, then moves focus to editEmpty so the next tap on a
                        // field fires its focus listener again.
                        in.hideSoftInputFromWindow(editValueHolder.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        refreshScreen();
                        editEmpty.requestFocus();
                        handled = true;
                    }

                    return handled;

                }
            };

            View.OnKeyListener keyListener = new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    String mixName;

                    // Only the key-down event counts, so one Enter press, which sends both a down
                    // and an up event, stores the value once.
                    if (event.getAction() == KeyEvent.ACTION_DOWN &&
                            keyCode == KeyEvent.KEYCODE_ENTER) {

                        EditText editValueHolder = (EditText) v;

                        if (v.getTag().toString().compareTo(NAME_TEXT_LABEL) != 0) {
                            if (editValueHolder.getText().toString().compareTo("") != 0) {
                                try {
                                    modifiedValue =  Integer.parseInt(editValueHolder.getText().toString().replace("%",""));
                                } catch (NumberFormatException e) {
                                }
                            }
                            // Same clamp-and-store path as the editor listener, so hardware Enter
                            // and the keyboard action give the same result.
                            modifiedValue = modifyValue(modifiedValue, editValueHolder);
                        } else {

                            mixName = editValueHolder.getText().toString().trim();
                            currentModel.mixNames.set(mixIndex, mixName);

                        }

                        Toast.makeText(getApplicationContext(), editValueHolder.getText(), Toast.LENGTH_SHORT).show();

                        InputMethodManager in = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        in.hideSoftInputFromWindow(editValueHolder.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        refreshScreen();
                        editEmpty.requestFocus();
                        handled = true;
                    }
                    return handled;
                }
            };

            // One shared listener serves all four fields; the field's tag tells it which value is
            // being edited.
            nameValueHolder.setOnEditorActionListener(editorListener);
            posRateValueHolder.setOnEditorActionListener(editorListener);
            negRateValueHolder.setOnEditorActionListener(editorListener);
            offsetValueHolder.setOnEditorActionListener(editorListener);

            FrameLayout modifyValuesHolder = (FrameLayout) findViewById(R.id.individual_mix_trim_switch);
            FrameLayout.LayoutParams switchParams = new FrameLayout.LayoutParams(modifyValuesHolder.getLayoutParams().width, modifyValuesHolder.getLayoutParams().height);

            // Landscape uses a fixed 130 by 70 size with a left margin of 120; portrait keeps the
            // holder's own size with no margins.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                switchParams = new FrameLayout.LayoutParams(130, 70);
                switchParams.setMargins(120, 5, 0, 0);
            } else {
                switchParams.setMargins(0, 0, 0, 0);
            }

            // The observer attached below writes the switch state into trimEnabled, and
            // refreshScreen sets the switch back from that register.
            trimSwitch = new SpektrumSwitch(true,switchParams,this,"OFF","ON",100);
            SpektrumSwitchUpdater switchUpdater = new SpektrumSwitchUpdater(trimSwitch);
            trimSwitch.addObserver(switchUpdater);

            modifyValuesHolder.addView(trimSwitch.switchView);



            // Fills the fields, switch and spinner rows from the registers once the views and
            // listeners are in place.
            refreshScreen();

    }

    /**
     * Shared by the focus and editor listeners: set on focus gain, then used when the confirmed
     * entry is empty or cannot be parsed.
     */
    int modifiedValue;
    public EditText editEmpty;

    @Override
    public void onResume() {
        super.onResume();

        Utils.setOrientation(this);

        // The sync button is one view owned by the application. It is added here and removed in
        // onPause, because an Android view can have only one parent at a time.
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.individual_mixes__main_frame);
        mainFrame.addView(((AS3XManager) this.getApplication()).getSyncButton());


        handler = new Handler() {
            public void handleMessage(Message msg) {
                // Message 6 opens the progress dialog, and messages 7 and 8 use it. Message 7
                // advances one of 8 read steps, and message 8 closes the dialog. Either can come
                // without a 6 to this screen, and then there is no dialog to update.
                if (msg.what == AS3XManager.SHOW_CONNECTING_DIALOG){ //Out of Sync have to update registers
                    Toast.makeText(getApplicationContext(), "Receiver Out of Sync", Toast.LENGTH_SHORT).show();
                    progressDialog =  ProgressDialog.show(IndividualMixActivity.this, "","Reading Receiver");
                    progressDialog.setMax(8);
                    progressDialog.setProgress(0);
                }else if (msg.what == AS3XManager.UPDATE_CONNECTING_DIALOG){ //register read update progress
                    if (progressDialog != null) progressDialog.setProgress(progressDialog.getProgress()+1);
                }else if (msg.what == AS3XManager.HIDE_CONNECTING_DIALOG){ //Values obtained either via register read or model read update UI
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                }
                super.handleMessage(msg);
            }
        };

        // The application posts its connection messages to the handlers it holds; onPause removes
        // this one again.
        Log.v(TAG, "addHandler from " + TAG);
        ((AS3XManager) getApplication()).addHandler(handler);

    }

    @Override
    public void onPause() {
        // Order on pause: detach the sync button, save the models, stop receiving messages, then
        // send the save-flash command.
        super.onPause();
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.individual_mixes__main_frame);
        mainFrame.removeView(((AS3XManager) this.getApplication()).getSyncButton());

        ((AS3XManager) IndividualMixActivity.this.getApplication()).saveModels();

        Log.v(TAG, "removeHandler from " + TAG);
        ((AS3XManager) getApplication()).removeHandler(handler);

        ((AS3XManager) getApplication()).sendSaveFlashCommand();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler that closes the reading dialog is removed at pause, so it is closed here.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.individual_mix, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    /**
     * Clamps the value to the range -100 to 100, so the byte cast keeps the number. Tag minus 100
     * picks the register, and the result is returned so the caller's modifiedValue holds the
     * clamped number. Example: -150 becomes -100 and, from the field tagged 102, is stored in
     * mixNegRate. Any other tag writes no register but still calls synchronizeStructs.
     */
    public int modifyValue(int value, EditText valueHolder) {
         int selectedFunction = Integer.parseInt(valueHolder.getTag().toString()) - 100;

        if (value < -100){
            value = -100;
        } else if (value > 100) {
            value = 100;
        }

        if(selectedFunction == 1) {
                //Positive rate value modification
                registerStruct.regs.mixes[mixIndex].mixPosRate = (byte)value;
             }else if (selectedFunction == 2){
                //Negative rate value modification
                registerStruct.regs.mixes[mixIndex].mixNegRate = (byte)value;
                // Only this branch writes the number back into the field; for the others,
                // refreshScreen rewrites the text with a "%" sign afterwards.
                valueHolder.setText( "" + value );
             }else if (selectedFunction == 3) {
                //Offset value modification
                registerStruct.regs.mixes[mixIndex].offset = (byte)value;
             }
            ((AS3XManager) IndividualMixActivity.this.getApplication()).synchronizeStructs(registerStruct);

        return value;
    }


    /**
     * The selected state set here is what switchPositionChanged reads to decide whether a position
     * bit is cleared or set.
     */
    private void setPositionButtonSelected(Button button, boolean selected) {
        if(selected) {
            button.setBackgroundResource(R.drawable.box_orange);
            button.setSelected(true);
        } else {
            button.setBackgroundResource(R.drawable.box_gray);
            button.setSelected(false);
        }
    }

    /**
     * Redraws the whole screen from registerStruct: it rebuilds the available lists, reads the
     * master, slave, switch, trim and rate registers of this mix, and selects the matching spinner
     * rows. Those setSelection calls can fire the spinner listeners again, and they call back
     * here.
     */
    private void refreshScreen() {

        Spinner masterSpinner = (Spinner) findViewById(R.id.individual_mix_masterspiner);
        Spinner slaveSpinner = (Spinner) findViewById(R.id.individual_mix_slavespinner);
        Spinner portSpinner = (Spinner) findViewById(R.id.individual_mix_output_spinner);
        Spinner switchSpinner = (Spinner) findViewById(R.id.individual_mix_switch_spinner);

        EditText nameLabel = (EditText) findViewById(R.id.individual_mix_name_edit);
        EditText offsetLabel = (EditText) findViewById(R.id.individual_mix_offset);
        EditText posRateLabel = (EditText) findViewById(R.id.individual_mix_pos_rate);
        EditText negRateLabel = (EditText) findViewById(R.id.individual_mix_neg_rate);

        FrameLayout switchPositionView = (FrameLayout) findViewById(R.id.individual_mix_switch_position_frame);

        // This also recomputes currentOutputPort from the servo output bytes, so the port row
        // below follows the registers rather than the last tap.
        determineAvailableChannels();

        currentMaster = registerStruct.regs.mixes[mixIndex].mixMaster.mixMaster;
        currentSlave = registerStruct.regs.mixes[mixIndex].mixSlave;

        // conditionID 0x00 maps to switch row 0 and 0x1F to row 1. Any other code c maps to name
        // index c + 1; for example c = 1 gives index 2, the first name after IHN and "ON". The
        // position buttons are shown only for that last case.
        if (registerStruct.regs.mixes[mixIndex].conditionID == 0x00) {
            currentSwitch = 0x00;
            currentSwitchNameIndex = 0;
            switchPositionView.setVisibility(View.INVISIBLE);
            switchSpinner.setSelection(0);
        } else if(registerStruct.regs.mixes[mixIndex].conditionID == 0x1F) {
            currentSwitch = 0x1F;
            currentSwitchNameIndex = 1;
            switchSpinner.setSelection(1);
            switchPositionView.setVisibility(View.INVISIBLE);
        } else {
            currentSwitch = registerStruct.regs.mixes[mixIndex].conditionID;
            currentSwitchNameIndex = currentSwitch + 2-1;
            switchSpinner.setSelection(availableSwitches.indexOf("" + currentSwitchNameIndex));
            switchPositionView.setVisibility(View.VISIBLE);

            // Buttons tagged 400, 401 and 402 show bits 0, 1 and 2 of activePositions. Example:
            // activePositions 0b101 selects 400 and 402.
            for (int i = 0; i < 3 ; i++) {
                Button button = (Button) switchPositionView.findViewWithTag("" + (400 + i));

                if((registerStruct.regs.mixes[mixIndex].activePositions & (1 << i)) != 0x00) {
                    setPositionButtonSelected(button, true);
                } else {
                    setPositionButtonSelected(button, false);
                }
            }
        }

        nameLabel.setText(currentModel.mixNames.get(mixIndex));

        trimSwitch.changeSwitchState(registerStruct.regs.mixes[mixIndex].mixMaster.trimEnabled != 0x00);

        // For slave codes 0x01 to 0x0B the name index equals the code, and its string's position
        // in availableChannels is the spinner row.
        if( (currentSlave >= 0x01) && (currentSlave <= 0x0B) ) {

            currentSlaveNameIndex = currentSlave - 0x01 + 1;
            slaveSpinner.setSelection(availableChannels.indexOf("" + currentSlaveNameIndex));
        }
        else if( (currentSlave >= 0x10) && (currentSlave <= 0x12) ) {
            // Example: with slaveRollIndex 3, code 0x11 gives name index 4, pitch.
            currentSlaveNameIndex = slaveRollIndex + (currentSlave - 0x10);
            slaveSpinner.setSelection(availableChannels.indexOf("" + currentSlaveNameIndex));
        }
        else {
            slaveSpinner.setSelection(0);
        }

        // Master codes 0x01 to 0x0B map to rows code + 3 (0x01 gives row 4, gear), and 0x10 to
        // 0x12 map to rows 1 to 3 (roll, pitch, yaw). Any other code shows IHN.
        if( (currentMaster != 0) && (currentMaster <= 0x0B) ) {
            currentMasterNameIndex =  currentMaster - 0x01 + 4;
            masterSpinner.setSelection(currentMasterNameIndex);
        }
        else if( (currentMaster >= 0x10) && (currentMaster <= 0x12) ) {
            currentMasterNameIndex = currentMaster - 0x10 + 1;
            masterSpinner.setSelection(currentMasterNameIndex);
        }
        else {
            currentMasterNameIndex = 0;
            masterSpinner.setSelection(currentMasterNameIndex);
        }

        // If a port holds this surface and the spinner is unlocked, that port's row is selected.
        // If the spinner is locked, it is hidden on the last row, IHN. Otherwise IHN is shown.
        if((currentOutputPort != portIHNIndex) && (portSpinner.isClickable())) {
            currentPortNameIndex = availablePorts.indexOf("" + currentOutputPort);
            portSpinner.setSelection(currentPortNameIndex);
            portSpinner.setVisibility(View.VISIBLE);
        }else if (!portSpinner.isClickable()){

            portSpinner.setSelection(availablePorts.size()-1);
            portSpinner.setVisibility(View.INVISIBLE);

        } else {
            currentPortNameIndex = currentOutputPort;
            portSpinner.setSelection(availablePorts.size()-1);
            portSpinner.setVisibility(View.VISIBLE);
        }

        // Rates and offset are signed bytes, so the int cast shows negatives: a stored -50 reads
        // "-50%".
        posRateLabel.setText( (int)registerStruct.regs.mixes[mixIndex].mixPosRate + "%");
        negRateLabel.setText( (int)registerStruct.regs.mixes[mixIndex].mixNegRate + "%");
        offsetLabel.setText( (int)registerStruct.regs.mixes[mixIndex].offset + "%");
    }

    /*
            Creating ArrayLists from which the adapters will use values to populate the spinners
         */
    private void determineAvailableChannels() {
        Log.v(TAG, "determineAvailableChannels");
        availableChannels.clear();
        availableSwitches.clear();
        availablePorts.clear();

        currentOutputPort = VALUE_UNDEF;

        /*
        Adding switch indexes to available switches arrayList
         */
        availableSwitches.add("" + 0x00); //IHN
        availableSwitches.add("" + 0x01); //SWITCH ON


        /*
        The IHN entry is available for every surface.
         */
        availableChannels.add("" + 0);

        // For each transmitter channel whose slot code s is 0x01 to 0x0B, it offers slave name
        // index s and switch name index s + 1. Example: s = 1 adds slave "1" (gear) and switch "2"
        // (gear).
        if (assignedSurface !=  VALUE_UNDEF) {
            for (int j = 0; j < currentModel.numberOfChannelsTransmitter; j++) {

                if ((registerStruct.regs.system.channel2slot[j] >= 0x01) && (registerStruct.regs.system.channel2slot[j] <= 0x0B)) {
                    availableChannels.add("" + (int) registerStruct.regs.system.channel2slot[j]);
                    availableSwitches.add("" + (registerStruct.regs.system.channel2slot[j] - 0x01 + 2));
                    Log.v(TAG, "assignedSurface availableChannels " + (int) registerStruct.regs.system.channel2slot[j]);
                    Log.v(TAG, "assignedSurface availableSwitches " + (registerStruct.regs.system.channel2slot[j] - 0x01 + 2));
                }
            }
        }

        // Roll and pitch are offered for every model; yaw is left out when wingType is 7 or
        // tailType is 5.
        slaveRollIndex = slaveNames.size()-3;
        availableChannels.add("" + (slaveRollIndex));
        availableChannels.add("" + (slaveRollIndex + 1));

        if ( (currentModel.wingType != 7) && (currentModel.tailType != 5) ) {
            availableChannels.add("" + (slaveRollIndex + 2));
        }

        /*
        slaveIHNIndex is the location of IHN for the Slave arrays, portIHNIndex is for the output port IHN.
        portIHNIndex is the last entry from the portNames array
        */
        slaveIHNIndex = 0;

        /*
         scanning through the outputSurface2servo values to determine if the current mix
         has already been set.
         */
        for (int j = 0; j < currentModel.numberOfChannels; j++) {

            // A port is offered when its byte is 0x01 to 0x0B or 255, or, in the else branch, when
            // its low seven bits equal this surface's code. Example: assignedSurface 2 gives 0x40
            // | 34 = 0x62, and that port becomes currentOutputPort.
            if( ( (registerStruct.regs.servo.outputSurface2servo[j] >= 0x01) && (registerStruct.regs.servo.outputSurface2servo[j] <= 0x0B) ) ||
                    (registerStruct.regs.servo.outputSurface2servo[j] & 0xFF) == VALUE_UNDEF ) {

                availablePorts.add("" + j);
            } else {
                if (assignedSurface !=  VALUE_UNDEF){
                    if ((registerStruct.regs.servo.outputSurface2servo[j] & 0x7F) == (0x40 | (32 + assignedSurface))) {

                        currentOutputPort = j;
                        availablePorts.add("" + j);
                    }
                }
            }

        }

        /*
        last entry of the port names is the name of IHN
         */
        portIHNIndex = portNames.size()-1;

        // If no port holds this surface, the current port is IHN, the last portNames entry.
        if(currentOutputPort == VALUE_UNDEF) {
            currentOutputPort = portIHNIndex;
        }

        // IHN is added last, so it is the last port row; refreshScreen selects it with
        // availablePorts.size() - 1.
        availablePorts.add("" + portIHNIndex);

        Log.v(TAG, "available availableChannels " + availableChannels.size() + " availableChannels " + availableChannels);
        Log.v(TAG, "available availableSwitches " + availableSwitches.size() + " availableSwitches " + availableSwitches);
        Log.v(TAG, "available availablePorts " + availablePorts.size() + " availablePorts " + availablePorts);
    }

    /*
    Converts the selected picker row into the current slave, master, port or switch value
     */
    public void didSelectSpinnerRow(int tag, int row) {

        if (tag == SLAVE_PICKER_TAG) {

            currentSlaveNameIndex = Integer.parseInt(availableChannels.get(row));
            if (currentSlaveNameIndex == 0){
                currentSlave = 0x00;
            }else {

                if (currentSlaveNameIndex >= slaveRollIndex) {

                    currentSlave = currentSlaveNameIndex - slaveRollIndex + 0x10;
                } else {

                    currentSlave = currentSlaveNameIndex + 0x01 - 1;
                }
            }
        }else if (tag == MASTER_PICKER_TAG) {

            currentMasterNameIndex = row;
            if (currentMasterNameIndex == 0x00){

                currentMaster = 0x00;
            } else {

                if( (currentMasterNameIndex < 4) ) {
                    currentMaster = currentMasterNameIndex + 0x10 - 1;
                } else {
                    currentMaster = currentMasterNameIndex + 0x01 - 4 ;
                }
            }
        } else  if (tag == PORT_PICKER_TAG) {

            // The stored value is either a servo output index or portIHNIndex, which setMixValues
            // treats as "no port".
            currentOutputPort = Integer.parseInt(availablePorts.get(row));
            currentPortNameIndex = row;

        } else if (tag == SWITCH_PICKER_TAG) {
            currentSwitchNameIndex = Integer.parseInt(availableSwitches.get(row));

            if(currentSwitchNameIndex > 1) {
                currentSwitch = currentSwitchNameIndex - 2 + 0x01;
            } else if (currentSwitchNameIndex == 1) {
                currentSwitch = 0x1F;
            } else {
                currentSwitch = 0x00;
            }


        }

    }

    /*
    Assigns the given axis to the surface and resets its travel to 100 with no sub trim.
     */
    public void initializeSurface(int surfaceValue, int surface2Ax) {
        // Does nothing for the unset surface value 255.
        if (surfaceValue != VALUE_UNDEF) {
            registerStruct.regs.surface[surfaceValue].associatedAxis = (byte)surface2Ax;
            registerStruct.regs.surface[surfaceValue].negTravel = (byte)100;
            registerStruct.regs.surface[surfaceValue].posTravel = (byte)100;
            registerStruct.regs.surface[surfaceValue].subTrimH = (byte)0x00;
            registerStruct.regs.surface[surfaceValue].subTrimL = (byte)0x00;
        }
    }

    /**
     * Unlike initializeSurface, this does not check for 255. It zeroes the mix's condition,
     * master, slave, trim and both rates, but leaves offset and activePositions as they are.
     */
    public void initializeMixSurface(int surfaceValue, int surface2Ax) {

        registerStruct.regs.surface[surfaceValue].associatedAxis = (byte)surface2Ax;
        registerStruct.regs.mixes[mixIndex].conditionID = 0x00;
        registerStruct.regs.mixes[mixIndex].mixMaster.mixMaster = 0x00;
        registerStruct.regs.mixes[mixIndex].mixSlave = 0x00;
        registerStruct.regs.mixes[mixIndex].mixMaster.trimEnabled = 0x00;
        registerStruct.regs.mixes[mixIndex].mixNegRate = 0x00;
        registerStruct.regs.mixes[mixIndex].mixPosRate = 0x00;

    }

    /*
    This method clears all the slave aliases associated with this mix on the UI/Mix Struct
     */
    private void clearMixFromSurface() {
        int surface;

        // A surface with axis 0 is given axis 28 with default travel and no sub trim before the
        // links are cleared.
        if (assignedSurface != VALUE_UNDEF) {
            if (registerStruct.regs.surface[assignedSurface].associatedAxis == 0) {
                initializeSurface(assignedSurface, 28);
            }
        }
        // Each of surfaces 0 to 6 that points at this mix is set to associatedMix 0x07, which ends
        // its link to this mix.
        for(surface =0; surface < 7; surface++) {
            if (registerStruct.regs.surface[surface].associatedMix == mixIndex) {
                registerStruct.regs.surface[surface].associatedMix = (byte)0x07;
            }
        }
    }

    /*
    * When there is a channel assignment on a surface
    * we need to associate this mix with that surface button
    * so that when the Surface Button gets pressed, the correct mix gets
    * updated.
    * We also take the same mix and associate it with the slave
    */
    private void associateMixToAxis(int axis) {

        //We get the new slave channel assignment, and determine which surface(s)
        // if any go with it
        int surface;
        Spinner portSpinner = (Spinner) findViewById(R.id.individual_mix_output_spinner);

        if (axis == 0x10) {
            //If setting the mix to a roll type channel, the code below traverses the surface array
            // and if the surface's associatedAxis is one of the ones used by aileron
            //We assign to it the current mix number

            for (surface = 0; surface < 0x07; surface++) {
                if ((registerStruct.regs.surface[surface].associatedAxis == 0x01) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x02) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x03) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x04) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x05) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x0C) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x0D) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x0E) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x0F) ) {

                    registerStruct.regs.surface[surface].associatedMix = (byte)(mixIndex);
                }
            }
            // Surfaces linked this way are driven by their own axis, so no separate output port
            // can be chosen for this mix.
            portSpinner.setClickable(false);
        }
        else if (axis == 0x11) {

            //If setting the mix to a pitch type channel, we need to use the elevators for this mix
            // The code below traverses the surface array
            // and if the surface's associatedAxis is on of the ones used by elevator
            //We assign to it the current mix number

            for (surface = 0; surface < 0x07; surface++) {
                if ((registerStruct.regs.surface[surface].associatedAxis == 0x06) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x07) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x08) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x0C) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x0D) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x0E) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x0F) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x18) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x19) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x1A) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x1B) ) {

                    registerStruct.regs.surface[surface].associatedMix = (byte)(mixIndex);
                }
            }
            portSpinner.setClickable(false);
        }
        else if (axis ==  0x12) {

            //If setting the mix to a yaw type channel, we need to use the rudders for this mix
            // The code below traverses the surface array
            // and if the surface's associatedAxis is one of the ones used by rudder
            //We assign to it the current mix number

            for (surface = 0; surface < 0x07; surface++) {
                if ((registerStruct.regs.surface[surface].associatedAxis == 0x09) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x0A) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x0B) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x18) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x19) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x1A) ||
                        (registerStruct.regs.surface[surface].associatedAxis == 0x1B) ) {

                    registerStruct.regs.surface[surface].associatedMix = (byte)(mixIndex);
                }
            }
            portSpinner.setClickable(false);
        }
        else if ((axis >= 0x01) && (axis <= 0x0B)) {

            registerStruct.regs.surface[assignedSurface].associatedMix = (byte)mixIndex;
            initializeSurface(assignedSurface, 0x00);
            // A channel slave drives the assigned surface directly, so choosing its output port is
            // allowed.
            portSpinner.setClickable(true);
        }

    }

    /**
    This method resets the master, slave, trim, rates and switch condition of this mix
     */
    public void clearMix() {


        registerStruct.regs.mixes[mixIndex].mixMaster.mixMaster = 0x00;
        registerStruct.regs.mixes[mixIndex].mixSlave = 0x00;
        registerStruct.regs.mixes[mixIndex].mixMaster.trimEnabled = 0x00;

        registerStruct.regs.mixes[mixIndex].mixPosRate = 0x00;
        registerStruct.regs.mixes[mixIndex].mixNegRate = 0x00;
        registerStruct.regs.mixes[mixIndex].conditionID = 0x00;
    }

    /*
    Once the user selects which mix type this surface button pertains to,
     we must assign this channel to the surface UI struct
     */
    public void setMixValues(int tag) {

        int previousSlave = registerStruct.regs.mixes[mixIndex].mixSlave;
        int previousMaster = registerStruct.regs.mixes[mixIndex].mixMaster.mixMaster;
        if (tag == SLAVE_PICKER_TAG) {

            if(currentSlave != previousSlave) {

                // Choosing IHN over a set slave only zeroes mixSlave and leaves the surface links
                // as they are. Any other change clears the links and rebuilds them for the new
                // slave before writing it. Example: a change from 0x10 to 0x02 drops the roll
                // surfaces' links and links assignedSurface instead.
                if ((currentSlaveNameIndex == slaveIHNIndex) && (previousSlave != 0x00)) {
                    registerStruct.regs.mixes[mixIndex].mixSlave = (byte)0x00;
                } else {
                    clearMixFromSurface();
                    associateMixToAxis(currentSlave);
                    registerStruct.regs.mixes[mixIndex].mixSlave = (byte) currentSlave;
                }
            }
        }else if (tag == MASTER_PICKER_TAG) {
            if(currentMaster != previousMaster) {
                registerStruct.regs.mixes[mixIndex].mixMaster.mixMaster = (byte)currentMaster;
            }
        }else if (tag == PORT_PICKER_TAG) {

            if (assignedSurface != VALUE_UNDEF) {

                // Each port above 3 that holds this surface gets the byte i - 3 (port 5 gets 2);
                // ports 0 to 3 are not reset by this loop.
                for (int i =0; i < currentModel.numberOfChannels; i++) {

                    //Let's turn off this surface in all the ports
                    if (((registerStruct.regs.servo.outputSurface2servo[i] & 0x7F) == (0x40 | (32 + assignedSurface)))
                             && (i > 0x03)){

                        registerStruct.regs.servo.outputSurface2servo[i] = (byte) (i - 0x03);
                    }
                }

                //If not  an IHN assignment we assign this surface to the selected port
                if(currentOutputPort != portIHNIndex)  {
                    // Writes this surface's code into the chosen port; choosing IHN leaves the
                    // surface on no port.
                    registerStruct.regs.servo.outputSurface2servo[currentOutputPort] = (byte) (0x40 | (32 + assignedSurface));

                }
            }
        }else if (tag == SWITCH_PICKER_TAG) {
            // currentSwitch is already a register code, such as 0x1F for "ON", as produced by
            // didSelectSpinnerRow.
            registerStruct.regs.mixes[mixIndex].conditionID = (byte)currentSwitch;
        }


        ((AS3XManager) IndividualMixActivity.this.getApplication()).synchronizeStructs(registerStruct);

        // The redraw can fire the spinner listeners again through setSelection; those calls come
        // back into this method.
        refreshScreen();

    }

    /**
     * Each position button toggles one bit of activePositions, based on its selected state before
     * the tap. Nothing changes unless currentSwitch is a real switch, that is neither 0 nor 0x1F.
     * The button's look is then refreshed from the bits by refreshScreen.
     */
    public void switchPositionChanged(View v) {

        /* the switch position is obtained from the passed UI button's 'tag' */
        int tag = Integer.parseInt(v.getTag().toString());

        if(v.isSelected()) {
            if((currentSwitch > 0) && (currentSwitch != 0x1F)) {
                int mask = 255;

                // The masks clear one bit each: 254 clears bit 0, 253 bit 1 and 251 bit 2.
                // Example: tag 401 turns 0b111 into 0b101. Any other tag keeps 255, which clears
                // nothing.
                if (tag == 400) {
                    mask = 254;
                } else if (tag == 401) {
                    mask = 253;
                } else if (tag == 402) {
                    mask = 251;
                }

                registerStruct.regs.mixes[mixIndex].activePositions &= mask;
            }
        } else {
            if ((currentSwitch > 0) && (currentSwitch != 0x1F)) {
                // Tag 400 + n sets bit n; for example 402 gives mask 4.
                int mask = (1 << (tag - 400));
                registerStruct.regs.mixes[mixIndex].activePositions |= mask;

            }
        }

        ((AS3XManager) IndividualMixActivity.this.getApplication()).synchronizeStructs(registerStruct);

        refreshScreen();
    }

    public void showTutorialView(View v){

        // Opens the mixing tutorial as a separate activity over this screen.
        Intent intent = new Intent(this, TutorialMixing.class);
        startActivity(intent);

    }
    /**
     * Observes the trim switch and copies its state into the mix's trimEnabled register, then
     * syncs and redraws like the spinners do.
     */
    private class SpektrumSwitchUpdater implements Observer {
        SpektrumSwitch spektrumSwitch;

        public SpektrumSwitchUpdater(SpektrumSwitch spektrumSwitch) {
            this.spektrumSwitch = spektrumSwitch;
        }

        public void update(Observable o, Object arg) {
            // The argument is a Number array; element 1 is the switch state, and any nonzero value
            // counts as on.
            Number[] data = (Number[])arg;
            int id = data[0].intValue();

            boolean state;
            if(data[1].intValue() != 0) {
                state = true;
            } else {
                state = false;
            }

            if (state) {
                registerStruct.regs.mixes[mixIndex].mixMaster.trimEnabled = 0x01;
            } else {
                registerStruct.regs.mixes[mixIndex].mixMaster.trimEnabled = 0x00;
            }

            ((AS3XManager) IndividualMixActivity.this.getApplication()).synchronizeStructs(registerStruct);

            refreshScreen();
        }
    }

}
