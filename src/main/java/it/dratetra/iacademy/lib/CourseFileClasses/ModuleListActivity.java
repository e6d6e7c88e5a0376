package it.dratetra.iacademy.lib.CourseFileClasses;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseViews.Notes.NoteListActivity;
import it.dratetra.iacademy.lib.CourseViews.Notes.NoteListFragment;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.util.SystemUiHider;
import it.dratetra.iacademy.util.SystemUiHiderBase;

/**
 * An activity representing a list of NoteModules. In single-pane mode,
 * touching an item starts a {@link NoteListActivity} for it. In two-pane
 * mode, the list of items and a {@link NoteListFragment} are shown
 * side-by-side.
 * <p/>
 * The list of items is a {@link ModuleListFragment}.
 * <p/>
 * This activity also implements the required
 * {@link ModuleListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class ModuleListActivity extends AppCompatActivity implements ModuleListFragment.Callbacks {
    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean mTwoPane;
    private ModuleListFragment mModuleListFragment;

    /**
     * 全屏顯示相關
     */
    private SystemUiHider mSystemUiHider;
    /**
     * Posts run on the thread that constructs the activity; mHideRunnable hides the system UI when
     * it fires.
     */
    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run()
        {
            mSystemUiHider.hide();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_note_list );


        /*******Setup Action Bar********/
        ActionBar mainActionBar = this.getSupportActionBar();
        mainActionBar.setDisplayHomeAsUpEnabled( true );
        mainActionBar.setTitle( Globals.getCurrentCourseDocument().getCourseData().getWindowTitle() );

        /*******SystemUICoverage********/
        final View decorView = findViewById( R.id.note_list );
        mSystemUiHider = SystemUiHiderBase.getInstance( this, decorView, SystemUiHider.FLAG_LAYOUT_IN_SCREEN );
        mSystemUiHider.setup();
        // Each time the system UI becomes visible, hiding is rescheduled for 3000 ms later, so it
        // hides itself again after three seconds.
        mSystemUiHider.setOnVisibilityChangeListener( new SystemUiHider.OnVisibilityChangeListener()
        {
            @Override
            public void onVisibilityChange( boolean visible )
            {
                if ( visible )
                {
                    delayedHide( 3000 );
                }

            }
        } );
        decorView.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Only a press whose y is above Globals.ShowActionBarTouchAera brings the system
                // UI back. Returning true consumes every touch on this view.
                if ( event.getAction() == MotionEvent.ACTION_DOWN && event.getY() < Globals.ShowActionBarTouchAera)
                {
                    mSystemUiHider.show();
                }
                return true;
            }
        } );

        /*******MainView********/

        if ( findViewById( R.id.note_detail_container ) != null )
        {
            // If the detail container view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;
            // Relies on the layout declaring note_list_fragment whenever note_detail_container
            // exists; otherwise the next two lines throw NullPointerException.
            mModuleListFragment = (ModuleListFragment) getSupportFragmentManager().findFragmentById( R.id.note_list_fragment );

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            mModuleListFragment.setActivateOnItemClick( true );
            mModuleListFragment.getView().setBackgroundColor( Color.WHITE );
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        // Fills the detail pane at once. With nothing activated (-1) it gets a null module id;
        // otherwise it gets the id of the activated module.
        if ( mTwoPane )
        {
            if ( mModuleListFragment.getActivatedPosition() == ListView.INVALID_POSITION )
            {
                onItemSelected( null );
            }
            else
            {
                onItemSelected( ( (CourseModule) mModuleListFragment.mListAdapter.getItem( mModuleListFragment.getActivatedPosition() ) )
                        .getModuleId() );
            }
        }
        // Hides the system UI half a second after creation.
        delayedHide( 500 );
        super.onPostCreate( savedInstanceState );
    }

    /**
     * Callback method from {@link ModuleListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected( String moduleId )
    {
        // Both paths pass the module id under the "item_id" key; it may be null when no module is
        // selected.
        if ( mTwoPane )
        {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString( "item_id", moduleId );
            NoteListFragment fragment = new NoteListFragment();
            fragment.setArguments( arguments );
            // replace swaps out any earlier detail fragment, so only one is ever shown in the
            // container.
            getSupportFragmentManager().beginTransaction().replace( R.id.note_detail_container, fragment ).commit();

        }
        else
        {
            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            Intent detailIntent = new Intent( this, NoteListActivity.class );
            detailIntent.putExtra( "item_id", moduleId );
            startActivity( detailIntent );
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is
        // present.
        getMenuInflater().inflate( R.menu.note_view_controller, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // Home finishes this activity. Every item, handled or not, reports true.
        if ( android.R.id.home == item.getItemId() )
        {
            finish();
        }
        else if ( R.id.action_email == item.getItemId() )
        {
            Utilities.SendFeedbackEmail( this );
        }
        return true;
    }

    /**
     * Schedules a call to hide() in [delay] milliseconds, canceling any
     * previously scheduled calls.
     */
    private void delayedHide(int delayMillis)
    {
        mHideHandler.removeCallbacks( mHideRunnable );
        mHideHandler.postDelayed( mHideRunnable, delayMillis );
    }
}
