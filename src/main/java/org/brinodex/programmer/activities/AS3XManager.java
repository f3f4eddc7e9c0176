/*
 * Central application object that every screen shares. In onCreate it builds one main-thread
 * Handler and passes it to a SerialMessageHandler, which then posts numbered status codes to it.
 * The handler either changes the shared sync button or passes the code on. Most codes go to the
 * screen handler registered last through addHandler, while Bluetooth, timeout and read/write
 * completion codes go to the single dashboard handler. Screens register a handler when they resume
 * and unregister it when they pause, so only the visible screen gets UI updates. getSyncButton
 * must run before any method that touches syncButton or pixelDensity.
 */
package org.brinodex.programmer.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

import org.brinodex.programmer.R;
import org.brinodex.programmer.communication.SerialMessageHandler;
import org.brinodex.programmer.extraclass.QuickstartPreferences;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.ModelCache;
import org.brinodex.programmer.models.Structs;

public class AS3XManager extends Application {

    /**
     * Set to the application itself in onCreate; toasts and preference calls that use it are valid
     * only after that.
     */
    public static Context mContext;

    private final int appVersionCode = 3;
    final String TAG = AS3XManager.class.getSimpleName();
    /**
     * Replaced in onCreate by the package's versionName; this literal is kept only when the
     * package lookup fails.
     */
    public String APP_VERSION = "0.14.0";
    /**
     * AboutActivity turns the whole array into a String, so unfilled slots show up as NUL
     * characters after the real serial.
     */
    public char[] SerialNumber = new char[30];

    /**
     * Codes for mHandler's dispatch, which matches on equality. The same values are sent on to
     * screen and dashboard handlers, so every code must stay distinct.
     */
    public static final int ANIMATE_SYNC = 0;
    public static final int STOP_ANIMATING_SYNC = 1;
    public static final int UPDATE_UI_FULL = 2;
    public static final int UPDATE_UI_PARTIAL = 3;
    public static final int REQUEST_SYNC_VIEW = 4;
    public static final int FSK_SERVICE_TIMEOUT = 5;
    public static final int SHOW_CONNECTING_DIALOG = 6;
    public static final int UPDATE_CONNECTING_DIALOG = 7;
    public static final int HIDE_CONNECTING_DIALOG = 8;
    public static final int SHOW_SYNC_DIALOG = 9;
    public static final int MODEL_COPY_WARN = 10;
    public static final int MODEL_MISSMATCH_CREATE_ONLY_ALERT = 11;
    public static final int MODEL_MISSMATCH_CREATE_SELECT_ALERT = 12;
    public static final int SYNC_BUTTON_DISCNNECT = 13;

    public static final int BLE_CONNECTED = 14;
    public static final int GATT_SERVICES_DISCOVERED = 15;
    public static final int BLE_DISCONNECT = 16;

    public static final int RECEIVERS_PROG_TIME_OUT = 17;

    public static final int READ_COMPLETE = 18;
    public static final int WRITE_COMPLETE = 19;


    /**
     * Used as a stack: only the last entry receives forwarded codes. Earlier entries wait until
     * the ones above them are removed.
     */
    private ArrayList<Handler> handlerArray;
    private Handler mHandler;
    public SerialMessageHandler messageGenerator;
    public ModelCache modelCache;
    public Structs structs;
    public boolean fskHandlerRunning;
    public boolean resetModel;
    /**
     * A separate single slot, apart from handlerArray. It receives the Bluetooth
     * connect/disconnect, receiver timeout and read/write completion codes.
     */
    private Handler dashboardHandler;
    AlertDialog alertDialog;
    public Button syncButton;
    /**
     * Set before the button spins and cleared when it stops, so repeated ANIMATE_SYNC codes do not
     * restart the rotation.
     */
    public boolean syncAnimating;
    public ProgressDialog progressDialog;
    public boolean wizardMode;
    public int connectedReceiverVersion;
    public int currentModelIndex;
    public int ProductCode;
    /**
     * Scale from dp to pixels, filled in by getSyncButton; setWizardMode sizes the button with it.
     */
    public float pixelDensity;
    public static BluetoothDevice HBleDevice;

