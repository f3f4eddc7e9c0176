/*
 * Shows the settings hub for the model that the application's cache marks as current, and each
 * click handler opens one sub-screen. Each onResume reloads that model, fills in its name and
 * picture, adds the application's sync button to the main frame, and shows or hides the expo and
 * dual-rate controls. onPause removes that same button again, so resume and pause have to stay
 * paired.
 */
package org.brinodex.programmer.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.Model;

public class SettingsActivity extends AppCompatActivity {

    private final String TAG = SettingsActivity.class.getSimpleName();
    public Model currentModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }
        setContentView(R.layout.settings_layout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.setOrientation(SettingsActivity.this);

        Log.v(TAG, "onResume");

        // The model is reloaded on every resume, not only in onCreate, so the name, picture and
        // control visibility match the current model again after returning from a sub-screen.
        currentModel = ((AS3XManager) getApplication()).modelCache.getCurrentModel();

        Button expoButton = (Button) findViewById(R.id.travel_activity_right_button);
        Button dualRateButton = (Button) findViewById(R.id.Button02);
        TextView expoLabel = (TextView) findViewById(R.id.travel_activity_right_label);
        TextView dualRateLabel = (TextView) findViewById(R.id.TextView02);
        
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.settings_main_frame);
        // The button is added here and removed in onPause. If getSyncButton hands back one shared
        // view, skipping that removal would make the next addView of it throw, because a view that
        // already has a parent cannot be added again.
        mainFrame.addView(((AS3XManager) getApplication()).getSyncButton());

        TextView nameLabel = findViewById(R.id.model_name_label);
        nameLabel.setText(currentModel.name);

        ImageView imageView = findViewById(R.id.picture_image_reference);

        // modelImage can return null; in that case the bundled default icon is shown instead.
        Bitmap photo = currentModel.modelImage();

        if (photo != null){
            imageView.setImageBitmap(photo);
        }
        else
        {
            imageView.setImageResource(R.drawable.default_model_icon);
        }

        // Both conditions must hold. For example, version 255 with product code 0xEE hides the
        // four views, while version 254 with 0xEE, or 255 with any other code, shows them.
        // INVISIBLE keeps their space in the layout, so the remaining controls do not shift.
        if (currentModel.parameterVersion == 255 && (currentModel.ProductCode == 0xEE || currentModel.ProductCode == 0xDB)) {
            // hide expo and dual rate controls for these products
            expoButton.setVisibility(View.INVISIBLE);
            dualRateButton.setVisibility(View.INVISIBLE);
            expoLabel.setVisibility(View.INVISIBLE);
            dualRateLabel.setVisibility(View.INVISIBLE);
        } else {
            // show expo and dual rate controls
            expoButton.setVisibility(View.VISIBLE);
            dualRateButton.setVisibility(View.VISIBLE);
            expoLabel.setVisibility(View.VISIBLE);
            dualRateLabel.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.settings_main_frame);
        // The frame is looked up again by id rather than kept in a field. Removing a view that is
        // not a child of the frame leaves the frame unchanged.
        mainFrame.removeView(((AS3XManager) getApplication()).getSyncButton());
    }

    /**
     * Each click handler ignores its View argument and only starts its screen. The current model
     * is not put in the intent.
     */
    public void initialSetupClicked(View v) {
        Intent i;
        i = new Intent(SettingsActivity.this, InitialSetupActivity.class);
        startActivity(i);

    }

    public void expoClicked(View v) {
        Intent i;
        i = new Intent(SettingsActivity.this, ExponentialActivity.class);
        startActivity(i);
    }

    public void dualRateClicked(View v) {
        Intent i;
        i = new Intent(SettingsActivity.this, DualRateActivity.class);
        startActivity(i);
    }

    public void gainsClicked(View v) {
        Intent i;
        i = new Intent(SettingsActivity.this, GainsPriorityActivity.class);
        startActivity(i);
    }

    public void mixesClicked(View v) {
        Intent i;
        i = new Intent(SettingsActivity.this, MainMixScreenActivity.class);
        startActivity(i);
    }

    public void aboutClicked(View v) {
        Intent i;
        i = new Intent(SettingsActivity.this, AboutActivity.class);
        startActivity(i);
    }
}
