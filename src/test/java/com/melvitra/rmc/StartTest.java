package com.melvitra.rmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class StartTest extends Harness {
	@Test
	void firstStartAsksForTheUsernameAndKeepsIt() throws Exception {
		start(null);
		Supplier<Optional<Window>> shown = () -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).findFirst();
		// answered again while it shows: a click before the dialog's own shown event is undone by it
		waitFor(() -> {
			shown.get().ifPresent(dialog -> SwingUtilities.invokeLater(() -> {
				find(dialog, JTextField.class).setText("carol");
				find(dialog, JButton.class).doClick();
			}));
			return Base.frame != null && Base.frame.isShowing();
		});
		assertEquals("u=carol\n", Files.readString(config()));
		assertTrue(text().contains("Welcome carol!"));
	}
}
