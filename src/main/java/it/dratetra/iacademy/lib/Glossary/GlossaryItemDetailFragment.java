package it.dratetra.iacademy.lib.Glossary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.util.BitmapFactoryUtils;

import java.io.File;

/**
 * A fragment representing a single GlossaryItem detail screen.
 * This fragment is either contained in a {@link GlossaryItemListActivity}
 * in two-pane mode or a {@link GlossaryItemDetailActivity}
 * in single-pane mode.
 */
public class GlossaryItemDetailFragment extends Fragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * The glossary item this fragment is presenting.
	 */
	private GlossaryItem mItem;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public GlossaryItemDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fragment must be given arguments through setArguments. Without ARG_ITEM_ID, mItem
		// stays null and onCreateView returns the bare layout.
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			// Load the glossary item specified by the fragment arguments.
			mItem = Globals.getCurrentCourseDocument().getCourseData().GetGlossaryItem(getArguments().getString(ARG_ITEM_ID));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_glossaryitem_detail, container, false);

		// Show the glossary item's title, text and optional image.
		if (mItem != null) {
			((TextView) rootView.findViewById(R.id.glossaryitem_detail_headline)).setText(mItem.getTitle());
			((TextView) rootView.findViewById(R.id.glossaryitem_detail)).setText(mItem.getText());
			ImageView imageView = (ImageView) rootView.findViewById(R.id.glossaryitem_detail_image);

			// Null, empty or whitespace-only media hides the image. A recycled layout therefore
			// never shows an old picture or an empty frame.
			if (Utilities.isNotNullNotEmptyNotWhiteSpace(mItem.getMedia())) {
				// Set the Bitmap data to the ImageView
				File file = new File(Globals.getCurrentCourseInfo().getFileURL()+mItem.getMedia());
				imageView.setImageBitmap(BitmapFactoryUtils.decodeFile(file.getAbsolutePath()));
				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
			}
		}

		return rootView;
	}
}
