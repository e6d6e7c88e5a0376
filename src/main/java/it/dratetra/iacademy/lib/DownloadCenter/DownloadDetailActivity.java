/*
 * Shows one course's details and lets the user download it, buy it through Google Play Billing, or
 * redeem a coupon for it. onCreate reads the course identifier and pricing extras, then a
 * background task fetches the course info and images and hands them to updateCourseInfo, which
 * fills the views and, for a purchasable course, looks up the store price. A purchase runs from
 * onBuy through billing setup (the helper is kept in App slot 5) to startPurchaseFlow; the result
 * is reported to the server and, on success, consumed before startDownload runs. A coupon goes
 * from onCouponCode to processCouponCode, where an empty server reply starts the download.
 * Downloads run as CourseInfoListAdapter.DownloadTask instances kept in the map stored under
 * App.DOWNLOAD_TASKS.
 */
package it.dratetra.iacademy.lib.DownloadCenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseInfo;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.lib.Webrequests.Classes.GooglePurchaseRequest;
import it.dratetra.iacademy.lib.Webrequests.Classes.ProcessCouponPurchase;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.vendorutils.IAcademyBilling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DownloadDetailActivity extends Activity {
    static final String TAG = "DownloadDetailActivity";
    private static final boolean test = false;
    static final int RC_REQUEST = 10001;
    /**
     * Download tasks keyed by course identifier. The map is shared through App.DOWNLOAD_TASKS, so every
     * instance of this screen sees the same tasks.
     */
    private HashMap<UUID, CourseInfoListAdapter.DownloadTask> downloadTasks;
    /**
     * Assigned only in the course-info task's onPostExecute, so it is null until that fetch
     * completes and stays null if the fetch failed.
     */
    CourseInfo mCourseInfo;
    /**
     * Collection the download goes into; handed to every DownloadTask started by startDownload.
     */
    int mCollectionIndex;
    IAcademyBilling iAcademyBilling;
    /**
     * Store details for this course's product, set by setDetails; startPurchaseFlow launches the
     * billing flow with this value.
     */
    SkuDetails mSkuDetail;
    private boolean consumationFinished = false;
    /**
     * Price as a decimal string, with the currency and country below, is sent to the server with a
     * Google purchase. Each starts from the intent extras and is overwritten by setDetails once
     * store details arrive.
     */
    String mPrice;
    String mPriceString;
    String mCurrencyCode;
    String mCountryCode;
    ProgressBar mProgressBar;
    /**
     * Both bitmaps are loaded on a worker thread in the course-info task and read on the UI thread
     * in updateCourseInfo, which runs only after onPostExecute.
     */
    Bitmap bmScreenShot;
    Bitmap bmThumbNail;
    /**
     * Intent extra keys read in onCreate; the launching intent supplies the identifier, price
     * texts, codes and optionally the collection index.
     */
    public static final String COURSE_IDENTIFIER = "courseId";
    public static final String COURSE_PRICE = "price";
    public static final String COURSE_PRICE_STRING = "pricestring";
    public static final String COURSE_COLLECTION_INDEX = "collectionindex";
    public static final String COURSE_CURRENCY_CODE = "currencycode";
    public static final String COURSE_COUNTRY_CODE = "countrycode";

    /**
     * Receives the Google Play purchase result. On OK it verifies the purchase, reports it to the
     * server in the background, and only after the server accepts it consumes the purchase, whose
     * callback then starts the download.
     */
    IAcademyBilling.PurchaseFinishedListener mPurchaseFinishedListener = new IAcademyBilling.PurchaseFinishedListener() {
        // Google Billing callback
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            // Unregister before handling the result
            iAcademyBilling.setPurchaseFinishedListener(null);
            if (iAcademyBilling == null) return;

            Purchase purchase = null;
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Only the first purchase in the list is examined; an empty or null list leaves
                // purchase null and the branch below does nothing.
                if (null != list && list.size() > 0)
                    purchase = list.get(0);

                // The purchase is handled only when it covers exactly one SKU and that SKU is this
                // course's product identifier.
                if (null != purchase && purchase.getSkus().size() == 1 && purchase.getSkus().get(0).equals(mCourseInfo.mProductIdentifier)) {
                    new AsyncTask<Object, Integer, Boolean>() {
                        Purchase mPurchase;

                        @Override
                        protected Boolean doInBackground(Object... params) {
                            boolean success = false;
                            // Kept on the task so onPostExecute can read the purchase token for
                            // consumption.
                            mPurchase = (Purchase) params[0];

                            try {
                                GooglePurchaseRequest pr = new GooglePurchaseRequest(mPurchase.getOriginalJson(),
                                        mPurchase.getSignature(), mPrice, mCurrencyCode, mCountryCode);

                                // success becomes true only when the server call reports it; any
                                // exception leaves it false, so the purchase is not consumed.
                                success = Webrequest.SendGooglePurchase(pr.mJsonBody);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return success;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            // Consumption follows a successful server report, so the purchase is
                            // only consumed once the server has it; the coupon button is hidden
                            // because the course is now paid for.
                            if (result) {
                                findViewById(R.id.btn_coupon_code).setVisibility(View.GONE);

                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(mPurchase.getPurchaseToken())
                                                .build();

                                iAcademyBilling.consumeAsync(consumeParams, mConsumeFinishedListener);
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, purchase);
                }
            } else {
                // A user cancel shows no error dialog, but every non-OK result hides the wait
                // screen.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED)
                    complain("Error purchasing: " + billingResult.getDebugMessage());
                setWaitScreen(false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_detail);

        // getExtras() returns null for an intent without extras, so this screen must be started
        // with at least the course identifier.
        Bundle extras = getIntent().getExtras();
        String courseId = extras.getString(COURSE_IDENTIFIER);
        mPrice = extras.getString(COURSE_PRICE);
        mPriceString = extras.getString(COURSE_PRICE_STRING);
        mCurrencyCode = extras.getString(COURSE_CURRENCY_CODE);
        mCountryCode = extras.getString(COURSE_COUNTRY_CODE);
        // -1 means no index was passed. The stored PREFS_START_COLLECTION setting is then used,
        // defaulting to 0.
        mCollectionIndex = extras.getInt(COURSE_COLLECTION_INDEX, -1);

        // No index passed: fall back to the stored start collection setting, defaulting to 0.
        if (mCollectionIndex == -1) {
            mCollectionIndex = getBaseContext().getSharedPreferences(Globals.PREFS_SETTINGS, Context.MODE_PRIVATE).getInt(Globals.PREFS_START_COLLECTION,
                    0);
        }

        // An empty or missing price string marks a free course and selects the load title; any
        // price text selects the buy title.
        if (TextUtils.isEmpty(mPriceString))
            setTitle(getResources().getString(R.string.dialog_title_load_app));
        else
            setTitle(getResources().getString(R.string.dialog_title_buy_app));

        mProgressBar = (ProgressBar) findViewById(R.id.progress_wheel);

        // The shared task map is created and stored in slot DOWNLOAD_TASKS on first use.
        downloadTasks = (HashMap) App.getObject(App.DOWNLOAD_TASKS);
        if (null == downloadTasks) {
            downloadTasks = new HashMap<UUID, CourseInfoListAdapter.DownloadTask>();
            App.putObject(App.DOWNLOAD_TASKS, downloadTasks);
        }

        // Fetches the course info and its images off the UI thread behind a non-cancelable
        // progress dialog, then fills the screen.
        new AsyncTask<String, Integer, CourseInfo>() {
            ProgressDialog progressDialog = new ProgressDialog(DownloadDetailActivity.this);

            @Override
            protected void onPreExecute() {
                progressDialog.setMessage(getResources().getString(R.string.progressmessage_connect_to_server));
                progressDialog.setCancelable(false);
                progressDialog.show();

                super.onPreExecute();
            }

            @Override
            protected CourseInfo doInBackground(String... params) {
                CourseInfo courseInfo = null;
                try {
                    // A failed fetch or exception yields null, and updateCourseInfo then does
                    // nothing.
                    courseInfo = Webrequest.GetCouseInfo(params[0]);

                    if (null != courseInfo) {
                        // The large screenshot is fetched only when the course asks for it;
                        // otherwise bmScreenShot stays null and updateCourseInfo hides its frame.
                        if (courseInfo.mShowScreenshot)
                            bmScreenShot = Webrequest.getImageBitmap(courseInfo.mScreenshotLarge);

                        bmThumbNail = Webrequest.getImageBitmap(courseInfo.mThumbURLOriginal);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                return courseInfo;
            }

            @Override
            protected void onPostExecute(CourseInfo result) {
                progressDialog.dismiss();

                mCourseInfo = result;
                updateCourseInfo();
            }
        }.execute(courseId);
    }

    /**
     * Copies store details into the price fields and the buy button. getPriceAmountMicros is the
     * price times 1,000,000, so 2990000 micros gives 2.99 and mPrice "2.99".
     */
    private void setDetails(SkuDetails skuDetail) {
        if (null != skuDetail) {
            long mill = 1000000;
            double price = ((double) skuDetail.getPriceAmountMicros()) / mill;
            mPrice = Double.toString(price).replace(", ", ".");

            // The country comes from the device's default locale, while currency and display price
            // come from the store.
            mCountryCode = Locale.getDefault().getCountry();
            mCurrencyCode = skuDetail.getPriceCurrencyCode();
            mPriceString = skuDetail.getPrice();

            Button buttonBuy;

            buttonBuy = (Button) findViewById(R.id.btn_buy);
            buttonBuy.setText(mPriceString);

            mSkuDetail = skuDetail;
        }
    }

    /**
     * Fills the detail views from mCourseInfo and, for a course that is not owned and has a
     * product identifier, obtains store price details either from the current user's cached map or
     * by querying billing.
     */
    protected void updateCourseInfo() {
        if (null != mCourseInfo) {
            boolean isPurchasable = !mCourseInfo.mOwned &&
                    !TextUtils.isEmpty(mCourseInfo.mProductIdentifier);

            findViewById(R.id.layout_main).setVisibility(View.VISIBLE);
            findViewById(R.id.progress_download).setVisibility(View.GONE);

            ImageView ivScreenshot;

            ivScreenshot = (ImageView) findViewById(R.id.iv_screenshot);
            ivScreenshot.setImageBitmap(bmScreenShot);
            // The screenshot is scaled to the window width less 40dp while keeping its aspect
            // ratio. With a target width of 1000 and an 800x600 bitmap, height = 600 * 1000 / 800
            // = 750; multiplying first keeps integer division from losing precision.
            int width = getWindow().getDecorView().getWidth() - Utilities.dpToPx(40);
            int height = bmScreenShot == null ? 0 : bmScreenShot.getHeight() * width / bmScreenShot.getWidth();

            ivScreenshot.getLayoutParams().height = height;
            // A null screenshot gives height 0, which hides the screenshot frame while keeping its
            // space.
            findViewById(R.id.fl_screenshot).setVisibility(height == 0 ? View.INVISIBLE : View.VISIBLE);

            ((ImageView) findViewById(R.id.iv_thumbnail)).setImageBitmap(bmThumbNail);

            Button buttonBuy = (Button) findViewById(R.id.btn_buy);

            // When purchases are not allowed and the course costs more than 0.01, the click
            // listener is removed and the server price is shown in euros, e.g. 4.5 becomes "4.50
            // €" with the locale's decimal separator.
            if (!App.GetPurchaseIsAllowed() && mCourseInfo.mPrice > 0.01) {
                buttonBuy.setOnClickListener(null);
                mPriceString = String.format("%.2f \u20ac",
                        mCourseInfo.mPrice);
            }

            // A purchasable course shows its price on the button; an owned or free course shows
            // the download label.
            buttonBuy.setText(isPurchasable ? mPriceString :
                    getResources().getString(R.string.button_text_download));

            findViewById(R.id.btn_coupon_code).setVisibility(isPurchasable ? View.VISIBLE : View.GONE);

            ((TextView) findViewById(R.id.tv_title)).setText(mCourseInfo.mTitle);
            ((TextView) findViewById(R.id.tv_subTitle)).setText(mCourseInfo.mSubtitle);
            ((TextView) findViewById(R.id.tv_author)).setText(mCourseInfo.mAuthor);
            ((TextView) findViewById(R.id.tv_version)).setText(getResources().getString(R.string.version) +
                    " " + mCourseInfo.mVersion);
            ((TextView) findViewById(R.id.tv_copyright)).setText(mCourseInfo.mCopyright);
            ((TextView) findViewById(R.id.tv_summary)).setText(mCourseInfo.mSummary);

            // Cached store details on the current user take priority; billing is queried only when
            // purchases are allowed and no cached details were found.
            if (isPurchasable) {
                Webrequest.User user = App.getCurrentUser();
                SkuDetails skuDetail = null;

                if (user != null && user.mProductIdentifiers != null &&
                        user.mProductIdentifiers.containsKey(mCourseInfo.mProductIdentifier)) {
                    skuDetail = user.mProductIdentifiers.get(mCourseInfo.mProductIdentifier);
                    setDetails(skuDetail);
                }

                if (App.GetPurchaseIsAllowed() && skuDetail == null) {
                    // Reuses the billing helper stored in slot 5; a new one is created and set up
                    // only when the slot is empty.
                    iAcademyBilling = (IAcademyBilling) App.getObject(5);
                    if (iAcademyBilling == null) {
                        iAcademyBilling = new IAcademyBilling(App.getContext());
                        iAcademyBilling.initialize(new IAcademyBilling.InitializeListener() {

                            @Override
                            public void onBillingSetupFinished(BillingResult result) {
                                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                                    complain("Problem setting up in-app billing: " + result.getDebugMessage());
                                else {
                                    // The helper is stored only after setup returns OK, so later
                                    // screens reuse a working connection.
                                    App.putObject(5, iAcademyBilling);

                                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                        setSkuInfo(mCourseInfo.mProductIdentifier);
                                }

                            }

                            @Override
                            public void onBillingServiceDisconnected() {

                            }
                        });
                    } else {

                        setSkuInfo(mCourseInfo.mProductIdentifier);
                    }
                }
            }
        }
    }

    /**
     * Asks billing for the one-time ("inapp") product of this course and passes the matching
     * entry, if any, to setDetails.
     */
    private void setSkuInfo(String productIdentifier) {
        List<String> skuList = new ArrayList<>();
        skuList.add(mCourseInfo.mProductIdentifier);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType("inapp");
        iAcademyBilling.querySkuDetails(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                // Stops at the first entry whose SKU matches the course's product identifier;
                // non-matching entries are ignored.
                for (SkuDetails skuDetail : list) {
                    if (skuDetail.getSku().equals(mCourseInfo.mProductIdentifier)) {
                        setDetails(skuDetail);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Button handler: a purchasable course goes through the user-type check, the wait screen and
     * billing setup before the purchase flow; an owned or free course is downloaded directly.
     */
    public void onBuy(View view) {
        if (!mCourseInfo.mOwned && !TextUtils.isEmpty(mCourseInfo.mProductIdentifier)) {
            if (!canBuy())
                return;
            setWaitScreen(true);

            // a helper whose setup failed is not reused: slot 5 holds only one that was set up
            iAcademyBilling = (IAcademyBilling) App.getObject(5);
            // When no set-up helper exists, a new one is initialized and the purchase flow starts
            // from its setup callback, so the flow never runs before billing reports OK.
            if (iAcademyBilling == null) {
                iAcademyBilling = new IAcademyBilling(App.getContext());
                iAcademyBilling.initialize(new IAcademyBilling.InitializeListener() {

                    @Override
                    public void onBillingSetupFinished(BillingResult result) {
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                            complain("Problem setting up in-app billing: " + result.getDebugMessage());
                        else {
                            App.putObject(5, iAcademyBilling);

                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                startPurchaseFlow();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
            } else
                startPurchaseFlow();
        } else
            startDownload();
    }

    /**
     * Enterprise, DratetraIT and Professional users are refused with a toast. All other user types
     * may buy or redeem coupons.
     */
    private boolean canBuy() {
        // The check compares the current user's type against the three refused types in turn; the
        // first match shows its own message.
        Webrequest.UserType userType = App.getCurrentUser().mUserType;

        if (userType.equals(Webrequest.UserType.Enterprise)) {
            Toast.makeText(this, R.string.message_no_purchase_for_enterprise_user, Toast.LENGTH_LONG).show();
            return false;
        } else if (userType.equals(Webrequest.UserType.DratetraIT)) {
            Toast.makeText(this, R.string.message_no_purchase_for_admin_user, Toast.LENGTH_LONG).show();
            return false;
        } else if (userType.equals(Webrequest.UserType.Professional)) {
            Toast.makeText(this, R.string.message_no_purchase_for_author_user, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Registers the purchase listener before launching, so the result of this flow reaches
     * mPurchaseFinishedListener; the course identifier string is passed along with the store
     * details.
     */
    private void startPurchaseFlow() {
        iAcademyBilling.setPurchaseFinishedListener(mPurchaseFinishedListener);
        iAcademyBilling.launchPurchaseFlow(this, mSkuDetail, mCourseInfo.mIdentifierString);
    }

    /**
     * Asks for a coupon code in a dialog, subject to the same user-type check as buying, and sends
     * it to processCouponCode when OK is pressed.
     */
    public void onCouponCode(View view) {
        if (!canBuy())
            return;

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.dialog_title_enter_coupon_code));

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(input);

        alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String couponCode = input.getText().toString();
                processCouponCode(couponCode);
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.button_text_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Sends the coupon for this course to the server in the background. An empty reply means
     * success; any other text is an error message shown to the user.
     */
    private void processCouponCode(String couponCode) {
        new AsyncTask<String, Integer, String>() {
            ProgressDialog progressDialog = new ProgressDialog(DownloadDetailActivity.this);

            @Override
            protected void onPreExecute() {
                progressDialog.setMessage(getResources().getString(R.string.progressmessage_connect_to_server));
                progressDialog.setCancelable(false);
                progressDialog.show();

                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {
                String response = "";

                // call ws
                String couponCode = params[0];
                try {
                    ProcessCouponPurchase pp = new ProcessCouponPurchase(mCourseInfo.mIdentifierString, couponCode);
                    response = Webrequest.ProcessCouponPurchase(pp.mJsonBody);
                } catch (final Exception e) {
                    // doInBackground runs on a worker thread, so the exception toast is posted to
                    // the UI thread.
                    DownloadDetailActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(DownloadDetailActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();

                        }
                    });

                    // A non-empty value makes onPostExecute treat the attempt as failed and show
                    // this text as well.
                    response = "no success";
                }

                return response;
            }

            @Override
            protected void onPostExecute(String result) {
                // Success hides the coupon button, since the course is now unlocked, and starts
                // the download at once.
                if (TextUtils.isEmpty(result)) {
                    findViewById(R.id.btn_coupon_code).setVisibility(View.GONE);
                    startDownload();
                } else {
                    Toast.makeText(DownloadDetailActivity.this, result, Toast.LENGTH_LONG).show();
                }
                progressDialog.dismiss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, couponCode);
    }

    /**
     * Handles the consume result. On OK the download starts on the UI thread; any other result
     * shows an error. The wait screen is hidden in both cases.
     */
    ConsumeResponseListener mConsumeFinishedListener =
            new ConsumeResponseListener() {
                public void onConsumeResponse(BillingResult result, String token) {
                    // Handle only the first consume response
                    if (consumationFinished)
                        return;

                    // The flag is set before the result is checked, so a second callback returns
                    // at once whatever the first result was.
                    consumationFinished = true;
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                startDownload();
                            }
                        });
                    } else {
                        complain("Error while consuming: " + result.getDebugMessage());
                    }

                    setWaitScreen(false);
                }
            };

    /**
     * Only toggles the progress wheel; buttons stay active while it shows.
     */
    protected void setWaitScreen(boolean set) {
        mProgressBar.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    /**
     * Logs the message under TAG and shows it in an alert with an OK button.
     */
    void complain(String message) {
        Log.e(TAG, "**** Purchase Error: " + message);
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    /**
     * Given to each DownloadTask as its click listener; clicks go back to onBuy, which for an
     * owned or free course calls startDownload again.
     */
    private View.OnClickListener onClickListenerDownload = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBuy(v);
        }
    };

    /**
     * Builds a CourseInfoListAdapter.ViewHolder from this screen's buy button and download
     * progress bar so the list adapter's DownloadTask can drive them, then starts a new task for
     * the course.
     */
    private void startDownload() {
        CourseInfoListAdapter.ViewHolder viewHolder = new CourseInfoListAdapter.ViewHolder();

        viewHolder.buttonDownload = (Button) findViewById(R.id.btn_buy);
        viewHolder.buttonDownload.setTag(viewHolder);
        viewHolder.progressBarDownload = (ProgressBar) findViewById(R.id.progress_download);
        // The progress bar is tagged with the course identifier, and the button carries its own
        // holder as tag.
        viewHolder.progressBarDownload.setTag(mCourseInfo.mIdentifier);
        viewHolder.courseInfo = mCourseInfo;

        CourseInfoListAdapter.DownloadTask downloadTask = downloadTasks.get(viewHolder.courseInfo.mIdentifier);

        if (null != downloadTask)
            downloadTasks.remove(downloadTask);

        // A fresh task is always created; mSize gives it the expected course size.
        downloadTask = new CourseInfoListAdapter.DownloadTask();
        downloadTask.mSize = viewHolder.courseInfo.mCourseSize;

        // The button is disabled and relabeled before the task starts, so it cannot start a second
        // download of the same course.
        viewHolder.buttonDownload.setEnabled(false);
        viewHolder.buttonDownload.setText(App.getAppResources().getString(R.string.button_text_load));
        viewHolder.progressBarDownload.setVisibility(View.VISIBLE);

        // The task is stored in the shared map under the course identifier before it runs, then
        // executed in parallel with the course, holder, collection index and download listener as
        // parameters.
        downloadTasks.put(viewHolder.courseInfo.mIdentifier, downloadTask);
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCourseInfo, viewHolder, mCollectionIndex, onClickListenerDownload);
    }
}
