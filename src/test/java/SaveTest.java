import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Saved games, kept options, interruptions and the sound pool, each from the program's start.
 */
public class SaveTest {
	static final int TAKE = 2, WALK = 3, WAV = 1644;

	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	// Exit from the main menu as a user does: Exit, Yes, and the goodbye screen to its end.
	static void exit() throws Exception {
		Phone.choose("Exit");
		Phone.waitFor("the confirmation", () -> Phone.current() instanceof Form);
		Phone.command(Phone.canvas.yesCommand);
		GameMidlet ended = Phone.midlet;
		Phone.waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != ended);
	}

	// Started again: the menu offers Continue, and play goes on from the save.
	static AdventureCanvas continueGame() throws Exception {
		Phone.restart();
		Phone.waitFor("the loading", () -> Phone.canvas.loaded);
		Phone.press(Phone.FIRE);
		List menu = Phone.waitForList("Adventure");
		assertEquals(Phone.canvas.getText(13), menu.getString(0));
		Phone.choose("Continue");
		Phone.waitForPlay(3);
		return Phone.canvas;
	}

	@Test
	public void continueRestoresTheRoomTheFlagsAndTheInventory() throws Exception {
		AdventureCanvas c = Phone.newGame();
		Phone.toGarden();
		assertEquals("cord|key", Phone.midlet.loadRecord("2"));
		Phone.pause();
		exit();
		c = continueGame();
		assertEquals("garden", c.entryNames[0]);
		assertEquals(1, c.flagValues[0]);
		assertEquals("cord,key", Phone.items());
		// The door stays open in the hall.
		Phone.act(WALK, "hall");
		Phone.waitForRoom("hall");
		assertEquals(0x80, c.imageId);
		assertEquals("garden", Phone.list(c.walkTexts, c.slotCounts[WALK]));
		assertFalse(c.objectVisible[0]);
	}

	@Test
	public void anEmptyInventoryComesBackEmpty() throws Exception {
		Phone.newGame();
		Phone.pause();
		exit();
		AdventureCanvas c = continueGame();
		assertEquals("hall", c.entryNames[0]);
		assertEquals(0, c.inventoryCounts[0]);
		assertEquals(0, c.slotCounts[5]);
	}

	@Test
	public void itemsOfTheSecondInventoryAloneComeBackThere() throws Exception {
		AdventureCanvas c = Phone.newGame();
		// The second inventory chosen as a script does, then the key taken into it.
		Phone.pause();
		Phone.push(1);
		c.selectInventory();
		Phone.choose("Resume");
		Phone.waitForPlay(3);
		Phone.answer(TAKE, "key");
		assertEquals("||key", Phone.midlet.loadRecord("2"));
		Phone.pause();
		exit();
		c = continueGame();
		assertEquals(0, c.inventoryCounts[0]);
		assertEquals(1, c.invSlot);
		assertEquals("key", Phone.items());
	}

	@Test
	public void optionsSwitchedOffStayOffAndNoSoundPlays() throws Exception {
		Phone.mainMenu();
		Phone.choose("Options");
		Phone.waitForList("Options");
		Phone.choose("Sound");
		Phone.choose("Music");
		Phone.command(Phone.canvas.okCommand);
		Phone.waitForList("Adventure");
		exit();
		AdventureCanvas c = Phone.restart();
		Phone.waitFor("the loading", () -> c.loaded);
		assertFalse(Phone.midlet.soundOn || Phone.midlet.musicOn);
		Phone.press(Phone.FIRE);
		Phone.waitForList("Adventure");
		Phone.choose("Options");
		List options = Phone.waitForList("Options");
		Phone.waitFor("the off icons", () -> options.getImage(0) == c.menuIcons[5] && options.getImage(1) == c.menuIcons[5]);
		Phone.command(c.okCommand);
		Phone.waitForList("Adventure");
		Phone.choose("New game");
		Phone.waitForPlay(10);
		Phone.press(Phone.KEY_3);
		Phone.waitForPhase(3);
		Phone.act(TAKE, "key");
		Phone.reply();
		for (int i = 0; i < c.playerCount; i++)
			assertEquals(0, c.playerUseCounts[i]);
		assertFalse(c.soundPlaying);
	}

	@Test
	public void pausingOrHidingPlayBringsTheMenuAndResumeGoesOn() throws Exception {
		AdventureCanvas c = Phone.newGame();
		Phone.answer(TAKE, "key");
		MIDletBridge.getMIDletAccess().pauseApp();
		Phone.waitForList("Adventure");
		MIDletBridge.getMIDletAccess().startApp();
		Phone.choose("Resume");
		Phone.waitForPlay(3);
		assertEquals("key", Phone.items());
		// Another screen over the canvas, as the host shows for a call, then the canvas again.
		Phone.display().setCurrent(new Form("Call"));
		Phone.waitFor("the canvas hidden", () -> c.gameThread == null);
		Phone.display().setCurrent(c);
		Phone.waitForList("Adventure");
		Phone.choose("Resume");
		Phone.waitForPlay(3);
		assertEquals("key", Phone.items());
		assertEquals("hall", c.entryNames[0]);
	}

	@Test
	public void aSoundIsLoadedOnceItsPlayerReusedAndSwitchingOffStopsIt() throws Exception {
		AdventureCanvas c = Phone.newGame();
		Phone.waitFor("the end of the title music", () -> Phone.player(192) == -1);
		int count = c.playerCount;
		Player player = c.players[Phone.player(193)];
		Phone.act(TAKE, "key");
		Phone.reply();
		assertSame(player, c.players[Phone.player(193)]);
		assertEquals(1, c.playerUseCounts[Phone.player(193)]);
		assertEquals(count, c.playerCount);
		// A ten-second tune of the tests' own, played as a script plays a sound.
		c.playSound(1, 240, 1, false);
		Player tune = c.players[Phone.player(240)];
		assertEquals(Player.STARTED, tune.getState());
		Phone.pause();
		Phone.choose("Options");
		Phone.waitForList("Options");
		Phone.choose("Sound");
		assertEquals(Player.PREFETCHED, tune.getState());
		assertFalse(c.soundPlaying);
	}

	@Test
	public void pastItsLimitsThePoolReleasesTheLeastUsedPlayer() throws Exception {
		AdventureCanvas c = Phone.newGame();
		// The title music, released at its end, no longer counts.
		Phone.waitFor("the end of the music", () -> Phone.player(192) == -1);
		assertEquals(3 * WAV, c.loadedBytes);
		Phone.act(TAKE, "key");
		Phone.reply();
		// 28000 more bytes pass maxBytes: 194, used least and first, goes.
		c.playSound(1, 243, 1, false);
		assertNull(c.players[Phone.player(194)]);
		assertNull(c.playerStreams[Phone.player(194)]);
		assertNotNull(c.players[Phone.player(193)]);
		assertNotNull(c.players[Phone.player(196)]);
		assertEquals(2 * WAV + 28000, c.loadedBytes);
		// With room for two prefetched players, the next one deallocates the other.
		c.maxPlayers = 2;
		c.loadPlayer(241);
		Player first = c.players[Phone.player(241)];
		assertEquals(Player.PREFETCHED, first.getState());
		c.loadPlayer(242);
		assertEquals(Player.REALIZED, first.getState());
		assertSame(first, c.players[Phone.player(241)]);
		assertEquals(Player.PREFETCHED, c.players[Phone.player(242)].getState());
		assertEquals(2, c.activePlayers);
	}
}
