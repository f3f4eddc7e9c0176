/*
 * Lets the user view and edit the negative and positive dual-rate percentages of three axes (ROLL,
 * PITCH, YAW), with three plots per axis, one for each flight mode. A three-page pager shows one
 * page per axis, and each page gets three plots plus a table of "neg/pos" values. Tapping a plot
 * (graphSelected) enlarges it and subscribes MyPlotUpdater to that plot's GraphDataSource. Touch
 * gestures on the plot then flow back as rates into the working registerStruct, which is pushed to
 * the application through synchronizeStructs. Tapping the page background (hideValuesForGraph)
 * undoes all of this. The fields selectedAxis, selectedFlightMode, graphHighlighted, data and
 * plotUpdater are shared across these steps, so a plot must be selected before any gesture reaches
 * the graphControl methods.
 */
package org.brinodex.programmer.activities;

import android.annotation.SuppressLint;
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
import org.brinodex.programmer.tutorials.TutorialDualRate;

@SuppressWarnings("rawtypes")
public class DualRateActivity extends AppCompatActivity {

	private final String TAG = DualRateActivity.class.getSimpleName();
	private ArrayList<XYPlot> plotArray;
	/**
	 * Outer index is the axis (0..2) and inner index is the flight mode (0..2), so
	 * get(axis).get(mode) is the data source behind the plot for that pair; createGraphs fills an
	 * inner list and removeGraphOnAxis empties it.
	 */
	private ArrayList<ArrayList> plotDataAxisArray;
	private MyPlotUpdater plotUpdater;
	private Structs registerStruct;
	/**
	 * selectedAxis follows the pager's primary page; selectedFlightMode is set from a tapped
	 * plot's tag and indexes both the register arrays and the plot ids.
	 */
	private int selectedFlightMode, selectedAxis;
	/**
	 * Which side of the curve a drag edits, as documented above changeButtonSelection;
	 * graphSelected resets it to 2 (both).
	 */
	int buttonStates;
	/**
	 * The data source of the plot currently being edited; the touch listener installed in
	 * modifyValuesForGraph reads this field when each event arrives.
	 */
	private GraphDataSource data;
	/**
	 * True while one plot is enlarged; refreshScreen uses it to choose between the left/right
	 * labels and the values table, and the side buttons ignore clicks while it is false.
	 */
	private boolean graphHighlighted = false;
	/**
	 * Layout params of the plot frame before enlarging, restored by hideValuesForGraph.
	 */
	private FrameLayout.LayoutParams previousParams;
	/**
	 * Counts drag events since the last push to the receiver, so that drags are throttled.
	 */
	private int timer;

	private Handler handler;
	public ProgressDialog progressDialog;

	/**
	 * Model taken from the application's model cache; it supplies the register bytes and
	 * parameterVersion, and it is saved in onDestroy.
	 */
	private Model currentModel;

	/**
	 * Builds the working register struct from the current model, attaches the three-page adapter,
	 * and prepares one empty data-source list per axis so that createGraphs can fill each list the
	 * first time its page is created.
	 */
	@SuppressLint({"NewApi", "NewApi", "NewApi", "NewApi"})
	@SuppressWarnings({"unchecked", "unchecked"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().hide();
		}
		setContentView(R.layout.activity_dual_rate);
		registerStruct = null;
		currentModel = ((AS3XManager) getApplication()).modelCache.getCurrentModel();
		// Built from the model's register and identity bytes; every edit on this screen writes to
		// this struct, which is later handed to synchronizeStructs.
		registerStruct = new Structs(currentModel.registerStruct.regs.getAsByte(), currentModel.registerStruct.identity.getAsByte());
		MyPagerAdapter adapter = new MyPagerAdapter();
		CustomViewPager myPager = (CustomViewPager) findViewById(R.id.dualrate_page_viewer);
		myPager.setTag("5000");
		myPager.setAdapter(adapter);
		myPager.setCurrentItem(0);
		plotArray = new ArrayList<XYPlot>();
		// Starts outside the 0..2 range that graphSelected assigns, so no flight mode is selected
		// until a plot is tapped.
		selectedFlightMode = 255;
		selectedAxis = 0;
		plotDataAxisArray = new ArrayList<ArrayList>();
		// All three lists start empty, so inserting each one at index 0 still yields one list per
		// axis index.
		for (int i = 0; i < 3; i++) {
			ArrayList<GraphDataSource> plotDataSourceArray = new ArrayList<GraphDataSource>();
			this.plotDataAxisArray.add(0, plotDataSourceArray);
		}
	}

