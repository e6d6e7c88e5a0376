/*
 * Tests the store list screen against a local store server through the base class's openStore,
 * whose user type decides which tabs are shown and which one opens first. Tests switch tabs,
 * choose filter items by id and wait for the tab to reload before reading titles. The paging tests
 * restart the server on a temporary copy of its data with 30 more copies of the second course, so
 * the highlights tab holds 32 courses. Others stop the server, or bind a socket on its port that
 * never answers, to check how the screen copes with failing or slow replies.
 */
package it.dratetra.iacademy.lib.DownloadCenter;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseInfo;
import it.dratetra.iacademy.lib.Library.LibraryViewController;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest.UserType;
import it.dratetra.iacademy.server.StoreServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Job 9: browsing the store by tab, 25 courses a page, filters, search and help. */
public class DownloadCenterListActivityTest extends StoreTestCase
{
    private void choose(int menuItem)
    {
        // The menu is bypassed: the id is handed straight to the screen's handler, so filter ids
        // such as 1002 are chosen by number.
        store.onOptionsItemSelected(new RoboMenuItem(menuItem));
    }

    @Test
    public void customerBrowsesTabsFiltersSearchesAndGetsHelp() throws Exception
    {
        openStore("customer", "customer", UserType.Customer, "My courses");
        // A new customer owns no course, so My courses is empty and shows the empty text.
        assertEquals(List.of(), titles());
        assertEquals("No courses available.", text(store, android.R.id.empty));
        // Demo and company tabs are hidden for a customer.
        assertEquals(View.GONE, store.findViewById(R.id.button_demo_courses).getVisibility());
        assertEquals(View.GONE, store.findViewById(R.id.button_enterprise_courses).getVisibility());

        tab(R.id.button_featured_courses, "Highlights");
        assertEquals(List.of("Sample course", "Paid course"), titles());
        tab(R.id.button_chart_courses, "Top charts");
        choose(1002); // Languages: Deutsch
        // Each filter choice reloads the tab, hence a wait before each title check.
        waitForList("Top charts");
        assertEquals(List.of("Paid course"), titles());
        choose(2001); // Categories: Science
        waitForList("Top charts");
        assertEquals(List.of(), titles());

        tab(R.id.button_search, "Search");
        // The search field lives in the action bar's custom view, not in the screen's layout.
        EditText search = store.getSupportActionBar().getCustomView().findViewById(R.id.et_search);
        search.setText("first");
        // The search key of the keyboard is sent as an editor action, which runs the search.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForList("Search");
        assertEquals(List.of("Sample course"), titles());

        choose(R.id.action_show_help);
        assertEquals(View.VISIBLE, store.findViewById(R.id.view_help_layer).getVisibility());
    }

    @Test
    public void unregisteredUserSeesOnlyDemoAndSearch() throws Exception
    {
        // An unregistered user opens on Demo courses.
        openStore("unreg_user", "unreg_password", UserType.NotSet, "Demo courses");
        assertEquals(List.of("Sample course"), titles());
        for (int hidden : new int[]{R.id.button_featured_courses, R.id.button_chart_courses, R.id.button_my_courses, R.id.button_enterprise_courses})
        {
            assertEquals(View.GONE, store.findViewById(hidden).getVisibility());
        }
        assertEquals(View.VISIBLE, store.findViewById(R.id.button_search).getVisibility());
    }

    @Test
    public void enterpriseUserFiltersCompanyCoursesByGroupAndSeesPricesOnly() throws Exception
    {
        // The second openStore replaces the store screen opened here.
        openStore("unreg_user", "unreg_password", UserType.NotSet, "Demo courses"); // the store seen before logging in
        openStore("enterprise", "enterprise", UserType.Enterprise, "My courses");
        assertEquals(List.of("Sample course"), titles()); // the company's course is the company's users' own
        assertEquals("Example Corp", text(store, R.id.button_enterprise_courses));
        tab(R.id.button_enterprise_courses, "Company courses");
        choose(3002); // Groups: Example Corp trainers
        waitForList("Company courses");
        // The trainers group has no company course, the staff group has the sample course.
        assertEquals(List.of(), titles());
        choose(3001); // Groups: Example Corp staff
        waitForList("Company courses");
        assertEquals(List.of("Sample course"), titles());

        tab(R.id.button_featured_courses, "Highlights");
        // Row 1 of Highlights is the paid course, after the sample course in row 0.
        View paidRow = adapter().getView(1, null, (ListView) store.findViewById(android.R.id.list));
        assertEquals("4.99 \u20ac", ((android.widget.TextView) paidRow.findViewById(R.id.textview_price)).getText().toString());
        // A company user sees the price, but the download button is invisible.
        assertEquals(View.INVISIBLE, paidRow.findViewById(R.id.button_download).getVisibility());
    }

