/*
 * Plays the sample adventure with the phone's keys through Phone's helpers, each test from a new
 * start. Waits are keyed to phases that Phone's helpers name: 10 the intro, 3 the verb bar, 5 an
 * open verb list, 28 a text shown in full, 17 the inventory submenu and 20 its second list. Where
 * a test drives script state directly, it first pauses to the menu so the game thread stops. It
 * then pushes values, calls canvas methods or sets fields, and resumes. The last two tests check
 * drawing instead: tile pixels in the canvas buffer and colours sampled from the screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

/**
 * The sample adventure played with the phone's keys, each job from the program's start.
 */
public class PlayTest {
	/**
	 * Verb indices as used for selectedVerb and slotCounts; Phone.verb reaches each by pressing
	 * RIGHT at most 6 times.
	 */
	static final int LOOK = 0, USE = 1, TAKE = 2, WALK = 3, TALK = 4, INVENTORY = 5;

	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	@Test
	public void newGameShowsTheIntroThenSelectEntersTheHall() throws Exception {
		AdventureCanvas c = Phone.intro();
		// Select does nothing until the text has been read to its end.
		Phone.press(Phone.FIRE);
		// DOWN scrolls the text until all of it has been read; only then does the wait for phase
		// 28 end.
		while (!c.messagesDone)
			Phone.press(Phone.DOWN);
		Phone.waitForPhase(28);
		// Select on the full text leaves the intro for play at the verb bar.
		Phone.press(Phone.FIRE);
		Phone.waitForPhase(3);
		assertEquals("hall", c.entryNames[0]);
		assertEquals(0x80, c.imageId);
		assertTrue(c.objectVisible[0] && c.objectImageIds[0] == 0x82);
		assertEquals(LOOK, c.selectedVerb);
		assertEquals("Look", c.statusText);
		// Left from the first verb wraps round past the empty inventory, talk and walk.
		Phone.press(Phone.LEFT);
		assertEquals(TAKE, c.selectedVerb);
		assertEquals("Take", c.statusText);
	}

	@Test
	public void verbListsGiveTheirTextsAndTakingMovesItemsToTheInventory() throws Exception {
		AdventureCanvas c = Phone.newGame();
		assertEquals("A heavy wooden door.", Phone.answer(LOOK, "door"));
		assertEquals("A small brass key.", Phone.answer(LOOK, "key"));
		assertEquals(c.getText(547), Phone.answer(LOOK, "cord"));
		assertEquals("The door is locked.", Phone.answer(USE, "door"));
		// Play count of sound 193 before the takes; each take below plays it once, hence plus 2.
		int sound = c.playerUseCounts[Phone.player(193)];
		Phone.answer(TAKE, "key");
		Phone.answer(TAKE, "cord");
		// Taken items leave the take list and the look list, which keeps only the door; the
		// inventory is sorted.
		assertEquals("", Phone.list(c.takeTexts, c.slotCounts[TAKE]));
		assertEquals("door", Phone.list(c.lookTexts, c.slotCounts[LOOK]));
		assertEquals("cord,key", Phone.items());
		assertEquals(sound + 2, c.playerUseCounts[Phone.player(193)]);
		// A list takes items up to its 15 places, each in its sorted place.
		Phone.pause();
		// 14 letters from n down to a, plus the door already there, fill exactly 15 places; each
		// is inserted in sorted order.
		for (char item = 'n'; item >= 'a'; item--) {
			Phone.push(String.valueOf(item));
			c.addLook();
		}
		assertEquals("a,b,c,d,door,e,f,g,h,i,j,k,l,m,n", Phone.list(c.lookTexts, c.slotCounts[LOOK]));
	}

	@Test
	public void inventorySubmenuLooksUsesAndFallsBackToTheDefaultReply() throws Exception {
		AdventureCanvas c = Phone.newGame();
		Phone.answer(TAKE, "key");
		Phone.answer(TAKE, "cord");
		// Row 0 of the submenu looks at the item; no second list opens for it.
		Phone.inventory("key", 0);
		assertEquals("A small brass key.", Phone.reply());
		Phone.dismiss();
		// Row 3 with the key has no script on the cord, so the default text 548 comes back, and
		// the walk list stays empty.
		assertEquals(c.getText(548), Phone.answer("cord", 3, "key"));
		assertEquals(0, c.slotCounts[WALK]);
		// The key's script on the door opens the walk list to the garden and hides object 0.
		assertEquals("The key turns and the door opens.", Phone.answer("key", 2, "door"));
		assertEquals("garden", Phone.list(c.walkTexts, c.slotCounts[WALK]));
		assertFalse(c.objectVisible[0]);
	}

