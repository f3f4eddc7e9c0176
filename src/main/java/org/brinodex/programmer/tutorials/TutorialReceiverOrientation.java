/*
 * Builds a two-page tutorial screen that switches between an images page with two looping frame
 * animations and an explanation page. onCreate loads the bitmap frames, wraps each set in an
 * AnimationDrawable set as an ImageView background, and posts each start() 500 ms later.
 * clickedRight hides the images and stops the animations; clickedLeft brings the images back and
 * posts new starts. The animation fields are the state the click handlers share with onCreate, so
 * onCreate must run first. It also inflates an options menu.
 */
package org.brinodex.programmer.tutorials;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;

public class TutorialReceiverOrientation extends Activity {

	/**
	 * Filled in onCreate and used by both click handlers to start or stop the loops.
	 */
	AnimationDrawable animation1;
	AnimationDrawable animation2;
	ImageView image1 ;
	ImageView image2 ;
    /**
     * Runs after onCreate and again on each return to the screen, so Utils.setOrientation is
     * applied every time.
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
		setContentView(R.layout.activity_tutorial_receiver_orientation);
		
		image1 =(ImageView) findViewById(R.id.tutorial_image_1);
		image2 =(ImageView) findViewById(R.id.tutorial_image_2);
		final Button leftButton=(Button) findViewById(R.id.tutorial_left_button);
		final Button rightButton = (Button) findViewById(R.id.tutorial_right_button);
		// The screen opens on the images page, where only the right button is shown.
		leftButton.setVisibility(View.INVISIBLE);
		
		// Each animation has its own try block, so an error here does not prevent the second
		// animation or the page setup.
		try{
			BitmapDrawable frame1= (BitmapDrawable) getResources().getDrawable(
					R.drawable.receiver_orientation_tutorial1);
			BitmapDrawable frame2= (BitmapDrawable) getResources().getDrawable(
					R.drawable.receiver_orientation_tutorial2);
			BitmapDrawable frame3= (BitmapDrawable) getResources().getDrawable(
					R.drawable.receiver_orientation_tutorial3);
			BitmapDrawable frame4= (BitmapDrawable) getResources().getDrawable(
					R.drawable.receiver_orientation_tutorial4);
			animation1= new AnimationDrawable();
			// The sequence 1, 2, 3, 4, 3, 2 runs forward and back, so the loop never jumps from
			// frame 4 to frame 1. One cycle is 500 + 5 × 400 = 2500 ms.
			animation1.addFrame(frame1, 500);
			animation1.addFrame(frame2, 400);
			animation1.addFrame(frame3, 400);
			animation1.addFrame(frame4, 400);
			animation1.addFrame(frame3, 400);
			animation1.addFrame(frame2, 400);
			// Passing false repeats the sequence until stop() is called.
			animation1.setOneShot(false);
			image1.setBackgroundDrawable(animation1);
		
	          // The post runs on the UI thread after 500 ms, once the ImageView is attached to its
	          // window; calling start() directly in onCreate may not animate.
	          Handler h=new Handler();
	          h.postDelayed(new Runnable() {
	                	@Override
	                	public void run() {
	                		animation1.start();
	                	}
	        	  }, 500 );
		}catch(Exception e) { }  
		
    
		// These local frame names repeat those of the first block without conflict, because each
		// try block has its own scope.
		try{
			BitmapDrawable frame1= (BitmapDrawable) getResources().getDrawable(
					R.drawable.receiver_orientation_tutorial5);
			BitmapDrawable frame2= (BitmapDrawable) getResources().getDrawable(
					R.drawable.receiver_orientation_tutorial6);
			BitmapDrawable frame3= (BitmapDrawable) getResources().getDrawable(
					R.drawable.receiver_orientation_tutorial7);
		
			animation2= new AnimationDrawable();
			// The order 1, 2, 3, 2 gives a back-and-forth loop of 500 + 400 + 400 + 400 = 1700 ms.
			animation2.addFrame(frame1, 500);
			animation2.addFrame(frame2, 400);
			animation2.addFrame(frame3, 400);
			animation2.addFrame(frame2, 400);
		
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
    
        
		// Shows the images page and hides the explanation, which agrees with the hidden left
		// button.
		ScrollView scrollImages=(ScrollView) findViewById(R.id.tutorial_images);
		ScrollView scrollExplanation=(ScrollView) findViewById(R.id.tutorial_explanation);
		scrollImages.setVisibility(View.VISIBLE);
		scrollExplanation.setVisibility(View.INVISIBLE);
	}

	/**
	 * Returning true lets the inflated menu be displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dashboard_tutorial, menu);
		return true;
	}
	
	/**
	 * Returns to the images page and swaps the buttons. It schedules both animations to start
	 * again 500 ms later, since clickedRight stopped them.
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
	 * Shows the explanation page and stops both loops while their images are hidden. Together with
	 * clickedLeft it keeps exactly one button visible.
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
