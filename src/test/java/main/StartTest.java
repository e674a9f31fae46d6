package main;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.util.Arrays;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

import GUI.UI;

class StartTest {

	@Test
	void startShowsLauncherWithPlayButtonAndClosesSplash() throws Exception {
		Main.main(new String[0]);

		UI ui = (UI) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof UI && f.isVisible()).findFirst().orElse(null);
		assertNotNull(ui, "launcher window shown");
		assertTrue(ui.getTitle().endsWith("Launcher"), ui.getTitle());
		JButton play = null;
		for (Component c : ui.getLayeredPane().getComponents())
			if (c instanceof JButton)
				play = (JButton) c;
		assertNotNull(play, "Play button");
		assertNotNull(play.getIcon());
		assertFalse(Main.getSplash().isDisplayable(), "splash disposed");
		ui.dispose();
	}
}
