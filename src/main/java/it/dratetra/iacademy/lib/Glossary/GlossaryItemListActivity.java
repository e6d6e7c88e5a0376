package it.dratetra.iacademy.lib.Glossary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseViews.FragmentActivityEx;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.util.SystemUiHider;
import it.dratetra.iacademy.util.SystemUiHiderBase;

/**
 * An activity representing a list of GlossaryItems. In single-pane mode,
 * the activity presents a list of items, which when touched,
 * lead to a {@link GlossaryItemDetailActivity} representing item details.
 * In two-pane mode, the activity presents the list of items and item details
 * side-by-side.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link GlossaryItemListFragment} and the item details
 * (if present) is a {@link GlossaryItemDetailFragment}.
 * <p>
 * This activity also implements the required
 * {@link GlossaryItemListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class GlossaryItemListActivity extends FragmentActivityEx implements GlossaryItemListFragment.Callbacks {
	/**
	 * Whether or not the activity is in two-pane mode.
	 */
	private boolean mTwoPane;

	private SystemUiHider mSystemUiHider;

	/**
	 * Created with the field initialisers on the UI thread, so the hide runnable runs on the UI
	 * thread.
	 */
	Handler mHideHandler = new Handler();
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			mSystemUiHider.hide();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_glossaryitem_list);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setTitle(Globals.getCurrentCourseDocument().getCourseData().getWindowTitle());

		// Set up an instance of SystemUiHider to control the system UI for
		// this activity.
		final View controlsView = findViewById(R.id.glossaryitem_list);
		mSystemUiHider = SystemUiHiderBase.getInstance(this, controlsView, Globals.HIDER_FLAGS);
		mSystemUiHider.setup();
		// Each time the system UI becomes visible, it is hidden again after 3 seconds, so it only
		// shows briefly.
		mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
			@Override
			public void onVisibilityChange(boolean visible) {
				if (visible)
				{
					delayedHide(Globals.AUTO_HIDE_DELAY_MILLIS);
				}
			}
		});

		// Show the system UI when the top area of the list is touched.
		controlsView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Only a press inside the top band of ShowActionBarTouchAera pixels shows the UI.
				// Returning true consumes every touch, so the view's own touch handling never
				// runs.
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && motionEvent.getY()< Globals.ShowActionBarTouchAera)
				{
					mSystemUiHider.show();
				}
				return true;
			}
		});

		// Two-pane mode is decided by the layout alone: it is on only when the inflated layout
		// contains the detail container.
		if (findViewById(R.id.glossaryitem_detail_container) != null) {
			// If the detail container view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((GlossaryItemListFragment) getSupportFragmentManager().findFragmentById(R.id.glossaryitem_list_fragment)).setActivateOnItemClick(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// In two-pane mode, a detail fragment with a null ID is placed at once, so the pane exists
		// before any item is picked.
		if (mTwoPane) {
			// Show the detail pane right away
		    this.onItemSelected(null);	
		}
		// The first hide happens half a second after creation. Any hide already scheduled is
		// dropped.
		delayedHide(Globals.InitialActionBarHideDelay);
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Callback method from {@link GlossaryItemListFragment.Callbacks}
	 * indicating that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String id) {
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString(GlossaryItemDetailFragment.ARG_ITEM_ID, id);
			GlossaryItemDetailFragment fragment = new GlossaryItemDetailFragment();
			fragment.setArguments(arguments);
			// replace, not add, keeps exactly one detail fragment in the container when items are
			// picked one after another.
			getSupportFragmentManager().beginTransaction().replace(R.id.glossaryitem_detail_container, fragment).commit();

		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, GlossaryItemDetailActivity.class);
			detailIntent.putExtra(GlossaryItemDetailFragment.ARG_ITEM_ID, id);
			startActivity(detailIntent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home finishes this activity instead of navigating up. The glossary action starts another
		// instance of this same activity on top. True is returned for every item, so the
		// superclass never handles any.
		if (android.R.id.home == item.getItemId())
		{
			finish();
		} 
		else if (R.id.action_glossary == item.getItemId())
		{
			Intent intent = new Intent(this, GlossaryItemListActivity.class);
			startActivity(intent);
		}
		else if (R.id.action_email == item.getItemId())
		{
			Utilities.SendFeedbackEmail(this);
			
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.glossary_view_controller, menu);
		return true;
	}

	private void delayedHide(int delayMillis) {
		// Removing before posting means only the latest delay counts. For example,
		// delayedHide(500) followed 200 ms later by delayedHide(3000) hides once, 3200 ms after
		// the first call.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}
}
