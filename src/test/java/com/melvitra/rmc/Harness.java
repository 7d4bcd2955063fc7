package com.melvitra.rmc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterAll;

/**
 * Starts the chat-server stand-in (stubs/ChatServer.java) on a free loopback port, then the client's
 * main against it with a new home folder; each test class runs in a JVM of its own.
 */
abstract class Harness {
	static Process server;
	static String base;
	static Path home;

	static void start(String user) throws Exception {
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			base = "http://localhost:" + s.getLocalPort() + "/rmc/";
		}
		serve();
		home = Files.createTempDirectory("rmc");
		System.setProperty("user.home", home.toString());
		System.setProperty("rmc.server", base);
		if (user != null) {
			Files.createDirectories(config().getParent());
			Files.writeString(config(), "u=" + user + "\n");
		}
		new Thread(() -> {
			try {
				Base.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		if (user != null) {
			waitFor(() -> Base.frame != null && Base.frame.isShowing());
		}
	}

	/** Starts the stand-in on base's port, with no messages yet. */
	static void serve() throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ChatServer.java", "" + URI.create(base).getPort(), "stubs/chat.txt").inheritIO().start();
		waitFor(() -> get("rooms.php?u=alice") != null);
	}

	@AfterAll
	static void stop() {
		server.destroy();
	}

	static Path config() {
		return home.resolve(".ChatDev/RMC/config.cfg");
	}

	/** The stand-in's answer to BASE + page, or null when it can't be reached. */
	static String get(String page) {
		try (InputStream in = new URL(base + page).openStream()) {
			return new String(in.readAllBytes(), UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/** Another user's message, posted straight to the stand-in. */
	static void post(String user, String room, String m) {
		assertEquals("1", get("send.php?&u=" + user + "&r=" + room + "&m=" + URLEncoder.encode(m, UTF_8)));
	}

	static void waitFor(BooleanSupplier ok) throws InterruptedException {
		for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(ok.getAsBoolean());
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			T t = type.isInstance(k) ? type.cast(k) : k instanceof Container ? find((Container) k, type) : null;
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	static StyledDocument doc() {
		return find(Base.frame.getContentPane(), JTextPane.class).getStyledDocument();
	}

	static String text() {
		try {
			return doc().getText(0, doc().getLength());
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The character attributes where s first stands in the chat pane. */
	static AttributeSet at(String s) {
		return doc().getCharacterElement(text().indexOf(s)).getAttributes();
	}

	/** Keys typed into the input line, one event each, as the keyboard sends them. */
	static void type(String s) throws Exception {
		for (char c : s.toCharArray()) {
			onEdt(() -> Base.msg.dispatchEvent(new KeyEvent(Base.msg, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c)));
		}
	}

	static MenuItem item(Menu m, String label) {
		for (int i = 0; i < m.getItemCount(); i++) {
			if (m.getItem(i).getLabel().equals(label)) {
				return m.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + label);
	}

	/** A click on a tray menu item, as the tray hands it on. */
	static void choose(MenuItem item) throws Exception {
		onEdt(() -> item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand())));
	}
}
