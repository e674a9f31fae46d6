/*
 * Tests the launcher's Play flow and cache update end to end against the local HTTP server and
 * temporary home set up by LauncherFixture. Each test first serves version files and payloads,
 * then starts the launcher or calls CacheManager or Client_2 directly. It then checks the files
 * written under the home folder, the requests the server logged and the exit statuses trapped by a
 * security manager. REQUESTS and EXITS are static queues shared with the fixture, so every test
 * begins by emptying them along with both temporary folders.
 */
package GUI;

import static main.LauncherFixture.EXITS;
import static main.LauncherFixture.REQUESTS;
import static main.LauncherFixture.serve;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import Client.CacheManager;
import Client.Client_2;
import Client.Config;
import main.LauncherFixture;

class PlayTest {
	private static final Path HOME = LauncherFixture.HOME; // first, so that the settings are set before Config loads
	/**
	 * Resolved after HOME, so the client folder lies inside the temporary home rather than the
	 * real one.
	 */
	private static final Path CLIENT = Paths.get(Config.getClientSystemLocation());
	private UI ui;

	@BeforeAll
	@SuppressWarnings("removal")
	static void trapExit() {
		// Installed for the whole class so that the launcher's System.exit after Play turns into a
		// recorded status instead of ending the test JVM.
		System.setSecurityManager(new SecurityManager() {
			// Left empty so that every permission other than exit is granted.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// JFrame.setDefaultCloseOperation(EXIT_ON_CLOSE) asks too: only a real exit is trapped.
				if (StackWalker.getInstance().walk(s -> s.noneMatch(f -> f.getClassName().equals("java.lang.Runtime"))))
					return;
				// Recording the status before throwing lets clickPlayAndWaitForExit poll EXITS
				// from the test thread.
				EXITS.add(status);
				// Throwing is what stops the exit; the status is already queued.
				throw new SecurityException("exit trapped by the test");
			}
		});
	}

	@AfterAll
	@SuppressWarnings("removal")
	static void releaseExit() {
		System.setSecurityManager(null);
	}

	@BeforeEach
	void freshHomeAndServer() throws IOException {
		// Deleting in reverse path order removes children before their parents, and skipping the
		// root keeps HOME and SERVED themselves so the fixture's paths stay valid.
		for (Path dir : new Path[] { HOME, LauncherFixture.SERVED })
			try (Stream<Path> files = Files.walk(dir)) {
				files.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(dir)).forEach(p -> p.toFile().delete());
			}
		// Cleared so assertions about requests and exits see only what this test caused.
		REQUESTS.clear();
		EXITS.clear();
	}

	@AfterEach
	void closeLauncher() {
		if (ui != null)
			ui.dispose();
	}

	/**
	 * Used by tests that expect Play to finish with an exit; the click runs on the event thread
	 * and waits for it.
	 */
	private void clickPlayAndWaitForExit() throws Exception {
		ui = LauncherFixture.startLauncher();
		SwingUtilities.invokeAndWait(ui.playButton::doClick);
		// poll returns null after 60 seconds with no exit, so a launcher that never exits fails
		// here rather than hanging.
		assertEquals(0, EXITS.poll(60, TimeUnit.SECONDS), "launcher exits");
	}

	/**
	 * Each entry's content is its own name, so a test can tell from a file's text which entry it
	 * came from.
	 */
	private static byte[] zip(String... names) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String name : names) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.getBytes());
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * Reads the "version" key the launcher records in its client version file.
	 */
	private static String clientVersion() throws IOException {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(Config.ClientVersionCheck())) {
			properties.load(in);
		}
		return properties.getProperty("version");
	}

	@Test
	void cacheIsDownloadedAndExtractedOnlyWhenServerVersionDiffers() throws Exception {
		serve("cache_version.txt", "2\n".getBytes());
		// The "../outside.txt" entry resolves above the cache folder and must not be written.
		serve("cache.zip", zip("readme.txt", "maps/start.txt", "../outside.txt"));
		// CACHE_DIR is private, so reflection reads it to follow the same folder the code under
		// test uses.
		Field cacheDir = CacheManager.class.getDeclaredField("CACHE_DIR");
		cacheDir.setAccessible(true);
		Path cache = Paths.get((String) cacheDir.get(null));
		ui = LauncherFixture.startLauncher();

		CacheManager.checkAndUpdateCache(ui);
		assertEquals("readme.txt", Files.readString(cache.resolve("readme.txt")));
		assertEquals("maps/start.txt", Files.readString(cache.resolve("maps/start.txt")));
		assertFalse(Files.exists(HOME.resolve("outside.txt")), "entry outside the cache folder skipped");
		assertEquals("2", Files.readString(cache.resolve("cache_version.txt")));
		// Checks that the progress panel ends at the width the test takes as 100%.
		assertEquals(356, ui.loadingInsidePanel.getWidth(), "progress at 100%");

		// Cleared so that the following contains check sees only the requests of the second update
		// call.
		REQUESTS.clear();
		CacheManager.checkAndUpdateCache(ui);
		assertEquals("Cache is up to date.", ui.statusLabel.getText());
		assertFalse(REQUESTS.contains("/cache.zip"));

		// Raising the served version from 2 to 3 must trigger a new download of cache.zip.
		serve("cache_version.txt", "3\n".getBytes());
		CacheManager.checkAndUpdateCache(ui);
		assertTrue(REQUESTS.contains("/cache.zip"));
		assertEquals("3", Files.readString(cache.resolve("cache_version.txt")));
	}

	@Test
	void playInstallsClientOnFirstRunAndUpdatesItWhenVersionChanges() throws Exception {
		serve("version.txt", "1.0\n".getBytes());
		serve("GameClient.jar", LauncherFixture.gameJar());

		clickPlayAndWaitForExit();
		try (JarFile jar = new JarFile(CLIENT.resolve("game.jar").toFile())) {
			assertEquals(LauncherFixture.Game.class.getName(), jar.getManifest().getMainAttributes().getValue("Main-Class"));
			assertNotNull(jar.getEntry(LauncherFixture.Game.class.getName().replace('.', '/') + ".class"));
		}
		assertEquals("1.0", clientVersion());
		assertTrue(ui.statusLabel.getText().startsWith("Downloading: "), ui.statusLabel.getText());

		// Serving 1.1 while 1.0 is recorded makes the client outdated again.
		serve("version.txt", "1.1\n".getBytes());
		REQUESTS.clear();
		clickPlayAndWaitForExit();
		assertTrue(REQUESTS.contains("/GameClient.jar"));
		assertEquals("1.1", clientVersion());
	}

	@Test
	void brokenClientDownloadIsNotLaunched() throws Exception {
		serve("version.txt", "1.0\n".getBytes());
		byte[] jar = LauncherFixture.gameJar();
		// Only the first half of a valid jar is served, so the download cannot be opened as a jar.
		serve("GameClient.jar", Arrays.copyOf(jar, jar.length / 2));

		ui = LauncherFixture.startLauncher();
		SwingUtilities.invokeAndWait(ui.playButton::doClick);
		// A null after 5 seconds means no exit was trapped, so the launcher did not start the
		// game.
		assertNull(EXITS.poll(5, TimeUnit.SECONDS), "launcher stays open");
		assertFalse(Files.exists(Config.ClientVersionCheck().toPath()), "version not recorded");
	}

	@Test
	void playStartsUpToDateGameJarAndExits() throws Exception {
		serve("version.txt", "1.0\n".getBytes());
		// The matching jar and recorded version are written by hand, so Play must find the client
		// current and skip the download.
		Files.createDirectories(CLIENT);
		Files.write(CLIENT.resolve("game.jar"), LauncherFixture.gameJar());
		Files.write(Config.ClientVersionCheck().toPath(), "version=1.0\n".getBytes());

		clickPlayAndWaitForExit();
		assertFalse(REQUESTS.contains("/GameClient.jar"));
		Path launched = CLIENT.resolve("launched");
		// Game runs in its own process and writes "launched" beside the jar, so this waits up to
		// 100 times 100 ms.
		for (int i = 0; i < 100 && !Files.exists(launched); i++)
			Thread.sleep(100);
		assertTrue(Files.exists(launched), "game jar started with java -jar");
	}

	@Test
	void serverThatCannotAnswerMeansOutdated() {
		// Nothing is served after the per-test cleanup, so the server answers 404 for both version
		// files.
		assertTrue(CacheManager.isCacheOutdated());
		assertTrue(new Client_2().isClientOutdated());
	}

	@Test
	void emptyVersionFileIsCreatedAnew() throws Exception {
		File versionFile = Config.ClientVersionCheck();
		versionFile.getParentFile().mkdirs();
		// An empty file exists; loadProperties must write it anew with version 0.0.0.
		versionFile.createNewFile();

		new Client_2().loadProperties();
		assertEquals("0.0.0", clientVersion());
	}
}
