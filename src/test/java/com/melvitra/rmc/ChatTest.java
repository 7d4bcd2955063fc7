package com.melvitra.rmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChatTest extends Harness {
	@BeforeAll
	static void startAlice() throws Exception {
		start("alice");
	}

	static String globalCount() {
		return get("msgs.php?l=0").split("\n")[0];
	}

	@Test
	void globalFeedShowsAnotherUsersMessageWithItsMarkup() throws Exception {
		post("bob", "", "[c:red]hello[/] all");
		waitFor(() -> text().contains("bob: hello all\n"));
		assertEquals(Color.red, StyleConstants.getForeground(at("hello")));
	}

	@Test
	void typedMessageIsSentWithEnterAndShowsOnce() throws Exception {
		type("hi [b]there[/]\n");
		assertTrue(get("msgs.php?l=0").contains("\nalice: hi [b]there[/]\n"));
		waitFor(() -> text().contains("alice: hi there\n"));
		Thread.sleep(2500);
		assertEquals(1, text().split("alice: hi there", -1).length - 1);
		assertEquals("", Base.msg.getText());

		String count = globalCount();
		type("\n");
		assertFalse(Base.send.isEnabled());
		assertEquals(count, globalCount());
	}

	@Test
	void rejectedMarkupSaysUnableToParseAndSendsNothing() throws Exception {
		String count = globalCount();
		for (String form : new String[] { "[c]x", "[c:purple]x", "[a:top]x", "[c:#zzzzzz]x", "[/]x" }) {
			type(form + "\n");
			onEdt(() -> Base.msg.setText(""));
		}
		assertTrue(text().endsWith("\n" + "Unable to parse!\n".repeat(5)));
		assertEquals(count, globalCount());
	}

	@Test
	void markupRules() throws Exception {
		post("bob", "", "[b]bold[/] [i]ital[/] [u]undr[/] [c:blue]blue[/] [c:lightGray]lgry[/] [c:#123456]hexc[/] [b]out[i]inn[/]mid[/]end");
		post("bob", "", "[a:center]ctr");
		File png = home.resolve("dot.png").toFile();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		post("bob", "", "[img]" + png.toURI() + "[/] after");
		post("bob", "", "[img,8,6]" + png.toURI() + "[/]");
		waitFor(() -> text().split(png.toURI().toString(), -1).length == 3);

		assertTrue(StyleConstants.isBold(at("bold")));
		assertTrue(StyleConstants.isItalic(at("ital")));
		assertTrue(StyleConstants.isUnderline(at("undr")));
		assertEquals(Color.blue, StyleConstants.getForeground(at("blue")));
		assertEquals(Color.lightGray, StyleConstants.getForeground(at("lgry")));
		assertEquals(new Color(0x12, 0x34, 0x56), StyleConstants.getForeground(at("hexc")));
		assertTrue(StyleConstants.isBold(at("mid")) && !StyleConstants.isItalic(at("mid")));
		assertFalse(StyleConstants.isBold(at("end")));
		assertTrue(text().contains(png.toURI() + " after\n"));
		assertEquals(StyleConstants.ALIGN_CENTER, StyleConstants.getAlignment(doc().getParagraphElement(text().indexOf("ctr")).getAttributes()));

		List<Icon> icons = new ArrayList<Icon>();
		StyledDocument doc = doc();
		for (int i = text().indexOf("file:"); i < doc.getLength(); i = doc.getCharacterElement(i).getEndOffset()) {
			Icon icon = StyleConstants.getIcon(doc.getCharacterElement(i).getAttributes());
			if (icon != null) {
				icons.add(icon);
			}
		}
		assertEquals(2, icons.size());
		assertEquals(4, icons.get(0).getIconWidth());
		assertEquals(8, icons.get(1).getIconWidth());
		assertEquals(6, icons.get(1).getIconHeight());
	}
}
