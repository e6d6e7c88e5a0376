/*
 * Collects one section's glossary entries. Each key in the given configuration whose sub-list is
 * not null becomes a GlossaryItem titled with that key, in the key set's iteration order and with
 * an empty data path.
 */
package it.dratetra.iacademy.lib.Glossary;

import it.dratetra.iacademy.lib.CourseFileClasses.XMLPropertyListConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GlossarySection {
    public List<GlossaryItem> Items;

    public GlossarySection(XMLPropertyListConfiguration glossaryShortcut,String currentPath) {
        Items= new ArrayList<GlossaryItem>();
        Set<String> GlossaryItems = glossaryShortcut.GetKeySet();
        XMLPropertyListConfiguration GlossaryItemConfig;
        for (String GlossaryItemKey : GlossaryItems) {
            GlossaryItemConfig = glossaryShortcut.getSubList(GlossaryItemKey);
            if (GlossaryItemConfig != null) {
                Items.add(new GlossaryItem(GlossaryItemConfig, GlossaryItemKey, ""));
            }
        }
    }
}
