import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The start: loads the strings, creates the canvas with its options and enters the splash and
 * loading state. It also reads resources and keeps the options and saved games in the record
 * store for the canvas.
 */
public class GameMidlet extends MIDlet {
	public boolean soundOn;

	public boolean musicOn;

	public boolean vibrationOn;

	public boolean lightsOn;

	/**
	 * The high-score table that state 3 lists; no menu row leads there, so it stays empty.
	 */
	public int scoreCount;

	public String[] scoreNames = new String[0];

	public int[] scoreValues = new int[0];

	AdventureCanvas canvas;

	// Texts by id, read from /strings.txt: one a line, the id, a tab, then the text.
	Hashtable strings = new Hashtable();

	/**
	 * Every saved text is one record: its name, then the text, both as UTF. The store stays open
	 * through a group of writes and is closed after the last one.
	 */
	RecordStore store;

	protected void startApp() throws MIDletStateChangeException {
		// After pauseApp the host starts the MIDlet again; the canvas is kept and the game thread
		// has already left play for the menu.
		if (canvas != null)
			return;
		try {
			loadStrings();
			canvas = new AdventureCanvas(this);
		} catch (IOException e) {
			throw new MIDletStateChangeException(e.toString());
		}
		canvas.loadConfig();
		canvas.changeState(7);
	}

	protected void pauseApp() {
		AdventureCanvas.quitRequested = true;
	}

	public void destroyApp(boolean unconditional) {
		canvas.saveConfig();
		// The canvas's loops end once they see their threads cleared.
		canvas.stopThreads();
		notifyDestroyed();
	}

	void loadStrings() throws IOException {
		String text = new String(readFile("/strings.txt"), "UTF-8");
		for (int start = 0, end; (end = text.indexOf('\n', start)) != -1; start = end + 1) {
			int tab = text.indexOf('\t', start);
			strings.put(new Integer(Integer.parseInt(text.substring(start, tab))), text.substring(tab + 1, end));
		}
	}

	/**
	 * null for an id with no text.
	 */
	public String getString(int id) {
		return (String) strings.get(new Integer(id));
	}

	/**
	 * Raw resources are named by their decimal id alone, e.g. /48.
	 */
	public static byte[] readResource(int id) {
		return readFile("/" + id);
	}

	public static String resourcePath(int id, String ext) {
		return "/" + id + "." + ext;
	}

	/**
	 * The whole file, or null when there is none.
	 */
	public static byte[] readFile(String path) {
		InputStream in = GameMidlet.class.getResourceAsStream(path);
		if (in == null)
			return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n = in.read(buf); n != -1; n = in.read(buf))
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Raw media resources are WAV: the canvas takes their format as 3 plus the extension's index
	 * in mediaExtensions.
	 */
	public int getMediaFormat() {
		int i = 0;
		while (!AdventureCanvas.mediaExtensions[i].equals("wav"))
			i++;
		return 3 + i;
	}

	/**
	 * The state an interruption leaves play for: the menu of the game in progress.
	 */
	public int resolveState(int mode) {
		return canvas.gameStarted ? 8 : 1;
	}

	RecordStore openStore() throws RecordStoreException {
		if (store == null)
			store = RecordStore.openRecordStore("data", true);
		return store;
	}

	// The id of the record saved under name, or 0 when there is none.
	int findRecord(String name) throws RecordStoreException, IOException {
		RecordEnumeration e = openStore().enumerateRecords(null, null, false);
		while (e.hasNextElement()) {
			int id = e.nextRecordId();
			if (readRecord(id).readUTF().equals(name))
				return id;
		}
		return 0;
	}

	DataInputStream readRecord(int id) throws RecordStoreException {
		return new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
	}

	/**
	 * null when never saved; a saved empty text comes back as "".
	 */
	public String loadRecord(String name) {
		try {
			int id = findRecord(name);
			if (id == 0)
				return null;
			DataInputStream in = readRecord(id);
			in.readUTF();
			return in.readUTF();
		} catch (Exception e) {
			return null;
		}
	}

	public void saveRecord(String name, String value, boolean last) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(name);
			out.writeUTF(value);
			byte[] data = bytes.toByteArray();
			int id = findRecord(name);
			if (id == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(id, data, 0, data.length);
			if (last) {
				store.closeRecordStore();
				store = null;
			}
		} catch (Exception e) {
		}
	}
}
