/*
 * Shows and edits one flight mode's gain, priority, dual-rate, expo and roll-differential settings
 * for the current model as a tappable table of cells. Each cell is tagged function * 100 + axis,
 * and a tap turns that tag into selectedFunction and selectedAxis. The plus, minus, side buttons
 * and Enter in the edit boxes all go through modifyValue, which clamps the value and writes it
 * into registerStruct. modifyValue then hands registerStruct to the application with
 * synchronizeStructs, and refreshInformation redraws the table. registerStruct is only built when
 * a current model exists at view creation, and cell taps do nothing until it is.
 */
package org.brinodex.programmer.fragments;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.brinodex.programmer.R;
import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmer.models.Model;
import org.brinodex.programmer.models.Structs;

/**
 * Acts as its own click and key listener for every table cell, button and edit box, so each
 * handler dispatches on the view id.
 */
public class FlightMode extends Fragment implements View.OnClickListener, View.OnKeyListener, View.OnFocusChangeListener {
    private final String TAG = FlightMode.class.getSimpleName();
    /**
     * Set in onAttach and cleared in onDetach, so callers null-check it before reporting the
     * flight mode.
     */
    private OnFlighModeListener mListener;

    private TextView flightModeLabel;
    private FrameLayout axisLayout;
    private FrameLayout main_flight_mode_container;
    private RelativeLayout changeValueHolder;
    private LinearLayout edit_layout;
    /**
     * Index of the flight mode this page shows, 0 to 2, read from the fragment arguments; if no
     * arguments are present it stays 0.
     */
    private int flightMode;

    private EditText dashboard_edit_value_textedit1;
    private EditText dashboard_edit_value_textedit2;
    private EditText dashboard_edit_value_textedit3;
    private Model currentModel;
    private Structs registerStruct;
    /**
     * True while the edit panel is slid into view; the next table tap hides the panel instead of
     * selecting a cell.
     */
    private boolean showingValue;
    /**
     * Tag divided by 100 of the tapped cell: 1 rate gain, 2 heading gain, 3 priority, 4 dual rate,
     * 5 expo, 6 differential; every edit path branches on it.
     */
    private int selectedFunction;
    /**
     * Tag modulo 100 of the tapped cell (0 to 2), used as the axis index into the register arrays.
     */
    private int selectedAxis;
    /**
     * Copy of flightMode taken when a cell is tapped; all edit paths index the register arrays
     * with it.
     */
    private int selectedFM;

    private TextView dashBoard_rategain_fm1;
    private TextView dashBoard_headgain_fm2;
    private TextView dashBoard_rategain_fm3;
    private TextView dashBoard_headgain_fm1;
    private TextView dashBoard_priority_fm1;
    private TextView dashBoard_dr_fm1;
    private TextView dashBoard_expo_fm1;
    private TextView dashBoard_differential_fm1;
    private TextView dashBoard_rategain_fm2;
    private TextView dashBoard_priority_fm2;
    private TextView dashBoard_dr_fm2;
    private TextView dashBoard_expo_fm2;
    private TextView dashBoard_headgain_fm2_1;
    private TextView dashBoard_priority_fm3;
    private TextView dashBoard_dr_fm3;
    private TextView dashBoard_expo_fm3;
    private Button dashboard_right_button;
    private Button dashboard_left_button;
    private Button dashboard_minus_button;
    private Button dashboard_plus_button;

    /**
     * For dual rate and expo, which of the two stored sides an edit touches: CENTER both, LEFT
     * only the positive field, RIGHT only the negative field.
     */
    private final int MODIFY_CENTER = 0, MODIFY_LEFT = 1, MODIFY_RIGHT = 2;
    public int modifyRegion = MODIFY_CENTER;

    /**
     * The flight mode goes into the argument Bundle rather than a field so the framework restores
     * it when it recreates the fragment; onCreate reads it back.
     */
    public static FlightMode newInstance(int flightMode) {
        FlightMode fragment = new FlightMode();
        Bundle args = new Bundle();
        args.putInt(ARG_FLIGHT_MODE, flightMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each time this page becomes visible to the user, its flight mode index is reported to the
     * attached listener.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (mListener != null) {
                mListener.getFlightMode(flightMode);
            }
        }
    }

    public FlightMode() {
        // Required empty public constructor
    }