	@Test
	public void cordAndHookMakeARopeInEitherOrder() throws Exception {
		AdventureCanvas c = Phone.newGame();
		Phone.toGarden();
		Phone.answer(TAKE, "hook");
		// The hook's own script.
		assertEquals("You tie the cord to the hook: a rope.", Phone.answer("cord", 3, "hook"));
		assertEquals("key,rope", Phone.items());
		// Again from a new game: the cord has no script for it, so the swap reaches the hook's.
		Phone.pause();
		// In play, New game asks first; yes restarts at the intro, and KEY_3 skips it.
		Phone.choose("New game");
		Phone.waitFor("the confirmation", () -> Phone.current() instanceof Form);
		Phone.command(c.yesCommand);
		Phone.waitForPlay(10);
		Phone.press(Phone.KEY_3);
		Phone.waitForPhase(3);
		Phone.toGarden();
		Phone.answer(TAKE, "hook");
		// The same result with the order reversed, now picked from the hook's submenu.
		assertEquals("You tie the cord to the hook: a rope.", Phone.answer("hook", 3, "cord"));
		assertEquals("key,rope", Phone.items());
	}

	@Test
	public void gardenPlaysItsSpriteThenItsTimerTalksTwiceAndLeadsBack() throws Exception {
		AdventureCanvas c = Phone.newGame();
		Phone.answer(TAKE, "key");
		Phone.answer("key", 2, "door");
		// Without the cord, toGarden is not used, so the sprite's wait can be watched from its
		// start.
		Phone.act(WALK, "garden");
		// The script waits while the sprite plays its frames to the last.
		Phone.waitForPhase(33);
		assertEquals(0x81, c.imageId);
		AnimatedSprite sprite = c.sprites[0];
		// Frame 1 shows while the script is still held in phase 33.
		Phone.waitFor("the second frame", () -> sprite.frame == 1);
		assertEquals(33, c.phase);
		Phone.waitForPhase(3);
		// The sprite does not loop: it stops on its last frame and is finished, which releases the
		// script.
		assertTrue(sprite.isFinished() && sprite.frame == sprite.frameCount() - 1);
		long entered = System.currentTimeMillis();
		// A second timer, added as a script does while the first still counts, fires as well.
		Phone.pause();
		// The second timer gets two more than the first timer's time left and the same label; the
		// test pushes them in that order before calling addTimer.
		Phone.push(c.timerLeft[0] + 2);
		Phone.push(c.timerLabels[0]);
		c.addTimer();
		Phone.choose("Resume");
		// Both timers give the same text, each more than 2000 ms after entering the garden.
		for (int i = 0; i < 2; i++) {
			assertEquals("A bird sings in the tree.", Phone.reply());
			assertTrue(System.currentTimeMillis() - entered > 2000);
			Phone.dismiss();
		}
		// Talking twice gives two different replies.
		String first = Phone.answer(TALK, "gardener");
		String second = Phone.answer(TALK, "gardener");
		assertEquals("Hello there. Mind the roses!", first);
		assertEquals("I told you: mind the roses.", second);
		Phone.act(WALK, "hall");
		Phone.waitForRoom("hall");
		assertEquals(0x80, c.imageId);
		// A wait on a sprite slot that holds none, as after a failed create, ends at once.
		Phone.pause();
		// Set while paused, since the game thread is stopped; resuming must clear the wait to -1
		// and return to the verb bar.
		c.waitSprite = 0;
		c.phase = 33;
		Phone.choose("Resume");
		Phone.waitForPhase(3);
		assertEquals(-1, c.waitSprite);
	}

	@Test
	public void givingTheRopeEndsTheGameWithItsMusic() throws Exception {
		AdventureCanvas c = Phone.newGame();
		Phone.toGarden();
		Phone.answer(TAKE, "hook");
		Phone.answer("hook", 3, "cord");
		// Waits until the title music has left the player pool, so the count of 1 below comes from
		// the ending alone.
		Phone.waitFor("the end of the title music", () -> Phone.player(192) == -1);
		// Row 1 of the submenu opens the second list, where the gardener is picked.
		Phone.inventory("rope", 1);
		Phone.pick("gardener");
		assertEquals("A rope! Just what I needed. Thank you.", Phone.reply());
		Phone.press(Phone.FIRE);
		// The ending shows text 549 as its first message row and text 550 as its body.
		Phone.waitForPhase(25);
		assertEquals(c.getText(549), c.messageRows[0]);
		assertEquals(c.getText(550), Phone.text());
		assertEquals(1, c.playerUseCounts[Phone.player(192)]);
	}

