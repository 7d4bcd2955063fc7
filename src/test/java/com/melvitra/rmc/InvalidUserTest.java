package com.melvitra.rmc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.PopupMenu;

import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;

class InvalidUserTest extends Harness {
	@Test
	void unknownUserGetsTheWindowWithInvalidUserAndOnlyExit() throws Exception {
		start("mallory");
		waitFor(() -> !SwingUtilities.isDescendingFrom(Base.msg, Base.frame));
		assertEquals(Color.red, StyleConstants.getForeground(at("Invalid user!")));
		assertEquals("Invalid user!", Base.trayIcon.getToolTip());
		PopupMenu menu = Base.trayIcon.getPopupMenu();
		assertEquals(1, menu.getItemCount());
		assertEquals("Exit", menu.getItem(0).getLabel());
	}
}
