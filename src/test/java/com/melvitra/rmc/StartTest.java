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

import org.junit.jupiter.api.Test;

class StartTest extends Harness {
	@Test
	void firstStartAsksForTheUsernameAndKeepsIt() throws Exception {
		start(null);
		Supplier<Optional<Window>> shown = () -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()).findFirst();
		waitFor(() -> shown.get().isPresent());
		Window dialog = shown.get().get();
		onEdt(() -> {
			find(dialog, JTextField.class).setText("carol");
			find(dialog, JButton.class).doClick();
		});
		waitFor(() -> Base.frame != null && Base.frame.isShowing());
		assertEquals("u=carol\n", Files.readString(config()));
		assertTrue(text().contains("Welcome carol!"));
	}
}
