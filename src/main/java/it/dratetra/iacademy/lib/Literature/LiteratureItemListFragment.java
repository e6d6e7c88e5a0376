package it.dratetra.iacademy.lib.Literature;

import android.os.Bundle;

import it.dratetra.iacademy.lib.DerivedViewClasses.ItemListFragment;
import it.dratetra.iacademy.lib.Globals;

/**
 * The literature items of the current course, by sortId; a tap hands the item id to
 * {@link LiteratureItemListActivity}.
 */
public class LiteratureItemListFragment extends ItemListFragment
{
    private LiteratureListAdapter mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mListAdapter = new LiteratureListAdapter(getActivity(), Globals.getCurrentCourseDocument().getCourseData().literature);
        setListAdapter(mListAdapter);
    }

    @Override
    protected String getItemKey(int position)
    {
        return ((LiteratureItem) mListAdapter.getItem(position)).getItemId();
    }
}
