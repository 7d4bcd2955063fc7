package com.melvitra.rmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.SystemTray;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrayTest extends Harness {
	@BeforeAll
	static void startAlice() throws Exception {
		start("alice");
	}

	static Menu popup() {
		return Base.trayIcon.getPopupMenu();
	}

	@Test
	@Order(1)
	void switchRoomsListsTheUsersRoomsAndShowsTheChosenOne() throws Exception {
		Menu rooms = (Menu) item(popup(), "Switch rooms");
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < rooms.getItemCount(); i++) {
			labels.add(rooms.getItem(i).getLabel());
		}
		assertEquals(List.of("Global", "-", "Dev Team", "Board Games"), labels);

		post("bob", "", "in global");
		post("bob", "dev", "[c:purple]odd");
		post("bob", "dev", "in dev");
		waitFor(() -> text().contains("bob: in global\n"));
		choose(item(rooms, "Dev Team"));
		waitFor(() -> text().contains("bob: in dev\n"));
		assertFalse(text().contains("in global"));
		choose(item(rooms, "Global"));
		waitFor(() -> text().contains("bob: in global\n"));
		assertFalse(text().contains("in dev"));
		choose(item(rooms, "Dev Team"));
		assertTrue(text().contains("bob: in dev\n"));
	}

	@Test
	@Order(2)
	void messageInAnotherRoomCountsAsUnread() throws Exception {
		post("carol", "games", "psst");
		waitFor(() -> "1 new messages".equals(Base.trayIcon.getToolTip()));
	}

	@Test
	@Order(3)
	void serverOutageIsToldAndPollingGoesOnAfterIt() throws Exception {
		server.destroy();
		server.waitFor();
		type("lost\n");
		assertEquals("lost", Base.msg.getText());
		choose(item((Menu) item(popup(), "Switch rooms"), "Board Games"));
		assertTrue(text().endsWith("Connection error!\nConnection error!\n"));

		serve();
		post("bob", "dev", "back");
		waitFor(() -> text().contains("bob: back\n"));
	}

	@Test
	@Order(4)
	void showWindowHidesAndShowsAndExitEnds() throws Exception {
		CheckboxMenuItem show = (CheckboxMenuItem) item(popup(), "Show window");
		for (boolean state : new boolean[] { false, true }) {
			onEdt(() -> {
				show.setState(state);
				show.dispatchEvent(new ItemEvent(show, ItemEvent.ITEM_STATE_CHANGED, show.getLabel(), state ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
			});
			assertEquals(state, Base.frame.isVisible());
		}

		choose(item(popup(), "Exit"));
		assertFalse(Base.frame.isDisplayable());
		assertFalse(Arrays.asList(SystemTray.getSystemTray().getTrayIcons()).contains(Base.trayIcon));
	}
}
