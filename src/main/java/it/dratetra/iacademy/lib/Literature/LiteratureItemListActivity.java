package it.dratetra.iacademy.lib.Literature;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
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
 * An activity representing a list of LiteratureItems. In single-pane mode,
 * touching an item shows its PDF directly. In two-pane mode, the activity
 * presents the list of items and item details side-by-side.
 * <p>
 * The list of items is a {@link LiteratureItemListFragment} and the item
 * details (if present) is a {@link LiteratureItemDetailFragment}.
 * <p>
 * This activity also implements the required
 * {@link LiteratureItemListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class LiteratureItemListActivity extends FragmentActivityEx
        implements LiteratureItemListFragment.Callbacks {

	/**
	 * Whether or not the activity is in two-pane mode.
	 */
	private boolean mTwoPane;

	/**
	 * The fragment for the literature title view.
	 */
	private LiteratureItemListFragment mLiteratureItemListFragment;

	/**
	 * System Ui Hider object
	 */
	private SystemUiHider mSystemUiHider;

	/**
	 * Handler to do delayed tasks.
	 */
	Handler mHideHandler = new Handler();


	/**
	 * Requires a current course document, because the title and the item lookups both read from
	 * it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_literatureitem_list);

		final ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setTitle(Globals.getCurrentCourseDocument().getCourseData().getWindowTitle());

		// Set up an instance of SystemUiHider to control the system UI for
		// this activity.
		final View contentView = findViewById(R.id.literatureitem_list);

        mSystemUiHider = SystemUiHiderBase.getInstance(this, contentView, Globals.HIDER_FLAGS);
        mSystemUiHider.setup();
        mSystemUiHider
                .setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
                    @Override
                    public void onVisibilityChange(boolean visible) {
                        // Each time the UI becomes visible it is hidden again 3 s later.
                        // delayedHide cancels any earlier pending hide, so repeated shows restart
                        // the countdown.
                        if (visible) {
							// Schedule a hide().
							delayedHide(Globals.AUTO_HIDE_DELAY_MILLIS);
                        }
                    }
                });

        // Show the system UI when the top area of the content is touched.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
				// Only a press that starts within Globals.ShowActionBarTouchAera of the top shows
				// the UI. Every touch is reported as handled, whatever its position.
				if (motionEvent.getAction() == android.view.MotionEvent.ACTION_DOWN && motionEvent.getY() < Globals.ShowActionBarTouchAera) {
					mSystemUiHider.show();
				}
                return true;
            }
        });

		if (findViewById(R.id.literatureitem_detail_container) != null) {
			// The detail container view is only present in two-pane layouts.
			mTwoPane = true;

			// Get the list fragment.
			mLiteratureItemListFragment = ((LiteratureItemListFragment) getSupportFragmentManager().findFragmentById(
                        R.id.literatureitem_list_fragment));


			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			mLiteratureItemListFragment.setActivateOnItemClick(true);
			// Relies on the two-pane layout declaring the list fragment, with its view already
			// built by setContentView.
			mLiteratureItemListFragment.getView().setBackgroundColor(Color.WHITE);
		}
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
		delayedHide(Globals.InitialActionBarHideDelay);

        super.onPostCreate(savedInstanceState);
    }

	/**
	 * Callback method from {@link LiteratureItemListFragment.Callbacks}
	 * indicating that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(String id) {
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString(LiteratureItemDetailFragment.ARG_ITEM_ID, id);
			LiteratureItemDetailFragment fragment = new LiteratureItemDetailFragment();
			fragment.setArguments(arguments);
            // Replace keeps a single detail fragment in the container. Without a back stack entry,
            // Back leaves the activity instead of stepping through earlier selections.
            getSupportFragmentManager().beginTransaction()
					.replace(R.id.literatureitem_detail_container, fragment)
					.commit();

		} else {
			// In single-pane mode, show the PDF of the selected item.
			LiteratureItem item = Globals.getCurrentCourseDocument().getCourseData().GetLiteratureItem(id);
			// An id with no matching item is ignored.
			if (item != null)
				Utilities.ShowPDF(this, item.getDataPath() + item.getMedia());
		}
	}

	// Load menu xml file
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Uses the note_view_controller menu; its action_email item is handled below.
		inflater.inflate(R.menu.note_view_controller, menu);
		return true;
	}

	// Functionality for action bar items
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home closes the activity, the email item sends feedback.
		if (android.R.id.home == item.getItemId()) {
			// Home finishes this activity instead of navigating up, returning to whatever started
			// it.
			this.finish();
		}
		else if (R.id.action_email == item.getItemId()) {
			Utilities.SendFeedbackEmail(this);
        }
		// Every item is reported as handled, so none reaches super.onOptionsItemSelected.
		return true;
	}

    /**
     * Schedules a call to hide() in [delay] milliseconds, canceling any
     * previously scheduled calls.
     */
	private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Handler time to hide system UI and ActionBar
     */
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
			// mSystemUiHider is assigned in onCreate, before onPostCreate posts the first hide, so
			// it is set whenever this runs.
			mSystemUiHider.hide();
        }
    };
}