    private static final String ARG_FLIGHT_MODE = "flight_mode";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments flightMode keeps its default of 0, so the page behaves as flight mode
        // 1.
        if (getArguments() != null) {
            flightMode = getArguments().getInt(ARG_FLIGHT_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_flight_mode, container, false);
        initWidgets(view);
        initDashWidgets(view);
        eventListener();
        // With no current model, registerStruct stays null, the table is left as inflated and
        // cell taps are ignored.
        currentModel = ((AS3XManager) getActivity().getApplication()).modelCache.getCurrentModel();
        if (currentModel != null) {
            getCurrentModel();
            refreshInformation();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");

    }


    private void initWidgets(View view) {
        changeValueHolder = (RelativeLayout) view.findViewById(R.id.changeValueHolder);
        main_flight_mode_container = (FrameLayout) view.findViewById(R.id.main_flight_mode_container);
        axisLayout = (FrameLayout) view.findViewById(R.id.axisLayout);
        flightModeLabel = (TextView) view.findViewById(R.id.surface_setup_subtrim);
        edit_layout = (LinearLayout) view.findViewById(R.id.edit_layout);
        dashboard_edit_value_textedit1 = (EditText) view.findViewById(R.id.dashboard_edit_value_textedit1);
        dashboard_edit_value_textedit2 = (EditText) view.findViewById(R.id.dashboard_edit_value_textedit2);
        dashboard_edit_value_textedit3 = (EditText) view.findViewById(R.id.dashboard_edit_value_textedit3);
    }

    /**
     * Builds a new Structs from the byte forms of the model's regs and identity; every read and
     * edit in this fragment goes through this object, and changes reach the application only
     * through synchronizeStructs.
     */
    private void getCurrentModel() {
        registerStruct = new Structs(currentModel.registerStruct.regs.getAsByte(), currentModel.registerStruct.identity.getAsByte());
    }

    /**
     * Redraws the label and every table cell from registerStruct; called after each edit so the
     * table matches the stored bytes. Requires registerStruct and currentModel to be set.
     */
    private void refreshInformation() {
        // flightMode 0 shows "1", 1 shows "2", and any other value shows "3".
        if (flightMode == 0) {
            flightModeLabel.setText(getString(R.string.flightMode) + " 1");
        } else if (flightMode == 1) {
            flightModeLabel.setText(getString(R.string.flightMode) + " 2");
        } else {
            flightModeLabel.setText(getString(R.string.flightMode) + " 3");
        }
        FrameLayout tableHolder = axisLayout;

        // Table cells are tagged with function * 100 + axis
        for (int axis = 0; axis < 3; axis++) {
            TextView rateText = (TextView) tableHolder.findViewWithTag("" + (axis + 100));
            TextView headingText = (TextView) tableHolder.findViewWithTag("" + (axis + 200));
            TextView priorityText = (TextView) tableHolder.findViewWithTag("" + (axis + 300));
            TextView drText = (TextView) tableHolder.findViewWithTag("" + (axis + 400));
            TextView expoText = (TextView) tableHolder.findViewWithTag("" + (axis + 500));
            // Rate gain keeps a flag in bit 7, so only the low 7 bits are shown; a stored byte of
            // 0x85 displays as 5%.
            rateText.setText("" + (registerStruct.regs.legacy.rateGain[flightMode][axis] & 0x7f) + "%");
            // With parameterVersion 254 the heading value is read from the autopilot ki field
            // instead of the legacy heading gain, again without bit 7.
            if (currentModel.parameterVersion == 254) {
                headingText.setText("" + (registerStruct.regs.autopilot.pidStability[flightMode][axis].ki & 0x7f) + "%");
            } else {
                headingText.setText("" + (registerStruct.regs.legacy.headingGain[flightMode][axis] & 0x7f) + "%");
            }
            // Priority is held in the byte array as a signed byte, so & 0xFF turns it back into 0
            // to 255 for display.
            int storedPriority = registerStruct.regs.axis[axis].stickGain[flightMode];
            if(currentModel.parameterVersion == 254) {
                priorityText.setText("" + (storedPriority & 0xFF));
            }else{
                // Outside version 254 the stored byte is 100 minus the shown priority: a stored 30
                // shows as 70, and a stored -50 shows as 150.
                priorityText.setText("" + ((100 - storedPriority) & 0xFF));
            }
            // For version 254 the heading cell is overwritten with NA after the ki value was
            // written above, matching the tap handler that refuses edits to tags 200 to 202 in
            // that version.
            if (currentModel.parameterVersion == 254) {
                headingText.setText("NA");
            }
            // For product codes 0xEE and 0xDB the dual-rate and expo cells show NA;
            // dashboardItemClicked refuses edits to those cells for the same codes.
            if (currentModel.ProductCode == 0xEE || currentModel.ProductCode == 0xDB) {
                drText.setText("NA");
                expoText.setText("NA");
            } else {
                // Dual rate and expo show as positive/negative pairs, for example "100/90".
                drText.setText(registerStruct.regs.axis[axis].dualRatePos[flightMode] + "/" + registerStruct.regs.axis[axis].dualRateNeg[flightMode]);
                expoText.setText(registerStruct.regs.axis[axis].expoPos[flightMode] + "/" + registerStruct.regs.axis[axis].expoNeg[flightMode]);
            }
        }

        // For wing types other than 0x00, 0x03 and 0x04 the differential row is shown and the
        // table background changes to match; otherwise the row and its label are hidden.
        if (currentModel.wingType != 0x00 && currentModel.wingType != 0x03 && currentModel.wingType != 0x04) {
            TextView differentialText = (TextView) tableHolder.findViewWithTag("600");
            TextView differentialLabel = (TextView) axisLayout.findViewById(R.id.dashboard_table_differential);
            ImageView tableImage = (ImageView) axisLayout.findViewById(R.id.name_picture_image_reference);
            differentialText.setVisibility(View.VISIBLE);
            differentialLabel.setVisibility(View.VISIBLE);
            differentialText.setText(registerStruct.regs.differential.outterRollDifferential[flightMode] + "");
            tableImage.setImageResource(R.drawable.table_6_rows_2cellsblank);
        } else {
            TextView differentialText = (TextView) tableHolder.findViewWithTag("600");
            TextView differentialLabel = (TextView) axisLayout.findViewById(R.id.dashboard_table_differential);
            ImageView tableImage = (ImageView) axisLayout.findViewById(R.id.name_picture_image_reference);
            differentialText.setVisibility(View.INVISIBLE);
            differentialLabel.setVisibility(View.INVISIBLE);
            tableImage.setImageResource(R.drawable.table_6_rows_3cellsblank);
        }

    }

    /**
     * Builds the new value from the stored one plus one for the selected cell and passes it to
     * modifyValue, which clamps and stores it; the table is then redrawn.
     */
    public void plusButtonClicked() {
        int value1 = 0;
        int value2 = 0;
        // The differential is stored as a plain signed byte, so the step is applied directly;
        // modifyValue caps it at 100.
        if (selectedFunction == 6) {
            value1 = registerStruct.regs.differential.outterRollDifferential[selectedFM] + 1;
        } else if (selectedFunction == 5) {
            value1 = registerStruct.regs.axis[selectedAxis].expoPos[selectedFM];
            value2 = registerStruct.regs.axis[selectedAxis].expoNeg[selectedFM];
            // For expo and dual rate the step goes to both sides or one side, following
            // modifyRegion as set by the LEFT and RIGHT buttons.
            if (modifyRegion == MODIFY_CENTER) {
                value1++;
                value2++;
            } else if (modifyRegion == MODIFY_LEFT) {
                value1++;
            } else if (modifyRegion == MODIFY_RIGHT) {
                value2++;
            }
            // With version 254, expo is kept at 0 or above before storing, so a stored -10 plus
            // one becomes 0, not -9.
            if (currentModel.parameterVersion == 254) {
                if (value1 < 0) value1 = 0;
                if (value2 < 0) value2 = 0;
            }
        } else if (selectedFunction == 4) {
            value1 = registerStruct.regs.axis[selectedAxis].dualRatePos[selectedFM];
            value2 = registerStruct.regs.axis[selectedAxis].dualRateNeg[selectedFM];
            if (modifyRegion == MODIFY_CENTER) {
                value1++;
                value2++;
            } else if (modifyRegion == MODIFY_LEFT) {
                value1++;
            } else if (modifyRegion == MODIFY_RIGHT) {
                value2++;
            }
        } else if (selectedFunction == 3) {
            // Priority is turned into its shown form first so the step follows the number on
            // screen: stored 30 shows 70, plus makes 71, and modifyValue stores 100 - 71 = 29.
            value1 = registerStruct.regs.axis[selectedAxis].stickGain[selectedFM];
            if(currentModel.parameterVersion!= 254) {
                value1 = (100 - value1);
            }
            value1 = (value1 & 0xFF) + 1;

        } else if (selectedFunction == 2) {
            if (currentModel.parameterVersion == 254) {
                value1 = registerStruct.regs.autopilot.pidStability[selectedFM][selectedAxis].ki & 0x7f;
            } else {
                value1 = registerStruct.regs.legacy.headingGain[selectedFM][selectedAxis] & 0x7f;
            }
            value1++;

        } else if (selectedFunction == 1) {
            // Rate gain steps on the low 7 bits only; modifyValue puts bit 7 back from the stored
            // byte.
            value1 = (registerStruct.regs.legacy.rateGain[selectedFM][selectedAxis] & 0x7f) + 1;
        }
        modifyValue(value1, value2, modifyRegion);
        refreshInformation();
    }

    /**
     * Mirror of plusButtonClicked with a step of minus one; modifyValue clamps values that fall
     * below their range, for example a rate gain of 0 becomes -1 and is stored as 0.
     */
    public void minusButtonClicked() {
        int value1 = 0;
        int value2 = 0;
        if (selectedFunction == 6) {
            value1 = registerStruct.regs.differential.outterRollDifferential[selectedFM] - 1;
        } else if (selectedFunction == 5) {
            value1 = registerStruct.regs.axis[selectedAxis].expoPos[selectedFM];
            value2 = registerStruct.regs.axis[selectedAxis].expoNeg[selectedFM];
            if (modifyRegion == MODIFY_CENTER) {
                value1--;
                value2--;
            } else if (modifyRegion == MODIFY_LEFT) {
                value1--;
            } else if (modifyRegion == MODIFY_RIGHT) {
                value2--;
            }
            if (currentModel.parameterVersion == 254) {
                if (value1 < 0) value1 = 0;
                if (value2 < 0) value2 = 0;
            }
        } else if (selectedFunction == 4) {
            value1 = registerStruct.regs.axis[selectedAxis].dualRatePos[selectedFM];
            value2 = registerStruct.regs.axis[selectedAxis].dualRateNeg[selectedFM];
            if (modifyRegion == MODIFY_CENTER) {
                value1--;
                value2--;
            } else if (modifyRegion == MODIFY_LEFT) {
                value1--;
            } else if (modifyRegion == MODIFY_RIGHT) {
                value2--;
            }

        } else if (selectedFunction == 3) {
            value1 = registerStruct.regs.axis[selectedAxis].stickGain[selectedFM];
            if(currentModel.parameterVersion != 254){
                value1 = ( 100 -  value1);
            }

            // For non-254 versions a shown priority of 0 (stored 100) minus one becomes -1, which
            // modifyValue raises back to 0.
            value1 = (value1 & 0xFF) - 1;
        } else if (selectedFunction == 2) {

            if (currentModel.parameterVersion == 254) {
                value1 = registerStruct.regs.autopilot.pidStability[selectedFM][selectedAxis].ki & 0x7f;
            } else {
                value1 = registerStruct.regs.legacy.headingGain[selectedFM][selectedAxis] & 0x7f;
            }
            value1--;

        } else if (selectedFunction == 1) {
            value1 = (registerStruct.regs.legacy.rateGain[selectedFM][selectedAxis] & 0x7f) - 1;
        }
        modifyValue(value1, value2, modifyRegion);
        refreshInformation();
    }

    /**
     * Clamps the value for the selected function, writes it into registerStruct, updates the
     * matching edit box and hands registerStruct to the application. value2 is only used for dual
     * rate and expo, and modifyRegion chooses which sides are written. The returned value is the
     * clamped first value.
     */
    public int modifyValue(int value, int value2, int modifyRegion) {

        // Rate and heading gains are clamped to 0 to 100, which fits in the 7 low bits so the flag
        // bit stays intact.
        if (selectedFunction == 1) {
            if (value < 0) value = 0;
            else if (value > 100) value = 100;
            // Keeps bit 7 of the stored byte and replaces the low 7 bits: stored 0x85 with value 6
            // becomes 0x86.
            registerStruct.regs.legacy.rateGain[selectedFM][selectedAxis] =
                    (byte) (((registerStruct.regs.legacy.rateGain[selectedFM][selectedAxis] & 0x80)) | ((value) & 0x7F));
            dashboard_edit_value_textedit3.setText("" + value);
        } else if (selectedFunction == 2) {
            if (value < 0) value = 0;
            else if (value > 100) value = 100;
            if (currentModel.parameterVersion == 254) {
                registerStruct.regs.autopilot.pidStability[selectedFM][selectedAxis].ki =
                        (byte) ((registerStruct.regs.autopilot.pidStability[selectedFM][selectedAxis].ki & 0x80) | ((value) & 0x7F));
            } else {
                registerStruct.regs.legacy.headingGain[selectedFM][selectedAxis] =
                        (byte) ((registerStruct.regs.legacy.headingGain[selectedFM][selectedAxis] & 0x80) | ((value) & 0x7F));
            }

            dashboard_edit_value_textedit3.setText("" + value);
        } else if (selectedFunction == 3) {
            // Priority is clamped to 0 to 200 in shown units; outside version 254 it is stored as
            // 100 minus the value, so 200 is stored as -100.
            if (value < 0) value = 0;
            else if (value > 200) value = 200;
            if (currentModel.parameterVersion == 254) {
                registerStruct.regs.axis[selectedAxis].stickGain[selectedFM] = (byte) value;
            } else {
                registerStruct.regs.axis[selectedAxis].stickGain[selectedFM] = (byte) (100 - value);
            }
            dashboard_edit_value_textedit3.setText("" + value);
        } else if (selectedFunction == 4) {
            // If both sides are 0 or above, version 255 caps each at 125, version 254 caps each at
            // 100, and other versions keep the values as given; if either side is negative, the
            // negative sides are raised to 0 and the other side is kept.
            if (!(value < 0) && !(value2 < 0)) {
                if (((value <= 125) && (value2 <= 125)) || currentModel.parameterVersion != 255) {
                    if ((value > 100 || value2 > 100) && currentModel.parameterVersion == 254) {
                        if (value > 100) value = 100;
                        if (value2 > 100) value2 = 100;
                    }
                } else {
                    // Example with version 255: 130 and 90 become 125 and 90.
                    if (value > 125) value = 125;
                    if (value2 > 125) value2 = 125;
                }
            } else {
                if (value < 0) value = 0;
                if (value2 < 0) value2 = 0;
            }
            // Only the sides named by modifyRegion are written, so with MODIFY_LEFT the negative
            // side keeps its stored value whatever value2 holds.
            if (modifyRegion == MODIFY_CENTER || modifyRegion == MODIFY_LEFT)
                registerStruct.regs.axis[selectedAxis].dualRatePos[selectedFM] = (byte) (value);
            if (modifyRegion == MODIFY_CENTER || modifyRegion == MODIFY_RIGHT)
                registerStruct.regs.axis[selectedAxis].dualRateNeg[selectedFM] = (byte) (value2);

            // Both boxes are refilled from the stored bytes rather than the arguments, so they
            // show what was actually kept.
            dashboard_edit_value_textedit1.setText("" + registerStruct.regs.axis[selectedAxis].dualRatePos[selectedFM]);
            dashboard_edit_value_textedit2.setText("" + registerStruct.regs.axis[selectedAxis].dualRateNeg[selectedFM]);
        } else if (selectedFunction == 5) {
            // Expo sides are clamped to -100 to 100 and written according to modifyRegion like
            // dual rate.
            if ((value >= -100 && value2 >= -100)) {
                if (((value > 100)  || (value2 > 100))) {
                    if (value > 100) value = 100;
                    if (value2 > 100) value2 = 100;
                }
			} else {
				if (value < -100) value = -100;
				if (value2 < -100) value2 = -100;
			}

            if (modifyRegion == MODIFY_CENTER || modifyRegion == MODIFY_LEFT)
                registerStruct.regs.axis[selectedAxis].expoPos[selectedFM] = (byte) (value);
            if (modifyRegion == MODIFY_CENTER || modifyRegion == MODIFY_RIGHT)
                registerStruct.regs.axis[selectedAxis].expoNeg[selectedFM] = (byte) (value2);

            dashboard_edit_value_textedit1.setText("" + registerStruct.regs.axis[selectedAxis].expoPos[selectedFM]);
            dashboard_edit_value_textedit2.setText("" + registerStruct.regs.axis[selectedAxis].expoNeg[selectedFM]);
        } else if (selectedFunction == 6) {
            // Differential is clamped to -100 to 100 and stored as a signed byte.
            if (value < -100) value = -100;
            else if (value > 100) value = 100;
            registerStruct.regs.differential.outterRollDifferential[selectedFM] = (byte) value;
            dashboard_edit_value_textedit3.setText("" + value);
        }
        ((AS3XManager) getActivity().getApplication()).synchronizeStructs(registerStruct);
        return value;
    }

    /**
     * Moves theView vertically by changing its top margin, then plays a slide from the old place
     * to the new. A negative down moves it lower, a positive one higher; left is not used.
     */
    public void translateView(View theView, int down, int left) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) theView.getLayoutParams();
        // The margin is changed first so the layout already holds the final position when the
        // animation runs.
        params.topMargin -= down;
        theView.setLayoutParams(params);
        // The animation starts offset by down, which is where the view was before the margin
        // change, and ends at 0, so the view slides from its old spot into its new one.
        TranslateAnimation anim = new TranslateAnimation(0, 0, down, 0);
        anim.setDuration(300);
        anim.setRepeatCount(0);
        // Keeps the final frame after the 300 ms slide so the view does not jump back when the
        // animation ends.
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

