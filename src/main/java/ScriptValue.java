/**
 * One value of the script interpreter: its type byte and the byte, truth value and text that
 * AdventureCanvas.normalizeValue keeps in step for that type.
 */
public class ScriptValue {
	public byte type;

	public byte byteValue;

	public boolean boolValue;

	// Never null, so every type can be read and appended to as text.
	public StringBuffer text = new StringBuffer();
}
