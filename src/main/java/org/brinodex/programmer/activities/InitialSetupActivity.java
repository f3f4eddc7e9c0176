/*
 * Menu screen for setting up the current model, where each click handler opens a setup activity.
 * Two actions ask for confirmation first. Changing the wing type is refused outright for models
 * with parameterVersion 254. Resetting the model opens the model selector, and its answer is
 * handled in onActivityResult. The model's settings file can also be offered through a send
 * chooser. Like the other screens, it borrows the application's sync button and registers a
 * progress handler while resumed, and on pause saves models and sends a save-flash command.
 */
package org.brinodex.programmer.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.Model;

public class InitialSetupActivity extends AppCompatActivity {

    private Handler handler;
    public ProgressDialog progressDialog;
    private final String TAG = InitialSetupActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide title and action bar
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_initial_setup);

        // The safe-settings button and its label start hidden, and nothing in this class makes
        // them visible again.
        Button safe = (Button)findViewById(R.id.cmd_safe);
        TextView safeText = (TextView)findViewById(R.id.txtSafe);
        safe.setVisibility(View.INVISIBLE);
        safeText.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.initial_setup, menu);
        return true;
    }

    public void modelNamePictureSelected(View clickedView){
        Intent intent = new Intent(this, NameAndPicture.class);
        startActivity(intent);
    }

    public void receiverOrientationClicked(View clickedView){
        Intent intent = new Intent(this, ReceiverOrientation.class);
        startActivity(intent);
    }

    public void surfaceSetupClicked(View clickedView){



        Intent intent = new Intent(this, SurfaceSetup.class);
        startActivity(intent);
    }


    public void wingTypeClicked(View clickedView){

        // The toast calls parameterVersion 254 a safe model, whose wing type cannot change, so
        // Wingtype is never opened for it.
        if (((AS3XManager) getApplication()).modelCache.getCurrentModel().parameterVersion == 254){
            Toast.makeText(this, "Wing type can not be changed for safe model",
                    Toast.LENGTH_SHORT).show();
        }else {

            // Opening Wingtype needs a yes in a dialog warning that surface settings will be
            // reset; No only closes the dialog.
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage(getString(R.string.surface_setting_reset_msg));
            builder1.setCancelable(true);
            builder1.setPositiveButton(
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            Intent intent = new Intent(getApplication().getBaseContext(), Wingtype.class);
                            startActivity(intent);
                        }
                    });

            builder1.setNegativeButton(
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    }).show();

        }

    }

    public void flightModeTypeClicked(View clickedView){
        Intent intent = new Intent(this, FlightModeChannelActivity.class);
        startActivity(intent);
    }

    public void failSafeClicked(View clickedView){
        Intent intent = new Intent(this, FailSafeActivity.class);
        startActivity(intent);
    }

    public void portAssignmentClicked(View clickedView){
        Intent intent = new Intent(this, PortAssigmentActivity.class);
        startActivity(intent);
    }

    public void wizardClicked(View clickedView){




        Intent intent = new Intent(this, WizardActivity.class);
        startActivity(intent);
    }

    public void resetModelClicked(View clickedView){

        // Reset goes through ShowModelSelector with resetReqested true. Request code 2 ties the
        // selector's answer back to onActivityResult.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage("Are you sure you want to reset this model !");
        builder1.setCancelable(true);
        builder1.setPositiveButton(
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent intent = new Intent(InitialSetupActivity.this, ShowModelSelector.class);
                        intent.putExtra("explicitModelRequest", false);
                        intent.putExtra("resetReqested",true);
                        startActivityForResult(intent, 2);
                    }
                });

        builder1.setNegativeButton(
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                }).show();



    }
    public void safeClicked(View clickedView){
        Intent intent = new Intent(this, SafeSettingsActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // If we have a result from the model selector
        if(requestCode == 2 && data != null){
            // Get the result code
            String message = data.getStringExtra("MESSAGE");

            // Process
            int ID = data.getIntExtra("ID", 0);
            // Default parameter version, used for every model not named in the check below.
            int parameterVersion = 255;

            // Messages naming one of these four models use version 254 and keep ID as returned.
            // Any other model keeps 255 and lowers ID by one; for example, ID 3 resets with ID 2
            // and version 255.
            if(message.contains("Night") || message.contains("Han5100") || message.contains("Ultimate") || message.contains("Conscendo")){
                parameterVersion = 254;
            }else{
                ID--;
            }

            ((AS3XManager)this.getApplication()).resetModel(ID, parameterVersion);
        }
    }

    /**
     * Builds a send intent whose attachment is a file URI for <model name>.srd inside a folder of
     * the same name under App_Dir, with the model name plus " Settings" as subject.
     */
    public void shareViaEmailClicked(View clickedView){

        String App_Dir = "/sdcard/AS3XProgrammer/";

        Model model = ((AS3XManager)getApplication()).modelCache.getCurrentModel();

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");
        Uri URI = Uri.parse("file://" + App_Dir + "/" + model.name + "/" + model.name + ".srd");
        if (URI != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, URI);
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, model.name + " Settings");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Please find the attached file");
        // The chooser lets the user pick a target app; if no activity can handle it, a toast is
        // shown in place of a crash.
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There is no email client installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        Utils.setOrientation(this);

        // Re-attach sync button to this view.
        FrameLayout mainFrame = (FrameLayout)findViewById(R.id.initial_setup_main_frame);
        // The sync button is one view shared by all screens, so it is attached here and detached
        // in onPause; a view can have only one parent.
        mainFrame.addView(((AS3XManager)getApplication()).getSyncButton());


        // SHOW opens a progress dialog with a maximum of 8, UPDATE advances it by one, and HIDE
        // dismisses it if it is showing; the handler is registered only while this screen is
        // resumed.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // Check if out of synch
                if (msg.what == AS3XManager.SHOW_CONNECTING_DIALOG) {
                    Toast.makeText(getApplicationContext(), "Receiver Out of Sync",
                            Toast.LENGTH_SHORT).show();
                    progressDialog = ProgressDialog.show(InitialSetupActivity.this, "", "Reading Receiver");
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
        ((AS3XManager)getApplication()).addHandler(handler);
    }

    @Override
    public void onPause(){
        // Undoes onResume in turn: frees the sync button, saves models, unregisters the handler,
        // then sends the save-flash command.
        super.onPause();

        // Detach the sync button from this view
        FrameLayout mainFrame = (FrameLayout)findViewById(R.id.initial_setup_main_frame);
        mainFrame.removeView(((AS3XManager)getApplication()).getSyncButton());

        // Save the models
        ((AS3XManager)getApplication()).saveModels();

        Log.v(TAG, "removeHandler from " + TAG);
        ((AS3XManager)getApplication()).removeHandler(handler);
        ((AS3XManager)getApplication()).sendSaveFlashCommand();
    }
}
