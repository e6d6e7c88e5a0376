package it.dratetra.iacademy.lib.DerivedViewClasses;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

/**
 * List of the master/detail screens (notes overview, glossary, literature). A tap on a row hands the
 * row's id to the host activity, which implements {@link Callbacks}. In two-pane mode the tapped row
 * stays activated, and the activated position survives the recreation of the screen.
 */
public abstract class ItemListFragment extends ListFragment
{
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * Implemented by the activity that hosts the list.
     */
    public interface Callbacks
    {
        void onItemSelected(String id);
    }

    private Callbacks mCallbacks;

    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * The id handed to the host for the row at position.
     */
    protected abstract String getItemKey(int position);

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null)
        {
            mActivatedPosition = savedInstanceState.getInt(STATE_ACTIVATED_POSITION, ListView.INVALID_POSITION);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        super.onListItemClick(listView, view, position, id);
        mActivatedPosition = position;
        if (mCallbacks != null)
        {
            mCallbacks.onItemSelected(getItemKey(position));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
    }

    /**
     * Turns on (two-pane mode) or off the activated state of the tapped row.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick)
    {
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
        if (activateOnItemClick && mActivatedPosition != ListView.INVALID_POSITION)
        {
            getListView().setItemChecked(mActivatedPosition, true);
        }
    }

    /**
     * The row last tapped, -1 while none was.
     */
    public int getActivatedPosition()
    {
        return mActivatedPosition;
    }
}
