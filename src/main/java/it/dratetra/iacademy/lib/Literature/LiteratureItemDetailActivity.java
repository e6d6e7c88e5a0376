package it.dratetra.iacademy.lib.Literature;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseViews.FragmentActivityEx;

/**
 * Single-pane host for LiteratureItemDetailFragment. It expects the item id as an intent extra
 * under ARG_ITEM_ID.
 */
public class LiteratureItemDetailActivity extends FragmentActivityEx {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_literatureitem_detail);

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
			// The extra is copied as is. If it is missing, the key is still stored with a null
			// value, so the fragment's containsKey check passes and the lookup receives null.
			arguments.putString(LiteratureItemDetailFragment.ARG_ITEM_ID,
					getIntent().getStringExtra(LiteratureItemDetailFragment.ARG_ITEM_ID));
			LiteratureItemDetailFragment fragment = new LiteratureItemDetailFragment();
			fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
					.add(R.id.literatureitem_detail_container, fragment)
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			NavUtils.navigateUpTo(this, new Intent(this, LiteratureItemListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
