/*
 * Lets the user edit the current model's autopilot panic settings. A spinner picks the panic
 * source channel, and two pairs of seek bars set the roll and pitch envelope limits. Each pair is
 * redrawn as shaded wedges over a picture. onCreate loads the stored values into the widgets
 * before InitalizeListeners attaches the seek bar handlers, so loading does not fire them.
 * Dragging a bar updates its label and plot live, but the register is written and passed to
 * synchronizeStructs only when the touch ends. Back and Next end the activity with a result naming
 * the direction and are shown only in wizard mode.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.Model;

public class Safe_Panic extends AppCompatActivity {
    Spinner panicSource;
    CheckBox panicReverse;
    CheckBox panicDelay;

    TextView axis;

    SeekBar rollHigh;
    SeekBar rollLow;

    TextView rollHighAngle;
    TextView rollLowAngle;

    SeekBar pitchHigh;
    SeekBar pitchLow;

    TextView pitchHighAngle;
    TextView pitchLowAngle;

    ImageView rollPanicPlot;
    ImageView pitchPanicPlot;

    /**
     * Model whose registerStruct the widgets read from and write to; each edit is handed back to
     * the application through synchronizeStructs.
     */
    Model currentModel;

    /**
     * Plot size in pixels, shared by both plots and filled by the runnables posted in
     * InitalizeListeners. Both stay 0 until those runnables run, and the pitch runnable, posted
     * last, leaves its own size here for later redraws of either plot.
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
        setContentView(R.layout.activity_safe__panic);

        currentModel = new Model(((AS3XManager)getApplication()).modelCache.getCurrentModel());

        String[] channel_Name = getResources().getStringArray(R.array.channel_name_arrays);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Safe_Panic.this, android.R.layout.simple_spinner_item, channel_Name);

        panicSource = (Spinner)findViewById(R.id.panicSource);
        panicReverse = (CheckBox)findViewById(R.id.panicSourceReverse);
        panicDelay = (CheckBox)findViewById(R.id.panicDelay);

        View rootView = (View)findViewById(R.id.panicLayout);
        // Both axis panels reuse one layout with the same view ids, so every lookup below is made
        // inside its own panel root to keep roll and pitch apart.
        View rollPanicAxis = rootView.findViewById(R.id.rollPanic);
        View pitchPanicAxis = rootView.findViewById(R.id.pitchPanic);
        axis =(TextView)pitchPanicAxis.findViewById(R.id.txtAxis);
        // Only the pitch panel's axis label is set here; the roll panel keeps the layout's text.
        axis.setText("Pitch");

        rollHigh = (SeekBar)rollPanicAxis.findViewById(R.id.rollHighSeek);
        rollLow  = (SeekBar)rollPanicAxis.findViewById(R.id.rollLowSeek);
        rollHighAngle = (TextView)rollPanicAxis.findViewById(R.id.txtRollHighAngle);
        rollLowAngle = (TextView)rollPanicAxis.findViewById(R.id.txtRollLowAngle);
        rollPanicPlot = (ImageView)rollPanicAxis.findViewById(R.id.valuePlot);


        pitchHigh = (SeekBar)pitchPanicAxis.findViewById(R.id.rollHighSeek);
        pitchLow = (SeekBar)pitchPanicAxis.findViewById(R.id.rollLowSeek);
        pitchHighAngle = (TextView)pitchPanicAxis.findViewById(R.id.txtRollHighAngle);
        pitchLowAngle = (TextView)pitchPanicAxis.findViewById(R.id.txtRollLowAngle);
        pitchPanicPlot = (ImageView)pitchPanicAxis.findViewById(R.id.valuePlot);

        panicSource.setAdapter(adapter);
        // The stored source byte is used directly as the spinner position, matching how
        // onItemSelected writes the position back. envelope[0] holds roll and envelope[1] pitch;
        // pos feeds the high bar and neg the low bar.
        panicSource.setSelection( currentModel.registerStruct.regs.autopilot.panic.source);
        rollHigh.setProgress(currentModel.registerStruct.regs.autopilot.panic.envelope[0].pos);
        rollLow.setProgress(currentModel.registerStruct.regs.autopilot.panic.envelope[0].neg);

        pitchHigh.setProgress(currentModel.registerStruct.regs.autopilot.panic.envelope[1].pos);
        pitchLow.setProgress(currentModel.registerStruct.regs.autopilot.panic.envelope[1].neg);

        // Labels are filled from the bar progress rather than the raw register, so they show what
        // the bar accepted.
        rollHighAngle.setText(Integer.toString(rollHigh.getProgress()));
        rollLowAngle.setText(Integer.toString(rollLow.getProgress()));


        pitchHighAngle.setText(Integer.toString(pitchHigh.getProgress()));
        pitchLowAngle.setText(Integer.toString(pitchLow.getProgress()));

        InitalizeListeners();

        // Outside wizard mode the Back and Next buttons are hidden; INVISIBLE keeps their space in
        // the layout.
        if( !((AS3XManager)getApplication()).wizardMode){
            Button back = (Button)findViewById(R.id.back_button);
            Button next = (Button)findViewById(R.id.next_button);
            back.setVisibility(View.INVISIBLE);
            next.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected  void onResume(){
        super.onResume();
        Utils.setOrientation(this);
    }

    /**
     * Runs after onCreate has set the bar positions, so those setProgress calls reach no seek bar
     * handler and write nothing back.
     */
    public void InitalizeListeners(){

        try {
            // Every bar spans 0 to 90 degrees, so each progress fits unchanged in the byte it is
            // stored as.
            rollHigh.setMax(90);
            rollLow.setMax(90);
            pitchHigh.setMax(90);
            pitchLow.setMax(90);

            panicSource.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position is narrowed to a byte, so it keeps its value only up to 127.
                    // Unlike the bars, the source is synchronized on every selection.
                    currentModel.registerStruct.regs.autopilot.panic.source = (byte) position;
                    ((AS3XManager)getApplication()).synchronizeStructs(currentModel.registerStruct);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });



            rollHigh.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    rollHighAngle.setText(Integer.toString(progress));

                    // Redraws with the new high value and the current low bar, using the shared
                    // size fields.
                    createImage(bitmapWidth, bitmapHeight, progress, rollLow.getProgress(), rollPanicPlot, R.drawable.frontblue);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Written only when the drag ends, so one drag produces one register write and
                    // one synchronizeStructs call rather than one per step.
                    currentModel.registerStruct.regs.autopilot.panic.envelope[0].pos =  (byte)seekBar.getProgress();
                    ((AS3XManager)getApplication()).synchronizeStructs(currentModel.registerStruct);
                }
            });

            rollLow.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    rollLowAngle.setText(Integer.toString(progress));
                    createImage(bitmapWidth, bitmapHeight, rollHigh.getProgress(), progress, rollPanicPlot, R.drawable.frontblue);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The roll low limit goes into neg of envelope[0], paired with the high bar's
                    // pos.
                    currentModel.registerStruct.regs.autopilot.panic.envelope[0].neg =  (byte)seekBar.getProgress();
                    ((AS3XManager)getApplication()).synchronizeStructs(currentModel.registerStruct);
                }
            });


            // The pitch handlers mirror the roll ones but write envelope[1] and draw over the
            // pitch picture.
            pitchHigh.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    pitchHighAngle.setText(Integer.toString(progress));
                    createImage(bitmapWidth, bitmapHeight, progress, pitchLow.getProgress(), pitchPanicPlot, R.drawable.safepitch);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    currentModel.registerStruct.regs.autopilot.panic.envelope[1].pos =  (byte)seekBar.getProgress();
                    ((AS3XManager)getApplication()).synchronizeStructs(currentModel.registerStruct);
                }
            });

            pitchLow.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    pitchLowAngle.setText(Integer.toString(progress));
                    createImage(bitmapWidth, bitmapHeight, pitchHigh.getProgress(), progress, pitchPanicPlot, R.drawable.safepitch);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    currentModel.registerStruct.regs.autopilot.panic.envelope[1].neg =  (byte)seekBar.getProgress();
                    ((AS3XManager)getApplication()).synchronizeStructs(currentModel.registerStruct);
                }
            });
            // Posting defers the first draw until the view has been laid out, when getWidth and
            // getHeight return its real size; drawing sooner would ask for a zero-sized bitmap.
            rollPanicPlot.post(new Runnable() {
                @Override
                public void run() {
                    bitmapHeight = rollPanicPlot.getHeight();
                    bitmapWidth = rollPanicPlot.getWidth();
                    createImage(bitmapWidth, bitmapHeight,
                            rollHigh.getProgress(), rollLow.getProgress(), rollPanicPlot, R.drawable.frontblue);
                }
            });
            pitchPanicPlot.post(new Runnable() {
                @Override
                public void run() {
                    bitmapHeight = pitchPanicPlot.getHeight();
                    bitmapWidth = pitchPanicPlot.getWidth();
                    createImage(bitmapWidth, bitmapHeight,
                            pitchHigh.getProgress(), pitchLow.getProgress(), pitchPanicPlot, R.drawable.safepitch);
                }
            });

        }catch (Exception e){
            // Any exception is printed, and the setup steps after the failing one are skipped.
            e.printStackTrace();
        }
    }

    /**
     * Each call builds a fresh bitmap: it decodes imgSource, scales it to the given size, and
     * shades the high and low angles as translucent pie wedges mirrored through the centre. The
     * result replaces the image in imgView, and both sizes must be positive for the scaling step.
     */
    void createImage(int bitmapWidth, int bitmapHeight, int angleHigh, int angleLow, ImageView imgView, int imgSource){
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imgSource);
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);


        // The wedges use an oval filling the whole bitmap, so on a non-square view they follow an
        // ellipse.
        RectF rectF = new RectF(0f,0f,bitmapWidth,bitmapHeight);

        // The colour is opaque orange; setAlpha then lowers its alpha from 255 to 80 so the
        // picture shows through.
        paint.setColor(Color.argb(255,255,125,0));
        paint.setAlpha(80);

        // Angles grow clockwise from the right-hand horizontal. For example, angleHigh 30 shades
        // 0–30 (just below right) and 180–210 (just above left), a wedge pair tilted one way about
        // the centre.
        canvas.drawArc(rectF, 360, angleHigh, true, paint);
        canvas.drawArc(rectF, 180, angleHigh, true, paint);


        // Negating the low angle sweeps counter-clockwise. For example, angleLow 20 shades 340–360
        // above right and 160–180 below left, which is the opposite tilt.
        canvas.drawArc(rectF, 360, angleLow * -1, true, paint);
        canvas.drawArc(rectF, 180, angleLow * -1 , true, paint);

        // Only the roll picture gets the REAR caption: 30 px text with its baseline 30 px down,
        // starting 80 px from the right edge.
        if(imgSource == R.drawable.frontblue) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(30);
            canvas.drawText("REAR", bitmapWidth - 80 , 30, paint);
        }

        imgView.setImageBitmap(bitmap);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_safe__panic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action; every other item goes to the default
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
}
