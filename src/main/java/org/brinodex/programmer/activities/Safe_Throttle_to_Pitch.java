/*
 * Lets the user edit the autopilot throttle-to-pitch settings, held in two thr2pitch entries:
 * index 0 for the low-throttle panel and 1 for the high-throttle panel. Each entry has a pitch
 * angle and a throttle threshold. onCreate copies the stored values into the seek bars and
 * schedules the first plot draws, then calls Initialize to attach the handlers, so loading fires
 * none of them. Angle bars redraw their plot while dragging, and every bar writes the register and
 * calls synchronizeStructs only when the touch ends. Back and Next finish with a result naming the
 * direction and are shown only in wizard mode.
 */
package org.brinodex.programmer.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.Model;

public class Safe_Throttle_to_Pitch extends AppCompatActivity {

    /**
     * Model whose registerStruct the bars read from and write to; each change is handed back
     * through synchronizeStructs.
     */
    Model currentModel;

    SeekBar highThrottle;
    SeekBar lowThrottle;
    SeekBar lowThrashold;
    SeekBar highThrashold;

    TextView highThrottleValue;
    TextView lowThrottleValue;
    TextView lowThrasholdValue;
    TextView highThrasholdValue;

    ImageView highThrottlePlot;
    ImageView lowThrottlePlot;

