/*
 * Starts the MIDlet through Phone in each test and checks its opening screens and main menu. The
 * splash and loading screens are checked by sampling pixel colours after paints. The rest are
 * checked through the menu's rows, its forms' first text and the option icons. Each test reaches
 * the menu with a new phone with no records. The @After hook destroys the MIDlet, so the next test
 * starts alone. Commands go through Phone.command, which first waits for the last command's thread
 * to end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start, the main menu and its forms, each from the program's start.
 */
public class MenuTest {
	/**
	 * RGB only, with no alpha, because Phone.pixel masks what it reads to 24 bits.
	 */
	static final int SPLASH = 0x141E50, LOADING = 0x283C6E, WHITE = 0xFFFFFF, FONT = 0xEBEBDC;

	/**
	 * Runs even after a failed test; destroyApp also saves the options.
	 */
	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	/**
	 * Joins the rows with commas so a whole list is checked in one assertEquals; an empty list
	 * gives "".
	 */
	static String rows(List list) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size(); i++)
			sb.append(i == 0 ? "" : ",").append(list.getString(i));
		return sb.toString();
	}

	/**
	 * Takes the form's text to be its first item, a StringItem; any other first item makes the
	 * cast throw.
	 */
	static String text(Form form) {
		return ((StringItem) form.get(0)).getText();
	}

	@Test
	public void startShowsSplashThenLoadingThenBlinksAndAKeyOpensTheMenu() throws Exception {
		final AdventureCanvas c = Phone.start();
		// The splash must be seen before the loading colour, so a start that skips it times out
		// here.
		Phone.waitFor("the splash", () -> Phone.pixel(120, 100) == SPLASH);
		Phone.waitFor("the loading screen", () -> Phone.pixel(120, 100) == LOADING);
		Phone.waitFor("the end of the loading", () -> c.loaded);
		// Loading ends only with its progress at its full 100.
		assertEquals(100, c.loadProgress);
		// The indicator in the bottom right corner blinks.
		Phone.waitFor("the indicator on", () -> Phone.pixel(232, 313) == WHITE);
		Phone.waitFor("the indicator off", () -> Phone.pixel(232, 313) == LOADING);
		// Once loading has ended, any key leaves it; FIRE is used here.
		Phone.press(Phone.FIRE);
		List menu = Phone.waitForList("Adventure");
		assertEquals("New game,Instructions,Options,About,Exit", rows(menu));
	}

	@Test
	public void instructionsShowTheirThreeTextsAndBackReturns() throws Exception {
		Phone.mainMenu();
		Phone.choose("Instructions");
		Phone.waitFor("the instructions", () -> Phone.current() instanceof Form);
		Form form = (Form) Phone.current();
		assertEquals("Instructions", form.getTitle());
		AdventureCanvas c = Phone.canvas;
		// The one text item holds texts 200, 199 and 198 in that order.
		assertEquals(c.getText(200) + c.getText(199) + c.getText(198), text(form));
		Phone.command(c.okCommand);
		Phone.waitForList("Adventure");
	}

	@Test
	public void optionsToggleTheirIconsAndBackReturns() throws Exception {
		Phone.mainMenu();
		Phone.choose("Options");
		List options = Phone.waitForList("Options");
		AdventureCanvas c = Phone.canvas;
		assertEquals("Sound,Music", rows(options));
		// Waited for because the icons may be set after the list first shows; icon 6 marks an
		// option on.
		Phone.waitFor("the on icons", () -> options.getImage(0) == c.menuIcons[6] && options.getImage(1) == c.menuIcons[6]);
		Phone.choose("Music");
		assertSame(c.menuIcons[5], options.getImage(1));
		assertSame(c.menuIcons[6], options.getImage(0));
		// Choosing a row flips only its own option, and its icon turns to 5.
		assertTrue(Phone.midlet.soundOn && !Phone.midlet.musicOn);
		Phone.choose("Music");
		assertSame(c.menuIcons[6], options.getImage(1));
		Phone.command(c.okCommand);
		Phone.waitForList("Adventure");
	}

	@Test
	public void aboutShowsTheVersionAndBackReturns() throws Exception {
		Phone.mainMenu();
		Phone.choose("About");
		Phone.waitFor("the about form", () -> Phone.current() instanceof Form);
		Form form = (Form) Phone.current();
		assertEquals("About", form.getTitle());
		// Text 42 runs straight into the version line, with nothing between them.
		assertEquals(Phone.canvas.getText(42) + "1.0.0\n(2005/02/07 17:58h)", text(form));
		Phone.command(Phone.canvas.okCommand);
		Phone.waitForList("Adventure");
	}

	@Test
	public void exitAsksThenSaysGoodbyeEndsAndKeepsTheOptions() throws Exception {
		Phone.mainMenu();
		AdventureCanvas c = Phone.canvas;
		Phone.choose("Options");
		Phone.waitForList("Options");
		// Sound is switched off before Exit, so the saved options differ from what a new phone
		// starts with.
		Phone.choose("Sound");
		Phone.command(c.okCommand);
		Phone.waitForList("Adventure");
		Phone.choose("Exit");
		Phone.waitFor("the confirmation", () -> Phone.current() instanceof Form);
		Form form = (Form) Phone.current();
		assertEquals("Exit", form.getTitle());
		assertEquals(c.getText(41), text(form));
		// Closing returns to the menu without exiting; the second Exit shows the same form object
		// again.
		Phone.command(c.closeCommand);
		Phone.waitForList("Adventure");
		Phone.choose("Exit");
		Phone.waitFor("the confirmation", () -> Phone.current() == form);
		Phone.command(c.yesCommand);
		// The goodbye screen: splash 0 under texts 530 to 534.
		Phone.waitFor("the goodbye screen", () -> c.state == 9 && Phone.current() == c);
		// One pixel right of where text 530 starts when centred on x 120, on row 252, must have
		// the font colour.
		Phone.waitFor("its texts", () -> Phone.pixel(120 - c.measureText(c.getText(530)) / 2 + 1, 252) == FONT);
		Phone.waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
		// With sound off and music left on, the options record saved on exit reads "01".
		assertEquals("01", Phone.midlet.loadRecord("cfg"));
	}
}
