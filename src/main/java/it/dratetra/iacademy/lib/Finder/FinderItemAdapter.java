/*
 * Binds FinderItem results to list rows, sizing the hit text and icon columns from the screen
 * width and reusing row views through a ViewHolder tag. Icons are decoded from the current
 * course's file location on first use and kept in a per-adapter map keyed by file name.
 */
package it.dratetra.iacademy.lib.Finder;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.util.BitmapFactoryUtils;

import java.io.File;
import java.util.List;
import java.util.WeakHashMap;

public class FinderItemAdapter extends ArrayAdapter<FinderItem> {
    //dynamically calculated image size
    private int displayWidth = (App.getContext().getResources().getDisplayMetrics().widthPixels - Utilities.dpToPx(24));
    /**
     * Each adapter shows the results of one course, so its decoded icons are kept per adapter. Weak
     * keys let an entry drop once its name string is no longer referenced elsewhere.
     */
    private final WeakHashMap<String, Bitmap> imageMap = new WeakHashMap<String, Bitmap>();

    public FinderItemAdapter(Context context, List<FinderItem> item) {
        super(context, R.layout.list_item_finder, item);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Column widths are set only when a row is inflated; recycled rows keep theirs and find
        // their views again through the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.list_item_finder, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.ivIcon = convertView.findViewById(R.id.image_course_unit);
            viewHolder.tvTitle = convertView.findViewById(R.id.text_title);
            viewHolder.tvSubTitle = convertView.findViewById(R.id.text_subtitle);
            viewHolder.tvHits = convertView.findViewById(R.id.text_hits);
            // displayWidth is the screen width less 24 dp. If dpToPx(24) gave 72 on a 1080-pixel
            // screen, displayWidth would be 1008, so the hits column gets 504 pixels and the icon
            // gets 126.
            viewHolder.tvHits.getLayoutParams().width = (displayWidth / 2);
            viewHolder.ivIcon.getLayoutParams().width = (displayWidth / 8);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        FinderItem item = getItem(position);
        viewHolder.ivIcon.setImageBitmap(GetImage(item.icon));
        // Concatenating with an empty string shows a null title as the word null rather than
        // blank.
        viewHolder.tvTitle.setText("" + item.title);
        viewHolder.tvSubTitle.setText(item.getSubTitle());
        viewHolder.tvHits.setText(item.getHitString());

        return convertView;
    }

    public Bitmap GetImage(String fileName) {
        Bitmap image;
        // The key is the file name alone, while the path prefix comes from the current course.
        if (imageMap.containsKey(fileName))
            image = imageMap.get(fileName);
        else {
            File imgFile = new File(Globals.getCurrentCourseInfo().getFileURL() + fileName);
            image = BitmapFactoryUtils.decodeFile(imgFile.getAbsolutePath());
            imageMap.put(fileName, image);
        }

        return image;
    }

    /**
     * Caches a row's child views so that recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        ImageView ivIcon;
        TextView tvTitle;
        TextView tvSubTitle;
        TextView tvHits;
    }
}
