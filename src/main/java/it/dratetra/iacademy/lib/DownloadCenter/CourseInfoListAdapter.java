/*
 * Shows a paged list of courses fetched from Webrequest and manages course downloads started from
 * that list. ChangeCourseListType stores the query and loads the first page on a background
 * thread. getItem fetches the next page when the last course row is bound, and handler posts apply
 * each result on the UI thread. getCourseView picks the button, price and progress state for a row
 * from the course, the current user and any DownloadTask in the download map. That map is kept in
 * App, so every adapter instance sees the same tasks. DownloadTask streams a course file into a
 * temporary file, imports it into a course collection and updates whichever row still shows that
 * course.
 */
package it.dratetra.iacademy.lib.DownloadCenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseInfo;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Library.CourseCollections;
import it.dratetra.iacademy.lib.Library.LibraryViewController;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.vendorutils.IAcademyBilling;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * ListView adapter with two row kinds: course rows, plus one trailing hourglass row while more
 * pages may follow.
 */
public class CourseInfoListAdapter extends BaseAdapter {
    /**
     * getItemViewType gives rows below the course count VIEW_TYPE_COURSE and any row at or after
     * it VIEW_TYPE_HOURGLASS.
     */
    private static final int VIEW_TYPE_COURSE = 0;
    private static final int VIEW_TYPE_HOURGLASS    = 1;

    private final int mCollectionIndex;
    private Context mContext;
    private final LayoutInflater inflator;
    /**
     * Page size for each request, and also the limit that ends paging when a page comes back
     * shorter.
     */
    private final static int MAX_COURSE_COUNT=25;
    /**
     * The query parameters are kept so that getItem can ask for later pages with the same filter
     * and search text.
     */
    private  Webrequest.ApiCallType mApiCallType;
    private int mLanguageId;
    private int mCategoryId;
    private int mGroupId;
    private IAcademyBilling mIAbHelper;
    private String mSearchString;
    /**
     * True once a short page or a failed request has arrived; getCount then drops the hourglass
     * row and getItem stops requesting pages.
     */
    private boolean mLoadComplete;
    /**
     * Number of courses received so far, used as the offset of the next page request.
     */
    private int mCurrentOffset;

    /**
     * DownloadTask moves through isDownloading and isInstalling, then ends in downLoadComplete or
     * downLoadFailed; getCourseView reads the state to choose the button text.
     */
    public enum DownloadState  {isDownloading,isInstalling,downLoadComplete,downLoadFailed}

    /**
     * Keyed by the course mIdentifier; getCourseView checks this map to find a running or finished
     * download for a row.
     */
    private HashMap<UUID,DownloadTask> downloadTasks = new HashMap<UUID,DownloadTask>();

    public CourseInfoListAdapter(Context context, int collectionIndex)
    {
        mContext = context;
        inflator=LayoutInflater.from(context);
        this.mCollectionIndex = collectionIndex;
        // the task map is stored in App.DOWNLOAD_TASKS and reused by every adapter instance, so a
        // download started from one list keeps its state when the adapter is recreated.
        downloadTasks = (HashMap<UUID,DownloadTask>) App.getObject(App.DOWNLOAD_TASKS);

        // The first adapter to run creates the shared map and registers it, so later instances
        // pick up the same object.
        if (downloadTasks==null){
            downloadTasks=new HashMap<UUID,DownloadTask>();
            App.putObject(App.DOWNLOAD_TASKS, downloadTasks);
        }
    }

    /**
     * The shared map is passed on, so downloads started from any adapter instance are affected.
     */
    public boolean stopDownloads(){
        return Globals.stopDownloadTasks(downloadTasks);
    }

    /**
     * True while a page request is in flight. ChangeCourseListType and getItem set it, and only
     * the final UI-thread post in LoadCourseInfoList clears it, so at most one request runs at a
     * time.
     */
    private boolean mUpdatingData = false;

