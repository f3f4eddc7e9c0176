/*
 * Edits rate, heading and priority gains for three flight modes on each axis. A three-page pager
 * shows roll, pitch and yaw, and each page holds three plots and a value table read from
 * registerStruct. Tapping a plot runs graphSelected and then modifyValuesForGraph, which enlarges
 * that plot and makes a MyPlotUpdater observe its GraphDataSource. Plot touches become
 * graphControl* calls that write masked bytes into registerStruct, push them with
 * synchronizeStructs and call refreshScreen. A later touch on the page runs hideValuesForGraph,
 * which undoes the layout changes. Every handler reads selectedAxis, selectedFlightMode and
 * graphHighlighted, so these must be set before values are written.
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
import org.brinodex.programmer.tutorials.TutorialGains;

/**
 * Each lifecycle method and handler casts getApplication() to AS3XManager, so the screen only runs
 * under that application class. That object supplies the model cache, the message link, the shared
 * sync button and synchronizeStructs.
 */
public class GainsPriorityActivity extends AppCompatActivity {
    private final String TAG = GainsPriorityActivity.class.getSimpleName();
    private Handler handler;
    /**
     * Shown and dismissed only from the handler created in onResume and from onDestroy, so it
     * stays null until the first SHOW_CONNECTING_DIALOG message arrives.
     */
    public ProgressDialog progressDialog;
    private Model currentModel;
    private Structs registerStruct;
    /**
     * Lives only while a graph is highlighted. modifyValuesForGraph creates it and
     * hideValuesForGraph removes it from the data source and clears it.
     */
    private MyPlotUpdater plotUpdater;
    /**
     * The data source of the highlighted plot. The plot's touch listener forwards every
     * MotionEvent to this field, so it must point at the same source that plotUpdater observes.
     */
    private GraphDataSource data;
    /**
     * Cycles between 0, 1 and 2 in leftButton and rightButton. graphSelected resets it to 2.
     */
    int buttonStates;
    private ArrayList<XYPlot> plotArray;
    /**
     * Starts at 0xff, which is outside the 0 to 2 flight mode range. graphSelected later replaces
     * it with a value taken from the tapped view's tag.
     */
    private int selectedFlightMode;
    /**
     * Kept equal to the pager page that setPrimaryItem last reported: 0 for roll, 1 for pitch, 2
     * for yaw. Every register write uses it as the axis index.
     */
    private int selectedAxis;
    /**
     * Chooses which view refreshScreen fills, either the single-mode label set or the three-mode
     * table. It also gates valuesButtonClicked, leftButton and rightButton.
     */
    private boolean graphHighlighted = false;
    /**
     * Counts drag events so that MyPlotUpdater applies only some of them. Both first touch and
     * gesture end reset it to 0.
     */
    private int timer;
    /**
     * Holds the plot frame's original layout params, captured before the frame is enlarged, so
     * that hideValuesForGraph can put the frame back.
     */
    private FrameLayout.LayoutParams previousParams;
    /**
     * Indexed by axis, then by flight mode. Each inner list holds the three GraphDataSource
     * objects built for that page by createGraphs and is emptied when the pager destroys the page.
     */
    private ArrayList<ArrayList>plotDataAxisArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_gains_priority);

        registerStruct = null;
        this.currentModel = ((AS3XManager)getApplication()).modelCache.getCurrentModel();
        // All edits on this screen go into this Structs, which is built from the current model's
        // register and identity bytes. The edited struct is what later goes to synchronizeStructs.
        this.registerStruct = new Structs(currentModel.registerStruct.regs.getAsByte(),currentModel.registerStruct.identity.getAsByte());
        MyPagerAdapter adapter = new MyPagerAdapter();
        CustomViewPager myPager = (CustomViewPager)findViewById(R.id.gains_page_viewer);
        myPager.setTag("5000");
        myPager.setAdapter(adapter);
        myPager.setCurrentItem(0);
        this.plotArray = new ArrayList<XYPlot>();
        // 0xff marks that no flight mode has been chosen yet.
        this.selectedFlightMode = 0xff;
        this.selectedAxis = 0;
        this.plotDataAxisArray = new ArrayList<ArrayList>();
        // Adds three empty lists, one per axis. Because every list starts empty, the order of
        // insertion does not matter, and createGraphs fills each one the first time its page is
        // built.
        for (int i=0;i<3;i++){
            ArrayList<GraphDataSource> plotDataSourceArray = new ArrayList<GraphDataSource>();
            this.plotDataAxisArray.add(0,plotDataSourceArray);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the plot and data references before the model is saved. The graph flag on the link
        // is cleared after super.onDestroy, and only while a receiver is connected.
        this.plotArray.clear();
        this.plotDataAxisArray.clear();
        this.plotUpdater = null;
        this.data = null;
        this.previousParams = null;
        if (progressDialog != null) progressDialog.dismiss();
        ((AS3XManager) getApplication()).modelCache.saveModel();
        super.onDestroy();
        if(((AS3XManager) getApplication()).messageGenerator.receiverIsConnected){
            ((AS3XManager) getApplication()).messageGenerator.communicationLink.isGraph(false);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // The orientation is applied on every resume, because modifyValuesForGraph and
        // hideValuesForGraph pick their sizes and offsets from the current orientation.
        Utils.setOrientation(this);
        FrameLayout mainFrame = (FrameLayout)findViewById(R.id.gains_main_frame);
        // The sync button belongs to the application and is shared between screens. A view can
        // have only one parent, so onPause must remove it before another screen adds it again.
        mainFrame.addView(((AS3XManager) getApplication()).getSyncButton());
        // Tells the receiver link that a graph screen is active; onDestroy turns this off again.
        // Both calls are skipped when no receiver is connected.
        if(((AS3XManager) getApplication()).messageGenerator.receiverIsConnected){
            ((AS3XManager) getApplication()).messageGenerator.communicationLink.isGraph(true);
        }
        // The handler is replaced on each resume, registered with the application and removed in
        // onPause. Messages therefore reach this screen only while it is in the foreground.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == AS3XManager.SHOW_CONNECTING_DIALOG) {
                    Toast.makeText(getApplicationContext(), "Receiver Out of Sync", Toast.LENGTH_SHORT).show();
                    if (progressDialog != null) progressDialog.dismiss();
                    // Any dialog still open is dismissed first, so a repeated SHOW message
                    // replaces the dialog instead of stacking a second one.
                    GainsPriorityActivity.this.progressDialog = ProgressDialog.show(GainsPriorityActivity.this, "", "Reading Receiver");
                    // The maximum is 8, and each UPDATE_CONNECTING_DIALOG message adds one step.
                    // After eight updates the bar is full.
                    progressDialog.setMax(8);
                    progressDialog.setProgress(0);
                }
                else if (msg.what == AS3XManager.UPDATE_CONNECTING_DIALOG) {
                    progressDialog.setProgress(progressDialog.getProgress()+1);
                }
                else if (msg.what == AS3XManager.HIDE_CONNECTING_DIALOG)
                {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                }
                super.handleMessage(msg);
            }
        };
        Log.v(TAG, "addHandler from " + TAG);
        ((AS3XManager) getApplication()).addHandler(handler);
    }

    @Override
    public void onPause(){
        // Mirrors onResume: the shared sync button is removed, models are saved, the handler is
        // unregistered and a flash save command is sent.
        super.onPause();
        FrameLayout mainFrame = (FrameLayout)findViewById(R.id.gains_main_frame);
        mainFrame.removeView(((AS3XManager) getApplication()).getSyncButton());
        ((AS3XManager) getApplication()).saveModels();
        Log.v(TAG, "removeHandler from " + TAG);
        ((AS3XManager) getApplication()).removeHandler(handler);
        ((AS3XManager) getApplication()).sendSaveFlashCommand();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dual_rate, menu);
        return true;
    }

    /**
     * Called from destroyItem. It clears the series from the page's three plots and empties that
     * axis's data source list, so the next createGraphs for this axis builds fresh sources from
     * the current register values.
     */
    private void removeGraphOnAxis(int forAxis,View view){
        FrameLayout axisLayout = (FrameLayout)view;
        ArrayList<GraphDataSource> plotDataSourceArray = this.plotDataAxisArray.get(forAxis);
        for (int flightMode = 0; flightMode < 3; flightMode ++) {
            // The three plots are found by adding 2 per flight mode to the first plot's id. The
            // layout's generated ids must keep that spacing for flight modes 0 to 2.
            XYPlot plot = (XYPlot) axisLayout.findViewById(R.id.gains_plot_fm1 + flightMode*2);
            plot.clear();
        }
        plotDataSourceArray.clear();
    }
    //The next method updates the values for every GRAPH (3)
    private void createGraphs(int forAxis,View view){
        // Run for each page the pager instantiates. It sets the axis title and, only when the axis
        // has no data sources yet, configures all three plots and creates one GraphDataSource per
        // flight mode. It always finishes by refreshing the table.
        FrameLayout axisLayout = (FrameLayout)view;
        TextView axisLabel = (TextView)view.findViewById(R.id.gains_activity_axis_name);
        // The page tag is 10000 plus the pager position, so subtracting 10000 gives the axis. Tag
        // "10002" gives 2, which selects the YAW label.
        int axis = Integer.parseInt((String)axisLayout.getTag())-10000;
        if (axis==0) {
            axisLabel.setText("ROLL");
        }
        else if (axis==1) {
            axisLabel.setText("PITCH");
        }
        else {
            axisLabel.setText("YAW");
        }
        // This check stops series from being added twice when the page is built again while its
        // source list is still filled.
        if (this.plotDataAxisArray.get(forAxis).size() == 0) {
            ArrayList<GraphDataSource> plotDataSourceArray =this.plotDataAxisArray.get(forAxis);
            for (int flightMode = 0; flightMode < 3; flightMode ++) {
                XYPlot plot = (XYPlot)axisLayout.findViewById(R.id.gains_plot_fm1 + flightMode*2);
                // The plot tag encodes axis times 100 plus flight mode, so pitch in flight mode 2
                // is tagged "102". The same string is passed to the GraphDataSource.
                plot.setTag(""+(forAxis*100+flightMode));
                // The starting curve values are the rate gain and heading gain with the top flag
                // bit masked off (0 to 127), plus the raw stick gain byte as priority.
                float[] adjustmentValues = new float[] {registerStruct.regs.legacy.rateGain[flightMode][forAxis] & 0x7f, registerStruct.regs.legacy.headingGain[flightMode][forAxis] & 0x7f, registerStruct.regs.axis[forAxis].stickGain[flightMode]};
                // For parameter version 254, heading is read from the autopilot ki term, and
                // priority is stored inverted. A stored byte of 70 starts the curve at a priority
                // of 30.
                if (this.currentModel.parameterVersion==254) {
                    int unsignedPriority = registerStruct.regs.axis[forAxis].stickGain[flightMode]&0xff;
                    adjustmentValues[2] = 100 - unsignedPriority;
                    adjustmentValues[1] = registerStruct.regs.autopilot.pidStability[flightMode][forAxis].ki & 0x7f;
                }
                GraphDataSource data = new GraphDataSource(GraphDataSource.GRAPH_GAINS, adjustmentValues, false,(String)plot.getTag());
                data.receiverType = this.currentModel.parameterVersion;
                GraphDinamicValues travelDataSeries = new GraphDinamicValues(data, 0, "Sine 1");
                // Both axes are fixed: range 0 to 1.1 and domain -1 to 1. The curve therefore
                // keeps the same scale while the user drags it.
                plot.setRangeBoundaries(0, 1.1, BoundaryMode.FIXED);
                plot.setDomainBoundaries(-1, 1, BoundaryMode.FIXED);
                LineAndPointFormatter series1Format = new LineAndPointFormatter();
                series1Format.setPointLabelFormatter(new PointLabelFormatter());
                series1Format.configure(getApplicationContext(), R.xml.line_point_formatter_with_plf1);
                plot.addSeries(travelDataSeries, series1Format);
                LineAndPointFormatter series2Format = new LineAndPointFormatter();
                series2Format.setPointLabelFormatter(new PointLabelFormatter());
                series2Format.configure(getApplicationContext(), R.xml.line_point_formatter_with_plf2);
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
                // SUBDIVIDE with 25 draws 25 grid divisions whatever the boundaries are.
                plot.setRangeStep(XYStepMode.SUBDIVIDE, 25);
                plot.setDomainStep(XYStepMode.SUBDIVIDE, 25);
                plot.getGraphWidget().getDomainSubGridLinePaint().setColor(Color.DKGRAY);
                plot.getGraphWidget().getRangeSubGridLinePaint().setColor(Color.DKGRAY);
                plot.getGraphWidget().getRangeGridLinePaint().setColor(Color.GRAY);
                plot.getGraphWidget().getDomainGridLinePaint().setColor(Color.GRAY);
                plot.setBorderStyle(Plot.BorderStyle.NONE, null, null);
                // Negative margins pull the graph widget past the plot's edges. Combined with the
                // removed title, legend and label widgets and the FILL size below, the grid covers
                // the whole frame.
                plot.setPlotMargins(-70, -70, -20, -60);
                plot.setPlotPadding(0, 0, 0, 0);
                plot.setGridPadding(0, 0, 0, 0);
                plot.setMarkupEnabled(true);
                plot.getGraphWidget().setSize(new SizeMetrics(1,
                        SizeLayoutType.FILL,
                        1,
                        SizeLayoutType.FILL));
                // The position in this list is the flight mode, which modifyValuesForGraph and
                // hideValuesForGraph depend on when they call get(flightMode).
                plotDataSourceArray.add(data);
            }
        }
        // Called even when the sources already existed, so the table always shows the current
        // register values.
        refreshScreen(forAxis);
    }

    /**
     * Switches the current page into single-graph editing. Paging is locked so selectedAxis cannot
     * change mid-edit, the plot is enlarged and moved to the front, the value panels slide, and
     * both plot and page touch listeners are replaced.
     */
    private void modifyValuesForGraph(int flightMode) {
            CustomViewPager myPager = (CustomViewPager) findViewById(R.id.gains_page_viewer);
            myPager.setPagingEnabled(false);
            // The page is found through its tag, which is 10000 plus the axis. A page the pager
            // has not instantiated cannot be found here.
            FrameLayout axisLayout = (FrameLayout) myPager.findViewWithTag("" + (selectedAxis + 10000));
            TextView axisLabel = (TextView)axisLayout.findViewById(R.id.gains_activity_axis_name);
            if (selectedAxis==0) {
                axisLabel.setText("ROLL"+"  FM "+(flightMode+1));
            }
            else if (selectedAxis==1) {
                axisLabel.setText("PITCH"+"  FM "+(flightMode+1));
            }
            else {
                axisLabel.setText("YAW"+"  FM "+(flightMode+1));
            }
            XYPlot plot =(XYPlot) axisLayout.findViewById(R.id.gains_plot_fm1 + flightMode*2);
            this.plotUpdater = new MyPlotUpdater(plot, this);
            this.data = (GraphDataSource)this.plotDataAxisArray.get(selectedAxis).get(flightMode);
            // From here on, gesture updates from the data source reach MyPlotUpdater, which writes
            // them into registerStruct for the selected axis and flight mode.
            this.data.addObserver(this.plotUpdater);
            // Returning true consumes the touch, so it does not also reach the page listener set
            // below, which would close the editor.
            plot.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    GainsPriorityActivity.this.data.touchEvent(v, event);
                    return true;
                }
            });
            int leftMargin = 0;
            int topMargin = 0;
            int rightMargin = 0;
            int bottomMargin = 0;
            FrameLayout graphFrame = (FrameLayout) axisLayout.findViewById(R.id.gains_plot_frame_fm1 + flightMode*2);
            // These are the live params of the frame. setLayoutParams below installs a new object
            // and leaves this one unchanged, so hideValuesForGraph can restore it as it was.
            previousParams = (FrameLayout.LayoutParams)graphFrame.getLayoutParams();
            Log.v(TAG, "modifyValuesForGraph previousParams.topMargin " + previousParams.topMargin);
            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            graphFrame.bringToFront();
            // The density keeps its fraction, so at 1.5 the frame is 502 px, and at 2.0 it is 670
            // px.
            float pixelDensity = dm.density;
            // In landscape the frame is 335 dp wide and full height, aligned left, with 15 px
            // extra bottom margin. In portrait it is a centered 335 by 335 dp square.
            if (this.getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE) {
                FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams((int) (pixelDensity * 335), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT);
                newParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin+15);
                graphFrame.setLayoutParams(newParams);
            }
            else {
                FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams((int) (pixelDensity * 335), (int) (pixelDensity * 335), Gravity.CENTER);
                newParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                graphFrame.setLayoutParams(newParams);
            }
            float density = this.getApplicationContext().getResources().getDisplayMetrics().density;
            // With density 2.0, moveDown is 120 px. Portrait then raises valuesHolder's top margin
            // by 120, lowers tableHolder's by 240, and lowers the frame's by 60 while adding 25 to
            // its left margin.
            int moveDown = (int)(60*density);
            FrameLayout valuesHolder = (FrameLayout) axisLayout.findViewById(R.id.gains_graph_button_select);
            valuesHolder.setVisibility(View.VISIBLE);

            FrameLayout tableHolder = (FrameLayout) axisLayout.findViewById(R.id.gains_values_table);
        Log.v(TAG, "modifyValuesForGraph valuesHolder moveDown " + ((FrameLayout.LayoutParams)valuesHolder.getLayoutParams()).topMargin);
        Log.v(TAG, "modifyValuesForGraph tableHolder moveDown " + ((FrameLayout.LayoutParams)tableHolder.getLayoutParams()).topMargin);
            if (this.getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape moves valuesHolder by only 20 dp, which is 40 px at density 2.0.
                int moveDownVHolder = (int)(20*density);
                Log.v(TAG, "modifyValuesForGraph moveDown " + moveDown);
                translateView(valuesHolder,-moveDownVHolder,0);
                translateView(tableHolder,moveDown*2,0);
            }
            else {
                translateView(valuesHolder,-moveDown,0);
                translateView(tableHolder,moveDown*2,0);
                translateView(graphFrame,moveDown/2,25);
            }
            // Set before the page listener is attached, because refreshScreen and the value
            // buttons check this flag.
            this.graphHighlighted = true;
            // While the editor is open, any touch on the page that the plot does not consume
            // closes it using the current axis and flight mode.
            axisLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    GainsPriorityActivity.this.hideValuesForGraph(GainsPriorityActivity.this.selectedFlightMode,GainsPriorityActivity.this.selectedAxis);
                    return true;
                }
            });
    }
    /**
     * Only acts while a graph is highlighted, which makes a second close a no-op. It undoes
     * modifyValuesForGraph: paging comes back, the observer is detached, both touch listeners are
     * replaced with ones that return false, and the saved frame params are restored.
     */
    private void hideValuesForGraph( int flightMode,int axis){
        if (this.graphHighlighted) {
            CustomViewPager myPager = (CustomViewPager) findViewById(R.id.gains_page_viewer);
            // Swiping to another axis is allowed again, and setPrimaryItem may now change
            // selectedAxis.
            myPager.setPagingEnabled(true);
            FrameLayout axisLayout = (FrameLayout) myPager.findViewWithTag("" + (selectedAxis + 10000));
            TextView axisLabel = (TextView)axisLayout.findViewById(R.id.gains_activity_axis_name);
            if (selectedAxis==0) {
                axisLabel.setText("ROLL");
            }
            else if (selectedAxis==1) {
                axisLabel.setText("PITCH");
            }
            else {
                axisLabel.setText("YAW");
            }
            XYPlot plot = (XYPlot) axisLayout.findViewById(R.id.gains_plot_fm1 + this.selectedFlightMode*2);
            this.data = (GraphDataSource)this.plotDataAxisArray.get(selectedAxis).get(flightMode);
            // Detaches the updater before it is cleared, so later gestures on this source no
            // longer write registers.
            this.data.removeObserver(plotUpdater);
            this.plotUpdater = null;
            plot.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            FrameLayout graphFrame = (FrameLayout) axisLayout.findViewById(R.id.gains_plot_frame_fm1 + this.selectedFlightMode*2);
            // Restoring the saved params undoes both the frame resize and the portrait margin
            // shift, because translateView changed the replacement params and not these.
            graphFrame.setLayoutParams(this.previousParams);
            this.graphHighlighted = false;
            axisLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            float density = this.getApplicationContext().getResources().getDisplayMetrics().density;
            int moveDown = (int)(60*density);
            FrameLayout valuesHolder = (FrameLayout) axisLayout.findViewById(R.id.gains_graph_button_select);
            // Each panel move uses the opposite sign of modifyValuesForGraph, so the top margins
            // return to their earlier values. This holds only if the orientation and density have
            // not changed in between.
            valuesHolder.setVisibility(View.GONE);
            FrameLayout tableHolder = (FrameLayout) axisLayout.findViewById(R.id.gains_values_table);
            Log.v(TAG, "hideValuesForGraph valuesHolder moveDown " + ((FrameLayout.LayoutParams) valuesHolder.getLayoutParams()).topMargin);
            Log.v(TAG, "hideValuesForGraph tableHolder moveDown " + ((FrameLayout.LayoutParams) tableHolder.getLayoutParams()).topMargin);
            Log.v(TAG, "hideValuesForGraph moveDown " + ((moveDown)));
            if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
                int moveDownVHolder = (int)(20*density);
                translateView(valuesHolder,moveDownVHolder,0);
                translateView(tableHolder,-moveDown*2,0);
            }
            else {
                translateView(valuesHolder,moveDown,0);
                translateView(tableHolder,-moveDown*2,0);
            }
            this.graphHighlighted = false;
            // refreshScreen runs after the flag is cleared, so it fills the three-mode table
            // again.
            refreshScreen(this.selectedAxis);
        }
    }

    /**
     * Click handler for a graph. It takes the flight mode from the clicked view's tag minus 200,
     * so a view tagged "201" selects flight mode 1.
     */
    public void graphSelected(View view){
        Log.v(TAG, "graphSelected");
        this.selectedFlightMode = Integer.parseInt((String)view.getTag())-200;
        this.buttonStates = 2;
        changeButtonSelection();
        this.modifyValuesForGraph(this.selectedFlightMode);
        // Runs after modifyValuesForGraph sets graphHighlighted, so the single-mode labels and
        // buttons get filled.
        refreshScreen(this.selectedAxis);
    }

    /**
     * Called for throttled drag events. It keeps the flag bit 0x80 of each gain, stores the new
     * value in the low seven bits (so 130 becomes 2), writes priority and pushes the struct to the
     * application.
     */
    void graphControlChanged(int rateValue,int headingValue, int priorityValue){
        registerStruct.regs.legacy.rateGain[selectedFlightMode][selectedAxis] &= 0x80;
        registerStruct.regs.legacy.rateGain[selectedFlightMode][selectedAxis] |= (rateValue&0x7F);
        if (this.currentModel.parameterVersion==254) {
            registerStruct.regs.autopilot.pidStability[selectedFlightMode][selectedAxis].ki &= 0x80;
            registerStruct.regs.autopilot.pidStability[selectedFlightMode][selectedAxis].ki |= (headingValue&0x7F);
        }
        else {
            registerStruct.regs.legacy.headingGain[selectedFlightMode][selectedAxis] &= 0x80;
            registerStruct.regs.legacy.headingGain[selectedFlightMode][selectedAxis] |= (headingValue&0x7F);
        }
        if (this.currentModel.parameterVersion == 254){
            // Version 254 stores priority inverted: a priority of 30 is stored as 70. Other
            // versions store the priority as given.
            registerStruct.regs.axis[selectedAxis].stickGain[selectedFlightMode] = (byte)(100-priorityValue);
        }
        else {
            registerStruct.regs.axis[selectedAxis].stickGain[selectedFlightMode] = (byte) priorityValue;
        }
        ((AS3XManager)getApplication()).synchronizeStructs(registerStruct);
        refreshScreen(this.selectedAxis);
        Log.i("TRAVEL", "touches changed");
    }
    /**
     * Writes the same fields in the same way as graphControlChanged, but for the end of a gesture.
     * The final values are always pushed, even when the last drag events were throttled away.
     */
    void graphControlFinal(int rateValue,int headingValue, int priorityValue){
        registerStruct.regs.legacy.rateGain[selectedFlightMode][selectedAxis] &= 0x80;
        registerStruct.regs.legacy.rateGain[selectedFlightMode][selectedAxis] |= (rateValue&0x7F);
        if (this.currentModel.parameterVersion==254) {
            registerStruct.regs.autopilot.pidStability[selectedFlightMode][selectedAxis].ki &= 0x80;
            registerStruct.regs.autopilot.pidStability[selectedFlightMode][selectedAxis].ki |= (headingValue&0x7F);
        }
        else {
            registerStruct.regs.legacy.headingGain[selectedFlightMode][selectedAxis] &= 0x80;
            registerStruct.regs.legacy.headingGain[selectedFlightMode][selectedAxis] |= (headingValue&0x7F);
        }
        if (this.currentModel.parameterVersion == 254){
            registerStruct.regs.axis[selectedAxis].stickGain[selectedFlightMode] = (byte)(100-priorityValue);
        }
        else {
            registerStruct.regs.axis[selectedAxis].stickGain[selectedFlightMode] = (byte) priorityValue;
        }
        ((AS3XManager)getApplication()).synchronizeStructs(registerStruct);
        refreshScreen(this.selectedAxis);
        Log.i("TRAVEL", "touches ended");
    }
    /**
     * Writes the values from the first touch into registerStruct and refreshes the labels, but
     * does not call synchronizeStructs. The change is sent by the next throttled drag or by the
     * gesture end.
     */
    void graphControlStartChangingValue(int rateValue,int headingValue, int priorityValue){
        registerStruct.regs.legacy.rateGain[selectedFlightMode][selectedAxis] &= 0x80;
        registerStruct.regs.legacy.rateGain[selectedFlightMode][selectedAxis] |= (rateValue&0x7F);
        if (this.currentModel.parameterVersion==254) {
            registerStruct.regs.autopilot.pidStability[selectedFlightMode][selectedAxis].ki &= 0x80;
            registerStruct.regs.autopilot.pidStability[selectedFlightMode][selectedAxis].ki |= (headingValue&0x7F);
        }
        else {
            registerStruct.regs.legacy.headingGain[selectedFlightMode][selectedAxis] &= 0x80;
            registerStruct.regs.legacy.headingGain[selectedFlightMode][selectedAxis] |= (headingValue&0x7F);
        }
        if (this.currentModel.parameterVersion == 254){
            registerStruct.regs.axis[selectedAxis].stickGain[selectedFlightMode] = (byte)(100-priorityValue);
        }
        else {
            registerStruct.regs.axis[selectedAxis].stickGain[selectedFlightMode] = (byte) priorityValue;
        }
        refreshScreen(this.selectedAxis);
        Log.i("TRAVEL", "touches Started");
    }

    /**
     * Fills the labels of one axis page from registerStruct. When a graph is highlighted it fills
     * the selected flight mode's labels and the abs/rel button colors; otherwise it fills the
     * three-row table.
     */
    private void refreshScreen(int axis) {
        Log.v(TAG, "refreshScreen");
        CustomViewPager myPager = (CustomViewPager) findViewById(R.id.gains_page_viewer);
        FrameLayout axisLayout = (FrameLayout) myPager.findViewWithTag(""+(axis+10000));
        if (this.graphHighlighted) {
            FrameLayout valuesHolder = (FrameLayout) axisLayout.findViewById(R.id.gains_graph_button_select);
            TextView rateLabel = (TextView)valuesHolder.findViewWithTag("100");
            rateLabel.setText("" + (registerStruct.regs.legacy.rateGain[this.selectedFlightMode][axis] & 0x7f));
            TextView headLabel = (TextView)valuesHolder.findViewWithTag("200");
            if (this.currentModel.parameterVersion==254) {
                headLabel.setText("" + (registerStruct.regs.autopilot.pidStability[this.selectedFlightMode][axis].ki & 0x7f));
            }
            else {
                headLabel.setText("" + (registerStruct.regs.legacy.headingGain[this.selectedFlightMode][axis] & 0x7f));
            }
            TextView priorityLabel = (TextView)valuesHolder.findViewWithTag("300");
            // The stick gain byte is sign-extended here. For version 254 the label shows it as
            // unsigned 0 to 255; otherwise it shows (100 minus stored) masked to a byte, so a
            // stored 30 appears as 70.
            int unsignedPriority = registerStruct.regs.axis[axis].stickGain[this.selectedFlightMode];
            if (this.currentModel.parameterVersion==254) {
                priorityLabel.setText("" + (unsignedPriority&0xff));
            }
            else {
                priorityLabel.setText("" + ((100-unsignedPriority)&0xff));
            }
            Button rateAbsButton = (Button)valuesHolder.findViewWithTag("1001");
            Button rateRelButton = (Button)valuesHolder.findViewWithTag("1002");
            Button headAbsButton = (Button)valuesHolder.findViewWithTag("1003");
            Button headRelButton = (Button)valuesHolder.findViewWithTag("1004");

            // Bit 0x80 of each gain chooses which button of the pair gets the highlight color.
            // When the bit is set, the first button (tag 1001 or 1003) is highlighted; when clear,
            // the second one is.
            if ((registerStruct.regs.legacy.rateGain[selectedFlightMode][selectedAxis] & 0x80) != 0) {
                rateAbsButton.setTextColor(Color.parseColor("#F47600"));
                rateRelButton.setTextColor(Color.GRAY);
            } else {
                rateRelButton.setTextColor(Color.parseColor("#F47600"));
                rateAbsButton.setTextColor(Color.GRAY);
            }
            if (this.currentModel.parameterVersion==254) {
                if ((registerStruct.regs.autopilot.pidStability[selectedFlightMode][selectedAxis].ki & 0x80) != 0) {
                    headAbsButton.setTextColor(Color.parseColor("#F47600"));
                    headRelButton.setTextColor(Color.GRAY);
                } else {
                    headRelButton.setTextColor(Color.parseColor("#F47600"));
                    headAbsButton.setTextColor(Color.GRAY);
                }
            }
            else {
                if ((registerStruct.regs.legacy.headingGain[selectedFlightMode][selectedAxis] & 0x80) != 0) {
                    headAbsButton.setTextColor(Color.parseColor("#F47600"));
                    headRelButton.setTextColor(Color.GRAY);
                } else {
                    headRelButton.setTextColor(Color.parseColor("#F47600"));
                    headAbsButton.setTextColor(Color.GRAY);
                }
            }
        }
        else {
            // Table labels are tagged 100, 200 and 300 plus the flight mode. The rate label for
            // flight mode 2 is therefore tagged "102".
            FrameLayout valuesHolder = (FrameLayout) axisLayout.findViewById(R.id.gains_values_table);
            for (int flightMode = 0; flightMode < 3; flightMode ++) {
                TextView rateLabel = (TextView)valuesHolder.findViewWithTag("" + (flightMode+100));
                rateLabel.setText((registerStruct.regs.legacy.rateGain[flightMode][axis] & 0x7f) + "%");
                TextView headLabel = (TextView)valuesHolder.findViewWithTag("" + (flightMode+200));
                if (this.currentModel.parameterVersion==254) {
                    headLabel.setText((registerStruct.regs.autopilot.pidStability[flightMode][axis].ki & 0x7f) + "%");
                }
                else {
                    headLabel.setText((registerStruct.regs.legacy.headingGain[flightMode][axis] & 0x7f) + "%");
                }
                TextView priorityLabel = (TextView)valuesHolder.findViewWithTag("" + (flightMode+300));
                int unsignedPriority = registerStruct.regs.axis[axis].stickGain[flightMode];
                if (this.currentModel.parameterVersion==254) {
                    priorityLabel.setText(""+(unsignedPriority&0xff));
                }
                else {
                    priorityLabel.setText(""+ ((100-unsignedPriority)&0xff));
                }
            }
        }
    }

    /**
     * Toggles the flag bit 0x80 of the rate or heading gain for the selected axis and flight mode,
     * then pushes the struct. The button's tag minus 1000 chooses the pair: 1 and 2 for rate, 3
     * and 4 for heading.
     */
    public void valuesButtonClicked(View v){
        if (this.graphHighlighted) {
            // The paired button is looked up among the parent's descendants, so both buttons of a
            // pair must sit under the same parent view.
            View mainAxisView = (View) v.getParent();
            int selectedFunction = Integer.parseInt(v.getTag().toString())-1000;
            if (selectedFunction==1 || selectedFunction==2) {
                Button leftButton = (Button)mainAxisView.findViewWithTag("1001");
                Button rightButton = (Button)mainAxisView.findViewWithTag("1002");
                if (v.equals(leftButton)) {
                    // Sets bit 0x80 and keeps the seven-bit gain value.
                    registerStruct.regs.legacy.rateGain[selectedFlightMode][selectedAxis] |=0xffffff80;
                    leftButton.setTextColor(Color.parseColor("#F47600"));
                    rightButton.setTextColor(Color.GRAY);
                } else {
                    // Clearing with 0x7F keeps only the gain value, so a byte holding flag plus 45
                    // becomes 45.
                    registerStruct.regs.legacy.rateGain[selectedFlightMode][selectedAxis] &=0x7F;
                    rightButton.setTextColor(Color.parseColor("#F47600"));
                    leftButton.setTextColor(Color.GRAY);
                }
                ((AS3XManager)getApplication()).synchronizeStructs(registerStruct);
            }
            else if (selectedFunction== 3 || selectedFunction==4) {
                Button leftButton = (Button)mainAxisView.findViewWithTag("1003");
                Button rightButton = (Button)mainAxisView.findViewWithTag("1004");
                if (v.equals(leftButton)) {
                    if (this.currentModel.parameterVersion==254) {
                        registerStruct.regs.autopilot.pidStability[selectedFlightMode][selectedAxis].ki |=0xffffff80;
                        leftButton.setTextColor(Color.parseColor("#F47600"));
                        rightButton.setTextColor(Color.GRAY);
                    }
                    else {
                        registerStruct.regs.legacy.headingGain[selectedFlightMode][selectedAxis] |=0xffffff80;
                        leftButton.setTextColor(Color.parseColor("#F47600"));
                        rightButton.setTextColor(Color.GRAY);
                    }
                } else {
                    if (this.currentModel.parameterVersion==254) {
                        registerStruct.regs.autopilot.pidStability[selectedFlightMode][selectedAxis].ki &=0x7F;
                        rightButton.setTextColor(Color.parseColor("#F47600"));
                        leftButton.setTextColor(Color.GRAY);
                    }
                    else {
                        registerStruct.regs.legacy.headingGain[selectedFlightMode][selectedAxis] &=0x7F;
                        rightButton.setTextColor(Color.parseColor("#F47600"));
                        leftButton.setTextColor(Color.GRAY);
                    }
                }
                ((AS3XManager)getApplication()).synchronizeStructs(registerStruct);
            }
        }
    }

    void changeButtonSelection(){
        CustomViewPager myPager = (CustomViewPager) findViewById(R.id.gains_page_viewer);
        FrameLayout layout = (FrameLayout) myPager.findViewWithTag("" + (selectedAxis + 10000));
    }

    /**
     * Only while a graph is highlighted: from state 2 it goes to 1, from 0 it goes to 2, and state
     * 1 stays as it is. rightButton mirrors this toward state 0.
     */
    public void leftButton(View clickedView){
        if (this.graphHighlighted) {
            if (this.buttonStates==2) {
                this.buttonStates = 1;
            }
            else if (this.buttonStates== 0){
                this.buttonStates = 2;
            }
            changeButtonSelection();
        }
    }

    public void rightButton(View clickedView){
        if (this.graphHighlighted) {
            if (this.buttonStates==2) {
                this.buttonStates = 0;
            }
            else if (this.buttonStates== 1){
                this.buttonStates = 2;
            }
            changeButtonSelection();
        }
    }

    /**
     * Serves three pages that all inflate the same axis layout. Each page is tagged 10000 plus its
     * position, and its graphs are built when it is created and cleared when it is destroyed.
     */
    private class MyPagerAdapter extends PagerAdapter {
        private boolean enabled;
        @Override
        public int getCount() {
            return 3 ;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            // Uses the View-based form of PagerAdapter's callbacks, so the container is cast
            // straight to CustomViewPager.
            LayoutInflater inflater = (LayoutInflater) collection.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.layout.gains_individual_axis;
                    break;
                case 1:
                    resId = R.layout.gains_individual_axis;
                    break;
                case 2:
                    resId = R.layout.gains_individual_axis;
                    break;
            }
            View view = inflater.inflate(resId, null);
            // This tag is how createGraphs, refreshScreen and the editor methods find the page for
            // an axis.
            view.setTag(""+(position+10000));
            ((CustomViewPager) collection).addView(view, position);
            // The view is added to the pager before createGraphs runs, so refreshScreen can
            // already find it with findViewWithTag.
            GainsPriorityActivity.this.createGraphs(position,view);
            return view;
        }

        @Override
        public void destroyItem(View collection, int position, Object o) {
            // Graphs are cleared before the view is removed, which also empties the axis's data
            // source list so the page is rebuilt when it returns.
            GainsPriorityActivity.this.removeGraphOnAxis(position,(View) o);
            ((CustomViewPager) collection).removeView((View) o);
        }

        @Override
        public void finishUpdate(View arg0) {
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are returned as their own keys, so a page object matches only the view that
            // was added for it.
            return arg0 == ((View) arg1);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {
        }

        @Override
        public Parcelable saveState() {
            // No state is saved, so pages are rebuilt from registerStruct after a restore.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object){
            // The shown page becomes the selected axis.
            if (position != GainsPriorityActivity.this.selectedAxis) {
                GainsPriorityActivity.this.selectedAxis = position;
                Log.i("EXPO SCREEN", "selected axis = " + GainsPriorityActivity.this.selectedAxis);
            }
        }

    }

    /**
     * Observer of the highlighted plot's GraphDataSource. It turns each gesture notification into
     * one of the three graphControl calls and redraws the plot.
     */
    private class MyPlotUpdater implements Observer {
        Plot plot;
        public MyPlotUpdater(Plot plot,GainsPriorityActivity gainsPriorityActivity) {
            this.plot = plot;
        }

        @Override
        public void update(Observable o, Object arg) {
            // The notification argument must be a Number array of gesture state, rate, heading and
            // priority, in that order.
            Number[] data = (Number[])arg;
            int gestureState = data[0].intValue();
            int rateValue =data[1].intValue();
            int headingValue =data[2].intValue();
            int priorityValue =data[3].intValue();
            switch (gestureState) {
                case GraphDataSource.GESTURE_FIRST_TOUCH: //Started
                    GainsPriorityActivity.this.timer = 0;
                    GainsPriorityActivity.this.graphControlStartChangingValue(rateValue,headingValue,priorityValue);
                    break;
                case GraphDataSource.GESTURE_DRAG: //Changed
                    // Post-increment compares the old count. After a reset the counts 0 to 9 are
                    // skipped and the eleventh drag is applied, so one drag in eleven gets
                    // synchronized.
                    if (GainsPriorityActivity.this.timer++ >=10 ) {
                        GainsPriorityActivity.this.timer = 0;
                        GainsPriorityActivity.this.graphControlChanged(rateValue,headingValue,priorityValue);
                    }
                    break;
                case GraphDataSource.GESTURE_END://Ended
                    GainsPriorityActivity.this.timer = 0;
                    GainsPriorityActivity.this.graphControlFinal(rateValue,headingValue,priorityValue);
                    break;
                default:
                    break;
            }
            // Redraws on every notification, including skipped drags and unknown states, so the
            // curve keeps up with the finger.
            plot.redraw();

        }
    }

    /**
     * Opens the gains tutorial screen on top of this one.
     */
    public void showTutorialView(View v){
        Intent intent = new Intent(this, TutorialGains.class);
        startActivity(intent);
    }


    /**
     * Moves a view inside a FrameLayout by lowering its top margin by down and raising its left
     * margin by left, then animates over 300 ms from the old spot. A negative down moves the view
     * lower.
     */
    public void translateView(View theView,int down, int left) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)theView.getLayoutParams();
        // The params object is changed in place and set again. With topMargin 100 and down 120,
        // the margin becomes -20.
        params.topMargin -= down;
        params.leftMargin += left;
        Log.v(TAG, "translateView moveDown " + params.topMargin);
        theView.setLayoutParams(params);
        // The view now starts down pixels below its new layout position, which is where it was
        // before, and slides to 0. The fillAfter setting holds the final frame once the animation
        // ends.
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
}
