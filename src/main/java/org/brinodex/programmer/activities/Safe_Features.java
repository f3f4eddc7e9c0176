/*
 * Lets the user switch four safety features on or off per axis for each of three flight modes;
 * each feature is a bit in the feature byte of an attitude entry of the current model's register
 * structure. A three-page pager inflates one page per mode with a roll list and a pitch list.
 * setStatus decodes each byte into a boolean array that backs the list for that axis. Clicking a
 * row toggles its tick and updates that array, recovers flight mode and axis from the view tree,
 * sets or clears the matching bits, and passes the structure to the application's
 * synchronizeStructs.
 */
package org.brinodex.programmer.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.CustomViewPager;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.Model;

public class Safe_Features extends AppCompatActivity {

    public static String TAG = "AS3X";

    Model currentModel;
    public int currFM;
    /**
     * Row labels, in the index order that setStatus and the click handler map to feature bits;
     * every FeaturesList shares this array.
     */
    String[] safeFeatures = {"Panic", "Envelop", "Throttle To Pitch", "Angle Demand"};
    /**
     * Replaced with a fresh array for each list in instantiateItem, so these initial values are
     * not what a list shows.
     */
    boolean[] safeFeatureStatus = {true, true, true, false};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_safe__features);

        // Must be set before the adapter is attached, because each page reads its feature bytes
        // from it.
        currentModel = new Model(((AS3XManager) getApplication()).modelCache.getCurrentModel());
        byte currFeatureReg = ((AS3XManager) getApplication()).modelCache.getCurrentModel().registerStruct.regs.autopilot.attitude[0][1].feature;
        byte currRollFeatureReg = ((AS3XManager) getApplication()).modelCache.getCurrentModel().registerStruct.regs.autopilot.attitude[0][0].feature;

        FlightModeAdapter flightModeAdapter = new FlightModeAdapter();
        CustomViewPager safeFeaturePage;

        safeFeaturePage = (CustomViewPager) findViewById(R.id.safeFeaturePager);
        safeFeaturePage.setAdapter(flightModeAdapter);
        safeFeaturePage.setCurrentItem(0);


        // Outside wizard mode the back and next buttons are hidden.
        if (!((AS3XManager) getApplication()).wizardMode) {
            Button back = (Button) findViewById(R.id.back_button);
            Button next = (Button) findViewById(R.id.next_button);
            back.setVisibility(View.INVISIBLE);
            next.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.setOrientation(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_safe__features, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes with RESULT_OK and "BACK" in the "result" extra; nextButtonPressed below differs
     * only in reporting "NEXT".
     */
    public void backButtonPressed(View v) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "BACK");
        returnIntent.putExtra("current", "0");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void nextButtonPressed(View v) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "NEXT");
        returnIntent.putExtra("current", "0");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private class FlightModeAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // One page per flight mode; the position is the first index into attitude.
            return 3;
        }

        @Override
        public Object instantiateItem(View collection, int position) {


            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int resId = R.layout.safe_feature_layout;

            View view = inflater.inflate(resId, null);
            // The tag is position plus 10000, for example "10002" for page 2; the click handler
            // subtracts 10000 to get the flight mode.
            view.setTag("" + (position + 10000));

            LinearLayout linLayout = (LinearLayout) view;
            TextView fmHeading = (TextView) linLayout.findViewById(R.id.txtFlightMode);
            fmHeading.setText("Flight Mode " + (position + 1));

            ListView roll = (ListView) linLayout.findViewById(R.id.rollListView);
            ListView pitch = (ListView) linLayout.findViewById(R.id.pitchListView);


            // Each list needs its own array, because FeaturesList keeps the reference it is given
            // and writes clicks into it; one shared array would make the roll and pitch lists show
            // the same state.
            safeFeatureStatus = new boolean[]{false, false, false, false};
            setStatus(position, 0, safeFeatureStatus);

            FeaturesList alrollfeatures = new FeaturesList(safeFeatures, safeFeatureStatus);
            roll.setAdapter(alrollfeatures);

            safeFeatureStatus = new boolean[]{false, false, false, false};
            // Axis 1 is pitch and 0 is roll, matching the list ids checked in the click handler.
            setStatus(position, 1, safeFeatureStatus);

            FeaturesList alpitchfeatures = new FeaturesList(safeFeatures, safeFeatureStatus);
            pitch.setAdapter(alpitchfeatures);


            ((CustomViewPager) collection).addView(view, 0);

            return view;
        }

        @Override
        public void destroyItem(View collection, int position, Object object) {
            ((CustomViewPager) collection).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }

        /**
         * Decodes the feature byte in label order: bit 1 is Panic, bit 5 Envelop, bit 2 Throttle
         * To Pitch and bit 6 Angle Demand. It fills the given array in place and also returns it.
         * A byte of 0x22 (bits 1 and 5) gives true, true, false, false. Bit 3, which the click
         * handler also sets for Throttle To Pitch, is not read here.
         */
        boolean[] setStatus(int FlightMode, int axis, boolean[] status) {

            byte featureReg = currentModel.registerStruct.regs.autopilot.attitude[FlightMode][axis].feature;
            if ((featureReg & 2) != 0)
                status[0] = true;
            else
                status[0] = false;

            if ((featureReg & (1 << 5)) != 0)
                status[1] = true;
            else
                status[1] = false;

            if ((featureReg & (1 << 2)) != 0)
                status[2] = true;
            else
                status[2] = false;

            if ((featureReg & (1 << 6)) != 0)
                status[3] = true;
            else
                status[3] = false;

            return status;
        }
    }

    /**
     * List adapter over parallel name and enabled arrays; getCount follows the name array, so both
     * arrays must be the same length.
     */
    private class FeaturesList extends BaseAdapter {

        String[] FeatureName;
        boolean[] FeatureEnabled;

        public FeaturesList(String[] nameList, boolean[] status) {
            FeatureName = nameList;
            FeatureEnabled = status;
        }

        @Override
        public int getCount() {
            return FeatureName.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            final LinearLayout rootView;
            // Reuses a recycled row when one is passed in; otherwise it inflates a new row without
            // attaching it to the list.
            if (view == null) {
                rootView = (LinearLayout) getLayoutInflater().inflate(
                        R.layout.checked_text_listview_item, viewGroup, false);

            } else {
                rootView = (LinearLayout) view;
            }
            final CheckedTextView text1 = (CheckedTextView) rootView
                    .findViewById(R.id.left_label);
            // The tag is the row index plus 10; the click handler subtracts 10 to index
            // FeatureEnabled and to choose the bits.
            text1.setTag("" + (i + 10));
            text1.setText(FeatureName[i]);
            // The click below keeps the adapter array up to date, so a re-rendered or recycled
            // row shows the current state.
            text1.setChecked(FeatureEnabled[i]);

            text1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    CheckedTextView currTickBox = (CheckedTextView) view;

                    // Overwritten below with the inverse of the current tick state.
                    boolean status = true;

                    // Toggle the tick box
                    if (!currTickBox.isChecked()) {
                        status = true;
                    } else {
                        status = false;
                    }
                    currTickBox.setChecked(status);

                    // The row's parent is the ListView, whose id gives the axis; the ListView's
                    // parent must be the page root that carries the flight-mode tag.
                    View AxisView = (View) view.getParent().getParent();
                    View FlightModeView = (View) view.getParent().getParent().getParent();

                    int FeatureId = Integer.parseInt((String) currTickBox.getTag())
                            - 10;
                    FeatureEnabled[FeatureId] = status;

                    int fm_id = Integer.parseInt((String) FlightModeView.getTag())
                            - 10000;

                    int AxisId = 0;

                    // Any list other than rollListView is treated as pitch.
                    if (AxisView.getId() == R.id.rollListView)
                        AxisId = 0;
                    else
                        AxisId = 1;

                    // Works on a local copy of the byte, which is stored back only after the
                    // switch.
                    byte currFeatureReg = currentModel.registerStruct.regs.autopilot.attitude[fm_id][AxisId].feature;

                    switch (FeatureId) {
                        case 0:
                            if (status) {// Panic
                                // Panic is bit 1 (mask 2), the same bit setStatus reads.
                                currFeatureReg |= (1 << 1);
                            } else {
                                currFeatureReg &= ~(1 << 1);
                            }
                            break;
                        case 1:// Envelop
                            if (status) {
                                currFeatureReg |= (1 << 5);
                            } else {
                                currFeatureReg &= ~(1 << 5);
                            }
                            break;
                        // Throttle To Pitch sets or clears bits 3 and 2 together; turning it on
                        // for a byte of 0x02 gives 0x0E.
                        case 2:// Throttle To Pitch

                            if (status) {// TtP
                                currFeatureReg |= (1 << 3);
                            } else {
                                currFeatureReg &= ~(1 << 3);
                            }

                            if (status) {// TtP
                                currFeatureReg |= (1 << 2);
                            } else {
                                currFeatureReg &= ~(1 << 2);
                            }
                            break;
                        case 3:// Angle Demand

                            if (status) {
                                currFeatureReg |= (1 << 6);
                            } else {
                                currFeatureReg &= ~(1 << 6);
                            }
                            break;
                        default:
                            break;
                    }

                    // Writes the edited byte back; the whole structure is then synchronized on
                    // each click.
                    currentModel.registerStruct.regs.autopilot.attitude[fm_id][AxisId].feature = currFeatureReg;
                    ((AS3XManager) getApplication()).synchronizeStructs(currentModel.registerStruct);

                }
            });
            return rootView;
        }
    }


}
