/*
 * Hosts an interactive temperature chart for the table named in the launching intent, drawn in the
 * scale passed with it. Range buttons in a RadioGroup switch the chart between one day, three days
 * and all data. The one-day and all buttons are made visible once GraphDataNotifier reports one
 * day of data for that table, and the three-day button once it reports three days. A legend dialog
 * opens on its own for the first two visits, counted in shared preferences, and from the menu at
 * any time.
 */
package com.callanor.harvest;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.view.LineChartView;

import timber.log.Timber;

public class TemperatureGraphActivity extends AppCompatActivity {

	private static final String KEY_NUM_VISITS = "keyNumVisits";
	private static final int NUM_VISITS_TO_SHOW_LEGEND = 2;
	private TemperatureChart bigChart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.temp_graph_activity);
		final Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		
		final String temperatureScale = getIntent().getStringExtra(Constants.TEMPERATURE_SCALE_KEY);
		String tableName = getIntent().getStringExtra(Constants.KEY_TABLE_NAME);
		LineChartView lineChartView = findViewById(R.id.temperatureChart);
		// Without a table name no query runs and bigChart stays null.
		if (tableName == null) {
			Timber.e("No table name found in the extras. Cannot draw!");
			// the view starts with sample data of its own
			lineChartView.setLineChartData(new LineChartData());
			return;
		}

		bigChart = new TemperatureChart(this, lineChartView, true, temperatureScale, tableName);
		// Passing true shows the progress dialog while the table is read.
		bigChart.generateChart(true);
		((RadioGroup) findViewById(R.id.toggle_zoom_group)).setOnCheckedChangeListener(zoomToggleButtonListener);
		((RadioGroup) findViewById(R.id.toggle_zoom_group)).check(R.id.toggle_one_day_data);

		SharedPreferences sharedPrefs = getSharedPreferences(getString(R.string.shared_prefs_temp_graph), MODE_PRIVATE);
		int numVisits = sharedPrefs.getInt(KEY_NUM_VISITS, 0);
		// Stored counts of 0 and 1 show the legend and save the next count, so it appears the
		// first two times this screen is created.
		if (numVisits < NUM_VISITS_TO_SHOW_LEGEND) {
			sharedPrefs.edit().putInt(KEY_NUM_VISITS, numVisits + 1).apply();
			showLegendDialog();
		}

		ToggleButton todayButton = findViewById(R.id.toggle_one_day_data);
		ToggleButton threeDayButton = findViewById(R.id.toggle_three_days_data);
		ToggleButton allButton = findViewById(R.id.toggle_all_data);

		if (GraphDataNotifier.hasNotifiedOneDayAvailable(this, tableName)) {
			todayButton.setVisibility(View.VISIBLE);
			allButton.setVisibility(View.VISIBLE);
		}

		if (GraphDataNotifier.hasNotifiedThreeDaysAvailable(this, tableName)) {
			threeDayButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.temp_graph, menu);
		return true;
	}

    /* zoom ToggleButton change listener */
	final RadioGroup.OnCheckedChangeListener zoomToggleButtonListener = new RadioGroup.OnCheckedChangeListener() {
		// RadioGroup does not uncheck ToggleButtons the way it does RadioButtons, so this checks
		// the chosen child and unchecks the rest by hand; the -1 sent by clearCheck unchecks all
		// of them. Every child is cast to ToggleButton, so the group must hold nothing else.
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			for (int i = 0; i < group.getChildCount(); i++) {
				ToggleButton view = (ToggleButton) group.getChildAt(i);
				view.setChecked(view.getId() == checkedId);
			}
		}
	};

	/**
	 * Receives the tapped button, whose parent must be the RadioGroup. Clearing before checking
	 * turns a tap on the already-chosen button, which toggled itself off, back on. Any id other
	 * than the three-day and all buttons falls to the one-day view.
	 */
	public void onToggle(View view) {
		RadioGroup radioGroup = (RadioGroup) view.getParent();
		radioGroup.clearCheck();
		radioGroup.check(view.getId());
		switch (view.getId()) {
			case R.id.toggle_all_data:
				bigChart.setViewportMax();
				break;
			case R.id.toggle_three_days_data:
				bigChart.setViewportDays(3);
				break;
			default:
				bigChart.setViewportDays(1);
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.legend) {
			showLegendDialog();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void showLegendDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(R.layout.temp_legend_dialog);
		builder.setTitle(getString(R.string.temp_legend));
		builder.setPositiveButton(getString(R.string.temp_legend_close), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
