package it.dratetra.iacademy.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import it.dratetra.iacademy.BuildConfig;
import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Globals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes logcat to a file and sends it encrypted per email.
 */
public class ExceptionExport {

    public static final String TAG = "ExceptionExport";
    public static final int PERMISSIONS_REQUEST = 102;


    /**
     * safe logcat to file
     *
     * @param clearold clear old file or not
     * @return the log-file as File object
     */
    private static File getProtocolFile(boolean clearold) {
        File path = ExceptionExport.getEncryptedProtocolFile(false).getParentFile();
        if (!path.exists()) {
            path.mkdir();
        }
        File file = new File(path, "logcat_clear.txt");
        if (file.exists() && clearold) {
            file.delete();
        }
        return file;
    }

    /**
     * Send logfile as email and attach it
     *
     * @param context used for the toasts and to start the chooser
     */
    public static void SendLogcatMail(Context context) {
        File file = getProtocolFile(true);
        try {

            Runtime.getRuntime().exec("logcat -d -f " + file.getAbsolutePath());

        } catch (Exception e) {
            Log.e(TAG, "logcat -f", e);
        }
        // wait up to about three seconds for logcat to create the file
        int count = 0;
        while (!file.exists() && count < 30) {
            try {
                Thread.sleep(100);
                count++;
            } catch (Exception e) {
            }
        }

        if (!file.exists()) {
            Toast.makeText(context,
                    "Die Protokoldatei konnte nicht erstellt werden!",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            encrypt("LOG_ENCRYPTION_KEY_PLACEHOLDER");
            file.delete();
        } catch (Exception e) {
            Log.e(TAG, "on Encryption", e);
            Toast.makeText(context,
                    "Fehler bei der Verschlüsselung: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("vnd.android.cursor.dir/email");
        i.putExtra(Intent.EXTRA_EMAIL,
                new String[]{"support@example.com"});

        ExceptionExport.getEncryptedProtocolFile(false).getAbsolutePath();
        i.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(context, BuildConfig.FILE_AUTHORITY,
                        ExceptionExport.getEncryptedProtocolFile(false)));
        i.putExtra(Intent.EXTRA_SUBJECT,
                App.getContext().getString(R.string.button_send_email_subject,
                        Build.VERSION.SDK_INT));
        context.startActivity(Intent.createChooser(i,
                App.getContext().getString(R.string.button_send_protocol)));
    }

    /**
     * Encrypts the protocol file with AES and writes it Base64 encoded to the cache log file.
     *
     * @param key the key, of which the first 16 bytes are used as key and IV
     * @throws Exception on any file or encryption error
     */
    static void encrypt(String key) throws Exception {
        FileInputStream in = new FileInputStream(ExceptionExport.getProtocolFile(false));
        FileOutputStream out = new FileOutputStream(ExceptionExport.getEncryptedProtocolFile(true).getAbsolutePath());
        OutputStream out64 = new Base64OutputStream(out, Base64.DEFAULT);

        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] keyBytes = new byte[16];
        byte[] b = key.getBytes("UTF-8");
        int len = b.length;
        if (len > keyBytes.length) len = keyBytes.length;
        System.arraycopy(b, 0, keyBytes, 0, len);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(keyBytes);
        c.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        CipherOutputStream cout = new CipherOutputStream(out64, c);
        int buffer_size = 8;
        byte[] buffer = new byte[buffer_size];
        int readCount = 0;
        while ((readCount = in.read(buffer)) != -1) {
            cout.write(buffer, 0, readCount);
        }
        cout.flush();
        cout.close();
        in.close();
    }

    /**
     * Log file in the cache directory which receives the encrypted protocol
     *
     * @param clearOld true to delete an existing file
     * @return File
     */
    public static File getEncryptedProtocolFile(boolean clearOld) {
        File path = new File(Globals.getCacheFileDirectory(App.getContext()), "logfiles");
        if (!path.exists()) {
            path.mkdir();
        }
        File file = new File(path, "logcat.txt");
        if (file.exists() && clearOld) {
            file.delete();
        }
        return file;
    }

    private static boolean testRightAccess(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);

        } else {
            return true;
        }
        return false;
    }

    public static void executeExport(Activity activity) {
        if (ExceptionExport.testRightAccess(activity))
            SendLogcatMail(activity);
    }

}
