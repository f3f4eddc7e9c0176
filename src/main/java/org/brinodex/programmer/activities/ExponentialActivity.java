/*
 * Shows three expo curves for each of three axes (roll, pitch, yaw), one per flight mode, on
 * swipeable pager pages, and lets the user enlarge one curve and drag it to change that flight
 * mode's negative and positive expo bytes. onCreate builds registerStruct from the cached current
 * model and sets the pager adapter; each page the adapter creates gets a tag of 10000 plus its
 * position, and createGraphs builds one GraphDataSource per flight mode, kept in plotDataAxisArray
 * by axis and flight mode. Tapping a graph runs graphSelected, which enlarges the curve and
 * attaches MyPlotUpdater as an observer of its data source. Gestures then come back through update
 * into the graphControl methods, which write registerStruct and pass it to synchronizeStructs.
 * selectedAxis, selectedFlightMode, graphHighlighted and data are shared by all these steps;
 * onResume and onPause register and remove the message handler and the sync button.
 */
package org.brinodex.programmer.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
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

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.CustomViewPager;
import org.brinodex.programmer.extraclass.GraphDataSource;
import org.brinodex.programmer.extraclass.GraphDinamicValues;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.Structs;
import org.brinodex.programmer.tutorials.TutorialExponential;

/**
 * Screen for editing per-axis, per-flight-mode expo values through touchable graphs; every edit
 * goes into registerStruct and is sent on through the application object, which is cast to
 * AS3XManager throughout.
 */
public class ExponentialActivity extends AppCompatActivity {
// ----------------------------------------------- CLASS PROPERTIES AND CONSTANTS -------------------------------------------------

    // ................................................Class TAG............................................................

    private final String TAG = ExponentialActivity.class.getSimpleName();

    // ................................................Handler..............................................................

    private Handler handler;

    // ................................................Others...............................................................

    private Model currentModel;
    /**
     * Counts drag events since the last value push. It is reset to 0 on first touch, on gesture
     * end and after each push, so a drag pushes values only once every eleven drag events.
     */
    private int timer;
    /**
     * True while one graph is enlarged. refreshScreen uses it to choose between the two percent
     * labels and the values table, the left and right buttons do nothing while it is false, and
     * hideValuesForGraph acts only when it is true.
     */
    private boolean graphHighlighted = false;
    /**
     * Which side of the enlarged curve moves: 2 both sides, 0 right only, 1 left only;
     * changeButtonSelection turns it into the data source's moveZone.
     */
    int buttonStates;

    // ...............................................Graph.................................................................

    private ArrayList<XYPlot> plotArray;
    /**
     * One list per axis (index 0 to 2), each holding that axis's data sources in flight-mode
     * order, so get(axis).get(flightMode) finds the source for a given graph.
     */
    private ArrayList<ArrayList> plotDataAxisArray;
    /**
     * Working register set, built in onCreate from the byte forms of the current model's regs and
     * identity; graph edits are written here and then passed to synchronizeStructs.
     */
    private Structs registerStruct;
    /**
     * Data source of the graph currently being handled. It is reassigned by modifyValuesForGraph,
     * hideValuesForGraph and changeButtonSelection, and the plot's touch listener reads this field
     * at the moment each touch arrives.
     */
    private GraphDataSource data;
    /**
     * Layout params the graph frame had before it was enlarged; hideValuesForGraph puts them back.
     */
    private FrameLayout.LayoutParams previousParams;
    private MyPlotUpdater plotUpdater;
    /**
     * Index of the pager page currently shown, kept up to date by setPrimaryItem; it picks the
     * axis that every edit and refresh applies to.
     */
    private int selectedAxis;
    /**
     * Flight mode of the enlarged graph, used as the index into expoPos and expoNeg; it holds 0xFF
     * until graphSelected sets it.
     */
    private int selectedFlightMode;
    /**
     * Progress dialog created by the handler's show case and updated or dismissed by its other
     * cases.
     */
    public ProgressDialog progressDialog;

// ------------------------------------------------- LIFE CYCLE METHODS -----------------------------------------------------------