    /**
     * A tap on a table cell either opens the edit panel for that cell or, while the panel is open,
     * closes it. Opening sets selectedFM, selectedFunction and selectedAxis from the cell tag,
     * fills the edit boxes and sets up the side buttons.
     */
    public void dashboardItemClicked(View clickedView) {
        Log.v(TAG, "dashboardItemClicked");
        // Without a current model at view creation there is nothing to edit, so taps are ignored.
        if (registerStruct == null) return;
        // Slide distances are given in dp and turned into pixels; with density 2 the table moves
        // 300 px and the panel 160 px.
        float density = getActivity().getResources().getDisplayMetrics().density;
        int moveDown = (int) (150 * density);
        int moveUp = (int) (80 * density);
        // Each new selection starts by editing both sides of dual rate and expo.
        modifyRegion = MODIFY_CENTER;

        if (!showingValue) {
            // Cell tags are numeric strings; a tag of "402" parses to 402, giving function 4 and
            // axis 2.
            int viewTag = Integer.parseInt((String) clickedView.getTag());
            // These refusals match the NA cells drawn by refreshInformation: heading for version
            // 254, dual rate and expo for product codes 0xEE and 0xDB.
            if (currentModel.parameterVersion == 254 && (viewTag >= 200 && viewTag <= 202)) {
                Toast.makeText(getActivity(), "Non Editable ", Toast.LENGTH_SHORT).show();
            } else if ((currentModel.ProductCode == 0xEE || currentModel.ProductCode == 0xDB) && (viewTag >= 400 && viewTag <= 402)) {
                Toast.makeText(getActivity(), "Non Editable ", Toast.LENGTH_SHORT).show();
            } else if ((currentModel.ProductCode == 0xEE || currentModel.ProductCode == 0xDB) && (viewTag >= 500 && viewTag <= 502)) {
                Toast.makeText(getActivity(), "Non Editable ", Toast.LENGTH_SHORT).show();
            } else {
                selectedFM = flightMode;
                FrameLayout tableHolder = axisLayout;
                selectedAxis = 0xFF;
                // The table slides down and the edit panel slides up; hideValues uses the opposite
                // distances so both return to their earlier margins.
                translateView(tableHolder, -moveDown, 0);
                translateView(changeValueHolder, moveUp, 0);
                String fmLabel = "";
                if (selectedFM == 0)
                    fmLabel += "FM 1";
                if (selectedFM == 1)
                    fmLabel += "FM 2";
                if (selectedFM == 2)
                    fmLabel += "FM 3";

                // Integer division turns the tag into the function number, for example 301 / 100 =
                // 3.
                selectedFunction = viewTag / 100;
                // Single-value functions use the third edit box and hide the two-box layout; dual
                // rate and expo do the reverse.
                if (viewTag >= 100 && viewTag <= 102) {
                    dashboard_edit_value_textedit3.setVisibility(View.VISIBLE);
                    edit_layout.setVisibility(View.INVISIBLE);
                    selectedAxis = viewTag - 100;

                    Log.d("value", fmLabel + " Rate AXIS" + (selectedFM + 1));
                    dashboard_edit_value_textedit3.setText("" + (registerStruct.regs.legacy.rateGain[selectedFM][selectedAxis] & 0x7f));

                } else if (viewTag >= 200 && viewTag <= 202) {
                    dashboard_edit_value_textedit3.setVisibility(View.VISIBLE);
                    edit_layout.setVisibility(View.INVISIBLE);
                    selectedAxis = viewTag - 200;
                    if (currentModel.parameterVersion == 254) {
                        dashboard_edit_value_textedit3.setText("" + (registerStruct.regs.autopilot.pidStability[selectedFM][selectedAxis].ki & 0x7f));
                    } else {
                        dashboard_edit_value_textedit3.setText("" + (registerStruct.regs.legacy.headingGain[selectedFM][selectedAxis] & 0x7f));
                    }
                    Log.d("value", fmLabel + " Heading AXIS" + (selectedFM + 1));

                } else if (viewTag >= 300 && viewTag <= 302) {
                    dashboard_edit_value_textedit3.setVisibility(View.VISIBLE);
                    edit_layout.setVisibility(View.INVISIBLE);
                    selectedAxis = viewTag - 300;
                    // Priority is shown in the same form as the table: for non-254 versions, 100
                    // minus the stored value, then & 0xFF.
                    int priority = registerStruct.regs.axis[selectedAxis].stickGain[selectedFM];
                    Log.d("value", fmLabel + " Priority AXIS" + (selectedFM + 1));
                    if (currentModel.parameterVersion != 254) {
                        priority = (100 - priority);
                    }
                    dashboard_edit_value_textedit3.setText("" + (priority & 0xFF));
                } else if (viewTag >= 400 && viewTag <= 402) {
                    dashboard_edit_value_textedit3.setVisibility(View.GONE);
                    edit_layout.setVisibility(View.VISIBLE);
                    selectedAxis = viewTag - 400;
                    dashboard_edit_value_textedit1.setText("" + registerStruct.regs.axis[selectedAxis].dualRatePos[selectedFM]);
                    dashboard_edit_value_textedit2.setText("" + registerStruct.regs.axis[selectedAxis].dualRateNeg[selectedFM]);

                    Log.d("value", fmLabel + " Dual Rate FM" + (selectedFM + 1));

                } else if (viewTag >= 500 && viewTag <= 502) {
                    dashboard_edit_value_textedit3.setVisibility(View.GONE);
                    edit_layout.setVisibility(View.VISIBLE);
                    selectedAxis = viewTag - 500;
                    dashboard_edit_value_textedit1.setText("" + registerStruct.regs.axis[selectedAxis].expoPos[selectedFM]);
                    dashboard_edit_value_textedit2.setText("" + registerStruct.regs.axis[selectedAxis].expoNeg[selectedFM]);
                    Log.d("value", fmLabel + " Dual Rate FM" + (selectedFM + 1));
                } else if (viewTag >= 600 && viewTag <= 602) {
                    dashboard_edit_value_textedit3.setVisibility(View.VISIBLE);
                    edit_layout.setVisibility(View.INVISIBLE);
                    selectedAxis = viewTag - 600;
                    // Differential has one value per flight mode, so the axis taken from the tag
                    // does not affect which value is shown.
                    int differential = registerStruct.regs.differential.outterRollDifferential[selectedFM];
                    Log.d("value", fmLabel + " Priority AXIS" + (selectedFM + 1));
                    dashboard_edit_value_textedit3.setText("" + differential);
                }
                // Must run after selectedFunction, selectedAxis and selectedFM are set, since it
                // reads the flag bit for that cell.
                setupButtons(clickedView);
                Log.d("info", clickedView.getTag() + " function" + selectedFunction);
                showingValue = true;

                // While a cell is being edited and a receiver is connected, the communication link
                // is told to switch its graph mode on; the closing branch below switches it off.
                if (((AS3XManager) getActivity().getApplication()).messageGenerator.receiverIsConnected) {
                    ((AS3XManager) getActivity().getApplication()).messageGenerator.communicationLink.isGraph(true);
                }
            }
        } else {
            if (((AS3XManager) getActivity().getApplication()).messageGenerator.receiverIsConnected) {
                ((AS3XManager) getActivity().getApplication()).messageGenerator.communicationLink.isGraph(false);
            }
            hideValues();
        }
    }

