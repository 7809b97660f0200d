/*
 * Tests drive an ApplicationWindow attached to a Swing login window and read its answers from what
 * it prints to standard output. startHelper runs once per class: it copies everything written to
 * System.out into the shared SENT buffer, then creates the one Jho instance every test uses.
 * Before each test the buffer is cleared, a fresh login window is built on the event dispatch
 * thread and the test waits for it to be attached. Results are then checked as text lines such as
 * "text 7: bob" found in the buffer. Changes to controls happen later on the event dispatch
 * thread, so those checks poll with waitUntil.
 */
package com.brinotec.vgo.ho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Choice;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The agent's calls, run under Xvfb through the helper as the example starts it. */
public class JhoTest {
	private static Jho jho;
	/**
	 * Guarded by synchronizing on itself, because bytes arrive from whichever thread prints while
	 * tests reset and read it from the test thread.
	 */
	private static final ByteArrayOutputStream SENT = new ByteArrayOutputStream();
	/**
	 * Passed to every call as the queue argument; getComps refuses an object that is not this
	 * queue.
	 */
	private static final EventQueue QUEUE = Toolkit.getDefaultToolkit().getSystemEventQueue();
	private JFrame frame;
	private ApplicationWindow app;

	@BeforeClass
	public static void startHelper() {
		// Kept so each byte still reaches the real console after being copied into SENT.
		final PrintStream out = System.out;
		System.setOut(new PrintStream(new java.io.OutputStream() {
			public void write(int b) {
				synchronized (SENT) { SENT.write(b); }
				out.write(b);
			}
		}, true));
		// Created only after System.out is replaced, so anything it prints from then on is
		// captured.
		jho = new Jho();
	}

	/**
	 * Decodes the whole buffer with the platform default charset; callers match substrings in it.
	 */
	private static String sent() {
		synchronized (SENT) { return SENT.toString(); }
	}

	@Before
	public void openLoginWindow() throws Exception {
		// Cleared before the window opens, so the "attached" line a test looks for comes from this
		// test's own window.
		synchronized (SENT) { SENT.reset(); }
		// invokeAndWait makes sure frame is assigned and visible before waitForAttach reads it.
		SwingUtilities.invokeAndWait(() -> { frame = LoginExample.createLoginWindow(); frame.setVisible(true); });
		app = LoginExample.waitForAttach(jho, frame);
		assertNotNull(app);
	}

