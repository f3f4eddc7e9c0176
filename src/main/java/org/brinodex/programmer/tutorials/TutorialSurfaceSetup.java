/*
 * Builds a two-page tutorial screen with a left and a right button. One page holds two looping
 * frame animations, and the other holds an explanation. onCreate turns sets of bitmap resources
 * into AnimationDrawables, sets them as ImageView backgrounds, posts their starts half a second
 * later and opens on the images page. clickedRight switches to the explanation and stops both
 * animations; clickedLeft switches back and posts new starts. The animation fields tie onCreate to
 * the two click handlers. An options menu is inflated as well.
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

public class TutorialSurfaceSetup extends Activity {

	/**
	 * Set up in onCreate and then restarted or stopped by the click handlers.
	 */
	AnimationDrawable animation1;
	AnimationDrawable animation2;
	ImageView image1 ;
	ImageView image2 ;
	
    /**
     * Runs after onCreate and on every resume, so Utils.setOrientation is applied again each time.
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
		setContentView(R.layout.activity_tutorial_surface_setup);
		
		image1 =(ImageView) findViewById(R.id.tutorial_image_1);
		image2 =(ImageView) findViewById(R.id.tutorial_image_2);
		final Button leftButton=(Button) findViewById(R.id.tutorial_left_button);
		final Button rightButton = (Button) findViewById(R.id.tutorial_right_button);
		// The screen starts on the images page with only the right button visible.
		leftButton.setVisibility(View.INVISIBLE);

		// A failure in this block skips only the first animation; the second block and the page
		// setup still run.
		try{
			BitmapDrawable frame1= (BitmapDrawable) getResources().getDrawable(
					R.drawable.surface_setup_tutorial1);
			BitmapDrawable frame2= (BitmapDrawable) getResources().getDrawable(
					R.drawable.surface_setup_tutorial2);
			BitmapDrawable frame3= (BitmapDrawable) getResources().getDrawable(
					R.drawable.surface_setup_tutorial3);
			animation1= new AnimationDrawable();
			// The frames play 1, 2, 3, 2 so the loop moves back and forth, for a cycle of 500 +
			// 400 + 400 + 400 = 1700 ms.
			animation1.addFrame(frame1, 500);
			animation1.addFrame(frame2, 400);
			animation1.addFrame(frame3, 400);
			animation1.addFrame(frame2, 400);
		
			animation1.setOneShot(false);
			image1.setBackgroundDrawable(animation1);
		
			// The 500 ms delayed post runs start() on the UI thread after the ImageView is
			// attached to its window, since start() inside onCreate may not animate.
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
					R.drawable.subtrim_tutorial1);
			BitmapDrawable frame5= (BitmapDrawable) getResources().getDrawable(
					R.drawable.subtrim_tutorial2);
			BitmapDrawable frame6= (BitmapDrawable) getResources().getDrawable(
					R.drawable.subtrim_tutorial3);
			BitmapDrawable frame7= (BitmapDrawable) getResources().getDrawable(
					R.drawable.subtrim_tutorial4);
			animation2= new AnimationDrawable();
			// The frames play 1, 2, 3, 4, 3, 2, a back-and-forth loop of 500 + 5 × 400 = 2500 ms.
			animation2.addFrame(frame4, 500);
			animation2.addFrame(frame5, 400);
			animation2.addFrame(frame6, 400);
			animation2.addFrame(frame7, 400);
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
		
		// Shows the images page and hides the explanation, matching the hidden left button.
		ScrollView scrollImages=(ScrollView) findViewById(R.id.tutorial_images);
		ScrollView scrollExplanation=(ScrollView) findViewById(R.id.tutorial_explanation);
		scrollImages.setVisibility(View.VISIBLE);
		scrollExplanation.setVisibility(View.INVISIBLE);
	}
	/**
	 * Returning true makes the inflated menu shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dashboard_tutorial, menu);
		return true;
	}
	
	/**
	 * Switches back to the images page and swaps the buttons. Both animations get new starts
	 * posted 500 ms later, because clickedRight stopped them.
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
 * Switches to the explanation page, swaps the buttons and stops both animations. Together with
 * clickedLeft it keeps exactly one of the two buttons visible.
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
