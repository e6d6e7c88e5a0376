package it.dratetra.iacademy.lib.Literature;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Utilities;

/**
 * A fragment representing a single LiteratureItem detail screen.
 * This fragment is either contained in a {@link LiteratureItemListActivity}
 * in two-pane mode or a {@link LiteratureItemDetailActivity}.
 */
public class LiteratureItemDetailFragment extends Fragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * The literature item object this fragment is presenting.
	 */
	private LiteratureItem mItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both hosts set arguments before adding this fragment; getArguments() would be null
		// otherwise.
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			// The item is resolved from the current course document at each creation and is not
			// kept in saved state.
			mItem = Globals.getCurrentCourseDocument().getCourseData().GetLiteratureItem(getArguments().getString(ARG_ITEM_ID));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_literatureitem_detail, container, false);

		// Show the content as text in a TextView.
		if (mItem != null) {
			((TextView) rootView.findViewById(R.id.literatureitem_detail)).setText(mItem.getTitle());
			((TextView) rootView.findViewById(R.id.literatureitem_detail_subtitle)).setText(mItem.getSubTitle());
			int iResId = Utilities.getIconFromFileName(mItem.getMedia());
			// A non-positive id means no matching icon, so the layout's default image stays.
			if (iResId > 0) {
				((ImageView) rootView.findViewById(R.id.imageview_icon)).setImageResource(iResId);
			}
			((Button) rootView.findViewById(R.id.button_show_pdf)).setText(App.getAppResources().getString(R.string.button_text_showpdf));
			((Button) rootView.findViewById(R.id.button_show_pdf)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The path is the data path joined directly with the media file name.
					Utilities.ShowPDF(getActivity(), mItem.getDataPath() + mItem.getMedia());
				}
			});
		}

		return rootView;
	}
}
