/*
 * Shows a looping frame animation on the splash image, started half a second after creation.
 * onCreate hides the action bar, sets the layout and builds the animation, and onResume only
 * applies the orientation from Utils.
 */
package org.brinodex.programmer.activities;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;

public class SplashScreen extends AppCompatActivity {
    ImageView image1;
    AnimationDrawable animation1;


    @Override
    protected void onResume() {
        super.onResume();
        Utils.setOrientation(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_splash_screen);
        AnimateSpektrum();
    }

    /**
     * Builds an AnimationDrawable from four bitmap resources and sets it as the image's
     * background; one cycle lasts 200+100+200+150+200+200+150+100 = 1300 ms and repeats because
     * one-shot is off. If any drawable is not a BitmapDrawable, the cast throws and the exception
     * message is logged, leaving no animation.
     */
    void AnimateSpektrum() {
        image1 = (ImageView) findViewById(R.id.imageViewSplash);

        try {
            BitmapDrawable frame1 = (BitmapDrawable) getResources().getDrawable(R.drawable.disconnected);
            BitmapDrawable frame2 = (BitmapDrawable) getResources().getDrawable(R.drawable.connecting1);
            BitmapDrawable frame3 = (BitmapDrawable) getResources().getDrawable(R.drawable.connecting2);
            BitmapDrawable frame4 = (BitmapDrawable) getResources().getDrawable(R.drawable.connecting3);
            BitmapDrawable frame5 = (BitmapDrawable) getResources().getDrawable(R.drawable.connected);
            animation1 = new AnimationDrawable();
            animation1.addFrame(frame2,200);
            animation1.addFrame(frame3,100);
            animation1.addFrame(frame5,200);
            animation1.addFrame(frame4,150);
            animation1.addFrame(frame5,200);
            animation1.addFrame(frame4,200);
            animation1.addFrame(frame3,150);
            animation1.addFrame(frame2,100);

            animation1.setOneShot(false);
            image1.setBackground(animation1);

            // The Handler is created on the main thread during onCreate, so the delayed start runs
            // on the UI thread 500 ms later.
            Handler mHandler = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    animation1.start();
                }
            };
            mHandler.postDelayed(r, 500);

        } catch (Exception e) {
            Log.e("AS3X", e.getMessage());
        }
    }

}