	@Test
	public void aLongTextWrapsScrollsAndBackDismissesIt() throws Exception {
		AdventureCanvas c = Phone.intro();
		// More lines than the 9 display lines, so the text must scroll.
		assertTrue(c.messageLines.size() > 9);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < c.messageLines.size(); i++) {
			// Every wrapped line fits within 221 pixels, and the lines joined with no separator
			// give back the whole text.
			assertTrue(c.measureText((String) c.messageLines.elementAt(i)) <= 221);
			all.append(c.messageLines.elementAt(i));
		}
		assertEquals(c.getText(546), all.toString().trim());
		// One DOWN scrolls by one line and UP scrolls back; KEY_3 then dismisses the text from
		// anywhere.
		Phone.press(Phone.DOWN);
		assertEquals(c.messageLines.elementAt(1), c.displayLines[0].toString());
		Phone.press(Phone.UP);
		assertEquals(c.messageLines.elementAt(0), c.displayLines[0].toString());
		Phone.press(Phone.KEY_3);
		Phone.waitForPhase(3);
		assertEquals("hall", c.entryNames[0]);
	}

	@Test
	public void theMenuInPlayResumesOrStartsOver() throws Exception {
		AdventureCanvas c = Phone.newGame();
		Phone.answer(TAKE, "key");
		// The right soft key opens the in-play menu, with Resume first; resuming returns to the
		// verb bar with the inventory kept.
		Phone.press(Phone.SOFT_RIGHT);
		List menu = Phone.waitForList("Adventure");
		assertEquals("Resume", menu.getString(0));
		Phone.choose("Resume");
		Phone.waitFor("play", () -> Phone.current() == c && c.state == 2);
		assertEquals(3, c.phase);
		assertEquals("key", Phone.items());
		Phone.pause();
		Phone.choose("New game");
		Phone.waitFor("the confirmation", () -> Phone.current() instanceof Form);
		Form form = (Form) Phone.current();
		assertEquals(c.getText(40), form.getTitle());
		assertEquals(c.getText(41), ((StringItem) form.get(0)).getText());
		Phone.command(c.yesCommand);
		Phone.waitForPlay(10);
		Phone.press(Phone.KEY_3);
		Phone.waitForPhase(3);
		assertEquals("hall", c.entryNames[0]);
		assertEquals("", Phone.items());
		// A new game empties the inventory and puts both items back on the take list.
		assertEquals("cord,key", Phone.list(c.takeTexts, c.slotCounts[TAKE]));
	}

	@Test
	public void aTileFlippedBothWaysComesOutTurnedHalfRound() throws Exception {
		Phone.mainMenu();
		AdventureCanvas c = Phone.canvas;
		Graphics g = Image.createImage(240, 320).getGraphics();
		int[] palette = new int[256];
		// Each palette entry i is set to the value i, so every buffer pixel reads as its own
		// palette index.
		for (int i = 1; i <= 4; i++)
			palette[i] = palette[i << 4] = i;
		// Rows 1 2 and 3 4 come out as 4 3 and 2 1: one byte a pixel, two pixels a byte, and
		// scaled to their own size.
		c.drawPackedTile(g, new byte[] { 1, 2, 3, 4 }, false, 2, 2, palette, 0, 0, true, true, 0, 0, 240, 320);
		// The packed 0x12 holds 1 in its high nibble, drawn left, and 2 in its low nibble; so it
		// matches the unpacked rows 1 2 drawn just before.
		c.drawPackedTile(g, new byte[] { 0x12, 0x34 }, true, 2, 2, palette, 2, 0, true, true, 0, 0, 240, 320);
		c.drawScaledTile(g, new byte[] { 1, 2, 3, 4 }, false, 2, 2, palette, 4, 0, 2, 2, true, true, 0, 0, 240, 320);
		int[] seen = new int[12];
		// Reads the first 6 pixels of buffer rows 0 and 1, covering the three 2-pixel-wide tiles
		// at x 0, 2 and 4.
		for (int i = 0; i < 12; i++)
			seen[i] = c.pixels[i / 6 * c.bufWidth + i % 6];
		assertArrayEquals(new int[] { 4, 3, 4, 3, 4, 3, 2, 1, 2, 1, 2, 1 }, seen);
	}

	@Test
	public void theGameScreenShowsTheFrameSceneDoorSelectorTextsListAndSprite() throws Exception {
		AdventureCanvas c = Phone.newGame();
		Phone.press(Phone.FIRE);
		Phone.waitForPhase(5);
		// Colours sampled with the verb list open: the frame, the scene, the door, the selector
		// under Look, and then text.
		assertEquals(0x3C2D23, Phone.pixel(5, 5));
		assertEquals(0x6E5A46, Phone.pixel(40, 30));
		assertEquals(0x78461E, Phone.pixel(140, 60));
		assertEquals(0xDCBE3C, Phone.pixel(c.selectorX[LOOK] + 10, 160));
		assertEquals(0xEBEBDC, Phone.pixel(15, 295));
		// The open list: its first row highlighted.
		assertEquals(0x206020, Phone.pixel(c.selectorX[LOOK] + 1, 179));
		Phone.press(Phone.KEY_3);
		Phone.waitForPhase(3);
		Phone.toGarden();
		// The sprite's last frame, drawn through the canvas's pixel buffer.
		assertEquals(0x962828, Phone.pixel(33 + 94 + 5, 25 + 40 + 5));
	}
}
