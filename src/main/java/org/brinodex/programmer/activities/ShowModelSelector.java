/*
 * Dialog-themed picker that opens a spinner of model names at once and hands the chosen row back
 * to its caller. onCreate picks the array that backs the adapter from three inputs: whether a
 * receiver is connected, the intent extras for an explicit model list and a reset, and the
 * application's receiver version. MyAdapter.getCustomView repeats the same branching to choose
 * each row's label and image, so the two places must stay in step. Row 0 is treated as a header in
 * every branch: it is drawn without an image, and selecting it does nothing. Any other row
 * finishes the activity with result code 2.
 */
package org.brinodex.programmer.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.Model;

public class ShowModelSelector extends AppCompatActivity {

    private final String TAG = ShowModelsActivity.class.getSimpleName();
    int currentParamVer = 255;
    public AS3XManager currentApp;
    // images of the models passed in with an explicit model request
    public Bitmap[] images_Dynamic;
    /**
     * Both flags are set from intent extras in onCreate and read again by the adapter each time it
     * draws a row, so they steer the array choice in both places.
     */
    public boolean explicitModelRequest = false;
    public boolean resetRequested = false;
    public String[] ModelNames_Dynamic = {""};

    @Override
    protected void onResume() {
        super.onResume();

        Utils.setOrientation(ShowModelSelector.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate and setContentView so the dialog style applies to
        // the inflated layout.
        setTheme(android.R.style.Theme_Dialog);
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_show_model_selector);

        Spinner mySpinner = (Spinner) findViewById(R.id.modelSelector);
        currentParamVer = ((AS3XManager) getApplication()).modelCache.getCurrentModel().connectedReceiverVersion;
        currentApp = (AS3XManager) getApplication();

        explicitModelRequest = getIntent().getBooleanExtra("explicitModelRequest", false);
        // The extra is read under the key "resetReqested" exactly, so a caller must use that same
        // spelling or resetRequested stays false.
        resetRequested = getIntent().getBooleanExtra("resetReqested", false);

        if (explicitModelRequest == true) {

            // Slot 0 of both arrays is reserved for the header, so models fill from index 1. With
            // three models the arrays hold four entries, and models sit at 1 to 3.
            // images_Dynamic[0] stays null, which the adapter never reads because it checks
            // position > 0.
            int i = 1;
            // Whenever explicitModelRequest is true, the caller must supply "selectedModels" as a
            // serializable ArrayList of Model. Otherwise qualifiedList is null and the size call
            // fails.
            ArrayList<Model> qualifiedList = (ArrayList<Model>) getIntent().getExtras().getSerializable("selectedModels");

            ModelNames_Dynamic = new String[qualifiedList.size() + 1];
            images_Dynamic = new Bitmap[qualifiedList.size() + 1];

            ModelNames_Dynamic[0] = "Select Model";

            for (Model tempModel : qualifiedList) {
                ModelNames_Dynamic[i] = tempModel.name;
                images_Dynamic[i] = tempModel.modelImage();

                i++;
            }

        }

        // if receiver connected
        if (((AS3XManager) getApplication()).messageGenerator.receiverIsConnected == true) {
            // if specific models were passed in
            if (explicitModelRequest) {
                // The explicit list is used only while a receiver is connected. When disconnected,
                // the else branch below ignores it, and getCustomView makes the same choice.
                mySpinner.setAdapter(new ShowModelSelector.MyAdapter(org.brinodex.programmer.activities.ShowModelSelector.this, R.layout.custom_model_selector_sideways, ModelNames_Dynamic));
            }
            // if no specific models were passed in
            else {
                // if detected version not V2
                if (currentApp.connectedReceiverVersion != 254) {

                    if (resetRequested == true) {
                        mySpinner.setAdapter(new ShowModelSelector.MyAdapter(org.brinodex.programmer.activities.ShowModelSelector.this, R.layout.custom_model_selector_sideways, Model.ModelNames_V1));
                    } else {

                        // Only two rows; getCustomView labels them from ModelNames_V1 (header, then
                        // Open Stock), so the labels do not come from this array.
                        String[] defalutOpen = {"Available Models", "Default(Open Stock)"};
                        mySpinner.setAdapter(new ShowModelSelector.MyAdapter(org.brinodex.programmer.activities.ShowModelSelector.this, R.layout.custom_model_selector_sideways, defalutOpen));
                    }
                }
                // if detected version is V2
                else
                    mySpinner.setAdapter(new ShowModelSelector.MyAdapter(org.brinodex.programmer.activities.ShowModelSelector.this, R.layout.custom_model_selector_sideways, Model.ModelNames_V2));
            }

        } else {
            // With no receiver connected the version is not consulted: a reset shows
            // ModelNames_V1, anything else ModelNames_Comn.
            if (resetRequested == true)
                mySpinner.setAdapter(new ShowModelSelector.MyAdapter(org.brinodex.programmer.activities.ShowModelSelector.this, R.layout.custom_model_selector_sideways, Model.ModelNames_V1));
            else
                mySpinner.setAdapter(new ShowModelSelector.MyAdapter(org.brinodex.programmer.activities.ShowModelSelector.this, R.layout.custom_model_selector_sideways, Model.ModelNames_Comn));
        }

        mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Skipping position 0 means the callback for the initially selected header row
                // does not close the dialog.
                if (position != 0) {
                    // This looks up the tvName label through the activity rather than through the
                    // selected row view passed in. ID carries the row position, so with an
                    // explicit list, ID 1 refers to the first entry of selectedModels.
                    TextView tvLanguage = (TextView) findViewById(R.id.tvName);

                    String message = (String) tvLanguage.getText();

                    Intent intent = new Intent();
                    intent.putExtra("MESSAGE", message);
                    intent.putExtra("ID", position);
                    setResult(2, intent);
                    finish();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        // Opening the dropdown right away means the user sees the list without an extra tap on the
        // spinner.
        mySpinner.performClick();
    }

    /**
     * Returns true without inflating any menu items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    /**
     * The array given to super mainly sets the row count. Labels are looked up again in
     * getCustomView, so defalutOpen yields two rows even though their text comes from
     * ModelNames_V1.
     */
    public class MyAdapter extends ArrayAdapter {
        public MyAdapter(Context context, int textViewResourceId,
                         String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            return getCustomView(position, convertView, parent);
        }

        /**
         * The method inflates a fresh row on every call and ignores convertView. Because getView
         * and getDropDownView both route here, the closed spinner and its dropdown rows look the
         * same.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.custom_model_selector_sideways, parent, false);
            TextView tvLanguage = (TextView) layout.findViewById(R.id.tvName);

            if (((AS3XManager) getApplication()).messageGenerator.receiverIsConnected == true) {
                // if specific models were passed in
                if (explicitModelRequest) {


                    tvLanguage.setText(ModelNames_Dynamic[position]);
                }
                // if no specific models were passed in
                else {
                    // if detected version not V2
                    if (currentApp.connectedReceiverVersion != 254) {
                        // Without a reset only two rows exist. Position 0 shows ModelNames_V1[0]
                        // and position 1 shows ModelNames_V1[1], matching the two-entry
                        // defalutOpen array.
                        if (resetRequested == true)
                            tvLanguage.setText(Model.ModelNames_V1[position]);
                        else
                            tvLanguage.setText(Model.ModelNames_V1[position == 0 ? 0 : 1]);
                    }
                    // if detected version is V2
                    else
                        tvLanguage.setText(Model.ModelNames_V2[position]);
                }
            } else {
                if (resetRequested == true)
                    tvLanguage.setText(Model.ModelNames_V1[position]);
                else
                    tvLanguage.setText(Model.ModelNames_Comn[position]);

            }

            tvLanguage.setTextColor(Color.rgb(0xFF, 0x99, 0x00));

            ImageView img = (ImageView) layout.findViewById(R.id.imgModel);

            if (((AS3XManager) getApplication()).messageGenerator.receiverIsConnected == true) {
                // if specific models were passed in
                if (explicitModelRequest) {
                    // No image is set for position 0 here; the header check at the end hides the
                    // image view anyway.
                    if (position > 0) {
                        if (images_Dynamic[position] != null)
                            img.setImageBitmap(images_Dynamic[position]);
                        else
                            img.setImageResource(R.drawable.defaultimage);
                    }

                }
                // if no specific models were passed in
                else {
                    // if detected version not V2
                    if (currentApp.connectedReceiverVersion != 254) {

                        // Without a reset every row uses images_V1[1]. The header row gets it too,
                        // but hides it below.
                        if (resetRequested == true)
                            img.setImageResource(Model.images_V1[position]);
                        else
                            img.setImageResource(Model.images_V1[1]);

                    }
                    // if detected version is V2
                    else {
                        // The length is logged next to the position because a V2 row can fall past
                        // the end of images_V2.
                        Log.v(TAG, "position " + position + " " + Model.images_V2.length);
                        // A row past the end of images_V2 gets no image set here instead of an
                        // out-of-range index, and keeps whatever the layout shows.
                        if (position < Model.images_V2.length) {
                            img.setImageResource(Model.images_V2[position]);
                        }
                    }
                }
            } else {
                // The image arrays are indexed by the same position as the name arrays, so
                // images_V1 and images_Comn must be at least as long as ModelNames_V1 and
                // ModelNames_Comn.
                if (resetRequested == true)
                    img.setImageResource(Model.images_V1[position]);
                else
                    img.setImageResource(Model.images_Comn[position]);

            }

            // The header styling is applied last so it overrides the orange text color and any
            // image set above.
            if (position == 0) {
                img.setVisibility(View.GONE);
                tvLanguage.setTextSize(20);
                tvLanguage.setTextColor(Color.BLACK);

            }
            return layout;
        }

    }


}
