/*
 * Shows a static flight-mode tutorial layout with its own options menu, and reapplies the
 * orientation from Utils whenever the activity comes to the foreground.
 */
package org.brinodex.programmer.tutorials;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;

public class TutorialFlightMode extends Activity {

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_flight_mode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tutorial_flight_mode, menu);
        return true;
    }
    
	 @Override
	 protected void onResume() {
	     super.onResume();
	     // Runs on every resume, not just at creation, so the orientation from Utils is applied
	     // again each time this screen returns.
	     Utils.setOrientation(this);
	 }
    
    
}