	/**
	 * Tears down plot state, dismisses any open dialog, and saves the model; when the receiver is
	 * connected, it then tells the link that graph mode is off.
	 */
	@Override
	protected void onDestroy() {
		plotArray.clear();
		plotDataAxisArray.clear();
		plotUpdater = null;
		data = null;
		previousParams = null;
		if (progressDialog != null) progressDialog.dismiss();
		((AS3XManager) getApplication()).modelCache.saveModel();
		super.onDestroy();

		if (((AS3XManager) getApplication()).messageGenerator.receiverIsConnected) {
			((AS3XManager) getApplication()).messageGenerator.communicationLink.isGraph(false);
		}
	}

	/**
	 * Attaches the shared sync button and registers a new handler for the connecting-dialog
	 * messages; onPause undoes both, so every resume/pause pair stays balanced.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Utils.setOrientation(this);
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.dualrate_main_frame);
        // The same button object is reused by the application, so it must be removed in onPause;
        // adding a view that still has a parent makes Android's ViewGroup.addView throw.
        mainFrame.addView(((AS3XManager) getApplication()).getSyncButton());

		if (((AS3XManager) getApplication()).messageGenerator.receiverIsConnected) {
			((AS3XManager) getApplication()).messageGenerator.communicationLink.isGraph(true);
		}

		// 6 = synchronize start, 7 = synchronize progress, 8 = synchronize finished
		handler = new Handler() {
			// Drives the "Reading Receiver" dialog: a show message replaces any dialog already
			// open, each update message advances the progress by one, and a hide message dismisses
			// the dialog if it is showing.
			public void handleMessage(Message msg) {
				if (msg.what == AS3XManager.SHOW_CONNECTING_DIALOG) {
					Toast.makeText(getApplicationContext(), "Receiver Out of Sync", Toast.LENGTH_SHORT).show();
					if (progressDialog != null) progressDialog.dismiss();
					progressDialog = ProgressDialog.show(DualRateActivity.this, "", "Reading Receiver");
					// Eight update messages fill the bar; for example, after 3 updates
					// getProgress() returns 3.
					progressDialog.setMax(8);
					progressDialog.setProgress(0);
				} else if (msg.what == AS3XManager.UPDATE_CONNECTING_DIALOG) {
					progressDialog.setProgress((progressDialog.getProgress() + 1));
				} else if (msg.what == AS3XManager.HIDE_CONNECTING_DIALOG) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
				super.handleMessage(msg);
			}
		};

		Log.v(TAG, "addHandler from " + TAG);
		((AS3XManager) getApplication()).addHandler(handler);
	}

	/**
	 * Reverses onResume by removing the sync button and the handler, and also saves the models and
	 * asks the application to send its save-flash command each time the screen is left.
	 */
	@Override
	public void onPause() {
		super.onPause();
        FrameLayout mainFrame = (FrameLayout) findViewById(R.id.dualrate_main_frame);
        mainFrame.removeView(((AS3XManager) getApplication()).getSyncButton());
		((AS3XManager) getApplication()).saveModels();
		Log.v(TAG,"removeHandler from "+TAG);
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
	 * Supplies three axis pages that share one layout; each page is tagged "10000"+position so
	 * that other methods can find it with findViewWithTag.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View container, int position, Object object) {
			// Clearing the plots and the axis's data-source list here lets createGraphs rebuild
			// them when the pager instantiates the page again.
			removeGraphOnAxis(position, (View) object);
			((CustomViewPager) container).removeView((View) object);
			Log.v(TAG, "destroyItem");
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return 3;
		}

