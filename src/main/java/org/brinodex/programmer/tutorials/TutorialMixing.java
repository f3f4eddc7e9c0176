package org.brinodex.programmer.tutorials;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;

public class TutorialMixing extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial_mixing);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tutorial_mixing, menu);
		return true;
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on each resume so the orientation holds when the activity returns.
        Utils.setOrientation(this);
    }
	
}
