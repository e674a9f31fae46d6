/*
 * Starts the program the way a user does and checks the splash window built from the served
 * logo-splash.png and the launcher window that follows it. One test serves a real PNG and expects
 * the splash to take its size; the other serves bytes that are not an image and expects the
 * 500x500 fallback. Both require that the splash has been disposed by the time startLauncher
 * returns.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JButton;

import org.junit.jupiter.api.Test;

import GUI.UI;

class StartTest {

	@Test
	void startShowsServedSplashThenLauncherWithPlayButton() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 123x45 image is chosen so its size cannot be confused with the 500x500 fallback.
		ImageIO.write(new BufferedImage(123, 45, BufferedImage.TYPE_INT_RGB), "png", png);
		LauncherFixture.serve("img/logo-splash.png", png.toByteArray());

		UI ui = LauncherFixture.startLauncher();

		assertEquals(123, Main.getSplash().getWidth(), "splash sized to the served image");
		assertEquals(45, Main.getSplash().getHeight());
		assertFalse(Main.getSplash().isDisplayable(), "splash disposed");
		assertTrue(ui.getTitle().endsWith("Launcher"), ui.getTitle());
		JButton play = null;
		// The Play button is searched for among the layered pane's direct children; if several are
		// buttons, the last one found is kept.
		for (Component c : ui.getLayeredPane().getComponents())
			if (c instanceof JButton)
				play = (JButton) c;
		assertNotNull(play, "Play button");
		assertNotNull(play.getIcon());
		ui.dispose();
	}

	@Test
	void startGoesOnWhenSplashDataIsNoImage() throws Exception {
		// Bytes that ImageIO cannot decode make the splash fall back to its default size.
		LauncherFixture.serve("img/logo-splash.png", "no image".getBytes());

		UI ui = LauncherFixture.startLauncher();

		assertEquals(500, Main.getSplash().getWidth(), "splash falls back to 500x500");
		assertFalse(Main.getSplash().isDisplayable(), "splash disposed");
		ui.dispose();
	}
}