    @Test
    public void listsComeInPagesOf25() throws Exception
    {
        openPagedHighlights();
        // 25 courses plus one loading row make 26.
        assertEquals(26, adapter().getCount()); // 25 courses and the row that loads more
        // Building the view at index 24, the 25th course, asks for the next page.
        adapter().getView(24, null, (ListView) store.findViewById(android.R.id.list)); // the last course comes into view
        Thread.sleep(2000); // the next page has come in, the UI thread has not run yet
        assertEquals(26, adapter().getCount()); // still what the list view was last told
        // 25 plus the 7 remaining highlights give 32, and the loading row is gone since nothing
        // more is left.
        waitFor(() -> adapter().getCount() == 32, 10); // all 32 highlights, no more to load
    }

    @Test
    public void failedNextPageIsRequestedOnce() throws Exception
    {
        openPagedHighlights();
        server.stop(); // the device goes offline
        ListView list = store.findViewById(android.R.id.list);
        // Selecting index 24 brings the last course of the first page into view, which asks the
        // stopped server for the next page.
        list.setSelection(24); // the last course comes into view
        // The loading row is removed when the request fails, leaving the 25 courses.
        waitFor(() -> adapter().getCount() == 25, 10); // paging ends with the loading row
        // Exactly one toast shows the failure was reported once, not requested again in a loop.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void rowOfARunningDownloadOffersTheNextCourseForItsStorePrice() throws Exception
    {
        openStore("customer", "customer", UserType.Customer, "My courses");
        tab(R.id.button_featured_courses, "Highlights");
        CourseInfo sample = (CourseInfo) adapter().getItem(0);
        CourseInfo paid = (CourseInfo) adapter().getItem(1);
        ((Map<UUID, CourseInfoListAdapter.DownloadTask>) App.getObject(4)).put(sample.mIdentifier, new CourseInfoListAdapter.DownloadTask());
        // The SkuDetails JSON gives the paid product a store price of "4,99 €", formatted
        // differently from the server's "4.99 €".
        App.getCurrentUser().mProductIdentifiers = Map.of(paid.mProductIdentifier,
                new SkuDetails("{\"productId\":\"" + paid.mProductIdentifier + "\",\"type\":\"inapp\",\"price\":\"4,99 \u20ac\"}"));
        ListView list = store.findViewById(android.R.id.list);
        View row = adapter().getView(0, null, list);
        assertFalse(row.findViewById(R.id.button_download).isEnabled()); // downloading
        // Row 0 is handed back as the view to recycle, so the row of the running download must not
        // leave its disabled state on the next course's button.
        Button buy = adapter().getView(1, row, list).findViewById(R.id.button_download);
        assertEquals("4,99 \u20ac", buy.getText().toString());
        assertTrue(buy.isEnabled());
    }

    @Test
    public void storeOpensWhileTheServerIsSlow() throws Exception
    {
        signIn("customer", "customer", UserType.Customer);
        Robolectric.buildActivity(LibraryViewController.class).setup();
        server.stop();
        // try-with-resources closes the socket, freeing the port when the test ends.
        try (ServerSocket silent = new ServerSocket()) // takes connections and answers nothing
        {
            // Reusing the address lets the bind succeed on the port the stopped server just left.
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress("127.0.0.1", new URL(server.getStoreUrl()).getPort()));
            long start = System.currentTimeMillis();
            store = Robolectric.buildActivity(DownloadCenterListActivity.class, new Intent().putExtra("COURSE_COLLECTION", 0)).setup().get();
            // The screen is built in under 5000 ms although the request is never answered, so
            // setup does not wait for the reply.
            assertTrue(System.currentTimeMillis() - start < 5000); // the server's answer is not waited for
            assertFalse(store.isFinishing());
        }
    }

    /** The store with 32 highlights, and its highlights tab open. */
    private void openPagedHighlights() throws Exception
    {
        // A temporary copy keeps the server's own data files unchanged.
        File data = Files.createTempDirectory("store").toFile();
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        File coursesFile = new File(data, "courses.json");
        JsonArray courses = JsonParser.parseString(FileUtils.readFileToString(coursesFile, StandardCharsets.UTF_8)).getAsJsonArray();
        // i runs from 10 to 39: 30 copies, each identifier ending in a different two-digit number.
        for (int i = 10; i < 40; i++)
        {
            // deepCopy keeps the copies independent, so changing one identifier leaves the
            // original course at index 1 and the other copies untouched.
            JsonObject copy = courses.get(1).getAsJsonObject().deepCopy();
            copy.addProperty("course_identifier", "11111111-2222-3333-4444-0000000000" + i);
            courses.add(copy);
        }
        FileUtils.writeStringToFile(coursesFile, courses.toString(), StandardCharsets.UTF_8);
        server.stop();
        server = new StoreServer(data);
        // Port 0 takes a free port; the app is then pointed at the new server's URL.
        server.start(0);
        App.setServer(server.getStoreUrl());

        openStore("customer", "customer", UserType.Customer, "My courses");
        tab(R.id.button_featured_courses, "Highlights");
    }
}
