/*
 * Runs the screen that copies model settings to or from the connected receiver and shows a
 * progress bar while the packets go out. Each transfer asks the application's message generator to
 * queue a sync in one direction. It keeps the queued count from packetsToSend as finalValue. Each
 * partial-update message then recomputes progress from the packets still queued, and the screen
 * closes when none are left or when a full update arrives during a transfer. onResume registers
 * the handler and can start a transfer by itself: to the receiver when the application's
 * resetModel flag is set, or from the receiver after onActivityResult created a model.
 */
package org.brinodex.programmer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;

public class SyncActivity extends AppCompatActivity {
    public final String TAG = SyncActivity.class.getSimpleName();

    /**
     * A new Handler is created on each onResume and registered with the application, and onPause
     * unregisters this same instance, so the field must not be replaced between those two calls.
     */
    private Handler handler;
    /**
     * Set by either transfer method and cleared at the start of every onResume, before any
     * automatic transfer. Without it, refreshScreen does nothing and a full-update message does
     * not close the screen.
     */
    private boolean startTransfer;
    /**
     * Packets queued when the transfer began. Progress is this minus what is still queued, e.g. 40
     * queued with 15 left shows 25 of 40.
     */
    private int finalValue;

    //autotransfer from
    private boolean activityReturn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }

        // The progress bar starts invisible, and refreshScreen uses that state as the sign to hide
        // the buttons and labels the first time progress arrives.
        setContentView(R.layout.activity_sync);
        ((ProgressBar)findViewById(R.id.sync_progressBar)).setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sync, menu);
        return true;
    }

    public void transferSettingsToReceiver(View v){
        ((AS3XManager)getApplication()).messageGenerator.syncAddressWithCommand(true);
        // The 50 ms pause runs on the calling thread before packetsToSend is read, so the count is
        // taken after the sync command has had that time.
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ProgressBar progress = (ProgressBar)findViewById(R.id.sync_progressBar);
        finalValue = ((AS3XManager)getApplication()).messageGenerator.packetsToSend;
        progress.setMax(finalValue);
        progress.setProgress(0);
        startTransfer=true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case (2) :
            {
                // Only request code 2 with a result Intent is handled. A null Intent creates no
                // model and sets no automatic read.
                if(data!=null){
                    // The model count from before adding is used both as the name suffix and as
                    // the index selected next, e.g. with 3 models the new one is "New Model 3" and
                    // index 3 becomes current.
                    int modelNumberGlobal = ((AS3XManager)getApplication()).modelCache.numberOfModels();
                    String message = data.getStringExtra("MESSAGE");
                    // A missing ID extra gives 0.
                    int ID = data.getIntExtra("ID", 0);
                    // A MESSAGE containing any of the three words gives the new model 254 as
                    // addModel's third argument and as both version fields; any other message
                    // gives 255.
                    if(message.contains("Night") || message.contains("Han5100") || message.contains("Ultimate")){
                        ((AS3XManager)getApplication()).modelCache.addModel("New Model " + modelNumberGlobal,ID,254);
                        ((AS3XManager)getApplication()).modelCache.setCurrentModelIndex(modelNumberGlobal);
                        ((AS3XManager)getApplication()).modelCache.getCurrentModel().parameterVersion=254;
                        ((AS3XManager)getApplication()).modelCache.getCurrentModel().connectedReceiverVersion=254;
                        Log.i("AS3X", "Version 2 Model Created");
                    }else{
                        ((AS3XManager)getApplication()).modelCache.addModel("New Model " + modelNumberGlobal,ID,255);
                        ((AS3XManager)getApplication()).modelCache.setCurrentModelIndex(modelNumberGlobal);
                        ((AS3XManager)getApplication()).modelCache.getCurrentModel().parameterVersion=255;
                        ((AS3XManager)getApplication()).modelCache.getCurrentModel().connectedReceiverVersion=255;
                        Log.i("AS3X", "Version 1 Model Created");
                    }

                    // onActivityResult runs before onResume, so the next onResume sees this flag
                    // and starts a read from the receiver.
                    activityReturn=true;
                }
                break;
            }
        }
    }

    /**
     * Same steps as transferSettingsToReceiver, but passes false to the sync command. It then sets
     * the current model's parameterVersion to its connectedReceiverVersion.
     */
    public void transferSettingsFromReceiver(View v){
        ((AS3XManager)getApplication()).messageGenerator.syncAddressWithCommand(false);
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ProgressBar progress = (ProgressBar)findViewById(R.id.sync_progressBar);
        progress.setProgress(0);
        startTransfer=true;
        finalValue = ((AS3XManager)getApplication()).messageGenerator.packetsToSend;
        progress.setMax(finalValue);

        ((AS3XManager)getApplication()).modelCache.getCurrentModel().parameterVersion =
                ((AS3XManager)getApplication()).modelCache.getCurrentModel().connectedReceiverVersion;
    }

    public void refreshScreen(){
        if(startTransfer){
            Log.v(TAG, "refreshScreen startTransfer" + startTransfer);
            // Packets sent so far, e.g. finalValue 40 with 0 still queued gives 40, which equals
            // finalValue and closes the screen below.
            int value = finalValue - ((AS3XManager)getApplication()).messageGenerator.packetsToSend;
            ProgressBar progress = (ProgressBar)findViewById(R.id.sync_progressBar);
            TextView toRec = (TextView)findViewById(R.id.textView_toReceiver);
            TextView fromRec = (TextView)findViewById(R.id.TextView_fromReceiver);
            TextView activityMsg = (TextView)findViewById(R.id.textView3);

            Button transferToButton = (Button)findViewById(R.id.sync_transfer_to);
            Button transferFromButton = (Button)findViewById(R.id.sync_transfer_from);
            // This is true only on the first refresh of a transfer, so the swap from buttons and
            // text to the bar happens once.
            if(progress.getVisibility()==View.INVISIBLE) {
                progress.setVisibility(View.VISIBLE);
                transferToButton.setVisibility(View.INVISIBLE);
                transferFromButton.setVisibility(View.INVISIBLE);
                toRec.setVisibility(View.INVISIBLE);
                fromRec.setVisibility(View.INVISIBLE);
                activityMsg.setVisibility(View.INVISIBLE);
            }

            progress.setProgress(value);
            if(value == finalValue && startTransfer){
                finish();
            }
        }
    }

    @Override
    public void onResume(){
        // Cleared before anything else so that messages arriving after a return to this screen
        // cannot finish it unless a new transfer starts.
        startTransfer = false;
        super.onResume();
        Utils.setOrientation(this);
        FrameLayout mainFrame = (FrameLayout)findViewById(R.id.sync_main_frame);
        // The sync button is a single view held by the application. An Android view can have only
        // one parent, so onPause must remove it before another screen adds it.
        mainFrame.addView(((AS3XManager)getApplication()).getSyncButton());

        handler = new Handler(){
            public void handleMessage(Message message){
                if(message.what == AS3XManager.UPDATE_UI_PARTIAL){
                    Log.v(TAG, "UPDATE_UI_PARTIAL");
                    refreshScreen();
                }

                if(message.what == AS3XManager.UPDATE_UI_FULL){
                    Log.v(TAG, "UPDATE_UI_FULL");
                    if(startTransfer)finish();
                }
                super.handleMessage(message);
            }
        };
        Log.v(TAG, "addHandler from " + TAG);
        ((AS3XManager)getApplication()).addHandler(handler);

        // resetModel is consumed here: a transfer to the receiver starts and the flag is cleared
        // so it runs once.
        if(((AS3XManager)getApplication()).resetModel){
            transferSettingsToReceiver(null);
            ((AS3XManager)getApplication()).resetModel = false;
        }

        //Autotransfer after connection
        if(activityReturn){
            // Cleared before the read starts so that a later resume does not repeat it.
            activityReturn=false;
            transferSettingsFromReceiver(null);
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        FrameLayout mainFrame = (FrameLayout)findViewById(R.id.sync_main_frame);
        // Undoes onResume: the shared button is released, this handler is unregistered, and the
        // models are saved.
        mainFrame.removeView(((AS3XManager)getApplication()).getSyncButton());
        Log.v(TAG, "removeHandler from " + TAG);
        ((AS3XManager)getApplication()).removeHandler(handler);
        ((AS3XManager)getApplication()).saveModels();
    }
}
