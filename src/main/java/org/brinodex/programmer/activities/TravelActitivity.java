/*
 * Edits the positive and negative travel of one control surface through a draggable graph, and
 * shows that surface's sub-trim. onCreate reads the surface and servo indexes from string extras
 * and builds a working Structs from the byte form of the current model's registers. From the
 * surface's sub-trim bytes it derives the sub-trim label, a reversed flag and the graph centre,
 * then feeds a GraphDataSource to an androidplot XYPlot. Plot touches go to that data source,
 * which notifies MyPlotUpdater; it sends each gesture phase to a graphControl method that writes
 * the travel bytes back, and drags and gesture ends pass the structure to the application's
 * synchronizeStructs. onPause saves the models, unregisters the handler and sends a save-flash
 * command.
 */
package org.brinodex.programmer.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.Plot;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;

import java.util.Observable;
import java.util.Observer;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.GraphDataSource;
import org.brinodex.programmer.extraclass.GraphDinamicValues;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.Structs;
import org.brinodex.programmer.tutorials.TutorialTravel;

public class TravelActitivity extends AppCompatActivity implements View.OnTouchListener{
    //xy plot obejct
    private XYPlot plot;
    //dynamic xy data source
    private GraphDataSource data;
    //updater that fields the even based on the dynamic data souces
    private MyPlotUpdater plotUpdater;

    //The Logging TAG
    private final String TAG = TravelActitivity.class.getSimpleName();
    //The Handler for the Travel Activity
    private Handler handler;

    //current model being reviewed
    private Model currentModel;
    //The current surface's index
    private int surfaceIndex;
    /**
     * Index into the current model's servoArray, used for the name label and the buttonTag checks.
     * Like surfaceIndex it is set only when extras exist, and Integer.parseInt throws on a
     * non-numeric string.
     */
    private int selectedServoIndex;

    //the current registerStruct that you are working on
    private Structs registerStruct;
    /**
     * Set once in onCreate from bit 0x80 of subTrimH. It decides which travel byte is the graph's
     * min, which label is right, and the order in which dragged values are written back.
     */
    boolean reversed;

    //The progress dialog to show when reading from the receiver
    public ProgressDialog progressDialog;