    @Override
  protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Action bar
        if(getSupportActionBar() != null) {
            // The action bar title is turned off and the bar is hidden, so the layout uses the
            // whole screen.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }

        // Layout
        setContentView(R.layout.activity_exponential);

        // Received Data
        registerStruct = null;
        // The model comes from the application-wide model cache; this cast and all later ones need
        // the application object to be an AS3XManager.
        currentModel = ((AS3XManager)getApplication()).modelCache.getCurrentModel();
        // registerStruct is rebuilt from the byte arrays of the model's regs and identity, and
        // graph edits act on this object.
        registerStruct = new Structs(currentModel.registerStruct.regs.getAsByte(), currentModel.registerStruct.identity.getAsByte());

        // Page Viewer
        MyPagerAdapter adapter = new MyPagerAdapter();
        CustomViewPager myPager = (CustomViewPager) findViewById(R.id.expo_page_viewer);
        // The pager gets a fixed tag; its pages are found later by the tags 10000 to 10002.
        myPager.setTag("5000");         // pager tag
        myPager.setAdapter(adapter);
        myPager.setCurrentItem(0);

        // Graphs.
        plotArray = new ArrayList();
        // 0xFF means no graph is selected yet; refreshScreen with no graph highlighted loops over
        // all flight modes and does not read it.
        selectedFlightMode = 0xFF;                                                                  // Nothing is selected
        selectedAxis = 0;
        plotDataAxisArray = new ArrayList();
        // One empty list per axis has to exist before createGraphs indexes plotDataAxisArray by
        // axis. Since every list added is empty, inserting at index 0 gives the same result as
        // appending.
        for(int i=0; i< 3; i++){                                                                //3 Axis
            ArrayList<GraphDataSource> plotDataSourceArray = new ArrayList<GraphDataSource>();
            plotDataAxisArray.add(0, plotDataSourceArray );
        }
    }

    @Override
    protected void onDestroy(){

        // Clearing all ArrayLists.
        plotArray.clear();
        // Both lists are emptied and the graph references dropped before the model is saved.
        plotDataAxisArray.clear();

        // Clearing all Instances.
        plotUpdater = null;
        data = null;
        previousParams = null;
        // The dialog is dismissed so it is not left open over an activity that is being destroyed.
        if (progressDialog != null) progressDialog.dismiss();

        // After setting all the updates, we save the updated model to the cache.
        ((AS3XManager)getApplication()).modelCache.saveModel();

        // Graph mode is turned off on the link only when the message generator reports a connected
        // receiver.
        super.onDestroy();

        // Disabling graph mode on the receiver link.
        if(((AS3XManager) getApplication()).messageGenerator.receiverIsConnected){
            ((AS3XManager) getApplication()).messageGenerator.communicationLink.isGraph(false);
        }
    }

    @Override
    public void onResume(){
        // The orientation is set each time the screen comes back, before the shared sync button is
        // attached.
        super.onResume();

        // Initialing the orientation.
        Utils.setOrientation(this);

        // Adding the SyncButton.
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.expo_main_frame);
        // The sync button is a single view owned by the application; onPause removes it again so
        // that it has no parent when another screen adds it.
        mainFrame.addView(((AS3XManager)getApplication()).getSyncButton());

        // Enabling graph mode on the receiver link.
        if(((AS3XManager)getApplication()).messageGenerator.receiverIsConnected){
            ((AS3XManager)getApplication()).messageGenerator.communicationLink.isGraph(true);
        }

        // Handler that shows the progress of reading the receiver when it is out of sync.
        handler = new Handler(){
            // The show case drops any earlier dialog, then opens a new one with a maximum of 8 and
            // progress 0. Each update message adds one step, and the hide case closes it. The
            // update and hide cases use the dialog created by a show message, so a show message
            // has to arrive first.
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case AS3XManager.SHOW_CONNECTING_DIALOG:
                        Toast.makeText(ExponentialActivity.this.getApplicationContext(), "Receiver Out of Sync", Toast.LENGTH_SHORT).show();
                        if (progressDialog != null) progressDialog.dismiss();
                        progressDialog = ProgressDialog.show(ExponentialActivity.this, "",
                                "Reading Receiver");
                        progressDialog.setMax(8);
                        progressDialog.setProgress(0);
                        break;
                    case AS3XManager.UPDATE_CONNECTING_DIALOG:
                        progressDialog.setProgress(progressDialog.getProgress() + 1);
                        break;
                    case AS3XManager.HIDE_CONNECTING_DIALOG:
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // A new handler is made on every resume and registered with the application so it receives
        // the connection messages; onPause unregisters the same instance.
        Log.v(TAG, "addHandler from "+TAG);
        ((AS3XManager)getApplication()).addHandler(handler);
    }

