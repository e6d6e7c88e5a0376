/*
 * List fragment subclass that adds nothing to the platform ListFragment.
 */
package it.dratetra.iacademy.lib.DownloadCenter;

import android.app.ListFragment;

public class CourseDownloadItemListFragment extends ListFragment {

}
