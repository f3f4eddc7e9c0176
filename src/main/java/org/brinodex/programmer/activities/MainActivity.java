/*
 * Main tabbed screen that hosts the Dashboard, Settings and Models activities and ties the device
 * link to the shared AS3XManager application object. Setup happens in setPermission, which
 * onResume calls each time: once every runtime permission is granted, it imports a model passed in
 * the intent, builds the tabs and registers the plug receiver once, registers a new UI handler
 * with the application, and asks for Bluetooth to be turned on. The receiver starts the FSK
 * handler in mode 0 for a headset with a microphone and mode 1 for a USB cable, and stops it on
 * removal. The application posts messages to the handler, which show progress and mismatch
 * dialogs; their buttons lead to createNewModelHandler or selectFromExistingModelsHandler, which
 * change the current model and post createModel 1500 ms later. onPause and onDestroy undo the
 * setup only when permissionCheck shows it ran.
 */
package org.brinodex.programmer.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.Toast;

import com.ftdi.j2xx.D2xxManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.brinodex.programmer.R;
import org.brinodex.programmer.communication.bluetooth.FSKCommunication_BLUETOOTH;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.JsonProcessor;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.ModelCache;
import org.brinodex.programmer.models.Structs;

public class MainActivity extends TabActivity {
	private static final String TAG = "MainActivity";
	public static D2xxManager d2xxDriver = null;
	/**
	 * Replaced by a new instance on each granted resume, added to the application with addHandler
	 * and removed again in onPause, so at most one instance from this activity is registered at a
	 * time.
	 */
	private Handler handler;
	/**
	 * True once setPermission has found every permission granted, or from the start below API 23
	 * where runtime grants do not exist; onPause and onDestroy check it so they only tear down
	 * what setup created.
	 */
	public boolean permissionCheck;
	public boolean USB_HOST_AVAILABLE = false;
	public boolean BLE_AVAILABLE = false;
	/**
	 * Counts calls that found a permission missing; only the call that sees 0 actually shows the
	 * system request.
	 */
	int permissionCount = 0;
	/**
	 * Set on the first granted setPermission so tabs are added once per instance, even though
	 * onResume runs setup again on every return.
	 */
	public boolean staticRun = false;
	/**
	 * Created on SHOW_CONNECTING_DIALOG, advanced on UPDATE_CONNECTING_DIALOG, and dismissed on
	 * HIDE_CONNECTING_DIALOG or in onDestroy.
	 */
	public ProgressDialog progressDialog;
	/**
	 * Filled by selectFromExistingModelsHandler and indexed in onActivityResult with the ID the
	 * selector returns, so it must not change while the selector is open.
	 */
	ArrayList<Model> qualifiedModelList;

	/**
	 * Blocks the calling thread; an interrupt is printed and swallowed and the method returns
	 * early.
	 */
	private void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Only feature flags and the permission shortcut are set here; the tabs, receiver and
		// handler wait for setPermission, which needs the grants first.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		permissionCheck = false;
		staticRun = false;

		final PackageManager packageManager = getApplicationContext().getPackageManager();
		if (packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			USB_HOST_AVAILABLE = true;
		} else {
			USB_HOST_AVAILABLE = false;
		}

