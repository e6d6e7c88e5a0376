/*
 * Adapts the literature section of a course configuration to a list view. The constructor reads
 * the section's keys and looks up each key's item in the current course document. It then sorts
 * the items by ascending sortId. getView fills each row from the sorted list and reuses recycled
 * row views through a ViewHolder stored in the view's tag.
 */
package it.dratetra.iacademy.lib.Literature;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseFileClasses.XMLPropertyListConfiguration;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class LiteratureListAdapter extends BaseAdapter {
	private final LayoutInflater inflator;

	private List<LiteratureItem> literatureItemList;
	
	// Holds the views of a literature item row so they can be updated quickly.
	class ViewHolder {
		public TextView textViewTitle;
		public TextView textViewSubtitle;
		public ImageView imageViewIcon;
	}
	
	public LiteratureListAdapter(Context applicationContext, final XMLPropertyListConfiguration oConfiguration) {
		super();
		inflator = LayoutInflater.from(applicationContext);
        literatureItemList = new ArrayList<LiteratureItem>();

		// Take the keys from the configuration (The Keys inside the Literature section)
		Set setKeys = oConfiguration.GetKeySet();
		List list = new ArrayList(setKeys);
		// fill the list of literature items
		for (int i= 0; i < list.size(); i++) {
            // Each key is passed to GetLiteratureItem as an item id, so the list has one entry per
            // key.
            literatureItemList.add(Globals.getCurrentCourseDocument().getCourseData().GetLiteratureItem((String) list.get(i)));
		}
		
		// Sort the literature items ascending by the sortId
        Collections.sort(literatureItemList, new Comparator<LiteratureItem>() {
            @Override
            public int compare(LiteratureItem lhs, LiteratureItem rhs) {
                // The comparison returns 1, 0 or -1 instead of subtracting the two ids, which
                // cannot overflow for extreme int values. Collections.sort is stable, so items
                // with equal sortId keep the key-set order.
                return ((lhs.getSortId() > rhs.getSortId()) ? 1 : ((lhs.getSortId() == rhs.getSortId()) ? 0: -1));
            }
        });
	}
	
    @Override
    public int getCount() {
        return literatureItemList.size();
    }
 
    @Override
    public Object getItem(int i) {
        return literatureItemList.get(i);
    }
 
    @Override
    public long getItemId(int i) {
        // The id is just the position in the sorted list, not the item's own id string.
        return i;
    }
 
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder;

        LiteratureItem item = (LiteratureItem)getItem(i);
        if (view == null) {
            view = inflator.inflate(R.layout.list_item_literature, viewGroup, false);
			holder = new ViewHolder();
			// The holder is attached before its fields are filled. Because the tag holds the same
			// object, later reads see the filled fields.
			view.setTag(holder);
            holder.textViewTitle = (TextView) view.findViewById(R.id.text_title);
            holder.textViewSubtitle = (TextView) view.findViewById(R.id.text_subtitle);
			holder.imageViewIcon = (ImageView) view.findViewById(R.id.imageView);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}
 
        holder.textViewTitle.setText(item.getTitle());
        holder.textViewSubtitle.setText(item.getSubTitle());
		// Set image by file ending 
		int iResId = Utilities.getIconFromFileName(item.getMedia());
		if (iResId > 0) {
			holder.imageViewIcon.setImageBitmap(Utilities.getBitmapFromRessource(iResId, "general"));
		}
		else {
			// A recycled row would otherwise keep the icon of the item it showed before. Clearing
			// it ensures media without a known icon shows none.
			holder.imageViewIcon.setImageBitmap(null);
		}
		
        return view;
    }
 
}