	@After
	public void closeLoginWindow() throws Exception {
		// Also runs after tests that already disposed the frame themselves.
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	// The condition is read on the event dispatch thread, where Swing changes the controls.
	private static void waitUntil(java.util.function.BooleanSupplier condition) throws Exception {
		// A one-element array because the lambda cannot assign a local variable; 50 tries with 100
		// ms sleeps give the condition about five seconds before the assertion fails.
		boolean[] met = new boolean[1];
		for (int i = 0; i < 50; i++) {
			SwingUtilities.invokeAndWait(() -> met[0] = condition.getAsBoolean());
			if (met[0]) break;
			Thread.sleep(100);
		}
		assertTrue(met[0]);
	}

	private String id(String name) throws Exception {
		return LoginExample.idOf(app, name);
	}

	private String text(String id) throws Exception {
		// Clearing first means the trimmed result holds only this call's line, e.g. "text 7: bob".
		synchronized (SENT) { SENT.reset(); }
		assertTrue(app.getText(QUEUE, 7, id));
		return sent().trim();
	}

	@Test
	public void frameIsAttachedThenRemovedWhenClosed() throws Exception {
		// The handle is printed in hex, and the captured output is the failure message.
		assertTrue(sent(), sent().contains("attached " + Integer.toHexString(app.getJHOHelperHandlerDlg())));
		SwingUtilities.invokeAndWait(() -> frame.dispose());
		waitUntil(() -> sent().contains("disabled " + Integer.toHexString(app.getJHOHelperHandlerDlg())));
		assertNull(jho.findApplicationWindow(frame));
	}

	@Test
	public void dialogIsAttachedThenRemovedWhenClosed() throws Exception {
		final JDialog[] dialog = new JDialog[1];
		SwingUtilities.invokeAndWait(() -> { dialog[0] = new JDialog((Frame) null, "Question"); dialog[0].add(new JTextField(8)); dialog[0].pack(); dialog[0].setVisible(true); });
		assertNotNull(LoginExample.waitForAttach(jho, dialog[0]));
		SwingUtilities.invokeAndWait(() -> dialog[0].dispose());
		// Polled because the window is removed some time after dispose returns.
		waitUntil(() -> jho.findApplicationWindow(dialog[0]) == null);
	}

	@Test
	public void internalFrameGetsShadowWindowThenRemoved() throws Exception {
		final JInternalFrame[] inner = new JInternalFrame[1];
		final JFrame[] outer = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			outer[0] = new JFrame("Desk");
			JDesktopPane desk = new JDesktopPane();
			inner[0] = new JInternalFrame("Inner", true, true);
			inner[0].add(new JTextField(8));
			inner[0].setBounds(10, 10, 150, 80);
			inner[0].setVisible(true);
			desk.add(inner[0]);
			outer[0].setContentPane(desk);
			outer[0].setSize(300, 200);
			outer[0].setVisible(true);
		});
		// The internal frame is not a top-level window, yet Jho is expected to track it, and the
		// printed line carries its title after ": ".
		waitUntil(() -> jho.hasWindow(inner[0]));
		assertTrue(sent(), sent().contains(": Inner"));
		SwingUtilities.invokeAndWait(() -> inner[0].dispose());
		waitUntil(() -> sent().contains("destroyed "));
		assertFalse(jho.hasWindow(inner[0]));
		SwingUtilities.invokeAndWait(() -> outer[0].dispose());
	}

	@Test
	public void getCompsSendsEveryControlId() {
		assertTrue(app.getComps(QUEUE, 7));
		// The last path step is the child index plus one: the user field is content pane child 0
		// and ends in 1, while the OK button is child 3 and ends in 4.
		assertTrue(sent(), sent().contains("comp 7: 1:1:2:1:1,user,class javax.swing.JTextField,text"));
		assertTrue(sent(), sent().contains("comp 7: 1:1:2:1:4,ok,class javax.swing.JButton,push button"));
		assertFalse(app.getComps("not a queue", 7));
	}

	@Test
	public void comboItemsOfEveryListKind() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JList list = new JList(new String[] { "red", "green" });
			list.setName("jlist");
			java.awt.List awtList = new java.awt.List();
			awtList.setName("awtlist");
			awtList.add("north");
			Choice choice = new Choice();
			choice.setName("choice");
			choice.add("tea");
			frame.getContentPane().add(list);
			frame.getContentPane().add(awtList);
			frame.getContentPane().add(choice);
		});
		// The login window's "domain" control is expected to list office and lab; the other three
		// are added above. Each item must appear on its own line.
		assertTrue(app.getComboItems(QUEUE, 7, id("domain")));
		assertTrue(app.getComboItems(QUEUE, 7, id("jlist")));
		assertTrue(app.getComboItems(QUEUE, 7, id("awtlist")));
		assertTrue(app.getComboItems(QUEUE, 7, id("choice")));
		for (String item : new String[] { "office", "lab", "red", "green", "north", "tea" })
			assertTrue(sent(), sent().contains("comp 7: " + item + "\n"));
		// A push button has no items, so this call gives false.
		assertFalse(app.getComboItems(QUEUE, 7, id("ok")));
	}

	@Test
	public void highlightOnceThenRestore() throws Exception {
		String ok = id("ok");
		assertTrue(app.highlight(QUEUE, ok, true));
		assertFalse(app.highlight(QUEUE, ok, true));
		assertTrue(app.highlight(QUEUE, ok, false));
		assertFalse(app.highlight(QUEUE, ok, false));
		assertTrue(app.highlight(QUEUE, ok, true));
		assertTrue(app.highlight(QUEUE, ok, false));
	}

	@Test
	public void textOfFieldRoleGetterAndProperty() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JTextField user = (JTextField) frame.getContentPane().getComponent(0);
			user.setText("bob");
			user.setToolTipText("your name");
		});
		assertEquals("text 7: bob", text(id("user")));
		// A ":getter=...:" suffix makes the text come from that method, here the tooltip instead
		// of the field's text.
		assertEquals("text 7: your name", text(id("user") + ":getter=getToolTipText:"));
		// An id ending in "=property" reads the frame's title, which the login window sets to
		// "Login".
		assertEquals("text 7: Login", text("title,null,class javax.swing.JFrame,=property"));
		// Path 1:9 points at no control, so the call gives false.
		assertFalse(app.getText(QUEUE, 7, "1:9,ghost,class javax.swing.JButton"));
	}

	@Test
	public void screenBoundsAndItemWindow() throws Exception {
		JButton ok = (JButton) frame.getContentPane().getComponent(3);
		Point p = ok.getLocationOnScreen();
		assertTrue(app.getScreenBounds(QUEUE, 7, id("ok")));
		// Expected as screen x,y followed by width,height of the button.
		assertTrue(sent(), sent().contains("text 7: " + p.x + "," + p.y + "," + ok.getWidth() + "," + ok.getHeight()));
		assertEquals("text 7: " + app.getWindows_hWnd(), itemWindow(id("ok")));
	}

	private String itemWindow(String id) {
		synchronized (SENT) { SENT.reset(); }
		assertTrue(app.getItemWindow(QUEUE, 7, id));
		return sent().trim();
	}

	@Test
	public void injectClearAndClick() throws Exception {
		final JTextField user = (JTextField) frame.getContentPane().getComponent(0);
		final JLabel status = (JLabel) frame.getContentPane().getComponent(4);
		// a failing injector leaves the queue running
		ApplicationWindowAccessBase access = (ApplicationWindowAccessBase) app;
		// Queued ahead of the real injections below, which must still take effect for the test to
		// pass.
		access.getInjector().addWork(access.new Injector(QUEUE, null, 0, "") {
			public void inject() { throw new IllegalStateException("broken"); }
		});
		// As used here, sub-command 2 sets text, 3 clicks and 1 clears. inject returns before the
		// change is made, so each effect is awaited.
		assertTrue(app.inject(QUEUE, id("user"), "2:carol", 7));
		waitUntil(() -> user.getText().equals("carol"));
		assertTrue(app.inject(QUEUE, id("ok"), "3:", 7));
		waitUntil(() -> status.getText().equals("Welcome carol"));
		assertTrue(app.inject(QUEUE, id("user"), "1:", 7));
		waitUntil(() -> user.getText().isEmpty());
		assertTrue(app.inject(QUEUE, "title,null,class javax.swing.JFrame,=property", "2:Renamed", 7));
		waitUntil(() -> frame.getTitle().equals("Renamed"));
	}

	@Test
	public void injectRetriesUntilTheControlAppears() throws Exception {
		final JTextField late = new JTextField(8);
		// No sixth content pane child exists yet, but inject still returns true. The field is
		// added 300 ms later at index 5, path step 6, and is expected to receive the text.
		assertTrue(app.inject(QUEUE, "1:1:2:1:6,late,class javax.swing.JTextField,text", "2:later", 7));
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> { frame.getContentPane().add(late); frame.validate(); });
		waitUntil(() -> late.getText().equals("later"));
	}

	@Test
	public void matchEachSubCommand() throws Exception {
		String status = id("status");
		// Sub-command 4 is true for a control that exists and 5 for one that does not. Sub-command
		// 6 needs the whole text, "Please log in", while 7 accepts a part of it.
		assertTrue(app.match(QUEUE, status, "4:", 7));
		assertFalse(app.match(QUEUE, status, "5:", 7));
		assertTrue(app.match(QUEUE, "1:1:2:1:9,gone,class javax.swing.JLabel", "5:", 7));
		assertFalse(app.match(QUEUE, "1:1:2:1:9,gone,class javax.swing.JLabel", "4:", 7));
		assertTrue(app.match(QUEUE, status, "6:Please log in", 7));
		assertFalse(app.match(QUEUE, status, "6:Please", 7));
		assertTrue(app.match(QUEUE, status, "7:log", 7));
		assertFalse(app.match(QUEUE, status, "7:Welcome", 7));
	}

	@Test
	public void unknownSubCommandAndMalformedIdAreRefused() throws Exception {
		// All of these are refused: sub-command 9, inject with sub-command 4, a value without a
		// numeric prefix, an id without commas and a non-numeric path.
		assertFalse(app.match(QUEUE, id("status"), "9:x", 7));
		assertFalse(app.inject(QUEUE, id("user"), "4:", 7));
		assertFalse(app.inject(QUEUE, id("user"), "alice", 7));
		assertFalse(app.inject(QUEUE, "no id", "2:x", 7));
		assertFalse(app.match(QUEUE, "x:y,name,class", "4:", 7));
		assertFalse(app.getText(QUEUE, 7, "garbage"));
	}

	@Test
	public void controlIdParsingAndEquality() throws Exception {
		// The form is path, name, class, optional role, then ":key=value:" options.
		ControlId id = new ControlId("1:2:3,ok,class javax.swing.JButton,push button:getter=getLabel:setter=setLabel:clicker=doClick:");
		assertEquals("1:2:3", id.idString());
		assertEquals("ok", id.getName());
		assertEquals("getLabel", id.getRoleGetter());
		assertEquals("setLabel", id.getRoleSetter());
		assertEquals("doClick", id.getRoleClicker());
		// Equality ignores the name and the options and compares path and class, as the next three
		// checks show.
		assertEquals(id, new ControlId("1:2:3,other,class javax.swing.JButton"));
		assertFalse(id.equals(new ControlId("1:2:4,ok,class javax.swing.JButton")));
		assertFalse(id.equals(new ControlId("1:2:3,ok,class javax.swing.JLabel")));
		assertFalse(id.equals(new ControlId("title,null,class javax.swing.JButton,=property")));
		// The literal name "null" gives a null name.
		assertNull(new ControlId("1,null,class javax.swing.JFrame").getName());
		assertTrue(new ControlId("title,null,class javax.swing.JFrame,=property").hasProperty());
		try {
			new ControlId("1:2");
			// Reached only when no exception is thrown, and then it fails the test.
			assertTrue(false);
		} catch (InvalidControlIdException expected) {
		}
	}

	@Test
	public void treeLookupsThatMiss() throws Exception {
		final ComponentTreeRoot root = app.getRoot();
		// Each miss must throw: a root child index that does not exist, a step below a leaf field,
		// and the user field's path with the wrong class.
		for (String miss : new String[] { "1:5,x,class javax.swing.JRootPane", "1:1:2:1:1:1,x,class javax.swing.JPanel",
				"1:1:2:1:1,user,class javax.swing.JPasswordField" }) {
			try {
				root.getTargetComponent(miss);
				assertTrue(miss, false);
			} catch (InvalidControlIdException expected) {
			}
		}
		assertEquals(frame.getContentPane().getComponent(0), root.getTargetComponent(id("user")));
	}

	@Test
	public void javaVersions() {
		String real = System.getProperty("java.version");
		try {
			// Each row pairs a version string with the expected number. For 1.x the second number
			// is kept up to 6, so 1.7.0 and 1.8.0_392 give 6. The newer forms "9" and "17.0.15"
			// give 6, and "beta" gives 0.
			String[][] cases = { { "1.0.2", "0" }, { "1.1.8", "1" }, { "1.3.1", "3" }, { "1.4.2_19", "4" }, { "1.6.0", "6" },
					{ "1.7.0", "6" }, { "1.8.0_392", "6" }, { "9", "6" }, { "17.0.15", "6" }, { "beta", "0" } };
			for (String[] c : cases) {
				System.setProperty("java.version", c[0]);
				assertEquals(c[0], Integer.parseInt(c[1]), JavaVersion.determineJavaVersion().getVersion());
			}
		} finally {
			// Restored so the last check and later tests see the JVM's real version.
			System.setProperty("java.version", real);
		}
		assertEquals(JavaVersion.ENUM_JAVA_VERSION_1_6, jho.getJavaVersion().getVersion());
	}
}
