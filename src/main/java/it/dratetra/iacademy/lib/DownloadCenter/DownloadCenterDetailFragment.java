package it.dratetra.iacademy.lib.DownloadCenter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.vendorutils.IAcademyBilling;

/**
 * A fragment representing a single Item detail screen.
 */
public class DownloadCenterDetailFragment extends ListFragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	CourseInfoListAdapter mListAdapter;

	/**
	 * Convenience overload that passes a null searchString.
	 */
	public boolean OnChangeCourseList(Webrequest.ApiCallType apiCall, int languageId, int categoryId, int groupId, TextView tvTitle, TextView tvText, ProgressBar progressBar,
	                                  TextView tvMainMessage, IAcademyBilling iAcademyBilling) {
		return OnChangeCourseList(apiCall, languageId, categoryId, groupId, tvTitle, tvText, progressBar, tvMainMessage, iAcademyBilling, null);
	}

	/**
	 * The title and text are set only when the adapter accepts the new list type. Either view may
	 * be null and is then skipped. Returns whether the adapter switched lists.
	 */
	public boolean OnChangeCourseList(Webrequest.ApiCallType apiCall, int languageId, int categoryId, int groupId, TextView tvTitle, TextView tvText, ProgressBar progressBar,
	                                  TextView tvMainMessage, IAcademyBilling iAcademyBilling, String searchString) {
		if (mListAdapter.ChangeCourseListType(apiCall, languageId, categoryId, groupId, progressBar, tvMainMessage, iAcademyBilling, searchString)) {

			// Set title
			if (null != tvTitle)
				tvTitle.setText(Webrequest.getStoreRessources().GetTitle(apiCall));
			if (null != tvText)
				tvText.setText(Webrequest.getStoreRessources().GetText(apiCall));
			return true;
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.frament_listview, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The collection is 0 when INFO_COURSECOLLECTION is missing. getExtras() returns null for an
		// intent without extras, so the launching intent must carry at least one extra.
		int collection = getActivity().getIntent().getExtras().getInt(Globals.INFO_COURSECOLLECTION, 0);

		// The adapter exists from onCreate onward, so OnChangeCourseList may be called any time
		// after that.
		mListAdapter = new CourseInfoListAdapter(getActivity(), collection);
		setListAdapter(mListAdapter);
	}
}