    /**
     * Returns false and changes nothing if a load is already running, so the caller must retry
     * later. Otherwise it resets paging, stores the new query and starts loading from offset 0.
     */
    public boolean ChangeCourseListType(Webrequest.ApiCallType apiCallType, int languageId, int categoryId, int groupId,  final ProgressBar progressBar, final TextView emptyTextView, IAcademyBilling iAbHelper, String searchString)
    {
        if (!mUpdatingData) {
            mUpdatingData = true;
            mLoadComplete = false;
            mCurrentOffset = 0;
            mApiCallType = apiCallType;
            mLanguageId = languageId;
            mCategoryId = categoryId;
            mGroupId = groupId;
            mIAbHelper = iAbHelper;
            mSearchString = searchString;
            progressBar.setVisibility(View.VISIBLE);
            // courseList stays null until the first load, and then there are no old rows to clear.
            // Clearing and notifying right away removes the previous query's rows before the new
            // ones arrive.
            if (courseList!=null) {
                emptyTextView.setText(null);
                courseList.clear();
                this.notifyDataSetChanged();
            }
            LoadCourseInfoList(apiCallType,languageId,categoryId,groupId,progressBar,emptyTextView,iAbHelper,searchString,mCurrentOffset);
            return true;
        }
        return false;
    }