    @Override
    public void onPause(){
        // Pausing undoes onResume: it detaches the sync button, saves every model in the cache,
        // unregisters the handler and sends the save-to-flash command.
        super.onPause();

        // Disabling SyncButton
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.expo_main_frame);
        mainFrame.removeView(((AS3XManager)getApplication()).getSyncButton());

        // Saving all the ModelCache
        ((AS3XManager)getApplication()).saveModels();

        Log.v(TAG, "removeHandler from "+TAG);
        ((AS3XManager)getApplication()).removeHandler(handler);

        ((AS3XManager) getApplication()).sendSaveFlashCommand();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.exponential, menu);
        // Returning true shows the menu inflated from R.menu.exponential.
        return true;
    }

// ------------------------------------------- GRAPHS METHODS, LAYOUT AND LISTENER -----------------------------------------------

    private void removeGraphOnAxis(int forAxis, View view){     // When we swipe the pageViewer, we remove the graphs.

        // Runs when the pager drops a page: it clears the three plots and empties that axis's data
        // source list, so that createGraphs builds fresh sources when the page is created again.
        FrameLayout axisLayout = (FrameLayout) view;
        ArrayList<GraphDataSource> plotDataSourceArray = plotDataAxisArray.get(forAxis);
        XYPlot plot;

        for(int i=0; i< 3; i++){
            // The three plot IDs are assumed to be two apart in the generated resources, so flight
            // mode i is found at expo_gyro_lowGain + 2*i; for example i = 2 gives
            // expo_gyro_lowGain + 4.
            plot = (XYPlot) axisLayout.findViewById((R.id.expo_gyro_lowGain)+(i*2));
            plot.clear();
        }
        plotDataSourceArray.clear();
    }

    /**
     * Runs for each page the adapter creates: it labels the axis, builds the three plots only when
     * that axis's list is empty, then fills the values table.
     */
    private void createGraphs(int forAxis, View view){          // When we swipe the pageViewer, we create the graphs.

        FrameLayout axisLayout = (FrameLayout) view;                                                                        //Axis numbers (10000,10001...1000#axis#).
        TextView axisLabel = (TextView) view.findViewById(R.id.expo_activity_axis_name);
        // The axis comes from the page tag, so a page tagged "10001" gives axis 1 (pitch).
        int axis = Integer.parseInt((String) axisLayout.getTag())-10000;

        if(axis == 0) axisLabel.setText(getString(R.string.mix_names_roll));                            //Setting the text of the axis (ROLL,PITCH, YAW)
        else if (axis == 1) axisLabel.setText(getString(R.string.mix_names_pitch));
        else axisLabel.setText(getString(R.string.mix_names_yaw));

        // A non-empty list means the graphs of this axis already exist, so they are not built a
        // second time.
        if (plotDataAxisArray.get(forAxis).size() == 0){

            ArrayList<GraphDataSource> plotDataSourceArray = plotDataAxisArray.get(forAxis);
            XYPlot plot;
            for(int i=0; i< 3; i++) {
                // The curve starts from the stored bytes in the order negative, positive, 0, each
                // widened to float; for example expoNeg -20 and expoPos 35 give {-20.0, 35.0, 0}.
                float[] adjustmentValues = {registerStruct.regs.axis[forAxis].expoNeg[i], registerStruct.regs.axis[forAxis].expoPos[i], 0};
                plot = (XYPlot) axisLayout.findViewById((R.id.expo_gyro_lowGain) + (i * 2));
                // The plot tag encodes axis*100 + flightMode; axis 2 with flight mode 1 gives
                // "201". The tag is passed to the data source as a string.
                plot.setTag("" + (forAxis * 100 + i));                                                                                //100...000 (#axis)(#flightMode)
                // Each plot is backed by an expo-type GraphDataSource built from these values,
                // told the model's parameter version and wrapped in a series for drawing.
                GraphDataSource data = new GraphDataSource(GraphDataSource.GRAPH_EXPO, adjustmentValues, false, (String) plot.getTag());
                data.receiverType = currentModel.parameterVersion;
                GraphDinamicValues travelDataSeries = new GraphDinamicValues(data, 0, "Sine 1");

                // Both axes are fixed to the range -1 to 1, so the plot does not rescale as the
                // curve changes.
                plot.setRangeBoundaries(-1, 1, BoundaryMode.FIXED);
                plot.setDomainBoundaries(-1, 1, BoundaryMode.FIXED);

                // Series format.
                LineAndPointFormatter series1Format = new LineAndPointFormatter();
                series1Format.setPointLabelFormatter(new PointLabelFormatter());
                series1Format.configure(getApplicationContext(), R.xml.line_point_formatter_with_plf1);
                plot.addSeries(travelDataSeries, series1Format);

                // Second format (configured, not added to the plot).
                LineAndPointFormatter series2Format = new LineAndPointFormatter();
                series2Format.setPointLabelFormatter(new PointLabelFormatter());
                series2Format.configure(getApplicationContext(), R.xml.line_point_formatter_with_plf2);

                plot.setTicksPerRangeLabel(4);    //Put the number of columns/lines
                plot.setTicksPerDomainLabel(4);

                // Erasing graph/border and labels.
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

                // Erasing Graphs.
                plot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.TRANSPARENT);
                plot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.TRANSPARENT);
                // Each axis is split into 25 steps. With a label every fourth tick, those lines
                // use the gray grid paint and the others use the dark gray subgrid paint set
                // below.
                plot.setRangeStep(XYStepMode.SUBDIVIDE, 25);
                plot.setDomainStep(XYStepMode.SUBDIVIDE, 25);

                plot.getGraphWidget().getDomainSubGridLinePaint().setColor(Color.DKGRAY);
                plot.getGraphWidget().getRangeSubGridLinePaint().setColor(Color.DKGRAY);

                plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.GRAY);
                plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.GRAY);

                // Position the Graph to fit the plotting area on the screen.
                plot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
                // Negative margins push the plot area past the frame's edges, over the space the
                // removed labels and title would take.
                plot.setPlotMargins(-85, -60, -30, -85);
                plot.setPlotPadding(0, 0, 0, 0);
                plot.setGridPadding(0, 0, 0, 0);
                plot.setMarkupEnabled(true);

                // Graph widget fills the plot.
                plot.getGraphWidget().setSize(new SizeMetrics(1.0f, SizeLayoutType.FILL, 1.0f, SizeLayoutType.FILL));
                // Sources are added in flight-mode order, so list index i matches flight mode i,
                // as modifyValuesForGraph and changeButtonSelection expect.
                plotDataSourceArray.add(data);
                plot.setVisibility(View.VISIBLE);
            }
        }
        // The values table is refreshed even when the graphs already existed.
        refreshScreen(forAxis);
    }

