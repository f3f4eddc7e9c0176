/*
 * Runs the same two-page tutorial with a single looping animation. onCreate builds it into
 * animation1 and starts it after 500 ms. clickedRight switches to the explanation page, swaps the
 * button visibility and stops the animation, and clickedLeft switches back and starts it again
 * after the same delay.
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

public class TutorialWingType extends Activity {

	/**
	 * Built in onCreate; the click handlers only start and stop it.
	 */
	AnimationDrawable animation1;
	ImageView image1;
	
	@Override
	protected void onResume(){
		super.onResume();
		// Runs on every resume, not only after onCreate, so returning to this screen reapplies it.
		Utils.setOrientation(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_wing_type);		
		image1 = (ImageView) findViewById(R.id.tutorial_image_1);
		
		Button leftButton = (Button) findViewById(R.id.tutorial_left_button);
		Button rightButton = (Button) findViewById(R.id.tutorial_right_button);
		// Opens on the image page, so only the right button is visible.
		leftButton.setVisibility(View.INVISIBLE);
		
		try{	
			//Load up animation_1
			BitmapDrawable frame1 = (BitmapDrawable) this.getResources().getDrawable(R.drawable.wing_type_tutorial1);
			BitmapDrawable frame2 = (BitmapDrawable) this.getResources().getDrawable(R.drawable.wing_type_tutorial2);
			BitmapDrawable frame3 = (BitmapDrawable) this.getResources().getDrawable(R.drawable.wing_type_tutorial3);
			
			animation1 = new AnimationDrawable();
			// Frames play 1, 2, 3, 2 and then loop back to 1. The first holds 500 ms and the
			// others 400 ms, so one cycle takes 500 + 3 × 400 = 1700 ms.
			animation1.addFrame(frame1,500);
			animation1.addFrame(frame2,400);
			animation1.addFrame(frame3,400);
			animation1.addFrame(frame2,400);
			animation1.setOneShot(false);
			
			image1.setBackgroundDrawable(animation1);
			
			// The Handler is bound to the UI thread's Looper, so start() runs there 500 ms later,
			// once onCreate has returned.
			final Handler handler1 = new Handler(); 
			handler1.postDelayed(new Runnable() { 
			     public void run() { 
			    	 animation1.start();
			     } 
			}, 500);
		}catch(Exception e){
			//Nothing
		}
		
		ScrollView scrollImages = (ScrollView) findViewById(R.id.tutorial_images);
		ScrollView scrollExplanation = (ScrollView) findViewById(R.id.tutorial_explanation);
		
		// Image page shown and explanation hidden, matching the button state set above.
		scrollImages.setVisibility(View.VISIBLE);
		scrollExplanation.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dashboard_tutorial, menu);
		return true;
	}

	public void clickedLeft(View v){
		ScrollView scrollImages = (ScrollView) findViewById(R.id.tutorial_images);
		ScrollView scrollExplanation = (ScrollView) findViewById(R.id.tutorial_explanation);
		
		scrollImages.setVisibility(View.VISIBLE);
		scrollExplanation.setVisibility(View.INVISIBLE);
		
		Button leftButton = (Button) findViewById(R.id.tutorial_left_button);
		Button rightButton = (Button) findViewById(R.id.tutorial_right_button);
		leftButton.setVisibility(View.INVISIBLE);
		rightButton.setVisibility(View.VISIBLE);
		
		// Each press posts a new delayed start, restarting the animation that clickedRight
		// stopped.
		final Handler handler1 = new Handler(); 
		handler1.postDelayed(new Runnable() { 
		     public void run() { 
		    	 animation1.start();
		     } 
		}, 500);
	}
	
	public void clickedRight(View v){
		Button leftButton = (Button) findViewById(R.id.tutorial_left_button);
		Button rightButton = (Button) findViewById(R.id.tutorial_right_button);
		ScrollView scrollImages = (ScrollView) findViewById(R.id.tutorial_images);
		ScrollView scrollExplanation = (ScrollView) findViewById(R.id.tutorial_explanation);
		
		scrollImages.setVisibility(View.INVISIBLE);
		scrollExplanation.setVisibility(View.VISIBLE);
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.INVISIBLE);
		
		// Stops the loop while the image page is hidden; clickedLeft schedules it to start again.
		animation1.stop();
	}
}