    /**
     * 0 selects right only, 1 left only, 2 both. data.moveZone is set from it only after a button
     * press calls changeButtonSelection.
     */
    int buttonStates;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }
        // FLAG_SECURE makes the window secure content, which Android keeps out of screenshots and
        // non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            surfaceIndex = Integer.parseInt(extras.getString("selectedSurface"));
            selectedServoIndex = Integer.parseInt(extras.getString("selectedServoIndex"));
        }

        setContentView(R.layout.activity_travel_actitivity);

        //grab the current model and the current reg based on the ID grabbed from the selection screen
        registerStruct = null;
        currentModel = ((AS3XManager)getApplication()).modelCache.getCurrentModel();
        // Edits go into this working structure and reach the application only through
        // synchronizeStructs.
        registerStruct = new Structs(currentModel.registerStruct.regs.getAsByte(), currentModel.registerStruct.identity.getAsByte());

        plot = (XYPlot) findViewById(R.id.mySimpleXYPlot);
        plotUpdater = new MyPlotUpdater(plot, this);

        plot.setOnTouchListener(this);

        TextView nameLabel = (TextView)findViewById(R.id.travel_activity_servo_name);
        nameLabel.setText(currentModel.servoArray.get(selectedServoIndex).name);

        //calculate the current Neg and Pos Values
        int subtrim2 = registerStruct.regs.surface[surfaceIndex].subTrimL & 0x0FF;
        // Builds an 11-bit signed value: the low 8 bits come from subTrimL, bits 8–10 from the low
        // three bits of subTrimH, and bit 0x04 is the sign. When that bit is set, OR with
        // 0xFFFFF800 sign-extends, e.g. subTrimL 0x00 and subTrimH 0x07 give 0x700, which becomes
        // -256. subTrimH 0x01 with subTrimL 0x2C gives 300.
        if((registerStruct.regs.surface[surfaceIndex].subTrimH & 0x04) != 0){
            subtrim2 = subtrim2 | ((0x007&registerStruct.regs.surface[surfaceIndex].subTrimH)<<8);
            subtrim2 = subtrim2 | 0xFFFFF800;
        }else{
            subtrim2 = subtrim2 | ((0x007&registerStruct.regs.surface[surfaceIndex].subTrimH)<<8);
        }

        // Integer division by -3 truncates toward zero and flips the sign: 300 becomes -100 and
        // -256 becomes 85. The 11-bit range -1024..1023 gives about ±341, hence the clamp to ±250
        // below.
        int subtrim = subtrim2/-3;

        final TextView subTrimValueLabel = (TextView)findViewById(R.id.travel_activity_subtrim_label);
        // Positive values get " U" and negative " D" when the servo's buttonTag is 26 or 27; any
        // other tag uses " R" and " L". Zero has no suffix.
        if (subtrim > 250) {
            subtrim = 250;
            if (currentModel.servoArray.get(selectedServoIndex).buttonTag == 26 ||
                    currentModel.servoArray.get(selectedServoIndex).buttonTag == 27) {
                subTrimValueLabel.setText(subtrim + " U");
            }else {
                subTrimValueLabel.setText(subtrim + " R");
            }
        } else if (subtrim > 0) {
            if (currentModel.servoArray.get(selectedServoIndex).buttonTag == 26 ||
                    currentModel.servoArray.get(selectedServoIndex).buttonTag == 27) {
                subTrimValueLabel.setText(subtrim + " U");
            }else {
                subTrimValueLabel.setText(subtrim + " R");
            }

        }else if(subtrim ==0){
            subTrimValueLabel.setText("" + subtrim);
        }else if(subtrim < 0 && subtrim >= -250){
            if(currentModel.servoArray.get(selectedServoIndex).buttonTag == 26 ||
                    currentModel.servoArray.get(selectedServoIndex).buttonTag == 27){
                subTrimValueLabel.setText(subtrim + " D");
            }else{
                subTrimValueLabel.setText(subtrim + " L");
            }
        }else if(subtrim <-250){
            // Clamped only for display. The percentage below uses the unclamped subtrim2.
            subtrim =-250;
            if(currentModel.servoArray.get(selectedServoIndex).buttonTag == 26 ||
                    currentModel.servoArray.get(selectedServoIndex).buttonTag == 27){
                subTrimValueLabel.setText(subtrim + " D");
            }else{
                subTrimValueLabel.setText(subtrim + " L");

            }
        }

        double subTrim ;
        // Centre percentage is subtrim2 × 100 / 1365, negated unless bit 0x80 is set. For example,
        // 300 with the bit clear gives -30000 / 1365 ≈ -21.98. The product is an int, and the
        // division is done in double.
        if((registerStruct.regs.surface[surfaceIndex].subTrimH & 0x080) != 0) {
            subTrim = subtrim2*100;
        }else{
            subTrim= -subtrim2*100;
        }

        subTrim = subTrim/(1365);
        // The same bit 0x80 that chose the sign above also sets reversed.
        if((registerStruct.regs.surface[surfaceIndex].subTrimH & 0x080) != 0){
            reversed = true;
        }else {
            reversed = false;
        }

        // Travel bytes are read unsigned (0..255) as the graph's min and max, in the order the
        // graphControl methods write them back. The sub-trim percentage is the centre.
        float[] travelValues = new float[]{
                ((reversed ? registerStruct.regs.surface[surfaceIndex].negTravel : registerStruct.regs.surface[surfaceIndex].posTravel) & 0x0FF),//min
                ((reversed ? registerStruct.regs.surface[surfaceIndex].posTravel : registerStruct.regs.surface[surfaceIndex].negTravel) & 0x0FF),//max
                (float)subTrim//ctr
        };
        // The third argument passes the reversed flag to the data source along with the min, max
        // and centre.
        data = new GraphDataSource(GraphDataSource.GRAPH_TRAVEL, travelValues, reversed,"");
        GraphDinamicValues travelDataSeries = new GraphDinamicValues(data, 0, "Sine 1");
        // The value axis is fixed at ±150 and the horizontal axis at ±100, so the plot does not
        // rescale while dragging.
        plot.setRangeBoundaries(-150, 150, BoundaryMode.FIXED);
        plot.setDomainBoundaries(-100, 100, BoundaryMode.FIXED);
        // add a new series' to the xyplot:
        LineAndPointFormatter series1Format = new LineAndPointFormatter();
        series1Format.setPointLabelFormatter(new PointLabelFormatter());
        series1Format.configure(getApplicationContext(), R.xml.line_point_formatter_with_plf1);
        plot.addSeries(travelDataSeries, series1Format);

        // From here on, gestures handled by the data source reach MyPlotUpdater and so the
        // graphControl methods.
        data.addObserver(plotUpdater);

        LineAndPointFormatter series2Format = new LineAndPointFormatter();
        series2Format.setPointLabelFormatter(new PointLabelFormatter());
        series2Format.configure(getApplicationContext(), R.xml.line_point_formatter_with_plf2);

        // reduce the number of range labels
        plot.setTicksPerRangeLabel(4);
        plot.setTicksPerDomainLabel(4);


        plot.getGraphWidget().getBackgroundPaint().setColor(Color.BLACK);
        plot.getGraphWidget().getGridBackgroundPaint().setColor(Color.TRANSPARENT);

        plot.getGraphWidget().getDomainLabelPaint().setColor(Color.TRANSPARENT);
        plot.getGraphWidget().getRangeLabelPaint().setColor(Color.TRANSPARENT);

        plot.getBackgroundPaint().setColor(Color.TRANSPARENT);

        plot.getLayoutManager().remove(plot.getLegendWidget());
        plot.getLayoutManager().remove(plot.getDomainLabelWidget());
        plot.getLayoutManager().remove(plot.getRangeLabelWidget());
        plot.getLayoutManager().remove(plot.getTitleWidget());


        plot.getGraphWidget().getDomainOriginLabelPaint().setColor(Color.TRANSPARENT);
        plot.getGraphWidget().getRangeOriginLabelPaint().setColor(Color.TRANSPARENT);
        plot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.TRANSPARENT);
        plot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.TRANSPARENT);

        // The 25 subdivisions are drawn as dark-grey sub-grid lines, while the 4-ticks-per-label
        // setting spaces the lighter grid lines.
        plot.setRangeStep(XYStepMode.SUBDIVIDE, 25);
        plot.setDomainStep(XYStepMode.SUBDIVIDE, 25);
        plot.getGraphWidget().getDomainSubGridLinePaint().setColor(Color.DKGRAY);
        plot.getGraphWidget().getRangeSubGridLinePaint().setColor(Color.DKGRAY);
        plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.GRAY);
        plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.GRAY);


        plot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
        plot.setPlotMargins(-85, -60, -30, -85);
        plot.setPlotPadding(0, 0, 0, 0);
        plot.setGridPadding(0, 0, 0, 0);

        plot.setMarkupEnabled(true);

        // Makes the graph widget fill the whole plot; together with the removed widgets and
        // transparent labels, only the grid and the series show.
        plot.getGraphWidget().setSize(new SizeMetrics(1, SizeLayoutType.FILL, 1, SizeLayoutType.FILL));

        // This call reads registerStruct, surfaceIndex and reversed, so it must stay after they
        // are set.
        refreshScreen();
    }


    @Override
    public void onResume(){
        super.onResume();
        Utils.setOrientation(this);
        FrameLayout mainFrame = (FrameLayout)findViewById(R.id.travel_main_frame);
        mainFrame.addView(((AS3XManager)getApplication()).getSyncButton());

        // Rebuilt from the current model on every resume so the labels show its present travel.
        // reversed and the graph data keep their values from onCreate.
        registerStruct = null;
        currentModel = ((AS3XManager)getApplication()).modelCache.getCurrentModel();
        registerStruct = new Structs(currentModel.registerStruct.regs.getAsByte(), currentModel.registerStruct.identity.getAsByte());

        refreshScreen();
        Button rightButton = (Button)findViewById(R.id.travel_activity_right_button);
        Button leftButton = (Button)findViewById(R.id.travel_activity_left_button);
        // For buttonTag 26 or 27 the buttons read UP and DOWN, matching the U/D suffix on the
        // sub-trim label.
        if(currentModel.servoArray.get(selectedServoIndex).buttonTag==26||
                currentModel.servoArray.get(selectedServoIndex).buttonTag==27){
            rightButton.setText("UP");
            leftButton.setText("DOWN");
        }

        handler = new Handler(){
            @Override
            public void handleMessage(Message message){
                // 6 opens the "Reading Receiver" dialog with 8 steps, 7 advances it by one, and 8
                // closes it if it is showing. 7 and 8 can come without a 6 to this screen.
                if(message.what == AS3XManager.SHOW_CONNECTING_DIALOG){
                    Toast.makeText(getApplicationContext(),
                            "Receiver Out of Sync", Toast.LENGTH_SHORT).show();
                    progressDialog = ProgressDialog.show(TravelActitivity.this, "",
                            "Reading Receiver");
                    progressDialog.setMax(8);
                    progressDialog.setProgress(0);
                }else if(message.what == AS3XManager.UPDATE_CONNECTING_DIALOG){
                    // Each update message advances the dialog by one of its 8 steps.
                    if(progressDialog != null) progressDialog.setProgress(progressDialog.getProgress()+1);
                }else if(message.what == AS3XManager.HIDE_CONNECTING_DIALOG){
                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }

                super.handleMessage(message);
            }
        };

        Log.v(TAG, "addHandler from " + TAG);
        ((AS3XManager)getApplication()).addHandler(handler);
    }

    @Override
    public void onPause(){
        // Order here: release the shared sync button, save models, unregister the handler, then
        // ask for the flash save.
        super.onPause();
        FrameLayout mainFrame = (FrameLayout)findViewById(R.id.travel_main_frame);
        mainFrame.removeView(((AS3XManager)getApplication()).getSyncButton());

        ((AS3XManager)getApplication()).saveModels();
        Log.v(TAG, "removeHandler from " + TAG);
        ((AS3XManager)getApplication()).removeHandler(handler);
        ((AS3XManager)getApplication()).sendSaveFlashCommand();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The handler that closes the reading dialog is removed at pause, so it is closed here.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Travel bytes are shown unsigned, e.g. a byte of -106 shows "150%". With reversed, posTravel
     * goes on the right label, otherwise negTravel does.
     */
    public void refreshScreen(){
        TextView rightLabel = (TextView)findViewById(R.id.travel_activity_right_label);
        TextView leftLabel = (TextView)findViewById(R.id.travel_activity_left_label);

        if(reversed){
            rightLabel.setText((registerStruct.regs.surface[surfaceIndex].posTravel&0x0FF) +"%");
            leftLabel.setText((registerStruct.regs.surface[surfaceIndex].negTravel&0x0FF) +"%");
        }else{
            rightLabel.setText((registerStruct.regs.surface[surfaceIndex].negTravel&0x0FF) +"%");
            leftLabel.setText((registerStruct.regs.surface[surfaceIndex].posTravel&0x0FF) +"%");
        }

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every touch goes to the data source. Returning true marks the event consumed, so the
        // plot's own onTouchEvent does not run.
        data.touchEvent(view, event);
        return true;
    }

    /**
     * The three methods below are called by the plot updater as the user drags the travel graph
     * @param graphValue1
     * @param graphValue2
     */
    void graphControlChanged(int graphValue1, int graphValue2) {
        // graphValue1 goes to negTravel when reversed and to posTravel otherwise, and graphValue2
        // takes the other. The byte cast keeps the low 8 bits, so 150 is stored as -106 and read
        // back as 150, while 300 would wrap to 44.
        if(reversed) {
            registerStruct.regs.surface[surfaceIndex].negTravel = (byte)graphValue1;
            registerStruct.regs.surface[surfaceIndex].posTravel = (byte)graphValue2;
        }else{
            registerStruct.regs.surface[surfaceIndex].negTravel = (byte)graphValue2;
            registerStruct.regs.surface[surfaceIndex].posTravel = (byte)graphValue1;
        }

        ((AS3XManager)getApplication()).synchronizeStructs(registerStruct);


        // A drag both synchronizes and refreshes, so the receiver gets every intermediate value.
        refreshScreen();
        Log.i("TRAVEL", "touches changed");
    }

    /**
     * Same write-back as a drag, but stopAcklessMode is called on the message generator before the
     * final synchronizeStructs.
     */
    void graphControlFinal(int graphValue1, int graphValue2) {
        if(reversed) {
            registerStruct.regs.surface[surfaceIndex].negTravel = (byte)graphValue1;
            registerStruct.regs.surface[surfaceIndex].posTravel = (byte)graphValue2;
        }else{
            registerStruct.regs.surface[surfaceIndex].negTravel = (byte)graphValue2;
            registerStruct.regs.surface[surfaceIndex].posTravel = (byte)graphValue1;
        }

        ((AS3XManager)getApplication()).messageGenerator.stopAcklessMode();
        ((AS3XManager)getApplication()).synchronizeStructs(registerStruct);

        refreshScreen();
        Log.i("TRAVEL", "touches ended");
    }

    /**
     * The first touch only updates the working structure and labels; nothing is synchronized until
     * the drag or end.
     */
    void graphControlStartChangingValue(int graphValue1, int graphValue2) {
        if(reversed) {
            registerStruct.regs.surface[surfaceIndex].negTravel = (byte)graphValue1;
            registerStruct.regs.surface[surfaceIndex].posTravel = (byte)graphValue2;
        }else{
            registerStruct.regs.surface[surfaceIndex].negTravel = (byte)graphValue2;
            registerStruct.regs.surface[surfaceIndex].posTravel = (byte)graphValue1;
        }

        refreshScreen();
        Log.i("TRAVEL", "touches Started");
    }

    /**
     * Both buttons are reset to grey and the selected ones turned orange, while moveZone is set to
     * match. A buttonStates value outside 0–2 leaves both grey and moveZone unchanged.
     */
    void changeButtonSelection(){
        Button rightButton = (Button)findViewById(R.id.travel_activity_right_button);
        Button leftButton = (Button)findViewById(R.id.travel_activity_left_button);

        leftButton.setTextColor(Color.DKGRAY);
        rightButton.setTextColor(Color.DKGRAY);

        if(buttonStates == 2){
            data.moveZone = GraphDataSource.MOVE_BOTH;
            leftButton.setTextColor(Color.rgb(253,116,0));
            rightButton.setTextColor(Color.rgb(253,116,0));

        }else
        if(buttonStates == 0){
            data.moveZone = GraphDataSource.MOVE_RIGHT;
            rightButton.setTextColor(Color.rgb(253,116,0));

        }else
        if(buttonStates == 1){
            data.moveZone = GraphDataSource.MOVE_LEFT;
            leftButton.setTextColor(Color.rgb(253,116,0));

        }
    }

    /**
     * Left toggles from both to left-only and from right-only to both; pressing it in left-only
     * changes nothing. Starting from 0: first press gives 2, second gives 1, further presses stay
     * at 1.
     */
    public void leftButton(View clickedView){
        if(buttonStates==2){
            buttonStates=1;
        }else
        if(buttonStates==0){
            buttonStates=2;
        }

        changeButtonSelection();
    }
    /**
     * Mirror of leftButton: both becomes right-only, left-only becomes both, and right-only stays.
     */
    public void rightButton(View clickedView){
        if(buttonStates==2){
            buttonStates=0;

        }else
        if(buttonStates==1){
            buttonStates=2;
        }

        changeButtonSelection();
    }

    public void showTutorialView(View v){
        Intent intent = new Intent(this,TutorialTravel.class);
        startActivity(intent);
    }

    /**
     * Runs as the data source's Observer and calls the activity's graphControl methods directly as
     * an inner class.
     */
    private class MyPlotUpdater implements Observer {
        Plot plot;
        public MyPlotUpdater(Plot plot, TravelActitivity travelActivity) {
            this.plot = plot;
        }

        @Override
        public void update(Observable o, Object arg) {
            // arg must be a Number array of at least three entries: gesture phase, then the two
            // travel values. Any other phase only triggers the redraw.
            Number[] data = (Number[])arg;
            int gestureState = data[0].intValue();
            int graphValue0 = data[1].intValue();
            int graphValue1 = data[2].intValue();
            // gesture states: 0 start, 2 changed, 3 final
            switch(gestureState) {
                case GraphDataSource.GESTURE_FIRST_TOUCH:
                    graphControlStartChangingValue(graphValue0,  graphValue1);
                    break;
                case GraphDataSource.GESTURE_DRAG:
                    graphControlChanged(graphValue0, graphValue1);
                    break;
                case GraphDataSource.GESTURE_END:
                    graphControlFinal(graphValue0, graphValue1);
                    break;
            }
            // Redraws after every notification, whether or not a phase matched.
            plot.redraw();
        }
    }

    static final int NONE = 0;
    static final int ONE_FINGER_DRAG = 1;
    static final int TWO_FINGERS_DRAG = 2;
    int mode = NONE;
    PointF firstFinger;
    float distBetweenFingers;
    float lastZooming;
    float lastScrolling;
}
