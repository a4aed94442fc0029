import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class AdventureCanvas extends GameCanvas implements PlayerListener, Runnable, CommandListener {
	public GameMidlet app;

	/**
	 * Off-screen ARGB buffer of bufWidth * (bufHeight + 1) ints, created lazily by ensureBuffer
	 * and written by the two tile blitters; a color of 0 is never written, so it acts as
	 * transparent.
	 */
	public int[] pixels;

	public int[] rowBuffer;

	public int bufWidth;

	public int bufHeight;

	public int offsetX;

	public int offsetY;

	public boolean dirty;

	protected boolean useRowBuffer = true;

	/**
	 * bitMasks[i] is the input bit for keyMap[i], so a key's mask gets one bit for each keyMap
	 * position that holds its code.
	 */
	private static final int bitMasks[] = { 0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000, 0x10000, 0x20000,
			0x40000, 0x80000, 0x100000, 0x200000, 0x400000, 0x800000, 0x1000000 };

	protected Thread gameThread;

	/**
	 * Target frame length in ms for gameThreadLoop; at 0 the loop yields instead of sleeping.
	 */
	private int frameDelayMs;

	/**
	 * Checked once per frame by gameThreadLoop, which then leaves play for getCurrentState();
	 * changeState clears it.
	 */
	public static boolean quitRequested;

	public static boolean restarting;

	public byte[] titleBytes;

	Thread loadThread;

	public Image splashImage;

	public Image barCover;

	public Image markerCover;

	public int loadProgress;

	boolean loaded;

	/**
	 * Screen state for changeState: 7 loading, 9 exit splash before destroyApp, 1 and 8 main menu,
	 * 2 play, 3 scores, 4 instructions, 5 about, 6 options.
	 */
	int state = 7;

	/**
	 * State to return to from forms and confirmations; commandAction and restoreState hand it back
	 * to changeState.
	 */
	int previousState = 7;

	boolean gameStarted;

	protected int barColor;

	protected int loadingBarX;

	protected int loadingBarY;

	protected int loadingBarWidth;

	protected int loadingBarHeight;

	protected int backgroundColor;

	int markerX;

	int markerY;

	int markerWidth;

	int markerHeight;

	boolean blinkOn;

	/**
	 * The negative codes are the handset's own. initCanvas overwrites most entries, and a key
	 * listed twice (star, 0 and pound) sets two bits.
	 */
	private int keyMap[] = { KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_STAR, KEY_POUND, 0, -12, 0, 0, -3, -4,
			-1, -2, -5, -5, KEY_STAR, KEY_NUM0, KEY_POUND };

	/**
	 * Index-aligned with the first 12 keyMap entries; keyToMask adds these bits on top of
	 * bitMasks. initCanvas writes the same values again.
	 */
	private int extraKeyMasks[] = { 0x800000, 0x50000, 0x40000, 0x60000, 0x10000, 0x100000, 0x20000, 0x90000, 0x80000, 0xa0000, 0x400000, 0x1000000 };

	Command startCommand;

	Command backCommand;

	/**
	 * Index of each option in optionFlags, or -1 when the option is not offered; initOptionFlags
	 * gives sound 0 and music 1, and showOptions adds list rows only for indices that are not -1.
	 */
	protected int soundOnFlag = -1;

	protected int musicOnFlag = -1;

	protected int vibrateFlag = -1;

	protected int ledFlag = -1;

	String customOptions[];

	boolean[] optionFlags;

	/**
	 * Recent digit keys, 4 bits each with the newest in the low nibble, compared against
	 * comboCodes.
	 */
	private int keyBuffer;

	private int[] comboCodes;

	private int comboCount;

	long accumTime;

	long lastTickTime;

	boolean showing;

	/**
	 * Bits of the keys now held, from keyToMask; keyReleased clears them.
	 */
	protected long heldKeys;

	/**
	 * Bits of keys pressed since the last frame; gameThreadLoop clears it after each tick.
	 */
	protected long pressedKeys;

	/**
	 * state recorded by hideNotify so resumeGame can restart the matching thread; set to -1 once
	 * handled.
	 */
	int pendingState;

	static final String mediaExtensions[] = { "mid", "wav", "amr", "mmf", "spf", "mp3" };

	static final String mimeTypes[] = { "audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3" };

	/**
	 * Player pool: these arrays are parallel by slot index, with playerCount slots in use out of
	 * playerCapacity.
	 */
	Player[] players;

	InputStream[] playerStreams;

	int[] playerTypes;

	/**
	 * Resource id per slot; 0 marks a free slot for allocatePlayerSlot, so clip ids must be above
	 * 0 for findPlayerSlot to tell them apart.
	 */
	short[] playerIds;

	/**
	 * How often each slot was started; prefetchPlayer evicts the slot with the lowest count first.
	 */
	short[] playerUseCounts;

	boolean[] playerLooping;

	int playerCapacity;

	int playerCount;

	/**
	 * Limit on players held in PREFETCHED or STARTED at once; activePlayers counts them.
	 */
	public int maxPlayers;

	public int activePlayers;

	/**
	 * Limit on the summed clip sizes in loadedBytes; above it closePlayer drops players and their
	 * streams instead of caching them.
	 */
	public int maxBytes;

	public int loadedBytes;

	boolean cachePlayers;

	boolean soundPlaying;

	/**
	 * Loops left for a looping player; -1 keeps it looping on END_OF_MEDIA, and playerUpdate
	 * releases the player when the count runs out.
	 */
	int loopsRemaining;

	String startLabel;

	String restartLabel;

	String instructionsLabel;

	String aboutLabel;

	String scoresLabel;

	String optionsLabel;

	String exitLabel;

	public Command okCommand;

	public Command yesCommand;

	public Command closeCommand;

	public Command extraCommand;

	public Command exitCommand;

	Form aboutForm;

	Form instructionsForm;

	Form confirmForm;

	List optionList;

	public List mainMenu;

	Image[] menuIcons;

	/**
	 * Label of the menu row last chosen; commandAction compares it by reference with exitLabel to
	 * tell the exit confirmation from the restart one.
	 */
	String pendingMenuChoice;

	Thread taskThread;

	int taskId;

	/**
	 * Bank whose resource (48 + bank) is held in scriptBytes; initResources reads resource 48
	 * while this is still 0, so bank 0 is not read a second time.
	 */
	int scriptBank;

	public Vector textLines;

	public String statusText;

	public int[] slotWidths;

	public String[] objectNames;

	public String[] messageRows;

	public String[] labelNames;

	public int[] roomEntries;

	public int[] objectEntries;

	public String verbLabel;

	public byte[] slotCounts;

	public StringBuffer[] lookTexts;

	public StringBuffer[] useTexts;

	public StringBuffer[] takeTexts;

	public StringBuffer[] walkTexts;

	public StringBuffer[] talkTexts;

	public StringBuffer[][] inventoryTexts;

	/**
	 * Fallback chooser for runScript: 0 and 2 show a default reply, 3 retries with swapped
	 * arguments; command opcodes set 1 to mark that the script did something.
	 */
	public byte scriptMode;

	/**
	 * 1 while responseText waits to be shown; phase 32 then moves to phase 12, and phase 10 resets
	 * it to 0.
	 */
	public byte textRequest;

	/**
	 * Script sprite index whose animation phase 33 waits on, or -1 for none.
	 */
	public byte waitSprite = -1;

	/**
	 * Selects which of the two inventories, inventoryTexts[0] or [1], the inventory verb and saves
	 * use.
	 */
	public byte invSlot;

	public byte nextSpriteSlot;

	public int dataPos = 0;

	public int flagCount;

	public int selectedIndex;

	public int selectedVerb;

	public int itemCount;

	public int roomCount;

	public int objectCount;

	/**
	 * Packed script address of the entry to open: bank in bits 14-15 or in the flag bits 16, 20,
	 * 24 and 28, offset in bits 0-13; loadScriptEntry decodes it.
	 */
	public int entryLocation;

	public int linkCount;

	public int imageId;

	public int timerIndex;

	public Image backgroundImage;

	public StringBuffer[] rowTexts;

	public boolean dirtyItems;

	public boolean logPending;

	public boolean spritesDirty;

	public boolean sceneDirty;

	public boolean verbSeen;

	public boolean sceneReset;

	public int spriteCount;

	public int maxWidth;

	public boolean[] spriteFrozen;

	public AnimatedSprite[] sprites;

	/**
	 * Maps a script sprite index to its slot in sprites; spriteStates holds the animation to start
	 * for that index.
	 */
	public byte[] spriteSlots;

	public byte[] spriteStates;

	public String[] objectIds;

	public Image[] objectImages;

	public short[] objectImageIds;

	public short[] objectX;

	public short[] objectY;

	/**
	 * Draw layer of each object, parsed from its id string; paintGame draws layers 1 up to
	 * definedObjects, so other values are not drawn.
	 */
	public byte[] objectLayers;

	/**
	 * 0 draws the object below the sprites, 1 above them; bringObjectForward sets 1.
	 */
	public byte[] objectState;

	public boolean[] objectVisible;

	public byte[] scriptBytes;

	/**
	 * Four script arguments: slot 2 is the chosen verb target and slot 3 the inventory item;
	 * pushTarget and pushInventoryItem read them.
	 */
	public String[] scriptArgs;

	public String[] roomNames;

	int scriptPos;

	/**
	 * Index of the top byte of scriptStack; pushes pre-increment, so with stackTop starting at 0
	 * slot 0 stays unused.
	 */
	int stackTop;

	public int entryKind;

	/**
	 * Operand stack of the interpreter: each value is its payload bytes followed by a type byte,
	 * so the type is popped first.
	 */
	public byte[] scriptStack;

	/**
	 * Single register written by opcode 10 and pushed back by opcode 9.
	 */
	ScriptValue savedValue;

	ScriptValue valueLeft;

	ScriptValue valueRight;

	ScriptValue valueResult;

	public byte[] inventoryCounts;

	public StringBuffer lastMessage;

	public StringBuffer responseText;

	public StringBuffer messageBuffer;

	public String savedState;

	public String savedInventories;

	public StringBuffer sceneName;

	public byte[] saveBytes;

	/**
	 * Script flags, 103 slots indexed by a type 6 value; flagTypes says whether the byte view
	 * (type 1) or the boolean view (type 4) is current, and updateFlag copies one into the other.
	 */
	public byte[] flagValues;

	public byte[] flagTypes;

	public boolean[] flagBools;

	/**
	 * Seconds until each timer fires, 0 for a free slot; timerStarts holds the start time in ms
	 * and timerLabels the label to run.
	 */
	public byte[] timerLeft;

	public long[] timerStarts;

	public String[] timerLabels;

	public byte timerCount;

	public boolean exitRequested = false;

	public boolean scriptActive = false;

	public byte definedObjects = 0;

	public StringBuffer itemText = new StringBuffer();

	boolean jumped;

	/**
	 * Set when the script added a timer, so opcode 21 skips saveGame for that run.
	 */
	boolean timerAdded = false;

	public String[] scriptLabels;

	public short[] scriptOffsets;

	public byte labelCount;

	/**
	 * Name of the open entry per kind: 0 room, 1 object.
	 */
	public String[] entryNames;

	/**
	 * Offset of the code just after each entry's label table, per kind; label offsets and jump
	 * targets are relative to it.
	 */
	public int[] entryOffsets;

	public int currentRoom;

	public GameMidlet storage;

	/**
	 * First line of messageLines drawn next; layoutMessages leaves it one past the top line it
	 * drew.
	 */
	int messageTop;

	/**
	 * Break positions wrapText found on the current line, each the line length up to and including
	 * a space or hyphen.
	 */
	short[] wrapPositions = new short[25];

	/**
	 * Left x of the six verb icons: 9, 46, 83, 120, 157 and 194.
	 */
	short[] selectorX;

	int menuWidth;

	int loopIndex;

	int savedSelection;

	int highlightRow;

	int highlightMode;

	int menuX;

	int scrollOffset;

	int returnState;

	int visibleRows;

	int popupX;

	int popupY;

	/**
	 * scriptArgs slot that receives the chosen popup row, or -1 once used.
	 */
	byte rowArgIndex = -1;

	byte offsetYScene;

	byte offsetXScene;

	byte tickFlag;

	byte startRoom;

	long frameTime;

	long lastFrameTime;

	long idleTime;

	long inputEvent;

	long inputCode;

	boolean messagesDone;

	boolean menuDrawn;

	boolean awaitingChoice;

	boolean firstFrame = true;

	boolean fontPending = true;

	boolean startupPending;

	boolean hasSave;

	boolean menuPainted;

	/**
	 * Status texts from strings 501-507: entry 0 while a scene loads, entry 1 + verb while that
	 * verb is selected.
	 */
	String[] statusLines = new String[7];

	StringBuffer[] displayLines;

	Vector messageLines;

	Vector inventoryList;

	Image slotIconA;

	Image slotIconB;

	Image frameImage;

	Image fontImage;

	Image selectorImage;

	Image scrollArrow;

	String[] menuItems;

	int popupWidth;

	/**
	 * Phase of the play state machine shared by tick and handleInputFlags, such as 2 idle, 3 verb
	 * bar, 5 open list, 10 and 28 text pages, 14 list build, 17 and 19 inventory action menu, 20
	 * second list, 32 after a script, 33 sprite wait, and 24 onwards for the ending.
	 */
	int phase;

	int loopCounter;

	/**
	 * Glyph order of fontImage: the glyph at index i sits in column i % 22 and row i / 22 of the
	 * font image; charWidth gives its advance.
	 */
	String charTable = " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df.,;-+!?\"'><$():/1234567890*\u00e7\u00e2\u00e0\u00e1\u00ea\u00e8\u00e9\u00ee\u00f4\u00f2\u00f3\u00fb\u00f9\u00fa\u00ab\u00bb&\u00f1\u00ed\u00a1\u00bf_\u00ba\u00c9\u00ec\u00c8\u00c0\u00ef\u00c7\u00ca";

	byte[][] tileData = new byte[5][];

	public void attachApp(GameMidlet app) {
		this.app = app;
		setFullScreenMode(true);
		// The viewport covers the whole canvas, so the tile blitters' viewport offsets are 0.
		setViewport(0, 0, getWidth(), getHeight());
	}

	public void refresh() {
		// serviceRepaints blocks until paint has run, so the caller continues only after the frame
		// is drawn.
		super.repaint();
		super.serviceRepaints();
	}

	public void paint(Graphics g) {
		// Exceptions from paintGame are dropped and the frame stays as far as it was drawn.
		try {
			paintGame(g);
		} catch (Exception e) {
		}
	}

	public void setViewport(int x, int y, int w, int h) {
		offsetX = x;
		offsetY = y;
		// A size change drops both buffers; ensureBuffer reallocates them at the new size on the
		// next blit.
		if (w != bufWidth || h != bufHeight) {
			rowBuffer = null;
			pixels = null;
		}
		bufWidth = w;
		bufHeight = h;
	}

	protected void ensureBuffer() {
		if (pixels == null) {
			// One row more than bufHeight is allocated.
			pixels = new int[bufWidth * (bufHeight + 1)];
			if (useRowBuffer)
				rowBuffer = new int[bufWidth];
		}
	}

	// Copies a palette-indexed tile into the pixel buffer; with twoPerByte each byte holds two 4-bit pixels
	public void drawPackedTile(Graphics g, byte[] data, boolean twoPerByte, int dataW, int dataH, int[] palette, int dstX, int dstY, boolean flipX, boolean flipY, int clipLeft,
			int clipTop, int clipRight, int clipBottom) {
		int rowSkip = 0;
		int colSkip = 0;
		int srcW = dataW;
		int srcH = dataH;
		// Destination and clip go from canvas space into buffer space by adding the Graphics
		// translation and subtracting the viewport offset.
		int x = dstX + g.getTranslateX();
		int y = dstY + g.getTranslateY();
		x = x - offsetX;
		y = y - offsetY;
		clipLeft = clipLeft - offsetX;
		clipTop = clipTop - offsetY;
		clipRight = clipRight - offsetX;
		clipBottom = clipBottom - offsetY;
		// The clip is clamped to the buffer so no write lands outside pixels.
		if (clipLeft < 0)
			clipLeft = 0;
		if (clipRight > bufWidth)
			clipRight = bufWidth;
		if (clipTop < 0)
			clipTop = 0;
		if (clipBottom > bufHeight)
			clipBottom = bufHeight;
		// Clipping the top removes source rows: for y = -3 and clipTop 0, srcH drops by 3 and
		// rowSkip becomes 3, so copying starts at source row 3; the left edge works the same way
		// with colSkip.
		if (y < clipTop) {
			srcH += y - clipTop;
			if (srcH <= 0)
				return;
			rowSkip = -(y - clipTop);
			y = clipTop;
		}
		if (y + srcH > clipBottom) {
			srcH = clipBottom - y;
			if (srcH <= 0)
				return;
		}
		if (x < clipLeft) {
			srcW += x - clipLeft;
			if (srcW <= 0)
				return;
			colSkip = -(x - clipLeft);
			x = clipLeft;
		}
		if (x + srcW > clipRight) {
			srcW = clipRight - x;
			if (srcW <= 0)
				return;
		}
		// ptr walks the buffer; drawStep jumps from the end of one copied run to the start of the
		// run on the next row.
		int ptr = y * bufWidth + x;
		int drawStep = bufWidth - srcW;
		ensureBuffer();
		// For a flip, rowSkip and colSkip turn into the last source row or column to copy, and the
		// loops then step backwards.
		if (flipY)
			rowSkip = dataH - 1 - rowSkip;
		if (flipX)
			colSkip = dataW - 1 - colSkip;
		// With twoPerByte each row takes (dataW + 1) >> 1 bytes, e.g. 5 pixels take 3 bytes; even
		// columns are in the high nibble, odd columns in the low nibble.
		if (twoPerByte) {
			// leftEdge is set when the first copied pixel sits alone in a byte's low nibble,
			// rightEdge when the last one sits alone in a high nibble; both are swapped when
			// reading backwards.
			boolean leftEdge = (colSkip & 1) == 1;
			boolean rightEdge = ((colSkip + srcW) & 1) == 1;
			int lineW = (dataW + 1) >> 1;
			int rowStep;
			int middleItems;
			if (!flipX) {
				// rowStep is added to itemPtr after each row to reach the first byte of the next
				// row to copy; with flipY it moves up through the data.
				middleItems = ((colSkip & 1) + srcW + 1) >> 1;
				if (!flipY) {
					rowStep = lineW - middleItems;
				} else {
					rowStep = -lineW - middleItems;
				}
			} else {
				middleItems = (1 - (colSkip & 1) + srcW + 1) >> 1;
				if (!flipY) {
					rowStep = lineW + middleItems;
				} else {
					rowStep = -lineW + middleItems;
				}
				leftEdge = !leftEdge;
				rightEdge = !rightEdge;
			}
			int itemPtr = rowSkip * lineW + (colSkip >> 1);
			// middleItems counts every byte touched, then drops the edge bytes to leave whole
			// pairs: colSkip 1 and srcW 4 give (1 + 4 + 1) >> 1 = 3 bytes with both edges set, so
			// one middle byte; column 1 comes from the low nibble of byte 0, columns 2-3 from byte
			// 1, column 4 from the high nibble of byte 2.
			if (leftEdge)
				middleItems--;
			if (rightEdge)
				middleItems--;
			if (!flipX) {
				for (int itemY = srcH; itemY > 0; itemY--) {
					if (leftEdge) {
						// High nibbles index the palette unshifted (packed & 0xF0) and low nibbles
						// as 0-15, so the palette needs 241 entries with even-column colors at
						// multiples of 16.
						int color = palette[data[itemPtr++] & 0xF];
						if (color != 0)
							pixels[ptr] = color;
						ptr++;
					}
					for (int itemX = middleItems; itemX > 0; itemX--) {
						byte packed = data[itemPtr++];
						int color = palette[packed & 0xF0];
						if (color != 0)
							pixels[ptr] = color;
						ptr++;
						color = palette[packed & 0xF];
						if (color != 0)
							pixels[ptr] = color;
						ptr++;
					}
					if (rightEdge) {
						int color = palette[data[itemPtr++] & 0xF0];
						if (color != 0)
							pixels[ptr] = color;
						ptr++;
					}
					ptr += drawStep;
					itemPtr += rowStep;
				}
			} else {
				// Flipped trace for dataW 5 with no clip: colSkip becomes 4, itemPtr 2 and
				// middleItems 3, then 2 after the left edge; column 4 comes from the high nibble
				// of byte 2, bytes 1 and 0 give columns 3 down to 0, itemPtr ends at -1 and
				// rowStep 3 + 3 = 6 lands on byte 5, row 1's last pixel.
				for (int itemY = srcH; itemY > 0; itemY--) {
					if (leftEdge) {
						int color = palette[data[itemPtr--] & 0xF0];
						if (color != 0)
							pixels[ptr] = color;
						ptr++;
					}
					for (int itemX = middleItems; itemX > 0; itemX--) {
						byte packed = data[itemPtr--];
						int color = palette[packed & 0xF];
						if (color != 0)
							pixels[ptr] = color;
						ptr++;
						color = palette[packed & 0xF0];
						if (color != 0)
							pixels[ptr] = color;
						ptr++;
					}
					if (rightEdge) {
						int color = palette[data[itemPtr--] & 0xF];
						if (color != 0)
							pixels[ptr] = color;
						ptr++;
					}
					ptr += drawStep;
					itemPtr += rowStep;
				}
			}
		} else {
			int rowStep;
			if (!flipX) {
				if (!flipY) {
					// With one byte per pixel the row stride is dataW; rowStep again moves
					// itemPtr from the end of one copied run to the start of the next.
					rowStep = dataW - srcW;
				} else {
					rowStep = -dataW - srcW;
				}
			} else {
				if (!flipY) {
					rowStep = dataW + srcW;
				} else {
					rowStep = -dataW + srcW;
				}
			}
			int itemPtr = rowSkip * dataW + colSkip;
			if (!flipX) {
				for (int itemY = srcH; itemY > 0; itemY--) {
					for (int itemX = srcW; itemX > 0; itemX--) {
						// Without twoPerByte each byte indexes the palette directly.
						int packed = palette[data[itemPtr++]];
						if (packed != 0)
							pixels[ptr] = packed;
						ptr++;
					}
					ptr += drawStep;
					itemPtr += rowStep;
				}
			} else {
				for (int itemY = srcH; itemY > 0; itemY--) {
					for (int itemX = srcW; itemX > 0; itemX--) {
						int packed = palette[data[itemPtr--]];
						if (packed != 0)
							pixels[ptr] = packed;
						ptr++;
					}
					ptr += drawStep;
					itemPtr += rowStep;
				}
			}
		}
		dirty = true;
	}

	// Scaled variant of drawPackedTile using 16.16 fixed-point source coordinates
	public void drawScaledTile(Graphics g, byte[] data, boolean twoPerByte, int srcW, int srcH, int[] palette, int dstX, int dstY, int dstW, int dstH, boolean flipX,
			boolean flipY, int clipLeft, int clipTop, int clipRight, int clipBottom) {
		if (dstW == 0 || dstH == 0)
			return;
		int srcYFix = 0;
		int srcXFix = 0;
		int srcXFixB = 0;
		// dx and dy are source pixels per destination pixel in 16.16 fixed point: srcW 16 drawn
		// into dstW 32 gives dx 32768, so each source column is used twice.
		int dy = ((srcH * 65536) / dstH);
		int dx = ((srcW * 65536) / dstW);
		int x = dstX + g.getTranslateX();
		int y = dstY + g.getTranslateY();
		x = x - offsetX;
		y = y - offsetY;
		clipLeft = clipLeft - offsetX;
		clipTop = clipTop - offsetY;
		clipRight = clipRight - offsetX;
		clipBottom = clipBottom - offsetY;
		if (clipLeft < 0)
			clipLeft = 0;
		if (clipRight > bufWidth)
			clipRight = bufWidth;
		if (clipTop < 0)
			clipTop = 0;
		if (clipBottom > bufHeight)
			clipBottom = bufHeight;
		if (y < clipTop) {
			dstH += y - clipTop;
			if (dstH <= 0)
				return;
			// A clipped top or left advances the source start by the skipped destination pixels
			// times the step.
			srcYFix += (clipTop - y) * dy;
			y = clipTop;
		}
		if (y + dstH > clipBottom) {
			dstH = clipBottom - y;
			if (dstH <= 0)
				return;
		}
		if (x < clipLeft) {
			dstW += x - clipLeft;
			if (dstW <= 0)
				return;
			srcXFix += (clipLeft - x) * dx;
			x = clipLeft;
		}
		if (x + dstW > clipRight) {
			dstW = clipRight - x;
			if (dstW <= 0)
				return;
		}
		int ptr = y * bufWidth + x;
		int drawStep = bufWidth - dstW;
		// Flipping starts at the last source pixel plus 65535 so the truncating shift stays inside
		// it, then steps backwards.
		if (flipX) {
			srcXFix = ((srcW - 1) << 16) + 65535 - srcXFix;
			dx = -dx;
		}
		if (flipY) {
			srcYFix = ((srcH - 1) << 16) + 65535 - srcYFix;
			dy = -dy;
		}
		ensureBuffer();
		if (twoPerByte) {
			int lineW = (srcW + 1) >> 1;
			int itemY;
			for (itemY = dstH; itemY > 0; itemY--) {
				int itemPtr = (srcYFix >> 16) * lineW;
				int itemX = srcXFix;
				for (int k = dstW; k > 0; k--) {
					int packed = 0;
					if ((itemX & 65536) == 0) {
						// In packed data itemX >> 17 is the byte within the row and bit 16 picks
						// the nibble: clear for the even pixel in the high nibble, set for the odd
						// one in the low nibble.
						packed = palette[data[itemPtr + (itemX >> 17)] & 0xF0];
					} else {
						packed = palette[data[itemPtr + (itemX >> 17)] & 0xF];
					}
					if (packed != 0)
						pixels[ptr] = packed;
					ptr++;
					itemX += dx;
				}
				srcYFix += dy;
				ptr += drawStep;
			}
		} else {
			for (int itemY = dstH; itemY > 0; itemY--) {
				int itemPtr = (srcYFix >> 16) * srcW;
				int itemX = srcXFix;
				for (int k = dstW; k > 0; k--) {
					int packed = palette[data[itemPtr + (itemX >> 16)]];
					if (packed != 0)
						pixels[ptr] = packed;
					ptr++;
					itemX += dx;
				}
				srcYFix += dy;
				ptr += drawStep;
			}
		}
		dirty = true;
	}

	public int getWidth() {
		return super.getWidth();
	}

	public AdventureCanvas(GameMidlet app) throws IOException {
		// super(false) leaves key events on, so keyPressed and keyReleased are called.
		super(false);
		initState(app);
		// storage is set only after initState returns, so code reached from initState has to use
		// app.
		this.storage = app;
	}

	public void onFlagChanged(int index, boolean enabled) {
	}

	public void initCanvas(GameMidlet app) {
		attachApp(app);
		titleBytes = GameMidlet.readResource(5);
		// The loading bar sits a third of the way across and 20 px above the bottom; the blinking
		// marker sits in the bottom right corner.
		loadingBarX = (getWidth() / 3);
		loadingBarY = getHeight() - 20;
		loadingBarWidth = 40;
		loadingBarHeight = 6;
		barColor = 16777215;
		backgroundColor = 0;
		markerWidth = 10;
		markerHeight = 7;
		markerX = getWidth() - markerWidth;
		markerY = getHeight() - markerHeight;
		extraKeyMasks[0] = 8388608;
		extraKeyMasks[1] = 327680;
		extraKeyMasks[2] = 262144;
		extraKeyMasks[3] = 393216;
		extraKeyMasks[4] = 65536;
		extraKeyMasks[5] = 1048576;
		extraKeyMasks[6] = 131072;
		extraKeyMasks[7] = 589824;
		extraKeyMasks[8] = 524288;
		extraKeyMasks[9] = 655360;
		extraKeyMasks[10] = 4194304;
		extraKeyMasks[11] = 16777216;
		// Entries 12-24 become handset key codes; entry 18 is not rewritten and keeps its initial
		// -1, and star, 0 and pound appear twice, which gives those keys two bits.
		keyMap[0] = KEY_NUM0;
		keyMap[1] = KEY_NUM1;
		keyMap[2] = KEY_NUM2;
		keyMap[3] = KEY_NUM3;
		keyMap[4] = KEY_NUM4;
		keyMap[5] = KEY_NUM5;
		keyMap[6] = KEY_NUM6;
		keyMap[7] = KEY_NUM7;
		keyMap[8] = KEY_NUM8;
		keyMap[9] = KEY_NUM9;
		keyMap[10] = KEY_STAR;
		keyMap[11] = KEY_POUND;
		keyMap[12] = 0;
		keyMap[13] = -11;
		keyMap[14] = -7;
		keyMap[15] = -6;
		keyMap[16] = -3;
		keyMap[17] = -4;
		keyMap[19] = -2;
		keyMap[20] = -5;
		keyMap[21] = -8;
		keyMap[22] = KEY_STAR;
		keyMap[23] = KEY_NUM0;
		keyMap[24] = KEY_POUND;
		// With comboCount 0, no key sequence in keyPressed matches a code until comboCodes and
		// comboCount are filled in.
		comboCount = 0;
		comboCodes = new int[10];
		initOptionFlags();
	}

	/**
	 * Numbers the options from 0, sound then music then one per customOptions entry, and sizes
	 * optionFlags to match; vibrateFlag and ledFlag stay -1.
	 */
	int initOptionFlags() {
		int n = 0;
		soundOnFlag = n++;
		musicOnFlag = n++;
		if (customOptions != null)
			n += customOptions.length;
		optionFlags = new boolean[n];
		return n;
	}

	public boolean[] getOptionFlags() {
		return optionFlags;
	}

	void loadConfig() {
		// Without a stored "cfg" record the default "1111" turns on the first four options; any
		// flag past the string's length keeps its current value.
		String s = app.loadRecord("cfg");
		if (s == null)
			s = "1111";
		for (int i = 0; i < Math.min(s.length(), optionFlags.length); i++)
			optionFlags[i] = (s.charAt(i) == '1');
		applyFlags(optionFlags);
	}

	void saveConfig() {
		StringBuffer sb = new StringBuffer();
		// Writes one '1' or '0' per flag, in the order loadConfig reads them back.
		for (int i = 0; i < optionFlags.length; i++)
			sb.append(optionFlags[i] ? '1' : '0');
		app.saveRecord("cfg", sb.toString(), true);
	}

	public void applyFlags(boolean[] flags) {
		// Goes through setOption, so each flag's side effects run and the option list icons are
		// refreshed; indices are applied from last to first.
		for (int i = flags.length - 1; i >= 0; i--)
			setOption(i, flags[i]);
	}

	public void setFlag(int index, boolean value) {
		optionFlags[index] = value;
		// Each option index maps to an app switch; turning sound or music off also stops playback
		// through stopAll, which stops every player whatever its argument.
		if (index == soundOnFlag) {
			app.soundOn = value;
			if (!value)
				stopAll(1);
		} else if (index == musicOnFlag) {
			app.musicOn = value;
			if (!value)
				stopAll(0);
		} else if (index == vibrateFlag) {
			app.vibrationOn = value;
		} else if (index == ledFlag) {
			app.lightsOn = value;
			onFlagChanged(0, value);
		}
	}

	public boolean getFlag(int index) {
		return optionFlags[index];
	}

	public Image loadImage(int q) throws IOException {
		try {
			// Tries the PNG path first and falls back to the raw resource bytes; the IOException
			// means neither source gave an image.
			Image i = Image.createImage(GameMidlet.resourcePath(q, "png"));
			if (i != null)
				return i;
		} catch (Exception ex) {
		}
		byte[] data = GameMidlet.readResource(q);
		if (data != null)
			return Image.createImage(data, 0, data.length);
		throw new IOException();
	}

	public void runLoop() {
		Thread ct = Thread.currentThread();
		// One run method serves both threads, told apart by identity; loadThread in state 9 shows
		// the exit splash for 4 s and then destroys the app.
		if (ct == loadThread) {
			if (state == 9)
				try {
					Thread.sleep(4000L);
					destroyGame();
					return;
				} catch (Exception ex) {
				}
			// The first load pass runs once, splash then initResources; if initResources throws,
			// loaded stays false and keys no longer leave the loading screen.
			if (!loaded) {
				loadSplash();
				try {
					initResources();
					loaded = true;
				} catch (Exception ex) {
				}
				if (backCommand != null)
					addCommand(backCommand);
			}
			// Toggles the marker every 250 ms until stopThreads or a new loadThread replaces this
			// thread.
			while (Thread.currentThread() == loadThread) {
				try {
					Thread.sleep(250L);
				} catch (Exception ex) {
				}
				blinkOn = !blinkOn;
				refresh();
			}
		} else if (ct == gameThread) {
			// The loading screen's cover images are released and garbage collection is requested
			// before the game loop starts.
			synchronized (this) {
				markerCover = null;
				barCover = null;
				System.gc();
			}
			gameThreadLoop();
		}
	}

	public void setProgress(int i) {
		loadProgress = i;
		refresh();
	}

	public void drawExtra(Graphics g) {
	}

	private final void drawSplash(Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (splashImage != null)
			g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the splash, the progress bar while loading and the marker once loaded; the bar fill is
	 * (loadProgress - 1) * loadingBarWidth / 100, so 40 fills 15 px and 100 fills 39 px of the 40
	 * px outline.
	 */
	public synchronized void paintFrame(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		if (state == 7) {
			if (splashImage != null)
				drawSplash(g);
			if (loaded) {
				if (barCover != null)
					g.drawImage(barCover, loadingBarX, loadingBarY, Graphics.TOP | Graphics.LEFT);
				paintOverlay(g);
			} else if (loadProgress > 0) {
				g.setColor(barColor);
				g.fillRect(loadingBarX, loadingBarY, (loadProgress - 1) * loadingBarWidth / 100, loadingBarHeight);
				g.setColor(backgroundColor);
				g.drawRect(loadingBarX, loadingBarY, loadingBarWidth - 1, loadingBarHeight - 1);
			}
		} else if (state == 9) {
			drawSplash(g);
		} else {
			drawExtra(g);
		}
	}

	public void drawMarker(Graphics g) {
		// The marker is five shrinking lines forming a downward triangle, from markerX..markerX+8
		// down to a single pixel, each with a background-colored shadow one pixel down and right;
		// in the off phase markerCover paints the splash back over it.
		if (blinkOn && startCommand == null) {
			for (int i = 0; i < 5; i++) {
				g.setColor(backgroundColor);
				g.drawLine(markerX + i + 1, markerY + i + 1, markerX + 10 - 1 - i, markerY + i + 1);
				g.setColor(barColor);
				g.drawLine(markerX + i, markerY + i, markerX + 10 - 2 - i, markerY + i);
			}
		} else if (markerCover != null) {
			g.drawImage(markerCover, markerX, markerY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void loadSplash() {
		try {
			// Image 0 is shown for 4 s, then image 2 becomes the splash for the rest of loading.
			splashImage = loadImage(0);
			refresh();
			Thread.sleep(4000L);
		} catch (Exception ex) {
		}
		try {
			splashImage = loadImage(2);
			// barCover and markerCover copy the splash pixels under those rectangles, so drawing
			// them later covers the progress bar and the blink marker with background.
			barCover = Image.createImage(loadingBarWidth, loadingBarHeight);
			Graphics g = barCover.getGraphics();
			g.setColor(backgroundColor);
			g.fillRect(0, 0, loadingBarWidth, loadingBarHeight);
			g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2 - loadingBarX, (getHeight() - splashImage.getHeight()) / 2 - loadingBarY, Graphics.TOP | Graphics.LEFT);
			markerCover = Image.createImage(markerWidth, markerHeight);
			g = markerCover.getGraphics();
			g.setColor(backgroundColor);
			g.fillRect(0, 0, markerWidth, markerHeight);
			g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2 - markerX, (getHeight() - splashImage.getHeight()) / 2 - markerY, Graphics.TOP | Graphics.LEFT);
			refresh();
		} catch (Exception ex) {
		}
	}

	public int getCurrentState() {
		return app.resolveState(getMode());
	}

	public void markTime() {
		lastTickTime = System.currentTimeMillis();
	}

	public void gameThreadLoop() {
		lastTickTime = System.currentTimeMillis();
		// Resuming into play after hideNotify goes to the menu (state 8) instead, unless
		// restarting was set.
		if (pendingState == 2) {
			pendingState = -1;
			if (!restarting) {
				changeState(8);
				return;
			}
			restarting = false;
		}
		while (Thread.currentThread() == gameThread) {
			long t = System.currentTimeMillis();
			long dt = t - lastTickTime;
			lastTickTime = t;
			accumTime += dt;
			// blinkOn is true for the first 250 ms of every 500, e.g. on for accumTime 0-249 and
			// off for 250-499.
			blinkOn = ((accumTime / 250L & 0x1L) == 0L);
			if (quitRequested) {
				changeState(getCurrentState());
				previousState = 1;
				return;
			}
			try {
				// An exception from tick ends the loop and with it the game thread.
				tick(dt);
			} catch (Exception ex) {
				return;
			}
			pressedKeys = 0L;
			refresh();
			try {
				// Sleeps whatever is left of the frame, at least 5 ms.
				if (frameDelayMs > 0) {
					Thread.sleep(Math.max(5L, frameDelayMs - (System.currentTimeMillis() - t)));
				} else {
					Thread.yield();
				}
			} catch (Exception ex) {
			}
		}
	}

	public int getState() {
		return state;
	}

	public void showDisplay(Displayable d) {
		Display display = Display.getDisplay(this.app);
		// Returns early when d is already current, so showing changes only on a real switch.
		if (display.getCurrent() == d)
			return;
		showing = (d == this);
		if (display != null)
			display.setCurrent(d);
	}

	public void changeState(int s) {
		// Stopping threads first ends any loader or game loop, since each loop runs only while its
		// thread field still matches.
		previousState = state;
		stopThreads();
		heldKeys = pressedKeys = 0L;
		quitRequested = false;
		switch (s) {
		// Case 9 sets state before falling into case 7, so the new loadThread already sees 9 in
		// runLoop and takes the exit-splash path.
		case 9:
			try {
				splashImage = loadImage(0);
			} catch (Exception ex) {
			}
			state = s;
			refresh();
		case 7:
			showDisplay(this);
			loadThread = new Thread(this);
			loadThread.start();
			break;
		case 8:
		case 1:
			// Entering state 1 swaps the back command for the start command.
			if (s == 1 && backCommand != null) {
				removeCommand(backCommand);
				addCommand(startCommand);
			}
			splashImage = null;
			createMainMenu();
			showMenu();
			break;
		case 2:
			// Only the first entry into play resets or loads a saved game; later entries call
			// onActivate and continue the running game.
			if (!gameStarted) {
				if (!hasSavedGame()) {
					resetGame();
				} else {
					loadSavedGame();
				}
			} else {
				onActivate();
			}
			// previousState 8 makes restoreState and OK on a form return to the menu.
			previousState = 8;
			gameStarted = true;
			startGameThread();
			showCanvas();
			break;
		case 3:
			showScores();
			break;
		case 4:
			showInstructions();
			break;
		case 5:
			showAbout();
			break;
		case 6:
			showOptions();
			break;
		}
		state = s;
	}

	public void onActivate() {
	}

	public void dispatchKeys(long t) {
		handleKeyFlags(t);
	}

	public void onKeyReleaseFlags(long keys) {
	}

	public void handleKeyFlags(long keys) {
		// While loading, any key goes to the menu once loaded; during play the keys with bit
		// 0x4000 or 0x2000 (keyMap entries 14 and 13) go back to the menu.
		if (state == 7) {
			if (loaded)
				changeState(1);
		} else if (state == 2) {
			if ((keys & 0x4000L) > 0L || (keys & 0x2000L) > 0L)
				changeState(8);
		}
	}

	int keyToMask(int key) {
		int flags = 0;
		int i;
		// Example: KEY_NUM2 sits at index 2, giving bitMasks 0x4 plus extraKeyMasks 0x40000 =
		// 0x40004; KEY_STAR matches indices 10 and 22 and gives 0x400 | 0x400000 plus its extra
		// 0x400000, so 0x400400.
		for (i = 0; i < keyMap.length; i++) {
			if (key == keyMap[i])
				flags |= bitMasks[i];
		}
		for (i = 0; i < extraKeyMasks.length; i++) {
			if (key == keyMap[i])
				flags |= extraKeyMasks[i];
		}
		return flags;
	}

	public void keyPressed(int key) {
		int digit = 0;
		switch (key) {
		case KEY_STAR:
			digit = 10;
			break;
		case KEY_POUND:
			digit = 11;
			break;
		case KEY_NUM0:
			digit = 0;
			break;
		case KEY_NUM1:
			digit = 1;
			break;
		case KEY_NUM2:
			digit = 2;
			break;
		case KEY_NUM3:
			digit = 3;
			break;
		case KEY_NUM4:
			digit = 4;
			break;
		case KEY_NUM5:
			digit = 5;
			break;
		case KEY_NUM6:
			digit = 6;
			break;
		case KEY_NUM7:
			digit = 7;
			break;
		case KEY_NUM8:
			digit = 8;
			break;
		case KEY_NUM9:
			digit = 9;
			break;
		default:
			keyBuffer = 0;
			break;
		}
		// Digits add themselves, star 10 and pound 11; any other key clears the buffer first, so
		// it ends at 0. Pressing 1, 2, 3 gives 0x123.
		keyBuffer = keyBuffer << 4 | digit;
		// A match calls onCodeEntered with the code's index and starts a new sequence.
		for (int i = 0; i < comboCount; i++) {
			if (comboCodes[i] == keyBuffer) {
				onCodeEntered(i);
				keyBuffer = 0;
				break;
			}
		}
		// The mask drives input handling; a key with no mapping gives 0 and is not dispatched.
		int flags = keyToMask(key);
		heldKeys |= flags;
		pressedKeys |= flags;
		if (flags != 0)
			handleInputFlags(flags);
	}

	public void onCodeEntered(int id) {
	}

	public void keyReleased(int key) {
		int flags = keyToMask(key);
		heldKeys &= ~flags;
		if (flags != 0)
			handleReleaseFlags(flags);
	}

	void startGameThread() {
		gameThread = new Thread(this);
		gameThread.setPriority(Thread.MIN_PRIORITY);
		gameThread.start();
	}

	public void restoreState() {
		changeState(previousState);
	}

	public void stopThreads() {
		gameThread = loadThread = null;
	}

	public void destroyGame() {
		this.app.destroyApp(true);
	}

	public void resumeGame() {
		// pendingState 7 or 9 restarts the loader and clears pendingState; 2 restarts the game
		// thread only if none is set, and gameThreadLoop then turns that resume into the menu
		// unless restarting.
		if (pendingState == 7 || pendingState == 9) {
			loadThread = new Thread(this);
			loadThread.start();
			pendingState = -1;
		} else if (pendingState == 2) {
			if (gameThread == null)
				startGameThread();
		}
	}

	public void hideNotify() {
		// Only hiding this canvas stops its threads and records the state for resumeGame.
		if (showing) {
			stopThreads();
			pendingState = state;
			showing = false;
		}
	}

	public String getText(int id) {
		return this.app.getString(id);
	}

	public void handleCommand(Command cmd, Displayable d) {
		if (cmd == startCommand || cmd == backCommand) {
			// Start and Back act like a key with bit 0x4000 (16384), which leaves the loading
			// screen or play for the menu.
			handleKeyFlags(16384L);
			return;
		}
	}

	public void initGame(GameMidlet app) {
		initCanvas(app);
		this.app = app;
		// Five player slots to start, one prefetched player at a time, cached players deallocated
		// rather than closed on eviction, and a 32000-byte clip budget.
		growPlayerArrays(5);
		maxPlayers = 1;
		cachePlayers = true;
		maxBytes = 32000;
	}

	public void playSound(int type, int id, int loop, boolean looping) {
		playSoundVolume(type, id, loop, looping, 100);
	}

	public void playSoundVolume(int type, int id, int loop, boolean looping, int volume) {
		// Type 0 is music and needs musicOn, types 1 and up need soundOn, and negative types play
		// when either is on.
		if (type == 0) {
			if (!this.app.musicOn)
				return;
		} else if (type >= 1) {
			if (!this.app.soundOn)
				return;
		}
		if (!this.app.musicOn && !this.app.soundOn) {
			return;
		}
		try {
			// Every player is stopped first, so one clip plays at a time.
			stopSounds();
			int slot = loadPlayer(id);
			playerLooping[slot] = looping;
			loopsRemaining = loop;
			players[slot].setLoopCount(loop);
			if (volume < 100)
				try {
					VolumeControl vol = (VolumeControl) players[slot].getControl("VolumeControl");
					vol.setLevel(volume);
				} catch (Exception ex) {
				}
			try {
				// Rewinds a reused player so it starts from the beginning.
				players[slot].setMediaTime(0L);
			} catch (Exception ex) {
			}
			players[slot].start();
			// Counted only after a successful start; prefetchPlayer keeps the more used clips.
			playerUseCounts[slot]++;
			soundPlaying = true;
		} catch (Exception e) {
		}
	}

	public void stopAll(int musicType) {
		loopsRemaining = 0;
		for (int i = 0; i < playerCount; i++) {
			if (players[i] != null)
				try {
					players[i].stop();
				} catch (MediaException ex) {
				}
		}
		soundPlaying = false;
	}

	public void stopSounds() {
		stopAll(0);
	}

	public void playerUpdate(Player player, String name, Object data) {
		// Only looping players are tracked: END_OF_MEDIA with loopsRemaining -1 keeps looping,
		// otherwise each event spends one loop and the last releases the player. stopAll zeroes
		// loopsRemaining first, so a stopped looping clip drops to -1 and is released.
		if (name.equals(END_OF_MEDIA) || name.equals(STOPPED) || name.equals(DEVICE_UNAVAILABLE) || name.equals(CLOSED)) {
			int i;
			for (i = 0; i < playerCount && players[i] != player; i++);
			if (i < playerCount && playerLooping[i]) {
				if (name.equals(END_OF_MEDIA) && loopsRemaining == -1) {
					return;
				}
				if (--loopsRemaining > 0) {
					return;
				}
				playerLooping[i] = false;
				releasePlayer(playerIds[i]);
			}
			soundPlaying = false;
		}
	}

	public int loadPlayer(int id) throws MediaException, IOException {
		// Reuses the slot for this id or claims a free one; the clip bytes are read once and kept
		// as a stream for later players.
		int index = findPlayerSlot(id);
		if (index == -1) {
			index = allocatePlayerSlot();
			playerIds[index] = (short) id;
			playerUseCounts[index] = 0;
		}
		if (playerStreams[index] == null) {
			int fileType = 0;
			byte[] data = GameMidlet.readResource(id);
			// Without a packed resource each extension in mediaExtensions is tried in order, and
			// the index found also picks the MIME type.
			if (data == null) {
				for (fileType = 0; fileType < mediaExtensions.length; fileType++) {
					data = GameMidlet.readFile(GameMidlet.resourcePath(id, mediaExtensions[fileType]));
					if (data != null) {
						break;
					}
				}
				if (data == null) {
					throw new IOException();
				}
			} else {
				// Packed resources take their type from the app's media format, offset by 3 into
				// mimeTypes.
				fileType = this.app.getMediaFormat() - 3;
			}
			loadedBytes += data.length;
			playerStreams[index] = new ByteArrayInputStream(data);
			playerTypes[index] = fileType;
		}
		// The stream is rewound before each use so a new player reads the clip from its first
		// byte.
		playerStreams[index].reset();
		if (players[index] == null) {
			players[index] = Manager.createPlayer(playerStreams[index], mimeTypes[playerTypes[index]]);
			players[index].addPlayerListener(this);
		}
		// Prefetching may close other players to stay within maxPlayers and maxBytes.
		prefetchPlayer(index);
		return index;
	}

	public void releasePlayer(int id) {
		// Closes the player without caching, frees the slot by setting its id to 0 and shrinks
		// playerCount only when it was the last slot.
		int index = findPlayerSlot(id);
		if (index != -1) {
			try {
				closePlayer(index, false);
				// The dropped stream comes off loadedBytes, unless closePlayer took it off already.
				if (playerStreams[index] != null) {
					playerStreams[index].reset();
					loadedBytes -= playerStreams[index].available();
				}
				playerStreams[index] = null;
				playerIds[index] = 0;
				if (index == playerCount - 1) {
					playerCount--;
				}
			} catch (Exception ex) {
			}
		}
	}

	private void growPlayerArrays(int capacity) {
		Player[] oldPlayers = this.players;
		boolean[] oldLooping = this.playerLooping;
		short[] oldIds = this.playerIds;
		short[] oldUses = this.playerUseCounts;
		InputStream[] oldStreams = this.playerStreams;
		int[] oldTypes = this.playerTypes;
		this.players = new Player[capacity];
		this.playerIds = new short[capacity];
		this.playerLooping = new boolean[capacity];
		this.playerUseCounts = new short[capacity];
		this.playerStreams = new InputStream[capacity];
		this.playerTypes = new int[capacity];
		// Only the playerCount slots in use are copied; new slots start empty with id 0.
		if (oldPlayers != null) {
			System.arraycopy(oldPlayers, 0, this.players, 0, playerCount);
			System.arraycopy(oldLooping, 0, this.playerLooping, 0, playerCount);
			System.arraycopy(oldIds, 0, this.playerIds, 0, playerCount);
			System.arraycopy(oldUses, 0, this.playerUseCounts, 0, playerCount);
			System.arraycopy(oldStreams, 0, this.playerStreams, 0, playerCount);
			System.arraycopy(oldTypes, 0, this.playerTypes, 0, playerCount);
		}
		playerCapacity = capacity;
	}

	private int findPlayerSlot(int id) {
		int i;
		for (i = 0; i < playerCount && playerIds[i] != id; i++);
		if (i < playerCount) {
			return i;
		}
		return -1;
	}

	private int allocatePlayerSlot() {
		int i;
		// The first slot with id 0 is reused; otherwise one is appended, growing the arrays by 5
		// when full.
		for (i = 0; i < playerCount && playerIds[i] > 0; i++);
		if (i == playerCount) {
			if (playerCount == playerCapacity) {
				growPlayerArrays(playerCapacity + 5);
			}
			playerCount++;
		}
		return i;
	}

	// Frees the least used players until the new one fits the player and memory limits
	private void prefetchPlayer(int index) {
		int state = players[index].getState();
		// A prefetched or started player is already counted in activePlayers.
		if (state == Player.PREFETCHED || state == Player.STARTED) {
			return;
		}
		// Example: with maxPlayers 1 and one clip already prefetched, activePlayers is 1, so that
		// clip is closed (deallocated when cached), activePlayers drops to 0 and the new clip is
		// prefetched.
		while (activePlayers >= maxPlayers || loadedBytes > maxBytes) {
			int bestIndex = -1;
			int bestCount = Integer.MAX_VALUE;
			for (int i = 0; i < playerCount; i++) {
				if (index != i && players[i] != null) {
					int playerState = players[i].getState();
					// Candidates are prefetched or started players, or any player while over the
					// byte budget; the lowest use count wins.
					if ((playerState == Player.PREFETCHED || playerState == Player.STARTED || loadedBytes > maxBytes) && playerUseCounts[i] < bestCount) {
						bestIndex = i;
						bestCount = playerUseCounts[i];
					}
				}
			}
			// With nothing left to evict the new clip is left unprefetched.
			if (bestIndex == -1) {
				return;
			}
			closePlayer(bestIndex, cachePlayers);
		}
		try {
			players[index].prefetch();
			activePlayers++;
		} catch (Exception ex) {
		}
	}

	private void closePlayer(int index, boolean cache) {
		int state = players[index].getState();
		if (state == Player.PREFETCHED || state == Player.STARTED) {
			activePlayers--;
		}
		// Over the byte budget a player is closed outright and its stream dropped, whatever cache
		// says.
		if (loadedBytes > maxBytes) {
			cache = false;
		}
		if (cache) {
			try {
				players[index].stop();
				players[index].deallocate();
			} catch (Exception ex) {
			}
		} else {
			players[index].close();
			players[index] = null;
		}
		if (loadedBytes > maxBytes) {
			try {
				// reset rewinds to the start, so available() is the whole clip length, which comes
				// off loadedBytes.
				playerStreams[index].reset();
				loadedBytes -= playerStreams[index].available();
				playerStreams[index] = null;
			} catch (Exception ex) {
			}
		}
	}

	public void initMenus(GameMidlet app) {
		initGame(app);
		createCommands();
		instructionsLabel = app.getString(2);
		optionsLabel = app.getString(19);
		scoresLabel = app.getString(1);
		exitLabel = app.getString(9);
		restartLabel = app.getString(40);
		createConfirmForm();
		// Icons come from resources 6-12; entries 5 and 6 mark options off and on in the option
		// list.
		menuIcons = new Image[7];
		for (int i = 0; i < menuIcons.length; i++)
			menuIcons[i] = loadMenuImage(6 + i);
		// The instructions text joins strings 200, 199 and 198 in that order, skipping missing
		// ones.
		String s = app.getString(200);
		String s2 = app.getString(199);
		String s3 = app.getString(198);
		if (s2 != null)
			s = s + s2;
		if (s3 != null)
			s = s + s3;
		createInstructions(s);
		aboutLabel = app.getString(10);
		aboutForm = new Form(app.getString(10));
		// The about text is string 42 followed by the MIDlet-Version attribute.
		appendText(aboutForm, app.getString(42) + app.getAppProperty("MIDlet-Version") + "\n(2005/02/07 17:58h)");
		aboutForm.setCommandListener(this);
		aboutForm.addCommand(okCommand);
	}

	public void createConfirmForm() {
		confirmForm = new Form(app.getString(40));
		confirmForm.append(app.getString(41));
		confirmForm.addCommand(yesCommand);
		confirmForm.addCommand(closeCommand);
		confirmForm.setCommandListener(this);
	}

	public void createCommands() {
		yesCommand = new Command(app.getString(35), Command.OK, 0);
		closeCommand = new Command(app.getString(12), Command.BACK, 0);
		// okCommand and closeCommand share label and type but are distinct objects, which
		// commandAction handles alike.
		okCommand = new Command(app.getString(12), Command.BACK, 0);
	}

	public synchronized void createMainMenu() {
		boolean any = hasSavedGame();
		// commandAction matches rows by comparing getString results with == against these label
		// fields.
		mainMenu = new List(app.getString(201), List.IMPLICIT);
		// Start row text: string 0 once a game runs, 13 when a save exists, otherwise 31.
		startLabel = app.getString(this.gameStarted ? 0 : (any ? 13 : 31));
		mainMenu.append(startLabel, menuIcons[0]);
		// The restart row is only offered when a game exists to return to.
		if (any || gameStarted)
			mainMenu.append(restartLabel, menuIcons[0]);
		mainMenu.append(instructionsLabel, menuIcons[1]);
		mainMenu.append(optionsLabel, menuIcons[2]);
		mainMenu.append(aboutLabel, menuIcons[1]);
		mainMenu.append(exitLabel, menuIcons[4]);
		mainMenu.setCommandListener(this);
		if (extraCommand != null)
			mainMenu.addCommand(extraCommand);
	}

	Image loadMenuImage(int id) {
		try {
			return loadImage(id);
		} catch (Exception ex) {
			return null;
		}
	}

	public void showConfirm() {
		showDisplay(confirmForm);
	}

	public void showScores() {
		Form f = new Form(app.getString(1));
		StringBuffer sb = new StringBuffer();
		// One line per stored score: rank, name and value.
		for (int i = 0; i < app.scoreCount; i++) {
			sb.append(i + 1);
			sb.append(". ");
			sb.append(app.scoreNames[i]);
			sb.append(" ");
			sb.append(app.scoreValues[i]);
			sb.append("\n");
		}
		f.append(sb.toString());
		f.addCommand(okCommand);
		f.setCommandListener(this);
		showDisplay(f);
	}

	public void createInstructions(String s) {
		instructionsForm = new Form(app.getString(2));
		appendText(instructionsForm, s);
		instructionsForm.setCommandListener(this);
		instructionsForm.addCommand(okCommand);
	}

	void appendText(Form f, String s) {
		try {
			f.append(s);
		} catch (Exception ex) {
		}
	}

	public void showMenu() {
		showDisplay(this.mainMenu);
	}

	public void showCanvas() {
		showDisplay(this);
	}

	public void showInstructions() {
		Item item = instructionsForm.get(0);
		instructionsForm.delete(0);
		instructionsForm.append(item);
		showDisplay(instructionsForm);
	}

	public void showAbout() {
		showDisplay(aboutForm);
	}

	public void showOptions() {
		// Rows are appended in flag order, so a row's index equals its flag index as long as the
		// offered options are numbered from 0 without gaps.
		optionList = new List(app.getString(19), List.IMPLICIT);
		if (soundOnFlag != -1)
			optionList.append(app.getString(3), null);
		if (musicOnFlag != -1)
			optionList.append(app.getString(4), null);
		if (vibrateFlag != -1)
			optionList.append(app.getString(5), null);
		if (ledFlag != -1)
			optionList.append(app.getString(6), null);
		if (customOptions != null)
			for (int i = 0; i < customOptions.length; i++)
				optionList.append(customOptions[i], null);
		optionList.setCommandListener(this);
		optionList.addCommand(okCommand);
		showDisplay(optionList);
		// After a 100 ms pause the flags are applied again, which sets each row's on or off icon.
		try {
			Thread.sleep(100L);
		} catch (InterruptedException ex) {
		}
		applyFlags(optionFlags);
	}

	public void setOption(int index, boolean on) {
		setFlag(index, on);
		if (optionList != null) {
			// index serves both as flag index and as option list row.
			String s = optionList.getString(index);
			optionList.set(index, s, menuIcons[on ? 6 : 5]);
		}
	}

	public void onMessage(String s) {
	}

	public void commandAction(Command c, Displayable d) {
		// handleCommand runs first for every command; the main menu's selected row is then kept in
		// pendingMenuChoice.
		handleCommand(c, d);
		if (d == mainMenu)
			pendingMenuChoice = mainMenu.getString(mainMenu.getSelectedIndex());
		// The exitLabel row, or the exit command outside play and loading, turns confirmForm into
		// the exit confirmation, whose yes command leads to state 9.
		if ((d == mainMenu && pendingMenuChoice == exitLabel) || (c == exitCommand && !gameStarted && state != 7)) {
			previousState = state;
			pendingMenuChoice = exitLabel;
			confirmForm.setTitle(exitLabel);
			showDisplay(confirmForm);
			return;
		}
		if (d == confirmForm && pendingMenuChoice == exitLabel) {
			if (c == yesCommand) {
				changeState(9);
			} else {
				changeState(previousState);
				confirmForm.setTitle(app.getString(40));
			}
			return;
		}
		// OK or Close on any form returns to the state saved in previousState, on a new task
		// thread.
		if (c == okCommand || c == closeCommand) {
			startTask(previousState);
			return;
		}
		if (c == yesCommand) {
			// Yes on confirmForm in its normal role starts a new game and enters play.
			if (d == confirmForm) {
				resetGame();
				gameStarted = true;
				startTask(2);
			} else {
				changeState(1);
			}
		}
		// Only a SELECT on the option list toggles a flag.
		if (d == optionList) {
			int i = optionList.getSelectedIndex();
			if (c != List.SELECT_COMMAND)
				return;
			setOption(i, !getFlag(i));
		} else if (d == mainMenu) {
			// Labels are compared by reference with the Strings stored when the menu was built.
			String s = mainMenu.getString(mainMenu.getSelectedIndex());
			if (s == startLabel) {
				startTask(2);
			} else if (s == restartLabel) {
				previousState = 1;
				showConfirm();
			} else if (s == instructionsLabel) {
				startTask(4);
			} else if (s == scoresLabel) {
				startTask(3);
			} else if (s == aboutLabel) {
				startTask(5);
			} else if (s == optionsLabel) {
				startTask(6);
			} else if (s == exitLabel) {
				changeState(9);
			} else {
				onMessage(s);
			}
		}
	}

	void startTask(int id) {
		taskId = id;
		// Runs changeState on its own thread so the command callback returns at once; run
		// recognises that thread through taskThread.
		taskThread = new Thread(this);
		taskThread.start();
	}

	public void run() {
		if (Thread.currentThread() == taskThread) {
			changeState(taskId);
		} else {
			runLoop();
		}
	}

	public void setup(GameMidlet app) {
		initMenus(app);
	}

	public void initState(GameMidlet app) throws IOException {
		setup(app);
		// Fixed capacities: two entry kinds, two inventories of 20, three timers, six objects, 15
		// entries per verb list and 20 popup rows.
		this.entryOffsets = new int[2];
		this.entryNames = new String[2];
		this.inventoryCounts = new byte[2];
		this.lastMessage = new StringBuffer();
		this.responseText = new StringBuffer();
		this.messageBuffer = new StringBuffer();
		this.sceneName = new StringBuffer();
		this.timerLeft = new byte[3];
		this.timerStarts = new long[3];
		this.timerLabels = new String[3];
		this.objectIds = new String[6];
		this.objectImageIds = new short[6];
		this.objectX = new short[6];
		this.objectY = new short[6];
		this.objectLayers = new byte[6];
		this.objectState = new byte[6];
		this.objectVisible = new boolean[6];
		this.spriteFrozen = new boolean[5];
		this.rowTexts = new StringBuffer[20];
		this.slotCounts = new byte[6];
		this.lookTexts = new StringBuffer[15];
		this.useTexts = new StringBuffer[15];
		this.walkTexts = new StringBuffer[15];
		this.takeTexts = new StringBuffer[15];
		this.talkTexts = new StringBuffer[15];
		this.inventoryTexts = new StringBuffer[2][20];
		this.textLines = new Vector();
		this.slotWidths = new int[6];
	}

	public void runScript(String entry) {
		markTime();
		executeScript(entry);
		markTime();
		// The fallback follows scriptMode as the run left it: command opcodes set 1, which needs
		// nothing more, so a default reply or retry happens only when no command ran or the label
		// was not found.
		if (!this.scriptActive) {
			switch (this.scriptMode) {
			case 0:
				this.responseText.setLength(0);
				this.responseText.append(getText(548));
				this.textRequest = 1;
				break;
			case 1:
				this.scriptMode = 0;
				break;
			case 2:
				this.responseText.setLength(0);
				this.responseText.append(getText(547));
				this.textRequest = 1;
				this.scriptMode = 0;
				break;
			// Mode 3 comes from using one inventory item on another: the arguments are swapped,
			// the other item's entry is opened and the same verb label runs again in mode 0, so a
			// second miss gives the mode 0 reply.
			case 3:
				String tmp = this.scriptArgs[2];
				this.scriptArgs[2] = this.scriptArgs[3];
				this.scriptArgs[3] = tmp;
				openEntry(this.scriptArgs[2], 1);
				this.scriptMode = 0;
				runScript(this.verbLabel);
				break;
			}
		}
	}

	/**
	 * Kind 0 looks the name up among roomNames, the names sceneName uses, and records currentRoom
	 * for saveGame; kind 1 looks it up among objectNames. An unknown name keeps the previous
	 * entryLocation.
	 */
	public void openEntry(String name, int kind) {
		if (kind == 0) {
			for (int i = 0; i < this.roomCount; i++) {
				if (this.roomNames[i].equals(name)) {
					this.entryLocation = this.roomEntries[i];
					this.currentRoom = i;
					break;
				}
			}
		} else if (kind == 1) {
			for (int i = 0; i < this.objectCount; i++) {
				if (this.objectNames[i].equals(name)) {
					this.entryLocation = this.objectEntries[i];
					break;
				}
			}
		}
		this.entryNames[kind] = name;
		loadScriptEntry();
		this.entryOffsets[kind] = this.dataPos;
		this.entryKind = kind;
	}

	// Decodes the script bank and offset from entryLocation and reads the entry's label table
	public void loadScriptEntry() {
		// Example: 0x8123 gives bank 0x8123 >> 14 = 2 and offset 0x123; 0x10042 gives offset 0x42
		// and bank 4 from bit 16.
		int idx = (this.entryLocation & 0xFFFF) >> 14;
		this.dataPos = this.entryLocation & 0x3FFF;
		if ((this.entryLocation & 0x10000) == 65536) {
			idx = 4;
		} else if ((this.entryLocation & 0x100000) == 1048576) {
			idx = 5;
		} else if ((this.entryLocation & 0x1000000) == 16777216) {
			idx = 6;
		} else if ((this.entryLocation & 0x10000000) == 268435456) {
			idx = 7;
		}
		// The bank's resource (48 + bank) is read only when the bank changes, after the old array
		// is released.
		if (idx != this.scriptBank) {
			this.scriptBytes = null;
			this.scriptBank = idx;
			System.gc();
			try {
				this.scriptBytes = GameMidlet.readResource(48 + this.scriptBank);
			} catch (Exception ex) {
			}
		}
		// Table layout: a count byte, then per label a labelNames index byte and a little-endian
		// 16-bit offset; at most 20 labels fit.
		this.linkCount = this.scriptBytes[this.dataPos++];
		this.labelCount = 0;
		for (int i = 0; i < this.linkCount; i++) {
			this.scriptLabels[this.labelCount] = this.labelNames[this.scriptBytes[this.dataPos++]];
			this.scriptOffsets[this.labelCount] = (short) (this.scriptBytes[this.dataPos++] & 0xFF);
			this.scriptOffsets[this.labelCount] = (short) (this.scriptOffsets[this.labelCount] | (this.scriptBytes[this.dataPos++] & 0xFF) << 8);
			this.labelCount++;
		}
	}

	public void setStatusText(String text) {
		// The scene is marked dirty even for an unchanged text.
		if (!text.equals(this.statusText))
			this.statusText = text;
		this.sceneDirty = true;
	}

	public void addSprite(byte spriteId, byte slot, byte state) {
		try {
			// Slots are handed out in order by nextSpriteSlot, up to five per scene until
			// resetScene; if create throws, nothing is recorded.
			this.sprites[this.nextSpriteSlot] = AnimatedSprite.create(this, spriteId);
			this.sprites[this.nextSpriteSlot].setVisible(false);
			this.spriteSlots[slot] = this.nextSpriteSlot++;
			this.spriteStates[slot] = state;
			this.spriteCount++;
		} catch (Exception ex) {
		}
	}

	public int getMode() {
		return 0;
	}

	byte readScriptByte() {
		return this.scriptBytes[this.scriptPos++];
	}

	void pushByte(byte value) {
		this.scriptStack[++this.stackTop] = value;
	}

	byte popByte() {
		return this.scriptStack[this.stackTop--];
	}

	ScriptValue readValueToken() {
		// An inline operand byte read as a flag reference (type 6).
		ScriptValue value = new ScriptValue();
		value.type = 6;
		value.byteValue = readScriptByte();
		return normalizeValue(value);
	}

	ScriptValue readStackValue() {
		ScriptValue value = new ScriptValue();
		// Pops the type first, then the payload that pushValue or a literal opcode laid down
		// beneath it.
		value.type = popByte();
		if (value.type == 3) {
			// A type 3 string lies as a 0 terminator with its characters above it in reverse, so
			// "ab" is stacked 0, 'b', 'a', 3 and pops back as 'a', 'b'.
			for (int ch = this.scriptStack[this.stackTop--] & 0xFF; ch != 0; ch = this.scriptStack[this.stackTop--] & 0xFF)
				value.text.append((char) ch);
		} else if (value.type >= 16 && value.type <= 42) {
			// Types 16-42 are long literals: raw bytes, then the low length byte, then the type,
			// whose distance from 16 is the high length byte; type 17 with low byte 5 holds 261
			// bytes.
			int len = (value.type - 16 << 8) + (popByte() & 0xFF);
			value.text.append(new String(this.scriptStack, this.stackTop - len + 1, len));
			this.stackTop -= len;
		} else {
			switch (value.type) {
			case 1:
			case 6:
			case 10:
				value.byteValue = popByte();
				break;
			case 4:
				// Booleans take four bytes pushed high byte first, so the first byte popped is the
				// low one.
				int bits = 0;
				for (int i = 0; i < 4; i++) {
					bits += (popByte() & 0xFF) << 8 * i;
				}
				value.boolValue = (bits != 0);
				break;
			}
		}
		return normalizeValue(value);
	}

	void pushValue(ScriptValue value) {
		value = normalizeValue(value);
		if (value.type == 3) {
			pushByte((byte) 0);
			int i = value.text.length();
			while (i > 0) {
				this.scriptStack[++this.stackTop] = (byte) (value.text.charAt(i - 1) & 0xFF);
				i--;
			}
		} else {
			switch (value.type) {
			case 1:
			case 6:
			case 10:
				pushByte(value.byteValue);
				break;
			case 4:
				int bits = value.boolValue ? 1 : 0;
				byte n = 0;
				while (n < 4) {
					pushByte((byte) ((bits & 0xFF000000) >> 24));
					bits <<= 8;
					n++;
				}
				break;
			}
		}
		// The type byte goes on last so readStackValue finds it first.
		pushByte(value.type);
	}

	public void updateFlag(int index) {
		// Copies the current view into the other one for flag types 1 and 4.
		switch (this.flagTypes[index]) {
		case 1:
			this.flagBools[index] = (this.flagValues[index] != 0);
			break;
		case 4:
			this.flagValues[index] = (byte) (this.flagBools[index] ? 1 : 0);
			break;
		}
	}

	ScriptValue normalizeValue(ScriptValue value) {
		// Type 1 gets its decimal text and is true when nonzero, type 10 gets only the text, type
		// 3 is true only for "true", type 4 gets byte 0 or 1 and the text "true" or "false"; other
		// types are left as they are.
		switch (value.type) {
		case 1:
			value.boolValue = (value.byteValue != 0);
			value.text.setLength(0);
			value.text.append(value.byteValue);
			break;
		case 3:
			value.boolValue = value.text.toString().equals("true");
			value.byteValue = 0;
			break;
		case 4:
			value.byteValue = (byte) (value.boolValue ? 1 : 0);
			if (value.boolValue) {
				value.text.setLength(0);
				value.text.append("true");
			} else {
				value.text.setLength(0);
				value.text.append("false");
			}
			break;
		case 10:
			value.text.setLength(0);
			value.text.append(value.byteValue);
			break;
		}
		return value;
	}

	// Bytecode interpreter: runs from the given label until opcode 21 or a wait point
	public void executeScript(String entry) {
		this.savedValue = new ScriptValue();
		this.valueLeft = new ScriptValue();
		this.valueRight = new ScriptValue();
		this.valueResult = new ScriptValue();
		// A resumed script (scriptActive true) keeps scriptPos; a new one looks the label up in
		// the open entry's table, and an empty name starts at the entry's first code byte.
		if (!this.scriptActive) {
			this.jumped = false;
			this.timerAdded = false;
			if (!entry.equals("")) {
				for (int i = 0; i < this.labelCount; i++) {
					if (this.scriptLabels[i].trim().equals(entry.trim())) {
						this.scriptPos = this.entryOffsets[this.entryKind] + this.scriptOffsets[i];
						this.jumped = true;
						break;
					}
				}
			} else {
				this.scriptPos = this.entryOffsets[this.entryKind];
				this.jumped = true;
			}
		}
		// Entering a room saves the game before its script runs.
		if (entry.equals("on_enter")) {
			saveGame();
		}
		while (this.jumped || this.scriptActive) {
			this.scriptActive = true;
			int opcode = readScriptByte() & 0xFF;
			// Opcodes 37-63 copy a long literal straight onto the stack: opcode 38 with next byte
			// 5 copies 261 bytes, then pushes 5 and type 17.
			if (opcode >= 37 && opcode <= 63) {
				int len = opcode - 37 << 8;
				int len2 = readScriptByte() & 0xFF;
				System.arraycopy(this.scriptBytes, this.scriptPos, this.scriptStack, ++this.stackTop, len + len2);
				this.scriptPos += len + len2;
				this.stackTop += len + len2 - 1;
				pushByte((byte) len2);
				pushByte((byte) (opcode - 21));
				continue;
			}
			// Opcodes 208-255 are commands acting on the game; most of them set scriptMode 1.
			if (opcode >= 208 && opcode <= 255) {
				switch (opcode - 208) {

				case 0:
					pushRoomName();
					this.scriptMode = 1;
					break;

				case 2:
					addTimer();
					this.scriptMode = 1;
					break;

				case 3:
					goToRoom();
					this.scriptMode = 1;
					break;

				case 4:
					this.exitRequested = true;
					this.scriptMode = 1;
					break;

				case 5:
					setLastText();
					this.scriptMode = 1;
					break;

				case 6:
					setResponseText();
					this.scriptMode = 1;
					// Commands that show text or wait return with scriptActive still true unless
					// the next opcode is 21; tick resumes the script later through runScriptFrom,
					// whose label is then not looked up.
					if (this.scriptBytes[this.scriptPos] != 21)
						return;
					break;

				case 7:
					loadPicture();
					this.spritesDirty = true;
					this.sceneReset = true;
					this.scriptMode = 1;
					break;

				case 8:
					defineObject();
					this.scriptMode = 1;
					break;

				case 9:
					enableObject();
					this.scriptMode = 1;
					break;

				case 10:
					disableObject();
					this.scriptMode = 1;
					break;

				case 11:
					pushTarget();
					break;

				case 12:
					pushInventoryItem();
					break;

				case 13:
					addWalk();
					this.scriptMode = 1;
					break;

				case 14:
					removeWalk();
					this.scriptMode = 1;
					break;

				case 15:
					addLook();
					this.scriptMode = 1;
					break;

				case 16:
					removeLook();
					this.scriptMode = 1;
					break;

				case 17:
					addUse();
					this.scriptMode = 1;
					break;

				case 18:
					removeUse();
					this.scriptMode = 1;
					break;

				case 19:
					addTake();
					this.scriptMode = 1;
					break;

				case 20:
					removeTake();
					this.scriptMode = 1;
					break;

				case 21:
					setVerbSlot();
					this.scriptMode = 1;
					break;

				case 22:
					setVerbSlotB();
					this.scriptMode = 1;
					break;

				case 23:
					addTalk();
					this.scriptMode = 1;
					break;

				case 24:
					removeTalk();
					this.scriptMode = 1;
					break;

				case 25:
					addInv();
					this.scriptMode = 1;
					break;

				case 26:
					removeInv();
					this.scriptMode = 1;
					break;

				case 27:
					showSpriteFirstFrame();
					this.scriptMode = 1;
					break;

				case 28:
					showSpriteLastFrame();
					this.scriptMode = 1;
					break;

				case 31:
					showSprite();
					this.scriptMode = 1;
					if (this.scriptBytes[this.scriptPos] != 21)
						return;
					break;

				case 32:
					hideSprite();
					this.scriptMode = 1;
					break;

				case 35:
					selectInventory();
					this.scriptMode = 1;
					break;

				case 36:
					spawnSprite();
					this.scriptMode = 1;
					break;

				case 37:
					// Waits on a sprite index popped from the stack.
					this.waitSprite = readStackValue().byteValue;
					this.scriptMode = 1;
					if (this.scriptBytes[this.scriptPos] != 21)
						return;
					break;

				case 38:
					bringObjectForward();
					this.scriptMode = 1;
					break;

				case 39:
					playNamedSound();
					this.scriptMode = 1;
					break;
				}
			} else {
				switch (opcode) {
				case 2:
					// Pushes a copy of the flag named by the inline operand, in its current type.
					this.valueLeft = readValueToken();
					this.valueResult.boolValue = this.flagBools[this.valueLeft.byteValue];
					this.valueResult.byteValue = this.flagValues[this.valueLeft.byteValue];
					this.valueResult.type = this.flagTypes[this.valueLeft.byteValue];
					pushValue(this.valueResult);
					continue;
				case 4:
					// Assignment pops the value, then the target; only a flag reference (type 6)
					// as target is written.
					this.valueLeft = readStackValue();
					this.valueRight = readStackValue();
					if (this.valueRight.type == 6) {
						this.flagBools[this.valueRight.byteValue] = this.valueLeft.boolValue;
						this.flagValues[this.valueRight.byteValue] = this.valueLeft.byteValue;
						this.flagTypes[this.valueRight.byteValue] = this.valueLeft.type;
					}
					continue;
				case 9:
					pushValue(this.savedValue);
					continue;
				case 10:
					this.savedValue = readStackValue();
					continue;
				case 11:
					// Converts to boolean: byte values are true when nonzero, other types keep the
					// boolean normalizeValue derived.
					this.valueLeft = readStackValue();
					this.valueResult = this.valueLeft;
					this.valueResult.type = 4;
					if (this.valueLeft.type == 1)
						this.valueResult.boolValue = (this.valueLeft.byteValue != 0);
					pushValue(this.valueResult);
					continue;
				case 12:
					// OR and AND take their result type from the operand pushed first; only a
					// boolean there is combined, any other value is pushed back unchanged.
					this.valueLeft = readStackValue();
					this.valueRight = readStackValue();
					this.valueResult = this.valueRight;
					if (this.valueRight.type == 4)
						this.valueResult.boolValue = (this.valueLeft.boolValue || this.valueRight.boolValue);
					pushValue(this.valueResult);
					continue;
				case 13:
					this.valueLeft = readStackValue();
					this.valueRight = readStackValue();
					this.valueResult = this.valueRight;
					if (this.valueRight.type == 4)
						this.valueResult.boolValue = (this.valueLeft.boolValue && this.valueRight.boolValue);
					pushValue(this.valueResult);
					continue;
				case 15:
					this.valueLeft = readStackValue();
					this.valueResult = this.valueLeft;
					if (this.valueLeft.type == 4)
						this.valueResult.boolValue = !this.valueLeft.boolValue;
					pushValue(this.valueResult);
					continue;
				case 17:
					this.valueLeft = readValueToken();
					// Increments a byte flag or sets a boolean flag to true.
					switch (this.flagTypes[this.valueLeft.byteValue]) {
					case 1:
						this.flagValues[this.valueLeft.byteValue]++;
						break;
					case 4:
						this.flagBools[this.valueLeft.byteValue] = true;
						break;
					}
					continue;
				case 19:
					// Jump targets are little-endian 16-bit offsets from the entry start set by
					// openEntry.
					int target = readScriptByte() & 0xFF;
					target |= (readScriptByte() & 0xFF) << 8;
					this.scriptPos = this.entryOffsets[this.entryKind] + target;
					continue;
				case 20:
					int target2 = (readScriptByte() & 0xFF) + ((readScriptByte() & 0xFF) << 8);
					// Jumps when the popped value is false; the target bytes are read before the
					// pop.
					this.valueLeft = readStackValue();
					if (!this.valueLeft.boolValue)
						this.scriptPos = this.entryOffsets[this.entryKind] + target2;
					continue;
				case 21:
					// End of script: without a new timer the game is saved, and the break after
					// this switch leaves the loop.
					this.scriptActive = false;
					if (!this.timerAdded)
						saveGame();
					break;
				case 24:
					// Equality follows the type of the operand pushed first: bytes by value,
					// strings by text, booleans by value; the result is a boolean.
					this.valueLeft = readStackValue();
					this.valueRight = readStackValue();
					this.valueResult.type = 4;
					switch (this.valueRight.type) {
					case 1:
						this.valueResult.boolValue = (this.valueLeft.byteValue == this.valueRight.byteValue);
						break;
					case 3:
						this.valueResult.boolValue = this.valueRight.text.toString().equals(this.valueLeft.text.toString());
						break;
					case 4:
						this.valueResult.boolValue = (this.valueLeft.boolValue == this.valueRight.boolValue);
						break;
					}
					pushValue(this.valueResult);
					continue;
				case 32:
					// Opcodes 32, 35 and 36 push an inline byte as type 1, 10 or 6.
					pushByte(readScriptByte());
					pushByte((byte) 1);
					continue;
				case 35:
					pushByte(readScriptByte());
					pushByte((byte) 10);
					continue;
				case 36:
					pushByte(readScriptByte());
					pushByte((byte) 6);
					continue;
				}
				break;
			}
		}
	}

	void pushTarget() {
		ScriptValue value = new ScriptValue();
		value.type = 3;
		value.text.append(this.scriptArgs[2]);
		pushValue(value);
	}

	void pushInventoryItem() {
		ScriptValue value = new ScriptValue();
		value.type = 3;
		value.text.append(this.scriptArgs[3]);
		pushValue(value);
	}

	void pushRoomName() {
		ScriptValue value = new ScriptValue();
		value.type = 3;
		value.text.append(this.entryNames[0]);
		pushValue(value);
	}

	void addLook() {
		// slotCounts and slotWidths are indexed by verb: 0 look, 1 use, 2 take, 3 walk, 4 talk, 5
		// inventory.
		this.slotCounts[0] = addItem(this.lookTexts, this.slotCounts[0], 0);
	}

	void removeLook() {
		this.slotCounts[0] = removeItem(this.lookTexts, this.slotCounts[0], 0);
	}

	void addUse() {
		this.slotCounts[1] = addItem(this.useTexts, this.slotCounts[1], 1);
	}

	void removeUse() {
		this.slotCounts[1] = removeItem(this.useTexts, this.slotCounts[1], 1);
	}

	void addTake() {
		this.slotCounts[2] = addItem(this.takeTexts, this.slotCounts[2], 2);
	}

	void removeTake() {
		this.slotCounts[2] = removeItem(this.takeTexts, this.slotCounts[2], 2);
	}

	void addWalk() {
		this.slotCounts[3] = addItem(this.walkTexts, this.slotCounts[3], 3);
	}

	void removeWalk() {
		this.slotCounts[3] = removeItem(this.walkTexts, this.slotCounts[3], 3);
	}

	void setVerbSlot() {
		// Acts on the look list exactly as addLook does, and setVerbSlotB exactly as removeLook.
		this.slotCounts[0] = addItem(this.lookTexts, this.slotCounts[0], 0);
	}

	void setVerbSlotB() {
		this.slotCounts[0] = removeItem(this.lookTexts, this.slotCounts[0], 0);
	}

	void addTalk() {
		this.slotCounts[4] = addItem(this.talkTexts, this.slotCounts[4], 4);
	}

	void removeTalk() {
		this.slotCounts[4] = removeItem(this.talkTexts, this.slotCounts[4], 4);
	}

	void addInv() {
		// Edits the inventory chosen by invSlot and mirrors its count into the inventory verb's
		// slot 5.
		this.inventoryCounts[this.invSlot] = addItem(this.inventoryTexts[this.invSlot], this.inventoryCounts[this.invSlot], 5);
		this.slotCounts[5] = this.inventoryCounts[this.invSlot];
	}

	void removeInv() {
		this.inventoryCounts[this.invSlot] = removeItem(this.inventoryTexts[this.invSlot], this.inventoryCounts[this.invSlot], 5);
		this.slotCounts[5] = this.inventoryCounts[this.invSlot];
	}

	void setLastText() {
		this.lastMessage.setLength(0);
		// Replaces lastMessage with the popped text; logPending makes runScriptFrom show it.
		this.lastMessage = readStackValue().text;
		this.logPending = true;
	}

	void setResponseText() {
		this.responseText.setLength(0);
		this.responseText.append((Object) readStackValue().text);
		this.textRequest = 1;
	}

	void spawnSprite() {
		// Operands pop in reverse push order: state, slot, then the two-digit hex sprite id.
		byte state = (readStackValue()).byteValue;
		byte slot = (readStackValue()).byteValue;
		addSprite((byte) parseHex((readStackValue()).text.toString()), slot, state);
	}

	void showSprite() {
		// The sprite restarts its animation from frame 0; with wait set, phase 33 later holds play
		// until it finishes. Errors from a bad index are ignored.
		boolean wait = (readStackValue()).boolValue;
		byte index = (readStackValue()).byteValue;
		try {
			this.spriteFrozen[index] = false;
			this.sprites[this.spriteSlots[index]].setAnimation(this.spriteStates[index]);
			this.sprites[this.spriteSlots[index]].setFrameIndex(0);
			this.sprites[this.spriteSlots[index]].setVisible(true);
			if (wait)
				this.waitSprite = index;
		} catch (Exception e) {
		}
		this.spritesDirty = true;
	}

	void hideSprite() {
		byte index = (readStackValue()).byteValue;
		try {
			this.sprites[this.spriteSlots[index]].setVisible(false);
		} catch (Exception e) {
		}
		this.spritesDirty = true;
	}

	void showSpriteFirstFrame() {
		byte index = (readStackValue()).byteValue;
		// Frozen sprites are drawn but not advanced by paintGame.
		if (this.spriteSlots[index] != -1) {
			this.spriteFrozen[index] = true;
			this.sprites[this.spriteSlots[index]].setAnimation(this.spriteStates[index]);
			this.sprites[this.spriteSlots[index]].setFrameIndex(0);
			this.sprites[this.spriteSlots[index]].setVisible(true);
		}
		this.spritesDirty = true;
	}

	void showSpriteLastFrame() {
		byte index = (readStackValue()).byteValue;
		if (this.spriteSlots[index] != -1) {
			this.spriteFrozen[index] = true;
			this.sprites[this.spriteSlots[index]].setAnimation(this.spriteStates[index]);
			// Like showSpriteFirstFrame, but held on the last frame.
			this.sprites[this.spriteSlots[index]].setFrameIndex(this.sprites[this.spriteSlots[index]].frameCount() - 1);
			this.sprites[this.spriteSlots[index]].setVisible(true);
		}
		this.spritesDirty = true;
	}

	void loadPicture() {
		// imageId holds the picture's resource id; a failed load keeps the previous background.
		this.imageId = parseHex((readStackValue()).text.toString());
		try {
			this.backgroundImage = loadImage(this.imageId);
		} catch (Exception ex) {
		}
	}

	void bringObjectForward() {
		byte layer = (readStackValue()).byteValue;
		try {
			// Only the first object on the given layer moves above the sprites.
			for (int i = 0; i < this.definedObjects; i++) {
				if (layer == this.objectLayers[i]) {
					this.objectState[i] = 1;
					return;
				}
			}
		} catch (Exception ex) {
		}
	}

	void defineObject() {
		// Pops y, x, the hex image id and the id string; the id also gives the draw layer. A
		// position of 255,255 or a failed image load leaves definedObjects unchanged, so the next
		// definition reuses the slot.
		this.objectVisible[this.definedObjects] = false;
		this.objectState[this.definedObjects] = 0;
		this.objectY[this.definedObjects] = (short) ((readStackValue()).byteValue & 0xFF);
		this.objectX[this.definedObjects] = (short) ((readStackValue()).byteValue & 0xFF);
		this.objectImageIds[this.definedObjects] = (short) parseHex((readStackValue()).text.toString());
		this.objectIds[this.definedObjects] = (readStackValue()).text.toString();
		this.objectLayers[this.definedObjects] = (byte) Integer.parseInt(this.objectIds[this.definedObjects]);
		if (this.objectY[this.definedObjects] != 255 || this.objectX[this.definedObjects] != 255) {
			try {
				this.objectImages[this.definedObjects] = loadImage(this.objectImageIds[this.definedObjects]);
				if (this.objectImages[this.definedObjects] != null) {
					this.definedObjects++;
				}
			} catch (Exception ex) {
			}
		}
	}

	void enableObject() {
		String id = (readStackValue()).text.toString();
		// Every defined object with that id is affected, not just the first.
		for (int i = 0; i < this.definedObjects; i++) {
			if (this.objectIds[i].equals(id)) {
				this.objectVisible[i] = true;
			}
		}
	}

	void disableObject() {
		String id = (readStackValue()).text.toString();
		for (int i = 0; i < this.definedObjects; i++) {
			if (this.objectIds[i].equals(id)) {
				this.objectVisible[i] = false;
			}
		}
	}

	void playNamedSound() {
		// loops is popped so the id beneath it can be read; sounds play once, and id 195 is
		// skipped.
		byte loops = (readStackValue()).byteValue;
		int mediaId = parseHex(readStackValue().text.toString());
		if (mediaId != 195) {
			try {
				playSound(1, mediaId, 1, false);
			} catch (Exception ex) {
			}
		}
	}

	void selectInventory() {
		// Switching inventory sets the inventory verb count to the new list's count.
		this.invSlot = (readStackValue()).byteValue;
		this.slotCounts[5] = this.inventoryCounts[this.invSlot];
	}

	void goToRoom() {
		this.sceneName.setLength(0);
		// Queues the room by index; phase 3 of tick enters it on a later frame.
		this.sceneName.append(this.roomNames[(readStackValue()).byteValue]);
	}

	void addTimer() {
		// With no slot free the timer goes after the last one.
		int slot = this.timerCount;
		if (this.timerCount > 0) {
			for (int i = 0; i < this.timerCount; i++) {
				if (this.timerLeft[i] == 0) {
					slot = i;
					break;
				}
			}
			if (slot == this.timerCount)
				this.timerCount++;
		} else {
			this.timerCount++;
		}
		// The label is popped before the delay in seconds, and the start time is taken now.
		this.timerLabels[slot] = (readStackValue()).text.toString();
		this.timerLeft[slot] = (readStackValue()).byteValue;
		this.timerAdded = true;
		this.timerStarts[slot] = System.currentTimeMillis();
	}

	byte addItem(StringBuffer[] list, byte count, int slot) {
		// Inserts in sorted order: the index counts entries that compare lower, so [apple, pear]
		// plus key puts key at 1; an existing text is left alone. The list needs room for count +
		// 1.
		String item = readStackValue().text.toString();
		this.verbSeen = true;
		boolean exists = false;
		byte index = 0;
		for (int i = 0; i < count; i++) {
			exists = list[i].toString().equals(item);
			if (list[i].toString().compareTo(item) < 0)
				index++;
			if (exists)
				break;
		}
		if (!exists) {
			count++;
			for (int i = count - 1; i > index; i--) {
				list[i].setLength(0);
				list[i].append(list[i - 1].toString());
			}
			list[index].setLength(0);
			list[index].append(item);
			this.dirtyItems = true;
		}
		updateBuffers(slot, list, count);
		return count;
	}

	byte removeItem(StringBuffer[] list, byte count, int slot) {
		String target = readStackValue().text.toString();
		// Removes the first entry equal to the popped text and shifts the rest down; dirtyItems is
		// set even when nothing matched.
		for (int i = 0; i < count; i++) {
			if (list[i].toString().equals(target)) {
				list[i].setLength(0);
				count--;
				if (i < count)
					for (int j = i; j < count; j++) {
						list[j].setLength(0);
						list[j].append((Object) list[j + 1]);
					}
				break;
			}
		}
		this.dirtyItems = true;
		updateBuffers(slot, list, count);
		return count;
	}

	void updateBuffers(int slot, StringBuffer[] list, byte count) {
		// Refreshes the popup rows only when this list belongs to the selected verb and its length
		// changed, moving the selection to the top.
		if (slot == this.selectedVerb && this.itemCount != count) {
			copyBuffers(list, count);
			this.selectedIndex = 0;
		}
	}

	public void copyBuffers(StringBuffer[] list, byte count) {
		this.itemCount = 0;
		for (int i = 0; i < count; i++) {
			this.rowTexts[this.itemCount].setLength(0);
			this.rowTexts[this.itemCount++].append((Object) list[i]);
		}
	}

	public int parseHex(String hex) {
		int i = 0;
		// Reads the first two characters as hex, high digit first: "1a" gives 1 * 16 + 10 = 26.
		String hexA = hex.toUpperCase();
		i += "0123456789ABCDEF".indexOf(hexA.charAt(1));
		i += 16 * "0123456789ABCDEF".indexOf(hexA.charAt(0));
		return i;
	}

	public void loadSaveSlots() {
		try {
			// Each record is read on its own; a failed read leaves that field as it was.
			this.savedState = this.storage.loadRecord("1");
		} catch (Exception ex) {
		}
		try {
			this.savedInventories = this.storage.loadRecord("2");
		} catch (Exception ex) {
		}
	}

	// Stores the flags, room and inventory slot as record "1" and both inventories as record "2"
	public void saveGame() {
		// Record "2" joins inventory 0 with "|" and puts a doubled bar before inventory 1: [a, b]
		// and [c, d] give "a|b||c|d", and an empty inventory 0 gives "||c|d".
		this.messageBuffer.setLength(0);
		for (int i = 0; i < this.inventoryCounts[0]; i++) {
			if (i != 0)
				this.messageBuffer.append("|");
			this.messageBuffer.append(this.inventoryTexts[0][i].toString());
		}
		if (this.inventoryCounts[1] > 0) {
			this.messageBuffer.append("|");
			for (int i = 0; i < this.inventoryCounts[1]; i++) {
				this.messageBuffer.append("|");
				this.messageBuffer.append(this.inventoryTexts[1][i].toString());
			}
		}
		int i;
		// Record "1" holds flagCount flag bytes, then currentRoom and invSlot. Flag types are not
		// stored; loadState restores every flag as a byte.
		for (i = 0; i < this.flagCount; i++) {
			this.saveBytes[i] = this.flagValues[i];
		}
		this.saveBytes[i] = (byte) this.currentRoom;
		this.saveBytes[i + 1] = this.invSlot;
		// The bytes are kept as a String and turned back with getBytes in loadState.
		this.savedState = new String(this.saveBytes);
		try {
			this.storage.saveRecord("1", this.savedState, false);
			this.storage.saveRecord("2", this.messageBuffer.toString(), true);
		} catch (Exception ex) {
		}
	}

	public void loadState() {
		// Every flag comes back as a byte flag, then updateFlag sets its boolean view.
		this.saveBytes = this.savedState.getBytes();
		this.itemText.setLength(0);
		int i;
		for (i = 0; i < this.flagCount; i++) {
			this.flagTypes[i] = 1;
			this.flagValues[i] = this.saveBytes[i];
			updateFlag(i);
		}
		this.sceneName.setLength(0);
		this.sceneName.append(this.roomNames[this.saveBytes[i]]);
		this.invSlot = this.saveBytes[i + 1];
		this.messageBuffer.setLength(0);
		this.messageBuffer.append(this.savedInventories);
		int k = 0;
		// A record that starts with the doubled bar has no items in inventory 0.
		if (this.savedInventories.startsWith("||")) {
			k = 1;
			this.messageBuffer.delete(0, 2);
		}
		// Characters collect in itemText and each bar stores one item; a second bar switches to
		// inventory 1. "a|b||c|d" stores a and b in inventory 0 and c in inventory 1, and d is
		// stored after the loop.
		while (this.messageBuffer.length() > 0) {
			if (this.messageBuffer.charAt(0) != '|') {
				this.itemText.append(this.messageBuffer.charAt(0));
				this.messageBuffer.deleteCharAt(0);
				continue;
			}
			this.inventoryTexts[k][this.inventoryCounts[k]].setLength(0);
			this.inventoryTexts[k][this.inventoryCounts[k]++].append(this.itemText.toString());
			this.itemText.setLength(0);
			this.messageBuffer.deleteCharAt(0);
			if (this.messageBuffer.charAt(0) == '|') {
				k = 1;
				this.messageBuffer.deleteCharAt(0);
			}
		}
		// The last item has no bar after it; an empty or single-space record has none to add.
		if (!this.savedInventories.equals("") && !this.savedInventories.equals(" ")) {
			this.inventoryTexts[k][this.inventoryCounts[k]].setLength(0);
			this.inventoryTexts[k][this.inventoryCounts[k]++].append(this.itemText.toString());
		}
		this.slotCounts[5] = this.inventoryCounts[this.invSlot];
	}

	public void initResources() throws IOException {
		try {
			this.slotIconA = loadImage(224);
			this.slotIconB = loadImage(225);
		} catch (Exception ex) {
		}
		try {
			this.selectorImage = loadImage(63);
			this.frameImage = loadImage(57);
		} catch (Exception ex) {
		}
		this.sprites = new AnimatedSprite[5];
		this.spriteSlots = new byte[5];
		this.spriteStates = new byte[5];
		this.objectImages = new Image[6];
		byte bank = 0;
		this.statusText = "";
		this.selectorX = new short[6];
		setProgress(40);
		this.scriptLabels = new String[20];
		this.scriptOffsets = new short[20];
		int selectorStart = 9;
		int selectorStep = 37;
		this.menuItems = new String[4];
		this.loopIndex = 0;
		while (this.loopIndex < 6) {
			// Verb icons sit 37 px apart from x 9; strings 514-517 become the four rows of the
			// inventory action menu.
			this.selectorX[this.loopIndex] = (short) (selectorStart + this.loopIndex * selectorStep);
			if (this.loopIndex < 4)
				this.menuItems[this.loopIndex] = this.app.getString(514 + this.loopIndex);
			this.loopIndex++;
		}
		setProgress(50);
		this.inventoryList = new Vector();
		// Resource 48 header: start room, room count, object count and flag count, one byte each,
		// then length-prefixed object names.
		this.scriptBytes = GameMidlet.readResource(48);
		this.dataPos = 0;
		this.startRoom = this.scriptBytes[this.dataPos++];
		this.roomCount = this.scriptBytes[this.dataPos++];
		this.objectCount = this.scriptBytes[this.dataPos++];
		this.flagCount = this.scriptBytes[this.dataPos++];
		this.objectNames = new String[this.objectCount];
		this.roomEntries = new int[this.roomCount];
		this.objectEntries = new int[this.objectCount];
		this.labelNames = new String[20];
		this.roomNames = new String[this.roomCount];
		this.loopIndex = 0;
		while (this.loopIndex < this.objectCount) {
			// Object names are a length byte followed by that many bytes.
			byte nameLength = this.scriptBytes[this.dataPos++];
			this.objectNames[this.loopIndex] = new String(this.scriptBytes, this.dataPos, nameLength);
			this.dataPos += nameLength;
			this.loopIndex++;
		}
		this.loopIndex = 0;
		while (this.loopIndex < this.roomCount) {
			// Each entry is a little-endian 16-bit address whose top two bits give bank 0-3. bank
			// steps by at most one per entry, so entries must be stored in bank order; past bank 3
			// a field back at 0 means bank 4 and a later 1 means bank 5, marked with 0x10000 and
			// 0x100000 for loadScriptEntry.
			this.roomEntries[this.loopIndex] = this.scriptBytes[this.dataPos++] & 0xFF;
			if (((this.scriptBytes[this.dataPos] >> 6) & 0x3) != bank && bank < 4)
				bank++;
			if (bank == 4 && ((this.scriptBytes[this.dataPos] >> 6) & 0x3) == 1)
				bank = 5;
			this.roomEntries[this.loopIndex] |= (this.scriptBytes[this.dataPos++] & 0xFF) << 8;
			if (bank == 4)
				this.roomEntries[this.loopIndex] |= 0x10000;
			if (bank == 5)
				this.roomEntries[this.loopIndex] |= 0x100000;
			this.loopIndex++;
		}
		this.loopIndex = 0;
		while (this.loopIndex < this.objectCount) {
			this.objectEntries[this.loopIndex] = this.scriptBytes[this.dataPos++] & 0xFF;
			if (((this.scriptBytes[this.dataPos] >> 6) & 0x3) != bank && bank < 4)
				bank++;
			if (bank == 4 && ((this.scriptBytes[this.dataPos] >> 6) & 0x3) == 1)
				bank = 5;
			this.objectEntries[this.loopIndex] |= (this.scriptBytes[this.dataPos++] & 0xFF) << 8;
			if (bank == 4)
				this.objectEntries[this.loopIndex] |= 0x10000;
			if (bank == 5)
				this.objectEntries[this.loopIndex] |= 0x100000;
			this.loopIndex++;
		}
		setProgress(55);
		this.displayLines = new StringBuffer[9];
		this.loopIndex = 0;
		while (this.loopIndex < 9) {
			this.displayLines[this.loopIndex] = new StringBuffer();
			this.loopIndex++;
		}
		setProgress(60);
		try {
			// The four clips are loaded and prefetched up front; a failure skips the remaining
			// ones.
			loadPlayer(193);
			loadPlayer(194);
			loadPlayer(196);
			loadPlayer(192);
		} catch (Exception ex) {
		}
		this.messageRows = new String[2];
		this.loopIndex = 0;
		while (this.loopIndex < 2) {
			this.messageRows[this.loopIndex] = "";
			this.loopIndex++;
		}
		this.messageLines = new Vector();
		System.gc();
		setProgress(65);
		this.loopIndex = 0;
		while (this.loopIndex < this.roomCount) {
			// Room i is named by string 300 + i and label i by string 400 + i; the label tables
			// index labelNames.
			this.roomNames[this.loopIndex] = this.app.getString(300 + this.loopIndex);
			this.loopIndex++;
		}
		setProgress(70);
		this.loopIndex = 0;
		while (this.loopIndex < 20) {
			this.labelNames[this.loopIndex] = this.app.getString(400 + this.loopIndex);
			this.loopIndex++;
		}
		setProgress(75);
		this.loopIndex = 0;
		while (this.loopIndex < 7) {
			this.statusLines[this.loopIndex] = this.app.getString(501 + this.loopIndex);
			this.loopIndex++;
		}
		this.scriptStack = new byte[4096];
		for (int i = 0; i < 20; i++) {
			if (i < 15) {
				if (i < 6)
					this.objectVisible[i] = false;
				if (i < 6)
					this.slotCounts[i] = 0;
				this.lookTexts[i] = new StringBuffer();
				this.useTexts[i] = new StringBuffer();
				this.walkTexts[i] = new StringBuffer();
				this.takeTexts[i] = new StringBuffer();
				this.talkTexts[i] = new StringBuffer();
			}
			this.inventoryTexts[0][i] = new StringBuffer();
			this.inventoryTexts[1][i] = new StringBuffer();
			this.rowTexts[i] = new StringBuffer();
		}
		setProgress(80);
		this.inventoryCounts[0] = 0;
		this.inventoryCounts[1] = 0;
		this.flagBools = new boolean[103];
		this.flagValues = new byte[103];
		this.flagTypes = new byte[103];
		setProgress(85);
		while (this.loopIndex < 103) {
			this.flagValues[this.loopIndex] = 0;
			this.flagBools[this.loopIndex] = false;
			this.flagTypes[this.loopIndex] = 1;
			this.loopIndex++;
		}
		setProgress(90);
		this.scriptArgs = new String[4];
		// flagCount flag bytes plus the room and the inventory slot, as saveGame writes them.
		this.saveBytes = new byte[this.flagCount + 2];
		loadSaveSlots();
		this.hasSave = this.savedState != null;
		setProgress(100);
		// Starts clip 192 with looping set; type -1 plays when sound or music is on.
		playSound(-1, 192, 1, true);
	}

	public void resetGame() {
		// A new game clears text, scene, flags and both inventories, then shows intro text;
		// showText leaves phase 10, and once the page is dismissed tick enters the start room
		// because startupPending is set.
		this.invSlot = 0;
		this.scriptActive = false;
		this.exitRequested = false;
		this.backgroundImage = null;
		for (int i = 0; i < this.displayLines.length; i++)
			this.displayLines[i].setLength(0);
		this.messageLines.removeAllElements();
		this.responseText.setLength(0);
		this.phase = 2;
		resetScene();
		this.startupPending = true;
		int i;
		for (i = 0; i < 103; i++) {
			this.flagBools[i] = false;
			this.flagValues[i] = 0;
			this.flagTypes[i] = 1;
			if (i < 20) {
				this.inventoryTexts[0][i] = new StringBuffer();
				this.inventoryTexts[1][i] = new StringBuffer();
			}
		}
		this.slotCounts[5] = 0;
		this.inventoryCounts[0] = 0;
		this.inventoryCounts[1] = 0;
		this.sceneName.setLength(0);
		// A new game starts in the room named by the script header's start byte.
		this.sceneName.append(this.roomNames[this.startRoom]);
		repaint();
		super.serviceRepaints();
		setMessageLines(getText(543));
		showText(getText(546));
	}

	public boolean hasSavedGame() {
		return this.hasSave;
	}

	public void loadSavedGame() {
		// Restores a saved game: reads both records again, applies them and enters the saved room
		// at once; hasSave is cleared once the save is used.
		this.startupPending = false;
		this.hasSave = false;
		this.phase = 2;
		this.selectedIndex = 0;
		for (int i = 0; i < this.displayLines.length; i++)
			this.displayLines[i].setLength(0);
		this.messageLines.removeAllElements();
		this.responseText.setLength(0);
		loadSaveSlots();
		loadState();
		enterScene();
		layoutMenu(false);
		this.spritesDirty = true;
		this.sceneDirty = true;
	}

	public void showNotify() {
		// firstFrame lets paintGame draw the whole frame image until a message-box phase clears
		// it.
		resumeGame();
		this.firstFrame = true;
	}

	public void tick(long dt) {
		markTime();
		// Timers are checked only while no text waits, no inventory menu is open and no script
		// runs; the first expired one fires, e.g. timerLeft 5 fires once more than 5000 ms have
		// passed since its start.
		if (this.timerCount > 0 && this.textRequest == 0 && this.phase != 17 && this.phase != 19 && this.phase != 20 && !this.scriptActive) {
			for (this.timerIndex = 0; this.timerIndex < this.timerCount; this.timerIndex++) {
				if (this.timerLeft[this.timerIndex] != 0 && this.timerLeft[this.timerIndex] * 1000 < System.currentTimeMillis() - this.timerStarts[this.timerIndex]) {
					runTimer();
					break;
				}
			}
		}
		this.idleTime = 0L;
		switch (this.phase) {
		case 2:
			// A script paused at a wait point resumes here; the label is ignored while
			// scriptActive.
			if (this.scriptActive) {
				runScriptFrom("a");
				break;
			}
			if (this.exitRequested) {
				this.phase = 24;
				break;
			}
			if (!this.awaitingChoice) {
				this.menuDrawn = false;
				setMessageLines("");
				this.scrollOffset = this.selectedIndex = 0;
				this.itemCount = 0;
			}
			this.returnState = 2;
			// Skips empty verb lists, backwards after event 90 and forwards otherwise; the loop
			// stops only on a verb whose list is nonempty.
			if (this.verbSeen)
				while (this.slotCounts[this.selectedVerb] == 0) {
					if (this.inputCode == 90L) {
						this.selectedVerb--;
						if (this.selectedVerb < 0)
							this.selectedVerb = 5;
					} else {
						this.selectedVerb++;
						if (this.selectedVerb > 5)
							this.selectedVerb = 0;
					}
				}
			setStatusText(this.statusLines[1 + this.selectedVerb]);
			this.sceneDirty = true;
			this.phase = 3;
			break;
		case 3:
			// A queued room is entered before anything else; a pending choice then opens the list.
			if (this.sceneName.length() > 0) {
				setStatusText(this.statusLines[0]);
				enterScene();
				break;
			}
			if (this.awaitingChoice) {
				this.phase = 14;
				break;
			}
			break;
		case 5:
			// Event 94 confirms the highlighted row.
			if (this.inputCode == 94L) {
				this.inputCode = 0L;
				this.phase++;
			}
			break;
		case 6:
			// verbLabel "inv" opens the inventory action menu instead of running a script.
			this.awaitingChoice = false;
			setMessageLines(this.rowTexts[this.selectedIndex].toString());
			if (this.verbLabel.equals("inv")) {
				this.phase = 19;
				break;
			}
			if (this.verbLabel != "") {
				if (this.rowArgIndex != -1) {
					this.scriptArgs[this.rowArgIndex] = this.rowTexts[this.selectedIndex].toString();
					this.rowArgIndex = -1;
				}
				runScriptFrom(this.verbLabel);
				break;
			}
			this.phase = 2;
			break;
		case 10:
			// Event 3 closes the text page and goes to phase 2, entering the start room when a new
			// game is pending; text that fits or was scrolled to its end goes to phase 28 and
			// waits there for a confirm.
			if (this.inputCode == 3L) {
				this.messagesDone = true;
				this.phase = 0;
			}
			if (!this.messagesDone)
				break;
			this.responseText.setLength(0);
			this.inputCode = 0L;
			this.textRequest = 0;
			if (this.phase == 0) {
				this.phase = 2;
				if (this.startupPending) {
					this.startupPending = false;
					enterScene();
				}
				break;
			}
			setStatusText(this.statusLines[0]);
			this.returnState = this.phase = 28;
			break;
		case 12:
			showText(this.responseText.toString());
			break;
		case 14:
			this.scriptMode = 0;
			this.inputCode = 0L;
			this.phase = 5;
			// Each verb fills the popup rows from its own list and sets the script label to run;
			// rowArgIndex names the scriptArgs slot that receives the chosen row.
			switch (this.selectedVerb) {
			case 0:
				copyBuffers(this.lookTexts, this.slotCounts[0]);
				this.verbLabel = "on_look";
				this.scriptMode = 2;
				this.rowArgIndex = 2;
				break;
			case 1:
				copyBuffers(this.useTexts, this.slotCounts[1]);
				this.verbLabel = "on_use";
				this.rowArgIndex = 2;
				break;
			case 2:
				copyBuffers(this.takeTexts, this.slotCounts[2]);
				this.verbLabel = "on_take";
				this.rowArgIndex = 2;
				break;
			case 3:
				copyBuffers(this.walkTexts, this.slotCounts[3]);
				this.verbLabel = "on_walk";
				this.rowArgIndex = 2;
				break;
			case 4:
				copyBuffers(this.talkTexts, this.slotCounts[4]);
				this.verbLabel = "on_talk";
				this.rowArgIndex = 2;
				break;
			case 5:
				copyBuffers(this.inventoryTexts[this.invSlot], this.inventoryCounts[this.invSlot]);
				this.verbLabel = "inv";
				this.rowArgIndex = 3;
				break;
			}
			break;
		case 17:
			// Confirming an action puts the item into both arguments; row 0 runs inv_look at once,
			// rows 1-3 fall through their cases, each guarded by selectedIndex, into shared code
			// that fills the second list.
			if (this.inputEvent == 94L) {
				this.returnState = 17;
				this.savedSelection = this.selectedIndex;
				this.scriptArgs[3] = this.entryNames[1];
				this.scriptArgs[2] = this.entryNames[1];
				this.inventoryList.removeAllElements();
				switch (this.selectedIndex) {
				case 0:
					this.verbLabel = "inv_look";
					this.scriptMode = 2;
					runScriptFrom(this.verbLabel);
					break;
				case 1:
					this.verbLabel = "on_talkinv";
					if (this.slotCounts[4] >= 0) {
						this.loopIndex = 0;
						while (this.loopIndex < this.slotCounts[4]) {
							this.inventoryList.addElement(this.talkTexts[this.loopIndex]);
							this.loopIndex++;
						}
					}
				case 2:
					if (this.selectedIndex == 2) {
						this.verbLabel = "on_useinv";
						if (this.slotCounts[1] >= 0) {
							this.loopIndex = 0;
							while (this.loopIndex < this.slotCounts[1]) {
								this.inventoryList.addElement(this.useTexts[this.loopIndex]);
								this.loopIndex++;
							}
						}
					}
				case 3:
					if (this.selectedIndex == 3) {
						this.verbLabel = "inv_useinv";
						if (this.slotCounts[5] >= 0) {
							this.loopIndex = 0;
							while (this.loopIndex < this.slotCounts[5]) {
								if (!this.inventoryTexts[this.invSlot][this.loopIndex].toString().equals(this.entryNames[1]))
									this.inventoryList.addElement(this.inventoryTexts[this.invSlot][this.loopIndex]);
								this.loopIndex++;
							}
						}
					}
					// With an empty list the menu stays open and only the selection is reset.
					if (this.inventoryList.size() > 0) {
						this.itemCount = 0;
						while (this.itemCount < this.inventoryList.size()) {
							this.rowTexts[this.itemCount].setLength(0);
							this.rowTexts[this.itemCount].append(this.inventoryList.elementAt(this.itemCount));
							this.itemCount++;
						}
						layoutMenu(false);
						this.phase = 20;
					}
					break;
				}
				this.scrollOffset = this.selectedIndex = 0;
				this.inputCode = 0L;
			}
			break;
		case 19:
			// Coming back from phase 20 keeps the entry already open, since selectedIndex has been
			// reset to 0 by then.
			if (this.returnState != 20)
				openEntry(this.inventoryTexts[this.invSlot][this.selectedIndex].toString(), 1);
			this.itemCount = 0;
			while (this.itemCount < this.menuItems.length) {
				this.rowTexts[this.itemCount].setLength(0);
				this.rowTexts[this.itemCount].append(this.menuItems[this.itemCount]);
				this.itemCount++;
			}
			layoutMenu(false);
			this.phase = 17;
			this.idleTime = this.inputEvent = this.inputCode = 0L;
			this.scrollOffset = this.selectedIndex = 0;
			break;
		case 20:
			// Using one item on another opens the chosen item's entry with scriptMode 3 for the
			// swap retry; other actions run in the room entry. Nothing runs when scriptArgs[3] is
			// empty.
			if (this.inputCode == 94L) {
				this.loopIndex = 0;
				while (this.loopIndex < 9) {
					this.displayLines[this.loopIndex].setLength(0);
					this.loopIndex++;
				}
				this.messageLines.removeAllElements();
				this.returnState = 20;
				this.scriptArgs[2] = this.inventoryList.elementAt(this.selectedIndex).toString();
				if (this.verbLabel.equals("inv_useinv")) {
					openEntry(this.scriptArgs[2], 1);
					this.scriptMode = 3;
				} else {
					openEntry(this.entryNames[0], 0);
				}
				if (!this.scriptArgs[3].equals(""))
					runScriptFrom(this.verbLabel);
				this.inputCode = 0L;
			}
			break;
		case 32:
			// After an inventory look or use-with script the room entry is reopened; then pending
			// text, a sprite wait or a return to phase 2 or 28 follows.
			if (!this.scriptActive)
				if (this.verbLabel.equals("inv_useinv") || this.verbLabel.equals("inv_look"))
					openEntry(this.entryNames[0], 0);
			if (this.textRequest == 1) {
				this.phase = 12;
				break;
			}
			if (this.waitSprite > -1) {
				setMessageLines(this.lastMessage.toString());
				this.phase = 33;
				break;
			}
			if (this.returnState != 28) {
				this.phase = 2;
				break;
			}
			this.phase = 28;
			break;
		case 33:
			// Play continues when the awaited sprite finished or was never created.
			if (this.sprites[this.spriteSlots[this.waitSprite]] == null || this.sprites[this.spriteSlots[this.waitSprite]].isFinished()) {
				if (this.returnState != 28) {
					this.phase = 2;
				} else {
					this.phase = 28;
				}
				this.waitSprite = -1;
			}
			break;
		case 24:
			// The ending shows strings 549 and 550, plays clip 192 and moves through phase 34 to
			// 25, where tick no longer changes the phase.
			setMessageLines(this.app.getString(549));
			showText(this.app.getString(550));
			this.inputCode = 0L;
			setStatusText("");
			playSound(-1, 192, 1, false);
			this.loopIndex = 0;
			this.phase = 34;
			break;
		case 34:
			this.phase = 25;
			break;
		}
		this.inputCode = 0L;
		markTime();
	}

	public void paintGame(Graphics g) {
		// Play layout is fixed at 240x320: scene window at 33,25 sized 174x100, verb bar at y 143,
		// text lines from y 188 and the status line at y 307.
		g.setClip(0, 0, 240, 320);
		if (getState() != 2) {
			paintFrame(g);
			// The font and scroll arrow load once, on the first paint outside play.
			if (this.fontPending) {
				try {
					this.fontImage = loadImage(56);
					this.scrollArrow = loadImage(62);
				} catch (Exception ex) {
				}
				this.fontPending = false;
			}
			if (getState() == 9) {
				this.loopCounter = 0;
				while (this.loopCounter < 5) {
					drawText(g, getText(530 + this.loopCounter), 120 - measureText(getText(530 + this.loopCounter)) / 2, 250 + this.loopCounter * 13);
					this.loopCounter++;
				}
			}
			if (getState() == 7 && this.barCover == null) {
				this.loopCounter = 0;
				while (this.loopCounter < 4) {
					drawText(g, getText(536 + this.loopCounter), 120 - measureText(getText(536 + this.loopCounter)) / 2, 250 + this.loopCounter * 13);
					this.loopCounter++;
				}
			}
			return;
		}
		// frameTime is the time since the previous play frame, 0 on the first, and drives sprite
		// animation.
		if (this.lastFrameTime == 0L) {
			this.frameTime = 0L;
		} else {
			this.frameTime = System.currentTimeMillis() - this.lastFrameTime;
		}
		this.lastFrameTime = System.currentTimeMillis();
		if (this.phase != 18) {
			g.setColor(0);
			if (this.startupPending) {
				// Before the first scene a black window shows strings 544 and 545.
				g.fillRect(33, 25, 174, 100);
				drawText(g, getText(544), 120 - measureText(getText(544)) / 2, 65);
				drawText(g, getText(545), 120 - measureText(getText(545)) / 2, 80);
			} else {
				if (this.imageId == -1) {
					g.setColor(0);
					g.fillRect(33, 25, 174, 100);
				} else if (this.backgroundImage != null) {
					g.setClip(33, 25, this.backgroundImage.getWidth(), this.backgroundImage.getHeight());
					g.drawImage(this.backgroundImage, 33 + this.offsetXScene, 25 + this.offsetYScene, 0);
				}
				this.loopCounter = 0;
				// Objects are drawn layer by layer from 1, state 0 here below the sprites and
				// state 1 in the second pass above them; with three objects, one on layer 2 is
				// drawn when loopCounter is 1.
				while (this.loopCounter < this.definedObjects) {
					for (int obj = 0; obj < this.definedObjects; obj++) {
						if (this.objectVisible[obj]) {
							if (this.objectLayers[obj] == this.loopCounter + 1) {
								if (this.objectState[obj] == 0) {
									if (this.objectImages[obj] != null)
										g.drawImage(this.objectImages[obj], this.objectX[obj] + 33 + this.offsetXScene, this.objectY[obj] + 25 + this.offsetYScene, 0);
								}
							}
						}
					}
					this.loopCounter++;
				}
				this.loopCounter = 0;
				// spriteCount covers script indices 0 to spriteCount - 1; a failure while drawing
				// one sprite skips just that sprite.
				while (this.loopCounter < this.spriteCount) {
					try {
						if (this.sprites[this.spriteSlots[this.loopCounter]].isVisible()) {
							if (!this.spriteFrozen[this.loopCounter]) {
								this.sprites[this.spriteSlots[this.loopCounter]].update(this.frameTime);
							}
							this.sprites[this.spriteSlots[this.loopCounter]].draw(this, g, 33 + this.offsetXScene, 25 + this.offsetYScene);
						}
					} catch (Exception ex) {
					}
					this.loopCounter++;
				}
				this.loopCounter = 0;
				while (this.loopCounter < this.definedObjects) {
					for (int obj = 0; obj < this.definedObjects; obj++) {
						if (this.objectVisible[obj]) {
							if (this.objectLayers[obj] == this.loopCounter + 1) {
								if (this.objectState[obj] == 1) {
									if (this.objectImages[obj] != null) {
										g.drawImage(this.objectImages[obj], this.objectX[obj] + 33 + this.offsetXScene, this.objectY[obj] + 25 + this.offsetYScene, 0);
									}
								}
							}
						}
					}
					this.loopCounter++;
				}
			}
			g.setClip(0, 0, 240, 320);
			// Outside phases 3, 5 and 6 and after the first frame, only the frame image's lower
			// part from y 180 is redrawn.
			if (this.phase != 3 && this.phase != 5 && this.phase != 6 && !this.firstFrame && !this.startupPending)
				g.setClip(0, 180, 240, 140);
			g.drawImage(this.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			if ((this.phase >= 3 && this.phase <= 7) || this.phase == 14 || this.awaitingChoice) {
				g.setClip(this.selectorX[this.selectedVerb], 143, 37, 37);
				// The selector image holds six 37 px icons side by side; drawing it at selectorX -
				// verb * 37 under a 37 px clip shows icon verb, e.g. verb 2 draws at 83 - 74 = 9
				// and shows image columns 74-110.
				g.drawImage(this.selectorImage, this.selectorX[this.selectedVerb] - this.selectedVerb * 37, 143, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, 240, 320);
			if (!this.menuDrawn) {
				this.loopCounter = 0;
				while (this.loopCounter < 9) {
					drawText(g, this.displayLines[this.loopCounter].toString(), 10, 188 + this.loopCounter * 13);
					this.loopCounter++;
				}
				drawText(g, this.statusText, 3, 307);
				if (this.messageLines.size() > 9) {
					// With more than nine lines the arrow is clipped: near the top its first 4
					// rows are hidden, at the end its last 4.
					if (this.messageTop <= 1) {
						g.setClip(185, 320 - this.scrollArrow.getHeight() - 1 + 4, this.scrollArrow.getWidth(), this.scrollArrow.getHeight() - 4);
					} else if (this.messageTop > this.messageLines.size() - 9) {
						g.setClip(185, 320 - this.scrollArrow.getHeight() - 1, this.scrollArrow.getWidth(), this.scrollArrow.getHeight() - 4);
					}
					g.drawImage(this.scrollArrow, 185, 320 - this.scrollArrow.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
				}
			}
			g.setClip(0, 0, 240, 320);
			if (!this.startupPending && this.phase != 24 && this.phase != 25) {
				// Shows which inventory is active.
				if (this.invSlot == 0) {
					if (this.slotIconA != null)
						g.drawImage(this.slotIconA, 120 - this.slotIconA.getWidth() / 2, 320 - this.slotIconA.getHeight(), Graphics.TOP | Graphics.LEFT);
				} else if (this.slotIconB != null)
					g.drawImage(this.slotIconB, 120 - this.slotIconB.getWidth() / 2, 320 - this.slotIconB.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			drawText(g, getText(518), 240 - (measureText(getText(518)) + 2), 307);
			g.setClip(0, 0, 240, 320);
			switch (this.phase) {

			case 10:
			case 11:
			case 17:
			case 20:
			case 25:
			case 28:
			case 33:
				// The message box shows one row centered or two rows at y 148 and 161; phases 17
				// and 20 then draw the action menu below it.
				if (this.messageRows[0].equals(""))
					setMessageLines(this.lastMessage.toString());
				if (this.firstFrame)
					this.firstFrame = false;
				g.setColor(5259328);
				g.fillRect(10, 143, 220, 37);
				g.setColor(0, 0, 0);
				if (this.messageRows[1].equals("") || this.messageRows[1].equals(" ")) {
					drawText(g, this.messageRows[0], 121 - measureText(this.messageRows[0]) / 2, 156);
				} else {
					this.loopCounter = 0;
					while (this.loopCounter < 2) {
						drawText(g, this.messageRows[this.loopCounter], 121 - measureText(this.messageRows[this.loopCounter]) / 2, 148 + this.loopCounter * 13);
						this.loopCounter++;
					}
				}
				if ((this.phase != 17 && this.phase != 20) || this.phase == 33)
					break;
				this.menuDrawn = true;
				this.popupWidth = this.maxWidth + 2;
				if (this.phase == 17)
					this.menuWidth = this.popupWidth;
				g.setColor(3482917);
				if (this.phase == 17) {
					this.menuX = 120 - this.popupWidth / 2;
					this.highlightRow = this.selectedIndex;
					this.highlightMode = 0;
				} else {
					this.menuX = 10;
					this.highlightRow = this.savedSelection;
					this.highlightMode = 1;
				}
				g.fillRect(this.menuX, 178, this.menuWidth, 13 * this.menuItems.length);
				g.setColor(200, 200, 200);
				g.drawLine(this.menuX, 178, this.menuX, 178 + 13 * this.menuItems.length);
				g.drawLine(this.menuX, 178, this.menuX + this.menuWidth, 178);
				g.setColor(0, 0, 0);
				g.drawLine(this.menuX + this.menuWidth, 178, this.menuX + this.menuWidth, 178 + 13 * this.menuItems.length);
				g.drawLine(this.menuX + 1, 178 + 13 * this.menuItems.length, this.menuX + this.menuWidth, 178 + 13 * this.menuItems.length);
				this.loopCounter = 0;
				while (this.loopCounter < this.menuItems.length) {
					if (this.highlightRow == this.loopCounter) {
						if (this.highlightMode == 0) {
							g.setColor(2121760);
						} else {
							g.setColor(0);
						}
						g.fillRect(this.menuX + 1, 178 + this.loopCounter * 13 + 1, this.menuWidth - 1, 13);
					}
					// Rows with nothing to offer are greyed: talk with no talk targets, use with
					// no use targets, and use-with when the item is the only one.
					if (this.phase == 17 && ((this.loopCounter == 1 && this.slotCounts[4] == 0) || (this.loopCounter == 2 && this.slotCounts[1] == 0) || (this.loopCounter == 3 && this.slotCounts[5] <= 1))) {
						g.setColor(6316128);
						g.fillRect(this.menuX + 1, 178 + this.loopCounter * 13 + 1, this.menuWidth - 1, 13);
					}
					g.setColor(0, 0, 0);
					drawText(g, this.menuItems[this.loopCounter], this.menuX + 2, 180 + this.loopCounter * 13);
					this.loopCounter++;
				}
				if (this.phase == 17)
					break;
			// Phase 20 falls through to draw its list; phase 3 draws the list only while a choice
			// is pending.
			case 3:
				if (this.phase == 3 && !this.awaitingChoice)
					break;
			case 5:
				drawMenu(g, (this.itemCount > 11));
				this.menuPainted = true;
				break;
			}
		}
		// Draws the open list when the switch did not.
		if (this.awaitingChoice && !this.menuPainted && this.phase != 17)
			drawMenu(g, (this.itemCount > 11));
		this.menuPainted = false;
	}

	void drawMenu(Graphics g, boolean flag) {
		// More than 11 rows scroll with 11 visible; fewer show all and reset scrollOffset.
		if (flag) {
			this.visibleRows = 11;
		} else {
			this.visibleRows = this.itemCount;
			this.scrollOffset = 0;
		}
		if (this.phase == 20 || this.phase == 23 || this.phase == 29) {
			this.popupWidth = this.maxWidth + 2;
		} else {
			this.popupWidth = this.slotWidths[this.selectedVerb] + 2;
		}
		this.popupY = 178;
		// Lists of verbs 3-5 align their right edge with the icon's right edge, the others start
		// at the icon, kept on screen: verb 4 with width 100 starts at 157 + 37 - 100 = 94.
		if (this.selectedVerb > 2) {
			this.popupX = this.selectorX[this.selectedVerb] + 37 - this.popupWidth;
			if (this.popupX < 0)
				this.popupX = 0;
		} else {
			this.popupX = this.selectorX[this.selectedVerb];
			if (this.popupX + this.popupWidth > 240)
				this.popupX -= this.popupX + this.popupWidth - 240;
		}
		// The second list in phase 20 starts at menuWidth, right of the action menu.
		if (this.phase == 20) {
			this.popupX = this.menuWidth;
			if (this.popupX + this.popupWidth > 240)
				this.popupX -= this.popupX + this.popupWidth - 240;
			this.popupY = 178;
		}
		g.setColor(3482917);
		g.fillRect(this.popupX, this.popupY, this.popupWidth, 12 * this.visibleRows + 1);
		g.setColor(200, 200, 200);
		g.drawLine(this.popupX, this.popupY, this.popupX, this.popupY + 1 + 12 * this.visibleRows);
		g.drawLine(this.popupX, this.popupY, this.popupX - 1 + this.popupWidth, this.popupY);
		g.setColor(0, 0, 0);
		g.drawLine(this.popupX + this.popupWidth, this.popupY + 1, this.popupX + this.popupWidth, this.popupY + 12 * this.visibleRows);
		g.drawLine(this.popupX + 1, this.popupY + 1 + 12 * this.visibleRows, this.popupX + this.popupWidth, this.popupY + 1 + 12 * this.visibleRows);
		this.loopCounter = this.scrollOffset;
		while (this.loopCounter < this.scrollOffset + this.visibleRows) {
			if (this.selectedIndex == this.loopCounter) {
				g.setColor(2121760);
				g.fillRect(this.popupX + 1, this.popupY + (this.loopCounter - this.scrollOffset) * 12 + 1, this.popupWidth - 1, 12);
			}
			g.setColor(0, 0, 0);
			drawText(g, this.rowTexts[this.loopCounter].toString(), this.popupX + 2, this.popupY + 2 + (this.loopCounter - this.scrollOffset) * 12);
			// While scrolling, the last visible row shows the scroll arrow instead of its text.
			if (flag && this.loopCounter == this.scrollOffset + this.visibleRows - 1) {
				g.setColor(3482917);
				g.fillRect(this.popupX + 1, this.popupY + (this.loopCounter - this.scrollOffset) * 12 + 1, this.popupWidth - 1, 12);
				g.drawImage(this.scrollArrow, this.popupX + this.popupWidth / 2 - 2, this.popupY + (this.loopCounter - this.scrollOffset) * 12 + 2, Graphics.TOP | Graphics.LEFT);
			}
			this.loopCounter++;
		}
	}

	// Draws text from the bitmap font, 22 glyphs of 10 pixels per font row
	void drawText(Graphics g, String text, int x, int y) {
		int dx = x;
		int tileHeight = 10;
		for (int k = 0; k < text.length(); k++) {
			char c = text.charAt(k);
			byte charWidth = charWidth(c);
			int idx = this.charTable.indexOf(c);
			int column = 0;
			int rowOffset = 0;
			// Glyph cells are 10 px, 22 per font row: index 25 is column 3 of row 1, drawn with
			// the image shifted 30 px left and 10 px up under a clip as wide as the character.
			if (idx > 21) {
				column = idx % 22;
				rowOffset = tileHeight * (idx / 22);
			} else {
				column = idx;
			}
			g.setClip(dx, y, charWidth, tileHeight);
			g.drawImage(this.fontImage, dx - column * tileHeight, y - rowOffset, 0);
			dx += charWidth;
		}
		g.setClip(0, 0, 240, 320);
	}

	void runScriptFrom(String entry) {
		// Every script run ends in phase 32; changed lists get new popup widths and a new message
		// goes to the message box.
		runScript(entry);
		this.phase = 32;
		if (this.dirtyItems) {
			layoutMenu(true);
			this.dirtyItems = false;
		}
		if (this.logPending) {
			setMessageLines(this.lastMessage.toString());
			this.logPending = false;
		}
	}

	public void runTimer() {
		// Firing frees the timer; the count shrinks only when it was the last slot.
		if (this.timerIndex == this.timerCount - 1)
			this.timerCount--;
		this.timerLeft[this.timerIndex] = 0;
		this.scriptMode = 1;
		runScriptFrom(this.timerLabels[this.timerIndex]);
		if (this.textRequest == 1)
			setMessageLines(this.lastMessage.toString());
	}

	public void handleReleaseFlags(long key) {
		onKeyReleaseFlags(key);
		this.tickFlag = 1;
	}

	public int getHeight() {
		// Height is fixed at 320 whatever the device reports, matching the fixed play layout.
		return 320;
	}

	public void handleInputFlags(long flags) {
		// dispatchKeys may leave play, e.g. for a menu key; when the game thread changed or the
		// state is no longer 2 the key does nothing more here.
		Thread oldThread = this.gameThread;
		dispatchKeys(flags);
		if (this.gameThread == oldThread && getState() == 2) {
			// Later tests override earlier ones: digits 2, 4, 5, 6 and 8 give events 2, 90, 94, 91
			// and 93; KEY_NUM3 gives 3 although its extra bits also match 2 and 91, because its
			// test comes last and clears flags; 0, 1, 7, 9, star and pound hit the final test and
			// clear the event.
			if ((flags & 0x80000L) > 0L)
				this.inputEvent = 93L;
			if ((flags & 0x40000L) > 0L)
				this.inputEvent = 2L;
			if ((flags & 0x100000L) > 0L || (flags & 0x20L) > 0L || (flags & 0x8000L) > 0L)
				this.inputEvent = 94L;
			if ((flags & 0x20000L) > 0L)
				this.inputEvent = 91L;
			if ((flags & 0x10000L) > 0L)
				this.inputEvent = 90L;
			if ((flags & 0x8L) > 0L) {
				this.inputEvent = 3L;
				flags = 0L;
				this.menuDrawn = false;
			}
			if ((flags & 0x80L) > 0L || (flags & 0x200L) > 0L || (flags & 0x2L) > 0L || (flags & 0x1L) > 0L || (flags & 0x800L) > 0L || (flags & 0x400L) > 0L)
				this.inputEvent = this.inputCode = 0L;
			this.inputCode = this.inputEvent;
			switch (this.phase) {
			case 5:
			case 17:
			case 20:
				if (this.inputEvent == 93L)
					if (this.phase == 17) {
						// In the action menu 93 moves to the next enabled row among talk, use and
						// use-with, e.g. from row 0 with no talk targets but some use targets it
						// jumps to row 2.
						switch (this.selectedIndex) {
						case 0:
							if (this.slotCounts[4] > 0) {
								this.selectedIndex++;
								break;
							}
							if (this.slotCounts[1] > 0) {
								this.selectedIndex += 2;
								break;
							}
							if (this.slotCounts[5] - 1 > 0) {
								this.selectedIndex += 3;
								break;
							}
							break;
						case 1:
							if (this.slotCounts[1] > 0) {
								this.selectedIndex++;
								break;
							}
							if (this.slotCounts[5] - 1 > 0) {
								this.selectedIndex += 2;
								break;
							}
							this.selectedIndex = 0;
							break;
						case 2:
							if (this.slotCounts[5] - 1 > 0) {
								this.selectedIndex++;
								break;
							}
							this.selectedIndex = 0;
							break;
						case 3:
							this.selectedIndex = 0;
							break;
						}
					} else if (this.selectedIndex + 1 >= this.itemCount) {
						this.scrollOffset = this.selectedIndex = 0;
					} else if (++this.selectedIndex > this.scrollOffset + 11 - 2) {
						this.scrollOffset++;
					}
				if (this.inputEvent == 2L)
					if (this.phase == 17) {
						switch (this.selectedIndex) {
						case 0:
							if (this.slotCounts[5] - 1 > 0) {
								this.selectedIndex += 3;
								break;
							}
							if (this.slotCounts[1] > 0) {
								this.selectedIndex += 2;
								break;
							}
							if (this.slotCounts[4] > 0)
								this.selectedIndex++;
							break;
						case 1:
							this.selectedIndex = 0;
							break;
						case 2:
							if (this.slotCounts[4] > 0) {
								this.selectedIndex--;
								break;
							}
							this.selectedIndex = 0;
							break;
						case 3:
							if (this.slotCounts[1] > 0) {
								this.selectedIndex = 2;
								break;
							}
							if (this.slotCounts[4] > 0) {
								this.selectedIndex = 1;
								break;
							}
							this.selectedIndex = 0;
							break;
						}
					} else if (this.selectedIndex - 1 < 0) {
						// Wrapping up selects the last row with scrollOffset itemCount - 10, e.g.
						// 15 rows give index 14 and offset 5; for 11 rows or fewer drawMenu sets
						// the offset back to 0.
						this.scrollOffset = (this.selectedIndex = this.itemCount - 1) - 9;
					} else if (--this.selectedIndex < this.scrollOffset) {
						this.scrollOffset--;
						if (this.scrollOffset < 0) {
							this.scrollOffset = 0;
						}
					}
				if (this.inputEvent == 94L)
					this.returnState = this.phase;
				// 90, 91 and 3 close the open list: phase 20 returns to the action menu, 17
				// reopens the room entry and goes to phase 2, and 5 returns to the verb bar.
				if (this.inputEvent == 91L || this.inputEvent == 90L || this.inputEvent == 3L) {
					if (this.phase == 20) {
						this.returnState = 20;
						this.phase = 19;
					} else if (this.phase == 17) {
						openEntry(this.entryNames[0], 0);
						this.phase = 2;
					} else if (this.phase == 5) {
						this.phase = 3;
						this.itemCount = 0;
					}
					this.scrollOffset = this.selectedIndex = 0;
				}
				if (this.inputEvent == 3L && this.phase != 19) {
					this.awaitingChoice = false;
					this.phase = 3;
				}
				// Landing in phase 3 falls through, so the same 90 or 91 that closed a list also
				// moves the verb.
				if (this.phase != 3)
					break;
			case 3:
				if (this.inputEvent == 91L)
					if (this.selectedVerb < 5) {
						this.selectedVerb++;
					} else
						this.selectedVerb = 0;
				if (this.inputEvent == 90L)
					if (this.selectedVerb > 0) {
						this.selectedVerb--;
					} else
						this.selectedVerb = 5;
				while (this.slotCounts[this.selectedVerb] == 0) {
					if (this.inputCode == 90L) {
						this.selectedVerb--;
						if (this.selectedVerb < 0)
							this.selectedVerb = 5;
					} else {
						this.selectedVerb++;
						if (this.selectedVerb > 5)
							this.selectedVerb = 0;
					}
				}
				setStatusText(this.statusLines[1 + this.selectedVerb]);
				if (this.inputEvent == 93L)
					scrollMessagesDown();
				if (this.inputEvent == 2L)
					scrollMessagesUp();
				// 94 on the verb bar opens that verb's list through phase 14.
				if (this.inputEvent == 94L) {
					this.returnState = this.phase;
					this.inputCode = this.inputEvent;
					this.phase = 14;
					this.awaitingChoice = true;
				}
				this.sceneDirty = true;
				break;
			case 10:
			case 28:
				if (this.inputEvent == 3L)
					this.messagesDone = true;
				if (this.inputEvent == 93L)
					scrollMessagesDown();
				if (this.inputEvent == 2L)
					scrollMessagesUp();
				// In phase 28 a confirm ends the page and may enter the start room of a new game.
				if (this.inputEvent == 94L && this.phase == 28) {
					this.phase = this.returnState = 2;
					if (this.startupPending) {
						this.startupPending = false;
						enterScene();
					}
				}
				break;
			}
		}
	}

	public void showText(String s) {
		this.inputEvent = 0L;
		this.awaitingChoice = false;
		// The whole text wraps at 221 px into messageLines and the first nine lines are shown;
		// while more remain the status line is cleared.
		wrapText(this.messageLines, s, 221);
		this.messagesDone = false;
		this.messageTop = 0;
		if (this.phase != 24)
			this.phase = 10;
		layoutMessages(this.messageLines);
		if (!this.messagesDone)
			setStatusText("");
	}

	void layoutMessages(Vector v) {
		int lineStart = this.messageTop;
		this.loopIndex = 0;
		while (this.loopIndex < 9) {
			this.displayLines[this.loopIndex].setLength(0);
			this.loopIndex++;
		}
		this.loopIndex = 0;
		while (this.loopIndex < 9) {
			if (this.messageTop < v.size())
				this.displayLines[this.loopIndex].append(v.elementAt(this.messageTop++));
			this.loopIndex++;
		}
		this.messagesDone = (this.messageTop >= v.size() || v.size() <= 9);
		this.messageTop = lineStart + 1;
		this.menuDrawn = false;
	}

	void scrollMessagesDown() {
		// Advances one line while lines remain below the nine shown.
		if (this.messageTop < this.messageLines.size() - 8)
			if (this.messageLines.size() > 9)
				layoutMessages(this.messageLines);
	}

	void scrollMessagesUp() {
		if (this.messageLines.size() > 9) {
			if (this.messageTop > 1) {
				this.messageTop -= 2;
			} else
				this.messageTop = 0;
			layoutMessages(this.messageLines);
		}
	}

	void resetScene() {
		// Clears the per-scene verb lists 0-4, sprites, objects and timers; the inventory count in
		// slotCounts[5] is kept.
		this.menuDrawn = false;
		this.awaitingChoice = false;
		this.verbLabel = "";
		this.statusText = "";
		this.nextSpriteSlot = 0;
		this.spriteCount = 0;
		this.selectedIndex = 0;
		this.inputEvent = 0L;
		this.loopIndex = 0;
		while (this.loopIndex < 5) {
			this.spriteStates[this.loopIndex] = this.spriteSlots[this.loopIndex] = 0;
			this.sprites[this.loopIndex] = null;
			this.loopIndex++;
		}
		this.loopIndex = 0;
		while (this.loopIndex < 5) {
			this.slotCounts[this.loopIndex] = 0;
			this.loopIndex++;
		}
		this.timerCount = 0;
		this.definedObjects = 0;
	}

	void enterScene() {
		// Resets the scene, opens the queued room's entry and runs its on_enter label, which also
		// saves the game.
		if (this.sceneName.length() > 0) {
			resetScene();
			openEntry(this.sceneName.toString(), 0);
			this.sceneName.setLength(0);
			runScriptFrom("on_enter");
			setMessageLines(this.lastMessage.toString());
		}
	}

	// true: widest entry of every verb list; false: widest row of the current popup
	void layoutMenu(boolean flag) {
		if (flag) {
			byte i;
			for (i = 0; i < 6; i++)
				this.slotWidths[i] = 0;
			for (i = 0; i < this.slotCounts[0]; i++) {
				int width = measureText(this.lookTexts[i].toString());
				if (width > this.slotWidths[0])
					this.slotWidths[0] = width;
			}
			for (i = 0; i < this.slotCounts[1]; i++) {
				int width = measureText(this.useTexts[i].toString());
				if (width > this.slotWidths[1])
					this.slotWidths[1] = width;
			}
			for (i = 0; i < this.slotCounts[2]; i++) {
				int width = measureText(this.takeTexts[i].toString());
				if (width > this.slotWidths[2])
					this.slotWidths[2] = width;
			}
			for (i = 0; i < this.slotCounts[3]; i++) {
				int width = measureText(this.walkTexts[i].toString());
				if (width > this.slotWidths[3])
					this.slotWidths[3] = width;
			}
			for (i = 0; i < this.slotCounts[4]; i++) {
				int width = measureText(this.talkTexts[i].toString());
				if (width > this.slotWidths[4])
					this.slotWidths[4] = width;
			}
			for (i = 0; i < this.slotCounts[5]; i++) {
				int width = measureText(this.inventoryTexts[this.invSlot][i].toString());
				if (width > this.slotWidths[5])
					this.slotWidths[5] = width;
			}
		} else {
			this.maxWidth = 0;
			for (byte b = 0; b < this.itemCount; b++) {
				int width = measureText(this.rowTexts[b].toString());
				if (width > this.maxWidth)
					this.maxWidth = width;
			}
		}
	}

	public int measureText(String text) {
		int wpx = 0;
		for (int k = 0; k < text.length(); k++)
			wpx += charWidth(text.charAt(k));
		return wpx;
	}

	public byte charWidth(char ch) {
		// Most lowercase letters, 'L', '1' and characters from U+00DF up are 7 px, guillemets 10,
		// the rest 9, then the narrow ones drop to 5 or 3; "Hi!" measures 9 + 3 + 3 = 15 px.
		int wc = (ch >= 'a' && ch <= 'z' && ch != 'm' && ch != 'w') || ch >= '\u00df' || ch == 'L' || ch == '1' ? 7 : ((ch == '\u00ab' || ch == '\u00bb') ? 10 : 9);
		if (ch == 'l' || ch == 't' || ch == '-' || ch == '(' || ch == ')' || ch == '\u00ed' || ch == '\u00ec')
			wc = 5;
		else if (ch == ' ' || ch == ',' || ch == ';' || ch == 'I' || ch == 'i' || ch == '.' || ch == '!' || ch == ':' || ch == '\'' || ch == '\u00ba' || ch == '\u00a1')
			wc = 3;
		return (byte) wc;
	}

	// Splits text into lines no wider than wpx pixels, breaking at spaces or hyphens where possible
	void wrapText(Vector v, String text, int wpx) {
		int n = text.length();
		int pos = 0;
		// cc caps a line at wpx / 5 characters, 44 for 221 px.
		int cc = wpx / 5;
		StringBuffer line = new StringBuffer();
		v.removeAllElements();
		nextLine: while (pos < n) {
			line.setLength(0);
			boolean eol = false;
			int found = -1;
			char c = text.charAt(pos);
			// A single leading space or newline is skipped.
			if (c == ' ' || c == '\n') {
				pos++;
			}
			int cs = pos;
			int count = 0;
			while (true) {
				if (count < cc) {
					// At the end of text count is run up to cc, so the loop falls through to the
					// fit test, with eol set if a character was read.
					if (pos >= n) {
						if (count > 0)
							eol = true;
						count++;
						continue;
					}
					c = text.charAt(pos++);
					if (c != '\n' && pos <= n) {
						// Records the line length up to and including each space or hyphen as a
						// possible break.
						if (c == ' ' || c == '-') {
							this.wrapPositions[++found] = (short) (count + 1);
						}
						line.append(c);
						count++;
						continue;
					}
				}
				if (c == ' ' || c == '\n' || c == '-')
					eol = true;
				if (pos < n && (text.charAt(pos) == ' ' || text.charAt(pos) == '\n'))
					eol = true;
				// A line that fits and ends at a break is emitted; otherwise it is cut back to the
				// latest recorded break that fits and the text resumes after that break.
				if (measureText(line.toString()) <= wpx && eol) {
					v.addElement(line.toString());
					break;
				}
				while (found != -1) {
					line.setLength(this.wrapPositions[found--]);
					if (measureText(line.toString()) <= wpx) {
						v.addElement(line.toString());
						pos = cs + this.wrapPositions[found + 1];
						continue nextLine;
					}
				}
				// With no break that fits, the line is cut at 33 characters plus a hyphen.
				line.setLength(33);
				line.append('-');
				v.addElement(line.toString());
				pos = cs + 33;
				break;
			}
		}
	}

	public void setMessageLines(String text) {
		// The two-row message box takes the first two lines of the text wrapped at 220 px; further
		// lines are dropped.
		this.textLines.removeAllElements();
		this.loopIndex = 0;
		while (this.loopIndex < 2) {
			this.messageRows[this.loopIndex] = "";
			this.loopIndex++;
		}
		wrapText(this.textLines, text, 220);
		for (int i = 0; i < this.textLines.size(); i++) {
			if (i < 2)
				this.messageRows[i] = this.textLines.elementAt(i).toString();
		}
	}

	public void paintOverlay(Graphics g) {
		drawMarker(g);
	}
}