		if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			BLE_AVAILABLE = true;
		} else {
			BLE_AVAILABLE = false;
		}

		// Runtime permissions arrived with API 23 (M); below it, install-time grants are enough,
		// so teardown is enabled from the start.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			permissionCheck = true;
		}

		final String App_Dir = "/sdcard/Download/";
		String fileNanme = "";
		String path = App_Dir + fileNanme + "TestModel-5.srd";

		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// getMemoryClass gives the per-app heap limit in megabytes; it is only logged.
		int memoryClass = am.getMemoryClass();

		Log.v("onCreate", "memoryClass:" + Integer.toString(memoryClass));
	}

	/**
	 * Imports a model when the activity was opened with a data Uri: content Uris are read through
	 * the ContentResolver into the model cache, while file Uris are only shown in a toast.
	 */
	private void setDownloadedModel() {
		try {

			if (getIntent() != null && getIntent().getData() != null && getIntent().getData().getScheme() != null
					&& getIntent().getData().getScheme().equals("content")) {
				String typee = getIntent().getData().getPath();
				Log.v(TAG, "typee " + typee);
				Uri data = getIntent().getData();
				Toast.makeText(this, getIntent().getData().getScheme(), Toast.LENGTH_SHORT).show();
				if (data != null) {
					// Clearing the data makes the intent read as empty afterwards, so the import
					// happens once even though setPermission calls this on every resume.
					getIntent().setData(null);

					try {
						InputStream is;
						Log.v(TAG, "getIntent");

						ContentResolver cr = this.getContentResolver();
						is = cr.openInputStream(data);
						JsonProcessor processor = new JsonProcessor(new Structs(null, null), null, null);
						ModelCache modelCache = ((AS3XManager) getApplication()).modelCache;
						if (modelCache == null) {
							// The field can still be null here, so the getter is asked for the
							// cache instead.
							modelCache = ((AS3XManager) getApplication()).getModelCache();
						}
						// Any failure opening or parsing the stream lands in the catch below,
						// which reports it with a long toast.
						modelCache.getModelByStrem(is);

					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(this, "The model could not be imported", Toast.LENGTH_LONG).show();
					}
				}

			} else if (getIntent() != null && getIntent().getData() != null
					&& getIntent().getData().getScheme() != null && getIntent().getData().getScheme().equals("file")) {
				final String tmpStr = getIntent().getData().toString();

				Toast.makeText(this, tmpStr, Toast.LENGTH_LONG).show();
				if (tmpStr != null) {
					JsonProcessor processor = new JsonProcessor(new Structs(null, null), null, null);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Has the same value as REQUEST_ENABLE_BT, but the two arrive through different callbacks
	 * (onRequestPermissionsResult and onActivityResult), so they never meet.
	 */
	public final static int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
	private static final int REQUEST_CODE_ASK_PERMISSIONS = 13;
	String[] permissions = {
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.RECORD_AUDIO,
	    Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.BLUETOOTH,
	    Manifest.permission.BLUETOOTH_ADMIN,
		Manifest.permission.ACCESS_COARSE_LOCATION,
	    Manifest.permission.ACCESS_FINE_LOCATION
	};

	/**
	 * Returns true only when all seven permissions are granted. Otherwise it lists just the
	 * missing ones in the order read, audio, write, Bluetooth, Bluetooth admin, fine location,
	 * coarse location; for example, if only audio and fine location are missing, the request
	 * carries exactly those two.
	 */
	private boolean checkAndRequestPermissions() {
		int resultR = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		int resultRA = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
		int resultW = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int resultB = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH);
		int resultBA = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN);
		int resultLC = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
		int resultLF = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

		List<String> listPermissionsNeeded = new ArrayList<>();
		if (resultR != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (resultRA != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
		}
		if (resultW != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (resultB != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.BLUETOOTH);
		}
		if (resultBA != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_ADMIN);
		}
		if (resultLF != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (resultLC != PackageManager.PERMISSION_GRANTED) {
			listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		// The user is asked once per start of this screen: a second request while the first is
		// open is refused, and asking again after a denial would bring the dialog back forever.
		if (!listPermissionsNeeded.isEmpty()) {
			if (permissionCount++ == 0) {
				ActivityCompat.requestPermissions(this,
						listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
						REQUEST_ID_MULTIPLE_PERMISSIONS);
			}
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_ID_MULTIPLE_PERMISSIONS: {
			if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					|| (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)
					|| (grantResults.length > 2 && grantResults[2] == PackageManager.PERMISSION_GRANTED)) {

			} else {
				Toast.makeText(this,
						"The app was not allowed to write to your storage. Hence, it cannot function properly. Please consider granting it this permission",
						Toast.LENGTH_LONG).show();

			}
		}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v(TAG, "onRestart");

	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		Log.v(TAG, "onBackPressed");

	}

	@Override
	protected void onDestroy() {
		((AS3XManager) getApplication()).saveModels();
		super.onDestroy();
		Log.v(TAG, "onDestroy");
		// The handler that closes the reading dialog is removed at pause, so it is closed here.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// The FSK handler, receiver and Bluetooth link exist only if setup ran, so they are only
		// released then.
		if (permissionCheck) {
			((AS3XManager) getApplication()).stopFskHandler();
			if (headsetPlugReceiver != null) {
				// Nulling the field matches the null check in setPermission, which registers a new
				// receiver if setup runs again.
				unregisterReceiver(headsetPlugReceiver);
				headsetPlugReceiver = null;
			}
			// Only a Bluetooth link is disconnected here; its connected flag is cleared so the
			// shared message generator no longer reports a receiver.
			if (((AS3XManager) getApplication()).messageGenerator.communicationLink instanceof FSKCommunication_BLUETOOTH) {
				((FSKCommunication_BLUETOOTH) ((AS3XManager) getApplication()).messageGenerator.communicationLink)
						.disconnect();
				((AS3XManager) getApplication()).messageGenerator.receiverIsConnected = false;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v(TAG, "onPause");
		// Removing the handler stops application messages from opening dialogs over a paused
		// screen; the next onResume registers a new one.
		if (permissionCheck) {
			Log.v(TAG, "removeHandler from MainActivity");
			((AS3XManager) getApplication()).removeHandler(handler);
			((AS3XManager) getApplication()).sendSaveFlashCommand();
		}

	}

	/**
	 * Request code for the enable-Bluetooth prompt; a cancel result for it closes the activity in
	 * onActivityResult.
	 */
	private int REQUEST_ENABLE_BT = 1;

	@SuppressLint("HandlerLeak")
	private void setPermission() {

		// checkAndRequestPermissions returns false while a permission is missing. Because onResume
		// calls this method, it runs again after the permission dialog closes.
		boolean hasPermission = checkAndRequestPermissions();
		if (hasPermission) {
			// Everything below needs all permissions, so it sits behind the grant check and
			// repeats on every resume after the grants; the tabs and the receiver guard themselves
			// against repeats.
			Utils.setOrientation(this);
			permissionCheck = true;

			setDownloadedModel();

			if (!staticRun) {
				Log.v(TAG, "setPermission staticRun " + staticRun);
				staticRun = true;

				TabHost mTabHost = this.getTabHost();
				mTabHost.getTabWidget().setGravity(Gravity.BOTTOM);
				// Layout heights are in pixels, so landscape tabs, which show icons only, are
				// fixed at 60 px; portrait tabs with labels keep their default height.
				int tabvar = 60;
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// Tabs are added in the order Dashboard, Settings, Models, so their indices
					// are 0, 1 and 2; createNewModelHandler relies on these indices.
					mTabHost.addTab(mTabHost.newTabSpec("Dashboard").setIndicator(null,getResources().getDrawable(R.drawable.tabs_dashboard_icon_on))
							.setContent(new Intent(this, MainDashboardActivity.class)));
					mTabHost.addTab(mTabHost.newTabSpec("Settings").setIndicator(null,getResources().getDrawable(R.drawable.tabbutton_settings))
							.setContent(new Intent(this, SettingsActivity.class)));
					mTabHost.addTab(mTabHost.newTabSpec("Models").setIndicator(null,getResources().getDrawable(R.drawable.tabbutton_modelselect))
							.setContent(new Intent(this, ShowModelsActivity.class)));

					mTabHost.getTabWidget().getChildAt(0).getLayoutParams().height = tabvar;
					mTabHost.getTabWidget().getChildAt(1).getLayoutParams().height = tabvar;
					mTabHost.getTabWidget().getChildAt(2).getLayoutParams().height = tabvar;
				} else {
					mTabHost.addTab(mTabHost.newTabSpec("Dashboard")
							.setIndicator(getString(R.string.activity_dashboard_tutorial_dashboard),
									getResources().getDrawable(R.drawable.tabs_dashboard_icon_on))
							.setContent(new Intent(this, MainDashboardActivity.class)));
					mTabHost.addTab(mTabHost.newTabSpec("Settings").setIndicator(getString(R.string.action_settings),
							getResources().getDrawable(R.drawable.tabbutton_settings))
							.setContent(new Intent(this, SettingsActivity.class)));
					mTabHost.addTab(mTabHost.newTabSpec("Models")
							.setIndicator(getString(R.string.activity_showmodel_model),
									getResources().getDrawable(R.drawable.tabbutton_modelselect))
							.setContent(new Intent(this, ShowModelsActivity.class)));
				}
				mTabHost.setCurrentTab(0);
				mTabHost.setBackgroundColor(Color.WHITE);
			}
			// Registered once and unregistered in onDestroy. ACTION_HEADSET_PLUG is a sticky
			// broadcast, so the current headset state is delivered right after registration, and a
			// headset already plugged in starts the link at once.
			if (headsetPlugReceiver == null) {
				headsetPlugReceiver = new HeadsetPlugReceiver();
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
				intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
				intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
				registerReceiver(headsetPlugReceiver, intentFilter);
			}

			// Built with the no-argument constructor on the main thread that runs onResume, so
			// handleMessage runs on the UI thread and may show dialogs directly.
			handler = new Handler() {
				@Override
				public void handleMessage(android.os.Message msg) {
					Log.v(TAG, "Sync progressbar");
					try {

						if (msg.what == AS3XManager.SHOW_CONNECTING_DIALOG) {
							Log.v(TAG, "SHOW_CONNECTING_DIALOG");
							Toast.makeText(getApplicationContext(),
									getString(R.string.activity_syncreq_recvoutsync),
									Toast.LENGTH_SHORT).show();
							// The bar runs from 0 to 8 and each UPDATE message adds one, so after
							// three updates it reads 3 of 8.
							progressDialog = ProgressDialog.show(MainActivity.this,
									"", getString(R.string.readingreciever));
							progressDialog.setMax(8);
							progressDialog.setProgress(0);
						} else if (msg.what == AS3XManager.UPDATE_CONNECTING_DIALOG) {
							Log.v(TAG, "UPDATE_CONNECTING_DIALOG");
							// This relies on a SHOW message having created the dialog first.
							progressDialog.setProgress(progressDialog.getProgress() + 1);
						} else if (msg.what == AS3XManager.HIDE_CONNECTING_DIALOG) {
							Log.v(TAG, "HIDE_CONNECTING_DIALOG");
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						} else if (msg.what == AS3XManager.FSK_SERVICE_TIMEOUT) {
							Log.v(TAG, "FSK_SERVICE_TIMEOUT");
							// Non-cancelable, so the user must press OK; the button only closes
							// the alert.
							new AlertDialog.Builder(MainActivity.this).setMessage("Please power cycle the receiver.").setCancelable(false)
									.setTitle("Receiver Communication Down")
									.setPositiveButton(R.string.alert_transmitter_setup_ok,
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int id) {

										}
									}).show();
						} else if (msg.what == AS3XManager.MODEL_COPY_WARN) {
							Log.v(TAG, "MODEL_COPY_WARN");
							// Two dialogs open at once: a plain notice and a custom sync dialog
							// whose two buttons each call syncAddressWithCommand(false).
							new AlertDialog.Builder(MainActivity.this)
									.setMessage("You Would Like to Overwrite the Current Model \n OR \n You Would Like to Create a New Model")
									.setCancelable(false)
									.setTitle("Receiver Sync")
									.setPositiveButton(R.string.alert_transmitter_setup_ok,
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int id) {

										}
									}).show();

							final View promptView = LayoutInflater.from(MainActivity.this).inflate(R.layout.activity_sync, null);
							final AlertDialog alertD = new AlertDialog.Builder(MainActivity.this).create();
							final Button transferToButton = (Button) promptView.findViewById(R.id.sync_transfer_to);
							final Button transferFromButton = (Button) promptView.findViewById(R.id.sync_transfer_from);

							transferToButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Log.v(TAG, "sync_transfer_to");
									((AS3XManager) getApplication()).messageGenerator.syncAddressWithCommand(false);
								}
							});
							transferFromButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Log.v(TAG, "sync_transfer_from");
									((AS3XManager) getApplication()).messageGenerator.syncAddressWithCommand(false);
								}
							});
							alertD.setView(promptView);
							alertD.show();
						} else if (msg.what == AS3XManager.MODEL_MISSMATCH_CREATE_ONLY_ALERT) {
							// msg.obj supplies the receiver type shown in the title. This alert
							// offers only creating a model or cancelling.
							AS3XManager applicationManager = (AS3XManager) getApplication();
							Model currentModel = applicationManager.modelCache.getCurrentModel();
							Log.v(TAG, "connectedReceiverVersion " + currentModel.connectedReceiverVersion);
							Log.v(TAG, "MODEL_MISSMATCH_CREATE_ONLY_ALERT");
							String tmpMsg = "Receiver Type:" + msg.obj;
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
							alertDialogBuilder.setTitle(tmpMsg);
							alertDialogBuilder
									.setMessage("Receiver doesn't match the selected Model on Device. \nPlease select from the listed actions");
							alertDialogBuilder.setCancelable(true);
							alertDialogBuilder.setPositiveButton("Create New Model in App", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									createNewModelHandler();
								}
							});

							alertDialogBuilder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
								// Cancelling marks the receiver as neither connected nor synced,
								// sets the model's connectedReceiverVersion back to its own
								// parameterVersion, sets ProductCode to 0xD9, and stops both the
								// sync animation and the FSK handler.
								public void onClick(DialogInterface dialog, int id) {
									((AS3XManager) getApplication()).messageGenerator.receiverIsConnected = false;
									((AS3XManager) getApplication()).messageGenerator.receiverIsSync = false;
									((AS3XManager) getApplication()).modelCache.getCurrentModel().connectedReceiverVersion = ((AS3XManager) getApplication()).modelCache
											.getCurrentModel().parameterVersion;
									((AS3XManager) getApplication()).modelCache.getCurrentModel().ProductCode = 0xD9;
									((AS3XManager) getApplication()).stopSynchAnimation();
									((AS3XManager) getApplication()).stopFskHandler();
								}
							});
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();
						} else if (msg.what == AS3XManager.MODEL_MISSMATCH_CREATE_SELECT_ALERT) {
							// Same as the create-only alert, plus a button that chooses among
							// stored models with a matching parameter version.
							AS3XManager applicationManager = (AS3XManager) getApplication();
							Model currentModel = applicationManager.modelCache.getCurrentModel();
							Log.v(TAG, "connectedReceiverVersion " + currentModel.connectedReceiverVersion);
							Log.v(TAG, "MODEL_MISSMATCH_CREATE_SELECT_ALERT");
							Toast.makeText(MainActivity.this, "Create & Select", Toast.LENGTH_LONG).show();
							String tmpMsg = "Receiver Type: " + msg.obj;
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
							alertDialogBuilder.setTitle(tmpMsg);
							alertDialogBuilder
									.setMessage("Receiver doesn't match the selected Model on Device. \nPlease select from the listed actions");
							alertDialogBuilder.setCancelable(true);
							alertDialogBuilder.setPositiveButton("Select From Existing Models", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Toast.makeText(MainActivity.this, "Select From Existing", Toast.LENGTH_LONG).show();
									selectFromExistingModelsHandler();
								}
							});
							alertDialogBuilder.setNegativeButton("Create New Model in App", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Toast.makeText(MainActivity.this, "Create New Model", Toast.LENGTH_LONG).show();
									createNewModelHandler();
								}
							});

							alertDialogBuilder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
								// Same reset as the Cancel button of the create-only alert.
								public void onClick(DialogInterface dialog, int id) {
									((AS3XManager) getApplication()).messageGenerator.receiverIsConnected = false;
									((AS3XManager) getApplication()).messageGenerator.receiverIsSync = false;
									((AS3XManager) getApplication()).modelCache.getCurrentModel().connectedReceiverVersion = ((AS3XManager) getApplication()).modelCache
											.getCurrentModel().parameterVersion;
									((AS3XManager) getApplication()).modelCache.getCurrentModel().ProductCode = 0xD9;
									((AS3XManager) getApplication()).stopSynchAnimation();
									((AS3XManager) getApplication()).stopFskHandler();
								}
							});
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					super.handleMessage(msg);
				}
			};
			Log.v(TAG, "addHandler from MainActivity");
			((AS3XManager) getApplication()).addHandler(handler);
			if (BLE_AVAILABLE) {

			}
			// This runs on every granted resume, so the enable prompt comes back on each return
			// while Bluetooth stays off.
			checkBleVisibility();
		} else {
			// This screen has made its one request already, so this asks nothing more.
			checkAndRequestPermissions();
		}

	}

	public HeadsetPlugReceiver headsetPlugReceiver;

	/**
	 * Asks the system to turn Bluetooth on when no adapter is found or it is disabled; the answer
	 * arrives in onActivityResult under REQUEST_ENABLE_BT.
	 */
	private void checkBleVisibility() {
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Setup runs on every resume, including the first one after onCreate and the one after the
		// permission dialog closes.
		setPermission();

	}

	/**
	 * Inner class, so it uses the activity's handler and application. Actions are checked one
	 * after another, and each intent carries one action.
	 */
	public class HeadsetPlugReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				int state = intent.getIntExtra("state", 0);
				// The state extra is 1 when plugged in. The microphone flag counts only with
				// headphones present, so headphones without a microphone (state 1, microphone 0)
				// take the stop branch below.
				boolean connectedHeadphones = state == 1 ? true : false;
				boolean connectedMicrophone = (intent.getIntExtra("microphone", 0) == 1 && connectedHeadphones)
						? true : false;
				String deviceName = intent.getStringExtra("name");
				if (connectedHeadphones && connectedMicrophone) {
					if (USB_HOST_AVAILABLE) {
						Toast.makeText(context, "This device supports USB Host Feature...", Toast.LENGTH_LONG).show();
					}
					AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					// Stream volume is set to its maximum for the link, with flag 1
					// (FLAG_SHOW_UI).
					manager.setStreamVolume(AudioManager.STREAM_MUSIC, manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 1);
					((AS3XManager) getApplication()).initCommunicationService(0);
					((AS3XManager) getApplication()).startfskHandler(0);
				} else {
					((AS3XManager) getApplication()).stopFskHandler();
					try {
						// The message goes straight to this activity's handler, so the dialog is
						// hidden even while the handler is not registered with the application.
						Message msg = handler.obtainMessage();
						// hide the connecting dialog
						msg.what = AS3XManager.HIDE_CONNECTING_DIALOG;
						handler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
				// A USB attach starts the link in mode 1 whether or not a headset is present.
				Toast.makeText(context, "Spektrum USB Cable Attached", Toast.LENGTH_LONG).show();
				((AS3XManager) getApplication()).initCommunicationService(1);
				((AS3XManager) getApplication()).startfskHandler(1);
			}

			if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
				Toast.makeText(context, "Spektrum USB Cable Detached", Toast.LENGTH_LONG).show();
				((AS3XManager) getApplication()).stopFskHandler();
			}
		}
	}

	/* Marks the model as identified and resyncs with the receiver */
	private Runnable createModel = new Runnable() {
		@Override
		public void run() {
			// Posted 1500 ms after createNewModelHandler or a selector result changes the current
			// model, and runs on the main thread's Handler.
			AS3XManager applicationManager = (AS3XManager) getApplication();
			applicationManager.messageGenerator.modelIdentified = true;
			applicationManager.messageGenerator.receiverIsConnected = false;
			applicationManager.messageGenerator.syncAddressWithCommand(false);
		}
	};

	/*
	 * Create New Model Menu Handler
	 */
	public void createNewModelHandler() {

		// The second addModel argument is chosen in this order: connectedReceiverVersion 0xFF
		// gives 1 with 255; otherwise safeChecksum matching one of four constants gives 1 to 4
		// with 0xFE; otherwise connectedReceiverVersion 0xFE gives 5. When nothing matches, no
		// model is added. The name counts from the current size, so four stored models give "New
		// Model 5".
		AS3XManager applicationManager = (AS3XManager) getApplication();

		Model currenetModel = applicationManager.modelCache.getCurrentModel();
		Log.v(TAG, "connectedReceiverVersion " + currenetModel.connectedReceiverVersion);
		Log.v(TAG, "safeChecksum " + applicationManager.messageGenerator.safeChecksum);
		((AS3XManager) getApplication()).messageGenerator.receiverIsConnected = true;
		int newModelNum = applicationManager.modelCache.models.size() + 1;
		String newModelname = "New Model " + newModelNum;
		if (currenetModel.connectedReceiverVersion == 0xFF) {
			Log.v(TAG, "addModel 1");
			applicationManager.modelCache.addModel(newModelname, 1, 255);
		} else if (applicationManager.messageGenerator.safeChecksum == 1549500265L) {
			Log.v(TAG, "addModel 1");
			applicationManager.modelCache.addModel(newModelname, 1, 0xFE);
		} else if (applicationManager.messageGenerator.safeChecksum == 387066209L) {
			Log.v(TAG, "addModel 2");
			applicationManager.modelCache.addModel(newModelname, 2, 0xFE);
		} else if (applicationManager.messageGenerator.safeChecksum == 22246395L) {
			Log.v(TAG, "addModel 3");
			applicationManager.modelCache.addModel(newModelname, 3, 0xFE);
		} else if (applicationManager.messageGenerator.safeChecksum == -1991686530L) {
			Log.v(TAG, "addModel 4");
			applicationManager.modelCache.addModel(newModelname, 4, 0xFE);
		} else if (currenetModel.connectedReceiverVersion == 0xFE) {
			Log.v(TAG, "addModel 5");
			applicationManager.modelCache.addModel(newModelname, 5, 0xFE);
		}

		// Read after the add, so index count-1 is the last model in the cache; when nothing was
		// added, that is the previous last model.
		int setModelNum = applicationManager.modelCache.numberOfModels();
		TabHost mTabHost = getTabHost();
		// Showing the Models tab, index 2, starts or resumes its activity before returning to the
		// Dashboard at index 0.
		mTabHost.setCurrentTab(2);
		mTabHost.setCurrentTab(0);

		applicationManager.modelCache.setCurrentModelIndex(setModelNum - 1);
		applicationManager.modelCache.setCurrentModel();

		Handler mHandler = new Handler();
		mHandler.postDelayed(createModel, 1500);
	}

	/*
	 * Select From Existing Models Menu Handler
	 */
	public void selectFromExistingModelsHandler() {

		AS3XManager applicationManager = (AS3XManager) getApplication();
		// Only stored models whose parameterVersion equals the connected receiver version are
		// listed, and only versions 255 and 254 are handled; any other version gives an empty
		// list.
		qualifiedModelList = new ArrayList<Model>();
		int modelCount = applicationManager.modelCache.numberOfModels();
		Model tempModel;
		for (int i = 0; i < modelCount; i++) {
			tempModel = applicationManager.modelCache.getModelAtIndex(i);
			if (applicationManager.modelCache.getCurrentModel().connectedReceiverVersion == 255
					&& tempModel.parameterVersion == 255) {
				Log.v(TAG, "parameterVersion FIRMWARE_V1 " + tempModel.parameterVersion);
				qualifiedModelList.add(tempModel);
			} else if (applicationManager.modelCache.getCurrentModel().connectedReceiverVersion == 254
					&& tempModel.parameterVersion == 254) {
				Log.v(TAG, "parameterVersion FIRMWARE_V2 " + tempModel.parameterVersion);
				qualifiedModelList.add(tempModel);
			}
		}

		Intent intent = new Intent(this, ShowModelSelector.class);
		intent.putExtra("explicitModelRequest", true);
		intent.putExtra("resetReqested", false);
		Bundle bundleObject = new Bundle();
		// Passed as Serializable, so each Model in the list must be serializable when the intent
		// is delivered. Request code 2 brings the choice back to onActivityResult.
		bundleObject.putSerializable("selectedModels", qualifiedModelList);
		intent.putExtras(bundleObject);
		startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is REQUEST_ENABLE_BT, so declining to turn Bluetooth on closes the
		// activity. Code 2 is the model selector; any other result is not for this screen.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
			finish();
		} else if (requestCode == 2) {
			super.onActivityResult(requestCode, resultCode, data);
			int newModelNum = 0;
			AS3XManager applicationManager = (AS3XManager) getApplication();
			if (data != null) {
				int ID = data.getIntExtra("ID", 0);
				// The result ID is treated as 1-based: ID 1 picks qualifiedModelList element 0. A
				// missing ID defaults to 0, which gives index -1 and throws.
				Model selectedModel = qualifiedModelList.get(ID - 1);
				Toast.makeText(this, selectedModel.name, Toast.LENGTH_LONG).show();
				// Linear search by name: the index stops at the first model with the same name.
				// With models A, B, C and B selected, the index is 1; with no match, it ends at
				// the model count.
				for (Model tmpModel : applicationManager.modelCache.models) {
					if (tmpModel.name.equals(selectedModel.name)) {
						break;
					}
					newModelNum++;
				}
				applicationManager.modelCache.setCurrentModelIndex(newModelNum);
				applicationManager.modelCache.setCurrentModel();

				Handler mHandler = new Handler();
				mHandler.postDelayed(createModel, 1500);

			} else {
				((AS3XManager) getApplication()).stopSynchAnimation();
				applicationManager.messageGenerator.receiverIsConnected = false;
			}
		}
	}
}
