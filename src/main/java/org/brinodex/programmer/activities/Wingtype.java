/*
 * Lets the user pick a wing type and a tail type for the current model by swiping pagers, and
 * rebuilds the model's servo port map and surface settings to match. onCreate loads the
 * application's current model and builds a working register struct from it. It sets the wing pager
 * and one tail pager whose adapter is swapped between the five normal tails and the three delta
 * tails. When a pager settles on a new page, its adapter's setPrimaryItem updates wingType or
 * tailType, moves to a tail that fits the port count, and calls setWingType. setWingType resets
 * the map, assigns the wing ports, then has setTailType assign the tail ports and push the struct
 * back to the application. onResume and onPause attach and detach the shared sync button and
 * message handler; onPause also saves the models and sends a flash-save command.
 */
package org.brinodex.programmer.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.Structs;
import org.brinodex.programmer.tutorials.TutorialWingType;

//
//	Wingtype activity
//----------------------------
public class Wingtype extends AppCompatActivity {

	//	constants and storage
	public Model               currentModel;
	/**
	 * Working register struct that setWingType and setTailType edit; it is rebuilt from the
	 * current model in onCreate and again in each onResume.
	 */
	private Structs            registerStruct;
	public ProgressDialog      progressDialog;

	/**
	 * Created in onResume and registered with the application so receiver sync messages reach this
	 * screen; onPause unregisters it.
	 */
	private Handler            handler;

	public boolean changeWingType;
	public boolean allowWingType;
	
	/**
	 * tailType 0 to 4 index the normal tail pager; 5 to 7 belong to the delta pager at tailType -
	 * 5. wingType indexes wingTypeNames and the wing pager, with 7 being the elevon wing.
	 */
	private int tailType;
	private int wingType;
	/**
	 * Next free surface slot while setWingType and setTailType rebuild the map; reset to 0 at the
	 * start of each rebuild. The largest combination, four ailerons with dual rudder/elevator,
	 * uses slots 0 to 7.
	 */
	private int assignedSurface;

	/**
	 * Set by setWingType to 0, 1 or 2 according to how many flap outputs the wing type has (the
	 * flaperon counts as one).
	 */
	private int numberOfFlaps;

	// Debugging
	private final String       TAG = Wingtype.class.getSimpleName();

	/**
	 * Indexed by wingType, which is also the wing pager position.
	 */
	public String[] wingTypeNames       = {"WING: NORMAL", "WING: DUAL AILERON", "WING: FLAPERON", "WING: 1 AILERON-1 FLAP",
										   "WING: 1 AILERON-2 FLAPS", "WING: 2 AILERON-1 FLAP", "WING: 2 AILERON-2 FLAP",
	                                       "WING: ELEVON", "WING: FOUR AILERONS"};
	/**
	 * Indexed by tailType; entries 5 to 7 are shown by the delta pager at positions 0 to 2.
	 */
	public String[] tailTypeNames       = {"TAIL: NORMAL", "TAIL: DUAL ELEVATOR", "TAIL: DUAL RUDDER", "TAIL: DUAL RUDDER/ELEV",
	                                       "TAIL: V-TAIL", "TAIL: NO RUDDER" , "TAIL: RUDDER", "TAIL: DUAL RUDDER"};
	/**
	 * Ports that setWingType takes for each wing type and setTailType for each normal tail type,
	 * besides the throttle on port 0.
	 */
	private final int[] wingTypePorts   = {1, 2, 2, 2, 3, 3, 4, 2, 4};
	private final int[] tailTypePorts   = {2, 3, 3, 4, 2};

	/**
	 * Both adapters are kept so that changeTailView can swap them on the single tailTypePager.
	 */
	TailTypePagerAdapter         tailTypeAdapter;
	DeltaTailTypePagerAdapter	 deltaTailTypeAdapter;

	ViewPager tailTypePager;
	/**
	 * Stays false until the first global layout callback. Until then, every setPrimaryItem handler
	 * ignores page changes, so the setCurrentItem calls made in onCreate do not rewrite the
	 * configuration.
	 */
	boolean   modifyWingType      = false;

