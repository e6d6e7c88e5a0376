// Stand-in for the app's store server (the one App.getServer()'s store.url names): serves the
// app's API on 127.0.0.1 from the data files in stubs/server/data and keeps what the app posts in
// memory. API calls are <base>api/v1/<name>.json with the X-Api-Key header; calls for a user carry
// ?token= from login (401 when unknown or expired).
package it.dratetra.iacademy.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cryptonode.jncryptor.AES256JNCryptor;

public class StoreServer
{
    public static final String UNREGISTERED_USER = "unreg_user";
    private static final String ROOT = "/iacademystore/";
    private static final DateTimeFormatter SYNC_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ACTION_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter QUERY_DATE = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final long NEVER = Instant.parse("2000-01-01T00:00:00Z").toEpochMilli();

    private final File mData;
    private final JsonObject mSettings;
    private final JsonObject mStore;
    private final Map<String, JsonObject> mUsers = new LinkedHashMap<>();
    private final List<JsonObject> mCourses;
    private final List<JsonObject> mCoupons;
    private final List<JsonObject> mAchievements;
    private final List<JsonObject> mGroups;
    private final List<JsonObject> mNews;
    private final List<JsonObject> mMessages;

    private final Map<String, Object[]> mTokens = new HashMap<>();      // token -> {user, expiry}
    private final Map<String, Object[]> mTickets = new HashMap<>();     // download ticket -> {course, expiry}
    private final Map<String, Object[]> mSsoCodes = new HashMap<>();    // web login code -> {user, expiry}
    private final Map<String, String> mSsoSecrets = new HashMap<>();    // user -> password handed out by the web login
    private final Map<String, Set<String>> mOwned = new HashMap<>();
    private final Map<String, Integer> mDownloads = new HashMap<>();
    private final Map<String, byte[]> mPackages = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> mUserActions = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> mUserAchievements = new HashMap<>();
    private final Map<String, Track> mTracks = new HashMap<>();         // user|build -> reversible actions
    private final List<JsonObject> mUserMessages = new ArrayList<>();   // one per user and message
    private long mClock;

    /** What the app posted that nothing reads back: progress, assessment results, Play purchases. */
    public final List<JsonObject> progress = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> assessmentResults = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> purchases = Collections.synchronizedList(new ArrayList<>());

    private HttpServer mServer;
    private ExecutorService mExecutor;
    private String mBase;

    /** Reversible user actions of one user and course build. */
    private static class Track
    {
        final List<JsonObject> actions = new ArrayList<>();
        long lastReset = NEVER;
        long lastAction = NEVER;
    }

    public StoreServer() throws IOException
    {
        this(new File(System.getProperty("store.data", "stubs/server/data")));
    }

    public StoreServer(File dataDir) throws IOException
    {
        mData = dataDir;
        mSettings = read("settings.json").getAsJsonObject();
        mStore = read("store.json").getAsJsonObject();
        for (JsonObject user : list("users.json"))
        {
            mUsers.put(str(user, "username"), user);
            Set<String> owned = new HashSet<>();
            if (user.has("courses"))
            {
                user.getAsJsonArray("courses").forEach(c -> owned.add(c.getAsString()));
            }
            mOwned.put(str(user, "username"), owned);
        }
        mCourses = list("courses.json");
        mCoupons = list("coupons.json");
        mAchievements = list("achievements.json");
        mGroups = list("groups.json");
        mNews = list("news.json");
        mMessages = list("messages.json");
    }

