// Stand-in for the app's store server: builds the course packages it hands out, zipped and signed
// the way the app's CourseCollection.checkSignature reads Signature.plist.
package it.dratetra.iacademy.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CoursePackage
{
    private static final Pattern COURSE_ID = Pattern.compile("<key>courseid</key>\\s*<string>([^<]+)</string>");

    private CoursePackage()
    {
    }

    /** Writes the signed package of a course folder to a file: CoursePackage FOLDER FILE. */
    public static void main(String[] args) throws Exception
    {
        Files.write(new File(args[1]).toPath(), pack(new File(args[0])));
    }

    /**
     * Zips a course folder (its root becomes the zip root) with a new Signature.plist over every
     * other file. Signing: pid = license.courseid in .NET Guid byte order; count = number of
     * signed files + 1 as little-endian long; the package key (16 random bytes) is sealed with
     * count[3] | pid[4..14] | count[0..3] | pid[0..15]; each file's SHA-1 is sealed with
     * pid[0..9] | package key | pid[10..15]. Sealing = AES/CBC/PKCS5 with a zero IV over the
     * ASCII Base64 text of the value, then Base64.
     */
    public static byte[] pack(File courseDir) throws Exception
    {
        List<String> files = new ArrayList<>();
        collect(courseDir, "", files);
        files.remove("Signature.plist");
        Collections.sort(files);
        String plistText = new String(Files.readAllBytes(new File(courseDir, "CourseData.plist").toPath()), StandardCharsets.UTF_8);
        Matcher m = COURSE_ID.matcher(plistText);
        if (!m.find())
        {
            throw new IllegalArgumentException("no license courseid in " + courseDir);
        }
        byte[] pid = uuidToBytes(UUID.fromString(m.group(1).trim()));
        byte[] count = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(files.size() + 1).array();
        byte[] signKey = new byte[32];
        System.arraycopy(count, 3, signKey, 0, 1);
        System.arraycopy(pid, 4, signKey, 1, 11);
        System.arraycopy(count, 0, signKey, 12, 4);
        System.arraycopy(pid, 0, signKey, 16, 16);
        byte[] packageKey = new byte[16];
        new SecureRandom().nextBytes(packageKey);
        byte[] fileKey = new byte[32];
        System.arraycopy(pid, 0, fileKey, 0, 10);
        System.arraycopy(packageKey, 0, fileKey, 10, 16);
        System.arraycopy(pid, 10, fileKey, 26, 6);

        StringBuilder sig = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>\n");
        sig.append("<key>fileinfo</key><dict><key>signature</key><string>").append(seal(signKey, packageKey)).append("</string></dict>\n");
        sig.append("<key>files</key><dict>\n");
        for (String name : files)
        {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(new File(courseDir, name).toPath()));
            sig.append("<key>").append(escape(name)).append("</key><string>").append(seal(fileKey, sha1)).append("</string>\n");
        }
        sig.append("</dict>\n</dict></plist>\n");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out))
        {
            zip.putNextEntry(new ZipEntry("Signature.plist"));
            zip.write(sig.toString().getBytes(StandardCharsets.UTF_8));
            for (String name : files)
            {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(Files.readAllBytes(new File(courseDir, name).toPath()));
            }
        }
        return out.toByteArray();
    }

    private static void collect(File dir, String prefix, List<String> files)
    {
        File[] children = dir.listFiles();
        if (children == null)
        {
            return;
        }
        for (File child : children)
        {
            if (child.isDirectory())
            {
                collect(child, prefix + child.getName() + "/", files);
            }
            else
            {
                files.add(prefix + child.getName());
            }
        }
    }

    private static String seal(byte[] key, byte[] value) throws Exception
    {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        byte[] text = Base64.getEncoder().encodeToString(value).getBytes(StandardCharsets.US_ASCII);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text));
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * .NET Guid byte order: the first three groups little-endian, the last eight bytes as they are.
     */
    static byte[] uuidToBytes(UUID uuid)
    {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        byte[] b = new byte[16];
        for (int i = 0; i < 4; i++)
        {
            b[3 - i] = (byte) (most >>> ((7 - i) * 8));
        }
        b[5] = (byte) (most >>> 24);
        b[4] = (byte) (most >>> 16);
        b[7] = (byte) (most >>> 8);
        b[6] = (byte) most;
        for (int i = 0; i < 8; i++)
        {
            b[8 + i] = (byte) (least >>> ((7 - i) * 8));
        }
        return b;
    }
}
