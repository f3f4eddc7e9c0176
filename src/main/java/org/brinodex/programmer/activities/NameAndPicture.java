/*
 * Screen for editing the application's current model: its name, its picture, and its transmitter
 * and receiver channel counts. onCreate takes the model from the application's model cache and
 * closes the screen when there is none. It then fills the labels, name hint, picture and two
 * spinners, and installs listeners that write name changes and receiver picks straight into that
 * model. Pictures come from the camera or a content picker through onActivityResult, are scaled to
 * 200 by 230, and are stored on the current model on a background thread. onResume and onPause
 * attach and detach the application's sync button, and onPause also copies the spinner choices
 * back into the model and saves.
 */
package org.brinodex.programmer.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.io.IOException;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.Model;

public class NameAndPicture extends AppCompatActivity
{
    /**
     * Model being edited, read from the application's model cache in onCreate; the receiver
     * listener writes product code and channel count into it.
     */
    private Model currentModel;
    private ImageView imageView;
    /**
     * Starts false and flips on the first receiver selection callback, so only later callbacks
     * count as user picks.
     */
    private boolean receiverShown;
    /**
     * Request codes that onActivityResult uses to tell a camera result from a library pick, so the
     * two must differ.
     */
    private static final int CAMERA_REQUEST = 1888;
    private static final int SELECT_PHOTO = 100;