    /**
     * Must be called on a thread with a Looper, normally the UI thread, because the Handler
     * attaches to the calling thread and all results are posted back there. progressBar and
     * emptyTextView may be null, as in the paging call from getItem.
     */
    public void LoadCourseInfoList(final Webrequest.ApiCallType apiCallType, final int languageId, final int categoryId, final int groupId, final ProgressBar progressBar, final TextView emptyTextView, final IAcademyBilling iAbHelper,final String searchString,final int offSet)
    {
        final Handler handler = new Handler();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A blank search sends no request and leaves an empty list. The finally block
                    // then sets an empty label.
                    if (apiCallType== Webrequest.ApiCallType.ApiCallSearch && StringUtils.isBlank(searchString)) {
                        courseList = new ArrayList<CourseInfo>();
                    }
                    else {
                        Webrequest webRequest = new Webrequest();
                        // offset 0 replaces the whole list. A page shorter than MAX_COURSE_COUNT
                        // ends paging: 25 results move the offset to 25 and allow another request,
                        // 7 results set mLoadComplete.
                        // the result is taken over on the UI thread, which reads the list through
                        // getCount and getItem, right before the notify below.
                        if (offSet == 0) {
                            final List<CourseInfo> courseListNewData = webRequest.getCourses(apiCallType, languageId, categoryId, groupId, iAbHelper, searchString,offSet,MAX_COURSE_COUNT);
                            handler.post(new Runnable() {
                                public void run() {
                                    courseList = courseListNewData;
                                    mCurrentOffset = courseList.size();
                                    if (courseList.size()<MAX_COURSE_COUNT){
                                        mLoadComplete = true;
                                    }
                                }
                            });
                        }
                        else {
                            final List<CourseInfo> courseListAddData;
                            courseListAddData = webRequest.getCourses(apiCallType, languageId, categoryId, groupId, iAbHelper, searchString,offSet,MAX_COURSE_COUNT);
                            handler.post(new Runnable() {
                                public void run() {
                                    for (CourseInfo courseInfo : courseListAddData) {
                                        courseList.add(courseInfo);
                                    }
                                    // With 25 rows already shown and a further page of 25, the
                                    // offset moves from 25 to 50.
                                    mCurrentOffset+=courseListAddData.size();
                                    if (courseListAddData.size()<MAX_COURSE_COUNT){
                                        mLoadComplete = true;
                                    }
                                }
                            });
                        }
                    }
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        public void run()
                        {
                            // a failed load ends paging, so the rebind of the last row after the
                            // notify below does not send the same request again.
                            mLoadComplete = true;
                            Toast.makeText(App.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    // Runs after a success, a blank search and a failure alike, so the progress
                    // bar is always hidden and the notify always happens.
                    try {
                        String text = "";
                        // A search with text gets the "no courses found" label, a blank search
                        // gets an empty label, and every other call type gets the "no courses"
                        // label.
                        if (apiCallType== Webrequest.ApiCallType.ApiCallSearch) {
                            if (StringUtils.isBlank(searchString)) {
                                text = "";
                            } else {
                                text = App.getAppResources().getString(R.string.label_no_courses_found);
                            }
                        }  else {
                            text = App.getAppResources().getString(R.string.label_no_courses);
                        }
                        final String labelText = text;
                        handler.post(new Runnable() {
                            public void run() {
                                // cleared in finally so a failed request does not block later loads
                                // through ChangeCourseListType or getItem; on the UI thread, after the
                                // new rows are taken over, so getItem does not request the same page.
                                mUpdatingData = false;
                                // The views are null when the request came from getItem's paging,
                                // which has no progress bar or empty view of its own.
                                if (emptyTextView != null) {
                                    emptyTextView.setText(labelText);
                                }
                                notifyDataSetChanged();
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Replaced as a whole by an offset-0 load and extended by later pages; getCount, getItem and
     * getItemViewType all read it.
     */
    private List<CourseInfo> courseList;

    @Override
    public int getCount(){
        // A null or empty list gives 0 rows even while the first page is loading. For example, 25
        // courses with more pages possible give 26 rows, and 7 courses after a completed load give
        // 7.
        if ((null!=courseList)&&(courseList.size() > 0)) {
            // one extra row for the loading indicator while more pages remain
            return courseList.size() + (mLoadComplete?0:1);
        }else{
        return 0;
        }
    }

    /**
     * Counts only real courses and leaves out the hourglass row; row kinds are decided by this
     * count.
     */
    private int getCourseItemCount(){
        if (null!=courseList) {
            return courseList.size();
        }
        return 0;
    }

    /**
     * Besides returning the course, this drives paging. When the last course row is requested, no
     * load is running and more pages may exist, it requests the next page at mCurrentOffset. With
     * 25 courses, getItem(24) requests offset 25. Callers in this class pass only course
     * positions, because the hourglass position has no list entry.
     */
    @Override
    public Object getItem(int position){

        if ((!mUpdatingData)&&(!mLoadComplete)){
            if ((position+1)==courseList.size()) {
                mUpdatingData=true;
                LoadCourseInfoList(mApiCallType, mLanguageId, mCategoryId, mGroupId, null, null, mIAbHelper, mSearchString, mCurrentOffset);
            }
        }
        return courseList.get(position);
    }
    @Override
    public long getItemId(int position){
         return 0;
    }

    @Override
    public int getViewTypeCount(){
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position>=getCourseItemCount()) {
            return VIEW_TYPE_HOURGLASS;
        } else {
            return VIEW_TYPE_COURSE;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == VIEW_TYPE_HOURGLASS) {
            return getCourseHourGlassView(position,convertView,parent);
        } else {
            return getCourseView(position, convertView, parent);
        }
    }

    /**
     * Even and odd positions get different background colours, so the loading row matches the
     * striping of its position.
     */
    public View getCourseHourGlassView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflator.inflate(R.layout.list_item_hourglass, parent, false);
        }
        if((position%2)==0){
            convertView.setBackgroundColor(Color.parseColor("#80808080")); //Hexadecimal Colors
        }
        else{
            convertView.setBackgroundColor(Color.parseColor("#70707070")); //Hexadecimal Colors
        }
        return convertView;
    }

    /**
     * Binds one course row using the ViewHolder pattern. Any exception is logged, and the view is
     * returned as it stands.
     */
    public View getCourseView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder viewHolder;

            // The holder is created once for each inflated view, and later rebinds reuse it
            // through the tag.
            if (convertView == null) {
                convertView = inflator.inflate(R.layout.list_item_course_info, parent, false);
                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);
                viewHolder.textViewTitle = (TextView) convertView.findViewById(R.id.text_title);
                viewHolder.imageThumbNail= (ImageView) convertView.findViewById(R.id.image_thumbnail);
                viewHolder.textViewSubTitle = (TextView) convertView.findViewById(R.id.text_subtitle);
                viewHolder.textViewSize = (TextView) convertView.findViewById(R.id.text_size);
                viewHolder.textViewAuthor = (TextView) convertView.findViewById(R.id.text_author);
                viewHolder.buttonDownload = (Button) convertView.findViewById(R.id.button_download);
                viewHolder.progressBarDownload = (ProgressBar) convertView.findViewById(R.id.progress_download);
                viewHolder.textViewPrice = (TextView) convertView.findViewById(R.id.textview_price);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (position>=getCourseItemCount()) {
                viewHolder.textViewTitle.setText("moment");
            } else {
                // This getItem call can also start loading the next page when the row is the last
                // course.
                final CourseInfo courseInfo = (CourseInfo) getItem(position);
                // Cleared first so a recycled row does not keep showing the previous course's
                // picture.
                viewHolder.imageThumbNail.setImageBitmap(null);
                // DownloadTask compares this tag with its own identifier to tell whether the bar
                // still belongs to its course after the row is recycled.
                viewHolder.progressBarDownload.setTag(courseInfo.mIdentifier);
                viewHolder.progressBarDownload.setProgress(0);
                viewHolder.textViewTitle.setText(courseInfo.mTitle);
                viewHolder.textViewSubTitle.setText(courseInfo.mSubtitle);
                // 2097152 bytes are shown as "2.0 MB", while 51200 bytes fall below the limit and
                // are shown as "50.0 KB".
                if (courseInfo.mCourseSize > 104857) {
                    viewHolder.textViewSize.setText(String.format("%s: %.1f MB", convertView.getResources().getString(R.string.label_text_size), courseInfo.mCourseSize / 1048576.0));
                } else {
                    viewHolder.textViewSize.setText(String.format("%s: %.1f KB", convertView.getResources().getString(R.string.label_text_size), courseInfo.mCourseSize / 1024.0));
                }
                viewHolder.textViewAuthor.setText(courseInfo.mAuthor);
                // The holder is tagged on the button so the click listener and DownloadTask can
                // reach the row's course from the button.
                viewHolder.buttonDownload.setTag(viewHolder);
                viewHolder.progressBarDownload.setVisibility(View.GONE);
                // A download button is shown for free or acquired courses, and for any course that
                // already has a task in the shared map.
                if (courseInfo.mFree || courseInfo.mAcquired || downloadTasks.containsKey(courseInfo.mIdentifier)) {
                    viewHolder.buttonDownload.setVisibility(View.VISIBLE);
                    viewHolder.buttonDownload.setText(App.getAppResources().getString(R.string.button_text_download));
                    viewHolder.textViewPrice.setVisibility(View.GONE);
                    // An existing task is attached to this row's views so progress and the final
                    // state reach the row now on screen. The button stays disabled, so no second
                    // download can start from here.
                    if (downloadTasks.containsKey(courseInfo.mIdentifier)) {
                        DownloadTask downloadTask = downloadTasks.get(courseInfo.mIdentifier);
                        downloadTask.mProgressBar = viewHolder.progressBarDownload;
                        viewHolder.buttonDownload.setOnClickListener(null);
                        viewHolder.buttonDownload.setEnabled(false);
                        if ((downloadTask.mDownLoadState == DownloadState.isDownloading) || (downloadTask.mDownLoadState == DownloadState.isInstalling)) {
                            viewHolder.buttonDownload.setText(convertView.getResources().getString(R.string.button_text_load));
                            downloadTask.mButtonDownload = viewHolder.buttonDownload;
                            downloadTask.mProgressBar = viewHolder.progressBarDownload;
                            viewHolder.progressBarDownload.setVisibility(View.VISIBLE);
                        } else {
                            if (downloadTask.mDownLoadState == DownloadState.downLoadComplete) {
                                viewHolder.buttonDownload.setText(convertView.getResources().getString(R.string.button_text_loaded));
                            } else {
                                if (downloadTask.mDownLoadState == DownloadState.downLoadFailed) {
                                    viewHolder.buttonDownload.setText(convertView.getResources().getString(R.string.button_text_failed));
                                }
                            }
                        }
                    } else {
                        viewHolder.buttonDownload.setText(convertView.getResources().getString(R.string.button_text_download));
                        viewHolder.buttonDownload.setOnClickListener(onClickListenerDownload);
                        viewHolder.buttonDownload.setEnabled(true);
                    }
                } else {
                    // Enterprise users see the course price as text instead of a usable button.
                    if ((App.getCurrentUser()!=null) && (App.getCurrentUser().mUserType == Webrequest.UserType.Enterprise)) {
                        viewHolder.buttonDownload.setVisibility(View.INVISIBLE);
                        viewHolder.textViewPrice.setVisibility(View.VISIBLE);
                        viewHolder.textViewPrice.setText(String.format("%.2f \u20ac",courseInfo.mPrice));
                        viewHolder.buttonDownload.setOnClickListener(onClickListenerEnterprise);
                    }
                    else {
                        viewHolder.buttonDownload.setVisibility(View.VISIBLE);
                        viewHolder.textViewPrice.setVisibility(View.GONE);
                        // When the store has SkuDetails for the course's product identifier, the
                        // button shows the store's price string and leads to the download screen.
                        if ((App.getCurrentUser()!=null) && (App.getCurrentUser().mProductIdentifiers!=null) && (App.getCurrentUser().mProductIdentifiers.containsKey(courseInfo.mProductIdentifier) )&& (App.getCurrentUser().mProductIdentifiers.get(courseInfo.mProductIdentifier)!=null)) {
                            SkuDetails skuDetails = App.getCurrentUser().mProductIdentifiers.get(courseInfo.mProductIdentifier);
                            viewHolder.buttonDownload.setText(skuDetails.getPrice());
                            viewHolder.buttonDownload.setOnClickListener(onClickListenerDownload);
                            viewHolder.buttonDownload.setEnabled(true);
                        }
                        else{
                            viewHolder.buttonDownload.setVisibility(View.INVISIBLE);
                            viewHolder.textViewPrice.setVisibility(View.VISIBLE);
                            if (App.GetPurchaseIsAllowed()==false) {
                                viewHolder.textViewPrice.setText(String.format("%.2f \u20ac", courseInfo.mPrice));
                            }else {
                                viewHolder.textViewPrice.setText(String.format("?"));
                            }
                            viewHolder.buttonDownload.setOnClickListener(null);
                        }
                    }
                }
                // Set last, so the click listener and DownloadTask see the course this row now
                // shows.
                viewHolder.courseInfo = courseInfo;
                viewHolder.imageThumbNail.setTag(courseInfo.mIdentifier);
                courseInfo.SetThumbNail(viewHolder.imageThumbNail);
            }
        } catch (Exception e) {
            Log.e("GLOBALS", "getCourseView", e);
        }
        return convertView;
    }

    /**
     * Shows a message saying enterprise users cannot make purchases.
     */
    private View.OnClickListener onClickListenerEnterprise = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            Toast.makeText(mContext,App.getAppResources().getString(R.string.message_no_purchase_for_enterprise_user),Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Refuses the download unless free internal memory exceeds the running downloads plus 2.5
     * times the course size. With 100 in running downloads and a course of 200, more than 600 is
     * needed. Otherwise it opens DownloadDetailActivity, and any exception becomes a short toast.
     */
    private View.OnClickListener onClickListenerDownload = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            try {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                long internalMemory= Utilities.FreeInternalMemory();
                if ((GetFileSizeOfCurrentDownloads()+(viewHolder.courseInfo.mCourseSize)*2.5) > internalMemory){
                    Toast.makeText(App.getContext(),App.getAppResources().getString(R.string.message_no_space_availble),Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(mContext, DownloadDetailActivity.class);
                    intent.putExtra("courseId", viewHolder.courseInfo.mIdentifierString);
                    // Price extras are added only when the course has a product identifier and the
                    // store returned SkuDetails for it.
                    if (!TextUtils.isEmpty(viewHolder.courseInfo.mProductIdentifier)) {
                        SkuDetails skuDetails = null;
                        if (App.getCurrentUser().mProductIdentifiers != null) {
                            skuDetails = App.getCurrentUser().mProductIdentifiers.get(viewHolder.courseInfo.mProductIdentifier);
                        }
                        if (skuDetails !=null) {
                            // Converts store micros into a decimal amount, so 4990000 becomes
                            // "4.99".
                            intent.putExtra("price", Double.toString(skuDetails.getPriceAmountMicros()/1000000.0).replace(", ","."));
                            intent.putExtra("countrycode", "DE");
                            intent.putExtra("currencycode", skuDetails.getPriceCurrencyCode());
                            intent.putExtra("pricestring", skuDetails.getPrice());
                        }
                    }
                    mContext.startActivity(intent);
                }
            } catch (Exception e) {
                Toast.makeText(App.getContext(),e.getMessage(),Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Only tasks still in isDownloading count; installing, finished and failed tasks are left out
     * of the space check.
     */
    private long GetFileSizeOfCurrentDownloads(){
        long fileSize = 0;
        for (Map.Entry<UUID, DownloadTask> entry : downloadTasks.entrySet()) {
            if(entry.getValue().mDownLoadState==DownloadState.isDownloading){
                fileSize+=entry.getValue().mSize;
            }
        }
        return fileSize;
    }

    /**
     * Tagged on each course row and on its download button, so the listeners and DownloadTask can
     * reach the row's views and course.
     */
    public static class ViewHolder {
        public TextView textViewTitle;
        public ImageView imageThumbNail;
        public TextView textViewSubTitle;
        public TextView textViewSize;
        public TextView textViewAuthor;
        public TextView textViewPrice;
        public Button buttonDownload;
        public ProgressBar progressBarDownload;
        public CourseInfo courseInfo;
    }

    /**
     * Downloads and imports one course. execute expects four parameters: the CourseInfo, the
     * ViewHolder of the row that started it, the Integer collection index and the click listener
     * to restore after a failure. State and the attached views are read and replaced from the UI
     * thread by getCourseView.
     */
    public static class DownloadTask extends AsyncTask<Object, Integer, Long> {
        /**
         * The row's views are attached by getCourseView and detached in onProgressUpdate once the
         * row shows another course.
         */
        private ProgressBar mProgressBar;
        public long mSize;
        /**
         * A random name for each task, so concurrent downloads write to separate temporary files.
         */
        private String fileName = java.util.UUID.randomUUID().toString();
        /**
         * Checked once for each buffer read; when set, the loop stops and the temporary file is
         * deleted.
         */
        public Boolean mCancel = false;
        final File tempFile = new File(App.GetWebImportFilePath().getAbsolutePath(), fileName + ".iac.tmp");
        private UUID mIdentifier;
        private Button mButtonDownload;
        public DownloadState mDownLoadState = DownloadState.isDownloading;
        /**
         * Created with the task, so toasts posted from the background import run on the thread
         * that constructed the task.
         */
        final Handler handler = new Handler();
        public View.OnClickListener mOnClickListener;
        private int mCollectionIndex;
        String lastException;

        @Override
        protected Long doInBackground(Object... param) {
            mDownLoadState = DownloadState.isDownloading;
            lastException  = null;
            // The row's views are taken only if the holder still shows this course; the reference
            // comparison catches a row already recycled.
            if (((CourseInfo) param[0]) == ((ViewHolder) param[1]).courseInfo) {
                mProgressBar = ((ViewHolder) param[1]).progressBarDownload;
                mButtonDownload = ((ViewHolder) param[1]).buttonDownload;
            }
            mIdentifier = ((CourseInfo) param[0]).mIdentifier;
            mCollectionIndex = ((Integer) param[2]);
            mOnClickListener = ((android.view.View.OnClickListener) param[3]);
            // Resolves the download URL and opens the connection. If the first attempt throws, it
            // retries once after renewing the token, and a second failure reaches the outer catch
            // and ends as a failed download.
            try {
                String link;
                int count = 0;
                URLConnection urlCon=null;
                try {
                    link = Webrequest.GetDownloadUrl(((CourseInfo) param[0]).mIdentifierString);
                    URL url = new URL(link);
                    urlCon = url.openConnection();
                    count = urlCon.getContentLength();
                } catch (Exception exception) {
                    // the token may have expired: renew it and retry once
                    try {
                        Webrequest.RenewToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    link = Webrequest.GetDownloadUrl(((CourseInfo) param[0]).mIdentifierString);
                    URL url = new URL(link);
                    urlCon = url.openConnection();
                    count = urlCon.getContentLength();
                }
                urlCon.setConnectTimeout(5000);
                urlCon.setReadTimeout(5000);
                // An unknown or zero content length skips the transfer and returns 0, which marks
                // the task failed; this also keeps count from being a divisor of zero below.
                if (count > 0) {
                    InputStream is = urlCon.getInputStream();
                    InputStream bis = new BufferedInputStream(is);
                    OutputStream fos = new FileOutputStream(tempFile);
                    OutputStream bos = new BufferedOutputStream(fos);
                    // A 32768-byte buffer is read on each pass.
                    byte[] buf = new byte[4 * 1024 * 8];
                    long total = 0;
                    int i = 0;
                    int progress = 0;
                    int progressOld = 0;
                    while (!mCancel){
                        // Every tenth read sleeps 1 ms. Thread.sleep throws InterruptedException
                        // on an interrupted thread, which ends the download through the outer
                        // catch.
                        if ((i++ % 10) == 0) {
                            Thread.sleep(1);
                        }
                        int len = bis.read(buf);
                        if (len <= 0) {
                            break;
                        }
                        bos.write(buf, 0, len);
                        total += len;
                        // With 16384 of 65536 bytes read, progress is 25. It is published only
                        // when the whole percent changes, so there are at most about a hundred
                        // updates.
                        progress = (int)((double)total/count*100);
                        if (progressOld!=progress) {
                            publishProgress(progress);
                            progressOld=progress;
                        }
                    }
                    bis.close();
                    bos.close();
                    if (mCancel) {
                        tempFile.delete();
                    } else {
                        // The import runs under a lock on the shared CourseCollections, so
                        // concurrent tasks import one at a time. An empty collection is first read
                        // from file.
                        mDownLoadState = DownloadState.isInstalling;
                        LibraryViewController libraryViewController = (LibraryViewController) App.getObject(App.LIBRARY_VIEW_CONTROLLER);
                        CourseCollections courseCollections = (CourseCollections) App.getObject(App.COURSE_COLLECTIONS);
                        if (courseCollections == null) {
                            courseCollections = new CourseCollections();
                            App.putObject(App.COURSE_COLLECTIONS, courseCollections);
                        }
                        synchronized (courseCollections) {
                            if (courseCollections.size() == 0) {
                                courseCollections.ReadFromFile();
                            }
                            // A non-blank error string means the import failed. total is set to 0
                            // so that onPostExecute records downLoadFailed.
                            final String error = courseCollections.get(mCollectionIndex).ImportCourse(tempFile, true);
                            if (Utilities.isNotNullNotEmptyNotWhiteSpace(error)) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(App.getContext(), error, Toast.LENGTH_LONG).show();
                                    }
                                });
                                total = 0;
                            } else {
                                // On success the collections are saved and the library controller
                                // is told to refresh its course list.
                                courseCollections.SaveToFile();
                                if (libraryViewController != null) {
                                    libraryViewController.mRequestUpdateCourses = true;
                                }
                            }
                        }
                    }
                     return total;
                }
                return 0L;
            } catch (Exception e) {
                try{
                    tempFile.delete();
                }catch(Exception ee){};
                lastException = e.getMessage();
                return 0L;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if ((mProgressBar != null) && (mProgressBar.getTag().equals(mIdentifier))) {
                mProgressBar.setProgress(values[0]);
            } else {
                mProgressBar = null;
                mButtonDownload = null;
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            if (result > 0) {
                mDownLoadState = DownloadState.downLoadComplete;
                try {
                    if (mButtonDownload!=null) {
                        if (((ViewHolder) mButtonDownload.getTag()).courseInfo.mIdentifier.equals(mIdentifier)) {
                            mButtonDownload.setText(mButtonDownload.getResources().getString(R.string.button_text_loaded));
                        }
                    }
                    if (mProgressBar != null) {
                        if (mProgressBar.getTag().equals(mIdentifier)) {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                }
                try {
                    LibraryViewController libraryViewController = (LibraryViewController) App.getObject(App.LIBRARY_VIEW_CONTROLLER);
                    if (libraryViewController != null) {
                        libraryViewController.UpdateCurrentItem();
                    }
                } catch (Exception e) {
                }
            } else {
                // On failure the button shows the failed text and gets back its listener and
                // enabled state, so the user can try again from that row.
                mDownLoadState = DownloadState.downLoadFailed;
                if (mButtonDownload!=null){
                    if (((ViewHolder) mButtonDownload.getTag()).courseInfo.mIdentifier.equals(mIdentifier)) {
                        mButtonDownload.setText(mButtonDownload.getResources().getString(R.string.button_text_failed));
                        if (mProgressBar != null) {
                            if (mProgressBar.getTag().equals(mIdentifier)) {
                                mProgressBar.setVisibility(View.GONE);
                            }
                        }
                        mButtonDownload.setOnClickListener(mOnClickListener);
                        mButtonDownload.setEnabled(true);
                    }
                }
                try {
                    LibraryViewController libraryViewController = (LibraryViewController) App.getObject(App.LIBRARY_VIEW_CONTROLLER);
                    if (libraryViewController != null) {
                        libraryViewController.UpdateCurrentItem();
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
