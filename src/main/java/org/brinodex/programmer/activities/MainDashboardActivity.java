/*
 * Hosts a ViewPager of dashboard pages built by MainPagerAdapter, shows the current model's name
 * and picture, and reacts to Bluetooth and programming events sent by the AS3XManager application
 * object. onCreate wires the views and takes the shared ModelCache from the application. onResume
 * picks the current model, attaches the application's shared sync button and registers the message
 * handler; onPause detaches the button and saves the model. Handler messages update the Bluetooth
 * icon, the device-list dialog and the pager pages. Dashboard clicks go to whichever FlightMode
 * page last reported itself through getFlightMode, so that callback has to run before any click
 * arrives.
 */
package org.brinodex.programmer.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.brinodex.programmer.R;
import org.brinodex.programmer.communication.bluetooth.ble_adapter.ListDevicesFragmentDialog;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.fragments.FlightMode;
import org.brinodex.programmer.fragments.MainPagerAdapter;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.ModelCache;
import org.brinodex.programmer.tutorials.DashboardTutorialActivity;

public class MainDashboardActivity extends AppCompatActivity implements FlightMode.OnFlighModeListener {

    private  final String TAG = MainDashboardActivity.class.getSimpleName();

    private TextView model_name_label;

    private ViewPager mViewPager;

    private MainPagerAdapter mMainPagerAdapter;
    private ImageView picture_image_reference;

    private ModelCache modelCache;
    public Model currentModel;

    private ImageButton bleButton;
    private FlightMode flightMode;



    /**
     * Divides by densityDpi/160 because 160 dpi is the baseline where one dp equals one pixel; for
     * example 1920 px at 480 dpi gives 1920 / 3 = 640 dp.
     */
    public float convertPixelsToDp(float px){
        Resources resources = this.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Log.v(TAG, "onCreate");


        // getSupportActionBar returns null when the theme supplies no action bar, so the guard
        // keeps the hide calls from throwing.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }

        int densityDpi = getApplicationContext().getResources().getDisplayMetrics().densityDpi;
        double density = getApplicationContext().getResources().getDisplayMetrics().density;

        Log.v(TAG, "densityDpi " + densityDpi);
        Log.v(TAG, "density " + density);
        Log.v(TAG, "widthPixels" + this.getResources().getDisplayMetrics().widthPixels);
        Log.v(TAG, "heightPixels" + this.getResources().getDisplayMetrics().heightPixels);
        Log.v(TAG, "convertPixelsToDp " + convertPixelsToDp(this.getResources().getDisplayMetrics().heightPixels));



        // Only logs the density bucket; values other than the four named constants, such as 480,
        // fall to default and log nothing.
        switch(densityDpi){
            case DisplayMetrics.DENSITY_LOW:
                Log.v(TAG, "DENSITY_LOW");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                Log.v(TAG, "DENSITY_MEDIUM");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                Log.v(TAG, "DENSITY_HIGH");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                Log.v(TAG, "DENSITY_XHIGH");
                break;
            default:


        }
        Log.v(TAG, "density " + density);

        // The layout has to be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.activity_main_dashboard);

        mMainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        model_name_label = (TextView) findViewById(R.id.model_name_label);
        picture_image_reference = (ImageView) findViewById(R.id.picture_image_reference);


        mViewPager = (ViewPager)findViewById(R.id.myfivepanelpager);
        mViewPager.setAdapter(mMainPagerAdapter);
        mViewPager.setCurrentItem(0);

        Handler h = new Handler();


        bleButton = (ImageButton) findViewById(R.id.bleiconbutton);

        bleButton.setLongClickable(false);


        // The cache is read from the application's field first, and the getter is called only when
        // that field is still null.
        modelCache = ((AS3XManager) MainDashboardActivity.this.getApplication()).modelCache;

        if(modelCache==null){
            modelCache = ((AS3XManager) MainDashboardActivity.this.getApplication()).getModelCache();

        }

    }


    /**
     * Handle Click events on dashboard Items
     * @param clickedView the View user clicked (Image button/View)
     */