    /**
     * Creates one button on first call and hands the same instance to every screen. Sizes are in
     * dp times density, e.g. density 2.0 gives an 80 by 80 px button with 6 px top and right
     * margins.
     */
    public Button getSyncButton() {
        if (syncButton == null) {
            // ensure correct placement and setup for synch button
            DisplayMetrics dm = getResources().getDisplayMetrics();
            pixelDensity = dm.density;

            syncButton = new Button(getApplicationContext());
            syncButton.setBackgroundResource(R.drawable.sync_disconnected);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (40 * pixelDensity), (int) (40 * pixelDensity),
                    Gravity.TOP | Gravity.RIGHT);
            params.setMargins(0, (int) (3 * pixelDensity) , (int) (3 * pixelDensity), 0);
            syncButton.setLayoutParams(params);
            syncAnimating = false;

        }
        return syncButton;
    }


    /**
     * ArrayList allows the same handler twice; the newest addition becomes the receiver of
     * forwarded codes.
     */
    public void addHandler(Handler newHandler) {
        handlerArray.add(newHandler);
        Log.v(TAG, "handlerArray.size()== " + handlerArray.size());
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a handler added twice stays
     * registered once.
     */
    public void removeHandler(Handler newHandler) {
        handlerArray.remove(newHandler);
        Log.v(TAG, "handlerArray.size()== " + handlerArray.size());
    }

    public void addDashboardHandler(Handler dashboardHandler) {
        this.dashboardHandler = dashboardHandler;
    }

    public void removeDashboardHandler(Handler dashboardHandler) {
        this.dashboardHandler = dashboardHandler;
    }

    /**
     * Shows the first sync frame and starts the clockwise rotation only when not already spinning.
     */
    public void animateSyncButton() {
        if (!syncAnimating) {
            syncButton.setBackgroundResource(R.drawable.sync_1);
            Animation animation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.clockwise);
            if (syncButton != null) {
                syncButton.startAnimation(animation1);
            }
            syncAnimating = true;
        }
    }

    /**
     * Chooses the warning icon when the link reports unsaved flash changes, otherwise the normal
     * connected icon.
     */
    public void stopSynchAnimation() {
        if (syncAnimating) {
            if (messageGenerator.shouldSaveFlash) {
                syncButton.setBackgroundResource(R.drawable.sync_warning);
            } else {
                syncButton.setBackgroundResource(R.drawable.sync_1);
            }
            try {
                // The flag is cleared before the animation calls, so it reads false even when one
                // of them throws and the exception is only logged.
                syncAnimating = false;
                syncButton.getAnimation().cancel();
                syncButton.getAnimation().reset();
                syncButton.clearAnimation();
            } catch (Exception e) {
                Log.e("AS3X", e.getMessage());
            }
        }
    }

    /**
     * Writes the model cache on a new thread to keep file I/O off the main thread. Each call
     * starts its own thread, nothing orders two calls, and errors are only printed.
     */
    public void saveModels() {


        new Thread(new Runnable() {
            public void run() {

                try {

                    modelCache.saveModelManager();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    public void showSyncView() {
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        Intent intent = new Intent(this, SyncActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Posts a bare code to the top registered screen; when no screen is registered the code is
     * dropped.
     */
    private void sendMessageToHandler(int message) {
        Log.v(TAG, "sendMessageToHandler what " + message + " handlerArray size>> " + handlerArray.size());
        if (handlerArray.size() > 0) {
            Handler handler = handlerArray.get(handlerArray.size() - 1);
            Message msg = handler.obtainMessage();
            msg.what = message;

            Log.v(TAG, "sendMessageToHandler loop==>> " + msg.what);

            handler.sendMessage(msg);
        }
    }

    /**
     * Copies what and obj into a message owned by the target handler, because the incoming message
     * is recycled once mHandler's dispatch returns. The log line calls obj.toString(), so obj must
     * be non-null.
     */
    private void sendMessageToHandler(Message msg) {
        Log.v(TAG, "sendMessageToHandler obj " + msg.obj.toString() + " handlerArray size>> " + handlerArray.size());
        if (handlerArray.size() > 0) {
            Handler handler = handlerArray.get(handlerArray.size() - 1);
            Message msgNxt = handler.obtainMessage();
            msgNxt.what = msg.what;
            msgNxt.obj = msg.obj;
            handler.sendMessage(msgNxt);
        }
    }

    public void connect(String address, BluetoothAdapter mBluetoothAdapter) {
        messageGenerator.connect(address, mBluetoothAdapter);
    }

    public void disconnect() {
        messageGenerator.disconnect();
    }

    public void onDisconnect() {
    }

    public void initCommunicationService(int portType) {
        messageGenerator.initCommunicationService(portType);
    }

    /**
     * Starts the link and switches the button to the connected icon; syncButton must already
     * exist.
     */
    public void startfskHandler(int portType) {
        messageGenerator.startCommunicationService(portType);
        syncButton.setBackgroundResource(R.drawable.sync_1);
    }

    /**
     * Stops the link and shows the disconnected icon.
     */
    public void stopFskHandler() {
        messageGenerator.stopCommunicationService();
        syncButton.setBackgroundResource(R.drawable.sync_disconnected);
    }

    /**
     * Only raises the saveFlash flag, and only when the link says flash needs saving; no message
     * is sent here.
     */
    public void sendSaveFlashCommand()
    {
        if(messageGenerator.shouldSaveFlash)
            messageGenerator.saveFlash = true;
    }

    /**
     * Rebuilds the current model's struct for the given model code and parameter version. It sets
     * resetModel and marks the receiver as not connected.
     */
    public void resetModel(int modelCode, int parameterVersion) {
        modelCache.getCurrentModel().resetStruct(modelCode, parameterVersion);
        resetModel = true;
        messageGenerator.receiverIsConnected = false;
    }

    /**
     * Performs exactly the same three steps as resetModel.
     */
    public void createNewModel(int modelCode, int parameterVersion) {
        modelCache.getCurrentModel().resetStruct(modelCode, parameterVersion);
        resetModel = true;
        messageGenerator.receiverIsConnected = false;
    }

    public void synchronizeStructs(Structs newStruct) {
        messageGenerator.setNewReceiverStruct(newStruct);
    }


    public void notifyModel(Model model) {
    }

    /**
     * Wizard mode keeps the button 30 dp from the right edge instead of 3 dp, e.g. 60 px versus 6
     * px at density 2.0.
     */
    public void setWizardMode(boolean wizardMode) {
        this.wizardMode = wizardMode;
        if (this.wizardMode) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (40 * pixelDensity), (int) (40 * pixelDensity),
                    Gravity.TOP | Gravity.RIGHT);
            params.setMargins(0, (int) (3 * pixelDensity), (int) (30 * pixelDensity), 0);
            syncButton.setLayoutParams(params);
        } else {

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (40 * pixelDensity), (int) (40 * pixelDensity),
                    Gravity.TOP | Gravity.RIGHT);
            params.setMargins(0, (int) (3 * pixelDensity), (int) (3 * pixelDensity), 0);
            syncButton.setLayoutParams(params);
        }
    }

    /**
     * Builds a new cache on every call and replaces the field. Each load failure type shows a
     * distinct numbered message as a toast, since an application has no window for a dialog; any
     * other exception is only printed. Returns null on failure.
     */
    public ModelCache getModelCache() {
        try {

            // The model file lives under AS3XProgrammer in external storage root.
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            File tmpFile = new File("/temp/junk/");
            tmpFile.mkdir();

            modelCache = new ModelCache(path + "/AS3XProgrammer/json_model_count.srd", mContext);
            Log.d(TAG, "onCreate: " + modelCache.toString());
            return modelCache;
        } catch (StreamCorruptedException e2) {
            e2.printStackTrace();
            Toast.makeText(mContext, "Error Loading File 1", Toast.LENGTH_LONG).show();
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
            Toast.makeText(mContext, "Error Loading File 2", Toast.LENGTH_LONG).show();

            e2.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
            Toast.makeText(mContext, "Error Loading File 3", Toast.LENGTH_LONG).show();

        } catch (ClassNotFoundException e2) {
            e2.printStackTrace();
            Toast.makeText(mContext, "Error Loading File 4", Toast.LENGTH_LONG).show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;

    }

    /**
     * Order matters: mContext and handlerArray exist before mHandler can forward anything, and
     * mHandler exists before the link object that posts to it is built.
     */
    public void onCreate() {
        super.onCreate();
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            APP_VERSION = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        getApplicationContext().getString(R.string.FirstModel);
        mContext = this;
        handlerArray = new ArrayList<>();
        // A Handler built with no looper binds to the current thread's looper. onCreate runs on
        // the main thread, so every branch below can touch views.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == ANIMATE_SYNC) {
                    // A frame the link queued as it was stopped does not spin the button again.
                    if (!syncAnimating && !messageGenerator.communicationLink.forceStop) {
                        animateSyncButton();
                    }
                } else if (msg.what == STOP_ANIMATING_SYNC) {
                    if (syncAnimating) {
                        stopSynchAnimation();
                    }
                } else if (msg.what == REQUEST_SYNC_VIEW) {
                    // The connecting dialog is hidden on the current screen before the sync
                    // activity opens above it.
                    sendMessageToHandler(HIDE_CONNECTING_DIALOG);
                    showSyncView();

                }
                else if (msg.what == UPDATE_UI_FULL)
                {
                    // UI refresh codes are passed on unchanged to the top screen.
                    sendMessageToHandler(UPDATE_UI_FULL);

                }
                else if (msg.what == UPDATE_UI_PARTIAL)
                {
                    sendMessageToHandler(UPDATE_UI_PARTIAL);
                }
                else if (msg.what == FSK_SERVICE_TIMEOUT)
                {
                    // On a link timeout the button stops spinning and the link is stopped, which
                    // also shows the disconnected icon. Only then is the screen told, so it can
                    // alert the user.
                    stopSynchAnimation();
                    stopFskHandler();
                    sendMessageToHandler(FSK_SERVICE_TIMEOUT);
                }
                else if (msg.what == MODEL_COPY_WARN) {
                    // Handled like a timeout: the link is stopped before the screen shows its
                    // warning.
                    stopSynchAnimation();
                    stopFskHandler();
                    sendMessageToHandler(MODEL_COPY_WARN);
                }
                else if (msg.what == SHOW_CONNECTING_DIALOG) {
                    sendMessageToHandler(SHOW_CONNECTING_DIALOG);
                }
                else if (msg.what == UPDATE_CONNECTING_DIALOG) {
                    sendMessageToHandler(UPDATE_CONNECTING_DIALOG);
                }
                else if (msg.what == HIDE_CONNECTING_DIALOG) {
                    sendMessageToHandler(HIDE_CONNECTING_DIALOG);
                } else if (msg.what == MODEL_MISSMATCH_CREATE_ONLY_ALERT) {
                    // Mismatch alerts carry a payload in obj, so the message form of the forwarder
                    // is used.
                    sendMessageToHandler(msg);
                } else if (msg.what == MODEL_MISSMATCH_CREATE_SELECT_ALERT) {
                    sendMessageToHandler(msg);
                }
                else if (msg.what == SYNC_BUTTON_DISCNNECT) {
                    syncButton.setBackgroundResource(R.drawable.sync_disconnected);
                } else if (msg.what == AS3XManager.BLE_CONNECTED) {
                    Log.v(TAG, "BLE_CONNECTED");
                    // Once Bluetooth connects, the link service is started with port type 2 and
                    // the dashboard, if any, is told.
                    startfskHandler(2);

                    if (dashboardHandler != null) {
                        Message message = dashboardHandler.obtainMessage();
                        message.what = BLE_CONNECTED;
                        dashboardHandler.sendMessage(message);
                    }


                }else if (msg.what == AS3XManager.BLE_DISCONNECT) {
                    if (dashboardHandler != null) {
                        Message message = dashboardHandler.obtainMessage();
                        message.what = BLE_DISCONNECT;
                        dashboardHandler.sendMessage(message);
                    }
                    Log.v(TAG, "BLE_DISCONNECT");
                }else if (msg.what == AS3XManager.READ_COMPLETE || msg.what == AS3XManager.WRITE_COMPLETE) {
                    // The link saved the model just before; the dashboard reloads it from that file.
                    if (dashboardHandler != null) {
                        dashboardHandler.sendEmptyMessage(msg.what);
                    }
                }else if (msg.what == AS3XManager.GATT_SERVICES_DISCOVERED) {
                    Log.v(TAG, "GATT_SERVICES_DISCOVERED");
                }else if (msg.what == AS3XManager.RECEIVERS_PROG_TIME_OUT) {
                    Log.v(TAG, "RECEIVERS_PROG_TIME_OUT");

                    // The running link keeps asking; only a registered dashboard is told.
                    if (dashboardHandler != null) {
                        Message message = dashboardHandler.obtainMessage();
                        message.what = RECEIVERS_PROG_TIME_OUT;
                        dashboardHandler.sendMessage(message);
                    }
                }
                super.handleMessage(msg);

            }
        };
        // Created last because its constructor receives mHandler and this application.
        messageGenerator = new SerialMessageHandler(this, mHandler);
        resetModel = false;
        wizardMode = false;


    }

    /**
     * Runs only when the stored app version is below appVersionCode, and stores the new code first
     * so it runs once per bump. File.delete fails on a non-empty directory, so the code falls back
     * to a shell rm -rf and waits for it.
     */
    private void deleteAS3XProgrammerFile() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File fileClient = new File(path + "/AS3XProgrammer/");
        if (appVersionCode > QuickstartPreferences.getAppVersion(mContext)) {
            Log.v("AS3XProgrammer", "APP_VERSION 3");
            QuickstartPreferences.setAppVersion(mContext, appVersionCode);
            if (fileClient.exists()) {
                boolean isDeleted = fileClient.delete();
                if (!isDeleted) {
                    try {
                        Process p = Runtime.getRuntime().exec(String.format("rm -rf %s", path + "/AS3XProgrammer/"));

                        try {
                            p.waitFor();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Blocks the calling thread for 500 ms; an interruption is only printed.
     */
    private void sleep() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
