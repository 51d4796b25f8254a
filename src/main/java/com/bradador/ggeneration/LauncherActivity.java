/*
 * Shows one list row per class in SCREENS and starts the matching activity when a row is tapped.
 * Each row's title comes from a string resource looked up by name, and a row's position indexes
 * SCREENS in the same order as the titles.
 */
package com.bradador.ggeneration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the screens by their AudioNNNNNN_activity_title and opens the one tapped.
 */
public class LauncherActivity extends AppCompatActivity {
	static final Class<?>[] SCREENS = {
		Audio477233.class,
		Audio477242.class,
		Audio477254.class,
		Audio477257.class,
		Audio477263.class,
		Audio477270.class,
		Audio490852.class,
		Audio505228.class,
		Audio505229.class,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher);
		String[] titles = new String[SCREENS.length];
		for (int i = 0; i < SCREENS.length; i++) {
			// Looks up the string named after the class, e.g. Audio477233 gives
			// Audio477233_activity_title. When no such string exists, getIdentifier yields 0 and
			// getString throws, so every class added to SCREENS needs one.
			titles[i] = getString(getResources().getIdentifier(
					SCREENS[i].getSimpleName() + "_activity_title", "string", getPackageName()));
		}
		ListView list = findViewById(android.R.id.list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(LauncherActivity.this, SCREENS[position]));
			}
		});
	}
}
