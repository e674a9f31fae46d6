/*
 * Downloads the game client jar from the update server, rewrites it as game.jar in the install
 * folder, records the installed version and starts the game in a separate JVM. run calls update,
 * which opens the connection and copies each jar entry while reporting a clamped percentage to an
 * optional ProgressListener. After the last entry, tidyUp saves the server's version and closes
 * the streams, and run then calls launchJar, which exits the launcher. isClientOutdated,
 * loadProperties and saveVersion read and write version.properties through the static properties
 * object, which all instances share.
 */
package Client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import main.Main;

/**
 * Extends Thread, but the UI calls run directly, so the update runs on whichever thread invokes
 * it.
 */
public class Client_2 extends Thread {

    /**
     * Shared by all instances; holds the "version" key read from and written to
     * version.properties.
     */
    public static Properties properties = new Properties();
    long start, end;
    private String latest = "";
    private boolean requiresUpdate = false;
    /**
     * blocks receives the server's content length and is the divisor for the progress percentage.
     */
    private int inputState = 0, blocks = 0, block = 0;
    /**
     * Guards the setup block in update so the connection and streams are opened once per instance.
     */
    private boolean startedDownload = false;
    private JarInputStream bufferedInput = null;
    private JarOutputStream fileOutput = null;
    private static final int BUFFER_SIZE = 2048;
    private byte[] bytes = new byte[BUFFER_SIZE];
    private ProgressListener progressListener;
    /**
     * Set up the progress listener.
     * @param listener
     */
    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Main method, runs the update.
     */
    @Override
    public void run() {
        this.requiresUpdate = true;
        try {
            update();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Reached whenever update returns normally, including its early returns when setup fails
        // or the length is unknown.
        launchJar();
        System.out.println("The game was successfully updated in " + (end - start) + "ms");
    }

    /**
     * Downloads the latest version of the client.
     * @throws IOException
     */
    private void update() throws IOException {
        this.start = System.currentTimeMillis();
        if (!this.startedDownload) {
            try {
                // Open connection to client
                final URL url = Config.ClientUpdate();
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                // Get the content length and log it
                int contentLength = connection.getContentLength();
                // A length of -1 or 0 ends the update before any entry is copied; the check also
                // keeps blocks positive for the percent division below.
                if (contentLength <= 0) {
                    System.out.println("Error: Unable to determine content length.");
                    return;
                }
                System.out.println("Content length: " + contentLength);

                // Set up bufferedInput and fileOutput
                this.bufferedInput = new JarInputStream(connection.getInputStream());
                File gameJarDir = new File(Config.getClientSystemLocation());
                if (!gameJarDir.exists()) {
                    gameJarDir.mkdirs();
                }
                File gameJar = new File(gameJarDir, "game.jar");
                FileOutputStream outputFile = new FileOutputStream(gameJar);
                // The manifest read from the incoming stream becomes the output jar's manifest,
                // since JarInputStream does not hand it out as an ordinary entry.
                this.fileOutput = new JarOutputStream(outputFile, this.bufferedInput.getManifest());

                this.startedDownload = true;
                this.blocks = contentLength; // Set the blocks as the content length
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }

        try {
            long totalBytesWritten = 0;
            JarEntry entry;
            while ((entry = this.bufferedInput.getNextJarEntry()) != null) {
                // Only the entry name is carried over; the data is read decompressed and
                // compressed again by the output stream.
                this.fileOutput.putNextEntry(new JarEntry(entry.getName()));

                int len;
                while ((len = this.bufferedInput.read(bytes, 0, bytes.length)) != -1) {
                    totalBytesWritten += len;
                    this.fileOutput.write(bytes, 0, len);

                    // Update the progress bar
                    int percent = (int) (((double) totalBytesWritten / this.blocks) * 100);
                    percent = Math.min(percent, 100); // Ensure it doesn't exceed 100%

                    System.out.println("Download progress: " + percent + "%"); // Debug log

                    // Notify UI of the progress
                    if (progressListener != null) {
                        progressListener.onProgress(percent);
                    }
                }
                System.out.println("Block written. Total bytes written: " + totalBytesWritten);
            }
            System.out.println("No more entries, download finished.");
            tidyUp();
        } catch (IOException e) {
            // Both streams are closed before rethrowing so game.jar's file handle is released; run
            // then prints the error and skips launching.
            this.bufferedInput.close();
            this.fileOutput.close();
            throw e;
        }
    }

    /**
     * Closes file io and flushes out save the necessary data in the properties.
     */
    private void tidyUp() {
        this.requiresUpdate = false;
        // Asks the server a second time instead of reusing the version fetched in
        // isClientOutdated.
        this.latest = getLatestVersion();

        // Ensure version is valid before saving
        if (latest != null && !latest.trim().isEmpty()) {
            properties.setProperty("version", latest);
            saveVersion(latest);
        } else {
            System.out.println("Warning: No latest version to save!");
        }

        try {
            // Rewrites version.properties from the shared properties, after saveVersion has
            // already stored it once.
            FileOutputStream versionOutput = new FileOutputStream(Config.ClientVersionCheck().getPath(), false);
            properties.store(versionOutput, "");
            versionOutput.close();
            this.bufferedInput.close();
            this.fileOutput.close();
            this.end = System.currentTimeMillis();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        // The splash obtained from Main is disposed after the files are closed.
        Main.getSplash().dispose();
    }
    public void launchJar() {
        String jarPath = Config.getClientSystemLocation() + "/game.jar";

        // Resolves the java executable through the PATH; the child process is not waited for.
        ProcessBuilder builder = new ProcessBuilder("java", "-jar", jarPath);

        try {
            builder.start();
        } catch (IOException e) {
            System.out.println("Failed to launch jar");
        }

        try {
            System.out.println("Game JAR launched. Closing launcher...");
            // The one-second pause precedes System.exit, which ends the launcher whether or not
            // the child process started.
            Thread.sleep(1000); // Give time for the game to start
            System.exit(0); // Close the launcher
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the first line of version.txt untrimmed, or null on IOException or an empty
     * response.
     */
    public static String getLatestVersion() {
        try {
            URL url = new URL(Config.UPDATES_URL + "/version.txt");
            try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
                return in.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Compare the latest and current version.
     * @return True if client needs to be updated, false otherwise.
     */
    public boolean isClientOutdated() {
        try {
            loadProperties(); // Ensure properties are loaded

            // A missing key gives "0.0.0"; the comparison below is exact, so "1.0" and "1.0.0"
            // differ.
            String currentVersion = properties.getProperty("version", "0.0.0").trim();
            this.latest = getLatestVersion(); // Fetch and store the latest version

            // Prevent empty version issues
            if (currentVersion.isEmpty()) currentVersion = "0.0.0";
            System.out.println("Current version: " + currentVersion + " vs " + this.latest);

            // A null latest version, as from an unreachable server, leads to an update attempt.
            if (this.latest == null) {
                return true;
            }
            return !currentVersion.equals(this.latest);
        } catch (Exception e) {
            e.printStackTrace();
            return true; // Assume an update is needed in case of an error
        }
    }


    /**
     *  Load all properties from the version file
     */
    public void loadProperties() {
        File versionFile = Config.ClientVersionCheck();
        // A missing or empty file is seeded with "0.0.0", which then differs from any real server
        // version.
        if (versionFile.exists() && versionFile.length() > 0) { // Check if file exists and is not empty
            try (FileInputStream fis = new FileInputStream(versionFile)) {
                properties.load(fis);

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("Version file not found or empty, creating a new one...");
            saveVersion("0.0.0"); // Create the file with default version if missing
        }
    }
    /**
     * Null or blank input is skipped; otherwise the trimmed value is stored and the whole
     * properties object is written with a header comment.
     */
    private void saveVersion(String newVersion) {
        if (newVersion == null || newVersion.trim().isEmpty()) {
            System.out.println("Warning: Tried to save an empty version. Skipping...");
            return;
        }

        File versionFile = Config.ClientVersionCheck();
        properties.setProperty("version", newVersion.trim());

        try (FileOutputStream fos = new FileOutputStream(versionFile)) {
            properties.store(fos, "Client Version");
            System.out.println("Saved version: " + newVersion);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the downloading thread with values from 0 to 100 after each buffer is written.
     */
    public interface ProgressListener {
        void onProgress(int percent);
    }
}
