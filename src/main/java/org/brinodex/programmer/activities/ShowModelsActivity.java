/*
 * Shows the models in the application's model cache as a three-column grid of tiles and lets the
 * user pick, delete, copy or add a model. onCreate keeps the application object, onResume attaches
 * the shared sync button and rebuilds the grid through refreshModels, and onPause detaches that
 * button and saves the cache. Tile views are found again later by string tags derived from the
 * model index, so refreshModels, onLongClickAnimation and stopShakeAnimation must agree on the
 * offsets 200, 2200 and 3200. A long press enters an edit mode with shaking tiles and visible
 * delete and copy buttons, and adding a model goes through ShowModelSelector and onActivityResult.
 */
package org.brinodex.programmer.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.Model;

public class ShowModelsActivity extends AppCompatActivity {

    private final String TAG = ShowModelsActivity.class.getSimpleName();
    /**
     * Cast from getApplication in onCreate, so it is null until onCreate has run; the grid and its
     * listeners reach the model cache and the receiver flag through it.
     */
    private AS3XManager as3XManager;
    /**
     * Index the "Add New Model" tile stood for when it was clicked, which equals the number of
     * models when the grid was built.
     */
    public int modelNumberGlobal = 0;
    public Model currentModel;
    /**
     * Model type passed to addModel by the last onActivityResult; for version-254 models it may be
     * the selector ID shifted down by one.
     */
    public int modelType;
    /**
     * True while the long-press edit mode is active; onResume uses it to clear leftover tile
     * animations and stopShakeAnimation resets it.
     */
    public boolean animationOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_show_models);
        as3XManager = (AS3XManager) getApplication();
    }


    @Override
    public void onResume() {
        super.onResume();

        Utils.setOrientation(this);
        // adding conectivity button on the screen in id frame layout
        Log.v(TAG , "onResume");
        // A view can have only one parent, so the application's sync button is added here and
        // removed again in onPause; adding it while it is still attached to another parent throws.
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.show_models_main_frame);
        mainFrame.addView(((AS3XManager)getApplication()).getSyncButton());
        // The header shows the cache's current model, with the default icon whenever modelImage
        // returns null.
        currentModel = ((AS3XManager)getApplication()).modelCache.getCurrentModel();
        TextView nameLabel = (TextView) findViewById(R.id.model_name_label);
        nameLabel.setText(currentModel.name);

        // Tapping the name label leaves edit mode, which also rebuilds the grid.
        nameLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopShakeAnimation();
            }

        });

        ImageView imageView = (ImageView)findViewById(R.id.picture_image_reference);
        Bitmap photo = currentModel.modelImage();
        if(photo != null){
            imageView.setImageBitmap(photo);
        } else {
            imageView.setImageResource(R.drawable.default_model_icon);
        }
        // Any exception from stale tiles or from the rebuild is printed and swallowed, so resuming
        // the screen does not crash.
        try{
            // Tiles left shaking from an earlier edit mode are stopped first; the loop relies on
            // each model index having a frame tagged index + 200.
            if(animationOn){
                FrameLayout modelHolder = (FrameLayout) findViewById(R.id.model_holder_framelayout);
                int numberOfModels = ((AS3XManager) getApplication()).modelCache.numberOfModels();
                for (int i = 0; i < numberOfModels; i++) {
                    FrameLayout modelFrame = (FrameLayout) modelHolder.findViewWithTag("" + (i + 200));
                    modelFrame.clearAnimation();
                }
            }
            refreshModels();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the header picture and name from the cache's current model; called after
     * selecting, deleting or copying a model, since each of these can change what the cache
     * reports as current.
     */
    private void setCurrentModelImage(){
        ImageView imageView = (ImageView)findViewById(R.id.picture_image_reference);
        as3XManager.modelCache.getCurrentModel();
        Bitmap photo = as3XManager.modelCache.getCurrentModel().modelImage();
        if(photo != null){
            imageView.setImageBitmap(photo);
        } else {
            imageView.setImageResource(R.drawable.default_model_icon);
        }
        TextView nameLabel = (TextView) findViewById(R.id.model_name_label);
        nameLabel.setText(as3XManager.modelCache.getCurrentModel().name);
    }

    @Override
    public void onPause() {
        super.onPause();
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.show_models_main_frame);
        mainFrame.removeView(((AS3XManager) getApplication()).getSyncButton());
        // The model cache is saved each time the screen leaves the foreground.
        as3XManager.modelCache.saveModel();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.show_models, menu);
        return true;
    }

    /**
     * Posted 100 ms after a tile is selected; it clears the receiver-connected flag on the
     * application's message generator.
     */
    private Runnable setSync = new Runnable() {
        @Override
        public void run() {
            ((AS3XManager)getApplication()).messageGenerator.receiverIsConnected = false;
        }
    };

    /**
     * Posted with no delay after a version-254 model is added, opening NameAndPicture.
     */
    private Runnable createMode = new Runnable() {
        @Override
        public void run() {
            Intent mIntent = new Intent(ShowModelsActivity.this, NameAndPicture.class);
            startActivity(mIntent);
        }
    };

    /**
     * Rebuilds the whole grid from the cache: each model gets a tile frame holding its picture,
     * name and hidden delete and copy buttons, followed by one "Add New Model" tile.
     * currentPlaceXValue counts finished rows and columnNumber the slot in the current row.
     */
    @SuppressWarnings("deprecation")
    private void refreshModels()
    {
        FrameLayout modelHolder = (FrameLayout)findViewById(R.id.model_holder_framelayout);
        Button deleteButton ;
        Button copyButton ;

        // Clearing first keeps tags unique, because findViewWithTag returns the first match and
        // stale tiles would shadow the new ones.
        modelHolder.removeAllViews();
        as3XManager.modelCache.getCurrentModel();

        int numberOfModels = ((AS3XManager) getApplication()).modelCache.numberOfModels();

        int currentPlaceXValue = 0;
        int columnNumber = 0;
        int zeroXCoord = 25;
        // Sizes are dp converted with the display density: image 90 dp square, tile 90 by 150 dp,
        // buttons 35 dp; at density 2.0 that is 180, 300 and 70 pixels.
        float scale = getApplicationContext().getResources().getDisplayMetrics().density;
        int witdh = (int) (90 * scale);
        int height = (int) (150 * scale);
        int witdhButton = (int) (35 * scale);
        for (int i = 0; i < numberOfModels; i++) {
            Model tmpModel =  ((AS3XManager) getApplication()).modelCache.models.get(i);

            FrameLayout modelFrame = new FrameLayout(this);
            ImageView imageView = new ImageView(this);
            TextView textView = new TextView(this);
            deleteButton = new Button(this);
            copyButton = new Button(this);

            textView.setText(tmpModel.name.trim());
            textView.setTextColor(Color.BLACK);
            textView.setGravity(Gravity.CENTER);

            FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            FrameLayout.LayoutParams imageParameters = new FrameLayout.LayoutParams(witdh,witdh);
            FrameLayout.LayoutParams buttonParameters = new FrameLayout.LayoutParams(witdhButton,witdhButton);
            FrameLayout.LayoutParams copyButtonParameters = new FrameLayout.LayoutParams(witdhButton,witdhButton);

            FrameLayout.LayoutParams modelFrameParams = new FrameLayout.LayoutParams(witdh, height);
            // Rows are 135 dp apart, starting 25 dp from the top. At density 2.0 the fourth model
            // (i = 3) is in row 1, so topMargin = (1*135 + 25) * 2 = 320 pixels.
            modelFrameParams.topMargin = (int) ((currentPlaceXValue*135 + zeroXCoord) * scale);

            imageParameters.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            textViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            // These text margins and the copy button's 140 are raw pixels, not scaled by density.
            if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                textViewParams.bottomMargin = 60;
            }else{
                textViewParams.bottomMargin = 80;
            }
            buttonParameters.gravity = Gravity.RIGHT | Gravity.TOP;
            copyButtonParameters.gravity = Gravity.LEFT | Gravity.BOTTOM;
            copyButtonParameters.bottomMargin = 140;

            deleteButton.setBackgroundResource(R.drawable.delete);
            copyButton.setBackgroundResource(R.drawable.copy_icon);

            // Tags per model index i are frame i+200, picture i+1200, delete i+2200 and copy
            // i+3200, and the handlers subtract the same offset to get i back; model 3's delete
            // button, for example, has tag "2203".
            imageView.setTag("" + ( i + 1200 ));
            deleteButton.setTag("" + ( i + 2200));
            deleteButton.setVisibility(View.INVISIBLE);
            copyButton.setTag("" + ( i + 3200));
            copyButton.setVisibility(View.INVISIBLE);

            // Slot 0 is the left column, 1 the centre and 2 the right; after the right column the
            // slot wraps to 0 and the row counter advances, so i = 0, 1, 2 fill row 0 and i = 3
            // starts row 1.
            if(columnNumber  == 0) {
                modelFrameParams.gravity = Gravity.LEFT;
                modelFrameParams.leftMargin = (int) (20 * scale);
                columnNumber++;

            } else if(columnNumber  == 1) {
                modelFrameParams.gravity = Gravity.CENTER_HORIZONTAL;
                columnNumber++;

            } else if(columnNumber  == 2) {
                modelFrameParams.gravity = Gravity.RIGHT;
                modelFrameParams.rightMargin = (int) (20 * scale);
                columnNumber = 0;
                currentPlaceXValue++;
            }
            modelFrame.setTag( "" + ( i + 200 ) );
            modelFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The model index is recovered from the clicked frame's tag, so tag "205"
                    // gives 5.
                    int modelNumber = Integer.parseInt((String) view.getTag()) - 200 ;

                    // While a receiver is connected, switching between a version-254 and a
                    // version-255 model in either direction is refused with a toast and nothing
                    // changes; with no receiver connected no version check is made.
                    if(as3XManager.messageGenerator.receiverIsConnected){
                        if(as3XManager.modelCache.getCurrentModel().parameterVersion == 254){
                            if(as3XManager.modelCache.getModelAtIndex(modelNumber).parameterVersion == 255){
                                Toast.makeText(ShowModelsActivity.this,"This model cannot be set as current model",Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        else if(as3XManager.modelCache.getCurrentModel().parameterVersion == 255) {
                            if (as3XManager.modelCache.getModelAtIndex(modelNumber).parameterVersion == 254) {
                                Log.v(TAG , "getModelAtIndex parameterVersion"+as3XManager.modelCache.getModelAtIndex(modelNumber).parameterVersion);
                                Toast.makeText(ShowModelsActivity.this, "This model cannot be set as current model", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }

                    AS3XManager asx3XApp = (AS3XManager) getApplication();
                    // setCurrentModelIndex runs before setCurrentModel, and the toast and header
                    // read getCurrentModel only after both calls.
                    asx3XApp.modelCache.setCurrentModelIndex(modelNumber);
                    asx3XApp.modelCache.setCurrentModel();
                    String tempModelName ;
                    // The type name is looked up by modelCode in ModelNames_V1 for version 255 and
                    // in ModelNames_V2 for any other version.
                    if(asx3XApp.modelCache.getCurrentModel().parameterVersion == 255){
                        tempModelName = Model.ModelNames_V1[asx3XApp.modelCache.getCurrentModel().modelCode];
                    }else{
                        tempModelName = Model.ModelNames_V2[asx3XApp.modelCache.getCurrentModel().modelCode];
                    }
                    String tmpDisplay = "Model changed to " + asx3XApp.modelCache.getCurrentModel().name+" \n" +
                            "Model Type : "+tempModelName+"\nModelUID :"+asx3XApp.modelCache.getCurrentModel().ModelUID;
                    Toast.makeText(getApplicationContext(), tmpDisplay, Toast.LENGTH_SHORT).show();
                    setCurrentModelImage();
                    // setSync clears the receiver flag 100 ms later, after the current model has
                    // already changed.
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(setSync,100);
                }
            });

            // A long press on any tile enters edit mode; returning true consumes the event.
            modelFrame.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Toast.makeText(getApplicationContext(),"Long Clicked ",Toast.LENGTH_SHORT).show();
                    onLongClickAnimation();
                    animationOn = true;
                    return true;
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // delete model to model cache
                    stopShakeAnimation();
                    AS3XManager asx3XApp = (AS3XManager) getApplication();
                    // The last remaining model is never removed.
                    if(asx3XApp.modelCache.models.size() == 1){
                        Toast.makeText(getApplicationContext(), "Single model can not be deleted", Toast.LENGTH_SHORT).show();
                        return;
                    }else{
                        // The index comes from the delete tag, so "2202" gives 2; rebuilding the
                        // grid afterwards gives every remaining tile tags that match its new
                        // index.
                        int modelNumber = Integer.parseInt((String) view.getTag()) - 2200 ;
                        asx3XApp.modelCache.removeModel(modelNumber);
                        refreshModels();
                        setCurrentModelImage();
                    }
                }
            });

            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // copy model
                    stopShakeAnimation();
                    AS3XManager asx3XApp = (AS3XManager) getApplication();

                    int modelNumber = Integer.parseInt((String) view.getTag()) - 3200 ;
                    // When copyModel returns false, the toast names the source model at that index
                    // and the grid is left as it is.
                    if(!asx3XApp.modelCache.copyModel(modelNumber)){
                        Toast.makeText(getApplicationContext(), (asx3XApp.modelCache.models.get(modelNumber).name +" can not be cloned again" ), Toast.LENGTH_SHORT).show();
                    }else{
                        String tmpDisplay = "Model changed to" + asx3XApp.modelCache.getCurrentModel().name;
                        Toast.makeText(getApplicationContext(), tmpDisplay, Toast.LENGTH_SHORT).show();
                        refreshModels();
                        setCurrentModelImage();
                    }
                }
            });

            modelFrame.setLayoutParams(modelFrameParams);
            imageView.setLayoutParams(imageParameters);
            deleteButton.setLayoutParams(buttonParameters);
            copyButton.setLayoutParams(copyButtonParameters);
            textView.setLayoutParams(textViewParams);


            Bitmap bitmap = tmpModel.modelImage();
            if(bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(R.drawable.default_model_icon);
            }

            modelFrame.addView(imageView);
            modelFrame.addView(textView);
            modelFrame.addView(deleteButton);
            modelFrame.addView(copyButton);
            modelHolder.addView(modelFrame);
        }


        // the "Add New Model" tile placed after the stored models

        FrameLayout modelFrame = new FrameLayout(this);
        // The add tile takes the next grid slot using the column and row state left by the loop,
        // so with zero models it sits at the top left. It has no delete or copy buttons.
        ImageView imageView = new ImageView(this);
        TextView textView = new TextView(this);
        textView.setText("Add New Model");
        textView.setTextColor(Color.BLACK);

        textView.setGravity(Gravity.CENTER);

        FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams imageParameters = new FrameLayout.LayoutParams(witdh,witdh);

        FrameLayout.LayoutParams modelFrameParams = new FrameLayout.LayoutParams(witdh, height);
        modelFrameParams.topMargin = (int) ((currentPlaceXValue*135 + zeroXCoord) * scale);

        imageParameters.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        textViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        if(columnNumber  == 0) {
            modelFrameParams.gravity = Gravity.LEFT;
            modelFrameParams.leftMargin = (int) (20 * scale);
            columnNumber++;
        } else if(columnNumber  == 1) {
            modelFrameParams.gravity = Gravity.CENTER_HORIZONTAL;
            columnNumber++;

        } else if(columnNumber  == 2) {
            modelFrameParams.gravity = Gravity.RIGHT;
            modelFrameParams.rightMargin = (int) (20 * scale);
            columnNumber = 0;
            currentPlaceXValue++;
        }


        // This tag continues the frame sequence, so openAlert recovers numberOfModels from it; the
        // loops in onLongClickAnimation and stopShakeAnimation end before this index and never
        // touch this tile.
        modelFrame.setTag( "" + ( numberOfModels + 200 ) );
        modelFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAlert(view);
            }
        });
        imageView.setLayoutParams(imageParameters);
        textView.setLayoutParams(textViewParams);
        modelFrame.setLayoutParams(modelFrameParams);

        imageView.setImageResource(R.drawable.add_model);
        modelFrame.addView(imageView);
        modelFrame.addView(textView);
        modelHolder.addView(modelFrame);

    }


    /**
     * Starts the shake animation on every model tile and shows its delete and copy buttons,
     * finding each by the tags i+200, i+2200 and i+3200, so it only works after refreshModels has
     * built the grid. A click on the holder background then leaves edit mode.
     */
    public void onLongClickAnimation(){
        FrameLayout modelHolder = (FrameLayout) findViewById(R.id.model_holder_framelayout);
        int numberOfModels = ((AS3XManager) getApplication()).modelCache.numberOfModels();


        for (int i = 0; i < numberOfModels; i++) {
            final FrameLayout modelFrame = (FrameLayout) modelHolder.findViewWithTag("" + (i + 200));
            // A fresh Animation is loaded for each tile rather than one instance being shared.
            Animation animation1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shakeanim);
            Button deleteButton = (Button) modelFrame.findViewWithTag("" + (i + 2200));
            deleteButton.setVisibility(View.VISIBLE);
            Button copyButton = (Button) modelFrame.findViewWithTag("" + (i + 3200));
            copyButton.setVisibility(View.VISIBLE);
            if (modelFrame != null) {
                modelFrame.startAnimation(animation1);
            }
        }
        modelHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopShakeAnimation();
            }

        });

    }


    /**
     * Leaves edit mode by hiding the buttons, clearing animations and dropping the holder click
     * listener, then rebuilding the grid and resetting animationOn. If any step throws, for
     * example because a tile is missing for an index, the exception is printed and the steps after
     * it are skipped.
     */
    public void stopShakeAnimation(){
        try{
            FrameLayout modelHolder = (FrameLayout) findViewById(R.id.model_holder_framelayout);
            int numberOfModels = ((AS3XManager) getApplication()).modelCache.numberOfModels();


            for (int i = 0; i < numberOfModels; i++) {
                final FrameLayout modelFrame = (FrameLayout) modelHolder.findViewWithTag("" + (i + 200));
                Button deleteButton = (Button) modelHolder.findViewWithTag("" + (i + 2200));
                deleteButton.setVisibility(View.INVISIBLE);
                Button copyButton = (Button) modelHolder.findViewWithTag("" + (i + 3200));
                copyButton.setVisibility(View.INVISIBLE);

                modelFrame.clearAnimation();
            }
            modelHolder.setOnClickListener(null);
            modelHolder.removeAllViews();
            refreshModels();
            animationOn = false;
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    // opens the model type selector when the "Add New Model" tile is clicked
    private void openAlert(View view){
        // The add tile's tag minus 200 equals the model count at build time.
        modelNumberGlobal = Integer.parseInt((String) view.getTag()) - 200 ;

        Intent mIntent = new Intent(ShowModelsActivity.this, ShowModelSelector.class);
        // Request code 2 is the one onActivityResult checks for.
        startActivityForResult(mIntent,2);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Handler mHandler = new Handler();
        final AS3XManager asx3XApp = (AS3XManager) getApplication();
        // Results with another request code or without data are ignored.
        if(requestCode==2 && data != null) {
            String message = data.getStringExtra("MESSAGE");
            int ID = data.getIntExtra("ID", 0); // model number.
            // The new model is named "New Model " followed by this number from the cache.
            int modelNameIndex = asx3XApp.modelCache.getModelValidName();
            // A selector message containing any of these five names creates a version-254 model
            // and opens NameAndPicture; every other message creates a version-255 model and opens
            // WizardActivity.
            if((message.contains("Night")) || message.contains("Han5100") || message.contains("Ultimate") || message.contains("Conscendo") || message.contains("SAFE")){
                boolean recConected = asx3XApp.messageGenerator.receiverIsConnected ;
                // For version-254 models the selector ID is lowered by one when no receiver is
                // connected, so ID 3 becomes type 2 offline and stays 3 when connected.
                if(!recConected){
                    modelType = ID - 1;
                }else{
                    modelType = ID;
                }
                asx3XApp.modelCache.addModel("New Model " + modelNameIndex, modelType, 254);
                mHandler.postDelayed(createMode, 0);
            }else{
                modelType = ID;
                asx3XApp.modelCache.addModel("New Model " + modelNameIndex, modelType, 255);

                Intent mIntent = new Intent(ShowModelsActivity.this, WizardActivity.class);
                startActivity(mIntent);
            }
        }
    }

}
