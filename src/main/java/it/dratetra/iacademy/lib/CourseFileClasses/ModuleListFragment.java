package it.dratetra.iacademy.lib.CourseFileClasses;

import android.os.Bundle;

import it.dratetra.iacademy.lib.DerivedViewClasses.ItemListFragment;

/**
 * The modules that hold user notes (CourseData.noteModules); a tap hands the module id to
 * {@link ModuleListActivity}.
 */
public class ModuleListFragment extends ItemListFragment
{
    public ModuleListAdapter mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mListAdapter = new ModuleListAdapter(getActivity());
        setListAdapter(mListAdapter);
    }

    @Override
    protected String getItemKey(int position)
    {
        return ((CourseModule) mListAdapter.getItem(position)).getModuleId();
    }
}