    public static void main(String[] args) throws Exception
    {
        StoreServer server = new StoreServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("store.url: " + server.getStoreUrl());
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public void start(int port) throws IOException
    {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort() + ROOT;
    }

    /** The address for App.setServer: its text is the API base. */
    public String getStoreUrl()
    {
        return mBase + "api/store.url";
    }

    public void stop()
    {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** Makes every issued token expired, as after a long pause. */
    public synchronized void expireTokens()
    {
        mTokens.values().forEach(t -> t[1] = 0L);
    }

    /** The reversible user actions the server holds for a user and course build. */
    public synchronized List<JsonObject> reversibleActions(String user, String build)
    {
        return new ArrayList<>(track(user, build).actions);
    }

    // MARK: - HTTP

    private void handle(HttpExchange ex) throws IOException
    {
        try
        {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            if (!path.startsWith(ROOT))
            {
                reply(ex, 404, error("Not found"));
                return;
            }
            path = path.substring(ROOT.length());
            if (path.equals("api/store.url"))
            {
                send(ex, 200, "text/plain", mBase.getBytes(StandardCharsets.UTF_8));
            }
            else if (path.startsWith("images/") && new File(mData, path).isFile())
            {
                send(ex, 200, "image/png", Files.readAllBytes(new File(mData, path).toPath()));
            }
            else if (path.startsWith("download/"))
            {
                download(ex, path.substring("download/".length()));
            }
            else if (path.equals("lms/start") || path.equals("lms/login"))
            {
                webLogin(ex);
            }
            else if (path.startsWith("api/v1/") && path.endsWith(".json"))
            {
                String name = path.substring("api/v1/".length(), path.length() - ".json".length());
                JsonObject body = ex.getRequestMethod().equals("POST")
                        ? JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject() : null;
                JsonObject answer;
                int[] code = {200};
                synchronized (this)
                {
                    answer = api(ex, name, query, body, code);
                }
                reply(ex, code[0], answer);
            }
            else
            {
                reply(ex, 404, error("Not found"));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            reply(ex, 500, error(String.valueOf(e.getMessage())));
        }
        finally
        {
            ex.close();
        }
    }

    private JsonObject api(HttpExchange ex, String name, Map<String, String> q, JsonObject body, int[] code) throws Exception
    {
        if (!str(mSettings, "api_key").equals(ex.getRequestHeaders().getFirst("X-Api-Key")))
        {
            code[0] = 403;
            return error("Invalid API key");
        }
        switch (name)
        {
            case "login":
                return login(body);
            case "register":
                return register(body.getAsJsonObject("user"));
            case "getLmsParams":
                JsonObject params = success();
                params.addProperty("host_url", mBase);
                params.addProperty("registration_url", "lms/start");
                params.addProperty("lms_login_url", "lms/login");
                params.addProperty("lti_login_url", "lms/lti");
                return params;
            case "lmsLogin":
                JsonObject lmsUser = mUsers.get(str(body, "username"));
                if (lmsUser == null || !bool(lmsUser, "lms") || !str(lmsUser, "password").equals(str(body, "password")))
                {
                    return error("LMS login failed");
                }
                return with(success(), "password", ssoSecret(str(lmsUser, "username")));
            case "getCredentials":
                Object[] sso = mSsoCodes.remove(str(body, "token"));
                if (sso == null || (Long) sso[1] < System.currentTimeMillis())
                {
                    return error("The login has expired, please try again");
                }
                return with(with(success(), "username", (String) sso[0]), "password", ssoSecret((String) sso[0]));
            default:
                break;
        }
        Object[] session = mTokens.get(q.get("token"));
        if (session == null || (Long) session[1] < System.currentTimeMillis())
        {
            code[0] = 401;
            return error("Invalid or expired token");
        }
        String user = (String) session[0];
        switch (name)
        {
            case "getStoreResources":
                return with(mStore.deepCopy(), "status", "success");
            case "getCourses":
                return courses(user, q, code);
            case "getCourseInfo":
                JsonObject course = course(q.get("course_identifier"));
                return course == null ? error("Unknown course") : with(success(), "course", courseJson(user, course));
            case "getDownloadUrl":
                return downloadUrl(user, q.get("course_identifier"));
            case "getNews":
                JsonArray news = new JsonArray();
                String since = q.getOrDefault("since", "");
                mNews.stream().filter(n -> str(n, "date").compareTo(since) > 0).forEach(news::add);
                return with(success(), "news", news);
            default:
                break;
        }
        if (UNREGISTERED_USER.equals(user))
        {
            code[0] = 403;
            return error("Please log in");
        }
        switch (name)
        {
            case "getCustomerGroups":
                JsonArray groups = new JsonArray();
                for (JsonObject g : mGroups)
                {
                    if (!company(user).isEmpty() && company(user).equals(str(g, "company")))
                    {
                        JsonObject group = new JsonObject();
                        group.addProperty("id", str(g, "id"));
                        group.addProperty("name", str(g, "name"));
                        groups.add(group);
                    }
                }
                return with(success(), "customergroups", groups);
            case "sendGooglePurchase":
                return googlePurchase(user, body);
            case "processCouponPurchase":
                return coupon(user, body);
            case "setProgress":
                if (!user.equals(str(body, "username")))
                {
                    return error("Progress of another user");
                }
                progress.add(body);
                System.out.println("server: progress " + body);
                return success();
            case "setAssessmentResult":
                if (!user.equals(str(body.getAsJsonObject("assessment_result"), "username")))
                {
                    return error("Result of another user");
                }
                assessmentResults.add(body);
                System.out.println("server: assessment result " + body);
                return success();
            case "getUseractions":
                return changedSince(q, mUserActions.computeIfAbsent(user, k -> new LinkedHashMap<>()), "useractions", false);
            case "setUseractions":
                return store(mUserActions.computeIfAbsent(user, k -> new LinkedHashMap<>()), body.getAsJsonArray("useractions"), "useractions", "useraction");
            case "getUserAchievements":
                return changedSince(q, mUserAchievements.computeIfAbsent(user, k -> new LinkedHashMap<>()), "user_achievements", false);
            case "setUserAchievements":
                return store(mUserAchievements.computeIfAbsent(user, k -> new LinkedHashMap<>()), body.getAsJsonArray("user_achievements"), "user_achievements", "user_achievement");
            case "getAchievements":
                Map<String, JsonObject> achievements = new LinkedHashMap<>();
                mAchievements.forEach(a -> achievements.put(str(a, "identifier"), a));
                return changedSince(q, achievements, "achievements", true);
            case "setReversibleUseractions":
                return sendReversible(user, body);
            case "getReversibleUseractions":
                return getReversible(user, body);
            case "clearReversibleUseractions":
                Track track = track(user, str(body, "build_id"));
                track.actions.clear();
                track.lastReset = tick();
                track.lastAction = track.lastReset;
                return success();
            case "getUserMessageIds":
                return messageIds(user);
            case "getUserMessages":
                return messages(user, body);
            case "setUserMessagesStatus":
                return messageStatus(user, body.getAsJsonObject("user_message_ids"));
            case "sendUserMessage":
                return sendMessage(user, body);
            case "getUserMessageGroupList":
                JsonArray list = new JsonArray();
                for (JsonObject g : mGroups)
                {
                    if (inGroup(user, g.get("id").getAsInt()))
                    {
                        list.add(nameId(g));
                    }
                }
                return with(success(), "groups", list);
            default:
                code[0] = 404;
                return error("Unknown call " + name);
        }
    }

    // MARK: - login and registration

    private JsonObject login(JsonObject body)
    {
        String name = str(body, "username");
        String password = str(body, "password");
        JsonObject user = mUsers.get(name);
        if (user == null || !(password.equals(str(user, "password")) || password.equals(mSsoSecrets.get(name))))
        {
            return error("Wrong user name or password");
        }
        String token = random();
        mTokens.put(token, new Object[]{name, System.currentTimeMillis() + mSettings.get("token_minutes").getAsLong() * 60000L});
        JsonObject data = new JsonObject();
        data.addProperty("username", name);
        data.addProperty("firstname", str(user, "firstname"));
        data.addProperty("lastname", str(user, "lastname"));
        data.addProperty("user_type", str(user, "user_type"));
        data.addProperty("company", str(user, "company"));
        data.addProperty("lms_type", user.has("lms_type") ? user.get("lms_type").getAsInt() : 0);
        return with(with(success(), "token", token), "user", data);
    }

    private JsonObject register(JsonObject u)
    {
        Map<String, String> errors = new LinkedHashMap<>();
        String name = str(u, "username");
        if (name.trim().length() < 3)
        {
            errors.put("username", "is too short (minimum is 3 characters)");
        }
        else if (mUsers.containsKey(name))
        {
            errors.put("username", "has already been taken");
        }
        if (str(u, "firstname").trim().isEmpty())
        {
            errors.put("firstname", "can't be blank");
        }
        if (str(u, "lastname").trim().isEmpty())
        {
            errors.put("lastname", "can't be blank");
        }
        if (!str(u, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
        {
            errors.put("email", "is invalid");
        }
        else if (mUsers.values().stream().anyMatch(x -> str(x, "email").equalsIgnoreCase(str(u, "email"))))
        {
            errors.put("email", "has already been taken");
        }
        if (str(u, "password").length() < 6)
        {
            errors.put("password", "is too short (minimum is 6 characters)");
        }
        if (!str(u, "password").equals(str(u, "password_confirmation")))
        {
            errors.put("password_confirmation", "doesn't match Password");
        }
        if (!str(u, "lang").equals("DE") && !str(u, "lang").equals("EN"))
        {
            errors.put("lang", "is not included in the list");
        }
        if (!errors.isEmpty())
        {
            JsonObject fields = new JsonObject();
            errors.forEach((field, message) -> {
                JsonArray messages = new JsonArray();
                messages.add(message);
                fields.add("users." + field, messages);
            });
            return with(error("Registration refused"), "errors", fields);
        }
        JsonObject user = new JsonObject();
        for (String key : new String[]{"username", "password", "firstname", "lastname", "email"})
        {
            user.addProperty(key, str(u, key));
        }
        user.addProperty("user_type", "Customer");
        user.addProperty("company", "");
        mUsers.put(name, user);
        mOwned.put(name, new HashSet<>());
        return success();
    }

    private String ssoSecret(String user)
    {
        return mSsoSecrets.computeIfAbsent(user, k -> random());
    }

    /** The LMS login pages: a form; a right login redirects to iacademyeit://open?token=… */
    private void webLogin(HttpExchange ex) throws Exception
    {
        String message = "";
        if (ex.getRequestMethod().equals("POST"))
        {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String location = null;
            synchronized (this)
            {
                JsonObject user = mUsers.get(f.getOrDefault("username", ""));
                if (user == null || !str(user, "password").equals(f.get("password")))
                {
                    message = "<p>Wrong user name or password</p>";
                }
                else if (!bool(user, "lms"))
                {
                    location = "iacademyeit://error?code=8";
                }
                else
                {
                    String code = random();
                    mSsoCodes.put(code, new Object[]{str(user, "username"), System.currentTimeMillis() + 300000L});
                    byte[] token = new AES256JNCryptor().encryptData(code.getBytes(StandardCharsets.ISO_8859_1), str(mSettings, "token_key").toCharArray());
                    location = "iacademyeit://open?token=" + URLEncoder.encode(new String(token, StandardCharsets.ISO_8859_1), "ISO-8859-1");
                }
            }
            if (location != null)
            {
                ex.getResponseHeaders().add("Location", location);
                ex.sendResponseHeaders(302, -1);
                return;
            }
        }
        String page = "<html><body><h1>LMS login</h1>" + message
                + "<form method=\"post\" action=\"login\"><input name=\"username\"/><input name=\"password\" type=\"password\"/>"
                + "<input type=\"submit\" value=\"Login\"/></form></body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    // MARK: - store

    private JsonObject courses(String user, Map<String, String> q, int[] code)
    {
        String list = q.getOrDefault("list", "");
        if (UNREGISTERED_USER.equals(user) && !list.equals("free") && !list.equals("search"))
        {
            code[0] = 403;
            return error("Please log in");
        }
        String search = q.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject c : mCourses)
        {
            boolean in;
            switch (list)
            {
                case "mycourses":
                    in = owns(user, c);
                    break;
                case "featured":
                    in = bool(c, "featured");
                    break;
                case "charts":
                    in = true;
                    break;
                case "free":
                    in = price(c) < 0.01;
                    break;
                case "enterprise":
                    in = !company(user).isEmpty() && company(user).equals(str(c, "company"))
                            && (!q.containsKey("group") || c.getAsJsonArray("groups").contains(JsonParser.parseString(q.get("group"))));
                    break;
                case "search":
                    in = !search.isEmpty() && (str(c, "title") + " " + str(c, "subtitle") + " " + str(c, "summary")).toLowerCase(Locale.ROOT).contains(search);
                    break;
                default:
                    code[0] = 400;
                    return error("Unknown list " + list);
            }
            if (in && (!q.containsKey("language") || q.get("language").equals(str(c, "language")))
                    && (!q.containsKey("category") || q.get("category").equals(str(c, "category"))))
            {
                found.add(c);
            }
        }
        if (list.equals("charts"))
        {
            found.sort((a, b) -> mDownloads.getOrDefault(str(b, "course_identifier"), 0) - mDownloads.getOrDefault(str(a, "course_identifier"), 0));
        }
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int count = Integer.parseInt(q.getOrDefault("count", "25"));
        JsonArray page = new JsonArray();
        for (int i = offset; i < found.size() && i < offset + count; i++)
        {
            page.add(courseJson(user, found.get(i)));
        }
        return with(success(), "courses", page);
    }

    private JsonObject courseJson(String user, JsonObject c) throws RuntimeException
    {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"course_identifier", "title", "subtitle", "author", "copyright", "version", "summary", "created_at", "price", "product_identifier"})
        {
            o.addProperty(key, str(c, key));
        }
        o.addProperty("thumburl", mBase + "images/" + str(c, "thumb"));
        o.addProperty("thumburl_original", mBase + "images/" + str(c, "thumb"));
        o.addProperty("screenshot_large", mBase + "images/" + str(c, "screenshot"));
        o.addProperty("show_screenshot", bool(c, "show_screenshot"));
        o.addProperty("course_size", packageOf(c).length);
        o.addProperty("owned", owns(user, c) ? "true" : "false");
        return o;
    }

    private JsonObject downloadUrl(String user, String courseId)
    {
        JsonObject c = course(courseId);
        if (c == null)
        {
            return error("Unknown course");
        }
        if (price(c) >= 0.01 && !owns(user, c))
        {
            return error("The course has not been bought");
        }
        String ticket = random();
        mTickets.put(ticket, new Object[]{courseId, System.currentTimeMillis() + mSettings.get("ticket_minutes").getAsLong() * 60000L});
        return with(success(), "url", mBase + "download/" + ticket);
    }

    private void download(HttpExchange ex, String ticket) throws IOException
    {
        JsonObject c;
        byte[] zip;
        synchronized (this)
        {
            Object[] t = mTickets.get(ticket);
            if (t == null || (Long) t[1] < System.currentTimeMillis())
            {
                reply(ex, 403, error("Download link expired"));
                return;
            }
            c = course((String) t[0]);
            zip = packageOf(c);
            mDownloads.merge(str(c, "course_identifier"), 1, Integer::sum);
        }
        send(ex, 200, "application/zip", zip);
    }

    private byte[] packageOf(JsonObject c)
    {
        return mPackages.computeIfAbsent(str(c, "folder"), folder -> {
            try
            {
                return CoursePackage.pack(new File(mData, "courses/" + folder));
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        });
    }

    private JsonObject googlePurchase(String user, JsonObject body) throws Exception
    {
        String key = str(mSettings, "play_public_key");
        byte[] receipt = Base64.getMimeDecoder().decode(str(body, "receipt_data"));
        if (key.isEmpty())
        {
            return error("The purchase cannot be verified");
        }
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
        signature.update(receipt);
        if (!signature.verify(Base64.getMimeDecoder().decode(str(body, "receipt_signature"))))
        {
            return error("Invalid receipt");
        }
        JsonObject purchase = JsonParser.parseString(new String(receipt, StandardCharsets.UTF_8)).getAsJsonObject();
        String product = purchase.has("productId") ? str(purchase, "productId") : purchase.getAsJsonArray("productIds").get(0).getAsString();
        for (JsonObject c : mCourses)
        {
            if (!str(c, "product_identifier").isEmpty() && str(c, "product_identifier").equals(product))
            {
                mOwned.get(user).add(str(c, "course_identifier"));
                purchases.add(with(body.deepCopy(), "username", user));
                return success();
            }
        }
        return error("Unknown product");
    }

    private JsonObject coupon(String user, JsonObject body)
    {
        for (JsonObject coupon : mCoupons)
        {
            if (str(coupon, "code").equals(str(body, "coupon_code")) && str(coupon, "course_identifier").equals(str(body, "course_identifier"))
                    && coupon.get("uses").getAsInt() > 0)
            {
                if (mOwned.get(user).add(str(body, "course_identifier")))
                {
                    coupon.addProperty("uses", coupon.get("uses").getAsInt() - 1);
                }
                return success();
            }
        }
        return error("The coupon code is not valid for this course");
    }

    private boolean owns(String user, JsonObject c)
    {
        String id = str(c, "course_identifier");
        return mOwned.getOrDefault(user, Collections.emptySet()).contains(id) || (!company(user).isEmpty() && company(user).equals(str(c, "company")));
    }

    private JsonObject course(String id)
    {
        return mCourses.stream().filter(c -> str(c, "course_identifier").equals(id)).findFirst().orElse(null);
    }

    private String company(String user)
    {
        return str(mUsers.get(user), "company");
    }

    private static double price(JsonObject c)
    {
        return Double.parseDouble(str(c, "price"));
    }

    // MARK: - user actions and achievements

    /**
     * Items changed since ?syncdate (yyyyMMddHHmmss UTC). "all" (the client drops what it holds) when
     * the client has nothing yet, only for the achievements, which the server alone makes: the
     * user's own actions and achievements may hold some the client has not sent yet.
     */
    private JsonObject changedSince(Map<String, String> q, Map<String, JsonObject> items, String listName, boolean whole)
    {
        long since = LocalDateTime.parse(q.get("syncdate"), QUERY_DATE).toInstant(ZoneOffset.UTC).toEpochMilli();
        JsonArray list = new JsonArray();
        for (JsonObject item : items.values())
        {
            if (Instant.parse(str(item, "updated_at")).toEpochMilli() >= since)
            {
                list.add(item);
            }
        }
        JsonObject answer = with(success(), "content", whole && since <= 0 ? "all" : "new");
        answer.addProperty("syncdate", SYNC_DATE.format(Instant.now()));
        answer.add(listName, list);
        return answer;
    }

    /** Keeps new items by identifier; each gets "created", "allready exists" or "invalid". */
    private JsonObject store(Map<String, JsonObject> items, JsonArray posted, String listName, String itemName)
    {
        JsonArray results = new JsonArray();
        for (JsonElement e : posted)
        {
            JsonObject item = e.getAsJsonObject().deepCopy();
            String id = str(item, "identifier");
            JsonObject result = new JsonObject();
            result.addProperty("identifier", id);
            if (id.isEmpty())
            {
                result.addProperty("status", "invalid");
                result.add(itemName, item);
            }
            else if (items.containsKey(id))
            {
                result.addProperty("status", "allready exists");
                result.add(itemName, items.get(id));
            }
            else
            {
                item.addProperty("updated_at", ACTION_DATE.format(Instant.ofEpochMilli(tick())));
                items.put(id, item);
                result.addProperty("status", "created");
                result.add(itemName, item);
            }
            results.add(result);
        }
        return with(success(), listName, results);
    }

    private Track track(String user, String build)
    {
        return mTracks.computeIfAbsent(user + "|" + build, k -> new Track());
    }

    /**
     * A course is in conflict when the server holds actions newer than the client knows of
     * (another device sent them); then nothing is stored for it.
     */
    private JsonObject sendReversible(String user, JsonObject body)
    {
        JsonArray courses = new JsonArray();
        for (JsonElement e : body.getAsJsonArray("syncdates"))
        {
            JsonObject sync = e.getAsJsonObject();
            String build = str(sync, "build_id");
            Track t = track(user, build);
            long known = parseDate(str(sync.getAsJsonObject("serverinfo"), "last_useraction_created"));
            JsonObject course = new JsonObject();
            course.addProperty("build_id", build);
            course.addProperty("course_id", str(sync, "course_id"));
            JsonArray results = new JsonArray();
            if (t.actions.stream().anyMatch(a -> parseDate(str(a, "created_at")) > known))
            {
                course.addProperty("content", "conflict");
            }
            else
            {
                course.addProperty("content", "ok");
                for (JsonElement posted : body.getAsJsonArray("useractions"))
                {
                    JsonObject action = posted.getAsJsonObject().deepCopy();
                    if (!build.equals(str(action, "build_identifier")))
                    {
                        continue;
                    }
                    String id = str(action, "identifier");
                    JsonObject old = t.actions.stream().filter(a -> str(a, "identifier").equals(id)).findFirst().orElse(null);
                    JsonObject result = new JsonObject();
                    result.addProperty("identifier", id);
                    if (id.isEmpty() || str(action, "course_identifier").isEmpty())
                    {
                        result.addProperty("status", "invalid");
                        result.add("useraction", action);
                    }
                    else if (old != null)
                    {
                        result.addProperty("status", "already exists");
                        result.add("useraction", old);
                    }
                    else
                    {
                        long now = tick();
                        action.addProperty("created_at", ACTION_DATE.format(Instant.ofEpochMilli(now)));
                        action.addProperty("updated_at", ACTION_DATE.format(Instant.ofEpochMilli(now)));
                        if (action.get("action_type").getAsInt() == 2)
                        {
                            t.lastReset = now;   // CourseReset
                        }
                        t.actions.add(action);
                        t.lastAction = now;
                        result.addProperty("status", "created");
                        result.add("useraction", action);
                    }
                    results.add(result);
                }
            }
            course.addProperty("last_reset_created", ACTION_DATE.format(Instant.ofEpochMilli(t.lastReset)));
            course.addProperty("last_useraction_created", ACTION_DATE.format(Instant.ofEpochMilli(t.lastAction)));
            course.add("useractions", results);
            courses.add(course);
        }
        return with(success(), "courses", courses);
    }

    /** Actions newer than the client knows of; all of them ("all") after a reset it missed. */
    private JsonObject getReversible(String user, JsonObject body)
    {
        JsonArray courses = new JsonArray();
        for (JsonElement e : body.getAsJsonArray("syncdates"))
        {
            JsonObject sync = e.getAsJsonObject();
            Track t = track(user, str(sync, "build_id"));
            JsonObject info = sync.getAsJsonObject("serverinfo");
            boolean all = t.lastReset > parseDate(str(info, "last_reset_created"));
            long known = all ? Long.MIN_VALUE : parseDate(str(info, "last_useraction_created"));
            JsonArray actions = new JsonArray();
            for (JsonObject a : t.actions)
            {
                if (parseDate(str(a, "created_at")) > known)
                {
                    JsonObject action = a.deepCopy();
                    if (action.get("action_type").getAsInt() == 6)
                    {
                        // CourseFlashCardAnswered: the card state travels in value
                        JsonArray cards = new JsonArray();
                        cards.add(JsonParser.parseString(str(a, "value")));
                        action.add("flashcards", cards);
                    }
                    JsonObject entry = new JsonObject();
                    entry.addProperty("identifier", str(a, "identifier"));
                    entry.addProperty("status", "ok");
                    entry.add("useraction", action);
                    actions.add(entry);
                }
            }
            JsonObject course = new JsonObject();
            course.addProperty("build_id", str(sync, "build_id"));
            course.addProperty("course_id", str(sync, "course_id"));
            course.addProperty("last_reset_created", ACTION_DATE.format(Instant.ofEpochMilli(t.lastReset)));
            course.addProperty("last_useraction_created", ACTION_DATE.format(Instant.ofEpochMilli(t.lastAction)));
            course.addProperty("conflict", false);
            course.addProperty("content", all ? "all" : "new");
            course.add("useractions", actions);
            courses.add(course);
        }
        return with(success(), "courses", courses);
    }

    // MARK: - user messages

    /** The user's copies of the messages sent to the user's groups, made on first sight. */
    private List<JsonObject> userMessages(String user)
    {
        for (JsonObject m : mMessages)
        {
            int id = m.get("id").getAsInt();
            if (recipients(m).stream().anyMatch(g -> inGroup(user, g))
                    && mUserMessages.stream().noneMatch(um -> str(um, "user").equals(user) && um.get("message_id").getAsInt() == id))
            {
                JsonObject um = new JsonObject();
                um.addProperty("id", mUserMessages.size() + 1);
                um.addProperty("user", user);
                um.addProperty("message_id", id);
                um.addProperty("status", 0);
                um.addProperty("deleted", false);
                mUserMessages.add(um);
            }
        }
        List<JsonObject> result = new ArrayList<>();
        mUserMessages.stream().filter(um -> str(um, "user").equals(user)).forEach(result::add);
        return result;
    }

    private JsonObject messageIds(String user)
    {
        JsonArray read = new JsonArray(), unread = new JsonArray(), sticky = new JsonArray(), deleted = new JsonArray();
        for (JsonObject um : userMessages(user))
        {
            int id = um.get("id").getAsInt();
            if (bool(um, "deleted"))
            {
                deleted.add(id);
                continue;
            }
            (um.get("status").getAsInt() == 1 ? read : unread).add(id);
            if (bool(message(um.get("message_id").getAsInt()), "sticky"))
            {
                sticky.add(id);
            }
        }
        JsonObject ids = new JsonObject();
        ids.add("read", read);
        ids.add("unread", unread);
        ids.add("sticky", sticky);
        ids.add("deleted", deleted);
        JsonObject answer = with(success(), "syncdate", SYNC_DATE.format(Instant.now()));
        answer.add("user_message_ids", ids);
        return answer;
    }

    private JsonObject messages(String user, JsonObject body)
    {
        Set<Integer> wanted = new HashSet<>();
        body.getAsJsonArray("user_message_ids").forEach(id -> wanted.add(id.getAsInt()));
        JsonArray list = new JsonArray();
        for (JsonObject um : userMessages(user))
        {
            if (wanted.contains(um.get("id").getAsInt()) && !bool(um, "deleted"))
            {
                JsonObject m = message(um.get("message_id").getAsInt());
                JsonObject o = new JsonObject();
                o.addProperty("id", um.get("id").getAsInt());
                o.addProperty("message_id", m.get("id").getAsInt());
                o.addProperty("status", um.get("status").getAsInt());
                for (String key : new String[]{"sender", "subject", "body", "created_at", "sticky", "customergroup"})
                {
                    o.add(key, m.get(key));
                }
                list.add(o);
            }
        }
        return with(success(), "messages", list);
    }

    private JsonObject messageStatus(String user, JsonObject ids)
    {
        for (JsonObject um : userMessages(user))
        {
            JsonElement id = um.get("id");
            if (ids.has("read") && !ids.get("read").isJsonNull() && ids.getAsJsonArray("read").contains(id))
            {
                um.addProperty("status", 1);
            }
            if (ids.has("deleted") && !ids.get("deleted").isJsonNull() && ids.getAsJsonArray("deleted").contains(id))
            {
                um.addProperty("deleted", true);
            }
        }
        return success();
    }

    /**
     * A message goes to one of the sender's groups, or with group id -1 (the app's "all groups") to
     * every group of the sender; subject and text are required.
     */
    private JsonObject sendMessage(String user, JsonObject body)
    {
        int groupId = body.getAsJsonObject("customergroup").get("id").getAsInt();
        JsonObject group = mGroups.stream().filter(g -> g.get("id").getAsInt() == groupId).findFirst().orElse(null);
        if (groupId != -1 && (group == null || !inGroup(user, groupId)))
        {
            return error("Unknown group");
        }
        if (str(body, "subject").trim().isEmpty() || str(body, "body").trim().isEmpty())
        {
            return error("Subject and text are required");
        }
        JsonObject sender = new JsonObject();
        sender.addProperty("id", new ArrayList<>(mUsers.keySet()).indexOf(user) + 1);
        sender.addProperty("name", str(mUsers.get(user), "firstname") + " " + str(mUsers.get(user), "lastname"));
        JsonObject m = new JsonObject();
        m.addProperty("id", mMessages.stream().mapToInt(x -> x.get("id").getAsInt()).max().orElse(0) + 1);
        m.add("sender", sender);
        m.addProperty("subject", str(body, "subject"));
        m.addProperty("body", str(body, "body"));
        m.addProperty("created_at", SYNC_DATE.format(Instant.now()));
        m.addProperty("sticky", false);
        if (group != null)
        {
            m.add("customergroup", nameId(group));
        }
        else
        {
            m.add("groups", mUsers.get(user).getAsJsonArray("groups").deepCopy());
        }
        mMessages.add(m);
        return success();
    }

    private JsonObject message(int id)
    {
        return mMessages.stream().filter(m -> m.get("id").getAsInt() == id).findFirst().orElse(null);
    }

    /** The groups a message was sent to: its customer group, or all groups of its sender. */
    private static List<Integer> recipients(JsonObject m)
    {
        List<Integer> groups = new ArrayList<>();
        if (m.has("groups"))
        {
            m.getAsJsonArray("groups").forEach(g -> groups.add(g.getAsInt()));
        }
        else
        {
            groups.add(m.getAsJsonObject("customergroup").get("id").getAsInt());
        }
        return groups;
    }

    private boolean inGroup(String user, int groupId)
    {
        JsonObject u = mUsers.get(user);
        return u.has("groups") && u.getAsJsonArray("groups").contains(JsonParser.parseString(String.valueOf(groupId)));
    }

    private static JsonObject nameId(JsonObject group)
    {
        JsonObject o = new JsonObject();
        o.addProperty("id", group.get("id").getAsInt());
        o.addProperty("name", str(group, "name"));
        return o;
    }

    // MARK: - helpers

    private synchronized long tick()
    {
        mClock = Math.max(System.currentTimeMillis(), mClock + 1);
        return mClock;
    }

    private static long parseDate(String iso)
    {
        return iso.isEmpty() ? NEVER : Instant.parse(iso).toEpochMilli();
    }

    private JsonElement read(String name) throws IOException
    {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(mData, name).toPath()), StandardCharsets.UTF_8));
    }

    private List<JsonObject> list(String name) throws IOException
    {
        List<JsonObject> result = new ArrayList<>();
        read(name).getAsJsonArray().forEach(e -> result.add(e.getAsJsonObject()));
        return result;
    }

    private static String random()
    {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b)
        {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    private static Map<String, String> form(String raw)
    {
        Map<String, String> result = new HashMap<>();
        if (raw != null && !raw.isEmpty())
        {
            for (String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static String str(JsonObject o, String key)
    {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static boolean bool(JsonObject o, String key)
    {
        return o != null && o.has(key) && o.get(key).getAsBoolean();
    }

    private static JsonObject with(JsonObject o, String key, Object value)
    {
        if (value instanceof JsonElement)
        {
            o.add(key, (JsonElement) value);
        }
        else
        {
            o.addProperty(key, (String) value);
        }
        return o;
    }

    private static JsonObject success()
    {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        return o;
    }

    private static JsonObject error(String message)
    {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("message", message);
        return o;
    }

    private static void reply(HttpExchange ex, int code, JsonObject answer) throws IOException
    {
        send(ex, code, "application/json; charset=utf-8", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(data);
        }
    }
}