	/**
	 * Ports not yet mapped during a rebuild. It is refilled with 0 to numberOfChannels - 1 by
	 * defaultOutputs and shrinks as each port is claimed. Integer values are removed through
	 * remove(Object), so the value is removed and not the index.
	 */
	private ArrayList<Number> unassignedPorts = new ArrayList<Number>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(getSupportActionBar() != null){
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().hide();
		}

		// The model and the struct are read here and again in onResume.
		currentModel        = ((AS3XManager) getApplication()).modelCache.getCurrentModel();
		registerStruct      = new Structs(currentModel.registerStruct.regs.getAsByte(),
		                                  currentModel.registerStruct.identity.getAsByte());

		// Scale the UI for different screen types
		DisplayMetrics dm = getResources().getDisplayMetrics();
		currentModel.createServos(dm.density, dm.widthPixels);

		// Assign some model parameters to local variables
		wingType = currentModel.wingType;
		tailType = currentModel.tailType;
		// Set before the pagers get adapters so the first setPrimaryItem calls do nothing.
		modifyWingType = false;

		setContentView(R.layout.activity_wingtype);

		//Initialize de ViewPager and Views for the WingType.
		WingTypePagerAdapter wingTypeAdapter = new WingTypePagerAdapter();
		ViewPager wingTypePager = (ViewPager) findViewById(R.id.wingtype_pager_holder);
		wingTypePager.setTag("5000");
		wingTypePager.setAdapter(wingTypeAdapter);
		// Opens the wing pager on the model's stored wing type; no rebuild runs because
		// modifyWingType is still false.
		wingTypePager.setCurrentItem(wingType);

		deltaTailTypeAdapter = new DeltaTailTypePagerAdapter();
		ViewPager deltaTailTypePager = (ViewPager) findViewById(R.id.delta_tailtype_pager_holder);
		deltaTailTypePager.setTag("7000");

		//Initialize de ViewPager and Views for the TailType.
		tailTypeAdapter = new TailTypePagerAdapter();
		tailTypePager = (ViewPager) findViewById(R.id.tailtype_pager_holder);
		tailTypePager.setTag("6000");

		// A stored tail type of 5 or more is a delta tail, so the tail pager starts with the delta
		// adapter at tailType - 5.
		if(tailType >= 5){
			tailTypePager.setAdapter(deltaTailTypeAdapter);
			tailTypePager.setCurrentItem(tailType - 5);
			changeTailView(false);
		}else{
			tailTypePager.setAdapter(tailTypeAdapter);
			tailTypePager.setCurrentItem(tailType);
			changeTailView(true);
		}

		TextView individualMixName = (TextView)findViewById(R.id.individual_mix_name);

