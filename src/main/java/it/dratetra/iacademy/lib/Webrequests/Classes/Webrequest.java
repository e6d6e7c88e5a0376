package it.dratetra.iacademy.lib.Webrequests.Classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.gson.Gson;

import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseInfo;
import it.dratetra.iacademy.lib.CourseProgress.CourseProgress;
import it.dratetra.iacademy.lib.CourseProgress.CourseSendDataAssessmentResult;
import it.dratetra.iacademy.lib.DownloadCenter.CommunicationClasses.CustomerGroup;
import it.dratetra.iacademy.lib.DownloadCenter.CommunicationClasses.GetCustomerGroupsResponse;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.vendorutils.IAcademyBilling;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's only way to its server. App.getServer() names a store.url file whose text is the API
 * base; every API call goes to "<base>api/v1/<name>.json" with the X-Api-Key header, and calls for
 * a user carry the session token in the query ("token=%s"). The server stand-in in stubs/server
 * answers the same calls.
 */
public class Webrequest
{
    private static final String TAG = "Webrequest";
    private static final String UNREGISTERED_USER = "unreg_user";

    public enum UserType
    {
        NotSet,
        Customer,
        Enterprise,
        DratetraIT,
        Professional;

        /**
         * Inverse of toString(); an unknown or missing name gives NotSet.
         */
        public static UserType fromString(String name)
        {
            for (UserType type : values())
            {
                if (type.name().equals(name))
                {
                    return type;
                }
            }
            return NotSet;
        }
    }

    /**
     * The store tabs. The key names the list on the server and the tab texts in the store
     * resources.
     */
    public enum ApiCallType
    {
        ApiCallMyCoursesList("mycourses"),
        ApiCallFreeCoursesList("free"),
        ApiCallCourseChartsList("charts"),
        ApiCallFeaturedCoursesList("featured"),
        ApiCallEnterpriseCoursesList("enterprise"),
        ApiCallSearch("search");

        private final String mKey;

        ApiCallType(String key)
        {
            mKey = key;
        }
    }

    public static class User
    {
        public String mUserName;
        public String mPassword;
        public String mFirstName;
        public String mLastName;
        public String mLastAppNewsDate = "20000101080000";
        public int mLmsType = 0;
        public UserType mUserType = UserType.NotSet;
        public String mCourseAccess;
        public String mCompany;
        /**
         * Play SKU details by product identifier, filled by getCourses when billing is set up.
         */
        public Map<String, SkuDetails> mProductIdentifiers;

        public User(String userName, String password)
        {
            mUserName = userName;
            mPassword = password;
        }

        public boolean isUnregistered()
        {
            return UNREGISTERED_USER.equals(mUserName);
        }

        public boolean isEnterpriseUser()
        {
            return mUserType == UserType.Enterprise;
        }

        public String getFullName()
        {
            return mFirstName + " " + mLastName;
        }
    }

    public static class Language
    {
        public String mId;
        public String mName;

        public Language(String id, String name)
        {
            mId = id;
            mName = name;
        }
    }

    /**
     * Texts and filter lists of the store. Index 0 of each list is the "all" entry.
     */
    public static class StoreRessources
    {
        public String storetitle;
        public String highlightstitle;
        public String topchartstitle;
        public String mycoursestitle;
        public String democoursestitle;
        public List<Language> mLanguageList = new ArrayList<>();
        public List<String> mCategoryList = new ArrayList<>();
        public List<CustomerGroup> mGroupList;
        private JSONObject mTabs;

        public String GetTitle(ApiCallType apiCallType)
        {
            return mTabs.optJSONObject(apiCallType.mKey).optString("title");
        }

        public String GetText(ApiCallType apiCallType)
        {
            return mTabs.optJSONObject(apiCallType.mKey).optString("text");
        }
    }

    public static class LmsParams
    {
        public String HostUrl;
        public String RegsitrationUrl;
        public String LmsLoginUrl;
        public String IacademyLtiLoginUrl;
        /**
         * Set when the parameters could not be fetched; null means success.
         */
        public String LastException;
    }

    public static class News
    {
        public String mTitle;
        public String mBody;
        /**
         * yyyyMMddHHmmss, the format of User.mLastAppNewsDate.
         */
        public String mDate;
    }

    public static StoreRessources storeRessources = null;
    private static String mStoreRessourcesUser = null;

