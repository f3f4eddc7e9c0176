/*
 * Shows four safe-mode feature tiles in a grid and opens the matching settings screen when one is
 * tapped. The labels and icons go to a SafeGrid adapter as parallel arrays. A click reads the
 * label text back from the tapped tile, maps it to a position and starts one of four activities.
 */
package org.brinodex.programmer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.SafeGrid;
import org.brinodex.programmer.extraclass.Utils;

public class SafeSettingsActivity extends AppCompatActivity {
	
	/**
	 * Index i of Features pairs with index i of icons, and each label must match a string tested
	 * in ProcessItemClick.
	 */
	public String[] Features = { "Features", "Panic", "Throttle To Pitch", "Envelop" };
	public int[] icons = { R.drawable.features, R.drawable.panic,
			R.drawable.safeangle, R.drawable.envelop };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
        	getSupportActionBar().setDisplayShowTitleEnabled(false);
        	getSupportActionBar().hide();
        }
		setContentView(R.layout.activity_safe_settings);
		SafeGrid items = new SafeGrid(this, Features, icons);
				
		GridView gridView = (GridView) findViewById(R.id.safeGrid);
		// The listener passes only the tapped view, so the choice depends on its shown text rather
		// than on position.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ProcessItemClick(view);
			}
		});
		
		gridView.setAdapter(items);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Utils.setOrientation(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_safe_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed here and does nothing else.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Maps the label in the tile's grid_text view to an index; text that matches no label keeps
	 * pos 0 and opens Safe_Features.
	 */
	private void ProcessItemClick(View view) {
		TextView viewName = (TextView) view.findViewById(R.id.grid_text);
		String featureName = (String) viewName.getText();
		int pos = 0;

		if (featureName.contentEquals("Features")) {
			pos = 0;
		} else if (featureName.contentEquals("Panic")) {
			pos = 1;
		} else if (featureName.contentEquals("Throttle To Pitch")) {
			pos = 2;
		} else if (featureName.contentEquals("Envelop")) {
			pos = 3;
		}

		switch (pos) {
		case 0: {
			Intent safefeature = new Intent(SafeSettingsActivity.this,
					Safe_Features.class);
			startActivity(safefeature);
			break;
		}
		case 1: {
			Intent safePanic = new Intent(SafeSettingsActivity.this,
					Safe_Panic.class);
			startActivity(safePanic);
			break;
		}
		case 2: {
			Intent safeThrottlePitch = new Intent(SafeSettingsActivity.this,
					Safe_Throttle_to_Pitch.class);
			startActivity(safeThrottlePitch);
			break;
		}
		case 3: {
			Intent safeEnvelop = new Intent(SafeSettingsActivity.this,
					Safe_Envelop.class);
			startActivity(safeEnvelop);
			break;
		}
		default:

		}
	}
}