    /**
     * Slides the table back up and the panel back down, using the reverse of the distances used to
     * open them; the showingValue check stops a second call from shifting the views again.
     */
    private void hideValues() {
        if (showingValue) {
            float density = getActivity().getApplicationContext().getResources().getDisplayMetrics().density;
            int moveDown = (int) (150 * density);
            int moveUp = (int) (80 * density);
            FrameLayout tableHolder = axisLayout;
            translateView(tableHolder, moveDown, 0);
            translateView(changeValueHolder, -moveUp, 0);
            showingValue = false;
        }
    }

    /**
     * Handles the two side buttons of the edit panel. For rate and heading gain they set or clear
     * the flag in bit 7 and save at once; for dual rate and expo they only change modifyRegion,
     * which later plus, minus and Enter edits use.
     */
    public void valuesButtonClicked(View v) {
        Log.v(TAG, "valuesButtonClicked");
        // The side buttons carry the tags "300" and "301"; the lookup is limited to
        // changeValueHolder, so the table cells with the same tags are not found.
        Button leftButton = (Button) changeValueHolder.findViewWithTag("300");
        Button rightButton = (Button) changeValueHolder.findViewWithTag("301");
        if (selectedFunction == 1) {
            if (v.equals(leftButton)) {
                // ABSOLUTE sets bit 7 and keeps the low 7 bits: a stored 5 becomes 0x85.
                registerStruct.regs.legacy.rateGain[selectedFM][selectedAxis] = (byte) (registerStruct.regs.legacy.rateGain[selectedFM][selectedAxis] | (1 << 7));
                leftButton.setTextColor(Color.parseColor("#F47600"));
                rightButton.setTextColor(Color.GRAY);
            } else {
                // RELATIVE clears bit 7 and keeps the value: 0x85 becomes 5.
                registerStruct.regs.legacy.rateGain[selectedFM][selectedAxis] = (byte) (registerStruct.regs.legacy.rateGain[selectedFM][selectedAxis] & 0x7f);
                rightButton.setTextColor(Color.parseColor("#F47600"));
                leftButton.setTextColor(Color.GRAY);
            }

            ((AS3XManager) getActivity().getApplication()).synchronizeStructs(registerStruct);

        } else if (selectedFunction == 2) {

            if (v.equals(leftButton)) {
                if (currentModel.parameterVersion == 254) {
                    registerStruct.regs.autopilot.pidStability[selectedFM][selectedAxis].ki = (byte)
                            (registerStruct.regs.autopilot.pidStability[selectedFM][selectedAxis].ki | (1 << 7));
                    leftButton.setTextColor(Color.parseColor("#F47600"));
                    rightButton.setTextColor(Color.GRAY);
                } else {
                    registerStruct.regs.legacy.headingGain[selectedFM][selectedAxis] = (byte)
                            (registerStruct.regs.legacy.headingGain[selectedFM][selectedAxis] | (1 << 7));
                    leftButton.setTextColor(Color.parseColor("#F47600"));
                    rightButton.setTextColor(Color.GRAY);
                }

            } else {
                if (currentModel.parameterVersion == 254) {
                    registerStruct.regs.autopilot.pidStability[selectedFM][selectedAxis].ki = (byte)
                            (registerStruct.regs.autopilot.pidStability[selectedFM][selectedAxis].ki & 0x7f);
                    rightButton.setTextColor(Color.parseColor("#F47600"));
                    leftButton.setTextColor(Color.GRAY);
                } else {
                    registerStruct.regs.legacy.headingGain[selectedFM][selectedAxis] = (byte)
                            (registerStruct.regs.legacy.headingGain[selectedFM][selectedAxis] & 0x7f);
                    rightButton.setTextColor(Color.parseColor("#F47600"));
                    leftButton.setTextColor(Color.GRAY);
                }

            }

            ((AS3XManager) getActivity().getApplication()).synchronizeStructs(registerStruct);

        } else if (selectedFunction == 3) {

        } else if (selectedFunction == 4 || selectedFunction == 5) {

            // LEFT turns CENTER into LEFT only and turns RIGHT back into CENTER, and the highlight
            // shows which sides are live. Example: from CENTER, LEFT leaves only the left side
            // highlighted, and RIGHT then returns to CENTER with both highlighted.
            if (v.equals(leftButton)) {
                if (modifyRegion == MODIFY_CENTER) {
                    modifyRegion = MODIFY_LEFT;
                    rightButton.setTextColor(Color.GRAY);
                } else if (modifyRegion == MODIFY_RIGHT) {
                    modifyRegion = MODIFY_CENTER;
                }

                leftButton.setTextColor(Color.parseColor("#F47600"));
            } else {
                // RIGHT mirrors LEFT: CENTER becomes RIGHT only, and LEFT returns to CENTER.
                if (modifyRegion == MODIFY_CENTER) {
                    modifyRegion = MODIFY_RIGHT;
                    leftButton.setTextColor(Color.GRAY);
                } else if (modifyRegion == MODIFY_LEFT) {
                    modifyRegion = MODIFY_CENTER;
                }
                rightButton.setTextColor(Color.parseColor("#F47600"));
            }
        }
    }

