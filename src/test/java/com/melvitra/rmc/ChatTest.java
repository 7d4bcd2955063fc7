package com.melvitra.rmc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChatTest extends Harness {
	@BeforeAll
	static void startAlice() throws Exception {
		start("alice");
	}

	@Test
	void globalFeedShowsAnotherUsersMessageWithItsMarkup() throws Exception {
		post("bob", "", "[c:red]hello[/] all");
		waitFor(() -> text().contains("bob: hello all\n"));
		assertEquals(Color.red, StyleConstants.getForeground(at("hello")));
	}
}
