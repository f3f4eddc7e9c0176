/*
 * Shows a two-page tutorial: one page holds two looping frame animations and the other holds
 * explanatory text, and left and right buttons switch between them. onCreate builds both
 * AnimationDrawables into the shared fields, sets them as image backgrounds and schedules their
 * start. clickedRight shows the explanation, swaps the buttons and stops both animations.
 * clickedLeft reverses that and schedules the animations to start again. Only one button is
 * visible at a time, so each page offers only the way to the other page.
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

public class TutorialTravel extends Activity {
	
	/**
	 * Built once in onCreate and reused by both click handlers, which only start and stop it and
	 * never rebuild it.
	 */
	AnimationDrawable animation1;
	AnimationDrawable animation2;
	ImageView image1;
	ImageView image2;
	
	@Override
	protected void onResume(){
		// Utils.setOrientation runs on every resume, so it applies again when returning to this
		// screen, not only on first creation.
		super.onResume();
		Utils.setOrientation(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_travel);	
		
		image1 = (ImageView) findViewById(R.id.tutorial_image_1);
		image2 = (ImageView) findViewById(R.id.tutorial_image_2);
		
		Button leftButton = (Button) findViewById(R.id.tutorial_left_button);
		Button rightButton = (Button) findViewById(R.id.tutorial_right_button);
		// The screen opens on the image page, so only the right button is shown.
		leftButton.setVisibility(View.INVISIBLE);
		
		// Each animation loads in its own try block, so a failure loading one set of frames does
		// not stop the other animation from being built.
		try{	
			//Load up animation_1
			BitmapDrawable frame1 = (BitmapDrawable) this.getResources().getDrawable(R.drawable.travel_tutorial1);
			BitmapDrawable frame2 = (BitmapDrawable) this.getResources().getDrawable(R.drawable.travel_tutorial2);
			BitmapDrawable frame3 = (BitmapDrawable) this.getResources().getDrawable(R.drawable.travel_tutorial3);
			
			animation1 = new AnimationDrawable();
			// Frames play 1, 2, 3, 3, 2 and then repeat. The first holds 500 ms and the rest 400
			// ms each, so one cycle lasts 500 + 4 × 400 = 2100 ms.
			animation1.addFrame(frame1,500);
			animation1.addFrame(frame2,400);
			animation1.addFrame(frame3,400);
			animation1.addFrame(frame3,400);
			animation1.addFrame(frame2,400);
			animation1.setOneShot(false);
			
			image1.setBackgroundDrawable(animation1);
			
			// The no-argument Handler binds to the current thread's Looper, so start() runs on the
			// UI thread 500 ms later, after onCreate has returned, rather than inside onCreate.
			final Handler handler1 = new Handler(); 
			handler1.postDelayed(new Runnable() { 
			     public void run() { 
			    	 animation1.start();
			     } 
			}, 500);
		}catch(Exception e){
			//Nothing
		}
		
		try{
			//load up animation_2
			BitmapDrawable frame4 = (BitmapDrawable) this.getResources().getDrawable(R.drawable.travel_tutorial4);
			BitmapDrawable frame5 = (BitmapDrawable) this.getResources().getDrawable(R.drawable.travel_tutorial5);
			BitmapDrawable frame6 = (BitmapDrawable) this.getResources().getDrawable(R.drawable.travel_tutorial6);
			BitmapDrawable frame7 = (BitmapDrawable) this.getResources().getDrawable(R.drawable.travel_tutorial7);
			
			animation2 = new AnimationDrawable();
			// Frames play 4, 5, 6, 7, 6, 5 and repeat: 500 + 5 × 400 = 2500 ms per cycle. Because
			// the two cycle lengths differ, the two images do not stay in step.
			animation2.addFrame(frame4,500);
			animation2.addFrame(frame5,400);
			animation2.addFrame(frame6,400);
			animation2.addFrame(frame7,400);
			animation2.addFrame(frame6,400);
			animation2.addFrame(frame5,400);
			animation2.setOneShot(false);
			
			image2.setBackgroundDrawable(animation2);
			
			final Handler handler2 = new Handler(); 
			handler2.postDelayed(new Runnable() { 
			     public void run() { 
			    	 animation2.start();
			     } 
			}, 500);
		}catch(Exception e){
			//nothing
		}
		
		ScrollView scrollImages = (ScrollView) findViewById(R.id.tutorial_images);
		ScrollView scrollExplanation = (ScrollView) findViewById(R.id.tutorial_explanation);
		
		// Images are visible and the explanation hidden, the same page state that clickedLeft
		// restores.
		scrollImages.setVisibility(View.VISIBLE);
		scrollExplanation.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dashboard_tutorial, menu);
		return true;
	}
	
	/**
	 * Switches back to the image page and restores the opening button state. Each press posts a
	 * fresh delayed start for both animations, which clickedRight stopped.
	 */
	public void clickedLeft(View v){
		ScrollView scrollImages = (ScrollView) findViewById(R.id.tutorial_images);
		ScrollView scrollExplanation = (ScrollView) findViewById(R.id.tutorial_explanation);
		
		scrollImages.setVisibility(View.VISIBLE);
		scrollExplanation.setVisibility(View.INVISIBLE);
		
		Button leftButton = (Button) findViewById(R.id.tutorial_left_button);
		Button rightButton = (Button) findViewById(R.id.tutorial_right_button);
		leftButton.setVisibility(View.INVISIBLE);
		rightButton.setVisibility(View.VISIBLE);
		
		final Handler handler1 = new Handler(); 
		handler1.postDelayed(new Runnable() { 
		     public void run() { 
		    	 animation1.start();
		     } 
		}, 500);
		
		final Handler handler2 = new Handler(); 
		handler2.postDelayed(new Runnable() { 
		     public void run() { 
		    	 animation2.start();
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
		
		// Stops both loops while their images are hidden; clickedLeft schedules them to start
		// again.
		animation1.stop();
		animation2.stop();
	}
}
