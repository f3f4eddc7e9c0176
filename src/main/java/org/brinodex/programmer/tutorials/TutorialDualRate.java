/*
 * Runs a two-page dual-rate tutorial whose first page carries two looping animations, each on its
 * own ImageView, and whose second page is an explanation. onCreate builds each animation in its
 * own try block from a separate drawable set and starts both after 500 ms. It opens on the image
 * page with the left button hidden. clickedRight shows the explanation and stops both loops;
 * clickedLeft shows the images again and restarts both after the same delay. Both click handlers
 * use the two animation fields that onCreate set.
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

public class TutorialDualRate extends Activity {

	/**
	 * The two animations are kept apart so either can fail to build without affecting the other.
	 */
	AnimationDrawable animation1;
	AnimationDrawable animation2;
	ImageView image1;
	ImageView image2;
	
	 @Override
	 protected void onResume() {
	     super.onResume();
	     // Called on each resume so the orientation chosen by Utils is applied again when the user
	     // returns.
	     Utils.setOrientation(this);
	 }
	 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_dual_rate);
        
        image1 = (ImageView) this.findViewById(R.id.tutorial_image_1);
        image2 = (ImageView) this.findViewById(R.id.tutorial_image_2);
        
        Button left = (Button) this.findViewById(R.id.tutorial_left_button);
        Button right = (Button) this.findViewById(R.id.tutorial_right_button);
        
        // Only the image page exists to the left, so the left button starts hidden.
        left.setVisibility(View.INVISIBLE);
        
        try{
	        // Any error here, such as a resource that is not a bitmap, lands in the empty catch
	        // and leaves animation1 unset.
	        BitmapDrawable frame1 = (BitmapDrawable) getResources().getDrawable(R.drawable.travel_tutorial1);
	        BitmapDrawable frame2 = (BitmapDrawable) getResources().getDrawable(R.drawable.travel_tutorial2);
	        BitmapDrawable frame3 = (BitmapDrawable) getResources().getDrawable(R.drawable.travel_tutorial3);
	        
	        animation1 = new AnimationDrawable();
	        // Frame 3 is added twice, so it holds for 800 ms at the far end while frame 1 holds
	        // 500 ms at the start; the full cycle is 2100 ms.
	        animation1.addFrame(frame1, 500);
	        animation1.addFrame(frame2, 400);
	        animation1.addFrame(frame3, 400);
	        animation1.addFrame(frame3, 400);
	        animation1.addFrame(frame2, 400);
	
	        animation1.setOneShot(false);
	        
	        image1.setBackgroundDrawable(animation1);
	        
	        Handler handler = new Handler();
	        // allows for the graphics to start AFTER the onCreate is finished
	        handler.postDelayed(new Runnable() {
	            public void run(){                              
	               animation1.start();
	            }
	        },500);
        }catch(Exception e){
        	
        } 
        
        // A separate try block, so a failure with the second drawable set does not stop the first
        // animation, and the reverse.
        try{
	        BitmapDrawable frame1 = (BitmapDrawable) getResources().getDrawable(R.drawable.travel_tutorial4);
	        BitmapDrawable frame2 = (BitmapDrawable) getResources().getDrawable(R.drawable.travel_tutorial5);
	        BitmapDrawable frame3 = (BitmapDrawable) getResources().getDrawable(R.drawable.travel_tutorial6);
	        BitmapDrawable frame4 = (BitmapDrawable) getResources().getDrawable(R.drawable.travel_tutorial7);
	        
	        animation2 = new AnimationDrawable();
	        // This loop runs 1-2-3-4-3-2, taking 2500 ms, so it lasts longer than the 2100 ms
	        // first loop and the two drift out of step.
	        animation2.addFrame(frame1, 500);
	        animation2.addFrame(frame2, 400);
	        animation2.addFrame(frame3, 400);
	        animation2.addFrame(frame4, 400);
	        animation2.addFrame(frame3, 400);
	        animation2.addFrame(frame2, 400);
	
	        animation2.setOneShot(false);
	        
	        image2.setBackgroundDrawable(animation2);
	        
	        Handler handler = new Handler();
	        // allows for the graphics to start AFTER the onCreate is finished
	        handler.postDelayed(new Runnable() {
	            public void run(){                              
	               animation2.start();
	            }
	        },500);
        }catch(Exception e){
        	
        } 
        
        
        
        // The page state set here matches what clickedLeft sets.
        ScrollView images = (ScrollView)findViewById(R.id.tutorial_images);
        ScrollView explanation = (ScrollView)findViewById(R.id.tutorial_explanation);
        
        images.setVisibility(ScrollView.VISIBLE);
        explanation.setVisibility(ScrollView.INVISIBLE);
        
        
        
    }

    
    
    /**
     * Brings back the image page and schedules both animations to restart 500 ms later, one
     * Handler each.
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
        
        Handler handler2 = new Handler();
        handler2.postDelayed(new Runnable() {
            public void run(){                              
               animation2.start();
            }
        },500);
        
    	
    }
    
    
    /**
     * Shows the explanation page and stops both loops while their images are hidden.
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
    	animation2.stop();
    	
    }
    
}