		// This pager never gets an adapter here; its global layout callback only turns on
		// modifyWingType. The listener is never removed, so it sets the flag on every later layout
		// pass as well.
		deltaTailTypePager.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				modifyWingType = true;
			}
		});


		// Back and next are only used when the screen runs inside the setup wizard; otherwise they
		// are hidden.
		if(!((AS3XManager) getApplication()).wizardMode){
			Button back = (Button) findViewById(R.id.back_button);
			Button next = (Button) findViewById(R.id.next_button);
			back.setVisibility(View.INVISIBLE);
			next.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Utils.setOrientation(this);

		// The sync button is one view owned by the application. A view can have only one parent,
		// so it is attached here and detached again in onPause.
		FrameLayout mainFrame = (FrameLayout) findViewById(R.id.wingtype_main_frame);
		Button syncButton = ((AS3XManager) getApplication()).getSyncButton();
		if(((AS3XManager) getApplication()).wizardMode)
			((FrameLayout.LayoutParams)syncButton.getLayoutParams()).setMargins(0, 10, 50, 0);
		mainFrame.addView(syncButton);

		// The working struct is rebuilt from the current model every time the screen comes back.
		registerStruct      = null;
		currentModel        = ((AS3XManager) getApplication()).modelCache.getCurrentModel();
		registerStruct      = new Structs(currentModel.registerStruct.regs.getAsByte(),
		                                  currentModel.registerStruct.identity.getAsByte());

		// Handles three receiver sync messages: show a "Reading Receiver" progress dialog, advance
		// it by one, and dismiss it. The update and hide messages expect a prior show message,
		// because progressDialog is only created there.
		handler    = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == AS3XManager.SHOW_CONNECTING_DIALOG) {
					Toast.makeText(getApplicationContext(), "Receiver Out of Sync", Toast.LENGTH_SHORT).show();
					progressDialog = ProgressDialog.show(Wingtype.this, "", "Reading Receiver");
					// The progress dialog counts up to 8 steps, one for each update message.
					progressDialog.setMax(8);
					progressDialog.setProgress(0);
				}else if (msg.what == AS3XManager.UPDATE_CONNECTING_DIALOG) {
					progressDialog.setProgress(progressDialog.getProgress() + 1);
				}else if (msg.what == AS3XManager.HIDE_CONNECTING_DIALOG) {
					if(progressDialog.isShowing())
						progressDialog.dismiss();
				}
				super.handleMessage(msg);
			}
		};

		Log.v(TAG, "addHandler from " + TAG);
		((AS3XManager) getApplication()).addHandler(handler);
	}


	@Override
	public void onPause()
	{
		super.onPause();

		FrameLayout mainFrame = (FrameLayout) findViewById(R.id.wingtype_main_frame);
		// Detached so another screen can attach the shared sync button.
		mainFrame.removeView(((AS3XManager) getApplication()).getSyncButton());
		// Scale the UI for different screen types
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Servo views are rebuilt for the current screen density and width before the models are
		// saved.
		currentModel.createServos(dm.density, dm.widthPixels);

		((AS3XManager) getApplication()).saveModels();

		// The handler is removed before the flash-save command is sent, so progress messages that
		// arrive after this point no longer reach this screen.
		Log.v(TAG, "removeHandler from " + TAG);
		((AS3XManager) getApplication()).removeHandler(handler);
		((AS3XManager) getApplication()).sendSaveFlashCommand();
	}


	@Override
	public void onBackPressed() {
		int messageID;
		// Picks the transmitter setup reminder by flap count. Wing types 2, 3 and 5 use the
		// one-flap text, 4 and 6 the two-flap text, and all others the plain text.
		if(wingType == 3 || wingType == 5 || wingType == 2)
			messageID = R.string.alert_transmitter_setup_1_flap;
		else if(wingType == 4 || wingType == 6)
			messageID = R.string.alert_transmitter_setup_2_flap;
		else
			messageID = R.string.alert_transmitter_setup_normal;

		// The dialog cannot be cancelled, and the screen only closes through its OK button; the
		// default back handling is never called.
		new AlertDialog.Builder(this)
				.setMessage(messageID)
				.setCancelable(false)
				.setTitle(R.string.alert_transmitter_setup_tittle)
				.setPositiveButton(R.string.alert_transmitter_setup_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).show();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.wingtype, menu);

		return true;
	}


	/**
	 * Restores the fixed default byte for output entries 0 to 9, refills unassignedPorts with
	 * every channel of the model, and clears all eight surfaces. setWingType relies on this clean
	 * start before it claims any port.
	 */
	private void defaultOutputs(){
		registerStruct.regs.servo.outputSurface2servo[0] =  0;
		registerStruct.regs.servo.outputSurface2servo[1] = 16;
		registerStruct.regs.servo.outputSurface2servo[2] = 17;
		registerStruct.regs.servo.outputSurface2servo[3] = 18;
		registerStruct.regs.servo.outputSurface2servo[4] =  1;
		registerStruct.regs.servo.outputSurface2servo[5] =  2;
		registerStruct.regs.servo.outputSurface2servo[6] =  3;
		registerStruct.regs.servo.outputSurface2servo[7] =  4;
		registerStruct.regs.servo.outputSurface2servo[8] =  5;
		registerStruct.regs.servo.outputSurface2servo[9] =  6;

		// Every port, including throttle port 0, starts as free; setWingType then removes port 0
		// itself.
		unassignedPorts.clear();
		for(int port = 0; port < currentModel.numberOfChannels; port++)
			unassignedPorts.add(port);

		resetSurfaces();
	}

	/**
	 * Binds a surface slot to the given axis value and resets its mix, its travel on both sides to
	 * 100, and its sub-trim to 0.
	 */
	void initializeSurface(int surfaceValue, int surface2Ax){
		registerStruct.regs.surface[surfaceValue].associatedAxis = (byte) surface2Ax;
		registerStruct.regs.surface[surfaceValue].associatedMix = 7;
		registerStruct.regs.surface[surfaceValue].negTravel = 100;
		registerStruct.regs.surface[surfaceValue].posTravel = 100;
		registerStruct.regs.surface[surfaceValue].subTrimH = 0;
		registerStruct.regs.surface[surfaceValue].subTrimL = 0;
	}

	/**
	 * Gives all eight surface slots the same settings as initializeSurface, but with axis value
	 * 28, so that slots no wing or tail uses are left in a known state.
	 */
	void resetSurfaces(){
		for(int surfaceValue = 0; surfaceValue < 8; surfaceValue++){
			registerStruct.regs.surface[surfaceValue].associatedAxis = 28;
			registerStruct.regs.surface[surfaceValue].associatedMix = 7;
			registerStruct.regs.surface[surfaceValue].negTravel = 100;
			registerStruct.regs.surface[surfaceValue].posTravel = 100;
			registerStruct.regs.surface[surfaceValue].subTrimH = 0;
			registerStruct.regs.surface[surfaceValue].subTrimL = 0;
		}
	}

	/**
	 * Swaps the tail adapter and shows tailType on it; the delta pager shows type 5 and up at
	 * tailType - 5.
	 */
	private void changeTailView(boolean showNormal){
		int tempTail = showNormal ? tailType : tailType - 5;
		if(showNormal){
			tailTypePager.setAdapter(tailTypeAdapter);
			tailTypePager.setCurrentItem(tempTail);
		}else{
			tailTypePager.setAdapter(deltaTailTypeAdapter);
			tailTypePager.setCurrentItem(tempTail);
		}
	}

	/**
	 * Maps the tail surfaces onto free ports after setWingType has placed the wing, starting at
	 * the current assignedSurface. Fixed ports 2 and 3 come first, and any extra surface takes the
	 * lowest port still free. It ends by handing the struct to the application with
	 * synchronizeStructs.
	 */
	void setTailType(){
		int port;
		switch(tailType){
			case 1: //Dual elevator
				// Each map entry stores the surface slot plus 32, with the high bit set. Addition
				// binds tighter than the OR, so slot 2 gives 34 | 0x80 = 162, which is stored as
				// byte -94.
				registerStruct.regs.servo.outputSurface2servo[2] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)2);
				initializeSurface(assignedSurface, 7);
				assignedSurface++;

				registerStruct.regs.servo.outputSurface2servo[3] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)3);
				initializeSurface(assignedSurface, 9);
				assignedSurface++;

				// The third surface takes the lowest port still free. For example, normal wing on
				// 8 channels: 0 and 1 were claimed by the wing, and 2 and 3 just above, so list
				// element 0 is port 4.
				port = unassignedPorts.get(0).intValue();
				registerStruct.regs.servo.outputSurface2servo[port] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)port);
				initializeSurface(assignedSurface, 8);
				assignedSurface++;

				break;
			case 2: //Dual rudder
				registerStruct.regs.servo.outputSurface2servo[2] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)2);
				initializeSurface(assignedSurface, 6);
				assignedSurface++;

				registerStruct.regs.servo.outputSurface2servo[3] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)3);
				initializeSurface(assignedSurface, 10);
				assignedSurface++;

				port = unassignedPorts.get(0).intValue();
				registerStruct.regs.servo.outputSurface2servo[port] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)port);
				initializeSurface(assignedSurface, 11);
				assignedSurface++;
				break;
			case 3: //Dual rudder/elevator
				registerStruct.regs.servo.outputSurface2servo[2] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)2);
				initializeSurface(assignedSurface, 7);
				assignedSurface++;

				registerStruct.regs.servo.outputSurface2servo[3] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)3);
				initializeSurface(assignedSurface, 10);
				assignedSurface++;

				port = unassignedPorts.get(0).intValue();
				registerStruct.regs.servo.outputSurface2servo[port] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)port);
				initializeSurface(assignedSurface, 8);
				assignedSurface++;

				port = unassignedPorts.get(0).intValue();
				registerStruct.regs.servo.outputSurface2servo[port] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)port);
				initializeSurface(assignedSurface, 11);
				assignedSurface++;
				break;
			case 4: //V-tail
				registerStruct.regs.servo.outputSurface2servo[2] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)2);
				initializeSurface(assignedSurface, 26);
				assignedSurface++;

				registerStruct.regs.servo.outputSurface2servo[3] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)3);
				initializeSurface(assignedSurface, 25);
				assignedSurface++;
				break;
			// No tail surfaces, so no port is claimed and assignedSurface is unchanged.
			case 5: //No rudder
				break;
			case 6: //rudder
				registerStruct.regs.servo.outputSurface2servo[3] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)3);
				initializeSurface(assignedSurface, 9);
				assignedSurface++;
				break;
			// Delta tails 6 and 7 leave port 2 alone because the elevon wing already uses it. Here
			// the rudder takes port 3, and the second rudder takes the next free port, which is
			// port 4 after an elevon wing.
			case 7: //Dual rudder
				registerStruct.regs.servo.outputSurface2servo[3] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)3);
				initializeSurface(assignedSurface, 10);
				assignedSurface++;

				port = unassignedPorts.get(0).intValue();
				registerStruct.regs.servo.outputSurface2servo[port] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)port);
				initializeSurface(assignedSurface, 11);
				assignedSurface++;
				break;
			case 0: //Normal tail
			// Any tail type outside 0 to 7 is set up the same way as the normal tail.
			default: //Normal tail
				registerStruct.regs.servo.outputSurface2servo[2] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)2);
				initializeSurface(assignedSurface, 6);
				assignedSurface++;

				registerStruct.regs.servo.outputSurface2servo[3] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)3);
				initializeSurface(assignedSurface, 9);
				assignedSurface++;
				break;
		}

		((AS3XManager) getApplication()).synchronizeStructs(registerStruct);
	}

	//Rebuild the servo outputs and surfaces for the selected wing type, then for the tail type
	void setWingType(){
		// Surface slots are numbered from 0 on every rebuild, so the wing always takes the lowest
		// slots and the tail follows.
		assignedSurface = 0;
		int port;
		// Must run first: it restores the default map and refills the free-port list that every
		// case below removes from.
		defaultOutputs();
		//Port 0 is always reserved for the throttle
		registerStruct.regs.servo.outputSurface2servo[0] = -128;
		unassignedPorts.remove((Object)0);
		switch(wingType){
			case 0: //Normal wing
				registerStruct.regs.servo.outputSurface2servo[1] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)1);
				initializeSurface(assignedSurface, 1);
				assignedSurface++;

				numberOfFlaps = 0;
				break;
			case 1: //Dual aileron wing
				// ORing with 0xFFFFFF80 instead of 0x80 leaves the same low byte after the cast.
				// Slot 0 gives 0xA0, which is -96, in both cases.
				registerStruct.regs.servo.outputSurface2servo[1] = (byte)(assignedSurface+32|0xFFFFFF80);
				unassignedPorts.remove((Object)1);
				initializeSurface(assignedSurface, 2);
				assignedSurface++;

				registerStruct.regs.servo.outputSurface2servo[5] = (byte)(assignedSurface+32|0xFFFFFF80);
				unassignedPorts.remove((Object)5);
				initializeSurface(assignedSurface, 4);
				assignedSurface++;

				numberOfFlaps = 0;
				break;
			case 2: //Flaperon
				registerStruct.regs.servo.outputSurface2servo[1] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)1);
				initializeSurface(assignedSurface, 20);
				assignedSurface++;

				registerStruct.regs.servo.outputSurface2servo[5] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)5);
				initializeSurface(assignedSurface, 23);
				assignedSurface++;

				numberOfFlaps = 1;
				break;
			case 3: //1 Aileron-1 flap
				registerStruct.regs.servo.outputSurface2servo[1] = (byte)(assignedSurface+32|0xFFFFFF80);
				unassignedPorts.remove((Object)1);
				initializeSurface(assignedSurface, 1);
				assignedSurface++;

				// Flap outputs are written as fixed bytes (-126 and -125) and use no surface slot,
				// so assignedSurface is not advanced for them.
				registerStruct.regs.servo.outputSurface2servo[5] = -126;//Flap
				unassignedPorts.remove((Object)5);

				numberOfFlaps = 1;
				break;
			case 4: //1 Aileron-2 flaps
				registerStruct.regs.servo.outputSurface2servo[1] = (byte)(assignedSurface+32|0xFFFFFF80);
				unassignedPorts.remove((Object)1);
				initializeSurface(assignedSurface, 1);
				assignedSurface++;

				numberOfFlaps = 2;

				registerStruct.regs.servo.outputSurface2servo[5] = -126;//Flap
				unassignedPorts.remove((Object)5);

				// Index 2 skips ports 2 and 3, which the tail claims by number later. On 8
				// channels, after removing 0, 1 and 5 the list is [2,3,4,6,7], so the second flap
				// goes to port 4.
				port = unassignedPorts.get(2).intValue();
				registerStruct.regs.servo.outputSurface2servo[port] = -125;//Flap
				unassignedPorts.remove((Object)port);
				break;
			case 5: //2 Ailerons-1 flap
				registerStruct.regs.servo.outputSurface2servo[1] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)1);
				initializeSurface(assignedSurface, 2);
				assignedSurface++;

				registerStruct.regs.servo.outputSurface2servo[5] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)5);
				initializeSurface(assignedSurface, 4);
				assignedSurface++;

				numberOfFlaps = 1;

				port = unassignedPorts.get(2).intValue();
				registerStruct.regs.servo.outputSurface2servo[port] = -126;//Flap
				unassignedPorts.remove((Object)port);
				break;
			case 6: //2 Aileron-2 flaps
				registerStruct.regs.servo.outputSurface2servo[1] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)1);
				initializeSurface(assignedSurface, 2);
				assignedSurface++;

				registerStruct.regs.servo.outputSurface2servo[5] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)5);
				initializeSurface(assignedSurface, 4);
				assignedSurface++;

				numberOfFlaps = 2;

				// After the first flap, the same index 2 points to the next port up. On 8 channels
				// that is port 4, then port 6. With 6 channels the list would be [2,3] at the
				// second lookup, which is why the wing pager skips this type there.
				port = unassignedPorts.get(2).intValue();
				registerStruct.regs.servo.outputSurface2servo[port] = -126;//Flap
				unassignedPorts.remove((Object)port);

				port = unassignedPorts.get(2).intValue();
				registerStruct.regs.servo.outputSurface2servo[port] = -125;//Flap
				unassignedPorts.remove((Object)port);
				break;
			// Elevon uses ports 1 and 2 and is always paired with a delta tail (types 5 to 7),
			// which leave port 2 free.
			case 7: //Elevon -- Works for two channel wing, two surfaces (aileron)
				numberOfFlaps = 0;
				registerStruct.regs.servo.outputSurface2servo[1] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)1);
				initializeSurface(assignedSurface, 14);
				assignedSurface++;

				registerStruct.regs.servo.outputSurface2servo[2] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)2);
				initializeSurface(assignedSurface, 13);
				assignedSurface++;
				break;
			case 8: //Four ailerons
				registerStruct.regs.servo.outputSurface2servo[1] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)1);
				initializeSurface(assignedSurface, 2);
				assignedSurface++;

				registerStruct.regs.servo.outputSurface2servo[5] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)5);
				initializeSurface(assignedSurface, 4);
				assignedSurface++;

				port = unassignedPorts.get(2).intValue();
				registerStruct.regs.servo.outputSurface2servo[port] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)port);
				initializeSurface(assignedSurface, 3);
				assignedSurface++;

				port = unassignedPorts.get(2).intValue();
				registerStruct.regs.servo.outputSurface2servo[port] = (byte) (assignedSurface+32|0x80);
				unassignedPorts.remove((Object)port);
				initializeSurface(assignedSurface, 5);
				assignedSurface++;

				numberOfFlaps = 0;
				break;
			// An out-of-range wingType is reset to 0, but in this pass only the throttle port is
			// assigned before the tail.
			default:
				wingType = 0;
				break;
		}

		// The tail is built last so it can use the surface slots and ports the wing left.
		setTailType();
	}

	/**
	 * Returns to the caller with result "BACK" and current "0", the fields the wizard reads;
	 * nextButtonPressed does the same with "NEXT".
	 */
	public void backButtonPressed(View v) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result", "BACK");
		returnIntent.putExtra("current", "0");
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	public void nextButtonPressed(View v){
		Intent returnIntent = new Intent();
		returnIntent.putExtra("result", "NEXT");
		returnIntent.putExtra("current", "0");
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * Opens the wing type tutorial on top of this screen.
	 */
	public void showTutorialView(View v){
		Intent intent = new Intent(this, TutorialWingType.class);
		startActivity(intent);
	}


	/**
	 * Steps tailType through 0 to 4 until the tail fits the wing: the throttle, the wing and the
	 * tail together must take no more ports than the model has. Types 0 and 4 take two ports,
	 * which every offered wing leaves, so the loop always ends.
	 */
	public void searchPosibleTailtype(boolean forward)
	{
		// Called only while tailType is 0 to 4, because tailTypePorts has five entries; callers
		// move an elevon's delta tail out of this range before calling.
		boolean tailTypeFound = false;

		while (!tailTypeFound)
		{
			tailTypeFound = true;

			// Example: 6 channels and wing type 4 (3 ports). Moving backwards from tail 3 gives
			// 1+3+4=8, then tail 2 gives 7, then tail 1 gives 7, then tail 0 gives 6 and stops
			// there. Moving forwards from 1, tails 2 and 3 fail and tail 4 fits.
			if (1 + wingTypePorts[wingType] + tailTypePorts[tailType] > currentModel.numberOfChannels)
				tailTypeFound = false;

			if (!tailTypeFound)
			{
				if(forward)
				{
					tailType++;
					if(tailType > 4)
						tailType = 0;
				} else
				{
					tailType--;
					if(tailType < 0)
						tailType = 4;
				}
			}
		}

		// Moves the pager to the chosen tail. Its later setPrimaryItem sees position equal to
		// tailType and does nothing more.
		tailTypePager.setCurrentItem(tailType);
	}

	/**
	 * Supplies one page per wing type and, through setPrimaryItem, turns a settled page into a
	 * rebuild of the port map.
	 */
	private class WingTypePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// On 6 channels the last entry, four ailerons, is left out. Position 6 stays in the
			// list but is skipped in setPrimaryItem.
			return currentModel.numberOfChannels == 6 ? 8 : 9;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int resId = R.layout.wing_type;
			View view = inflater.inflate(resId, null);
			view.setTag(""+(10000 + position));

			int imageId = R.drawable.wingtype_new_0;
			ImageView wingTypeImage = (ImageView) view.findViewById(R.id.wingtype_image_reference);
			// The image is chosen by adding the position to the first drawable id, which relies on
			// the wing drawables having consecutive resource ids in position order.
			wingTypeImage.setImageResource(imageId + position);

			TextView wingTypeName = (TextView) view.findViewById(R.id.wingtype_name_label);
			wingTypeName.setText(wingTypeNames[position]);

			((ViewPager) collection).addView(view, 0);

			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Pages are their own key objects, because instantiateItem returns the inflated view.
			return arg0 == ((View) arg1);
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * No pager state is saved; the selection is restored from the model's wingType and
		 * tailType instead.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		/**
		 * ViewPager may call this many times for the same page. Comparing position with wingType
		 * limits the work to real changes, and modifyWingType blocks it during the first layout.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			Log.v(TAG, "WingTypePagerAdapter setPrimaryItem position" + position);

			if( position != wingType)
			{
				if (modifyWingType)
				{
					if(currentModel.numberOfChannels == 6)
					{
						// Position 6 cannot be used on 6 channels, so the pager jumps past it in
						// the direction of travel: from a lower wing type to 7, otherwise to 5.
						// wingType is not changed here; the next setPrimaryItem call for the new
						// page does that work.
						if (position == 6)//Skip the wing type not available with 6 channels.
						{
							ViewPager wingTypePager = (ViewPager) findViewById(R.id.wingtype_pager_holder);
							if (wingType < position) {
								wingTypePager.setCurrentItem(position + 1);
							} else {
								wingTypePager.setCurrentItem(position - 1);
							}
						}else {
							// Entering elevon switches the tail pager to the delta tails with
							// tailType 5 (no rudder); leaving it switches back to the normal tail
							// 0. This keeps tailType within the range searchPosibleTailtype can
							// index.
							if(wingType != 7 && position == 7){
								tailType = 5;
								changeTailView(false);
							}else if(wingType == 7 && position != 7){
								tailType = 0;
								changeTailView(true);
							}
							wingType = position;
							// Elevon is skipped because its delta tails are outside the port
							// table; the other wing types may move the tail pager to a tail that
							// fits.
							if(wingType != 7)
								searchPosibleTailtype(false); // search a valid tail type that fits with current wing type selected
							setWingType();


							Log.i("WINGTYPE", "wing position = " + position);
						}
					}else {
						if (wingType != 7 && position == 7) {
							tailType = 5;
							changeTailView(false);
						} else if(wingType == 7 && position != 7) {
							tailType = 0;
							changeTailView(true);
						}
						wingType = position;
						if(wingType != 7)
							searchPosibleTailtype(false); // search a valid tail type that fits with current wing type selected
						setWingType();

						Log.i("WINGTYPE", "wing position = " + position);
					}
				}
			}
		}
	}

	/**
	 * Supplies the five normal tail pages and rebuilds the map when the user settles on a
	 * different tail.
	 */
	private class TailTypePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 5;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			int resId = R.layout.tail_type_individual;

			View view = inflater.inflate(resId, null);
			view.setTag(""+(11000 + position));

			int imageId;

			imageId = R.drawable.tail_new_0;

			ImageView tailTypeImage = (ImageView) view.findViewById(R.id.name_picture_image_reference);
			// The image comes from adding the position to the first tail drawable id, so the five
			// tail images must have consecutive resource ids.
			tailTypeImage.setImageResource(imageId + position);

			TextView tailTypeName   = (TextView) view.findViewById(R.id.tailtype_name_label);
			tailTypeName.setText(tailTypeNames[position]);

			((ViewPager) collection).addView(view, 0);

			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == ((View) arg1);
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
		                           Object object) {
			Log.v(TAG, "TailTypePagerAdapter setPrimaryItem position" + position);

			// Both branches act the same: the search for a fitting tail runs in the direction the
			// user swiped, and then the map is rebuilt.
			if(currentModel.numberOfChannels == 6) {
				if (position != tailType) {
					if ((modifyWingType) && (wingType != 7))
					{
						// Acts only while a normal tail is selected and the wing is not elevon;
						// changes from the delta pager are handled by its own adapter.
						if(tailType <= 4) {
							if (tailType < position) {
								tailType = position;
								searchPosibleTailtype(true);
							} else {
								tailType = position;
								searchPosibleTailtype(false);
							}
							setWingType();
						}
					}
				}
			}else {
				if (position != tailType) {
					if ((modifyWingType) && (wingType != 7))
					{
						if(tailType <= 4) {
							// The direction is taken before tailType is overwritten. For example,
							// swiping from tail 1 to tail 2 searches forwards, so a tail that does
							// not fit is passed over in the direction of the swipe.
							boolean forward = tailType < position;
							tailType = position;
							searchPosibleTailtype(forward);
							setWingType();

							Log.i("TAILTYPE", "tail position = " + position);
						}
					}
				}
			}
		}
	}


	/**
	 * Supplies the three delta tail pages used with the elevon wing and maps position 0 to 2 onto
	 * tailType 5 to 7.
	 */
	private class DeltaTailTypePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			int resId = R.layout.tail_type_individual;

			View view = inflater.inflate(resId, null);
			view.setTag(""+(12000 + position));

			int imageId;

			imageId = R.drawable.tail_new_5;

			ImageView tailTypeImage = (ImageView) view.findViewById(R.id.name_picture_image_reference);
			tailTypeImage.setImageResource(imageId + position);

			TextView tailTypeName   = (TextView) view.findViewById(R.id.tailtype_name_label);
			// Names are offset by 5 so position 0 shows tailTypeNames[5].
			tailTypeName.setText(tailTypeNames[position + 5]);

			((ViewPager) collection).addView(view, 0);

			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == ((View) arg1);
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
		                           Object object) {
			Log.v(TAG, "DeltaTailTypePagerAdapter setPrimaryItem position" + position);
			// tailType 6 shows as position 1, so settling on position 1 when tailType is 6 does
			// nothing.
			if(position != tailType - 5){
				if(modifyWingType) {
					if (wingType == 7) {
						// Delta tails need no port check: the elevon wing takes only ports 0 to 2,
						// and type 7, the largest delta tail, adds only ports 3 and 4.
						if(tailType > 4) {
							tailType = position + 5;
							setWingType();

							Log.i("TAILTYPE", "tail position = " + (position + 5));
						}
					}
				}
			}
		}
	}
}
