/*
 * Builds a two-page tutorial screen with a left and a right button. One page shows three looping
 * frame animations; the other shows an explanation. onCreate builds each AnimationDrawable from
 * three bitmap resources, sets it as an ImageView background and schedules its start half a second
 * later, then opens on the images page. clickedRight switches to the explanation and stops all
 * three animations; clickedLeft switches back and schedules their restart. The animation fields
 * are the state shared by onCreate and both click handlers, so the handlers depend on onCreate
 * having filled them first.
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

public class TutorialGains extends Activity{

	/**
	 * Built once in onCreate, then started again by clickedLeft and stopped by clickedRight.
	 */
	AnimationDrawable animation1;
	AnimationDrawable animation2;
	AnimationDrawable animation3;
	ImageView image1 ;
	ImageView image2 ;
	ImageView image3 ;
	
	/**
	 * Runs after onCreate and again on every return to this screen, so Utils.setOrientation is
	 * reapplied each time.
	 */
	@Override
	protected void onResume() {
	    super.onResume();
	    Utils.setOrientation(this);
	}
	
	/**
	 * Covers the deprecated getDrawable(int) and setBackgroundDrawable calls below.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_gains);
		
		image1 =(ImageView) findViewById(R.id.tutorial_image_1);
		image2 =(ImageView) findViewById(R.id.tutorial_image_2);
		image3 =(ImageView) findViewById(R.id.tutorial_image_3);
		final Button leftButton=(Button) findViewById(R.id.tutorial_left_button);
		final Button rightButton = (Button) findViewById(R.id.tutorial_right_button);
		// The screen opens on the images page, where only the right button is offered.
		leftButton.setVisibility(View.INVISIBLE);
		// Each animation is built in its own try block, so a failure while loading or casting one
		// set of frames does not skip the other animations or the page setup at the end.
		try{
			BitmapDrawable frame1= (BitmapDrawable) getResources().getDrawable(
					R.drawable.rate_gain_tutorial1);
			BitmapDrawable frame2= (BitmapDrawable) getResources().getDrawable(
					R.drawable.rate_gain_tutorial2);
			BitmapDrawable frame3= (BitmapDrawable) getResources().getDrawable(
					R.drawable.rate_gain_tutorial3);
		
			animation1= new AnimationDrawable();
			// The frame order 1, 2, 3, 2 swings back and forth, with no jump from the last image
			// to the first. One cycle lasts 500 + 400 + 400 + 400 = 1700 ms, and the first frame
			// is held longest.
			animation1.addFrame(frame1, 500);
			animation1.addFrame(frame2, 400);
			animation1.addFrame(frame3, 400);
			animation1.addFrame(frame2, 400);		
		
			// Passing false makes the sequence repeat until stop() is called.
			animation1.setOneShot(false);
			image1.setBackgroundDrawable(animation1);
		
        
			// The Handler binds to the UI thread's looper, so the Runnable runs there. The 500 ms
			// delay lets the ImageView attach to its window first, because start() called directly
			// inside onCreate may not animate.
			Handler h=new Handler();
	          h.postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                	animation1.start();
	                }
	            }, 500 );
		}catch(Exception e) { }  
		
        try{
			BitmapDrawable frame4= (BitmapDrawable) getResources().getDrawable(
					R.drawable.heading_gain_tutorial1);
			BitmapDrawable frame5= (BitmapDrawable) getResources().getDrawable(
					R.drawable.heading_gain_tutorial2);
			BitmapDrawable frame6= (BitmapDrawable) getResources().getDrawable(
					R.drawable.heading_gain_tutorial3);
			animation2= new AnimationDrawable();
			// Uses the same 1700 ms back-and-forth pattern as the first animation, here for the
			// second image.
			animation2.addFrame(frame4, 500);
			animation2.addFrame(frame5, 400);
			animation2.addFrame(frame6, 400);
			animation2.addFrame(frame5, 400);
			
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
        
        try{
			BitmapDrawable frame7= (BitmapDrawable) getResources().getDrawable(
					R.drawable.priority_tutorial1);
			BitmapDrawable frame8= (BitmapDrawable) getResources().getDrawable(
					R.drawable.priority_tutorial2);
			BitmapDrawable frame9= (BitmapDrawable) getResources().getDrawable(
					R.drawable.priority_tutorial3);
			animation3= new AnimationDrawable();
			// Uses the same 1700 ms back-and-forth pattern again, for the third image.
			animation3.addFrame(frame7, 500);
			animation3.addFrame(frame8, 400);
			animation3.addFrame(frame9, 400);
			animation3.addFrame(frame8, 400);
		    animation3.setOneShot(false);
        
		    image3.setBackgroundDrawable(animation3);   
		       
				Handler h2=new Handler();
				h2.postDelayed(new Runnable() {
					@Override
					public void run() {
						animation3.start();
					}
					}, 500 );
		  }catch(Exception e) { }  
    
		// Shows the images page and hides the explanation, which matches the left button being
		// hidden above.
		ScrollView scrollImages=(ScrollView) findViewById(R.id.tutorial_images);
		ScrollView scrollExplanation=(ScrollView) findViewById(R.id.tutorial_explanation);
		scrollImages.setVisibility(View.VISIBLE);
		scrollExplanation.setVisibility(View.INVISIBLE);
	}

	/**
	 * Goes back to the images page. It swaps which button is visible and posts each animation's
	 * start 500 ms later, as onCreate does, because clickedRight stopped them.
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
       
        Handler h2=new Handler();
        h2.postDelayed(new Runnable() {
                @Override
                public void run() {
                        animation3.start();
                }
        }, 500 );
	}
	
	/**
	 * Shows the explanation page and stops all three animations while their page is hidden.
	 * Together with clickedLeft it keeps the rule that exactly one of the two buttons is visible
	 * at a time.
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
	    animation3.stop();
	}
}