    /**
     * Plot size shared by both plots, filled by the runnables posted in onCreate. It is 0 until
     * they run, and the high-throttle runnable, posted last, leaves its own size here for later
     * redraws.
     */
    int bitmapWidth;
    int bitmapHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_safe__throttle_to__pitch);

        currentModel = new Model(((AS3XManager)getApplication()).modelCache.getCurrentModel());

        // Both panels use one layout with the same ids, so each lookup below is made inside its
        // own panel root.
        View highThrottleview = findViewById(R.id.highThrottle);
        View lowThrottleview  = findViewById(R.id.lowThrottle);

        lowThrottle  = (SeekBar)lowThrottleview.findViewById(R.id.throttle);
        lowThrashold = (SeekBar)lowThrottleview.findViewById(R.id.thrashold);
        lowThrottleValue  = (TextView)lowThrottleview.findViewById(R.id.txtThrottle);
        lowThrasholdValue = (TextView)lowThrottleview.findViewById(R.id.txtThrashold);
        lowThrottlePlot = (ImageView)lowThrottleview.findViewById(R.id.valuePlot);

        highThrottle  = (SeekBar)highThrottleview.findViewById(R.id.throttle);
        highThrashold = (SeekBar)highThrottleview.findViewById(R.id.thrashold);
        highThrottleValue = (TextView)highThrottleview.findViewById(R.id.txtThrottle);
        highThrasholdValue = (TextView)highThrottleview.findViewById(R.id.txtThrashold);
        highThrottlePlot = (ImageView)highThrottleview.findViewById(R.id.valuePlot);

        lowThrottle.setProgress(currentModel.registerStruct.regs.autopilot.thr2pitch[0].angle);
        // Angles are labelled in degrees and thresholds in percent. Labels are filled from the bar
        // progress, so they show the value the bar accepted.
        lowThrottleValue.setText(Integer.toString(lowThrottle.getProgress()) + " deg");
        lowThrashold.setProgress( currentModel.registerStruct.regs.autopilot.thr2pitch[0].threshold);
        lowThrasholdValue.setText(Integer.toString(lowThrashold.getProgress()) + "%");

        highThrottle.setProgress( currentModel.registerStruct.regs.autopilot.thr2pitch[1].angle);
        highThrottleValue.setText(Integer.toString(highThrottle.getProgress()) + " deg");
        highThrashold.setProgress(currentModel.registerStruct.regs.autopilot.thr2pitch[1].threshold);
        highThrasholdValue.setText(Integer.toString(highThrashold.getProgress()) + "%");

        // Posting defers the first draw until the plot has been laid out and has a real size;
        // createImage cannot scale to zero.
        lowThrottlePlot.post(new Runnable() {
            @Override
            public void run() {
                bitmapHeight = lowThrottlePlot.getHeight();
                bitmapWidth = lowThrottlePlot.getWidth();
                createImage(bitmapWidth, bitmapHeight, lowThrottle.getProgress(),lowThrottlePlot, R.drawable.safepitch);
            }
        });

        highThrottlePlot.post(new Runnable() {
            @Override
            public void run() {
                bitmapHeight = highThrottlePlot.getHeight();
                bitmapWidth  = highThrottlePlot.getWidth();
                createImage(bitmapWidth, bitmapHeight, highThrottle.getProgress(), highThrottlePlot, R.drawable.safepitch);
            }
        });

        // Only the high panel's label is changed; the low panel keeps the layout's text.
        TextView txt =(TextView) highThrottleview.findViewById(R.id.txtAxis);
        txt.setText("High Throttle");

        Initialize();

        if( !((AS3XManager)getApplication()).wizardMode){
            Button back = (Button)findViewById(R.id.back_button);
            Button next = (Button)findViewById(R.id.next_button);
            back.setVisibility(View.INVISIBLE);
            next.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    protected void onResume(){
        super.onResume();
        Utils.setOrientation(this);
    }
    /**
     * Called after onCreate has set the bars, so those initial setProgress calls reach no handler
     * and write nothing back.
     */
    public void Initialize(){
        lowThrottle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lowThrottleValue.setText(Integer.toString(progress) + " deg");
                // Only angle bars redraw a plot; threshold bars have none and just update their
                // label.
                createImage(bitmapWidth, bitmapHeight, progress,lowThrottlePlot, R.drawable.safepitch );
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Written once per drag, on release. The progress is narrowed to a byte, so it
                // keeps its value only up to 127.
                currentModel.registerStruct.regs.autopilot.thr2pitch[0].angle = (byte)seekBar.getProgress();
                ((AS3XManager)getApplication()).synchronizeStructs(currentModel.registerStruct);
            }
        });

        lowThrashold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                lowThrasholdValue.setText(Integer.toString(progress) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The low-throttle threshold is saved into the same thr2pitch[0] entry as its
                // angle.
                currentModel.registerStruct.regs.autopilot.thr2pitch[0].threshold = (byte)seekBar.getProgress();
                ((AS3XManager)getApplication()).synchronizeStructs(currentModel.registerStruct);
            }
        });

        highThrottle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                highThrottleValue.setText(Integer.toString(progress) + " deg");
                createImage(bitmapWidth, bitmapHeight, progress, highThrottlePlot, R.drawable.safepitch);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The high-throttle panel writes entry 1, mirroring the low panel's use of entry
                // 0.
                currentModel.registerStruct.regs.autopilot.thr2pitch[1].angle = (byte)seekBar.getProgress();
                ((AS3XManager)getApplication()).synchronizeStructs(currentModel.registerStruct);
            }
        });

        highThrashold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                highThrasholdValue.setText(Integer.toString(progress) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The high-throttle threshold is saved on release into thr2pitch[1], alongside
                // that panel's angle.
                currentModel.registerStruct.regs.autopilot.thr2pitch[1].threshold = (byte)seekBar.getProgress();
                ((AS3XManager)getApplication()).synchronizeStructs(currentModel.registerStruct);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_safe__throttle_to__pitch, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action; other items go to the default
            // handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void backButtonPressed(View v){
        Intent returnIntent = new Intent();
        // The result extra tells the calling activity which way to move; current is "0" in both
        // button handlers.
        returnIntent.putExtra("result","BACK");
        returnIntent.putExtra("current", "0");
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }

    public void nextButtonPressed(View v){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result","NEXT");
        returnIntent.putExtra("current", "0");
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }

    /**
     * Each call builds a new bitmap: the picture is scaled to the plot size and a translucent
     * orange horizontal reference line is drawn across it with 10 px margins. The canvas is then
     * rotated by angle and the same line drawn again, so the two lines cross at the chosen pitch
     * angle.
     */
    void createImage(int bitmapWidth, int bitmapHeight, int angle, ImageView imgView, int imgSource){
        Bitmap img = BitmapFactory.decodeResource(getResources(), imgSource);
        Bitmap bitmap = Bitmap.createScaledBitmap(img, bitmapWidth, bitmapHeight, true);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        RectF rectF = new RectF(10f,10f,bitmapWidth,bitmapHeight);

        paint.setColor(Color.argb(255,255,125,0));
        // Alpha 100 of 255 keeps the lines translucent over the picture, and the stroke is 5 px
        // wide.
        paint.setAlpha(100);
        paint.setStrokeWidth(5);
        canvas.drawLine( 10, bitmapHeight / 2f, bitmapWidth - 10, bitmapHeight / 2f, paint);

        // Positive angles turn clockwise on screen. The pivot lies on the reference line at x =
        // (width − 10) / 2; for example, 95 for a 200 px plot whose line runs from 10 to 190.
        canvas.rotate(angle, ((bitmapWidth  - 10) / 2f), (bitmapHeight / 2f));
        canvas.drawLine( 10, bitmapHeight / 2f, bitmapWidth - 10, bitmapHeight / 2f, paint);


        imgView.setImageBitmap(bitmap);
    }
}
