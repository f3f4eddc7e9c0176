package org.brinodex.programmer.extraclass;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import org.brinodex.programmer.R;

/**
 * Custom view with a slider
 * @note: size is taken from the layout params provided in the constructor
 */
public class SpektrumSwitch {
    /**
     * Container view holding the track sides and the thumb
     */
    public FrameLayout switchView;
    /**
     * Notify listeners that the switch state has changed
     */
    private ObservableSwitch notifier = new ObservableSwitch();

    /**
     * Used to know the current state of the switch
     */
    public boolean state;

    /**
     * On side of the switch
     */
    private TextView trackOn;
    
    /**
     * Off side of the switch
     */
    private TextView trackOff;
    
    /**
     * Slide thumb
     */
    private ImageView thumb;

/**
     * Total width of the switch
     */
    private int width;
    
    /**
     * Total height of the switch
     */
    private int height;

    /**
     * Builds the switch from three stacked children inside one FrameLayout: the on track, the off
     * track and the thumb. The left margins alone decide which track shows and where the thumb
     * sits. Every child is sized from params.width and params.height, so those must be pixel
     * values, not MATCH_PARENT or WRAP_CONTENT.
     */
    public SpektrumSwitch(boolean isOn, FrameLayout.LayoutParams params, Context context, String zero, String one, int tag) {
        // Create views
        trackOn = new TextView(context);
        trackOn.setBackgroundResource(R.drawable.switch_on);
        trackOn.setText("  "+one);

        // Read size from the layout params
        width = params.width;
        height = params.height;

        // Tracks take 80% of the height, centred vertically. For example, a height of 50 gives
        // tracks 40 px tall.
        FrameLayout.LayoutParams onParams = new FrameLayout.LayoutParams(width, (int)(height * 0.8d), Gravity.CENTER_VERTICAL);
        onParams.setMargins(0, 0, 0, 0);
        trackOn.setLayoutParams(onParams);
        trackOn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Text size is 35% of the full height in pixels; a height of 50 gives 17.5 px text.
        trackOn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(height * 0.35d));
        trackOn.setTextColor(0xffffffff);

        // Setup layoutparms for switch off side
        FrameLayout.LayoutParams offParams = new FrameLayout.LayoutParams(width, (int)(height * 0.8d), Gravity.CENTER_VERTICAL);
        // The off track starts shifted a full width to the right, pushing it past the visible area
        // until changeSwitchState moves it.
        offParams.setMargins(width, 0, 0, 0);

        trackOff = new TextView(context);
        trackOff.setBackgroundResource(R.drawable.switch_off);
        trackOff.setLayoutParams(offParams);
        trackOff.setText(zero+"  ");
        trackOff.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(height * 0.35d));
        trackOff.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        trackOff.setTextColor(0xff444444);


        // Add thumb
        FrameLayout.LayoutParams thumbParams = new FrameLayout.LayoutParams((int)(height * 0.8d), (int)(height * 0.8d), Gravity.CENTER_VERTICAL);
        // The thumb is a square with sides at 80% of the height. Its starting margin is replaced
        // as soon as changeSwitchState runs below.
        thumbParams.setMargins(width, 0, 0, 0);

        thumb = new ImageView(context);
        thumb.setImageResource(R.drawable.switch_knob);
        thumb.setLayoutParams(thumbParams);

        switchView = new FrameLayout(context);
        switchView.setLayoutParams(params);

        // Add all the elements
        switchView.addView(trackOff);
        // Children added later are drawn on top, so the thumb always draws over both tracks.
        switchView.addView(trackOn);
        switchView.addView(thumb);
        // The tag is boxed as an Integer because the click listener casts it back to Number for
        // observers.
        switchView.setTag(Integer.valueOf(tag));

        // Init switch
        changeSwitchState(isOn);
        // Click listener
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Invert state
                state = !state;
                // The state is flipped before observers are notified, so listeners receive the new
                // value.
                changeSwitchState(state);
                // Notify listeners
                notifier.notifyObservers(new Number[] { (Number) switchView.getTag(), (state ? 1 : 0) });
            }
        });
    }

    /**
     * Slides the views by resetting left margins. When on, the on track sits at 0, the off track
     * sits off to the right, and the thumb is flush right. When off, this is mirrored. The method
     * does not notify observers, so setting the state from code never fires a listener.
     */
    public void changeSwitchState(boolean isOn) {
        state = isOn;
        if(isOn)
        {
            // On side
            FrameLayout.LayoutParams onParams = (FrameLayout.LayoutParams) trackOn.getLayoutParams();
            onParams.setMargins(0, 0, 0, 0);
            trackOn.setLayoutParams(onParams);

            // Off side
            FrameLayout.LayoutParams offParams = (FrameLayout.LayoutParams) trackOff.getLayoutParams();
            offParams.setMargins(width, 0, 0, 0);
            trackOff.setLayoutParams(offParams);

            // Thumb
            FrameLayout.LayoutParams thumbParams = (FrameLayout.LayoutParams) thumb.getLayoutParams();
            // The thumb's right edge meets the switch's right edge. For example, width 120 and a
            // thumb of 40 give a margin of 80.
            thumbParams.setMargins(width - thumbParams.width, 0, 0, 0);
            thumb.setLayoutParams(thumbParams);
        }
        else
        {
            // On side
            FrameLayout.LayoutParams onParams = (FrameLayout.LayoutParams) trackOn.getLayoutParams();
            onParams.setMargins(width, 0, 0, 0);
            trackOn.setLayoutParams(onParams);

            // Off side
            FrameLayout.LayoutParams offParams = (FrameLayout.LayoutParams) trackOff.getLayoutParams();
            offParams.setMargins(0, 0, 0, 0);
            trackOff.setLayoutParams(offParams);

            // Thumb
            FrameLayout.LayoutParams thumbParams = (FrameLayout.LayoutParams) thumb.getLayoutParams();
            thumbParams.setMargins(0, 0, 0, 0);
            thumb.setLayoutParams(thumbParams);
        }
    }
    /**
     * Add observer to be notified of change
     */
    public void addObserver(Observer obs) {
        notifier.addObserver(obs);
    }

    /**
     * Remove observer
     */
    public void removeObserver(Observer obs) {
        notifier.deleteObserver(obs);
    }


    /**
     * Observable that always marks itself changed before notifying
     */
    class ObservableSwitch extends Observable {
        @Override
        public void notifyObservers(Object data) {
            // java.util.Observable ignores notifyObservers unless setChanged was called first.
            // Without this line, listeners would never be called.
            setChanged();
            super.notifyObservers(data);
        }
    }
}