    private static String mServerAddress = null;
    private static String mBaseUrlSource = null;
    private static String mBaseUrl = null;
    private static String mApiKey = null;
    private static String mToken = null;
    private static String mTokenUser = null;

    public Webrequest()
    {
    }

    /**
     * Sets the address of the store.url file (not the base itself); the base is fetched again on
     * the next call.
     */
    public static void setBaseUrlAdress(String url)
    {
        mServerAddress = url;
        mBaseUrl = null;
        mToken = null;
    }

    /**
     * The API base, ending with "/": the text of the store.url file, fetched once per address.
     */
    public static synchronized String GetBaseUrl() throws Exception
    {
        String source = mServerAddress != null ? mServerAddress : App.getServer();
        if (mBaseUrl == null || !source.equals(mBaseUrlSource))
        {
            HttpURLConnection connection = Open(source);
            String base;
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("Server address not reachable: " + source);
                }
                base = IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8).trim();
            }
            finally
            {
                connection.disconnect();
            }
            if (!base.endsWith("/"))
            {
                base = base + "/";
            }
            mBaseUrl = base;
            mBaseUrlSource = source;
            mToken = null;
        }
        return mBaseUrl;
    }

    /**
     * GET of an API url that holds "token=%s"; returns the body.
     */
    public static String GetResponseString(String url) throws Exception
    {
        return GetResponseString(url, false, false, null, null);
    }

    /**
     * With post true, the body is sent as JSON by POST. The third and fifth parameters are passed
     * as false and null by every caller and are not used. An expired token throws an
     * AuthenticationException, any other HTTP error an IOException.
     */
    public static String GetResponseString(String url, boolean post, boolean unusedFlag, String body, Object unused) throws Exception
    {
        Answer answer = Call(WithToken(url), post ? body : null);
        if (answer.mCode >= 400)
        {
            throw answer.Error();
        }
        return answer.mText;
    }

    /**
     * Logs in the current user again (also the unregistered one) and keeps the new token. Returns
     * null on success, else the server's message.
     */
    public static String RenewToken() throws Exception
    {
        return RenewToken(App.getCurrentUser());
    }

    /**
     * Logs in with the user's name and password and fills the user's data from the answer.
     * Returns null on success, else the server's message.
     */
    public static String RenewToken(User user) throws Exception
    {
        JSONObject request = new JSONObject();
        request.put("username", user.mUserName);
        request.put("password", user.mPassword);
        JSONObject answer = Call(GetBaseUrl() + "api/v1/login.json", request.toString()).Json();
        if (!IsSuccess(answer))
        {
            return Message(answer);
        }
        JSONObject data = answer.getJSONObject("user");
        user.mFirstName = data.getString("firstname");
        user.mLastName = data.getString("lastname");
        user.mUserType = UserType.fromString(data.optString("user_type"));
        user.mCompany = data.optString("company");
        user.mLmsType = data.optInt("lms_type");
        user.mLastAppNewsDate = data.optString("last_news_date", user.mLastAppNewsDate);
        JSONArray courseAccess = data.optJSONArray("course_access");
        if (courseAccess != null && courseAccess.length() > 0)
        {
            user.mCourseAccess = courseAccess.toString();
        }
        synchronized (Webrequest.class)
        {
            mToken = answer.getString("token");
            mTokenUser = user.mUserName;
        }
        return null;
    }

    /**
     * Login at the LMS the product is coupled with; returns the password to log in with.
     */
    public static String LMSLogin(User user) throws Exception
    {
        JSONObject request = new JSONObject();
        request.put("username", user.mUserName);
        request.put("password", user.mPassword);
        request.put("lms_type", App.GetLmsType());
        request.put("lms_id", App.GetLmsId());
        JSONObject answer = Call(GetBaseUrl() + "api/v1/lmsLogin.json", request.toString()).Json();
        if (!IsSuccess(answer))
        {
            throw new Exception(Message(answer));
        }
        return answer.getString("password");
    }

    /**
     * The addresses of the LMS web login. Never null; a failure is reported in LastException.
     */
    public static LmsParams GetLmsParams()
    {
        LmsParams params = new LmsParams();
        try
        {
            JSONObject answer = Call(GetBaseUrl() + "api/v1/getLmsParams.json?lms_type=" + App.GetLmsType() + "&lms_id=" + App.GetLmsId(), null).Json();
            if (IsSuccess(answer))
            {
                params.HostUrl = answer.getString("host_url");
                params.RegsitrationUrl = answer.getString("registration_url");
                params.LmsLoginUrl = answer.getString("lms_login_url");
                params.IacademyLtiLoginUrl = answer.getString("lti_login_url");
            }
            else
            {
                params.LastException = Message(answer);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "GetLmsParams", e);
            params.LastException = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        return params;
    }

    /**
     * Exchanges the decrypted token of the web login for the user's name and password.
     */
    public static User GetCredentials(String clearToken) throws Exception
    {
        JSONObject request = new JSONObject();
        request.put("token", clearToken);
        JSONObject answer = Call(GetBaseUrl() + "api/v1/getCredentials.json", request.toString()).Json();
        if (!IsSuccess(answer))
        {
            throw new Exception(Message(answer));
        }
        return new User(answer.getString("username"), answer.getString("password"));
    }

    public static WebRequestResponse Register(String jsonBody) throws Exception
    {
        return new WebRequestResponse(Call(GetBaseUrl() + "api/v1/register.json", jsonBody).mText);
    }

    /**
     * True when the server recorded the purchase.
     */
    public static boolean SendGooglePurchase(String jsonBody) throws Exception
    {
        return IsSuccess(new JSONObject(GetResponseString(GetBaseUrl() + "api/v1/sendGooglePurchase.json?token=%s", true, false, jsonBody, null)));
    }

    /**
     * Empty when the coupon was accepted, else the server's message.
     */
    public static String ProcessCouponPurchase(String jsonBody) throws Exception
    {
        JSONObject answer = new JSONObject(GetResponseString(GetBaseUrl() + "api/v1/processCouponPurchase.json?token=%s", true, false, jsonBody, null));
        return IsSuccess(answer) ? "" : Message(answer);
    }

    public static CourseInfo GetCouseInfo(String courseIdentifier) throws Exception
    {
        JSONObject answer = new JSONObject(GetResponseString(WithToken(GetBaseUrl() + "api/v1/getCourseInfo.json?token=%s") + "&course_identifier=" + Encode(courseIdentifier)));
        if (!IsSuccess(answer))
        {
            throw new Exception(Message(answer));
        }
        CourseInfo courseInfo = new CourseInfo(answer.getJSONObject("course"));
        courseInfo.mAcquired = courseInfo.mOwned;
        return courseInfo;
    }

    /**
     * The image at an absolute url, or null when there is none.
     */
    public static Bitmap getImageBitmap(String url) throws Exception
    {
        if (TextUtils.isEmpty(url))
        {
            return null;
        }
        HttpURLConnection connection = Open(url);
        try
        {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return null;
            }
            InputStream is = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * The download address of a course package. It authorises by itself, so it is fetched without
     * headers. Throws when the server refuses, also when the token expired.
     */
    public static String GetDownloadUrl(String courseIdentifier) throws Exception
    {
        JSONObject answer = new JSONObject(GetResponseString(WithToken(GetBaseUrl() + "api/v1/getDownloadUrl.json?token=%s") + "&course_identifier=" + Encode(courseIdentifier)));
        if (!IsSuccess(answer))
        {
            throw new Exception(Message(answer));
        }
        return answer.getString("url");
    }

    /**
     * True when sent; false to retry later. A refused login throws AuthenticationException.
     */
    public static boolean SetProgress(CourseProgress progress) throws AuthenticationException
    {
        try
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject request = new JSONObject();
            request.put("username", progress.mUserName);
            request.put("course_instance_id", progress.mCourseInstanceId);
            request.put("course_identifier", progress.mCourseIdentifier);
            request.put("progress", progress.mProgress);
            request.put("date", format.format(progress.mDate));
            return Send(GetBaseUrl() + "api/v1/setProgress.json?token=%s", request.toString());
        }
        catch (AuthenticationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            Log.e(TAG, "SetProgress", e);
            return false;
        }
    }

    /**
     * Same contract as SetProgress.
     */
    public static boolean SetAssessmentResult(CourseSendDataAssessmentResult result) throws AuthenticationException
    {
        try
        {
            return Send(GetBaseUrl() + "api/v1/setAssessmentResult.json?token=%s", result.mJsonBody);
        }
        catch (AuthenticationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            Log.e(TAG, "SetAssessmentResult", e);
            return false;
        }
    }

    /**
     * The app news newer than the given date (yyyyMMddHHmmss), oldest first.
     */
    public static List<News> GetNews(String lastNewsDate) throws Exception
    {
        JSONObject answer = new JSONObject(GetResponseString(WithToken(GetBaseUrl() + "api/v1/getNews.json?token=%s") + "&since=" + Encode(lastNewsDate)));
        List<News> result = new ArrayList<>();
        JSONArray list = answer.getJSONArray("news");
        for (int i = 0; i < list.length(); i++)
        {
            News news = new News();
            news.mTitle = list.getJSONObject(i).getString("title");
            news.mBody = list.getJSONObject(i).getString("body");
            news.mDate = list.getJSONObject(i).getString("date");
            result.add(news);
        }
        return result;
    }

    /**
     * Loads the store resources once per user (the groups are the user's); later calls return the
     * kept object until logout clears it or another user logs in.
     */
    public static StoreRessources getStoreRessources()
    {
        if (storeRessources == null || !App.getCurrentUser().mUserName.equals(mStoreRessourcesUser))
        {
            try
            {
                storeRessources = LoadStoreRessources();
                mStoreRessourcesUser = App.getCurrentUser().mUserName;
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return storeRessources;
    }

    private static StoreRessources LoadStoreRessources() throws Exception
    {
        JSONObject answer = new JSONObject(GetResponseString(WithToken(GetBaseUrl() + "api/v1/getStoreResources.json?token=%s") + "&lang=" + Globals.getLanguage()));
        if (!IsSuccess(answer))
        {
            throw new Exception(Message(answer));
        }
        StoreRessources result = new StoreRessources();
        result.storetitle = answer.getString("storetitle");
        result.highlightstitle = answer.getString("highlightstitle");
        result.topchartstitle = answer.getString("topchartstitle");
        result.mycoursestitle = answer.getString("mycoursestitle");
        result.democoursestitle = answer.getString("democoursestitle");
        result.mTabs = answer.getJSONObject("tabs");
        result.mLanguageList.add(new Language(null, ""));
        JSONArray languages = answer.getJSONArray("languages");
        for (int i = 0; i < languages.length(); i++)
        {
            result.mLanguageList.add(new Language(languages.getJSONObject(i).getString("id"), languages.getJSONObject(i).getString("name")));
        }
        result.mCategoryList.add("");
        JSONArray categories = answer.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++)
        {
            result.mCategoryList.add(categories.getString(i));
        }
        // the company's customer groups filter the enterprise list
        if (App.getCurrentUser().isEnterpriseUser())
        {
            GetCustomerGroupsResponse groups = new Gson().fromJson(GetResponseString(GetBaseUrl() + "api/v1/getCustomerGroups.json?token=%s"), GetCustomerGroupsResponse.class);
            if ("success".equals(groups.status) && groups.customergroups != null)
            {
                result.mGroupList = new ArrayList<>();
                result.mGroupList.add(new CustomerGroup(null, ""));
                result.mGroupList.addAll(groups.customergroups);
            }
        }
        return result;
    }

    /**
     * One page of a store list. The filter ids are indexes into the store resources lists (0 =
     * all). Owned courses are marked acquired; with billing set up, the Play details of the
     * courses for sale go to the current user's mProductIdentifiers.
     */
    public List<CourseInfo> getCourses(ApiCallType apiCallType, int languageId, int categoryId, int groupId, IAcademyBilling iAcademyBilling, String search, int offset, int count) throws Exception
    {
        StoreRessources resources = getStoreRessources();
        StringBuilder url = new StringBuilder(WithToken(GetBaseUrl() + "api/v1/getCourses.json?token=%s"));
        url.append("&list=").append(apiCallType.mKey).append("&offset=").append(offset).append("&count=").append(count);
        if (languageId > 0)
        {
            url.append("&language=").append(Encode(resources.mLanguageList.get(languageId).mId));
        }
        if (categoryId > 0)
        {
            url.append("&category=").append(Encode(resources.mCategoryList.get(categoryId)));
        }
        if (groupId > 0)
        {
            url.append("&group=").append(Encode(resources.mGroupList.get(groupId).id));
        }
        if (!TextUtils.isEmpty(search))
        {
            url.append("&search=").append(Encode(search));
        }
        JSONObject answer = new JSONObject(GetResponseString(url.toString()));
        if (!IsSuccess(answer))
        {
            throw new Exception(Message(answer));
        }
        List<CourseInfo> result = new ArrayList<>();
        List<String> productIds = new ArrayList<>();
        JSONArray courses = answer.getJSONArray("courses");
        for (int i = 0; i < courses.length(); i++)
        {
            CourseInfo courseInfo = new CourseInfo(courses.getJSONObject(i));
            courseInfo.mAcquired = courseInfo.mOwned;
            if (!courseInfo.mOwned && !TextUtils.isEmpty(courseInfo.mProductIdentifier))
            {
                productIds.add(courseInfo.mProductIdentifier);
            }
            result.add(courseInfo);
        }
        if (iAcademyBilling != null && productIds.size() > 0)
        {
            QuerySkuDetails(iAcademyBilling, productIds);
        }
        return result;
    }

    private static void QuerySkuDetails(IAcademyBilling iAcademyBilling, List<String> productIds) throws InterruptedException
    {
        final User user = App.getCurrentUser();
        final CountDownLatch done = new CountDownLatch(1);
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(productIds).setType(BillingClient.SkuType.INAPP).build();
        iAcademyBilling.querySkuDetails(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
            {
                if (user.mProductIdentifiers == null)
                {
                    user.mProductIdentifiers = new HashMap<>();
                }
                for (SkuDetails skuDetails : skuDetailsList)
                {
                    user.mProductIdentifiers.put(skuDetails.getSku(), skuDetails);
                }
            }
            done.countDown();
        });
        done.await(Globals.SocketTimeOut, TimeUnit.MILLISECONDS);
    }

    // MARK: - transport

    private static class Answer
    {
        int mCode;
        String mText;

        JSONObject Json() throws Exception
        {
            return new JSONObject(mText);
        }

        Exception Error()
        {
            String message = "HTTP " + mCode;
            try
            {
                message = Message(Json());
            }
            catch (Exception e)
            {
                // not a JSON answer: keep the status code
            }
            if (mCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                return new AuthenticationException(message);
            }
            return new IOException(message);
        }
    }

    private static HttpURLConnection Open(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(Globals.ConnectionTimeOut);
        connection.setReadTimeout(Globals.SocketTimeOut);
        return connection;
    }

    /**
     * GET (body null) or JSON POST to an API url; the answer's body is read also for error codes.
     */
    private static Answer Call(String url, String body) throws IOException
    {
        HttpURLConnection connection = Open(url);
        try
        {
            connection.setRequestProperty("X-Api-Key", ApiKey());
            connection.setRequestProperty("Accept", "application/json");
            if (body != null)
            {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = connection.getOutputStream();
                os.write(body.getBytes(StandardCharsets.UTF_8));
                os.close();
            }
            Answer answer = new Answer();
            answer.mCode = connection.getResponseCode();
            if (answer.mCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
                // the token expired: the next call logs in again
                synchronized (Webrequest.class)
                {
                    mToken = null;
                }
            }
            InputStream is = answer.mCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            answer.mText = is == null ? "" : IOUtils.toString(is, StandardCharsets.UTF_8);
            return answer;
        }
        finally
        {
            connection.disconnect();
        }
    }

    /**
     * POST for the progress queue: true when the server took it, AuthenticationException when the
     * token is refused.
     */
    private static boolean Send(String url, String body) throws Exception
    {
        Answer answer = Call(WithToken(url), body);
        if (answer.mCode == HttpURLConnection.HTTP_UNAUTHORIZED)
        {
            throw answer.Error();
        }
        return answer.mCode == HttpURLConnection.HTTP_OK && IsSuccess(answer.Json());
    }

    private static synchronized String ApiKey()
    {
        if (mApiKey == null)
        {
            mApiKey = App.GetXApiKey();
        }
        return mApiKey;
    }

    /**
     * Puts the token of the current user at "%s"; logs in first when there is none or it belongs
     * to someone else. A refused login throws AuthenticationException.
     */
    private static String WithToken(String url) throws Exception
    {
        if (!url.contains("token=%s"))
        {
            return url;
        }
        User user = App.getCurrentUser();
        String token;
        synchronized (Webrequest.class)
        {
            token = user.mUserName.equals(mTokenUser) ? mToken : null;
        }
        if (token == null)
        {
            String error = RenewToken(user);
            if (error != null)
            {
                throw new AuthenticationException(error);
            }
            token = mToken;
        }
        return String.format(url, Encode(token));
    }

    private static String Encode(String value) throws Exception
    {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static boolean IsSuccess(JSONObject answer)
    {
        return "success".equals(answer.optString("status"));
    }

    private static String Message(JSONObject answer)
    {
        return answer.optString("message", answer.optString("status"));
    }
}
