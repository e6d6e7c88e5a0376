package it.dratetra.iacademy.lib.DownloadCenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import it.dratetra.iacademy.R;

/**
 * An activity representing a single Item detail screen. It is a 'shell'
 * activity containing a {@link DownloadCenterDetailFragment}.
 */
public class DownloadCenterDetailActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_downloadcenter_detail);

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// savedInstanceState is non-null when there is fragment state
		// saved from previous configurations of this activity
		// (e.g. when rotating the screen from portrait to landscape).
		// In this case, the fragment will automatically be re-added
		// to its container so we don't need to manually add it.
		if (savedInstanceState == null) {
			// Create the detail fragment and add it to the activity
			// using a fragment transaction.
			Bundle arguments = new Bundle();
			// The item id is copied from the launching intent into the fragment arguments. If the
			// extra is absent, the argument holds null.
			arguments.putString(DownloadCenterDetailFragment.ARG_ITEM_ID, getIntent().getStringExtra(DownloadCenterDetailFragment.ARG_ITEM_ID));
			DownloadCenterDetailFragment fragment = new DownloadCenterDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.downloadcenter_detail_container, fragment)
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up always goes back to the list screen through an explicit intent. Every other menu item
		// falls through to the default handling.
		if (id == android.R.id.home) {
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown.
			NavUtils.navigateUpTo(this, new Intent(this, DownloadCenterListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
