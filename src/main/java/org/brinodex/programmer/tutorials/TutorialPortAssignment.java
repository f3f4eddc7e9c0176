/*
 * Builds a two-page tutorial screen with a left and a right button. One page shows two looping
 * frame animations; the other shows an explanation. onCreate builds each AnimationDrawable from
 * bitmap resources, sets it as an ImageView background, schedules its start 500 ms later and opens
 * on the images page. clickedRight shows the explanation and stops both animations; clickedLeft
 * shows the images again and reschedules their start. The two animation fields carry this state
 * from onCreate to the click handlers.
 */
package org.brinodex.programmer.tutorials;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;

public class TutorialPortAssignment extends Activity {

	/**
	 * Created in onCreate, then restarted by clickedLeft and stopped by clickedRight.
	 */
	AnimationDrawable animation1;
	AnimationDrawable animation2;
	ImageView image1 ;
	ImageView image2 ;
	
    /**
     * Runs after onCreate and on every return to the screen, so Utils.setOrientation is reapplied
     * each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Utils.setOrientation(this);
    }
	
	/**
	 * Covers the deprecated getDrawable(int) and setBackgroundDrawable calls.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_port_assignment);
		
		image1 =(ImageView) findViewById(R.id.tutorial_image_1);
		image2 =(ImageView) findViewById(R.id.tutorial_image_2);
	
		final Button leftButton=(Button) findViewById(R.id.tutorial_left_button);
		final Button rightButton = (Button) findViewById(R.id.tutorial_right_button);
		// The screen opens on the images page, so only the right button starts visible.
		leftButton.setVisibility(View.INVISIBLE);

		// A failure in this block leaves animation1 unbuilt but does not stop the second block or
		// the page setup below.
		try{
			BitmapDrawable frame1= (BitmapDrawable) getResources().getDrawable(
					R.drawable.ports_tutorial1);
			BitmapDrawable frame2= (BitmapDrawable) getResources().getDrawable(
					R.drawable.ports_tutorial2);
			BitmapDrawable frame3= (BitmapDrawable) getResources().getDrawable(
					R.drawable.ports_tutorial3);
			BitmapDrawable frame4= (BitmapDrawable) getResources().getDrawable(
					R.drawable.ports_tutorial4);
			animation1= new AnimationDrawable();
			// Four frames of 600 ms each play straight through in order. One cycle takes 4 × 600 =
			// 2400 ms before it wraps from frame 4 back to frame 1.
			animation1.addFrame(frame1, 600);
			animation1.addFrame(frame2, 600);
			animation1.addFrame(frame3, 600);
			animation1.addFrame(frame4, 600);

			// Passing false keeps the animation looping until stop().
			animation1.setOneShot(false);
			image1.setBackgroundDrawable(animation1);
		
	          // The Handler posts to the UI thread. The 500 ms delay lets the ImageView attach to
	          // its window before start(), which may not animate when called inside onCreate.
	          Handler h=new Handler();
	          h.postDelayed(new Runnable() {
	                	@Override
	                	public void run() {
	                		animation1.start();
	                	}
	          }, 500 );
		}catch(Exception e) { }  
		
        try{
			BitmapDrawable frame5= (BitmapDrawable) getResources().getDrawable(
					R.drawable.ports_tutorial5);
			BitmapDrawable frame6= (BitmapDrawable) getResources().getDrawable(
					R.drawable.ports_tutorial6);
			BitmapDrawable frame7= (BitmapDrawable) getResources().getDrawable(
					R.drawable.ports_tutorial7);

			animation2= new AnimationDrawable();
			// Three 600 ms frames give an 1800 ms loop that also wraps from the last frame to the
			// first.
			animation2.addFrame(frame5, 600);
			animation2.addFrame(frame6, 600);
			animation2.addFrame(frame7, 600);

			animation2.setOneShot(false);
			image2.setBackgroundDrawable(animation2);
        
	          Handler h1=new Handler();
	          h1.postDelayed(new Runnable() {
                @Override
                public void run() {
                	animation2.start();
                }
        }, 500 );
        }catch(Exception e) { }  
     
		// Shows the images page and hides the explanation, matching the button visibility set
		// above.
		ScrollView scrollImages=(ScrollView) findViewById(R.id.tutorial_images);
		ScrollView scrollExplanation=(ScrollView) findViewById(R.id.tutorial_explanation);
		scrollImages.setVisibility(View.VISIBLE);
		scrollExplanation.setVisibility(View.INVISIBLE);
	}

	/**
	 * Returns to the images page, swaps the buttons and posts both animation starts 500 ms later,
	 * because clickedRight stopped them.
	 */
	public void clickedLeft (View v){
	    final ScrollView scrollImages=(ScrollView) findViewById(R.id.tutorial_images);
	    final ScrollView scrollExplanation=(ScrollView) findViewById(R.id.tutorial_explanation);
	    scrollImages.setVisibility(View.VISIBLE);
	    scrollExplanation.setVisibility(View.INVISIBLE);
	    final Button leftButton=(Button) findViewById(R.id.tutorial_left_button);
	    final Button rightButton = (Button) findViewById(R.id.tutorial_right_button);
	    leftButton.setVisibility(View.INVISIBLE);
	    rightButton.setVisibility(View.VISIBLE);
	    Handler h=new Handler();
        h.postDelayed(new Runnable() {
                @Override
                public void run() {
                        animation1.start();
                }
        }, 500 );
        Handler h1=new Handler();
        h1.postDelayed(new Runnable() {
                @Override
                public void run() {
                        animation2.start();
                }
        }, 500 );
	}
	
	/**
	 * Shows the explanation page, swaps the buttons and stops both animations while they are
	 * hidden. With clickedLeft it keeps exactly one button visible.
	 */
	public void clickedRight (View v){
	    final Button leftButton=(Button) findViewById(R.id.tutorial_left_button);
	    final Button rightButton = (Button) findViewById(R.id.tutorial_right_button);
	    final ScrollView scrollImages=(ScrollView) findViewById(R.id.tutorial_images);
	    final ScrollView scrollExplanation=(ScrollView) findViewById(R.id.tutorial_explanation);
	    scrollImages.setVisibility(View.INVISIBLE);
	    scrollExplanation.setVisibility(View.VISIBLE);
	    leftButton.setVisibility(View.VISIBLE);
	    rightButton.setVisibility(View.INVISIBLE);
	    animation1.stop();
	    animation2.stop();
	}
}
