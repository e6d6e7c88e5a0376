/*
 * Static helpers shared across the app: reading JSON and strings, converting units and measuring
 * text, loading and scaling bitmaps, parsing the brace-and-number strings of course plists,
 * extracting zips and handling files, hashing, launching email, PDF and web intents, and AES
 * encryption in the nested AESCryptor. The class holds no mutable state, only constants, so any
 * method can be called from any thread in any order. Unit conversions read only the system
 * metrics, while the file, bitmap and intent helpers need App's context or resources, or Globals'
 * current course document, to be available already.
 */
package it.dratetra.iacademy.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import it.dratetra.iacademy.BuildConfig;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseFileClasses.FeedbackEmail;
import it.dratetra.iacademy.lib.CourseViews.CourseUnitSectionFragment;
import it.dratetra.iacademy.util.BitmapFactoryUtils;
import it.dratetra.iacademy.util.ConnectivityUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public final class Utilities
{
    private static final String TAG = "Utilities";
    /**
     * Matches integers and decimals with an optional minus sign. parseNumbers takes each match in
     * turn, so separators and braces of any kind are skipped.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    /**
     * Private so the class only serves as a holder of static methods.
     */
    private Utilities()
    {
    }

    // Strings / JSON

    public static boolean isNotNullNotEmptyNotWhiteSpace(String s)
    {
        return StringUtils.isNotBlank(s);
    }

    /**
     * A missing key or a JSON null gives "".
     */
    public static String StringFromJsonObject(JSONObject o, String key)
    {
        // isNull is also true for a missing key, so optString is reached only for a present,
        // non-null value; a number or boolean there comes back as its text.
        return o.isNull(key) ? "" : o.optString(key);
    }

    public static int IntegerFromJsonObject(JSONObject o, String key)
    {
        // optInt also coerces numeric strings ("5" gives 5) and truncates decimals; a missing or
        // unconvertible value gives 0.
        return o.optInt(key, 0);
    }

    public static boolean BoolFromJsonObject(JSONObject o, String key, boolean def)
    {
        // optBoolean also accepts the strings "true" and "false" in any case; anything else gives
        // def.
        return o.optBoolean(key, def);
    }

    /**
     * Each run of line breaks becomes one space; null stays null.
     */
    public static String RemoveLineBreak(String s)
    {
        return s == null ? null : s.replaceAll("[\\r\\n]+", " ");
    }

    /**
     * Plain text of an HTML fragment (tags dropped, entities decoded); null gives "".
     */
    public static String StrippingHTML(String html)
    {
        return html == null ? "" : Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
    }

    public static void SortStringArray(List<String> list)
    {
        // Sorts the list in place in the default locale's collation order, so accents and case
        // follow language rules rather than char codes.
        Collections.sort(list, Collator.getInstance());
    }

    public static String getAsciiString(byte[] b)
    {
        // Bytes outside the ASCII range decode to the replacement character.
        return new String(b, StandardCharsets.US_ASCII);
    }

    // Display / units / text measuring. Unit conversions use the system metrics, so they work
    // before the App context exists (Globals' static init).

    private static DisplayMetrics systemMetrics()
    {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int dpToPx(int dp)
    {
        // Rounded, not truncated: 16 dp at density 2.625 is 42 px.
        return Math.round(dp * systemMetrics().density);
    }

    public static int mmToPx(float mm)
    {
        // The cast truncates the fraction of a pixel.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm, systemMetrics());
    }

    public static int getPxFromMM(double mm)
    {
        return mmToPx((float) mm);
    }

    public static double pxToMM(int px)
    {
        // Divides by the pixels in one millimetre, so this is the inverse of mmToPx apart from its
        // truncation.
        return px / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, systemMetrics());
    }

    /**
     * The design size times the scale, but never less than minMM millimetres.
     */
    public static float getPxWithMinSize(float designPx, float scale, double minMM)
    {
        return Math.max(designPx * scale, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, (float) minMM, systemMetrics()));
    }

    /**
     * Size in sp for TextView.setTextSize(float), so the text is designSize * scale px high.
     */
    public static float getFontSize(int designSize, float scale)
    {
        // Example: designSize 20 and scale 1.5 give 30 px; at scaledDensity 3 that is 10 sp.
        // scaledDensity includes the user's font scale, so the px height stays fixed whatever the
        // font setting.
        return designSize * scale / systemMetrics().scaledDensity;
    }

    /**
     * Largest px size up to maxSizePx at which the text fits on one line of widthPx.
     */
    public static float GetFontSizeForScreenWidth(String text, int widthPx, float maxSizePx)
    {
        // Measured once at the maximum size; text width grows linearly with size, so 500 px wide
        // at 40 px for a 400 px line gives 40 * 400 / 500 = 32 px.
        float width = getTextWidth(text, maxSizePx, null);
        return width <= widthPx ? maxSizePx : maxSizePx * widthPx / width;
    }

    private static StaticLayout getTextLayout(String text, int widthPx, float textSizePx, Typeface tf)
    {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSizePx);
        paint.setTypeface(tf);
        // StaticLayout wraps at widthPx like a TextView would; a null typeface means the default
        // one.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, widthPx).build();
    }

    public static int getTextHeight(String text, int widthPx, float textSizePx, Typeface tf, int lineHeight)
    {
        // lineHeight is supplied by the caller, not measured: 3 wrapped lines of 20 px give 60.
        return getTextLayout(text, widthPx, textSizePx, tf).getLineCount() * lineHeight;
    }

    public static int getTextLineCount(String text, int maxWidthPx, float textSizePx, Typeface tf)
    {
        return getTextLayout(text, maxWidthPx, textSizePx, tf).getLineCount();
    }

    public static float getTextWidth(String text, float textSizePx, Typeface tf)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSizePx);
        paint.setTypeface(tf);
        return paint.measureText(text);
    }

    public static int getDisplayWidth(Context c)
    {
        return c.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context c)
    {
        return c.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getDisplayWidthDpi(Context c)
    {
        // Width in dp, truncated: 1080 px at density 2.625 gives 411.
        return (int) (getDisplayWidth(c) / c.getResources().getDisplayMetrics().density);
    }

    public static int getDisplayHeightDpi(Context c)
    {
        return (int) (getDisplayHeight(c) / c.getResources().getDisplayMetrics().density);
    }

    public static float getDisplayScale(Context c)
    {
        // The context is not used; the scale comes from App.
        return App.GetScreenScale();
    }

    /**
     * Left of the view in window coordinates (its left summed up the parent chain).
     */
    public static int getRelativeLeft(View v)
    {
        // Stops when the parent is no longer a View, which is the top of the hierarchy. Only
        // getLeft is summed, so scroll offsets and translations are not counted.
        if (!(v.getParent() instanceof View))
            return v.getLeft();
        return v.getLeft() + getRelativeLeft((View) v.getParent());
    }

    public static int getRelativeTop(View v)
    {
        if (!(v.getParent() instanceof View))
            return v.getTop();
        return v.getTop() + getRelativeTop((View) v.getParent());
    }

    public static int generateViewId()
    {
        // Gives an id that does not collide with the ids generated for resources, for views built
        // in code.
        return View.generateViewId();
    }

    public static void SetAlphaToImageView(ImageView iv, int alpha)
    {
        // alpha runs from 0 (transparent) to 255 (opaque).
        iv.setImageAlpha(alpha);
    }

    // Bitmaps / resources

    /**
     * areaId names the screen area asking for the image; it does not change the result.
     */
    public static Bitmap getBitmapFromRessource(int resId, String areaId)
    {
        // Null when the resource cannot be decoded as an image.
        return BitmapFactory.decodeResource(App.getAppResources(), resId);
    }

    public static Bitmap getScaledRessourceBitmap(int resId, int size, double scale)
    {
        return getScaledRessourceBitmap(resId, size, scale, null, true);
    }

    public static Bitmap getScaledRessourceBitmap(int resId, int size, double scale, String areaId)
    {
        return getScaledRessourceBitmap(resId, size, scale, areaId, true);
    }

    /**
     * The resource image size * scale px wide, height by its aspect ratio; filter smooths the
     * scaling.
     */
    public static Bitmap getScaledRessourceBitmap(int resId, int size, double scale, String areaId, boolean filter)
    {
        Bitmap bitmap = getBitmapFromRessource(resId, areaId);
        int width = (int) (size * scale);
        // Multiplying before dividing keeps integer precision: size 40, scale 1.5 gives width 60;
        // a 200 x 100 image then gives 60 * 100 / 200 = 30.
        int height = width * bitmap.getHeight() / bitmap.getWidth();
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    /**
     * Decodes the file subsampled to about reqWidth x reqHeight; null if it cannot be decoded.
     */
    public static Bitmap decodeFile(File f, int reqWidth, int reqHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the image dimensions into options; the sample size is then worked
        // out from them and the second pass decodes the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactoryUtils.decodeFile(f.getAbsolutePath(), options);
        options.inSampleSize = CourseUnitSectionFragment.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactoryUtils.decodeFile(f.getAbsolutePath(), options);
    }

    /**
     * The app ships no file-type icons, so there is never one: 0 keeps the default image.
     */
    public static int getIconFromFileName(String fileName)
    {
        return 0;
    }

    // Course plist values

    private static List<Integer> parseNumbers(String s)
    {
        List<Integer> result = new ArrayList<Integer>();
        if (s != null)
        {
            Matcher m = NUMBER.matcher(s);
            while (m.find())
                result.add(Math.round(Float.parseFloat(m.group())));
        }
        return result;
    }

    /**
     * "#RRGGBB" or "#AARRGGBB"; no value gives black.
     */
    public static int parseColorString(String s)
    {
        if (!isNotNullNotEmptyNotWhiteSpace(s))
            return Color.BLACK;
        // Color.parseColor throws IllegalArgumentException for text it does not recognise; it also
        // accepts a few colour names.
        return Color.parseColor(s.trim());
    }

    /**
     * "{x, y}"; a missing coordinate takes defaultValue.
     */
    public static Point parsePointString(String s, int defaultValue)
    {
        List<Integer> n = parseNumbers(s);
        // Example: "{5}" gives (5, defaultValue); more than two numbers are ignored.
        return new Point(n.size() > 0 ? n.get(0) : defaultValue, n.size() > 1 ? n.get(1) : defaultValue);
    }

    /**
     * "{{x, y}, {w, h}}"; no value gives an empty Rect.
     */
    public static Rect parseRectString(String s)
    {
        List<Integer> n = parseNumbers(s);
        if (n.size() < 4)
            return new Rect();
        // The width and height are added to the origin: "{{10, 20}, {30, 40}}" gives Rect(10, 20,
        // 40, 60).
        return new Rect(n.get(0), n.get(1), n.get(0) + n.get(2), n.get(1) + n.get(3));
    }

    // Files

    public static boolean DecompressApache(String zipFile, String location)
    {
        try
        {
            // The FileInputStream opened here is closed by the overload, which wraps it in a
            // try-with-resources ZipInputStream.
            return DecompressApache(new FileInputStream(zipFile), location);
        }
        catch (IOException e)
        {
            Log.e(TAG, "DecompressApache", e);
            return false;
        }
    }

    /**
     * Unzips the stream into location and closes it. False when nothing was extracted, on an
     * error, or when an entry would land outside location.
     */
    public static boolean DecompressApache(InputStream in, String location)
    {
        boolean extracted = false;
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in)))
        {
            // Canonical form resolves "..", links and relative parts, so the prefix test compares
            // real locations.
            File root = new File(location).getCanonicalFile();
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null)
            {
                File target = new File(root, entry.getName());
                if (!target.getCanonicalPath().startsWith(root.getPath() + File.separator))
                    return false;
                if (entry.isDirectory())
                {
                    target.mkdirs();
                }
                else
                {
                    // Parents are created for each file because a zip need not list its directory
                    // entries before the files in them.
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target))
                    {
                        // Copies only the current entry; the ZipInputStream reports end of stream
                        // at the entry boundary.
                        IOUtils.copy(zin, out);
                    }
                    extracted = true;
                }
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "DecompressApache", e);
            return false;
        }
        return extracted;
    }

    public static void DeleteRecursive(File f)
    {
        // Deletes a file or a whole directory tree, ignoring any failure, and does nothing when f
        // does not exist.
        FileUtils.deleteQuietly(f);
    }

    public static void CheckDirectory(String path)
    {
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();
    }

    /**
     * Copies a file inside the app's files directory.
     */
    public static void CopyFileInternal(String srcName, String dstName)
    {
        File dir = App.getContext().getFilesDir();
        try
        {
            FileUtils.copyFile(new File(dir, srcName), new File(dir, dstName));
        }
        catch (IOException e)
        {
            // A failed copy is only logged, so the caller cannot tell it happened.
            Log.e(TAG, "CopyFileInternal", e);
        }
    }

    public static void setSubDirectoriesReadable(File dir)
    {
        // false as the second argument grants the permission to all users, not only the owner;
        // directories need execute permission to be entered.
        dir.setReadable(true, false);
        dir.setExecutable(true, false);
        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a directory or cannot be read.
        if (files == null)
            return;
        for (File f : files)
        {
            if (f.isDirectory())
                setSubDirectoriesReadable(f);
            else
                f.setReadable(true, false);
        }
    }

    /**
     * Free bytes on the internal storage.
     */
    public static long FreeInternalMemory()
    {
        // Usable space counts only what this app may write, which can be less than the free space.
        return App.getContext().getFilesDir().getUsableSpace();
    }

    /**
     * The raw 20-byte SHA-1 of the file's content, read through buf.
     */
    public static byte[] getSHA1FromFileContent(File f, byte[] buf) throws Exception
    {
        // The caller owns buf and may reuse it across calls; its length sets the size of each
        // read.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        try (InputStream in = new FileInputStream(f))
        {
            int n;
            while ((n = in.read(buf)) != -1)
                md.update(buf, 0, n);
        }
        return md.digest();
    }

    // Network / intents

    /**
     * checkMobile: whether a mobile connection counts as well as wifi or ethernet.
     */
    public static boolean isNetworkReachable(Context c, boolean checkMobile)
    {
        // The context is not used.
        return ConnectivityUtils.isOnline(checkMobile);
    }

    /**
     * Offers the current course's feedback email to an email app.
     */
    public static void SendFeedbackEmail(Activity a)
    {
        // Needs a current course document in Globals.
        FeedbackEmail email = Globals.getCurrentCourseDocument().getCourseData().getFeedbackEmail();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email.getToRecipients()});
        intent.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
        if (email.getIsHtml())
        {
            // With an HTML body, the extra text is the styled text parsed from it rather than the
            // raw markup.
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(email.getMessageBody(), Html.FROM_HTML_MODE_LEGACY));
            intent.setType("text/html");
        }
        else
        {
            intent.putExtra(Intent.EXTRA_TEXT, email.getMessageBody());
            intent.setType("text/plain");
        }
        // The chooser shows its title from the app's strings and lets the user pick an email app
        // each time.
        a.startActivity(Intent.createChooser(intent, a.getResources().getString(R.string.dialog_choose_email_client)));
    }

    /**
     * Opens the PDF in a viewer app. Course folders lie outside the FileProvider paths, so a copy
     * in the cache folder (Globals.getCacheFileDirectory) is handed over.
     */
    public static void ShowPDF(Activity a, String absPath)
    {
        File src = new File(absPath);
        File copy = new File(Globals.getCacheFileDirectory(a), src.getName());
        try
        {
            // An existing file of the same name in the cache folder is overwritten; if the copy
            // fails, nothing is opened.
            FileUtils.copyFile(src, copy);
        }
        catch (IOException e)
        {
            Log.e(TAG, "ShowPDF", e);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(a, BuildConfig.FILE_AUTHORITY, copy), "application/pdf");
        // Grants the viewer read access to the content URI for this intent only.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try
        {
            a.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Log.e(TAG, "ShowPDF: no PDF viewer", e);
        }
    }

    public static void ShowWebSide(Activity a, String url)
    {
        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Encrypts and decrypts strings and byte arrays with AES in CBC mode, deriving the key from a
     * passphrase or taking it as given.
     */
    public static class AESCryptor
    {
        // Fixed contract (the server stand-in uses it too): encrypt/decrypt = AES/CBC/PKCS5Padding, key SHA-256(UTF-8 key),
        // Base64(random 16-byte IV + ciphertext), NO_WRAP out / DEFAULT in; decryptP7 = same cipher, given 32-byte key, zero IV.
        private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

        private static SecretKeySpec keyFromString(String key) throws Exception
        {
            // SHA-256 always yields 32 bytes, so any passphrase becomes an AES-256 key.
            return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
        }

        public static String encrypt(String key, String plain) throws Exception
        {
            byte[] iv = new byte[16];
            // A fresh random IV per call, so encrypting the same text twice gives different
            // outputs; it is prepended so decrypt can recover it.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keyFromString(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        }

        public static String decrypt(String key, String cipherText) throws Exception
        {
            // The decoded data must be at least 16 bytes: the first 16 are the IV and the rest is
            // the ciphertext.
            byte[] data = Base64.decode(cipherText, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keyFromString(key), new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        }

        public static byte[] decryptP7(byte[] key, byte[] data) throws Exception
        {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The key must have a length AES accepts (16, 24 or 32 bytes), otherwise init throws.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        }
    }
}
