import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The MIDlet running in MicroEmulator's headless phone, worked by its keys and commands as a user
 * would. Records are kept in files under a home of this test JVM's own, so a MIDlet started again
 * finds what the last one saved.
 */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7, KEY_3 = 51;

	static File home;

	static GameMidlet midlet;

	static AdventureCanvas canvas;

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + (canvas == null ? "" : " in state " + canvas.state + ", phase " + canvas.phase));
			Thread.sleep(10);
		}
	}

	/**
	 * A new phone with no records.
	 */
	static AdventureCanvas start() throws Exception {
		if (home == null) {
			home = File.createTempFile("phone", "");
			System.setProperty("user.home", home.getPath());
		}
		delete(home);
		home.mkdirs();
		return restart();
	}

	static void delete(File f) {
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			delete(files[i]);
		f.delete();
	}

	/**
	 * Starts the MIDlet again on the records there are.
	 */
	static AdventureCanvas restart() throws Exception {
		Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--propertiesjad", "adventure.jad", "--appclassloader", "system", "--rms", "file", "GameMidlet" });
		waitFor("the MIDlet", new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() instanceof GameMidlet && ((GameMidlet) MIDletBridge.getCurrentMIDlet()).canvas != null;
			}
		});
		midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		canvas = midlet.canvas;
		watchPaints();
		return canvas;
	}

	/**
	 * Ends the MIDlet as the host does, so the next test starts alone.
	 */
	static void stop() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() == midlet)
			MIDletBridge.getMIDletAccess().destroyApp(true);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/**
	 * A key pressed and released; returns once the phone has handled both.
	 */
	static void press(int key) throws Exception {
		display().keyPressed(key);
		display().keyReleased(key);
		final CountDownLatch handled = new CountDownLatch(1);
		display().getDisplay().callSerially(new Runnable() {
			public void run() {
				handled.countDown();
			}
		});
		if (!handled.await(20, TimeUnit.SECONDS))
			throw new AssertionError("key " + key + " not handled");
	}

	/**
	 * A command, once the last one has been carried out.
	 */
	static void command(Command c) throws Exception {
		settle();
		display().commandAction(c, current());
	}

	// Commands change state on a thread of their own; a user is never quick enough to act before
	// it ends.
	static void settle() throws Exception {
		waitFor("the last command", () -> canvas.taskThread == null || !canvas.taskThread.isAlive());
	}

	/**
	 * From the start to the main menu: the loading ends, then a key.
	 */
	static List mainMenu() throws Exception {
		start();
		waitFor("the loading", new Condition() {
			public boolean holds() {
				return canvas.loaded;
			}
		});
		press(FIRE);
		return waitForList(canvas.getText(201));
	}

	static List waitForList(final String title) throws Exception {
		waitFor("the list " + title, new Condition() {
			public boolean holds() {
				return current() instanceof List && title.equals(current().getTitle());
			}
		});
		return (List) current();
	}

	/**
	 * Selects the row of the current list that reads text.
	 */
	static void choose(String text) throws Exception {
		settle();
		List list = (List) current();
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(text)) {
				list.setSelectedIndex(i, true);
				display().commandAction(List.SELECT_COMMAND, list);
				return;
			}
		throw new AssertionError("no row " + text);
	}

	/**
	 * The canvas on show in play, at phase.
	 */
	static void waitForPlay(int phase) throws Exception {
		waitFor("play", () -> current() == canvas && canvas.state == 2);
		waitForPhase(phase);
	}

	/**
	 * In room, its entry script run and play back at the verb bar, which names a verb again.
	 */
	static void waitForRoom(String room) throws Exception {
		waitFor("the " + room, () -> room.equals(canvas.entryNames[0]) && canvas.phase == 3 && canvas.statusText.length() > 0 && canvas.statusText != canvas.statusLines[0]);
	}

	/**
	 * Phase shown: the game thread sets a phase in the middle of its frame and clears a key that
	 * comes before the frame ends, so a user acts only on what has been painted after it.
	 */
	static void waitForPhase(final int phase) throws Exception {
		waitFor("phase " + phase, new Condition() {
			public boolean holds() {
				return canvas.phase == phase;
			}
		});
		final int p = paints;
		waitFor("phase " + phase + " shown", () -> paints >= p + 2);
	}

	/**
	 * New game from the main menu: play begins with the intro text.
	 */
	static AdventureCanvas intro() throws Exception {
		mainMenu();
		choose(canvas.getText(31));
		waitForPlay(10);
		return canvas;
	}

	/**
	 * New game, the intro dismissed with back: play in the hall.
	 */
	static AdventureCanvas newGame() throws Exception {
		intro();
		press(KEY_3);
		waitForPhase(3);
		return canvas;
	}

	/**
	 * Moves right along the verb bar to verb v.
	 */
	static void verb(int v) throws Exception {
		for (int i = 0; i < 6 && canvas.selectedVerb != v; i++)
			press(RIGHT);
		if (canvas.selectedVerb != v)
			throw new AssertionError("no verb " + v);
	}

	/**
	 * In an open list (verb list, inventory submenu or second list), moves down to row and
	 * selects it.
	 */
	static void pick(final String row) throws Exception {
		waitFor("the row " + row, new Condition() {
			public boolean holds() {
				for (int i = 0; i < canvas.itemCount; i++)
					if (canvas.rowTexts[i].toString().equals(row))
						return true;
				return false;
			}
		});
		for (int i = 0; i < canvas.itemCount && !canvas.rowTexts[canvas.selectedIndex].toString().equals(row); i++)
			press(DOWN);
		if (!canvas.rowTexts[canvas.selectedIndex].toString().equals(row))
			throw new AssertionError("no row " + row);
		press(FIRE);
	}

	/**
	 * Verb v, then its row: the verb list opened and the row selected.
	 */
	static void act(int v, String row) throws Exception {
		verb(v);
		press(FIRE);
		waitForPhase(5);
		pick(row);
	}

	/**
	 * Waits for a text to show in full and returns it.
	 */
	static String reply() throws Exception {
		waitForPhase(28);
		return text();
	}

	/**
	 * Verb v on row, then the reply it gives, dismissed.
	 */
	static String answer(int v, String row) throws Exception {
		act(v, row);
		String text = reply();
		dismiss();
		return text;
	}

	/**
	 * Inventory item, submenu row, then the other row; returns the reply, dismissed.
	 */
	static String answer(String item, int row, String other) throws Exception {
		inventory(item, row);
		pick(other);
		String text = reply();
		dismiss();
		return text;
	}

	static String text() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 9; i++)
			sb.append(canvas.displayLines[i]);
		return sb.toString().trim();
	}

	/**
	 * Select on a text: play goes on at the verb bar.
	 */
	static void dismiss() throws Exception {
		press(FIRE);
		waitForPhase(3);
	}

	/**
	 * Inventory item, then submenu row; the second list opens for every row but the first.
	 */
	static void inventory(String item, int row) throws Exception {
		act(5, item);
		waitForPhase(17);
		for (int i = 0; i < 4 && canvas.selectedIndex != row; i++)
			press(DOWN);
		press(FIRE);
		if (row > 0)
			waitForPhase(20);
	}

	/**
	 * From the hall: takes key and cord, opens the door with the key and walks into the garden,
	 * where the sprite plays and the timer's text comes up and is dismissed.
	 */
	static void toGarden() throws Exception {
		answer(2, "key");
		answer(2, "cord");
		answer("key", 2, "door");
		act(3, "garden");
		waitFor("the garden", () -> canvas.imageId == 0x81);
		reply();
		dismiss();
	}

	/**
	 * The inventory of the game in play.
	 */
	static String items() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < canvas.inventoryCounts[canvas.invSlot]; i++)
			sb.append(i == 0 ? "" : ",").append(canvas.inventoryTexts[canvas.invSlot][i]);
		return sb.toString();
	}

	static String list(StringBuffer[] list, int count) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++)
			sb.append(i == 0 ? "" : ",").append(list[i]);
		return sb.toString();
	}

	static volatile int wantX = -1, wantY, seen, paints;

	/**
	 * The colour at (x, y) of the screen: read right after the next paint, or now if nothing
	 * paints.
	 */
	static int pixel(int x, int y) throws Exception {
		seen = -1;
		wantY = y;
		wantX = x;
		for (int i = 0; i < 30 && wantX != -1; i++)
			Thread.sleep(10);
		if (wantX != -1) {
			wantX = -1;
			seen = screen().getRGB(x, y);
		}
		return seen & 0xFFFFFF;
	}

	static BufferedImage screen() {
		return (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage()).getImage();
	}

	// Reads the wanted pixel as each paint ends.
	static void watchPaints() throws Exception {
		Field f = J2SEDeviceDisplay.class.getDeclaredField("context");
		f.setAccessible(true);
		EmulatorContext context = (EmulatorContext) f.get(DeviceFactory.getDevice().getDeviceDisplay());
		((NoUiDisplayComponent) context.getDisplayComponent()).addDisplayRepaintListener(new DisplayRepaintListener() {
			public void repaintInvoked(MutableImage image) {
				paints++;
				if (wantX != -1) {
					seen = screen().getRGB(wantX, wantY);
					wantX = -1;
				}
			}
		});
	}

	/**
	 * Pushes a value on the script stack as an opcode does: a number as a byte, else as text.
	 */
	static void push(Object value) {
		ScriptValue v = new ScriptValue();
		if (value instanceof Integer) {
			v.type = 6;
			v.byteValue = ((Integer) value).byteValue();
		} else {
			v.type = 3;
			v.text.append(value);
		}
		canvas.pushValue(v);
	}

	/**
	 * From play to the menu: the game thread stops, so the script's state can be worked on.
	 */
	static void pause() throws Exception {
		press(SOFT_RIGHT);
		waitForList("Adventure");
	}

	/**
	 * Index of a sound id in the player pool, or -1.
	 */
	static int player(int id) {
		for (int i = 0; i < canvas.playerCount; i++)
			if (canvas.playerIds[i] == id)
				return i;
		return -1;
	}
}
