/*
 * Shows the current model's mixes as a column of rows, one row for each surface whose mix index is
 * 0 to 5, plus a final row for adding a mix, and edits the register struct behind them. onResume
 * reloads the model, rebuilds the rows and registers a handler for the application's sync dialog
 * messages; onPause undoes the view and handler steps, saves the models and sends a flash save
 * command. Tapping a row or the add button first passes registerStruct to the application with
 * synchronizeStructs, then opens IndividualMixActivity with the surface and mix index as string
 * extras. A delete runs through deleteSurfaceIndex, which the delete button sets and removeMix
 * reads, with 255 meaning no delete is pending.
 */
package org.brinodex.programmer.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.Structs;

public class MainMixScreenActivity extends AppCompatActivity {

    public Model currentModel;
    /**
     * Row counter used by addMixLabels to place each row. It starts at 1, so the first row sits
     * one row height below the top, and it ends at the number of mix rows plus two.
     */
    public int numberOfMixes;
    public ProgressDialog progressDialog;

    private final String TAG = MainMixScreenActivity.class.getSimpleName();

    private Handler handler;

    /**
     * Working register state for this screen. It is rebuilt from the model in onCreate and
     * onResume, changed by removeMix, and handed to the application through synchronizeStructs
     * before another screen opens.
     */
    private Structs registerStruct;
    private ArrayList surfaceOrder;
    /**
     * Surface index waiting for the delete confirmation. The value 255 means nothing is pending,
     * and removeMix does nothing while it holds 255.
     */
    private int deleteSurfaceIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_main_mix_screen);

        // Both the model and registerStruct are loaded again in onResume, so the values taken here
        // only matter until the first resume.
        currentModel = ((AS3XManager) getApplication()).modelCache.getCurrentModel();
        registerStruct = new Structs(currentModel.registerStruct.regs.getAsByte(),
                currentModel.registerStruct.identity.getAsByte());
    }

    @Override
    public void onResume() {
        super.onResume();

        Utils.setOrientation(MainMixScreenActivity.this);
        // This runs again on every resume, so rows built later show the model as it stands when
        // the screen comes back to the front, for example after IndividualMixActivity.
        currentModel = ((AS3XManager) this.getApplication()).modelCache.getCurrentModel();
        registerStruct = new Structs(currentModel.registerStruct.regs.getAsByte(),
                currentModel.registerStruct.identity.getAsByte());

        // Rows are built from the registerStruct just loaded, so this call must come after it.
        addMixLabels();

        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.main_mixes_frame_header);
        // The application's sync button is added here and removed in onPause. A view that still
        // has a parent cannot be added to another layout.
        mainFrame.addView(((AS3XManager) this.getApplication()).getSyncButton());

        // Messages 6 to 8 come from the application while this screen is registered. Message 7 or
        // 8 before message 6 finds no dialog and is ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 6: sync started, 7: sync progress, 8: sync complete
                if (msg.what == AS3XManager.SHOW_CONNECTING_DIALOG) {
                    Toast.makeText(MainMixScreenActivity.this.getApplicationContext(), "Receiver Out of Sync", Toast.LENGTH_SHORT).show();
                    progressDialog = ProgressDialog.show(MainMixScreenActivity.this, "", "Reading Receiver");
                    // With a maximum of 8, eight progress messages fill the bar.
                    progressDialog.setMax(8);
                    progressDialog.setProgress(0);
                } else if (msg.what == AS3XManager.UPDATE_CONNECTING_DIALOG) {
                    if (progressDialog != null) progressDialog.setProgress(progressDialog.getProgress() + 1);
                } else if (msg.what == AS3XManager.HIDE_CONNECTING_DIALOG) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                super.handleMessage(msg);
            }
        };
        Log.v(TAG, "addHandler from " + TAG);
        ((AS3XManager) this.getApplication()).addHandler(handler);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The sync button is removed first, so that the next onResume can add it again.
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.main_mixes_frame_header);
        mainFrame.removeView(((AS3XManager) this.getApplication()).getSyncButton());

        ((AS3XManager) this.getApplication()).saveModels();

        Log.v(TAG, "removeHandler from " + TAG);
        ((AS3XManager) this.getApplication()).removeHandler(handler);

        //Save to flash on exit
        ((AS3XManager) this.getApplication()).sendSaveFlashCommand();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The handler that closes the reading dialog is removed at pause, so it is closed here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_mix_screen, menu);
        return true;
    }

    public void addMixLabels() {
        FrameLayout mainMixFrame = (FrameLayout) findViewById(R.id.main_mixes_frame);
        // Every call starts from an empty frame, so repeated calls from onResume and removeMix do
        // not stack duplicate rows.
        mainMixFrame.removeAllViews();
        DisplayMetrics dm = getResources().getDisplayMetrics();

        numberOfMixes = 1;

        int base_margin = 0;
        // Rows are grouped by mix index and, within each index, ordered by surface. A surface
        // whose mix index is outside 0 to 5, such as 7, gets no row.
        for(int mixIndex = 0; mixIndex <= 5; mixIndex++) {
            for(int surface = 0; surface < 20; surface++) {
                if(registerStruct.regs.surface[surface].associatedMix != mixIndex) {
                    continue;
                }

                FrameLayout boxImage = new FrameLayout(this);
                boxImage.setBackgroundResource(R.drawable.slider_row);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (300 * dm.density), (int) (60 * dm.density), 1);
                // The top margin is numberOfMixes times 60 dp. For example, with density 2 the
                // first row is offset 120 px and the second 240 px.
                params.setMargins(0, (int) ((numberOfMixes * 60 + base_margin) * dm.density), 0, 0);

                boxImage.setLayoutParams(params);

                //Mix Name TextView
                TextView mixName = new TextView(this);

                FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                        (int) (params.width * 0.35),
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_VERTICAL | Gravity.LEFT);
                params1.setMargins(15, 0, 0, 0);

                mixName.setLayoutParams(params1);
                // The name is looked up by mix index only when the list is non-empty, so a model
                // without names shows a blank name.
                if(currentModel.mixNames != null && currentModel.mixNames.size() > 0) {
                    mixName.setText(currentModel.mixNames.get(mixIndex));
                }
                mixName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * dm.density);
                mixName.setTextColor(Color.WHITE);
                boxImage.addView(mixName);

                //Values in mix
                TextView mixValues = new TextView(this);
                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                        (int) (params.width * 0.45),
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_VERTICAL | Gravity.LEFT);
                // The values text starts where the 35% name column ends and takes the next 45% of
                // the row width.
                params2.setMargins((int)(params.width * 0.35), 0, 0, 0);

                mixValues.setLayoutParams(params2);
                int masterOutput = registerStruct.regs.mixes[mixIndex].mixMaster.mixMaster;
                int slaveOutput = registerStruct.regs.mixes[mixIndex].mixSlave;

                String masterName = "";
                String slaveName = "";

                // Output numbers become labels by adding an offset to a resource id. This relies
                // on the string ids after letters_b and numbers_1 being in order: output 17 gives
                // letters_b plus 1, and output 3 gives numbers_1 plus 2. Any other value,
                // including 0, leaves the name empty, so an unset mix shows " > ".
                if(masterOutput >= 16 && masterOutput <= 18) {
                    masterName = getResources().getString(R.string.letters_b + masterOutput - 16);
                } else if(masterOutput >= 1 && masterOutput <= 11) {
                    masterName = getResources().getString(R.string.numbers_1 + masterOutput - 1);
                }

                if(slaveOutput >= 16 && slaveOutput <= 18) {
                    slaveName = getResources().getString(R.string.letters_b + slaveOutput - 16);
                } else if(slaveOutput >= 1 && slaveOutput <= 11) {
                    slaveName = getResources().getString(R.string.numbers_1 + slaveOutput - 1);
                }

                mixValues.setText(masterName + " > " + slaveName);
                mixValues.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20*dm.density);
                mixValues.setTextColor(Color.WHITE);
                boxImage.addView(mixValues);

                //Delete mix
                TextView deleteButton = new TextView(this);
                // This reset runs for every row as it is built, so a rebuild clears any pending
                // delete.
                deleteSurfaceIndex = 255;
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag holds the surface plus 70 (see where it is set), so subtracting
                        // 70 gives back the surface index. For example, tag "73" gives surface 3.
                        deleteSurfaceIndex = Integer.parseInt(v.getTag().toString()) - 70;

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainMixScreenActivity.this);
                        builder.setMessage(((AS3XManager)getApplication()).getString(R.string.mix_remove_msg));
                        builder.setCancelable(true);
                        builder.setPositiveButton(((AS3XManager)getApplication()).getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        removeMix();
                                    }
                                });
                        builder.setNegativeButton(((AS3XManager)getApplication()).getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Cancelling clears the pending index, so a later
                                        // removeMix call changes nothing.
                                        deleteSurfaceIndex = 255;
                                    }
                                });
                        builder.show();
                    }
                });

                FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(
                        (int) (params.height * 0.8),
                        (int) (params.height * 0.8),
                        Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                params3.setMargins(0, 0, 10, 0);
                deleteButton.setLayoutParams(params3);

                // The delete button's tag is the surface plus 70 and the row's tag is the surface
                // plus 50. The two offsets let each click handler recover the surface from its own
                // view.
                deleteButton.setTag("" + (surface + 70));
                deleteButton.setTextColor(Color.WHITE);
                deleteButton.setBackgroundResource(R.drawable.delete);
                boxImage.addView(deleteButton);

                boxImage.setTag("" + (surface + 50));
                boxImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mixSelected(v);
                    }
                });

                boxImage.setClickable(true);
                mainMixFrame.addView(boxImage);

                numberOfMixes++;
            }
        }

        //Add the 'add mix' button
        FrameLayout boxImage = new FrameLayout(this);
        boxImage.setBackgroundResource(R.drawable.slider_row);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(300 * dm.density), (int)(60 * dm.density), 1);
        // numberOfMixes already counts every mix row, so the add row is placed directly below the
        // last one.
        params.setMargins(0, (int) ((numberOfMixes * 60 + base_margin) * dm.density), 0, 0);

        boxImage.setLayoutParams(params);
        TextView mixName = new TextView(this);
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                (int) (params.width * 0.75),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.LEFT);
        params1.setMargins(15, 0, 0, 0);

        mixName.setLayoutParams(params1);
        mixName.setText(this.getApplicationContext().getString(R.string.add_new_mix));
        mixName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * dm.density);
        mixName.setTextColor(Color.WHITE);
        boxImage.addView(mixName);

        //Add Mix
        TextView channelButton = new TextView(this);
        channelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewMix();
            }
        });
        FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(
                (int) (params.height * 0.8),
                (int) (params.height * 0.8),
                Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        params3.setMargins(0, 0, 10, 0);
        channelButton.setLayoutParams(params3);
        channelButton.setTextColor(Color.WHITE);
        channelButton.setBackgroundResource(R.drawable.add_model);
        boxImage.addView(channelButton);

        mainMixFrame.addView(boxImage);

        // After this step, numberOfMixes is the number of mix rows plus two.
        numberOfMixes++;
    }

    private void mixSelected(View v) {
        // The row tag is the surface plus 50, so for example tag "52" gives surface 2. The check
        // below skips values of 20 or more, because they would fall outside the 20-entry surface
        // array.
        int selectedSurface = Integer.parseInt(v.getTag().toString()) - 50;
        if(selectedSurface < 20) {
            //We can reliably send mixIndex like this because it is on screen
            int mixIndex = registerStruct.regs.surface[selectedSurface].associatedMix;

            ((AS3XManager) this.getApplication()).synchronizeStructs(registerStruct);

            Intent intent = new Intent(this, IndividualMixActivity.class);
            intent.putExtra("selectedSurface", "" + selectedSurface);
            intent.putExtra("selectedMixIndex", "" + mixIndex);
            this.startActivity(intent);
        }
    }

    private void removeMix() {
        if(deleteSurfaceIndex != 255) {
            int surfaceIndex = deleteSurfaceIndex;
            // The mix index is read before the surface is changed, because the steps below
            // overwrite associatedMix.
            int mixIndex = registerStruct.regs.surface[surfaceIndex].associatedMix;

            //Mix
            registerStruct.regs.mixes[mixIndex].mixMaster.mixMaster = 0;
            registerStruct.regs.mixes[mixIndex].mixSlave = 0;
            registerStruct.regs.mixes[mixIndex].mixMaster.trimEnabled = 0;
            registerStruct.regs.mixes[mixIndex].mixPosRate = 0;
            registerStruct.regs.mixes[mixIndex].mixNegRate = 0;
            registerStruct.regs.mixes[mixIndex].conditionID = 0;

            //Surface
            if(registerStruct.regs.surface[surfaceIndex].associatedAxis == 0) {
                //disable the surface if unused
                registerStruct.regs.surface[surfaceIndex].associatedMix = 7;
                registerStruct.regs.surface[surfaceIndex].associatedAxis = 28;
                registerStruct.regs.surface[surfaceIndex].negTravel = 100;
                registerStruct.regs.surface[surfaceIndex].posTravel = 100;
                registerStruct.regs.surface[surfaceIndex].subTrimH = 0;
                registerStruct.regs.surface[surfaceIndex].subTrimL = 0;
            }

            // Every surface that uses this mix is moved to 7, so addNewMix will then find this
            // index free.
            for(int i = 0; i < 20; i++) {
                if(registerStruct.regs.surface[i].associatedMix == mixIndex) {
                    registerStruct.regs.surface[i].associatedMix = 7;
                }
            }

            //Send data
            // As in the listing, a model may have no name for this mix.
            if(currentModel.mixNames != null && currentModel.mixNames.size() > mixIndex) {
                // The name goes back to the default form, so for example index 2 becomes "MIX 3".
                currentModel.mixNames.set(mixIndex, "MIX " + (mixIndex + 1));
            }
            ((AS3XManager) this.getApplication()).synchronizeStructs(registerStruct);

            // The rows are rebuilt from the changed struct, and the pending index is cleared
            // afterwards.
            addMixLabels();

            deleteSurfaceIndex = 255;
        }
    }

    private void addNewMix() {
        //find an empty mix
        int freeMixIndex = 0xFF;
        boolean isFound = false;

        // The first mix index from 0 to 5 that no surface uses is taken as free. If all six are in
        // use, freeMixIndex stays 0xFF and nothing opens.
        for(int i = 0; i <= 5; i++) {
            isFound = false;

            // Any single surface that uses index i is enough to count it as taken. For example, if
            // surfaces use mixes 0 and 1 only, index 2 is chosen.
            for(int surface = 0; surface < 20; surface++) {
                if(registerStruct.regs.surface[surface].associatedMix == i) {
                    isFound = true;
                    break;
                }
            }

            if(!isFound) {
                freeMixIndex = i;
                break;
            }
        }

        if(freeMixIndex != 0xFF) {
            //found a mix index
            //Find an empty Mix Surface

            isFound = false;
            int surfaceId = 0;
            // The search stops one short of numberOfChannels. With 8 channels, for example, it
            // checks surfaces 0 to 6 and takes the first one whose axis is 28.
            for(int i = 0; i < currentModel.numberOfChannels - 1; i++) {
                if(registerStruct.regs.surface[i].associatedAxis != 28) {
                    continue;
                }

                isFound = true;
                surfaceId = i;

                break;
            }

            if(isFound) {
                ((AS3XManager) this.getApplication()).synchronizeStructs(registerStruct);

                Intent intent = new Intent(this, IndividualMixActivity.class);
                intent.putExtra("selectedSurface", "" + surfaceId);
                intent.putExtra("selectedMixIndex", "" + freeMixIndex);

                this.startActivity(intent);
            } else {
                ((AS3XManager) this.getApplication()).synchronizeStructs(registerStruct);

                Intent intent = new Intent(this, IndividualMixActivity.class);
                // When no free surface is found, the surface extra is "255", the same value this
                // class uses to mean no surface.
                intent.putExtra("selectedSurface", "255");
                intent.putExtra("selectedMixIndex", "" + freeMixIndex);

                this.startActivity(intent);
            }
        }
    }
}
