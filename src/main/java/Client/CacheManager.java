/*
 * Keeps a local cache folder in the user's home in step with the update server.
 * checkAndUpdateCache asks isCacheOutdated, which compares the server's cache_version.txt text
 * with the locally saved copy, and runs downloadAndExtractCache only on a mismatch. That method
 * downloads cache.zip into the cache folder while reporting percent progress to the UI, unpacks it
 * in place, deletes the zip and then stores the server's version string. Because the version is
 * stored last, the local version file changes only after extraction finished without an
 * IOException.
 */
package Client;

import GUI.UI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CacheManager {
    /**
     * Every cache file, the temporary zip and the saved version text live under this folder in the
     * user's home.
     */
    private static final String CACHE_DIR = System.getProperty("user.home") + "/.nostalgiacache/";
    private static final String CACHE_VERSION_FILE = CACHE_DIR + "cache_version.txt";
    private static final String CACHE_ZIP_URL = Config.UPDATES_URL + "/cache.zip";
    private static final String CACHE_VERSION_URL = Config.UPDATES_URL + "/cache_version.txt";

    /**
     * Any IOException, for example an unreachable server, yields true, so the cache is downloaded
     * again rather than skipped.
     */
    public static boolean isCacheOutdated() {
        try {
            String latestVersion = getLatestCacheVersion();
            String currentVersion = getCurrentCacheVersion();
            // Plain string equality, so "1.2" against "1.2.0" counts as outdated; a missing local
            // file reads as "0.0.0" and differs unless the server also reports "0.0.0".
            return !latestVersion.equals(currentVersion);
        } catch (IOException e) {
            e.printStackTrace();
            return true; // Default to outdated if something goes wrong
        }
    }
    /**
     * Errors are printed and swallowed, so callers get no failure signal; since the version file
     * is written last, a failed run keeps the old version and the next check reports outdated
     * again.
     */
    public static void downloadAndExtractCache(UI ui) { 
        try {
            ui.updateStatus("Downloading cache...", 0);
            System.out.println("Downloading cache...");

            File cacheDir = new File(CACHE_DIR);
            if (!cacheDir.exists()) {
                // mkdirs creates the whole folder chain so the zip can be written on a first run.
                cacheDir.mkdirs();
            }

            File zipFile = new File(CACHE_DIR + "cache.zip");

            downloadFile(CACHE_ZIP_URL, zipFile, ui);

            ui.updateStatus("Extracting cache...");
            System.out.println("Extracting cache...");
            unzipFile(zipFile, CACHE_DIR);

            zipFile.delete();

            // The version is fetched from the server again here instead of reusing the one
            // compared earlier.
            String latestVersion = getLatestCacheVersion();
            saveCurrentCacheVersion(latestVersion);

            System.out.println("Cache update complete.");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private static String getLatestCacheVersion() throws IOException {
        return readFromURL(CACHE_VERSION_URL);
    }

    /**
     * Trimmed so a trailing newline in the saved file doesn't break the equality test.
     */
    private static String getCurrentCacheVersion() {
        try {
            return new String(Files.readAllBytes(Paths.get(CACHE_VERSION_FILE))).trim();
        } catch (IOException e) {
            return "0.0.0"; // Default to oldest version if file doesn't exist
        }
    }

    private static void saveCurrentCacheVersion(String version) throws IOException {
        Files.write(Paths.get(CACHE_VERSION_FILE), version.getBytes());
    }

    private static void downloadFile(String urlStr, File destination, UI ui) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");

        // getContentLength returns -1 when the server sends no length; percent then stays at 0 for
        // the whole download.
        int fileSize = connection.getContentLength();
        int totalBytesRead = 0;

        try (InputStream in = connection.getInputStream();
             FileOutputStream out = new FileOutputStream(destination)) {

            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);

                totalBytesRead += bytesRead;
                // Example: 2048 of 8192 bytes gives 25, and the same value also sets the width of
                // the UI's progress bar.
                int percent = fileSize > 0 ? (int) (((double) totalBytesRead / fileSize) * 100) : 0;
                ui.updateStatus("Downloading cache... " + percent + "%", percent);
            }
        }
    }
    private static void unzipFile(File zipFile, String outputFolder) throws IOException {
        // The trailing separator makes the prefix test match only paths inside the folder, not a
        // sibling folder whose name merely begins with the same text.
        String outputRoot = new File(outputFolder).getCanonicalPath() + File.separator;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File newFile = new File(outputFolder, entry.getName());
                // Skip entries that would be written outside the output folder
                if (!newFile.getCanonicalPath().startsWith(outputRoot)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    // Parent folders are created per file because an archive may list files
                    // without separate directory entries.
                    new File(newFile.getParent()).mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        byte[] buffer = new byte[4096];
                        int len;
                        // zis.read returns -1 at the end of the current entry, not of the whole
                        // archive.
                        while ((len = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
            }
        }
    }

    private static String readFromURL(String urlStr) throws IOException {
        StringBuilder result = new StringBuilder();
        // Lines are joined with no separator, so a response with lines "1" and "2" becomes "12".
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(urlStr).openStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
        }
        return result.toString().trim(); // Ensure no whitespace issues
    }
	/**
	 * Entry point for the UI's background worker; each status message goes both to the UI and to
	 * standard output.
	 */
	public static void checkAndUpdateCache(UI ui) {
		if (isCacheOutdated()) {
		    ui.updateStatus("Cache is outdated. Downloading new cache...");
		    System.out.println("Cache is outdated. Downloading new cache...");
		    downloadAndExtractCache(ui);
		} else {
		    ui.updateStatus("Cache is up to date.");
		    System.out.println("Cache is up to date.");
		}
	}
}