		/**
		 * Inflates the axis layout, tags it (position 2 gets "10002", the tag createGraphs parses
		 * back to axis 2), adds it to the pager and builds its graphs.
		 */
		@Override
		public Object instantiateItem(View collection, int position) { // crea la nueva pagina
			LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int resId = 0;

			switch (position) {
			case 0:
				resId = R.layout.dualrate_individual_axis;
				break;
			case 1:
				resId = R.layout.dualrate_individual_axis;
				break;
			case 2:
				resId = R.layout.dualrate_individual_axis;
				break;
			}

			View view = inflater.inflate(resId, null);
			view.setTag("" + (10000 + position));
			((CustomViewPager) collection).addView(view, position);
			createGraphs(position, view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		/**
		 * The pager calls this for the visible page, so selectedAxis tracks whichever axis page
		 * the user has swiped to.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			if (position != selectedAxis) {
				selectedAxis = position;
				Log.i("EXPO SCREEN", "selected axis = " + selectedAxis);
			}
		}
	}

	/**
	 * Receives notifications from the selected plot's GraphDataSource and routes each gesture to
	 * the matching graphControl method, then redraws the plot.
	 */
	private class MyPlotUpdater implements Observer {
		Plot plot;

		public MyPlotUpdater(Plot plot, DualRateActivity dualRateActivity) {
			this.plot = plot;
		}

		@Override
		public void update(Observable o, Object arg) {
			// The payload layout is [gesture, negative value, positive value]. The two values are
			// passed on as negRate and posRate.
			Number[] values = (Number[]) arg; // gesture state followed by the two graph values
			int gesture = values[0].intValue();
			int negRate = values[1].intValue();
			int posRate = values[2].intValue();
			switch (gesture) {
			case GraphDataSource.GESTURE_FIRST_TOUCH:
				Log.v(TAG, "GESTURE_FIRST_TOUCH");
				graphControlStartChangingValue(negRate, posRate);
				timer = 0;
				break;

			case GraphDataSource.GESTURE_DRAG:
				Log.v(TAG, "GESTURE_DRAG");
				timer++;

				// Drag updates reach the receiver only every eleventh event: events 1 to 10 just
				// count, and the 11th resets the timer and calls graphControlChanged. A break here
				// leaves only the switch, so plot.redraw still runs for every drag.
				if (timer <= 10 ) {
					break;
				}
				timer = 0;
				graphControlChanged(negRate, posRate);
				break;
			case GraphDataSource.GESTURE_END:
				Log.v(TAG, "GESTURE_END");
				timer = 0;
				graphControlFinal(negRate, posRate);
				break;
			}
			plot.redraw(); // invalidates the view forcing androisdplot to execute onDraw()
		}
	}

	/**
	 * Names the page from its tag and, if the axis has no data sources yet, builds one plot per
	 * flight mode seeded with that mode's register values; it always ends by refreshing the values
	 * table.
	 */
	@SuppressWarnings("unchecked")
	private void createGraphs(int forAxis, View view) {
		FrameLayout axisLayout = (FrameLayout) view;
		TextView axisLabel = (TextView) view.findViewById(R.id.dualrate_activity_axis_name);
		int axis = Integer.parseInt((String) axisLayout.getTag()) - 10000;
		if (axis == 0) {
			axisLabel.setText("ROLL");
		} else if (axis == 1) {
			axisLabel.setText("PITCH");
		} else {
			axisLabel.setText("YAW");
		}

		// A non-empty list means the plots were already built and not cleared, so setup is skipped
		// and only the screen is refreshed.
		if (this.plotDataAxisArray.get(forAxis).size() == 0) {
			ArrayList<GraphDataSource> plotDataSourceArray = plotDataAxisArray.get(forAxis);
			for (int i = 0; i < 3; i++) {
				// The three plot ids are reached by adding 0, 2 and 4 to the first plot's id, and
				// the three frame ids in modifyValuesForGraph are reached the same way.
				XYPlot plot = (XYPlot) axisLayout.findViewById((R.id.dualrate_activity_0_plot + i * 2));
				// Tag encodes axis*100 + mode; for example, axis 2, mode 1 gives "201".
				plot.setTag("" + (forAxis * 100 + i));
				// negative and positive dual rate of this flight mode
				float[] dualRateValues = new float[3];

				// Register bytes are unsigned rates; for example, a stored byte of -56 becomes
				// 200.
				dualRateValues[0] = registerStruct.regs.axis[forAxis].dualRateNeg[i] & 0xFF;
				dualRateValues[1] = registerStruct.regs.axis[forAxis].dualRatePos[i] & 0xFF;
				dualRateValues[2] = 0;
				GraphDataSource data = new GraphDataSource(GraphDataSource.GRAPH_DR, dualRateValues, false, (String) plot.getTag());
				data.receiverType = currentModel.parameterVersion;
				GraphDinamicValues series1 = new GraphDinamicValues(
						data, 0, "Sine 1");

				// When parameterVersion is 254, the vertical range is fixed at ±100; otherwise it
				// is ±125. The horizontal range is always ±100.
				if (currentModel.parameterVersion == 254) {
					plot.setRangeBoundaries(-100, 100, BoundaryMode.FIXED);
				} else {
					plot.setRangeBoundaries(-125, 125, BoundaryMode.FIXED);
				}

				plot.setDomainBoundaries(-100, 100, BoundaryMode.FIXED);

				// create formatters to use for drawing a series using LineAndPointRenderer
				// and configure them from xml:

				LineAndPointFormatter series1Format = new LineAndPointFormatter();
				series1Format.setPointLabelFormatter(new PointLabelFormatter());
				series1Format.configure(getApplicationContext(), R.xml.line_point_formatter_with_plf1);
				plot.addSeries(series1, series1Format);

				LineAndPointFormatter series2Format = new LineAndPointFormatter();
				series2Format.setPointLabelFormatter(new PointLabelFormatter());
				series2Format.configure(getApplicationContext(), R.xml.line_point_formatter_with_plf2);

				plot.setTicksPerRangeLabel(4);
				plot.setTicksPerDomainLabel(4);

				// Colores *******************************************************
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

				// configure our various Paints by directly referencing their
				// corresponding paint objects:
				plot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.TRANSPARENT);
				plot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.TRANSPARENT);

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
				// Added in loop order, so list index i is flight mode i, which the get(flightMode)
				// lookups depend on.
				plotDataSourceArray.add(data);
			}
		}
		refreshScreen(forAxis);
		return;
	}