// ---------------------------------------------- GRAPH SCREEN METHODS ----------------------------------------------

    private void modifyValuesForGraph(int flightMode){      //We modify the screen when we "press" to show a bigger graph

        // Enlarges one flight mode's graph on the selected axis: it locks the pager, relabels the
        // axis, connects the data source's gestures to a new MyPlotUpdater, resizes the frame,
        // slides the values holder, and makes a touch on the rest of the page restore the normal
        // view.
        Log.v(TAG, "modifyValuesForGraph");
        CustomViewPager myPager = (CustomViewPager) findViewById(R.id.expo_page_viewer);
        // Paging is locked so that a swipe cannot change selectedAxis while edits are aimed at it.
        myPager.setPagingEnabled(false);
        FrameLayout axisLayout = (FrameLayout) myPager.findViewWithTag(""+(selectedAxis+10000));           //Returns the layout of the axis selected.
        TextView axisLabel = (TextView) axisLayout.findViewById(R.id.expo_activity_axis_name);             //Sets the text of the axis: ROLL PITCH or YAW
        // The label shows the flight mode counted from one; pitch with flight mode 1 reads "PITCH
        // FM 2".
        if (selectedAxis == 0 ) axisLabel.setText("ROLL" + "  FM " + (flightMode + 1));                         //Setting the text of the axis and the flightMode
        else if (selectedAxis == 1) axisLabel.setText("PITCH" + "  FM " + (flightMode + 1));
        else axisLabel.setText("YAW" + "  FM " + (flightMode + 1));

        XYPlot plot = (XYPlot) axisLayout.findViewById((R.id.expo_gyro_lowGain) + (flightMode * 2));
        plotUpdater = new MyPlotUpdater(plot, this);
        data = (GraphDataSource) plotDataAxisArray.get(selectedAxis).get(flightMode);
        // From here on the source's gesture notifications reach MyPlotUpdater.update, which writes
        // the values into registerStruct.
        data.addObserver(plotUpdater);                                          // Updating the graph when we touch the graph.
        // Each touch is passed to whatever source the data field holds when it arrives, and
        // returning true keeps the touch from reaching the axis layout's restore listener.
        plot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                data.touchEvent(v, event);
                return true;
            }
        });
        // Changing the graph screen.
        FrameLayout graphFrame = (FrameLayout) axisLayout.findViewById(R.id.expo_graph1_frame + (flightMode * 2));
        // The old params are stored before being replaced, so hideValuesForGraph can put the frame
        // back exactly as it was.
        previousParams = (FrameLayout.LayoutParams) graphFrame.getLayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        graphFrame.bringToFront();
        // The density keeps its fraction, so on a 1.5 density screen 335 becomes 502 px and on a
        // 3.0 screen 1005 px.
        float pixelDensity = dm.density;
        // In landscape the frame is 335 density-scaled pixels wide, full height and left-aligned;
        // in portrait it is a centered square of that size.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {     // Way to detect the orientation of the screen.
           FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams((int) (335 * pixelDensity), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT);
           graphFrame.setLayoutParams(newParams);
       } else {
           FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams((int) (335 * pixelDensity), (int) (335 * pixelDensity), Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
           graphFrame.setLayoutParams(newParams);
       }
        graphHighlighted = true;

        // Animation of the selecting values.
        float density = getApplicationContext().getResources().getDisplayMetrics().density;                  // Pixel density.
        // On a density-2 screen moveDown is 140, so the values holder moves down 140 pixels and
        // slides in from its old place.
        int moveDown = (int) (70 * density);                                                                //It's in function of the pixel density.
        FrameLayout valuesHolder = (FrameLayout) axisLayout.findViewById(R.id.expo_graph_button_select);
        translateView(valuesHolder, -moveDown, 0);

        // A touch on the page outside the plot restores the screen for the current selection.
        axisLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideValuesForGraph(selectedFlightMode, selectedAxis);
                return true;
            }
        });
    }

    /**
     * Reverses modifyValuesForGraph. Every caller passes selectedFlightMode, so the source taken
     * by the flightMode argument matches the plot and frame found through selectedFlightMode.
     */
    private void hideValuesForGraph(int flightMode, int axis){         // When we detect the press event, we restore to the initial screen.
        if (graphHighlighted) {
            CustomViewPager myPager = (CustomViewPager) findViewById(R.id.expo_page_viewer);
            FrameLayout axisLayout = (FrameLayout) myPager.findViewWithTag("" + (selectedAxis + 10000));
            TextView axisLabel = (TextView) axisLayout.findViewById(R.id.expo_activity_axis_name);
            if (selectedAxis == 0) axisLabel.setText("ROLL");
            else if (selectedAxis == 1) axisLabel.setText("PITCH");
            else axisLabel.setText("YAW");

            // Paging is allowed again once the graph goes back to normal size.
            myPager.setPagingEnabled(true);

            XYPlot plot = (XYPlot) axisLayout.findViewById((R.id.expo_gyro_lowGain) + (selectedFlightMode * 2));
            data = (GraphDataSource) plotDataAxisArray.get(selectedAxis).get(flightMode);
            // The observer is detached so later touches on this source no longer change
            // registerStruct.
            data.removeObserver(plotUpdater);
            plotUpdater = null;
            // A listener that returns false no longer consumes the plot's touches.
            plot.setOnTouchListener(new View.OnTouchListener() {                //Disabling touch handling on the plot.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            // changing the graph canvas window
            FrameLayout graphFrame = (FrameLayout) axisLayout.findViewById(R.id.expo_graph1_frame + (selectedFlightMode * 2));
            // The frame gets back the params saved when it was enlarged.
            graphFrame.setLayoutParams(previousParams);
            graphHighlighted = false;

            // The page stops restoring on touch until a graph is enlarged again.
            axisLayout.setOnTouchListener(new View.OnTouchListener() {          //Disabling touch handling on the axis layout.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

            // Animation of the selecting values.
            float density = getApplicationContext().getResources().getDisplayMetrics().density;
            int moveDown = (int) (70 * density);
            FrameLayout valuesHolder = (FrameLayout) axisLayout.findViewById(R.id.expo_graph_button_select);
            // This is the inverse of the earlier slide: with a positive offset the holder's top
            // margin shrinks by moveDown and it slides back up.
            translateView(valuesHolder, moveDown, 0);

            // With graphHighlighted now false, this shows the neg/pos table again.
            refreshScreen(selectedAxis);
        }
    }

    /**
     * Handles a tap on a graph's selector view: it turns on both sides and enlarges that graph.
     * The enlarge step runs first so that data and graphHighlighted are set before the button
     * state and the labels are updated.
     */
    public void graphSelected(View view) {
        // The tag holds 200 plus the flight mode, so "202" selects flight mode 2.
        selectedFlightMode = Integer.parseInt((String) view.getTag()) - 200;            //Tag is 200 + flightMode
        buttonStates = 2;
        modifyValuesForGraph(selectedFlightMode);
        changeButtonSelection();
        refreshScreen(selectedAxis);
    }

// ---------------------------------------------- DINAMIC VALUES OF THE GRAPHS & UPDATING THE STRUCTURE ----------------------------------------------

    void graphControlChanged(int graphValue1, int graphValue2) {
        // Runs during a drag. With parameter version 254, negative values are raised to 0. Value 1
        // goes into expoNeg and value 2 into expoPos, and the byte cast keeps the low eight bits,
        // so 200 would be stored as -56. The struct is then synchronized and the labels refreshed.
        if (currentModel.parameterVersion == 254) {

            // Negative values are not accepted
            if (graphValue1 < 0) graphValue1 = 0;
            if (graphValue2 < 0) graphValue2 = 0;
        }
        registerStruct.regs.axis[selectedAxis].expoPos[selectedFlightMode] = (byte) graphValue2;
        registerStruct.regs.axis[selectedAxis].expoNeg[selectedFlightMode] = (byte) graphValue1;

        ((AS3XManager)getApplication()).synchronizeStructs(registerStruct);
        refreshScreen(selectedAxis);
        Log.i("TRAVEL", "touches changed");
    }

    /**
     * Runs when the gesture ends. It stops the message generator's ackless mode before writing and
     * synchronizing the final values, with the same clamping and byte mapping as a drag.
     */
    void graphControlFinal(int graphValue1, int graphValue2) {

        if (currentModel.parameterVersion == 254) {

            // Negative values are not accepted
            if (graphValue1 < 0) graphValue1 = 0;
            if (graphValue2 < 0) graphValue2 = 0;
        }
        ((AS3XManager)getApplication()).messageGenerator.stopAcklessMode();
        registerStruct.regs.axis[selectedAxis].expoPos[selectedFlightMode] = (byte) graphValue2;
        registerStruct.regs.axis[selectedAxis].expoNeg[selectedFlightMode] = (byte) graphValue1;
        ((AS3XManager)getApplication()).synchronizeStructs(registerStruct);
        refreshScreen(selectedAxis);
        Log.i("TRAVEL", "touches ended");
    }

    /**
     * Runs on first touch. It writes the values and refreshes the labels but does not synchronize,
     * so they are sent only with the next drag push or the gesture end.
     */
    void graphControlStartChangingValue(int graphValue1, int graphValue2) {

        if (currentModel.parameterVersion == 254) {

            // Negative values are not accepted
            if (graphValue1 < 0) graphValue1 = 0;
            if (graphValue2 < 0) graphValue2 = 0;
        }

        registerStruct.regs.axis[selectedAxis].expoPos[selectedFlightMode] = (byte) graphValue2;
        registerStruct.regs.axis[selectedAxis].expoNeg[selectedFlightMode] = (byte) graphValue1;
        refreshScreen(selectedAxis);
        Log.i("TRAVEL", "touches Started");
    }

    /**
     * Redraws the value labels of the given axis page, found by its tag; that page has to be
     * attached to the pager.
     */
    private void refreshScreen(int axis) {
        CustomViewPager myPager = (CustomViewPager) findViewById(R.id.expo_page_viewer);
        FrameLayout axisLayout = (FrameLayout) myPager.findViewWithTag("" + (axis + 10000));

        if (graphHighlighted) {
            TextView rightLabel = (TextView) axisLayout.findViewById(R.id.expo_activity_right_label);
            TextView leftLabel = (TextView) axisLayout.findViewById(R.id.expo_activity_left_label);
            // Bytes are cast to int, so negative expo values show with their sign; for example -20
            // shows as "-20%".
            rightLabel.setText((int) registerStruct.regs.axis[axis].expoPos[selectedFlightMode] + "%");
            leftLabel.setText((int) registerStruct.regs.axis[axis].expoNeg[selectedFlightMode] + "%");

        } else {
            FrameLayout valuesHolder = (FrameLayout) axisLayout.findViewById(R.id.expo_values_table);
            for (int flightMode = 0; flightMode < 3; flightMode++) {
                // Table cells are tagged 100 plus the flight mode and show "neg/pos"; for example
                // -20 and 35 show as "-20/35".
                TextView valueLabel = (TextView) valuesHolder.findViewWithTag("" + (100 + flightMode));
                valueLabel.setText(((int) registerStruct.regs.axis[axis].expoNeg[flightMode] + "/" + (int) registerStruct.regs.axis[axis].expoPos[flightMode]));
            }
        }
    }

    /**
     * Sets the moveZone of the selected source from buttonStates and colors the matching buttons.
     * Both buttons are first reset to dark gray, so only the active sides end up orange.
     */
    void changeButtonSelection() {

        CustomViewPager myPager = (CustomViewPager) findViewById(R.id.expo_page_viewer);
        FrameLayout axisLayout = (FrameLayout) myPager.findViewWithTag("" + (selectedAxis + 10000));
        Button rightButton = (Button) axisLayout.findViewById(R.id.expo_activity_right_button);
        Button leftButton = (Button) axisLayout.findViewById(R.id.expo_activity_left_button);
        leftButton.setTextColor(Color.DKGRAY);
        rightButton.setTextColor(Color.DKGRAY);

        // The lookup needs a valid selectedFlightMode, so this runs only after graphSelected has
        // set it.
        data = (GraphDataSource) plotDataAxisArray.get(selectedAxis).get(selectedFlightMode);
        if (buttonStates == 2 ) {

            data.moveZone = GraphDataSource.MOVE_BOTH;
            leftButton.setTextColor(Color.rgb(253, 116, 0));
            rightButton.setTextColor(Color.rgb(253, 116, 0));

        } else if (buttonStates == 0) {

            data.moveZone = GraphDataSource.MOVE_RIGHT;
            rightButton.setTextColor(Color.rgb(253, 116, 0));

        } else if (buttonStates == 1) {

            data.moveZone = GraphDataSource.MOVE_LEFT;
            leftButton.setTextColor(Color.rgb(253, 116, 0));
        }
    }

// ---------------------------------------------- BUTTONS OPTIONS METHODS -----------------------------------------------

    public void leftButton(View view) {
        // The left button goes from both (2) to left only (1), and from right only (0) to both; in
        // state 1 it stays the same.
        if (graphHighlighted) {
            if (buttonStates == 2) {
                buttonStates = 1;
            } else if (buttonStates == 0) {
                buttonStates = 2;
            }
            changeButtonSelection();
        }
    }

    /**
     * The right button goes from both (2) to right only (0), and from left only (1) to both; in
     * state 0 it stays the same.
     */
    public void rightButton(View view) {
        if (graphHighlighted) {
            if (buttonStates == 2) {
                buttonStates = 0;
            } else if (buttonStates == 1) {
                buttonStates = 2;
            }
            changeButtonSelection();
        }
    }


// --------------------------------- TUTORIAL METHOD -------------------------------------

    public void showTutorialView(View v){
        // Opens the expo tutorial screen on top of this one.
        Intent intent = new Intent(this, TutorialExponential.class);
        startActivity(intent);
    }

// ---------------------------------------------- ANIMATIONS OPTIONS METHODS -----------------------------------------------

    public void translateView(final View theView, int down, int left ){

        // Moves the view's top margin up by down pixels, so a negative value moves it down. The
        // animation starts the view offset by down, which is its old place, and slides it to the
        // new place in 300 ms.
        FrameLayout.LayoutParams params= (FrameLayout.LayoutParams) theView.getLayoutParams();
        params.topMargin -=down;
        theView.setLayoutParams(params);

        TranslateAnimation anim = new TranslateAnimation(0, 0, down, 0);
        anim.setDuration(300);
        anim.setRepeatCount(0);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        theView.startAnimation(anim);
    }

// ----------------------------------------------- PagerAdapter / PlotUpdater -------------------------------------------------------

    /**
     * Pager adapter.
     */
    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One page per axis: 0 roll, 1 pitch, 2 yaw.
            return 3;
        }                       //Number of axis

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        @Override
        public Object instantiateItem(View collection, int position) {

            // All three positions inflate the same axis layout; the page tag and createGraphs make
            // each one differ.
            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.layout.expo_individual_axis;                              // Inflate the first item (Roll)
                    break;
                case 1:
                    resId = R.layout.expo_individual_axis;                              // Inflate the second item (Pitch)
                    break;
                case 2:
                    resId = R.layout.expo_individual_axis;                              // Inflate the third item (Yaw)
                    break;
            }
            View view = inflater.inflate(resId, null);

            // The tag, from "10000" to "10002", is how the rest of the activity finds each axis
            // page.
            view.setTag(""+(position+10000));                                           // Setting the Tag (10000.., 10001.., 1000#...)

            ((CustomViewPager) collection).addView(view, position);

            // The view has to be in the pager before createGraphs runs, because refreshScreen
            // finds the page through the pager by its tag.
            createGraphs(position,view);                                                     // Creating the graphs for the axis at this position.

            return view;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            // The graphs and data sources are cleared before the page view is removed.
            removeGraphOnAxis(position, (View) view);
            ((CustomViewPager) collection).removeView((View) view);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null means no pager state is saved.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // selectedAxis follows the page in front; the log is written only when it actually
            // changes.
            if (position != selectedAxis){
                selectedAxis = position;
                Log.i("EXPO SCREEN", "selected axis = " + selectedAxis);
            }
        }
    }

    /**
     * Applies the gestures on the graph to the register values and redraws the plot.
     */
    private class MyPlotUpdater implements Observer {
        /**
         * Plot redrawn after each gesture notification.
         */
        Plot plot;

        public MyPlotUpdater(Plot plot, ExponentialActivity exponentialActivity) {
            this.plot = plot;
        }

        @Override
        public void update(Observable o, Object arg) {
            // The notification argument is a Number array of gesture state, value 1 (negative
            // side) and value 2 (positive side).
            Number[] data = (Number[]) arg;
            int gestureState = data[0].intValue();
            int graphValue1 = data[1].intValue();
            int graphValue2 = data[2].intValue();

            switch (gestureState) {
                case GraphDataSource.GESTURE_FIRST_TOUCH:
                    Log.v(TAG, "GESTURE_FIRST_TOUCH");
                    timer = 0;
                    graphControlStartChangingValue(graphValue1, graphValue2);
                    break;
                case GraphDataSource.GESTURE_DRAG:
                    // The comparison uses the value before the increment, so after a reset ten
                    // drags pass without effect and the eleventh pushes values.
                    if (timer++ >= 10) {
                        Log.v(TAG, "GESTURE_DRAG");
                        timer = 0;
                        graphControlChanged(graphValue1, graphValue2);
                    }
                    break;
                case GraphDataSource.GESTURE_END:
                    timer = 0;
                    Log.v(TAG, "GESTURE_END");
                    graphControlFinal(graphValue1, graphValue2);
                    break;
            }
            // The plot is redrawn on every notification, including drag events that do not push
            // values.
            plot.invalidate();
            plot.setActivated(true);
        }
    }
}
