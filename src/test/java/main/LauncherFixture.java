package main;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.sun.net.httpserver.HttpServer;

import GUI.UI;

/**
 * Test fixture: an HTTP server on 127.0.0.1 that serves the files the tests put in {@link #SERVED}, with
 * the launcher's updates.url and assets.url pointed at it and user.home at a temporary folder. It is set up
 * once, before any class that reads these settings is loaded.
 */
public final class LauncherFixture {
	public static final Path HOME;
	public static final Path SERVED;
	/** Paths requested from the server, in order. */
	public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
	/** Statuses passed to System.exit while a test traps it. */
	public static final BlockingQueue<Integer> EXITS = new LinkedBlockingQueue<>();

	static {
		try {
			HOME = Files.createTempDirectory("home");
			SERVED = Files.createTempDirectory("served");
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				String path = exchange.getRequestURI().getPath();
				REQUESTS.add(path);
				Path file = SERVED.resolve(path.substring(1));
				if (Files.isRegularFile(file)) {
					byte[] body = Files.readAllBytes(file);
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			});
			server.start();
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			System.setProperty("updates.url", url);
			System.setProperty("assets.url", url);
			System.setProperty("user.home", HOME.toString());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void serve(String path, byte[] content) throws IOException {
		Path file = SERVED.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, content);
	}

	/** Starts the program as a user does and returns its launcher window. */
	public static UI startLauncher() {
		Main.main(new String[0]);
		return (UI) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof UI && f.isVisible()).findFirst().orElseThrow();
	}

	/** A game client jar whose main class is {@link Game}. */
	public static byte[] gameJar() throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Game.class.getName());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		String entry = Game.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream jar = new JarOutputStream(bytes, manifest); InputStream in = Game.class.getResourceAsStream("/" + entry)) {
			jar.putNextEntry(new JarEntry(entry));
			in.transferTo(jar);
		}
		return bytes.toByteArray();
	}

	/** The game client the tests serve: when started, it writes a file "launched" beside its jar. */
	public static class Game {
		public static void main(String[] args) throws Exception {
			Path jar = Paths.get(Game.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			Files.write(jar.resolveSibling("launched"), new byte[0]);
		}
	}
}