	/**
	 * Empties every plot on the page and the axis's data list, which forces createGraphs to
	 * rebuild both.
	 */
	private void removeGraphOnAxis(int axis, View view) {
		FrameLayout axisLayout = (FrameLayout) view;

		XYPlot plot;
		ArrayList<GraphDataSource> plotDataSourceArray = plotDataAxisArray.get(axis);

		for (int i = 0; i < 3; i++) {
			plot = (XYPlot) axisLayout.findViewById((R.id.dualrate_activity_0_plot + i * 2));
			plot.clear();
		}
		plotDataSourceArray.clear();
	}

	/**
	 * Enlarges the chosen plot, subscribes the updater to its data source, slides the values
	 * holder, and arms the page background to close the view when touched.
	 */
	private void modifyValuesForGraph( int flightMode) {
		CustomViewPager myPager = (CustomViewPager) findViewById(R.id.dualrate_page_viewer);
		// Paging is disabled so that drags on the enlarged plot do not swipe to another axis.
		myPager.setPagingEnabled(false);
		FrameLayout axisLayout = (FrameLayout) myPager.findViewWithTag("" + (10000 + selectedAxis));
		TextView axisLabel = (TextView) axisLayout.findViewById(R.id.dualrate_activity_axis_name);
		if (selectedAxis == 0) {
			// Flight modes are shown 1-based; mode 0 appears as "FM 1".
			axisLabel.setText("ROLL  FM " + (flightMode + 1));
		} else if (selectedAxis == 1) {
			axisLabel.setText("PITCH  FM " + (flightMode + 1));
		} else {
			axisLabel.setText("YAW  FM " + (flightMode + 1));
		}
		XYPlot plot = (XYPlot) axisLayout.findViewById((R.id.dualrate_activity_0_plot + flightMode * 2));
		plotUpdater = new MyPlotUpdater(plot, this);
		data = (GraphDataSource) this.plotDataAxisArray.get(selectedAxis).get(flightMode);
		data.addObserver(plotUpdater);

		// From here on, every touch on the plot goes to the data source that the field data holds,
		// and the data source reports back to plotUpdater.
		plot.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				data.touchEvent(view, event);
				return true;
			}
		});

		FrameLayout graphFrame = (FrameLayout) axisLayout.findViewById((R.id.dualrate_activity_0_plot_frame + flightMode * 2));
		// Save the original params once, and also save it as a member variable, so you can manipulate it in different on click methods:
		previousParams = (android.widget.FrameLayout.LayoutParams) graphFrame.getLayoutParams();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		graphFrame.bringToFront();
		// The density keeps its fraction. For example, at 1.5 the enlarged frame is 502 px.
		float pixelDensity = dm.density;

		// Landscape gives a 335 dp wide, full-height frame on the left; portrait gives a centred
		// 335 dp square.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams((int) (pixelDensity * 335), FrameLayout.LayoutParams.FILL_PARENT,
					Gravity.LEFT);
			graphFrame.setLayoutParams(newParams);
		} else {
			FrameLayout.LayoutParams newParams = new FrameLayout.LayoutParams((int) (pixelDensity * 335), (int) (pixelDensity * 335), Gravity.CENTER);
			graphFrame.setLayoutParams(newParams);
		}

		final float scale = getApplicationContext().getResources().getDisplayMetrics().density;
		int move = (int) (60 * scale);

		FrameLayout valuesHolder = (FrameLayout) axisLayout.findViewById(R.id.dualrate_graph_button_select);

		// A negative argument raises topMargin by move; for example, at density 2 move is 120, so
		// the holder drops 120 px.
		translateView(valuesHolder, -move, 0);

		graphHighlighted = true;

		// Any touch on the page outside the consumed plot touches closes the enlarged view.
		axisLayout.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideValuesForGraph(selectedFlightMode, selectedAxis);
				return true;
			}
		});
	}

	/*
	 * Return graph to original size and display register values
	 */
	private void hideValuesForGraph(int flightMode, int axis) {
		// A no-op unless a plot is enlarged, so repeated background touches do nothing after the
		// first.
		if (graphHighlighted) {
			CustomViewPager myPager = (CustomViewPager) findViewById(R.id.dualrate_page_viewer);
			myPager.setPagingEnabled(true);
			FrameLayout axisLayout = (FrameLayout) myPager.findViewWithTag("" + (10000 + selectedAxis));
			TextView axisLabel = (TextView) axisLayout.findViewById(R.id.dualrate_activity_axis_name);
			if (selectedAxis == 0) {
				axisLabel.setText("ROLL");
			} else if (selectedAxis == 1) {
				axisLabel.setText("PITCH");
			} else {
				axisLabel.setText("YAW");
			}
			XYPlot plot = (XYPlot) axisLayout.findViewById((R.id.dualrate_activity_0_plot + selectedFlightMode * 2));
			data = (GraphDataSource) this.plotDataAxisArray.get(selectedAxis).get(flightMode);
			// Detaching the updater stops gesture notifications from writing to the registers once
			// the plot returns to normal size.
			data.removeObserver(plotUpdater);
			plotUpdater = null;
			// A listener that returns false no longer consumes touches, so the small plot again
			// lets taps through.
			plot.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					return false;
				}
			});
			FrameLayout graphFrame = (FrameLayout) axisLayout
					.findViewById((R.id.dualrate_activity_0_plot_frame + selectedFlightMode * 2));
			// Restores the size saved in the most recent modifyValuesForGraph call.
			graphFrame.setLayoutParams(previousParams);
			graphHighlighted = false;
			axisLayout.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});

			final float scale = getApplicationContext().getResources().getDisplayMetrics().density;
			int move = (int) (60 * scale);
			FrameLayout valuesHolder = (FrameLayout) axisLayout.findViewById(R.id.dualrate_graph_button_select);
			// Moves the holder back up by the same 60 dp that modifyValuesForGraph moved it down.
			translateView(valuesHolder, move, 0);
			graphHighlighted = false;
			refreshScreen(selectedAxis);
		}
	}

	// ** Listeners for ActivityScreens
	public void graphSelected(View view) {
		// Plot tags on this path start at 200; for example, "201" selects flight mode 1. The
		// button state is set before modifyValuesForGraph so that moveZone is already set to both
		// sides.
		selectedFlightMode = Integer.parseInt((String) view.getTag()) - 200;
		buttonStates = 2;
		changeButtonSelection();
		modifyValuesForGraph(selectedFlightMode);
		refreshScreen(selectedAxis);
	}

	// ** GRAPHICS ****************************************************************************************************************************

	void graphControlChanged(int negRate, int posRate) {
		// The (byte) cast keeps the low eight bits, so 200 is stored as -56 and reads back as 200
		// through & 0xFF. The struct is then synchronized.
		registerStruct.regs.axis[selectedAxis].dualRatePos[selectedFlightMode] = (byte) posRate;
		registerStruct.regs.axis[selectedAxis].dualRateNeg[selectedFlightMode] = (byte) negRate;
		((AS3XManager) getApplication()).synchronizeStructs(registerStruct);

		refreshScreen(selectedAxis);
		Log.i("TRAVEL", "touches changed");
	}

	/**
	 * Same write as during a drag, but it runs on every gesture end, so the last value is always
	 * synchronized even if it fell between throttled drags.
	 */
	void graphControlFinal(int negRate, int posRate) {
		registerStruct.regs.axis[selectedAxis].dualRatePos[selectedFlightMode] = (byte) posRate;
		registerStruct.regs.axis[selectedAxis].dualRateNeg[selectedFlightMode] = (byte) negRate;
		((AS3XManager) getApplication()).synchronizeStructs(registerStruct);
		refreshScreen(selectedAxis);
		Log.i("TRAVEL", "touches ended");
	}
	
	/**
	 * Records the rates at first touch without synchronizing; synchronization waits for the
	 * throttled drag or the gesture end.
	 */
	void graphControlStartChangingValue(int negRate, int posRate) {
		registerStruct.regs.axis[selectedAxis].dualRatePos[selectedFlightMode] = (byte) posRate;
		registerStruct.regs.axis[selectedAxis].dualRateNeg[selectedFlightMode] = (byte) negRate;
		refreshScreen(selectedAxis);
		Log.i("TRAVEL", "touches Started");
	}

	/**
	 * With a plot enlarged, shows the selected mode's rates as "pos%" on the right and "neg%" on
	 * the left; otherwise it fills the three table cells tagged "100" to "102" with "neg/pos" for
	 * each flight mode.
	 */
	private void refreshScreen(int axis) {
		CustomViewPager myPager = (CustomViewPager) findViewById(R.id.dualrate_page_viewer);
		FrameLayout axisLayout = (FrameLayout) myPager.findViewWithTag("" + (10000 + axis));
		if (this.graphHighlighted) {
			TextView rightLabel = (TextView) axisLayout.findViewById(R.id.dualrate_activity_right_label);
			TextView leftLabel = (TextView) axisLayout.findViewById(R.id.dualrate_activity_left_label);
			rightLabel.setText((registerStruct.regs.axis[axis].dualRatePos[selectedFlightMode] & 0xFF) + "%");
			leftLabel.setText((registerStruct.regs.axis[axis].dualRateNeg[selectedFlightMode] & 0xFF) + "%");
		} else {
			FrameLayout valuesHolder = (FrameLayout) axisLayout.findViewById(R.id.dualrate_values_table);
			TextView valueLabel;
			for (int i = 0; i < 3; i++) {
				valueLabel = (TextView) valuesHolder.findViewWithTag("" + (100 + i));
				valueLabel.setText((registerStruct.regs.axis[axis].dualRateNeg[i] & 0xFF) + "/" + (registerStruct.regs.axis[axis].dualRatePos[i] & 0xFF));
			}
		}
	}

	// *******************************************************************************************************
	// Dual Buttons
	// *******************************************************************************************************

	/*
	 * buttonStates: 0 = right (positive) value, 1 = left (negative) value, 2 = both values
	 */
	void changeButtonSelection ()
	{
		// Greys both buttons, then colours orange each side that buttonStates selects, and sets
		// the data source's moveZone to match.
		CustomViewPager myPager = (CustomViewPager) findViewById(R.id.dualrate_page_viewer);
		FrameLayout axisLayout = (FrameLayout) myPager.findViewWithTag("" + (10000 + selectedAxis));
		Button rightButton = (Button)  axisLayout.findViewById(R.id.dualrate_activity_right_button);
		Button leftButton = (Button)  axisLayout.findViewById(R.id.dualrate_activity_left_button);
		leftButton.setTextColor(Color.DKGRAY);
		rightButton.setTextColor(Color.DKGRAY);
		// Looked up from the selected axis and flight mode, so it requires that graphSelected has
		// set selectedFlightMode.
		data = (GraphDataSource) this.plotDataAxisArray.get(selectedAxis).get(selectedFlightMode);
		if (buttonStates == 2) {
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

	/**
	 * With both sides selected, this narrows the selection to the left side; with only the right
	 * side selected, it widens it back to both. With only the left side selected, nothing changes.
	 */
	public void leftButton(View clickedView) {
		if(graphHighlighted)
		{
			if (buttonStates == 2) {
				buttonStates = 1;
			} else if (buttonStates == 0) {
				buttonStates = 2;
			}
			changeButtonSelection();
		}
	}

	/**
	 * Mirrors leftButton: both sides becomes right only, and left only becomes both.
	 */
	public void rightButton(View clickedView)  {
		if(graphHighlighted)
		{
			if (buttonStates == 2) {
				buttonStates = 0;
			} else if (buttonStates == 1) {
				buttonStates = 2;
			}
			changeButtonSelection();
		}
	}

	public void showTutorialView(View v)
	{
		Intent intent = new Intent(this, TutorialDualRate.class);
		startActivity(intent);
	}

	/**
	 * Shifts the view's layout position by changing topMargin, then animates it from its old spot
	 * to its new one over 300 ms.
	 */
	public void translateView(View theView, int moveYscreen, int moveXscreen){
		FrameLayout.LayoutParams params  = (FrameLayout.LayoutParams) theView.getLayoutParams();
		params.topMargin = params.topMargin - moveYscreen;
		// update view
		theView.setLayoutParams(params);

		// Starts offset by moveYscreen and ends at 0, which cancels the margin change at the first
		// frame; for example, with -120 the view starts drawn 120 px up, where it was before, and
		// slides down.
		TranslateAnimation anim = new TranslateAnimation( 0, 0, moveYscreen,0);
		anim.setDuration(300);
		anim.setRepeatCount(0);
		anim.setFillAfter(true);

		anim.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation arg0) {
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationStart(Animation arg0) {
			}
		});
		theView.startAnimation(anim);
	}

}