    /**
     * Labels and colours the two side buttons for the selected function. Rate and heading gain
     * highlight ABSOLUTE or RELATIVE from bit 7 of the stored byte. Priority and differential hide
     * the buttons, and dual rate and expo show LEFT and RIGHT both highlighted. The parameter v is
     * not used.
     */
    public void setupButtons(View v) {
        Button leftButton = (Button) changeValueHolder.findViewWithTag("300");
        Button rightButton = (Button) changeValueHolder.findViewWithTag("301");
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);

        if (selectedFunction == 1) {
            leftButton.setText("ABSOLUTE");
            rightButton.setText("RELATIVE");
            // A set bit 7 highlights ABSOLUTE, otherwise RELATIVE is highlighted, so the panel
            // opens showing the stored mode.
            if ((registerStruct.regs.legacy.rateGain[selectedFM][selectedAxis] & (1 << 7)) != 0) {
                leftButton.setTextColor(Color.parseColor("#F47600"));
                rightButton.setTextColor(Color.GRAY);
            } else {
                rightButton.setTextColor(Color.parseColor("#F47600"));
                leftButton.setTextColor(Color.GRAY);
            }
        } else if (selectedFunction == 2) {
            leftButton.setText("ABSOLUTE");
            rightButton.setText("RELATIVE");
            if (currentModel.parameterVersion == 254) {
                if ((registerStruct.regs.autopilot.pidStability[selectedFM][selectedAxis].ki & (1 << 7)) != 0) {
                    leftButton.setTextColor(Color.parseColor("#F47600"));
                    rightButton.setTextColor(Color.GRAY);
                } else {
                    rightButton.setTextColor(Color.parseColor("#F47600"));
                    leftButton.setTextColor(Color.GRAY);
                }
            } else {
                if ((registerStruct.regs.legacy.headingGain[selectedFM][selectedAxis] & (1 << 7)) != 0) {
                    leftButton.setTextColor(Color.parseColor("#F47600"));
                    rightButton.setTextColor(Color.GRAY);
                } else {
                    rightButton.setTextColor(Color.parseColor("#F47600"));
                    leftButton.setTextColor(Color.GRAY);
                }
            }

        } else if (selectedFunction == 3 || selectedFunction == 6) {
            leftButton.setVisibility(View.INVISIBLE);
            rightButton.setVisibility(View.INVISIBLE);
        } else if (selectedFunction == 4 || selectedFunction == 5) {
            leftButton.setText("LEFT");
            rightButton.setText("RIGHT");
            leftButton.setTextColor(Color.parseColor("#F47600"));
            rightButton.setTextColor(Color.parseColor("#F47600"));
            // Resetting to CENTER here matches the two highlighted buttons, so the first edit
            // changes both sides.
            modifyRegion = MODIFY_CENTER;
        }
    }

    /**
     * Reports this page's flight mode to the listener; the Uri argument is not used.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.getFlightMode(flightMode);
        }
    }

    /**
     * The host activity must implement OnFlighModeListener; any other context makes attaching
     * throw, so the fragment cannot run without a listener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFlighModeListener) {
            mListener = (OnFlighModeListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Sends each registered view to its handler by id: plus and minus step the value, the side
     * buttons go to valuesButtonClicked, and every table cell goes to dashboardItemClicked.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dashboard_minus_button:
                minusButtonClicked();
                break;
            case R.id.dashboard_plus_button:
                plusButtonClicked();
                break;
            case R.id.dashboard_left_button:
            case R.id.dashboard_right_button:
                valuesButtonClicked(v);
                break;
            case R.id.dashBoard_rategain_fm1:
            case R.id.dashBoard_headgain_fm2:
            case R.id.dashBoard_rategain_fm3:
            case R.id.dashBoard_headgain_fm1:
            case R.id.dashBoard_priority_fm1:
            case R.id.dashBoard_dr_fm1:
            case R.id.dashBoard_expo_fm1:
            case R.id.dashBoard_differential_fm1:
            case R.id.dashBoard_rategain_fm2:
            case R.id.dashBoard_priority_fm2:
            case R.id.dashBoard_dr_fm2:
            case R.id.dashBoard_expo_fm2:
            case R.id.dashBoard_headgain_fm2_1:
            case R.id.dashBoard_priority_fm3:
            case R.id.dashBoard_dr_fm3:
            case R.id.dashBoard_expo_fm3:
                dashboardItemClicked(v);
                break;
        }
    }

    /**
     * Looks up the table cells and panel buttons that eventListener then registers; it must run
     * before eventListener or the registration would hit null fields.
     */
    private void initDashWidgets(View view) {
        dashBoard_rategain_fm1 = (TextView) view.findViewById(R.id.dashBoard_rategain_fm1);
        dashBoard_headgain_fm2 = (TextView) view.findViewById(R.id.dashBoard_headgain_fm2);
        dashBoard_rategain_fm3 = (TextView) view.findViewById(R.id.dashBoard_rategain_fm3);
        dashBoard_headgain_fm1 = (TextView) view.findViewById(R.id.dashBoard_headgain_fm1);
        dashBoard_priority_fm1 = (TextView) view.findViewById(R.id.dashBoard_priority_fm1);
        dashBoard_dr_fm1 = (TextView) view.findViewById(R.id.dashBoard_dr_fm1);
        dashBoard_expo_fm1 = (TextView) view.findViewById(R.id.dashBoard_expo_fm1);
        dashBoard_differential_fm1 = (TextView) view.findViewById(R.id.dashBoard_differential_fm1);
        dashBoard_rategain_fm2 = (TextView) view.findViewById(R.id.dashBoard_rategain_fm2);
        dashBoard_priority_fm2 = (TextView) view.findViewById(R.id.dashBoard_priority_fm2);
        dashBoard_dr_fm2 = (TextView) view.findViewById(R.id.dashBoard_dr_fm2);
        dashBoard_expo_fm2 = (TextView) view.findViewById(R.id.dashBoard_expo_fm2);
        dashBoard_headgain_fm2_1 = (TextView) view.findViewById(R.id.dashBoard_headgain_fm2_1);
        dashBoard_priority_fm3 = (TextView) view.findViewById(R.id.dashBoard_priority_fm3);
        dashBoard_dr_fm3 = (TextView) view.findViewById(R.id.dashBoard_dr_fm3);
        dashBoard_expo_fm3 = (TextView) view.findViewById(R.id.dashBoard_expo_fm3);
        dashboard_right_button = (Button) view.findViewById(R.id.dashboard_right_button);
        dashboard_left_button = (Button) view.findViewById(R.id.dashboard_left_button);
        dashboard_minus_button = (Button) view.findViewById(R.id.dashboard_minus_button);
        dashboard_minus_button = (Button) view.findViewById(R.id.dashboard_minus_button);
        dashboard_plus_button = (Button) view.findViewById(R.id.dashboard_plus_button);
    }


    /**
     * Registers this fragment as click listener on all table cells and panel buttons, and as key
     * listener on the three edit boxes so Enter can save typed values.
     */
    private void eventListener() {

        dashBoard_rategain_fm1.setOnClickListener(this);
        dashBoard_headgain_fm2.setOnClickListener(this);
        dashBoard_rategain_fm3.setOnClickListener(this);
        dashBoard_headgain_fm1.setOnClickListener(this);
        dashBoard_priority_fm1.setOnClickListener(this);
        dashBoard_dr_fm1.setOnClickListener(this);
        dashBoard_expo_fm1.setOnClickListener(this);
        dashBoard_differential_fm1.setOnClickListener(this);
        dashBoard_rategain_fm2.setOnClickListener(this);
        dashBoard_priority_fm2.setOnClickListener(this);
        dashBoard_dr_fm2.setOnClickListener(this);
        dashBoard_expo_fm2.setOnClickListener(this);
        dashBoard_headgain_fm2_1.setOnClickListener(this);
        dashBoard_priority_fm3.setOnClickListener(this);
        dashBoard_dr_fm3.setOnClickListener(this);
        dashBoard_expo_fm3.setOnClickListener(this);
        dashboard_right_button.setOnClickListener(this);
        dashboard_left_button.setOnClickListener(this);
        dashboard_minus_button.setOnClickListener(this);
        dashboard_plus_button.setOnClickListener(this);
        dashboard_edit_value_textedit1.setOnKeyListener(this);
        dashboard_edit_value_textedit2.setOnKeyListener(this);
        dashboard_edit_value_textedit3.setOnKeyListener(this);

    }

    /**
     * Returns false in every case, so the edit box still handles each key itself after a possible
     * save.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (v.getId()) {
            case R.id.dashboard_edit_value_textedit3:
            case R.id.dashboard_edit_value_textedit1:
            case R.id.dashboard_edit_value_textedit2:
                saveValues(v, keyCode, event);
                break;
        }
        return false;
    }

    /**
     * Acts only on the Enter key-down. Empty boxes and text that is not a whole number in int
     * range, such as a lone minus sign, are skipped.
     */
    private boolean saveValues(View v, int keyCode, KeyEvent event) {
        // Both boxes are read for dual rate and expo, and only the third box for the other
        // functions, matching which boxes dashboardItemClicked made visible.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            if (selectedFunction == 4 || selectedFunction == 5) {
                if (!dashboard_edit_value_textedit1.getText().toString().isEmpty() &&
                        !dashboard_edit_value_textedit2.getText().toString().isEmpty()) {
                    try {
                        int value1 = Integer.parseInt(dashboard_edit_value_textedit1.getText().toString());
                        int value2 = Integer.parseInt(dashboard_edit_value_textedit2.getText().toString());
                        modifyValue(value1, value2, modifyRegion);
                    } catch (NumberFormatException e) {
                        // The stored value stays as it was.
                    }
                }
            } else {
                if (!dashboard_edit_value_textedit3.getText().toString().isEmpty()) {
                    try {
                        int value3 = Integer.parseInt(dashboard_edit_value_textedit3.getText().toString());
                        modifyValue(value3, 0, modifyRegion);
                    } catch (NumberFormatException e) {
                        // The stored value stays as it was.
                    }
                }
            }
            // Runs on every Enter, even when nothing was saved, so the table always reflects the
            // stored bytes.
            refreshInformation();
            return true;
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    /**
     * Callback the host activity implements; it receives the flight mode index (0 to 2) of the
     * page when the page becomes visible or onButtonPressed is called.
     */
    public interface OnFlighModeListener {
        void getFlightMode(int flightMode);
    }

}
