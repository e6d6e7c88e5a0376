package it.dratetra.iacademy.lib.Glossary;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseViews.FragmentActivityEx;

/**
 * An activity representing a single GlossaryItem detail screen. This
 * activity is only used in single-pane mode. In two-pane mode,
 * item details are presented side-by-side with a list of items
 * in a {@link GlossaryItemListActivity}.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link GlossaryItemDetailFragment}.
 */
public class GlossaryItemDetailActivity extends FragmentActivityEx {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_glossaryitem_detail);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Only on first creation; after recreation the fragment manager restores the existing
		// fragment, and adding another here would stack a second copy in the container.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			// The ID from the launching intent is passed on unchanged, even when the extra is
			// absent and so null.
			arguments.putString(GlossaryItemDetailFragment.ARG_ITEM_ID, getIntent().getStringExtra(GlossaryItemDetailFragment.ARG_ITEM_ID));
			GlossaryItemDetailFragment fragment = new GlossaryItemDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().add(R.id.glossaryitem_detail_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up always returns to the glossary list, whatever started this activity.
			NavUtils.navigateUpTo(this, new Intent(this, GlossaryItemListActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
