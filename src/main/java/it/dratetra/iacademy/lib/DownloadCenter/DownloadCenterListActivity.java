/*
 * Shows the course store: a row of buttons picks which course list the detail fragment loads, and
 * the action bar's language, category and group submenus narrow that list. onCreate sizes the
 * logo, sets up in-app billing when purchases are allowed, and then calls Init. Init's background
 * task renews the token and loads the store resources; its onPostExecute configures the buttons
 * and rebuilds the menu. Purchases returned by the billing query are handled one at a time:
 * ExecuteInventory looks up the SKU of the first one, SendPurchaseTask reports it to the server
 * and consumes it, and the consume listener drops it and starts on the next. The current list type
 * and filter ids are shared state read by ChangeCourseList, the menu builder and the submenu check
 * marks.
 */
package it.dratetra.iacademy.lib.DownloadCenter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseViews.FragmentActivityEx;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.HelpSystem.HelpItem;
import it.dratetra.iacademy.lib.HelpSystem.HelpViewController;
import it.dratetra.iacademy.lib.LogIn.LogInTask;
import it.dratetra.iacademy.lib.LogIn.LogInWatcher;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.lib.Webrequests.Classes.GooglePurchaseRequest;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.vendorutils.IAcademyBilling;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * An activity representing a list of DownloadCenter. This activity has
 * different presentations for handset and tablet-size devices. On handsets,
 * the activity presents a list of items, which when touched, lead to a
 * {@link DownloadCenterDetailActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two
 * vertical panes.
 */

public class DownloadCenterListActivity extends FragmentActivityEx implements LogInWatcher {
	/**
	 * Submenu item ids are a base plus the list index, so the base tells which submenu an id came
	 * from. With MaxIdRange the three ranges are 1000–1998, 2000–2998 and 3000–3998, and they do
	 * not meet.
	 */
	private static final int BaseIdLanguages = 1000;
	private static final int BaseIdCategories = 2000;
	private static final int BaseGroupCategories = 3000;
	private static final int MaxIdRange = 999;
    /**
     * Built on the first showHelp call and reused after that.
     */
    private HelpViewController mHelpViewController;

	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;
	/**
	 * Login menu item captured in onCreateOptionsMenu and handed to LogInTask and the Globals
	 * login helpers.
	 */
	private MenuItem mLogInMenu;

    /**
     * The list type shown at start; InitTask switches it to the free list for unregistered users
     * and to my courses otherwise.
     */
    private Webrequest.ApiCallType mCurrentApiCallType = Webrequest.ApiCallType.ApiCallMyCoursesList;
	/**
	 * The filter ids are submenu offsets, where 0 means "all". They change only after
	 * ChangeCourseList accepts a new value.
	 */
	private int mCurrentLanguageId = 0;
	private int mCurrentCategoryId = 0;
	private int mCurrentGroupId = 0;
	/**
	 * Null until onCreateOptionsMenu has run, which is why ChangeCourseList checks each one before
	 * use.
	 */
	private MenuItem mMenuItemCategories = null;
	private MenuItem mMenuItemLanguages = null;
	private MenuItem mMenuItemGroups = null;
	/**
	 * Set to true by InitTask's background step once the store resources have loaded.
	 * onCreateOptionsMenu fills the submenus only when it is true.
	 */
	private boolean isInit = false ;

	// Billing:
	// Debug tag, for logging
	static final String TAG = "DownloadCenter";

	// Billing:
	// The helper object
	IAcademyBilling iAcademyBilling;
	/**
	 * Purchases still to be sent and consumed. The head of the list is the one in progress.
	 */
	List<Purchase> mPurchases;

	// Listener that's called when we finish querying the items and subscriptions we own
	PurchasesResponseListener mGotInventoryListener = new PurchasesResponseListener() {

		// An iAcademyBilling of null means setup failed or the helper was dropped, so the result
		// is ignored.
		@Override
		public void onQueryPurchasesResponse( BillingResult result, List<Purchase> purchases) {
			// Have we been disposed of in the meantime? If so, quit.
			if (iAcademyBilling == null) return;
			// Is it a failure?
			if (result.getResponseCode() !=  BillingClient.BillingResponseCode.OK ) {
				complain("Failed to query inventory: " + result.getResponseCode());
				return;
			}
			// The list is kept in the field so the consume listener can work through the same list
			// afterwards.
			mPurchases = purchases;

			// ExecuteInventory ends by starting an AsyncTask, so it is posted to the main thread.
			DownloadCenterListActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ExecuteInventory(mPurchases);
				}
			});
		}
	};

	// Callback for when a consumption is finished
	ConsumeResponseListener mConsumeFinishedListener = new ConsumeResponseListener() {
		// Continues the chain that ExecuteInventory starts: the consumed purchase is at index 0,
		// so it is removed and the next one, if any, goes through the same lookup, send and
		// consume steps.
		public void onConsumeResponse( BillingResult result, String purchaseToken) {
			// if we were disposed of in the meantime, quit.
			if (iAcademyBilling == null)
				return;
			if (mPurchases == null || mPurchases.size() == 0)
				return;
			mPurchases.remove(0);
			if (mPurchases.size() > 0)
				ExecuteInventory(mPurchases);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The two-pane layout is always inflated. mTwoPane depends on whether it contains the
		// detail container.
		setContentView(R.layout.activity_downloadcenter_twopane);

			ActionBar actionBar = getSupportActionBar();
            isCourseView = true ;
			actionBar.setDisplayHomeAsUpEnabled(true);

		// Billing setup and Init both sit inside this branch, so neither runs when the detail
		// container is missing.
		if (findViewById(R.id.downloadcenter_detail_container) != null) {
			// If the detail container view is present, then the
			// activity should be in two-pane mode.
			mTwoPane = true;

            float dpScale = Resources.getSystem().getDisplayMetrics().density;

			BitmapFactory.Options opts = new BitmapFactory.Options();
			// With inJustDecodeBounds set, only the drawable's pixel size is read into opts; no
			// bitmap is allocated.
			opts.inJustDecodeBounds = true ;
			BitmapFactory.decodeResource(getResources(), R.drawable.ci_logo_blackboard, opts);
			int logoHeight = opts.outHeight ;
			int logoWidth = opts.outWidth ;
            ImageView  imgLogo =  (ImageView) findViewById(R.id.image_logo_ci);
            RelativeLayout.LayoutParams imgViewLayoutParams
                    = (RelativeLayout.LayoutParams) imgLogo.getLayoutParams();
			final int xOffset = getResources().getInteger(R.integer.ci_logo_blackboard_x_offset);
			final int yOffset = getResources().getInteger(R.integer.ci_logo_blackboard_y_offset);

			// On tablets the offsets and the logo's raw pixel size are scaled by the screen
			// density. For example, with density 2 and an x offset of 10, the left margin becomes
			// 20 px.
			if (!App.mPhoneMode) {
				imgViewLayoutParams.leftMargin = (int) (xOffset * dpScale) ;
				imgViewLayoutParams.bottomMargin = (int) (yOffset * dpScale) ;
				imgViewLayoutParams.width = (int) (logoWidth * dpScale);
				imgViewLayoutParams.height = (int) (logoHeight * dpScale);
			} else { // in (!App.mPhoneMode)
                // On phones the logo is capped at a quarter of the display width minus a 20-unit
                // margin. For example, a width of 1080 and uiScale 3 give 270 − 60 = 210, and a
                // 400 px logo is shrunk by a factor of 0.525. That factor then scales the height
                // and the offsets, and the bottom margin is capped at 10 × uiScale.
                float uiScale = Utilities.getDisplayScale(this);
                imgViewLayoutParams.width = Math.min(logoWidth, (int) (Utilities.getDisplayWidth(this)/4
                                - 20.0f * uiScale)); // space for left margin
                double scale = (double)imgViewLayoutParams.width / (double)logoWidth;
                imgViewLayoutParams.height = (int) (logoHeight * scale);
                imgViewLayoutParams.leftMargin = (int) ((double)xOffset * scale);
                imgViewLayoutParams.bottomMargin = Math.min( (int) ((double)yOffset * scale), (int) (10.f * uiScale));
            /* Linke Course-Liste breiter machen */
                LinearLayout.LayoutParams listLayoutParams = (LinearLayout.LayoutParams) ((FrameLayout) findViewById(R.id.frame_downloadlist)).getLayoutParams();
                // A weight of 3 widens the course list frame relative to its siblings in the
                // LinearLayout.
                listLayoutParams.weight = 3.0f;

				// On phones the title is hidden and the subtitle gets small margins and 12 sp text
				// to save space.
				findViewById(R.id.text_title).setVisibility(View.GONE) ;
				TextView txtSubtitle = (TextView)findViewById(R.id.text_subtitle) ;
				RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams) txtSubtitle.getLayoutParams();
				int nMargin = (int) (7.0f * dpScale) ;

				rparams.setMargins(nMargin, nMargin, nMargin, 0);
				txtSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f) ;

			}

			// Without purchase permission, billing is skipped and Init runs directly. On every
			// path the activity finishes when InitTask leaves isInit false.
			if( App.GetPurchaseIsAllowed() ) {
				// Create the helper, passing it our context
				Log.d(TAG, "Creating IAB helper.");
				// The helper is created before initialize, so the setup callback can null it on
				// failure and later code can test for null.
				iAcademyBilling = new IAcademyBilling(this);
				// Start setup. This is asynchronous and the specified listener
				// will be called once setup completes.
				Log.d(TAG, "Starting setup.");
				iAcademyBilling.initialize(new IAcademyBilling.InitializeListener() {
					public void onBillingSetupFinished(BillingResult result) {
						Log.d(TAG, "Setup finished.");

						// On failure the helper is dropped but Init still runs, so the store opens
						// without billing.
						if (result.getResponseCode() !=  BillingClient.BillingResponseCode.OK) {
							// Oh noes, there was a problem.
							complain("Problem setting up in-app billing: " + result.getDebugMessage());
							iAcademyBilling = null;
                            Init();
							return;
						}
						// Hooray, IAB is fully set up
						if (iAcademyBilling != null) {
							try {
								// Owned purchases are queried only for a registered user. The
								// result arrives later in mGotInventoryListener.
								if (App.getCurrentUser() != null && !App.getCurrentUser().isUnregistered() )
									iAcademyBilling.queryPuchases(mGotInventoryListener);
							} catch (Exception e) {
								complain("Error querying inventory:" + e.getMessage());
							}
						}
						// Publishes the helper under the key that onDestroy removes. Init then
						// runs whether or not the purchase query was started.
						App.putObject(5, iAcademyBilling);
                        Init();
					}

					public void onBillingServiceDisconnected() {
					}
				});
			} else {

                Init();
            }
		}
	}


	/**
	 * Handles only the first purchase. The SKU details query gives the price and currency that
	 * SendPurchaseTask reports, and the rest of the list is reached through the consume listener.
	 */
	private void  ExecuteInventory( List<Purchase> purchases ){
		if( purchases != null && purchases.size() > 0 ) {
			List<String> skuList = new ArrayList<String>();
			skuList.add(purchases.get(0).getSkus().get(0));
			SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
			params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
			iAcademyBilling.querySkuDetails(params.build(), new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse( BillingResult result, List<SkuDetails> skuDetails) {
					// Process the result.
					SendPurchaseTask task = new SendPurchaseTask() ;

					// Runs on the thread pool, so the purchase report does not wait behind other
					// AsyncTasks.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,purchases.get(0), skuDetails.get(0));
				}
			});

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshes the detail list on return so that download state changed elsewhere is shown.
		DownloadCenterDetailFragment fragment = (DownloadCenterDetailFragment) getSupportFragmentManager().findFragmentById(R.id.downloadcenter_detail_container);

		if( fragment != null && fragment.mListAdapter != null)
			fragment.mListAdapter.notifyDataSetChanged() ;
	}


	/**
	 * Logs the message and also shows it to the user in a dialog through alert.
	 */
	void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		// The OK button has no listener; it only dismisses the dialog.
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}


	private void Init(){
		// The network calls run in the background, not on the calling UI thread. onPostExecute
		// then reads isInit on the UI thread.
		new InitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, App.getCurrentUser());



	}

	/**
	 * Runs Init's network work. Its parameter is the current user, which onPostExecute uses to
	 * choose which buttons to show.
	 */
	private class InitTask extends AsyncTask<Object, Integer, String> {
		Webrequest.User user;

		@Override
		protected String doInBackground(Object... params) {
			user = (Webrequest.User)params[0];
			String strError = null;

			try {
				// RenewToken returns an error text, and only a null, empty or whitespace result
				// counts as success. Exceptions are caught silently, so on any failure isInit
				// keeps its previous value.
				strError = Webrequest.RenewToken();

				try {
					if (!Utilities.isNotNullNotEmptyNotWhiteSpace(strError) ) {
						Webrequest.getStoreRessources();
						isInit = true ;
					}
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}

			return strError;
		}

		protected void onPostExecute(String strError) {

			// If initialization failed, nothing on screen changes and the activity finishes. After
			// an earlier successful Init (a login change), isInit stays true.
			if (!isInit) {
				finish();
				return;
			}
			// Four course buttons are counted by default. The enterprise button adds one, and that
			// count sets the phone button width below.
			int numVisibleButtons = 4 ;

			// Unregistered users see only the demo and search buttons, and the demo list is
			// selected.
			if (user.isUnregistered()){
				mCurrentApiCallType = Webrequest.ApiCallType.ApiCallFreeCoursesList ;
				findViewById(R.id.button_featured_courses).setVisibility(View.GONE) ;
				findViewById(R.id.button_demo_courses).setVisibility(View.VISIBLE) ;
				findViewById(R.id.button_chart_courses).setVisibility(View.GONE) ;
				findViewById(R.id.button_my_courses).setVisibility(View.GONE) ;
				findViewById(R.id.button_enterprise_courses).setVisibility(View.GONE) ;
				findViewById(R.id.button_search).setVisibility(View.VISIBLE) ;
				OnChangeCourseList(findViewById(R.id.button_demo_courses)) ;

			} else {
				// Registered users see the featured, chart and my-courses buttons, and my courses
				// is selected.
				findViewById(R.id.button_demo_courses).setVisibility(View.GONE) ;

				Button btnEnterprise = (Button)findViewById(R.id.button_enterprise_courses) ;
				if (user.mUserType != Webrequest.UserType.Enterprise) {
					btnEnterprise.setVisibility(View.GONE);
				} else {
					btnEnterprise.setText(App.getCurrentUser().mCompany);
					btnEnterprise.setVisibility(View.VISIBLE);
					numVisibleButtons++ ;
				}

				getSupportActionBar().setTitle(Webrequest.getStoreRessources().storetitle);
				OnChangeCourseList(findViewById(R.id.button_my_courses)) ;
				findViewById(R.id.button_featured_courses).setVisibility(View.VISIBLE) ;
				findViewById(R.id.button_chart_courses).setVisibility(View.VISIBLE) ;
				findViewById(R.id.button_my_courses).setVisibility(View.VISIBLE) ;
			}

			((Button)findViewById(R.id.button_featured_courses)).setText(Webrequest.getStoreRessources().highlightstitle);
			((Button)findViewById(R.id.button_chart_courses)).setText(Webrequest.getStoreRessources().topchartstitle);
			((Button)findViewById(R.id.button_my_courses)).setText(Webrequest.getStoreRessources().mycoursestitle);
			((Button)findViewById(R.id.button_demo_courses)).setText(Webrequest.getStoreRessources().democoursestitle);
			// On phones the visible buttons share the display width less the gaps between them.
			// For example, a width of 1080, gaps of 40 and 4 buttons give (1080 − 3 × 40) / 4 =
			// 240 each; with the enterprise button, 5 buttons give (1080 − 160) / 5 = 184. Every
			// button except my courses gets the gap as its right margin.
			if( App.mPhoneMode ) {
				int[] buttonIds = { R.id.button_featured_courses,
						R.id.button_chart_courses,
						R.id.button_my_courses,
						R.id.button_demo_courses,
						R.id.button_enterprise_courses
				};
				int nMargin = Utilities.dpToPx(15) ;
					int maxWidth = (Utilities.getDisplayWidth(App.getContext()) -
							(numVisibleButtons - 1) * nMargin) / numVisibleButtons ;
				for ( int i = 0 ; i < buttonIds.length;  i++) {
					Button button= (Button) findViewById(buttonIds[i]);
					button.setMaxWidth(maxWidth);

					if( buttonIds[i] != R.id.button_my_courses ) {
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
						params.rightMargin = nMargin;
					}
				}
			}
			// Rebuilds the options menu now that isInit can be true, so the submenus are refilled
			// from the loaded store resources.
			invalidateOptionsMenu();

		}
	}

	@Override
	protected void onDestroy() {

		DownloadCenterDetailFragment fragment = (DownloadCenterDetailFragment) getSupportFragmentManager().findFragmentById(R.id.downloadcenter_detail_container);
		// stopDownloads returns true when it cancelled something, and only then is the user told.
		if( fragment != null && fragment.mListAdapter != null && fragment.mListAdapter.stopDownloads()) {
			Toast.makeText(this, getResources().getString(R.string.message_downloads_were_canceled), Toast.LENGTH_SHORT).show();
		}
		// The helper's App entry is removed before the helper is disposed.
		if( iAcademyBilling != null ) {
			App.removeObject(5) ;
			iAcademyBilling.dispose();
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode){
		// Login returns credentials, which LogInTask checks in the background. On a change,
		// LogInChanged then reruns Init.
		case Globals.ACTIVITY_RESULT_LOGIN:
			if( resultCode == RESULT_OK) {
				Bundle extras = intent.getExtras();
				String strUserName = extras.getString(Globals.RESULT_USERNAME);
				String strPassword = extras.getString(Globals.RESULT_PASSWORD);

				new LogInTask(this,mLogInMenu).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,strUserName, strPassword);
			}
			break;
		// A successful registration only shows a notice; the user still has to log in.
		case Globals.ACTIVITY_RESULT_REGISTER:
			if( resultCode == RESULT_OK) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage(R.string.message_one_step_before_login)
						.setTitle(R.string.action_register)
						.setCancelable(false)
						.setPositiveButton(R.string.ok, null);

				builder.create().show();
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);

	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	/**
	 * Click handler for the list buttons. It highlights the chosen button and reloads the list
	 * with the current filter ids.
	 */
	public void OnChangeCourseList(View view) {
		// This resets the currently active button to its light icon before selectListButton() switches
		// mCurrentApiCallType, so it must run first. Swapping the order would reset the newly
		// chosen button instead.
		switch (this.mCurrentApiCallType) {
		case ApiCallCourseChartsList:
			Button buttonChart = (Button)findViewById(R.id.button_chart_courses) ;
			buttonChart.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.star32_light, 0, 0);
			break;	
		case ApiCallEnterpriseCoursesList:
			Button buttonEnterprise = (Button)findViewById(R.id.button_enterprise_courses) ;
			buttonEnterprise.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.users32_light, 0, 0) ;
			break;	
		case ApiCallFeaturedCoursesList:
			Button buttonFeatured = (Button)findViewById(R.id.button_featured_courses) ;
			buttonFeatured.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.spotlight32_light, 0, 0) ;
			break;	
		case ApiCallFreeCoursesList:
			Button buttonDemo = (Button)findViewById(R.id.button_demo_courses) ;
			buttonDemo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.start32_light, 0, 0) ;
			break;	
		case ApiCallMyCoursesList:
			Button buttonMyCourses = (Button)findViewById(R.id.button_my_courses) ;
			buttonMyCourses.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.user32_light, 0, 0) ;
			break;	
		case ApiCallSearch:
			Button buttonSearch = (Button)findViewById(R.id.button_search) ;
			buttonSearch.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.search32_light, 0, 0) ;
			break;	
		default:
			break;
		}

		selectListButton(view);

		ChangeCourseList(this.mCurrentApiCallType, this.mCurrentLanguageId, this.mCurrentCategoryId, this.mCurrentGroupId) ;
	}

	/**
	 * Maps a button id to its list type and blue icon. An unknown id leaves mCurrentApiCallType
	 * and the icons unchanged.
	 */
	private void selectListButton(View view) {
		int id = view.getId();
		if (id == R.id.button_demo_courses) {
			mCurrentApiCallType = Webrequest.ApiCallType.ApiCallFreeCoursesList ;
			((Button)view).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.start32_blue, 0, 0);
		} else if (id == R.id.button_chart_courses) {
			mCurrentApiCallType = Webrequest.ApiCallType.ApiCallCourseChartsList ;
			((Button)view).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.star32_blue, 0, 0);
		} else if (id == R.id.button_featured_courses) {
			mCurrentApiCallType = Webrequest.ApiCallType.ApiCallFeaturedCoursesList ;
			((Button)view).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.spotlight32_blue, 0, 0);
		} else if (id == R.id.button_my_courses) {
			mCurrentApiCallType = Webrequest.ApiCallType.ApiCallMyCoursesList ;
			((Button)view).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.user32_blue, 0, 0);
		} else if (id == R.id.button_enterprise_courses) {
			mCurrentApiCallType = Webrequest.ApiCallType.ApiCallEnterpriseCoursesList ;
			((Button)view).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.users32_blue, 0, 0);
		} else if (id == R.id.button_search) {
			mCurrentApiCallType = Webrequest.ApiCallType.ApiCallSearch ;
			((Button)view).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.search32_blue, 0, 0);
		}
	}

	/**
	 * Returns true whenever the detail fragment exists, whatever the fragment's own result is.
	 * Callers store a new filter id only on true. Each list type receives only the filters it
	 * uses, with the others passed as 0.
	 */
	public boolean ChangeCourseList(final Webrequest.ApiCallType apiCallType, int languageId, int categoryId, int groupId) {
		DownloadCenterDetailFragment detailFragment = (DownloadCenterDetailFragment) getSupportFragmentManager().findFragmentById(R.id.downloadcenter_detail_container);

		if (detailFragment != null) 
		{
			ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBarChangeList) ;
			TextView empty = (TextView)findViewById(android.R.id.empty) ;

			/* remove current CustomView. */
			final ActionBar actionBar = getSupportActionBar() ;
			// Any search box from a previous search list is removed first, so other list types
			// show no custom view.
			actionBar.setCustomView(null);
			actionBar.setDisplayOptions(actionBar.getDisplayOptions() & ~ActionBar.DISPLAY_SHOW_CUSTOM);

			if( apiCallType == Webrequest.ApiCallType.ApiCallSearch ){ // Search
				actionBar.setCustomView(R.layout.custom_actionbar_download_center);
				final EditText searchEditText = (EditText)actionBar.getCustomView().findViewById(R.id.et_search) ;
				// Search starts with an empty query. The editor listener then runs a new search on
				// the IME search action, but only for non-blank text, and hides the keyboard in
				// either case.
				detailFragment.OnChangeCourseList(apiCallType, 0, 0,0, (TextView)findViewById(R.id.text_title), (TextView)findViewById(R.id.text_subtitle), progressBar, empty,iAcademyBilling, "" );
				searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							if( StringUtils.isNoneBlank(searchEditText.getText().toString())) {
								detailFragment.OnChangeCourseList(apiCallType, 0, 0,0, (TextView)findViewById(R.id.text_title), (TextView)findViewById(R.id.text_subtitle), progressBar, empty, iAcademyBilling, searchEditText.getText().toString() );
							}
							InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

							handled = true;
						}
						return handled;
					}
				});
				if(mMenuItemGroups != null) {
					mMenuItemGroups.setVisible(false);
					mMenuItemGroups.setEnabled(false);
				}
				if(mMenuItemCategories != null) {
					mMenuItemCategories.setVisible(true);
					mMenuItemCategories.setEnabled(false);
				}
				if( mMenuItemLanguages != null)
					mMenuItemLanguages.setEnabled(false);		

				actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);

				searchEditText.requestFocus() ;
				// The keyboard is requested 50 ms later on the field's queue rather than right
				// after requestFocus.
				searchEditText.postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(searchEditText, 0);
					}
				}, 50);

			} else if( apiCallType == Webrequest.ApiCallType.ApiCallMyCoursesList || apiCallType == Webrequest.ApiCallType.ApiCallFeaturedCoursesList)  { // Featured Courses | My Courses


				// My courses and featured ignore all filters. The language and category items are
				// disabled, and groups are hidden.
				if (detailFragment.OnChangeCourseList(apiCallType, 0, 0,0, (TextView)findViewById(R.id.text_title), (TextView)findViewById(R.id.text_subtitle), progressBar, empty,iAcademyBilling) ){
					if( mMenuItemLanguages != null)
						mMenuItemLanguages.setEnabled(false);

					if(mMenuItemCategories != null) {
						mMenuItemCategories.setVisible(true);
						mMenuItemCategories.setEnabled(false);
					}
					if(mMenuItemGroups != null) {
						mMenuItemGroups.setVisible(false);
						mMenuItemGroups.setEnabled(false);
					}
				}
			}
			else if( apiCallType == Webrequest.ApiCallType.ApiCallEnterpriseCoursesList)  { // Enterpriese Courses
				// Enterprise lists filter by language and group only; the categories item is
				// hidden and the groups item shows the selected group's name.
				if (detailFragment.OnChangeCourseList(apiCallType, languageId, 0,groupId, (TextView)findViewById(R.id.text_title), (TextView)findViewById(R.id.text_subtitle), progressBar, empty,iAcademyBilling)  ){
						if(mMenuItemCategories != null) {
							mMenuItemCategories.setVisible(false);
							mMenuItemCategories.setEnabled(false);
						}
						if(mMenuItemGroups != null) {
							mMenuItemGroups.setVisible(true);
							mMenuItemGroups.setEnabled(true);
							if (groupId > 0)
								mMenuItemGroups.setTitle(Webrequest.getStoreRessources().mGroupList.get(groupId).name);
							else
								mMenuItemGroups.setTitle(getResources().getString(R.string.menu_groups));
						}
					}
			}
			else // CourseChart | FreeCourses
			{
				// Charts and free courses filter by language and category. For example, picking
				// the item with id 1003 gives languageId 3, and the title becomes
				// mLanguageList.get(3).mName.
				if (detailFragment.OnChangeCourseList(apiCallType, languageId, categoryId,0, (TextView)findViewById(R.id.text_title), (TextView)findViewById(R.id.text_subtitle), progressBar, empty,iAcademyBilling) ){

					if(mMenuItemLanguages != null) {
						if (languageId > 0) {
							mMenuItemLanguages.setTitle(Webrequest.getStoreRessources().mLanguageList.get(languageId).mName);
						} else
							mMenuItemLanguages.setTitle(getResources().getString(R.string.menu_languages));
						mMenuItemLanguages.setEnabled(true);
					}

					if(mMenuItemGroups != null) {
						mMenuItemGroups.setVisible(false);
					}

					if(mMenuItemCategories != null) {
						mMenuItemCategories.setVisible(true);
						if (categoryId > 0) {
							mMenuItemCategories.setTitle(Webrequest.getStoreRessources().mCategoryList.get(categoryId));
						} else
							mMenuItemCategories.setTitle(getResources().getString(R.string.menu_categories));
						mMenuItemCategories.setEnabled(true);
					}
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.download_center_view_controller, menu);

		// The inflated menu's first three items are taken by position as languages, categories and
		// groups, so that order in the resource matters.
		this.mMenuItemLanguages = menu.getItem(0) ;
		// Languages is enabled only for the free and chart lists but stays visible; categories and
		// groups are also hidden outside their list types.
		this.mMenuItemLanguages.setEnabled( mCurrentApiCallType == Webrequest.ApiCallType.ApiCallFreeCoursesList ||  mCurrentApiCallType == Webrequest.ApiCallType.ApiCallCourseChartsList); 
		SubMenu languageMenu = mMenuItemLanguages.getSubMenu() ;
		languageMenu.clear() ;
		// Index 0 is the "all" entry, so the loops start at 1 and list element 0 never appears by
		// name. An offset of 0 means no filter. Until InitTask has loaded the store resources the
		// submenus hold only that entry; InitTask then builds the menu again.
		languageMenu.add(0, BaseIdLanguages + 0, 0, getResources().getString(R.string.all));
		if (isInit)
		for (int i = 1 ; i < Webrequest.getStoreRessources().mLanguageList.size() ; i++ ) {
			languageMenu.add(0, BaseIdLanguages + i, i, Webrequest.storeRessources.mLanguageList.get(i).mName);
		}
		this.mMenuItemCategories = menu.getItem(1) ;
		this.mMenuItemCategories.setEnabled( mCurrentApiCallType == Webrequest.ApiCallType.ApiCallFreeCoursesList
										||  mCurrentApiCallType == Webrequest.ApiCallType.ApiCallCourseChartsList
		);
		this.mMenuItemCategories.setVisible( mCurrentApiCallType == Webrequest.ApiCallType.ApiCallFreeCoursesList
				||  mCurrentApiCallType == Webrequest.ApiCallType.ApiCallCourseChartsList
		);
		SubMenu categoryMenu = mMenuItemCategories.getSubMenu() ;
		categoryMenu.clear() ;
		categoryMenu.add(0, BaseIdCategories + 0, 0, getResources().getString(R.string.all));
		if (isInit)
		for (int i = 1 ; i < Webrequest.storeRessources.mCategoryList.size() ; i++ ) {
			categoryMenu.add(0, BaseIdCategories + i, i, Webrequest.storeRessources.mCategoryList.get(i));
		}

		this.mMenuItemGroups = menu.getItem(2) ;
		this.mMenuItemGroups.setEnabled(
				mCurrentApiCallType == Webrequest.ApiCallType.ApiCallEnterpriseCoursesList);
		this.mMenuItemGroups.setVisible(
				mCurrentApiCallType == Webrequest.ApiCallType.ApiCallEnterpriseCoursesList
		);
		SubMenu groupMenu = mMenuItemGroups.getSubMenu() ;
		groupMenu.clear() ;
		groupMenu.add(0, BaseGroupCategories + 0, 0, getResources().getString(R.string.all));
		// mGroupList can be null after init, so groups are listed only when it exists.
		if( isInit && Webrequest.storeRessources.mGroupList != null )
		for (int i = 1 ; i < Webrequest.storeRessources.mGroupList.size() ; i++ ) {
			groupMenu.add(0, BaseGroupCategories + i, i, Webrequest.storeRessources.mGroupList.get(i).name);
		}
		// InitLogInMenu receives the new menu item, since every rebuild creates a new one.
		mLogInMenu =  menu.findItem(R.id.action_login) ;

		Globals.InitLogInMenu(this, mLogInMenu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if( item.getItemId() == android.R.id.home ) {
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.

			NavUtils.navigateUpFromSameTask(this);
			return true;
		} else if( item.getItemId() == R.id.action_login) {
			Globals.logIn(this, mLogInMenu,false);
			return true;
		}
		else if( item.getItemId() == R.id.action_logout) {
			Globals.logOut(this, mLogInMenu, new Globals.CallbackInterface(){

				@Override
				public void onLogOutFinished(boolean bLoggedOut) {
					if( bLoggedOut ) {
						DownloadCenterListActivity.this.finish();
					}

				}});
			return true;
		}
		else if( item.getItemId() == R.id.action_categories) {
			// Opening a submenu marks its current entry: the item whose id minus the base equals
			// the stored id gets the check icon. For example, with mCurrentCategoryId 2, item 2002
			// is marked.
			SubMenu categoryMenu = item.getSubMenu() ;
			for ( int i = 0 ; i < categoryMenu.size(); i++) {
				if ( (categoryMenu.getItem(i).getItemId() - BaseIdCategories) != mCurrentCategoryId )
					categoryMenu.getItem(i).setIcon(null);
				else
					categoryMenu.getItem(i).setIcon(R.drawable.actionok32);
			}
			return true;
		}
		else if( item.getItemId() == R.id.action_languages) {
			SubMenu languageMenu = item.getSubMenu() ;
			for ( int i = 0 ; i < languageMenu.size(); i++) {
				if ( (languageMenu.getItem(i).getItemId() - BaseIdLanguages) != mCurrentLanguageId )
					languageMenu.getItem(i).setIcon(null);
				else
					languageMenu.getItem(i).setIcon(R.drawable.actionok32);
			}
			return true;
		}
		else if( item.getItemId() == R.id.action_groups) {
			SubMenu groupsMenu = item.getSubMenu() ;
			for ( int i = 0 ; i < groupsMenu.size(); i++) {
				if ( (groupsMenu.getItem(i).getItemId() - BaseGroupCategories) != mCurrentGroupId )
					groupsMenu.getItem(i).setIcon(null);
				else
					groupsMenu.getItem(i).setIcon(R.drawable.actionok32);
			}
			return true;
		}
		else if( item.getItemId() == R.id.action_show_help) {
			showHelp();
			return true;
		}
		else { // drop down menu
			// Submenu entries are recognised by their id range. For example, id 2005 gives
			// categoryId 5, which is applied with the current language and group and stored only
			// if ChangeCourseList returns true.
			if( item.getItemId() >= BaseIdLanguages && item.getItemId() < BaseIdLanguages + MaxIdRange  ) {

				if( ChangeCourseList( mCurrentApiCallType, item.getItemId() - BaseIdLanguages, mCurrentCategoryId , mCurrentGroupId ))
					mCurrentLanguageId = item.getItemId() - BaseIdLanguages ;

				return true;
			}
			else
				if( item.getItemId() >= BaseIdCategories && item.getItemId() < BaseIdCategories + MaxIdRange  ) {
				    int categoryId = item.getItemId() - BaseIdCategories ;

                    if( ChangeCourseList( mCurrentApiCallType, mCurrentLanguageId, categoryId, mCurrentGroupId  ))
                        mCurrentCategoryId = categoryId  ;

				    return true;
			}
			else
				if( item.getItemId() >= BaseGroupCategories && item.getItemId() < BaseGroupCategories + MaxIdRange ) {

					int groupId = item.getItemId() - BaseGroupCategories ;

					if( ChangeCourseList( mCurrentApiCallType, mCurrentLanguageId, mCurrentCategoryId, groupId  ))
						mCurrentGroupId = groupId   ;

					return true;
				}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called when the item with the given ID was selected.
	 */
	public void onClick(String id) {
		// Both paths pass the id under the same ARG_ITEM_ID key, as a fragment argument or as an
		// intent extra.
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString( DownloadCenterDetailFragment.ARG_ITEM_ID, id);
			DownloadCenterDetailFragment fragment = new DownloadCenterDetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.downloadcenter_detail_container, fragment)
					.commit();

		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this,
					DownloadCenterDetailActivity.class);
			detailIntent.putExtra(DownloadCenterDetailFragment.ARG_ITEM_ID, id);
			startActivity(detailIntent);

		}
	}

	@Override
	public void LogInChanged(Webrequest.User user) {
		// A login change reruns Init, which reloads the token and store resources in the
		// background and then rebuilds the buttons.
		Init();
	}

	private class SendPurchaseTask extends AsyncTask<Object, Integer, Boolean> {

		Purchase mPurchase;

		@Override
		protected Boolean doInBackground(Object... params) {

			Boolean bResult = false;
			try {
				mPurchase = (Purchase)params[0];
				SkuDetails skuDetails =(SkuDetails)params[1];
				if( skuDetails != null ) {
					// The request body is built from the purchase's original JSON and signature
					// plus the SKU price and currency. bResult stays false when skuDetails is null
					// or the call throws.
					bResult = Webrequest.SendGooglePurchase(new GooglePurchaseRequest(mPurchase.getOriginalJson(),
							mPurchase.getSignature(),
							Double.toString(skuDetails.getPriceAmountMicros() / 1000000l).replace(", ", "."),
							skuDetails.getPriceCurrencyCode(),
							"DE").mJsonBody);
				}
			} catch (Exception e) {
				alert(e.getMessage());
			}
			return bResult;
		}

		/**
		 * The purchase is consumed after the send attempt, and mConsumeFinishedListener then moves
		 * on to the next purchase. If doInBackground failed before mPurchase was set, the
		 * exception is caught and shown through complain.
		 */
		protected void onPostExecute(Boolean bSucess) {
			try {
				// Billing:
				// consume the user's purchase.
				ConsumeParams consumeParams =
						ConsumeParams.newBuilder()
								.setPurchaseToken(mPurchase.getPurchaseToken())
								.build();
				iAcademyBilling.consumeAsync(consumeParams, mConsumeFinishedListener);
			} catch (Exception e) {
				complain( e.getMessage());
			}
		}
	}

	private void showHelp() {
		// Help items and their anchors are collected once, so later calls reuse the view positions
		// captured the first time.
		if( mHelpViewController == null) {
			mHelpViewController = new HelpViewController() ;
			mHelpViewController.addHelpItem(new HelpItem(R.string.k_login_help_text, HelpItem.ArrowType.kArrowLong,
					HelpItem.ArrowOrientation.kArrowLeftUp, findViewById(R.id.action_login)));
			mHelpViewController.addHelpItem(new HelpItem(R.string.k_categories_help_text, HelpItem.ArrowType.kArrowMedium,
					HelpItem.ArrowOrientation.kArrowLeftUp, findViewById(R.id.action_categories)));
			mHelpViewController.addHelpItem(new HelpItem(R.string.k_languages_help_text, HelpItem.ArrowType.kArrowShort,
					HelpItem.ArrowOrientation.kArrowLeftUp, findViewById(R.id.action_languages)));
			if( !App.mPhoneMode ) {
				mHelpViewController.addHelpItem(new HelpItem(R.string.k_library_help_text,  HelpItem.ArrowType.kArrowLong,
						HelpItem.ArrowOrientation.kArrowRightUp, findViewById(android.R.id.home) )) ;

				// The store tabs arrow points at half the display width and one button height
				// above the demo button's top on screen. For example, a width of 1600 and a button
				// at y 300 with height 80 give the point (800, 220).
				int location[] = new int[2]  ;
				View currentButton = findViewById(R.id.button_demo_courses) ;
				currentButton.getLocationOnScreen(location);
				mHelpViewController.addHelpItem(new HelpItem(R.string.k_store_tabs_help_text, HelpItem.ArrowType.kArrowMedium,
						HelpItem.ArrowOrientation.kArrowLeftDown, new Point(Utilities.getDisplayWidth(this) / 2,
							location[1] - currentButton.getHeight())));

			}
		}
		mHelpViewController.showHelp(this, (RelativeLayout) findViewById(R.id.view_help_layer)) ;
	}
}
