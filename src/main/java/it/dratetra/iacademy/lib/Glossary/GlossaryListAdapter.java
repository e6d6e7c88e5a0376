/*
 * Builds a flat, sectioned list of glossary keys for a list view. The constructor sorts the
 * section keys, then sorts each section's item keys and appends one KeyEntry per item, flagging
 * the first entry of every section. getView shows each key and, for flagged entries, the key's
 * upper-cased first letter as a header. getItem maps a position back to the GlossaryItem of the
 * current course.
 */
package it.dratetra.iacademy.lib.Glossary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseFileClasses.XMLPropertyListConfiguration;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * List adapter showing the glossary keys, sorted by section and key, with
 * the capital letter shown above the first entry of each section.
 */
public class GlossaryListAdapter extends BaseAdapter {
  /**
   * The glossary entries shown in the list.
   */
  public List<KeyEntry> ITEMS = new ArrayList<GlossaryListAdapter.KeyEntry>();

  /**
   * The glossary entries, by ID.
   */
  public Map<String, KeyEntry> ITEM_MAP = new HashMap<String, KeyEntry>();

  /**
   * Created once from the constructor's context and reused by getView to inflate every new row.
   */
  private final LayoutInflater inflator;

  public GlossaryListAdapter(Context context, XMLPropertyListConfiguration glossarySubsections) {
    inflator = LayoutInflater.from(context);
    Set<String> glossarySectionKeys = glossarySubsections.GetKeySet();
    ArrayList<String> glossaryKeys = new ArrayList<String>(glossarySectionKeys);
    Utilities.SortStringArray(glossaryKeys);
    // Rows are appended in section order, then item order. For example, section "A" with items
    // "axis" and "apple" plus section "B" with "bean" gives positions 0 "apple", 1 "axis", 2
    // "bean", after sorting.
    for (int j = 0; j < glossaryKeys.size(); j++) {
      Set<String> glossaryItems = glossarySubsections.getSubList(glossaryKeys.get(j)).GetKeySet();
      ArrayList<String> glossaryItemKeys = new ArrayList<String>(glossaryItems);
      Utilities.SortStringArray(glossaryItemKeys);
      String glossaryKey;
      for (int i = 0; i < glossaryItemKeys.size(); i++) {
        glossaryKey = glossaryItemKeys.get(i);
        // Both id and content are the key itself. isFirst is true only for index 0 of each
        // section, so an empty section adds no rows and no header.
        addItem(new KeyEntry(glossaryKey, glossaryKey, i == 0));
      }
    }
  }

  /**
   * ITEMS and ITEM_MAP are filled together. A key appearing in two sections adds two rows, but the
   * map keeps only the later entry for that id.
   */
  private void addItem(KeyEntry item) {
    ITEMS.add(item);
    ITEM_MAP.put(item.id, item);
  }

  @Override
  public int getCount() {
    return ITEMS.size();
  }

  @Override
  public Object getItem(int position) {
    // Returns the GlossaryItem from the current course, not the KeyEntry held here.
    return Globals.getCurrentCourseDocument().getCourseData().GetGlossaryItem(ITEMS.get(position).id);
  }

  @Override
  public long getItemId(int position) {
    // The row position doubles as the id, so ids follow the order built by the constructor.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    // A new row stores its ViewHolder as the view tag, so recycled rows skip the findViewById
    // lookups.
    if (convertView == null) {
      convertView = inflator.inflate(R.layout.list_item_glossary, parent, false);
      holder = new ViewHolder();
      convertView.setTag(holder);
      holder.textViewCapital = (TextView) convertView.findViewById(R.id.text_capital);
      holder.textViewKey = (TextView) convertView.findViewById(R.id.text_list_item);
    }
    else{
      // Get the ViewHolder back to get fast access to TextViews.
      holder = (ViewHolder) convertView.getTag();
    }
    holder.textViewKey.setText(ITEMS.get(position).id);
    if (ITEMS.get(position).isFirst)
    {
      // For a first entry such as "apple", the header reads "A", upper-cased with the default
      // locale.
      holder.textViewCapital.setText(ITEMS.get(position).id.substring(0, 1).toUpperCase(Locale.getDefault()));
      holder.textViewCapital.setVisibility(View.VISIBLE);
    }
    else
    {
      // Hiding is required because a recycled row may still show a header left by an earlier
      // position.
      holder.textViewCapital.setVisibility(View.GONE);
    }

    return convertView;
  }

  /**
   * A list entry representing one glossary key.
   */
  public static class KeyEntry {
    public String id;
    public String content;
    public Boolean isFirst;

    public KeyEntry(String id, String content, Boolean isFirst) {
      this.id = id;
      this.content = content;
      this.isFirst = isFirst;
    }

    /**
     * Since content equals the key, this returns the glossary key.
     */
    @Override
    public String toString() {
      return content;
    }
  }
  class ViewHolder {
    public TextView textViewCapital;
    public TextView textViewKey;
  }
}