    /**
     * DX_5 is the offset between a transmitter channel count and its spinner position; DX_6, DX_7
     * and DX_9 are the receiver channel counts for receiver positions 0, 1 and 2.
     */
    private static final int DX_18 = 10;
    private static final int DX_10 = 10;
    private static final int DX_5 = 5;
    private static final int DX_9 = 9;
    private static final int DX_8 = 8;
    private static final int DX_7 = 7;
    private static final int DX_6 = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The null check keeps a theme without an action bar from failing here.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_name_and_picture);

        final EditText nameEditText = (EditText) findViewById(R.id.model_name_edittext);

        TextView modelType = (TextView) findViewById(R.id.ModelTypeValue);

        // Only in landscape, the TextView05 label names the device variant: iX20 when
        // Utils.isIX20() is true, otherwise iX12.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            TextView label = (TextView) findViewById(R.id.TextView05);
            label.setText("iX12");
            if (Utils.isIX20())
            {
                label.setText("iX20");
            }
        }

        // With no model cache or no current model there is nothing to edit, so the screen closes,
        // and the return keeps the rest of onCreate from using null.
        if (((AS3XManager) this.getApplication()).modelCache == null)
        {
            finish();
            return;
        }

        currentModel = ((AS3XManager) this.getApplication()).modelCache.getCurrentModel();
        if (currentModel == null)
        {
            finish();
            return;
        }

        // Starts as the model's stored code; when a receiver is connected it is replaced below by
        // the application's code, which then drives the receiver selection.
        int productCode = currentModel.ProductCode;

        // modelCode 0 shows Open Stock; any other code indexes a name table chosen by
        // parameterVersion, V1 for 255 and V2 for every other version, so the code must be in
        // range for that table.
        if (currentModel.modelCode == 0)
        {
            modelType.setText("Open Stock");
        }
        else
        {
            if (currentModel.parameterVersion == 255)
            {
                modelType.setText(Model.ModelNames_V1[currentModel.modelCode]);
            }
            else
            {
                modelType.setText(Model.ModelNames_V2[currentModel.modelCode]);
            }
        }
        // The current name is only a hint, so the field starts empty and an empty submit keeps the
        // old name.
        nameEditText.setHint(currentModel.getName().toString());
        nameEditText.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only Enter key-down commits; returning false for other keys lets them reach the
                // field as normal typing.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    String editedName = nameEditText.getText().toString().trim();
                    // A non-empty name is checked against the cache's model list using a throwaway
                    // Model that carries only that name, under whatever equality Model defines; on
                    // a match the edit is refused with a toast and the typed text stays.
                    if (editedName.length() > 0)
                    {
                        Model tmpModel = new Model();
                        tmpModel.name = editedName;
                        if (((AS3XManager) getApplication()).modelCache.models.contains(tmpModel))
                        {
                            Toast.makeText(getApplicationContext(), editedName + " already has been named", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                    }
                    // The model is fetched again from the cache. The name is stored trimmed, so "
                    // Cub  " becomes "Cub", while an empty field skips setName and is refilled
                    // with the old name; either way the cache gets the name through editModelName.
                    Model currentModel = ((AS3XManager) getApplication()).modelCache.getCurrentModel();
                    if (nameEditText.getText().toString().trim().compareToIgnoreCase("") != 0)
                    {
                        currentModel.setName(nameEditText.getText().toString().trim());
                    }
                    nameEditText.setText(currentModel.getName());
                    ((AS3XManager) getApplication()).modelCache.editModelName(currentModel.getName());
                    Toast.makeText(getApplicationContext(), currentModel.getName(), Toast.LENGTH_SHORT).show();
                    return true;
                }
                return false;
            }
        });
        imageView = (ImageView) findViewById(R.id.name_picture_image_reference);
        // Uses the model's stored picture when it has one, otherwise the bundled default icon.
        Bitmap photo = currentModel.modelImage();
        if (photo != null)
        {
            imageView.setImageBitmap(photo);
        }
        else
        {
            imageView.setImageResource(R.drawable.default_model_icon);
        }
        String[] nightVisionaireNames = getResources().getStringArray(R.array.nighvisionaire_receiver);
        final Spinner transmitter = (Spinner) findViewById(R.id.transmitter_spinner);
        // Position is channel count minus DX_5, so 8 channels selects position 3; onPause adds
        // DX_5 back.
        transmitter.setSelection(currentModel.numberOfChannelsTransmitter - DX_5);
        final Spinner receiver = (Spinner) findViewById(R.id.receiver_spinner);
        // With a receiver connected, the application's product code replaces the model's and the
        // spinner is disabled, so the shown receiver follows the application's code.
        if (((AS3XManager) getApplication()).messageGenerator.receiverIsConnected)
        {
            productCode = ((AS3XManager) getApplication()).ProductCode;
            receiver.setEnabled(false);
        }

        receiver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The first call only reports the entry set below, which stays at 0 for other
                // product codes; it is not a pick and changes nothing.
                if (!receiverShown)
                {
                    receiverShown = true;
                    return;
                }
                // Position 0 sets product code 217 with 6 channels, 1 sets 238 with 7, and 2 sets
                // 219 with 9; any other position changes nothing.
                if (position == 0)
                {
                    currentModel.ProductCode = 217;
                    currentModel.numberOfChannels = DX_6;
                }
                else if (position == 1)
                {
                    currentModel.ProductCode = 238;
                    currentModel.numberOfChannels = DX_7;
                }
                else if (position == 2)
                {
                    currentModel.ProductCode = 219;
                    currentModel.numberOfChannels = DX_9;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        // Version 254 swaps in the string-array adapter and fixes 6 channels. Version 255 selects
        // the position for productCode, so 238 selects position 1 with 7 channels. Any other
        // version or code leaves spinner and count as they were.
        if (currentModel.parameterVersion == 254)
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, nightVisionaireNames);
            receiver.setAdapter(adapter);
            receiver.setSelection(0);
            currentModel.numberOfChannels = DX_6;
        }
        else if (currentModel.parameterVersion == 255)
        {
            if (productCode == 217)
            {
                receiver.setSelection(0);
                currentModel.numberOfChannels = DX_6;
            }
            else if (productCode == 238)
            {
                receiver.setSelection(1);
                currentModel.numberOfChannels = DX_7;
            }
            else if (productCode == 219)
            {
                receiver.setSelection(2);
                currentModel.numberOfChannels = DX_9;
            }
        }

        // Outside wizard mode back and next are hidden; INVISIBLE, unlike GONE, keeps their space
        // in the layout.
        if (!((AS3XManager) this.getApplication()).wizardMode)
        {
            Button back = (Button) findViewById(R.id.back_button);
            Button next = (Button) findViewById(R.id.next_button);
            back.setVisibility(View.INVISIBLE);
            next.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true lets the inflated menu be shown.
        getMenuInflater().inflate(R.menu.name_and_picture, menu);
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Utils.setOrientation(this);
        // Models are saved on a new thread so the UI thread does not wait while the screen comes
        // back.
        new Thread(new Runnable()
        {
            public void run()
            {
                ((AS3XManager) getApplication()).saveModels();
            }
        }).start();

        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.name_picture_main_frame);
        // The sync button belongs to the application, not this layout. It is added here and
        // removed in onPause, since a view can have only one parent and adding one that is still
        // attached elsewhere throws.
        Button syncButton = ((AS3XManager) this.getApplication()).getSyncButton();

        if (((AS3XManager) this.getApplication()).wizardMode)
        {
            // The cast requires FrameLayout params, and setMargins changes the button's own params
            // object, so margins of 0 left, 10 top, 50 right and 0 bottom stay on it after this
            // screen.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) syncButton.getLayoutParams();

            params.setMargins(0, 10, 50, 0);

        }

        mainFrame.addView(syncButton);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Detaching the sync button first frees it to be added to another layout.
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.name_picture_main_frame);
        mainFrame.removeView(((AS3XManager) this.getApplication()).getSyncButton());

        // The model is read again from the cache, and its fields are set from the spinners before
        // the two saves at the end, so the saved data holds these choices.
        Model currentModel = ((AS3XManager) this.getApplication()).modelCache.getCurrentModel();
        Spinner transmitter = (Spinner) findViewById(R.id.transmitter_spinner);
        Spinner receiver = (Spinner) findViewById(R.id.receiver_spinner);

        // Channel counts 6, 7 and 9 match the receiver positions used in onCreate. An unselected
        // spinner or any other position leaves the current value in place, and so does position
        // 0 when it only stands for a product code the list does not have.
        if (receiver.getSelectedItemPosition() == 0 && currentModel.ProductCode == 217)
        {
            currentModel.numberOfChannels = DX_6;
        }
        else if (receiver.getSelectedItemPosition() == 1)
        {
            currentModel.numberOfChannels = DX_7;
        }
        else if (receiver.getSelectedItemPosition() == 2)
        {
            currentModel.numberOfChannels = DX_9;
        }

        // Inverse of the onCreate mapping: position 3 gives 8 channels, and with no selection the
        // position is -1 and the count becomes 4.
        currentModel.numberOfChannelsTransmitter = transmitter.getSelectedItemPosition() + DX_5;

        ((AS3XManager) this.getApplication()).saveModels();

        ((AS3XManager) this.getApplication()).modelCache.saveModel();
    }

    public void backButtonPressed(View v)
    {
        // The caller gets RESULT_OK with result BACK and current "0", which tells it which button
        // closed the screen.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "BACK");
        returnIntent.putExtra("current", "0");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void nextButtonPressed(View v)
    {
        // Same result shape as the back handler, with result NEXT.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "NEXT");
        returnIntent.putExtra("current", "0");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void onImageClicked(View v)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Select the picture Source");
        builder.setCancelable(true);

        // Take Photo is offered only in portrait, while Photo Library is always offered;
        // dismissing the dialog does nothing.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            builder.setPositiveButton("Take Photo", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    cameraSelected();
                }
            });
        }
        builder.setNegativeButton("Photo Library", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                librarySelected();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void cameraSelected()
    {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app handles image capture, the exception is caught and a toast shown instead.
        try
        {
            this.startActivityForResult(cameraIntent, CAMERA_REQUEST);
        }
        catch (ActivityNotFoundException ex)
        {
            ex.printStackTrace();
            Toast.makeText(this, "Camera is not available for this device", Toast.LENGTH_SHORT).show();
        }
    }

    public void librarySelected()
    {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // setAction replaces ACTION_PICK, so the intent sent is ACTION_GET_CONTENT for any image
        // type, answered under SELECT_PHOTO.
        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A null intent, as from a cancelled request, ends here, and results with other codes or a
        // non-OK status fall through both branches untouched.
        if (data == null)
        {
            return;
        }
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK)
        {
            // With no output URI given, the camera returns a small bitmap in the data extra; it is
            // scaled unfiltered to 200 by 230, the size every branch uses, then shown and saved.
            Bitmap photo = Bitmap.createScaledBitmap((Bitmap) data.getExtras().get("data"), 200, 230, false);
            if (photo != null)
            {
                imageView.setImageBitmap(photo);
            }
            else
            {
                imageView.setImageResource(R.drawable.default_model_icon);
            }
            savePhoto(photo);
        }
        else if (requestCode == SELECT_PHOTO && resultCode == RESULT_OK)
        {
            // Library picks first try a file path from the DATA column, and a file that fails to
            // decode leaves the picture unchanged.
            String path = getPathFromURI(data.getData());
            if (path != null)
            {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                if (bitmap != null)
                {
                    Bitmap photo = Bitmap.createScaledBitmap(bitmap, 200, 230, false);
                    if (photo != null)
                    {
                        imageView.setImageBitmap(photo);
                    }
                    else
                    {
                        imageView.setImageResource(R.drawable.default_model_icon);
                    }
                    savePhoto(photo);
                }
            }
            else
            {
                // No file path available, read the image through the content resolver
                String dataPath = data.getData().getPath();
                Uri uri = data.getData();
                Log.v("onActivityResult", "PATH " + dataPath);
                Bitmap bitmap = null;
                try
                {
                    // An IOException from opening the URI is logged and leaves bitmap null, so the
                    // picture stays as it was.
                    bitmap = getBitmapFromUri(uri);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                if (bitmap != null)
                {
                    Bitmap photo = Bitmap.createScaledBitmap(bitmap, 200, 230, false);
                    savePhoto(photo);
                    if (photo != null)
                    {
                        imageView.setImageBitmap(photo);
                    }
                    else
                    {
                        imageView.setImageResource(R.drawable.default_model_icon);
                    }
                }
            }
        }
    }

    /**
     * Returns the DATA column of the first row, or null when the query returns no cursor, no rows
     * or no such column.
     */
    public String getPathFromURI(Uri contentUri)
    {
        String res = null;
        // DATA holds a file-system path for media store items; other providers may not supply it,
        // which is why the caller handles null.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, projection, null, null, null);
        if (cursor == null)
        {
            return null;
        }
        if (cursor.moveToFirst())
        {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index >= 0)
            {
                res = cursor.getString(column_index);
            }
        }
        cursor.close();
        return res;
    }

    private Bitmap getBitmapFromUri(Uri uri) throws IOException
    {
        // Opens the content read-only, and a missing URI throws FileNotFoundException, an
        // IOException the caller catches. decodeFileDescriptor returns null for data it cannot
        // decode, and the descriptor is closed before returning.
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    private void savePhoto(final Bitmap bitmap)
    {
        // A null bitmap is ignored; otherwise savePicture runs on a new thread, and the current
        // model is looked up when that thread runs, so the picture goes to whichever model is
        // current then.
        if (bitmap != null)
        {
            new Thread(new Runnable()
            {
                public void run()
                {
                    ((AS3XManager) getApplication()).modelCache.getCurrentModel().savePicture(bitmap);

                }
            }).start();
        }
    }
}
