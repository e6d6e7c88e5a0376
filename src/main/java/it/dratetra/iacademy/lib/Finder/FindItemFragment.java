/*
 * Shows search results as a list and reports taps back to the hosting activity. The host must
 * implement the nested listener interface, which is checked when the fragment attaches. The host
 * pushes results in through SetData, which swaps in a new FinderItemAdapter and can scroll to a
 * saved row. A tap sends the item's module and slide ids together with the list's current first
 * visible row, so the host can restore the scroll later.
 */
package it.dratetra.iacademy.lib.Finder;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link OnFragmentInteractionListener} interface.
 */
public class FindItemFragment extends ListFragment {
    private List<FinderItem> mItems;
    private OnFragmentInteractionListener mListener;

    public static FindItemFragment newInstance() {
        return new FindItemFragment();
    }

    public FindItemFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The failed cast is rethrown with a message naming the activity, so a host without
            // the interface fails at attach time rather than on the first tap.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that taps arriving after detach are ignored instead of reaching a departed
        // activity.
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (null != mListener) {
            // The third argument is the first visible row, not the tapped position; the host
            // stores it as the scroll position to restore.
            mListener.onFragmentInteraction(
                    mItems.get(position).moduleId,
                    mItems.get(position).slideId, getListView().getFirstVisiblePosition());
        }
    }

    public void SetData(List<FinderItem> items) {
        this.SetData(items, 0);
    }

    public void SetData(List<FinderItem> items, final int pos) {
        mItems = items;
        setListAdapter(new FinderItemAdapter(getActivity(), mItems));

        // A position of 0 needs no scroll. The selection is posted to the list's queue so it runs
        // after the list has taken the new adapter; with pos 12 the list then jumps to row 12.
        if (pos > 0) {
            getListView().post(new Runnable() {
                @Override
                public void run() {
                    getListView().setSelection(pos);
                }
            });
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String moduleId, String slideId, int position);
    }
}
