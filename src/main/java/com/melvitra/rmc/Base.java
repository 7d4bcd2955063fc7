/*
 * A Swing chat client that talks to an HTTP chat server by polling. loadConfig supplies the
 * username, read from or saved to a per-user config file, and main then builds the window and,
 * where supported, a tray icon with a room menu. A background thread calls checkForMessages once a
 * second and stops when the window is disposed or the server rejects the user. Every line of text
 * goes through parseChat, which turns bracket markup into styled runs for addToChat. The polling
 * thread and the event thread share currentRoom, last, chats and unread, and take turns through
 * the volatile checking flag.
 */
package com.melvitra.rmc;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class Base {
	/**
	 * The main window. With a system tray it is hidden rather than closed, and the tray's "Show
	 * window" checkbox follows its visibility.
	 */
	static JFrame frame;
	static JButton send;
	/**
	 * Read-only pane that addToChat and addImageToChat always append to at the end of the
	 * document.
	 */
	private static JTextPane chat;
	static JTextField msg;

	/**
	 * Set in main before the first addToChat, because addToChat takes its font family and size
	 * from it for every run of text.
	 */
	private static Font emojiFont;
	
	/**
	 * Stays null when the system tray is unsupported; displayMessage, setToolTip and the component
	 * listener check for that.
	 */
	static TrayIcon trayIcon;
	private static CheckboxMenuItem show_window;
	static MenuItem exitItem;

	/**
	 * The empty string means the global feed; otherwise it holds a room id accepted by
	 * switchRooms.
	 */
	private static String currentRoom = "";
	private static String username;
	/**
	 * Cursor into the global feed; the server sends the next value as the first line of each
	 * reply.
	 */
	private static int last = 0;

	/**
	 * Used as a spin lock between the polling thread and the event thread. A holder sets it true
	 * and must set it false on every exit path, or the other side spins forever.
	 */
	private static volatile boolean checking = false;

	// the chat server's address, e.g. -Drmc.server=http://localhost:8080/rmc/
	private static final String server = System.getProperty("rmc.server", "http://chat.example/rmc/");

	/**
	 * Raw message lines already fetched per room id, replayed when switching back to a room;
	 * global feed lines are not kept here.
	 */
	private static final HashMap<String, ArrayList<String>> chats = new HashMap<String, ArrayList<String>>();
	/**
	 * Unread counts per room as last reported by the server; the current room is always reset to
	 * 0.
	 */
	private static final HashMap<String, Integer> unread = new HashMap<String, Integer>();

	/**
	 * Picks a per-OS data folder: the AppData variable on Windows, the home folder plus
	 * Library/Application Support on macOS, and the home folder elsewhere. It then reads key=value
	 * lines, and any IOException ends the process with status -1.
	 */
	private static void loadConfig() {
		try {
			String OS = (System.getProperty("os.name")).toUpperCase();
			String appData;
			if (OS.contains("WIN")) {
				appData = System.getenv("AppData");
			} else {
				appData = System.getProperty("user.home");
				if (OS.contains("MAC")) {
					appData += "/Library/Application Support";
				}
			}

			File config = new File(appData + "/.ChatDev/RMC/config.cfg");
			if (config.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(config));
				String line;
				while ((line = br.readLine()) != null) {
					// Splitting at the first '=' lets a value contain '='; for example "u = alice"
					// gives key "u" and value "alice". Only "u" is used; other keys are only
					// logged.
					if (!line.contains("=")) {
						continue;
					}
					String key = line.substring(0, line.indexOf('=')).trim();
					line = line.substring(line.indexOf('=') + 1).trim();

					switch (key.toLowerCase()) {
					case "u":
						username = line;
						break;
					default:
						System.err.println("config --> got: "+key);
					}
				}
				br.close();
			}

			if (username == null) {
				String options[] = { "OK" };
				JPanel panel = new JPanel(new BorderLayout());
				JTextField txt = new JTextField(10);
				panel.add(new JLabel("Please enter your username: "), BorderLayout.NORTH);
				panel.add(txt, BorderLayout.CENTER);

				// Closing the dialog returns something other than 0, so it reappears until OK is
				// pressed; an empty name is accepted.
				while (JOptionPane.showOptionDialog(null, panel, "ReMote Chat - By ChatDev", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]) != 0) {
					System.out.print("");
				}
				username = txt.getText();

				// The folders are created on first run, and the file is then rewritten with the
				// single u= line.
				config.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(config);
				fos.write(("u=" + username + '\n').getBytes());
				fos.close();
			}
		} catch (IOException f) {
			f.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Order matters: the username must be loaded before the welcome line and the room requests,
	 * and emojiFont must exist before any addToChat.
	 */
	public static void main(String[] args) throws Exception {
		// Try setting the LaF
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		loadConfig();

		// A missing font resource makes createFont throw, which ends main before any window
		// appears.
		emojiFont = Font.createFont(Font.TRUETYPE_FONT, Base.class.getResourceAsStream("/res/font/seguiemj.ttf"))
				.deriveFont(22F);
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

		ge.registerFont(emojiFont);

		frame = new JFrame("ReMote Chat - By ChatDev");
		frame.setIconImage(ImageIO.read(Base.class.getResource("/res/images/bubble@64x64.gif")));
		frame.setSize(800, 600);
		frame.setLocationRelativeTo(null);
		frame.setLayout(new BorderLayout());

		JPanel center = new JPanel(new BorderLayout());

		chat = new JTextPane();
		chat.addStyle("default", null);
		chat.setEditable(false);
		JScrollPane chatScroller = new JScrollPane(chat);
		center.add(chatScroller, BorderLayout.CENTER);

		frame.add(center, BorderLayout.CENTER);

		JPanel south = new JPanel(new BorderLayout());
		south.add(new JLabel(" "), BorderLayout.WEST);
		msg = new JTextField();
		msg.setFont(emojiFont);
		south.add(msg, BorderLayout.CENTER);
		send = new JButton("Send");
		send.setEnabled(false);
		south.add(send, BorderLayout.EAST);

		frame.add(south, BorderLayout.SOUTH);

		// With a tray, closing only hides the window and Exit in the tray menu ends the client;
		// without a tray, closing exits.
		if (SystemTray.isSupported()) {
			frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

			PopupMenu popup = new PopupMenu();
			trayIcon = new TrayIcon(ImageIO.read(Base.class.getResource("/res/images/bubble.gif")), "RMC", popup);
			SystemTray tray = SystemTray.getSystemTray();

			show_window = new CheckboxMenuItem("Show window");
			Menu roomMenu = new Menu("Switch rooms");
			MenuItem roomGlobal = new MenuItem("Global");
			// Names and ids come from two separate requests and are matched by index. If the user
			// is rejected, both stay empty and the menu holds only Global.
			String[] roomNames = new String[0];
			String[] roomIds = roomNames;
			try {
				roomNames = getRoomNames();
				roomIds = getRooms();
			} catch (IllegalAccessError e) {
				// an unknown user: no rooms; the polling thread tells of it
			}
			// Each item shows the room name and carries "room_" plus the id, which al strips off
			// again.
			MenuItem[] rooms = new MenuItem[roomIds.length];
			for (int i = 0; i < roomIds.length; i++) {
				rooms[i] = new MenuItem(roomNames[i]);
			}
			exitItem = new MenuItem("Exit");

			popup.add(show_window);
			popup.addSeparator();
			popup.add(roomMenu);
			roomMenu.add(roomGlobal);
			// Global starts disabled because currentRoom starts empty; al always disables the
			// chosen item and re-enables the others.
			roomGlobal.setEnabled(false);
			roomMenu.addSeparator();
			for (int i = 0; i < rooms.length; i++) {
				roomMenu.add(rooms[i]);
				rooms[i].setActionCommand("room_" + roomIds[i]);
				rooms[i].addActionListener(al);
			}
			roomGlobal.setActionCommand("room_");
			roomGlobal.addActionListener(al);
			popup.add(exitItem);
			exitItem.setActionCommand("tray_exit");
			exitItem.addActionListener(al);
			
			show_window.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					frame.setVisible(show_window.getState());
				}
			});
			// A plain click on the tray icon shows the window and ticks the checkbox; a
			// popup-trigger release is left to the tray menu.
			trayIcon.addMouseListener(new MouseListener() {
				@Override
				public void mouseReleased(MouseEvent e) {
					if (e.isPopupTrigger()) {
						return;
					}
					if (!show_window.getState()) {
						show_window.setState(true);
						frame.setVisible(true);
					}
					frame.requestFocus();
					e.consume();
				}

				@Override
				public void mousePressed(MouseEvent e) {
				}

				@Override
				public void mouseExited(MouseEvent e) {
				}

				@Override
				public void mouseEntered(MouseEvent e) {
				}

				@Override
				public void mouseClicked(MouseEvent e) {

				}
			});

			try {
				tray.add(trayIcon);
			} catch (AWTException e) {
				e.printStackTrace();
			}
		} else {
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		}

		// Keeps the tray checkbox in step when the window is hidden by its close button or shown
		// by code.
		frame.addComponentListener(new ComponentListener() {
			@Override
			public void componentShown(ComponentEvent e) {
				if (trayIcon != null) {
					show_window.setState(true);
				}
			}

			@Override
			public void componentResized(ComponentEvent e) {
			}

			@Override
			public void componentMoved(ComponentEvent e) {
			}

			@Override
			public void componentHidden(ComponentEvent e) {
				if (trayIcon != null) {
					show_window.setState(false);
				}
			}
		});
		msg.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == '\n') {
					send.doClick();
				}
				// Deferred because keyTyped runs before the field inserts the character. Send is
				// enabled only when the trimmed text is non-empty.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (msg.getText().trim().length() > 0) {
							send.setEnabled(true);
						} else {
							send.setEnabled(false);
						}
					}
				});
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
			}
		});
		send.setActionCommand("send");
		send.addActionListener(al);

		addToChat(" Welcome " + username + "! \n\n", Color.blue, true, true, false, StyleConstants.ALIGN_CENTER);

		frame.setVisible(true);

		// The loop ends once the frame is disposed. An IOException leaves checking set inside
		// checkForMessages, so it is cleared here. IllegalAccessError means the server rejected
		// the user: the tray menu is cut down to Exit and the input row is removed.
		new Thread() {
			@Override
			public void run() {
				while (frame.isDisplayable()) {
					try {
						try {
							checkForMessages();
						} catch (IOException e) {
							e.printStackTrace();
							checking = false;
						}
						
						Thread.sleep(1000);
					} catch (IllegalAccessError e) {
						setToolTip("Invalid user!");
						displayMessage("Error!", "Invalid user!", TrayIcon.MessageType.ERROR);
						if (trayIcon != null) {
							PopupMenu pm = new PopupMenu();
							pm.add(exitItem);
							trayIcon.setPopupMenu(pm);
						}
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								// The parent of msg is the south panel, so this removes the input
								// field and the Send button together.
								frame.remove(msg.getParent());
								frame.revalidate();
							}
						});
						break;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Shared listener for the tray menu and the Send button, dispatched on the action command:
	 * "tray_exit", "send" or "room_" plus an id.
	 */
	private static final ActionListener al = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			switch (e.getActionCommand()) {
			case "tray_exit":
				// Disposing the frame also ends the polling loop, which checks isDisplayable.
				frame.dispose();
				if (SystemTray.isSupported()) {
					SystemTray.getSystemTray().remove(trayIcon);
				}
				return;
			case "send":
				String msgTrm = msg.getText().trim();
				try {
					// With add false, parseChat only validates the markup, so a malformed message
					// is never sent. The field is cleared only when the server answers "1".
					if (parseChat(msgTrm + '\n', false)) {
						// the feed brings the message back, so it shows once
						if (sendMessage(msgTrm)) {
							msg.setText("");
						}
					} else {
						addToChat("Unable to parse!\n", Color.red);
					}
				} catch (IllegalArgumentException f) {
					addToChat("Unable to parse!\n", Color.red);
				}
				return;
			}

			// switchRooms checks the id and sets currentRoom. The lock is then taken so the
			// polling thread cannot append while the pane is cleared and the cached lines are
			// replayed. An unknown id makes switchRooms throw IllegalArgumentException, which is
			// not caught here.
			if (e.getActionCommand().startsWith("room_")) {
				String room = e.getActionCommand().substring(5);
				try {
					switchRooms(room);
				} catch (IOException f) {
					checking = false;
					addToChat("Connection error!\n", Color.red);
					return;
				}
				while (checking) {
					System.out.print("");
				}
				checking = true;
				
				System.out.println("Switching to room " + room);

				chat.setText("");
				// Resetting the cursor makes the next poll fetch the global feed from the start
				// when Global is chosen.
				last = 0;
				if (chats.containsKey(room)) {
					for (String msg : chats.get(room)) {
						try {
							parseChat(msg + '\n', true);
						} catch (IllegalArgumentException f) {
							f.printStackTrace();
						}
					}
				}
				
				checking = false;
				
				// The source's parent is the room submenu, so the chosen room ends up as the one
				// disabled item.
				Menu m = ((Menu) ((MenuItem) e.getSource()).getParent());
				for (int i = 0; i < m.getItemCount(); i++) {
					m.getItem(i).setEnabled(true);
				}
				((MenuItem) e.getSource()).setEnabled(false);
			} else {
				System.err.println("al --> got: " + e.getActionCommand());
			}
		}
	};

	private static void addToChat(String text) {
		addToChat(text, Color.black, false, false, false, StyleConstants.ALIGN_LEFT);
	}

	private static void addToChat(String text, int alignment) {
		addToChat(text, Color.black, false, false, false, alignment);
	}

	private static void addToChat(String text, Color color) {
		addToChat(text, color, false, false, false, StyleConstants.ALIGN_LEFT);
	}

	private static void addToChat(String text, Color color, int alignment) {
		addToChat(text, color, false, false, false, alignment);
	}

	private static void addToChat(String text, Color color, boolean bold, boolean italic, boolean underline) {
		addToChat(text, color, bold, italic, underline, StyleConstants.ALIGN_LEFT);
	}

	/**
	 * Inserts with character attributes first, then sets alignment as a paragraph attribute over
	 * the inserted range. The pane's input attributes are changed in place, so every call sets all
	 * of them. The shorter overloads default to black, plain text and left alignment.
	 */
	private static void addToChat(String text, Color color, boolean bold, boolean italic, boolean underline,
			int alignment) {
		try {
			StyledDocument doc = chat.getStyledDocument();
			MutableAttributeSet att = chat.getInputAttributes();
			StyleConstants.setFontFamily(att, emojiFont.getFamily());
			StyleConstants.setFontSize(att, emojiFont.getSize());
			StyleConstants.setForeground(att, color);
			StyleConstants.setBold(att, bold);
			StyleConstants.setItalic(att, italic);
			StyleConstants.setUnderline(att, underline);

			doc.insertString(doc.getLength(), text, att);

			StyleConstants.setAlignment(att, alignment);

			// Start is where this text began; for example, inserting "hi\n" into a 10-character
			// document gives a length of 13 and a start of 10.
			doc.setParagraphAttributes(doc.getLength() - text.length(), doc.getLength(), att, true);
		} catch (BadLocationException e) {
		}
	}

	/**
	 * The URL text is inserted with an icon attribute, so the image shows in its place. A copy of
	 * the attributes keeps the icon out of the input attributes used by later text, and any
	 * failure is only printed.
	 */
	private static void addImageToChat(String url) {
		try {
			StyledDocument doc = chat.getStyledDocument();
			MutableAttributeSet att = (MutableAttributeSet) (chat.getInputAttributes()).copyAttributes();

			StyleConstants.setIcon(att, new ImageIcon(new URL(url)));
			doc.insertString(doc.getLength(), url, att);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as the one-argument form, but the image is scaled smoothly to width by height pixels.
	 */
	private static void addImageToChat(String url, int width, int height) {
		try {
			StyledDocument doc = chat.getStyledDocument();
			MutableAttributeSet att = (MutableAttributeSet) (chat.getInputAttributes()).copyAttributes();

			Image img = (new ImageIcon(new URL(url))).getImage();
			StyleConstants.setIcon(att, new ImageIcon(img.getScaledInstance(width, height, Image.SCALE_SMOOTH)));
			doc.insertString(doc.getLength(), url, att);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits on '['; in each part, the text up to the first ']' is a tag and the rest is text. A
	 * tag holds comma-separated specs b, i, u, c: (a name or #rrggbb) and a: (left, right or
	 * center); "[/]" goes back to the previous state. [img]url[/] and [img,w,h]url[/] insert
	 * images. Example: "hi [b,c:red]there[/] you" shows "hi " black, "there" bold red, then " you"
	 * black again. Returns false when a part is malformed and throws IllegalArgumentException for
	 * an unknown colour or alignment or an extra [/].
	 */
	private static boolean parseChat(String msg, boolean add) {
		Color color = Color.black;
		boolean bold = false;
		boolean italic = false;
		boolean underline = false;
		int alignment = StyleConstants.ALIGN_LEFT;

		ArrayList<State> undo = new ArrayList<State>();
		undo.add(new State(color, bold, italic, underline, alignment));

		final String[] parts = msg.split("\\[");

		for (int i = 0; i < parts.length; i++) {
			try {
				if (!parts[i].contains("]")) {
					if (add) {
						addToChat(parts[i], color, bold, italic, underline, alignment);
					}
					continue;
				}
				int index = parts[i].indexOf(']');

				String tag = parts[i].substring(0, index).toLowerCase();
				parts[i] = parts[i].substring(index + 1);
				// The closing [/] must follow the URL directly. i++ consumes that part, and its
				// text after "/]" is added in the current style.
				if (tag.startsWith("img") && i + 1 < parts.length && parts[i + 1].startsWith("/]")) {
					if (add) {
						if (tag.length() > 3) {
							// "img,40,30" gives dims[1]=40 and dims[2]=30. "img,40" throws
							// IndexOutOfBoundsException and the method returns false; non-numeric
							// sizes throw NumberFormatException, an IllegalArgumentException.
							String[] dims = tag.split(",");
							addImageToChat(parts[i], Integer.parseInt(dims[1]), Integer.parseInt(dims[2]));
						} else {
							addImageToChat(parts[i]);
						}
					} else {
						// Only the URL form is checked. MalformedURLException is an IOException,
						// so a bad URL makes the method return false.
						new ImageIcon(new URL(parts[i]));
					}
					i++;
					if (add) {
						addToChat(parts[i].substring(2), color, bold, italic, underline, alignment);
					}
					continue;
				}

				for (String spec : tag.split(",")) {
					// A "/" tag splits into the single spec "/", so break leaves the loop after
					// one pop. Colour and the three flags are restored; alignment keeps its last
					// value.
					if (tag.equals("/")) {
						if (undo.size() == 1) {
							throw new IllegalArgumentException("Invalid format, cannot terminate default for: " + msg);
						}
						undo.remove(undo.size() - 1);
						color = undo.get(undo.size() - 1).c;
						bold = undo.get(undo.size() - 1).b;
						italic = undo.get(undo.size() - 1).i;
						underline = undo.get(undo.size() - 1).u;
						break;
					}

					// A spec without ':' is used whole as its key, so "b" gives key "b". Keys not
					// listed below are ignored.
					index = spec.indexOf(':');
					if (index == -1) {
						index = spec.length();
					}
					switch (spec.substring(0, index)) {
					case "b":
						bold = true;
						break;
					case "i":
						italic = true;
						break;
					case "u":
						underline = true;
						break;
					case "c":
						spec = spec.substring(index + 1);
						// "#ff8000" parses as 255, 128, 0; a bad hex digit throws
						// NumberFormatException.
						if (spec.startsWith("#") && spec.length() == 7) {
							color = new Color(Integer.parseInt(spec.substring(1, 3), 16), Integer.parseInt(spec.substring(3, 5), 16), Integer.parseInt(spec.substring(5, 7), 16));
						} else {
							switch (spec) {
							case "red":
								color = Color.red;
								break;
							case "orange":
								color = Color.orange;
								break;
							case "yellow":
								color = Color.yellow;
								break;
							case "green":
								color = Color.green;
								break;
							case "blue":
								color = Color.blue;
								break;
							case "pink":
								color = Color.pink;
								break;
							case "magenta":
								color = Color.magenta;
								break;
							case "cyan":
								color = Color.cyan;
								break;
							case "gray":
								color = Color.gray;
								break;
							case "lightgray":
								color = Color.lightGray;
								break;
							case "darkgray":
								color = Color.darkGray;
								break;
							case "white":
								System.err.println("you won't see white on white...");
								color = Color.white;
								break;
							case "black":
								color = Color.black;
								break;
							default:
								throw new IllegalArgumentException("Invalid format, unknown color");
							}
						}
						break;
					case "a":
						switch (spec.substring(index + 1)) {
						case "left":
							alignment = StyleConstants.ALIGN_LEFT;
							break;
						case "right":
							alignment = StyleConstants.ALIGN_RIGHT;
							break;
						case "center":
							alignment = StyleConstants.ALIGN_CENTER;
							break;
						default:
							throw new IllegalArgumentException("Invalid format, unknown alignment");
						}
						break;
					}
				}

				// Every tag except "[/]" pushes a state, so a later "[/]" returns to the state
				// before it. The first, default entry is never popped.
				if (!tag.equals("/")) {
					undo.add(new State(color, bold, italic, underline, alignment));
				}
			} catch (IndexOutOfBoundsException | IOException f) {
				return false;
			}

			// The text after the tag is drawn with the state the tag just set.
			if (add) {
				addToChat(parts[i], color, bold, italic, underline, alignment);
			}
		}

		return true;
	}

	/**
	 * Shows a tray balloon; without a tray the message only goes to stderr.
	 */
	static void displayMessage(String title, String message, TrayIcon.MessageType type) {
		if (trayIcon != null) {
			trayIcon.displayMessage(title, message, type);
		} else {
			// show some cool dialog
			System.err.println("show some cool dialog");
		}
	}

	/**
	 * Without a tray, the window title carries the text instead.
	 */
	static void setToolTip(String tt) {
		if (trayIcon != null) {
			trayIcon.setToolTip(tt);
		} else {
			frame.setTitle(tt);
		}
	}

	/**
	 * Copies the whole response into the file and returns false on an IOException.
	 */
	private static boolean download(String url, String file) {
		try {
			URL website = new URL(url);
			ReadableByteChannel rbc = Channels.newChannel(website.openStream());
			FileOutputStream fos = new FileOutputStream(file);
			fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
			fos.close();
			rbc.close();

			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	private static String download(String url) throws IOException {
		Scanner s = new Scanner((new URL(url)).openStream(), "UTF-8");
		// The "\\A" delimiter makes the scanner return the whole stream as one token; an empty
		// response makes next() throw NoSuchElementException.
		String res = s.useDelimiter("\\A").next();
		s.close();

		return res;
	}

	/**
	 * rooms.php answers one room per line as "id name", and this keeps the text before the first
	 * space; "42 Lobby" gives "42". A reply of exactly "invalid user!" adds a red notice, unless
	 * the pane already ends with one, and throws IllegalAccessError, which the callers treat as a
	 * rejected user.
	 */
	private static String[] getRooms() throws IOException {
		String[] rooms = download(server + "rooms.php?u=" + username).split("\n");
		if (rooms.length == 1 && rooms[0].equals("invalid user!")) {
			if (!chat.getText().endsWith("Invalid user!\r\n")) {
				addToChat("Invalid user!\n", Color.red);
			}
			throw new IllegalAccessError("invalid user!");
		}
		for (int i = 0; i < rooms.length; i++) {
			if (rooms[i].contains(" ")) {
				rooms[i] = rooms[i].substring(0, rooms[i].indexOf(' '));
			}
		}
		return rooms;
	}

	/**
	 * Same request as getRooms, but keeps the text after the first space; "42 Lobby" gives
	 * "Lobby", and a line without a space is used whole.
	 */
	private static String[] getRoomNames() throws IOException {
		String[] rooms = download(server + "rooms.php?u=" + username).split("\n");
		if (rooms.length == 1 && rooms[0].equals("invalid user!")) {
			if (!chat.getText().endsWith("Invalid user!\r\n")) {
				addToChat("Invalid user!\n", Color.red);
			}
			throw new IllegalAccessError("invalid user!");
		}
		for (int i = 0; i < rooms.length; i++) {
			if (rooms[i].contains(" ")) {
				rooms[i] = rooms[i].substring(rooms[i].indexOf(' ') + 1);
			}
		}
		return rooms;
	}

	/**
	 * Takes the lock. An empty id selects the global feed; any other id must appear in a fresh
	 * getRooms reply, or the lock is released and IllegalArgumentException is thrown. An
	 * IOException from getRooms leaves the lock set, and al clears it.
	 */
	private static void switchRooms(String room) throws IOException {
		while (checking) {
			System.out.print("");
		}
		checking = true;

		if (room.equals("")) {
			currentRoom = "";
			checking = false;

			return;
		}

		for (String r : getRooms()) {
			if (room.equals(r)) {
				currentRoom = room;
				checking = false;

				return;
			}
		}

		checking = false;
		throw new IllegalArgumentException("invalid room!");
	}

	/**
	 * Runs under the lock. The current room's full history is fetched the first time (the &l
	 * form), and later polls fetch only new lines. Every other room is checked for its unread
	 * count, and the global feed is read through the last cursor when no room is selected.
	 */
	static void checkForMessages() throws IOException {
		while (checking) {
			System.out.print("");
		}
		checking = true;

		String[] rooms = getRooms();
		boolean unreadChanged = false;
		int totalUnread = 0;
		for (String room : rooms) {
			if (currentRoom.equals(room)) {
				if (!chats.containsKey(room)) {
					// not loaded yet
					ArrayList<String> loaded = new ArrayList<String>();

					String[] lines = download(server + "msgs.php?u=" + username + "&r=" + room + "&l").split("\n");
					for (String msg : lines) {
						loaded.add(msg);
						try {
							parseChat(msg + '\n', true);
						} catch (IllegalArgumentException f) {
							f.printStackTrace();
						}
					}

					chats.put(room, loaded);
					unread.put(room, 0);
				} else {
					String[] lines = download(server + "msgs.php?u=" + username + "&r=" + room).split("\n");
					for (String msg : lines) {
						chats.get(room).add(msg);
						try {
							parseChat(msg + '\n', true);
						} catch (IllegalArgumentException f) {
							f.printStackTrace();
						}
					}
				}

				unread.put(room, 0);
			} else {
				// put returns the previous count, which is null on the first poll, so a first
				// count also counts as a change. For example, old 2 and new 3 marks a change and
				// brings up the balloon.
				Integer old = unread.put(room, Integer.parseInt(download(server + "unread.php?u=" + username + "&r=" + room)));
				totalUnread += unread.get(room);
				if (!unread.get(room).equals(old)) {
					unreadChanged = true;
				}
			}
		}

		// The balloon appears only when the total is non-zero and at least one room's count
		// changed since the last poll.
		if (totalUnread == 0) {
			setToolTip("RMC");
		} else if (unreadChanged) {
			displayMessage("Alert!", "You have " + totalUnread + " unread messages!", TrayIcon.MessageType.INFO);
			setToolTip(totalUnread + " new messages");
		}

		if (currentRoom.equals("")) {
			// "57\nhello" sets last to 57 and shows "hello"; any other first line throws
			// NumberFormatException out of the poll.
			String[] msgs = download(server + "msgs.php?l=" + last).split("\n");
			last = Integer.parseInt(msgs[0]);

			for (int i = 1; i < msgs.length; i++) {
				try {
					parseChat(msgs[i] + '\n', true);
				} catch (IllegalArgumentException f) {
					f.printStackTrace();
				}
			}
		}
		chat.repaint();

		checking = false;
	}

	private static boolean sendMessage(String msg) {
		try {
			// Only the message text is URL-encoded. On a connection error, the red notice is
			// shown, false is returned and the text stays in the field.
			return download(server + "send.php?&u=" + username + "&r=" + currentRoom + "&m=" + URLEncoder.encode(msg, "UTF-8")).equals("1");
		} catch (NumberFormatException e) {
			addToChat("Invalid user or room!\n", Color.red);
		} catch (IOException e) {
			addToChat("Connection error!\n", Color.red);
			e.printStackTrace();
		}

		return false;
	}
}
