package it.dratetra.iacademy.lib.CourseViews.Notes;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import it.dratetra.iacademy.lib.CourseViews.FragmentActivityEx;
import it.dratetra.iacademy.lib.Globals;

/**
 * The notes of one module (extra "item_id") in single-pane mode: a shell around a
 * {@link NoteListFragment}, started from the notes overview (ModuleListActivity).
 */
public class NoteListActivity extends FragmentActivityEx
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(Globals.getCurrentCourseDocument().getCourseData().getWindowTitle());

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null)
        {
            Bundle arguments = new Bundle();
            arguments.putString(NoteListFragment.ARG_ITEM_ID, getIntent().getStringExtra(NoteListFragment.ARG_ITEM_ID));
            NoteListFragment fragment = new NoteListFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home returns to the notes overview that started this screen.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
