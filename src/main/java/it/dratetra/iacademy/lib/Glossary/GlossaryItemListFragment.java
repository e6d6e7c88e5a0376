package it.dratetra.iacademy.lib.Glossary;

import android.os.Bundle;

import it.dratetra.iacademy.lib.DerivedViewClasses.ItemListFragment;
import it.dratetra.iacademy.lib.Globals;

/**
 * The glossary terms of the current course; a tap hands the term (the key the detail looks it up
 * by) to {@link GlossaryItemListActivity}.
 */
public class GlossaryItemListFragment extends ItemListFragment
{
    private GlossaryListAdapter mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mListAdapter = new GlossaryListAdapter(getActivity(), Globals.getCurrentCourseDocument().getCourseData().glossarySections);
        setListAdapter(mListAdapter);
    }

    @Override
    protected String getItemKey(int position)
    {
        return mListAdapter.ITEMS.get(position).id;
    }
}