    public void dashboardItemClicked(View clickedView){
        // flightMode is assigned only in getFlightMode, so a page must have reported itself
        // through that callback before a dashboard item is clicked.
        flightMode.dashboardItemClicked(clickedView);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    private void getCuurentModel(){
        currentModel = ((AS3XManager) MainDashboardActivity.this.getApplication()).modelCache.getCurrentModel();

        bleButton = (ImageButton) findViewById(R.id.bleiconbutton);

        bleButton.setLongClickable(false);
    }

    public void showSyncView(){

        Intent intent = new Intent(this, SyncActivity.class);
        // FLAG_ACTIVITY_NEW_TASK launches SyncActivity in a new task rather than on top of this
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Log.v(TAG, "onRestart");


        // Refreshes the pages after returning from the stopped state, so they show any changes
        // made meanwhile.
        if(mMainPagerAdapter != null){
            mMainPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        Utils.setOrientation(this);

        Log.v(TAG, "onResume");

        // The sync button is one view owned by the application and shared between screens. It is
        // added here and removed in onPause because a View can have only one parent, and adding it
        // while it is still attached elsewhere throws IllegalStateException.
        FrameLayout mainFrame = (FrameLayout)findViewById(R.id.main_dashboard_main_frame);
        mainFrame.addView(((AS3XManager) MainDashboardActivity.this.getApplication()).getSyncButton());


        currentModel = modelCache.getCurrentModel();

        // With no current model, index 0 is selected. If the cache is still empty, currentModel
        // stays null and the label and picture keep their earlier content.
        if(currentModel == null) {
            modelCache.setCurrentModelIndex(0);
            currentModel = modelCache.getCurrentModel();
        }
        if(currentModel != null) {
            Log.v(TAG, "parameterVersion " + currentModel.parameterVersion);
            model_name_label.setText(currentModel.name);
            Bitmap photo = currentModel.modelImage();
            // A model without its own image falls back to the default model icon.
            if(photo != null)
                picture_image_reference.setImageBitmap(photo);
            else
                picture_image_reference.setImageResource(R.drawable.default_model_icon);
        }

        ((AS3XManager) MainDashboardActivity.this.getApplication()).addDashboardHandler(handler);


        // Rebuilds the pages so they reflect whichever model was just selected.
        if(mMainPagerAdapter != null) mMainPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause(){
        super.onPause();

        FrameLayout mainFrame = (FrameLayout)findViewById(R.id.main_dashboard_main_frame);
        mainFrame.removeView(((AS3XManager) MainDashboardActivity.this.getApplication()).getSyncButton());

        // The model is saved on every pause, so edits persist even if onDestroy is never reached.
        modelCache.saveModel();


    }



    /**
     * All models are saved through the application before the superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {


        ((AS3XManager) MainDashboardActivity.this.getApplication()).saveModels();


        super.onDestroy();

        Log.v(TAG, "onDestroy");

        ((AS3XManager) MainDashboardActivity.this.getApplication()).removeDashboardHandler(null);

    }

    private void setupActionBar() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_dashboard, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }




    /**
     * Receives connection and programming events from the application through addDashboardHandler.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each case matches a constant defined on AS3XManager; unknown message codes are
            // ignored.
            switch (msg.what) {

                // Resets the Bluetooth icon and stops the sync animation. If the device-list
                // dialog is showing, it is told about the disconnect; it is found by the same tag
                // that showDeviceDialog uses.
                case AS3XManager.BLE_DISCONNECT:
                    Log.v(TAG, "BLE_DISCONNECT");
                    bleButton.setImageResource(R.drawable.bluetooth_icon_1);
                    ((AS3XManager) MainDashboardActivity.this.getApplication()).stopSynchAnimation();
                    ListDevicesFragmentDialog df2 = (ListDevicesFragmentDialog) getSupportFragmentManager().findFragmentByTag("ListDevicesFragmentDialog");
                    if(df2 != null)  df2.setOnDisConnect();
                    break;
                // On connect the dialog is dismissed automatically unless its IsButton flag is
                // set. dismiss throws IllegalStateException after the activity state has been
                // saved, and that exception is swallowed here.
                case AS3XManager.BLE_CONNECTED:
                    ((AS3XManager) MainDashboardActivity.this.getApplication()).animateSyncButton();
                    bleButton.setImageResource(R.drawable.bluetooth_icon_3);
                    ListDevicesFragmentDialog df = (ListDevicesFragmentDialog) getSupportFragmentManager().findFragmentByTag("ListDevicesFragmentDialog");
                    if(df != null) {
                        df.setOnConnect();
                        if(!df.IsButton && df != null && df.isAdded()) {
                            try {
                               df.dismiss();
                            } catch (IllegalStateException e) {
                            }
                        }
                    }
                    break;
                case AS3XManager.RECEIVERS_PROG_TIME_OUT:
                    // The timeout alert ends this activity once the user confirms it.
                    showTimeOutProgrammingDialog();
                    break;
                // The cache reloads its current model before the pager is refreshed, so the pages
                // read the data that was just received.
                case AS3XManager.READ_COMPLETE:
                    modelCache.setCurrentModel();
                    if(mMainPagerAdapter != null) mMainPagerAdapter.notifyDataSetChanged();
                    break;
                case AS3XManager.WRITE_COMPLETE:
                    // Unlike READ_COMPLETE, this case reloads the model only when the adapter exists.
                    if(mMainPagerAdapter != null) {
                        modelCache.setCurrentModel();
                        mMainPagerAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    Runnable getModelRunnable = new Runnable() {

        public void run() {


        }
    };


    /**
     * Only logs memory figures. Heap in use is total minus free; every value is divided by
     * 1024*1024 with integer truncation, so 50,000,000 bytes logs as 47. availMem is system-wide
     * available RAM, not this process's memory.
     */
    public void showMemoryConsumption(){
        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager)this.getSystemService( ACTIVITY_SERVICE );

        activityManager.getMemoryInfo( mi );

        Runtime info = Runtime.getRuntime();

        long left = info.freeMemory();
        long total = info.totalMemory();
        long othersMem = (total - left) / (1024*1024);
        long allocAvailMem = mi.availMem/(1024*1024);

        Log.d("Memory", "Avail Memory " + allocAvailMem + " other mem " + othersMem + " allocated mem " +
                Debug.getNativeHeapAllocatedSize()/(1024*1024)
        );
    }
    /**
     * The View parameter matches the signature Android requires for android:onClick handlers; it
     * is not read.
     */
    public void showTutorialView(View v){
        Intent intent = new Intent(this, DashboardTutorialActivity.class);
        startActivity(intent);
    }
    public void bleScanner(View v){
        showDeviceDialog();

    }
    private void showDeviceDialog(){
        FragmentManager fm = getSupportFragmentManager();
        // The tag must stay identical to the one the handler looks up, or connect and disconnect
        // events will not reach the dialog.
        ListDevicesFragmentDialog.newInstance().show(fm, "ListDevicesFragmentDialog");
    }

    @Override
    public void getFlightMode(int flightModeNumber) {
        Log.v(TAG, "getFlightMode " + flightModeNumber);

        // Stores the adapter's item for that page number as the target of dashboard clicks; the
        // cast assumes that item is a FlightMode.
        flightMode = (FlightMode) mMainPagerAdapter.getItem(flightModeNumber);

    }

    /**
     * Alert dialogue to inform the timeout, due to no response from receiver
     */
    private void showTimeOutProgrammingDialog() {
        Log.v(TAG, "showTimeOutProgrammingDialog");
        // The dialog cannot be cancelled, so pressing OK, which finishes the activity, is the only
        // way to close it.
        new AlertDialog.Builder(this)
                .setMessage("Please power cycle the receiver.")
                .setCancelable(false)
                .setTitle("Receiver Communication Down")
                .setPositiveButton(R.string.alert_transmitter_setup_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                MainDashboardActivity.this.finish();

                            }
                        })
                .show();
    }
}
