/*
 * Tests the course detail screen for download and install, coupons and purchase against the local
 * store server. The detail is opened either from a store list row's download button or, after
 * sign-in and building the library screen, with only a courseId extra; show then waits until the
 * course info is loaded and the main layout visible. Results are read from the screen's views and
 * toasts, from the first shelf read back from file, from Webrequest.GetCouseInfo and from the
 * purchases the server recorded.
 */
package it.dratetra.iacademy.lib.DownloadCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Library.CourseCollections;
import it.dratetra.iacademy.lib.Library.LibraryViewController;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest.UserType;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10-12: a course's detail, download and install, coupon, purchase. */
public class DownloadDetailActivityTest extends StoreTestCase
{
    private DownloadDetailActivity detail;

    /** Opens a course's detail as the purchase button inside a course does (course id only). */
    private void openDetail(String user, UserType type, String courseId) throws Exception
    {
        signIn(user, user, type);
        Robolectric.buildActivity(LibraryViewController.class).setup();
        show(new Intent().putExtra("courseId", courseId));
    }

    private void show(Intent intent) throws Exception
    {
        detail = Robolectric.buildActivity(DownloadDetailActivity.class, intent).setup().get();
        // Both conditions are needed: the course info is loaded in the background and the main
        // layout is shown only when it is visible.
        waitFor(() -> detail.mCourseInfo != null && detail.findViewById(R.id.layout_main).getVisibility() == View.VISIBLE, 10);
    }

    private void waitForInstalled() throws Exception
    {
        // The buy button's label turning to "Installed" marks the end of download and install.
        waitFor(() -> "Installed".equals(text(detail, R.id.btn_buy)), 10);
    }

    private static String firstShelfCourse()
    {
        CourseCollections shelves = new CourseCollections();
        shelves.ReadFromFile();
        // null unless the first shelf holds exactly one course, so an extra or missing course
        // fails the equality checks.
        return shelves.get(0).size() == 1 ? shelves.get(0).get(0).getCourseId() : null;
    }

    private void enterCoupon(String code)
    {
        detail.findViewById(R.id.btn_coupon_code).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void detailFromTheListDownloadsAndInstallsOntoTheShelf() throws Exception
    {
        openStore("enterprise", "enterprise", UserType.Enterprise, "My courses"); // a company user may not buy, but downloads
        tab(R.id.button_featured_courses, "Highlights");
        // The download button of row 0 only starts the detail screen; its intent is reused to
        // build it.
        adapter().getView(0, null, (ListView) store.findViewById(android.R.id.list)).findViewById(R.id.button_download).performClick();
        show(shadowOf(store).getNextStartedActivity());

        assertEquals("Sample course", text(detail, R.id.tv_title));
        assertEquals("Tester", text(detail, R.id.tv_author));
        assertNotNull(((ImageView) detail.findViewById(R.id.iv_thumbnail)).getDrawable());
        assertNotNull(((ImageView) detail.findViewById(R.id.iv_screenshot)).getDrawable());
        assertEquals("Download", text(detail, R.id.btn_buy));
        // The coupon button is hidden for a company user.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_coupon_code).getVisibility());

        detail.findViewById(R.id.btn_buy).performClick();
        waitForInstalled();
        // The progress bar ends at 100 once installed.
        assertEquals(100, ((ProgressBar) detail.findViewById(R.id.progress_download)).getProgress());
        assertEquals(SAMPLE, firstShelfCourse());
    }

    @Test
    public void couponUnlocksThePaidCourseAndAWrongOneIsRefused() throws Exception
    {
        openDetail("customer", UserType.Customer, PAID);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_coupon_code).getVisibility());

        enterCoupon("NOT-A-COUPON");
        // A wrong code is refused with a toast; the coupon button stays and the course stays
        // unowned.
        waitFor(() -> "The coupon code is not valid for this course".equals(ShadowToast.getTextOfLatestToast()), 10);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_coupon_code).getVisibility());
        assertFalse(Webrequest.GetCouseInfo(PAID).mOwned);

        // The valid code leads straight to download and install, and the coupon button is hidden.
        enterCoupon("PAID-COURSE-2024");
        waitForInstalled();
        assertEquals(View.GONE, detail.findViewById(R.id.btn_coupon_code).getVisibility());
        assertTrue(Webrequest.GetCouseInfo(PAID).mOwned);
        assertEquals(PAID, firstShelfCourse());

        App.removeObject(4); // a later visit to the store, without this download's task
        openStore("customer", "customer", UserType.Customer, "My courses");
        View row = adapter().getView(0, null, (ListView) store.findViewById(android.R.id.list));
        // Without a registered task the owned course's row offers Download again.
        assertEquals("Download", ((TextView) row.findViewById(R.id.button_download)).getText().toString());
    }

    @Test
    public void purchaseWithoutBillingEndsInTheCodesFailureAndPaysNothing() throws Exception
    {
        openDetail("customer", UserType.Customer, PAID);
        // The dialog shown on opening is kept to tell it from the one the buy click opens.
        AlertDialog opened = ShadowAlertDialog.getLatestAlertDialog(); // the price query found no billing
        detail.findViewById(R.id.btn_buy).performClick();
        AlertDialog bought = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(opened, bought);
        // The buy click shows the billing setup error in a new dialog, and neither the server nor
        // the course's owned flag records a purchase.
        assertEquals("Error: Problem setting up in-app billing: Billing service unavailable on device.", shadowOf(bought).getMessage());
        assertTrue(server.purchases.isEmpty());
        assertFalse(Webrequest.GetCouseInfo(PAID).mOwned);
    }

    @Test
    public void companyAdminAndAuthorUsersCanNeitherBuyNorRedeem() throws Exception
    {
        openDetail("enterprise", UserType.Enterprise, PAID);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Each user type is paired with the toast its users get.
        Object[][] refusals = {{UserType.Enterprise, "Company users cannot buy courses."},
                {UserType.DratetraIT, "Administrators cannot buy courses."}, {UserType.Professional, "Authors cannot buy courses."}};
        for (Object[] refusal : refusals)
        {
            // The user type is changed on the current user without reopening, so the screen checks
            // it at click time.
            App.getCurrentUser().mUserType = (UserType) refusal[0];
            for (int button : new int[]{R.id.btn_buy, R.id.btn_coupon_code})
            {
                // Resetting the toasts makes each check see only this click's toast.
                ShadowToast.reset();
                detail.findViewById(button).performClick();
                assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
            }
        }
        // No dialog was opened by any refused click, and no purchase reached the server.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(server.purchases.isEmpty());
    }
}
