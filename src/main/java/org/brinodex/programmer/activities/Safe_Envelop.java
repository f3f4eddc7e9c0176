/*
 * Lets the user set, for each of three flight modes, the positive and negative envelope limits of
 * the roll and pitch axes in the current model's register structure. A three-page pager inflates
 * one roll/pitch page per mode and tags each page root with its mode, so later callbacks can
 * recover the mode from the view tree. createPage loads the stored limits into seek bars and
 * redraws a shaded plot while a bar moves. When the bar is released, UpdateStruct writes the value
 * into currentModel and passes the whole structure to the application's synchronizeStructs.
 */
package org.brinodex.programmer.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.CustomViewPager;
import org.brinodex.programmer.extraclass.Utils;
import org.brinodex.programmer.models.Model;

public class Safe_Envelop extends AppCompatActivity {

    /**
     * Register data edited by all pages; built in onCreate from the application's model cache and
     * handed back through synchronizeStructs after each released seek bar.
     */
    Model currentModel;
    CustomViewPager safeEnvelopPage;
    /**
     * Plot size in pixels, shared by the roll and pitch images on all pages; each posted layout
     * runnable overwrites it with the size of the image it measured, and the seek-bar listeners
     * draw with whatever was stored last.
     */
    int bitmapHeight, bitmapWidth;
    TextView fmHeading;
    /**
     * Zero-based index of the selected page, kept by PageListener for the heading text.
     */
    int currPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_safe__envelop);
        fmHeading = (TextView) findViewById(R.id.flight_mode);

        // Must be set before the adapter is attached below, because instantiating a page reads the
        // envelope values from it.
        currentModel = new Model(((AS3XManager) getApplication()).modelCache.getCurrentModel());

        FlightModeAdapter flightModeAdapter = new FlightModeAdapter();

        safeEnvelopPage = (CustomViewPager) findViewById(R.id.safeEnvelopPager);
        safeEnvelopPage.setAdapter(flightModeAdapter);
        safeEnvelopPage.setCurrentItem(0);
        PageListener pageListener = new PageListener();
        safeEnvelopPage.setOnPageChangeListener(pageListener);

        // Outside wizard mode the back and next buttons are hidden; in wizard mode they stay
        // visible and finish the activity with a result.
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
        getMenuInflater().inflate(R.menu.menu_safe__envelop, menu);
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
     * Finishes with RESULT_OK and "BACK" in the "result" extra so the caller can tell the
     * direction; "current" is always "0".
     */
    public void backButtonPressed(View v) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "BACK");
        returnIntent.putExtra("current", "0");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Same as backButtonPressed but reports "NEXT".
     */
    public void nextButtonPressed(View v) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "NEXT");
        returnIntent.putExtra("current", "0");
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private class PageListener extends
            ViewPager.SimpleOnPageChangeListener {
        /**
         * The heading is one-based, so selecting position 2 shows "Flight Mode 3".
         */
        public void onPageSelected(int position) {
            currPage = position;
            fmHeading.setText("Flight Mode " + (currPage + 1));
        }
    }

    private class FlightModeAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            // One page per flight mode; the position is also the first index into the attitude
            // array, so it must stay within that array's first dimension.
            return 3;
        }

        @Override
        public Object instantiateItem(View collection, int position) {


            LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int resId = R.layout.envelop_roll_pitch_layout;

            View view = inflater.inflate(resId, null);
            // Stores position plus 10000 as a string tag on the page root, so page 1 is tagged
            // "10001"; createPage and UpdateStruct subtract 10000 to get the flight mode back.
            view.setTag("" + (position + 10000));

            // Runs after the tag is set because createPage reads the flight mode from it.
            createPage(view);

            ((CustomViewPager) collection).addView(view, 0);

            return view;
        }

        @Override
        public void destroyItem(View collection, int position, Object object) {
            ((CustomViewPager) collection).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough.
            return view == ((View) object);
        }


    }


    /**
     * Fills one page. The roll and pitch halves use the same child ids, so each lookup is scoped
     * to its half's LinearLayout to get distinct widgets. Index 0 of the second attitude dimension
     * is roll and 1 is pitch throughout this class.
     */
    void createPage(View view) {

        LinearLayout linLayout = (LinearLayout) view;

        LinearLayout pitch = (LinearLayout) view.findViewById(R.id.pitchEnvelop);
        LinearLayout roll = (LinearLayout) view.findViewById(R.id.rollEnvelop);

        TextView txtAxis = (TextView) pitch.findViewById(R.id.txtAxis);

        final ImageView rollBitmap = (ImageView) roll.findViewById(R.id.valuePlot);

        final ImageView pitchBitmap = (ImageView) pitch.findViewById(R.id.valuePlot);

        final SeekBar rollHighBar = (SeekBar) roll.findViewById(R.id.rollHighSeek);

        final SeekBar rollLowBar = (SeekBar) roll.findViewById(R.id.rollLowSeek);

        final TextView rollHighPos = (TextView) roll.findViewById(R.id.txtRollHighAngle);

        final TextView rollLowPos = (TextView) roll.findViewById(R.id.txtRollLowAngle);

        final SeekBar pitchHighBar = (SeekBar) pitch.findViewById(R.id.rollHighSeek);

        final SeekBar pitchLowBar = (SeekBar) pitch.findViewById(R.id.rollLowSeek);

        final TextView pitchHighPos = (TextView) pitch.findViewById(R.id.txtRollHighAngle);

        final TextView pitchLowPos = (TextView) pitch.findViewById(R.id.txtRollLowAngle);

        // Flight mode of this page, taken from the tag set in instantiateItem
        int flightMode = Integer.parseInt((String) view.getTag()) - 10000;

        // Progress is set before any listener is attached, so loading the stored values neither
        // redraws with an unmeasured size nor writes back to the model.
        rollHighBar.setProgress(currentModel.registerStruct.regs.autopilot.attitude[flightMode][0].envelopePos);
        rollLowBar.setProgress(currentModel.registerStruct.regs.autopilot.attitude[flightMode][0].envelopeNeg);
        rollHighPos.setText(Integer.toString(rollHighBar.getProgress()));
        rollLowPos.setText(Integer.toString(rollLowBar.getProgress()));

        pitchHighBar.setProgress(currentModel.registerStruct.regs.autopilot.attitude[flightMode][1].envelopePos);
        pitchLowBar.setProgress(currentModel.registerStruct.regs.autopilot.attitude[flightMode][1].envelopeNeg);
        pitchHighPos.setText(Integer.toString(pitchHighBar.getProgress()));
        pitchLowPos.setText(Integer.toString(pitchLowBar.getProgress()));

        // The image has no size until it is laid out, so measuring and the first drawing are
        // posted to run after layout.
        rollBitmap.post(new Runnable() {
            public void run() {
                bitmapHeight = rollBitmap.getHeight();
                bitmapWidth = rollBitmap.getWidth();
                createImage(bitmapWidth, bitmapHeight, rollHighBar.getProgress(), rollLowBar.getProgress(), rollBitmap, R.drawable.frontblue);
            }
        });

        pitchBitmap.post(new Runnable() {
            public void run() {
                bitmapHeight = pitchBitmap.getHeight();
                bitmapWidth = pitchBitmap.getWidth();
                createImage(bitmapWidth, bitmapHeight, pitchHighBar.getProgress(), pitchLowBar.getProgress(), pitchBitmap, R.drawable.safepitch);
            }
        });


        // While the bar is dragged only the label and plot change; the register is written once,
        // on release, in onStopTrackingTouch.
        rollHighBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                rollHighPos.setText(Integer.toString(progress));
                createImage(bitmapWidth, bitmapHeight, progress, rollLowBar.getProgress(), rollBitmap, R.drawable.frontblue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Three parents up from the seek bar must be the page root that carries the
                // flight-mode tag. The arguments select the roll axis (0) and the positive limit
                // (1).
                UpdateStruct((View) seekBar.getParent().getParent().getParent(), 0, seekBar.getProgress(), 1);
            }
        });

        rollLowBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                rollLowPos.setText(Integer.toString(progress));
                createImage(bitmapWidth, bitmapHeight, rollHighBar.getProgress(), progress, rollBitmap, R.drawable.frontblue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Roll axis (0), negative limit (0).
                UpdateStruct((View) seekBar.getParent().getParent().getParent(), 0, seekBar.getProgress(), 0);
            }
        });

        pitchHighBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pitchHighPos.setText(Integer.toString(progress));
                createImage(bitmapWidth, bitmapHeight, progress, pitchLowBar.getProgress(), pitchBitmap, R.drawable.safepitch);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Pitch axis (1), positive limit (1).
                UpdateStruct((View) seekBar.getParent().getParent().getParent(), 1, seekBar.getProgress(), 1);
            }
        });

        pitchLowBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pitchLowPos.setText(Integer.toString(progress));
                createImage(bitmapWidth, bitmapHeight, pitchHighBar.getProgress(), progress, pitchBitmap, R.drawable.safepitch);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Pitch axis (1), negative limit (0).
                UpdateStruct((View) seekBar.getParent().getParent().getParent(), 1, seekBar.getProgress(), 0);
            }
        });


        // Only the pitch half's axis label is set here; the roll half keeps the text from its
        // layout.
        txtAxis.setText("Pitch");

    }


    /**
     * Decodes the drawable, scales it to w by h, and overlays four translucent wedges of the oval
     * that fills the image. Angles start at 3 o'clock and grow clockwise. With PosValue 30 and
     * NegValue 20, the wedges span 0–30° and 180–210° clockwise, and 0 to −20° and 180–160°
     * counter-clockwise, which mirrors the limits on both sides. w and h must be above zero for
     * the scaling step.
     */
    void createImage(int w, int h, int PosValue, int NegValue, ImageView bm, int imageSource) {

        Bitmap mBitmap = BitmapFactory.decodeResource(this.getResources(),
                imageSource);

        // Scale the source image to the size of the target view
        mBitmap = Bitmap.createScaledBitmap(mBitmap, w, h, true);

        Canvas mCanvas = new Canvas(mBitmap);

        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Set up the RectF
        RectF rectf = new RectF(0, 0, w, h);

        // Opaque orange, whose alpha is then lowered to 80 of 255 so the image shows through the
        // wedges.
        mPaint.setColor(Color.argb(255, 255, 125, 0));

        // Set the transparent alpha
        mPaint.setAlpha(80);

        mCanvas.drawArc(rectf, 360, PosValue, true, mPaint);


        mCanvas.drawArc(rectf, 180, PosValue, true, mPaint);

        mCanvas.drawArc(rectf, 360, NegValue * -1, true, mPaint);


        mCanvas.drawArc(rectf, 180, NegValue * -1, true, mPaint);

        // Only the roll plot gets the "REAR" label, drawn 80 px left of the right edge near the
        // top.
        if (imageSource == R.drawable.frontblue) {
            //Writing the name of the directions
            mPaint.setColor(Color.BLACK);
            mPaint.setTextSize(30);
            mCanvas.drawText("REAR", w - 80, 30, mPaint);
        }

        bm.setImageBitmap(mBitmap);
    }

    /**
     * Stores one envelope limit for the flight mode of the page tag: nag_post 0 sets envelopeNeg
     * and 1 sets envelopePos. Any other value changes nothing, but the structure is still
     * synchronized. The byte cast keeps the low eight bits, so a value of 200 is stored as -56.
     */
    void UpdateStruct(View FlightModeUpdateView, int axis, int value, int nag_post) {

        int FlightMode = Integer.parseInt((String) FlightModeUpdateView.getTag())
                - 10000;

        switch (nag_post) {
            case 0:
                currentModel.registerStruct.regs.autopilot.attitude[FlightMode][axis].envelopeNeg = (byte) value;
                break;
            case 1:
                currentModel.registerStruct.regs.autopilot.attitude[FlightMode][axis].envelopePos = (byte) value;
                break;

        }

        ((AS3XManager) (getApplication())).synchronizeStructs(currentModel.registerStruct);

    }
}
