/*
 * Shows a two-page balance tutorial: an image page that loops three drawables, and a text page,
 * toggled with left and right buttons. onCreate builds the animation, attaches it as the image
 * background, starts it after half a second, and opens on the image page with the left button
 * hidden. clickedRight hides the images, swaps the buttons and stops the animation; clickedLeft
 * reverses that and schedules a fresh start. The animation field links these methods, so the
 * handlers need onCreate to have filled it.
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

public class TutorialBalance extends Activity {

	/**
	 * Created in onCreate and used again by both button handlers; remains null if loading the
	 * frames fails.
	 */
	AnimationDrawable animation1;
	
	ImageView image1;
	
	 @Override
	 protected void onResume() {
	     super.onResume();
	     // Reapplies the orientation from Utils each time the activity resumes, not only when it
	     // is first created.
	     Utils.setOrientation(this);
	 }
	 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_balance);
        
        image1 = (ImageView) this.findViewById(R.id.tutorial_image_1);
        
        Button left = (Button) this.findViewById(R.id.tutorial_left_button);
        Button right = (Button) this.findViewById(R.id.tutorial_right_button);
        
        // No left page exists at the start, so that button stays hidden until clickedRight runs.
        left.setVisibility(View.INVISIBLE);
        
        try{
	        // A failed load or a non-bitmap resource throws here, and the empty catch leaves the
	        // screen without animation.
	        BitmapDrawable frame1 = (BitmapDrawable) getResources().getDrawable(R.drawable.balance_tutorial1);
	        BitmapDrawable frame2 = (BitmapDrawable) getResources().getDrawable(R.drawable.balance_tutorial2);
	        BitmapDrawable frame3 = (BitmapDrawable) getResources().getDrawable(R.drawable.balance_tutorial3);
	        
	        animation1 = new AnimationDrawable();
	        // The frames play 1-2-3-2 and loop back to 1, a 500 + 3 × 400 = 1700 ms cycle that
	        // sways without a jump.
	        animation1.addFrame(frame1, 500);
	        animation1.addFrame(frame2, 400);
	        animation1.addFrame(frame3, 400);
	        animation1.addFrame(frame2, 400);
	
	        animation1.setOneShot(false);
	        
	        image1.setBackgroundDrawable(animation1);
	        
	        Handler handler = new Handler();
	        handler.postDelayed(new Runnable() {
	            public void run(){                              
	               animation1.start();
	            }
	        },500);
        }catch(Exception e){
        	
        } 
        
        
        ScrollView images = (ScrollView)findViewById(R.id.tutorial_images);
        ScrollView explanation = (ScrollView)findViewById(R.id.tutorial_explanation);
        
        images.setVisibility(ScrollView.VISIBLE);
        explanation.setVisibility(ScrollView.INVISIBLE);
        
        
        
    }

    /**
     * Inflates the dashboard_tutorial menu resource; returning true lets the menu appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.dashboard_tutorial, menu);
        return true;
    }
    
    
    /**
     * Returns to the image page, puts the right button back, and restarts the loop after 500 ms.
     */
    public void clickedLeft(View v){
        
        ScrollView images = (ScrollView)findViewById(R.id.tutorial_images);
        ScrollView explanation = (ScrollView)findViewById(R.id.tutorial_explanation);
        
        images.setVisibility(ScrollView.VISIBLE);
        explanation.setVisibility(ScrollView.INVISIBLE);
        
        Button left = (Button) this.findViewById(R.id.tutorial_left_button);
        Button right = (Button) this.findViewById(R.id.tutorial_right_button);
        
        left.setVisibility(View.INVISIBLE);
        right.setVisibility(View.VISIBLE);
        
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run(){                              
               animation1.start();
            }
        },500);
    	
    }
    
    
    /**
     * Switches to the text page and halts the animation, which clickedLeft later restarts.
     */
    public void clickedRight(View v){
        Button left = (Button) this.findViewById(R.id.tutorial_left_button);
        Button right = (Button) this.findViewById(R.id.tutorial_right_button);
        
        
        ScrollView images = (ScrollView)findViewById(R.id.tutorial_images);
        ScrollView explanation = (ScrollView)findViewById(R.id.tutorial_explanation);
        
        images.setVisibility(ScrollView.INVISIBLE);
        explanation.setVisibility(ScrollView.VISIBLE);
        
        left.setVisibility(View.VISIBLE);
        right.setVisibility(View.INVISIBLE);
        
    	animation1.stop();
    	
    }
    
}
