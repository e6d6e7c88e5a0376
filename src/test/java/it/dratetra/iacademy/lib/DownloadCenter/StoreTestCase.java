/*
 * Base class for store tests. Before each test it clears the app's shared object slots. openStore
 * then signs in, sets up the library activity and only after it the store activity for collection
 * 0, and blocks until the first tab's list is loaded. The store field is set by openStore and read
 * by tab, waitForList, adapter and titles, so openStore must run before any of them. titles reads
 * the course titles from the list's adapter in adapter order.
 */
package it.dratetra.iacademy.lib.DownloadCenter;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import it.dratetra.iacademy.AppTestCase;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseInfo;
import it.dratetra.iacademy.lib.Library.LibraryViewController;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.robolectric.Robolectric;

/** The store as the library opens it, with the app's shared objects of an earlier test cleared. */
public abstract class StoreTestCase extends AppTestCase
{
    static final String SAMPLE = "11111111-2222-3333-4444-555555555555";
    static final String PAID = "11111111-2222-3333-4444-777777777777";
    DownloadCenterListActivity store;

    @Before
    public void clearSharedObjects()
    {
        // Slots 1 through 5 inclusive are cleared, five calls in all, so nothing an earlier test
        // stored in those slots in the same process is picked up again.
        for (int slot = 1; slot <= 5; slot++) App.removeObject(slot);
    }

    /** Signs the user in, opens the library (which makes the first shelf) and from it the store. */
    DownloadCenterListActivity openStore(String user, String password, Webrequest.UserType type, String firstTab) throws Exception
    {
        signIn(user, password, type);
        // Order matters: the store's intent names collection index 0, and the library is set up
        // first so that this collection exists when the store opens.
        Robolectric.buildActivity(LibraryViewController.class).setup();
        store = Robolectric.buildActivity(DownloadCenterListActivity.class, new Intent().putExtra("COURSE_COLLECTION", 0)).setup().get();
        waitForList(firstTab);
        return store;
    }

    /** Taps a tab and waits for its list. */
    void tab(int button, String title) throws Exception
    {
        store.findViewById(button).performClick();
        waitForList(title);
    }

    void waitForList(String title) throws Exception
    {
        // Both conditions are needed: the title tells which tab is current, and the GONE progress
        // bar tells that its list has finished loading. A title match alone could still read the
        // previous tab's list; 10 is the limit passed to waitFor.
        waitFor(() -> title.equals(text(store, R.id.text_title)) && store.findViewById(R.id.progressBarChangeList).getVisibility() == View.GONE, 10);
    }

    CourseInfoListAdapter adapter()
    {
        return (CourseInfoListAdapter) ((ListView) store.findViewById(android.R.id.list)).getAdapter();
    }

    List<String> titles()
    {
        List<String> titles = new ArrayList<>();
        // adapter() is looked up again on each pass, so the count and the items come from the
        // adapter the list holds at that moment; an empty adapter gives an empty list.
        for (int i = 0; i < adapter().getCount(); i++) titles.add(((CourseInfo) adapter().getItem(i)).mTitle);
        return titles;
    }

    static String text(android.app.Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
