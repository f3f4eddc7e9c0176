/*
 * Shows the seven balance values of one surface of the current model as a curve the user can drag,
 * and keeps them in step with the application. onCreate builds a Structs from the model's register
 * bytes and seeds a GraphDataSource with that surface's balance_Y points, then attaches the source
 * to the XYPlot. Touches on the plot go to the data source, which notifies MyPlotUpdater with a
 * gesture state, a zone and a value. The updater writes the value into registerStruct, calls
 * synchronizeStructs on drag and on release, refreshes the seven number labels and redraws.
 * onResume reloads the struct and attaches the application's shared sync button, and onPause
 * detaches it.
 */
package org.brinodex.programmer.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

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
import org.brinodex.programmer.tutorials.TutorialBalance;

public class BalanceActivity extends AppCompatActivity implements View.OnTouchListener {
    private MyPlotUpdater plotUpdater;
    private XYPlot plot;
    private GraphDataSource data;
    /**
     * Edited in place by the graph callbacks; changes reach the application only when
     * synchronizeStructs is called with it.
     */
    private Structs registerStruct;
    private Model currentModel;
    /**
     * Index into regs.surface, parsed from the "selectedSurface" extra; stays 0 when the intent
     * has no extras.
     */
    private int surfaceIndex;
    boolean reversed;
    PointF firstFinger;
    float distBetweenFingers;
    float lastScrolling;
    float lastZooming;
    /**
     * Encodes the zone buttons: 0 is right only, 1 is left only, 2 is both.
     */
    int buttonStates;
    private int selectedServoIndex;
    // Our states
    static final int NONE = 0;
    static final int ONE_FINGER_DRAG = 1;
    static final int TWO_FINGERS_DRAG = 2;
    int mode = NONE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Both extras are read as strings and parsed, so a missing or non-numeric value throws
            // NumberFormatException here.
            surfaceIndex = Integer.parseInt(extras.getString("selectedSurface"));
            selectedServoIndex = Integer.parseInt(extras.getString("selectedServoIndex"));
        }
        setContentView(R.layout.activity_balance);

        // initialize variables
        registerStruct = null;
        currentModel = ((AS3XManager) getApplication()).modelCache.getCurrentModel();
        // Builds a new Structs from the byte form of the model's registers and identity, so later
        // edits go to this object and not to currentModel's struct.
        registerStruct = new Structs(currentModel.registerStruct.regs.getAsByte(), currentModel.registerStruct.identity.getAsByte());

        // initialize our XYPlot reference:
        plot = (XYPlot) findViewById(R.id.mySimpleXYPlot);
        plotUpdater = new MyPlotUpdater(plot, this);
        plot.setOnTouchListener(this);

        TextView servoNameText = (TextView) findViewById(R.id.travel_activity_servo_name);
        servoNameText.setText(currentModel.servoArray.get(selectedServoIndex).name);
        // Seven points, one per zone, matching the seven labels in refreshScreen and the zone
        // index used in the callbacks.
        float[] balanceY = new float[7];
        for (int i = 0; i < 7; i++) {
            balanceY[i] = registerStruct.regs.surface[surfaceIndex].balance_Y[i];
        }

        // reversed has not been assigned at this point, so it is passed as its default, false.
        data = new GraphDataSource(GraphDataSource.GRAPH_BALANCE, balanceY, reversed , "");

        GraphDinamicValues travelDataSeries = new GraphDinamicValues(
                data,
                0,
                "Sine 1");

        // Fixed boundaries keep the axes from rescaling while the curve is dragged.
        plot.setRangeBoundaries(-80, 80, BoundaryMode.FIXED);
        plot.setDomainBoundaries(-110, 110, BoundaryMode.FIXED);
        LineAndPointFormatter series1Format = new LineAndPointFormatter();
        series1Format.setPointLabelFormatter(new PointLabelFormatter());
        series1Format.configure(getApplicationContext(),
                R.xml.line_point_formatter_with_plf3);
        // add a new series' to the xyplot:
        plot.addSeries(travelDataSeries, series1Format);

        // The data source reports each gesture step to plotUpdater as a Number array of state,
        // zone and value.
        data.addObserver(plotUpdater);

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

        // Each axis range is split into 25 grid steps, with a labelled line every fourth tick from
        // the settings above.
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
        plot.getGraphWidget().setSize(new SizeMetrics(1, SizeLayoutType.FILL, 1, SizeLayoutType.FILL));

        refreshScreen();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.setOrientation(this);
        FrameLayout mainFrame = ((FrameLayout) findViewById(R.id.travel_main_frame));
        // The sync button is one view owned by the application, and a view can have only one
        // parent, so it is added here and removed in onPause; adding it while still attached
        // elsewhere would throw IllegalStateException.
        mainFrame.addView(((AS3XManager) getApplication()).getSyncButton());
        // initialize variables
        registerStruct = null;
        // Rebuilds registerStruct from the cached model so the labels show values changed while
        // this screen was paused.
        currentModel = ((AS3XManager) getApplication()).modelCache.getCurrentModel();
        registerStruct = new Structs(currentModel.registerStruct.regs.getAsByte(), currentModel.registerStruct.identity.getAsByte());
        refreshScreen();
    }

    @Override
    public void onPause() {
        super.onPause();
        FrameLayout mainFrame = ((FrameLayout) findViewById(R.id.travel_main_frame));
        mainFrame.removeView(((AS3XManager) getApplication()).getSyncButton());
    }

    public void refreshScreen() {
        FrameLayout mainFrame = ((FrameLayout) findViewById(R.id.travel_main_frame));
        // Labels are looked up by the tags "100" to "106", one per zone; the cast to int prints
        // the signed byte, so a stored -20 shows as "-20".
        for (int i = 0; i < 7; i++){
            TextView tv = (TextView)mainFrame.findViewWithTag(""+(i+100));
            tv.setText("" + (int) registerStruct.regs.surface[surfaceIndex].balance_Y[i]);
        }

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Every event is forwarded, and returning true consumes the gesture so the move and up
        // events that follow also arrive here.
        data.touchEvent(view, event);
        return true;
    }

    //UPDATE GRAPH and REGISTER values
    void graphControlChanged(int zone, int input) {

        // The cast keeps only the low 8 bits, so an input of 130 is stored as -126; inputs from
        // -128 to 127 pass unchanged.
        registerStruct.regs.surface[surfaceIndex].balance_Y[zone] = (byte) input;
        ((AS3XManager) getApplication()).synchronizeStructs(registerStruct);
        refreshScreen();
        Log.i("TRAVEL","touches changed");
    }

    void graphControlFinal(int zone, int input) {
        ((AS3XManager) getApplication()).messageGenerator.stopAcklessMode();
        registerStruct.regs.surface[surfaceIndex].balance_Y[zone] = (byte) input;
        ((AS3XManager) getApplication()).synchronizeStructs(registerStruct);
        refreshScreen();
        Log.i("TRAVEL","touches ended");
    }

    /**
     * The first touch only updates the local copy and the labels; nothing is synchronized until
     * the drag or the release.
     */
    void graphControlStartChangingValue(int zone, int input){
        registerStruct.regs.surface[surfaceIndex].balance_Y[zone] = (byte) input;
        refreshScreen();
        Log.i("TRAVEL","touches Started");
    }

    /**
     * Both buttons are reset to dark gray first, then the active ones are shown in orange and
     * data.moveZone is set to match buttonStates.
     */
    void changeButtonSelection(){
        Button rightButtonText = (Button)findViewById(R.id.travel_activity_right_button);
        Button leftButtonText = (Button)findViewById(R.id.travel_activity_left_button);
        leftButtonText.setTextColor(Color.DKGRAY);
        rightButtonText.setTextColor(Color.DKGRAY);
        if (buttonStates == 2){
            data.moveZone = GraphDataSource.MOVE_BOTH;
            leftButtonText.setTextColor(Color.rgb(253,116,0));
            rightButtonText.setTextColor(Color.rgb(253,116,0));
        }
        else if (buttonStates == 0){
            data.moveZone = GraphDataSource.MOVE_RIGHT;
            rightButtonText.setTextColor(Color.rgb(253,116,0));
        }
        else if (buttonStates == 1){
            data.moveZone = GraphDataSource.MOVE_LEFT;
            leftButtonText.setTextColor(Color.rgb(253,116,0));
        }
    }

    /**
     * From both, the state goes to left only, and from right only it goes to both; if the state is
     * already left only, it stays, so the left zone can't be switched off this way.
     */
    public void leftButton(View v){
        if (buttonStates == 2)
            buttonStates = 1;  //left only
        else if (buttonStates == 0)
            buttonStates = 2;
        changeButtonSelection();
    }

    /**
     * Mirrors leftButton: both becomes right only, left only becomes both, and right only stays as
     * it is.
     */
    public void rightButton(View v){
        if (buttonStates == 2)
            buttonStates = 0;  //right only
        else if (buttonStates == 1)
            buttonStates = 2;
        changeButtonSelection();
    }

    public void showTutorialView(View view) {
        Intent tutorial = new Intent(this, TutorialBalance.class);
        startActivity(tutorial);
    }

    /**
     * Bridges the data source's notifications to the activity's callbacks and redraws the plot
     * after each one.
     */
    private class MyPlotUpdater implements Observer {

        Plot plot;

        public MyPlotUpdater(Plot plot, BalanceActivity activity) {
            this.plot = plot;
        }

        @Override
        public void update(Observable o, Object arg) {

            // The argument must be a Number array with at least three entries, or the cast or the
            // indexing throws.
            Number[] args = (Number[]) arg;
            int state = (args[0].intValue());
            int zone = (args[1].intValue());
            int input = (args[2].intValue());

            // A state other than these three changes no values, but the plot is still redrawn
            // below.
            switch (state) {
                case GraphDataSource.GESTURE_FIRST_TOUCH:
                    graphControlStartChangingValue(zone, input);
                    break;
                case GraphDataSource.GESTURE_DRAG:
                    graphControlChanged(zone, input);
                    break;
                case GraphDataSource.GESTURE_END:
                    graphControlFinal(zone, input);
                    break;
            }

            plot.redraw();
        }
    }

}
