/*
 * Copies the asset folder "Files" into a "Files" directory in the app's internal files directory,
 * and only if that directory does not exist yet. manageAssetFolderToSDcard starts the copy and
 * makes the subdirectories readable. copyDirorfileFromAssetManager walks the asset tree
 * recursively and uses AssetManager.list to decide whether an entry is a folder or a file.
 * copyAssetFile streams each single file. When an IOException occurs, the partly copied directory
 * is deleted, so the next call starts over. The slash helpers join asset and output paths, and
 * getRessourceName turns a file name into a lowercase identifier.
 */
package it.dratetra.iacademy.util;

import android.content.res.AssetManager;

import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetCopier {

    /**
     * Dynamic creates a unique name to the file in the ressources.
     *
     * @param fileName assets file
     * @return ressources name
     */
    public static String getRessourceName(String fileName) {
        // Example: "Intro Video-1.mp4" becomes "Intro Video-1", then "Intro Video_1", then
        // "Intro_Video_1", then "intro_video_1". The ".mp4" match is case-sensitive and happens
        // before lowercasing, so "A.MP4" ends as "a.mp4".
        String name = fileName.replace(".mp4", "");
        name = name.replace("-", "_");
        name = name.replace(" ", "_");
        name = name.toLowerCase();
        return name;
    }

    public static void manageAssetFolderToSDcard() {
        File dir = new File(App.getContext().getFilesDir(), "Files");
        try {
            final String OUTPUT_DIR = dir.getAbsolutePath();
            // The directory's existence alone decides whether anything is copied. The catch below
            // therefore removes a partial copy, because otherwise it would be skipped for good.
            if (!dir.exists()) {

                copyDirorfileFromAssetManager("Files", OUTPUT_DIR);
                Utilities.setSubDirectoriesReadable(dir);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            Utilities.DeleteRecursive(dir);
        }
    }

    /**
     * Params are relative to the assets folder.
     *
     * @param ARootDir  = Root dir in /Files-Folder
     * @param AOutDir   = Output in the Intern Memory
     * @return output directory
     * @throws IOException -> if File handling error
     */
    public static String copyDirorfileFromAssetManager(String ARootDir, String AOutDir) throws IOException {
        createDir(new File(AOutDir));
        AssetManager assetManager = App.getContext().getAssets();
        String[] files = assetManager.list(ARootDir);
        // Each child is joined to both the asset path and the output path, so the output tree
        // mirrors the asset tree.
        for (int i = 0; i < files.length; i++) {
            String sAssetPath = addTrailingSlash(ARootDir) + files[i];
            String sOutPath = addTrailingSlash(AOutDir) + files[i];
            // An entry whose listing is empty is treated as a file. An empty asset folder lists as
            // empty too, so it also takes this branch.
            if (assetManager.list(sAssetPath).length == 0)
                copyAssetFile(sAssetPath, sOutPath);
            else copyDirorfileFromAssetManager(sAssetPath, sOutPath);
        }
        return AOutDir;
    }

    public static void copyAssetFile(String assetFilename, String outPath) throws IOException {
        AssetManager assetManager = App.getContext().getAssets();
        InputStream in = assetManager.open(assetFilename);
        OutputStream out = new FileOutputStream(outPath);
        // Copies in chunks of 1024 bytes until read returns -1. The streams are closed only when
        // the copy finishes without an exception.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        in.close();
        out.close();
    }

    public static String addTrailingSlash(String path) {
        // Reads the last character, so an empty path throws StringIndexOutOfBoundsException.
        if (path.charAt(path.length() - 1) != '/') path += "/";
        return path;
    }

    public static String addLeadingSlash(String path) {
        if (path.charAt(0) != '/') path = "/" + path;
        return path;
    }

    /**
     * Throws if a plain file already has this name, or if the directory still does not exist after
     * mkdirs. The result of mkdirs is ignored, and the isDirectory check decides instead.
     */
    public static void createDir(File dir) throws IOException {
        if (dir.exists()) {
            if (!dir.isDirectory()) throw new IOException("Can't create directory, a file is in the way");
        } else {
            dir.mkdirs();
            if (!dir.isDirectory()) throw new IOException("Unable to create directory");
        }
    }

}
