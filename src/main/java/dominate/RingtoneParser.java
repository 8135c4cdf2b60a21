/*
 * Turns ringtone text made of a title, a colon, comma-separated defaults, a colon and
 * comma-separated notes into a ToneControl tone sequence. The URL and stream constructors reduce
 * to the byte-array one, which runs parse and then encodes what it collected. parse reads through
 * readToken, which advances the shared position and sets lastDelimiter, and through matchToken,
 * which strips known prefixes from a note token. addNote appends a pitch and a length value per
 * note to two parallel vectors, which are released once midiData is built.
 */
package dominate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.media.control.ToneControl;

public class RingtoneParser {
	private byte[] data;
	private int position;
	private Vector notes;
	private Vector velocities;
	private char lastDelimiter;
	private int tempo = 80;
	private String title;
	private byte[] midiData;
	/**
	 * Longer names come before their one-character prefixes because matchToken takes the first
	 * match, so "16" is not read as "1"; the pitch names put sharps first for the same reason.
	 */
	private static final String[] durationNames = {
		"16", "32", "1", "2", "4", "8",
	};
	private static final int[] durationValues = {
		16, 32, 1, 2, 4, 8,
	};
	private static final String[] pitchNames = {
		"C#", "D#", "F#", "G#", "A#",
		"C", "D", "E", "F", "G", "A", "H", "B",
	};
	private static final int[] pitchOffsets = {
		1, 3, 6, 8, 10,
		0, 2, 4, 5, 7, 9, 11, 11,
	};
	private static final String[] octaveNames = {
		"4", "5", "6", "7", "8",
	};
	private static final int[] octaveValues = {
		4, 5, 6, 7, 8,
	};
	public RingtoneParser(String url) throws IOException, Exception {
		this(url, getFileName(url));
	}
	public RingtoneParser(String url, String filename) throws IOException, Exception {
		this(Connector.openInputStream(url), filename);
	}
	public RingtoneParser(InputStream stream, String filename) throws IOException, Exception {
		this(readAll(stream), filename);
	}
	public RingtoneParser(byte[] data, String filename) throws Exception {
		this.data = data;
		this.title = filename;
		notes = new Vector();
		velocities = new Vector();
		if (!parse()) {
			throw new Exception("Not a supported ringtone text file");
		}
		if (tempo < 20 || tempo > 508) {
			throw new Exception("tempo is out of range");
		}
		this.data = null;
		System.gc();
		// Layout: version marker and 1, tempo marker and tempo/4, then a pitch byte and a length
		// byte per note; B=120 stores 30, and the 20..508 check keeps this byte within 5..127.
		midiData = new byte[4 + notes.size() * 2];
		midiData[0] = ToneControl.VERSION;
		midiData[1] = 1;
		midiData[2] = ToneControl.TEMPO;
		midiData[3] = (byte)((tempo >> 2) & 0x7f);
		for (int i = 0; i < notes.size(); ++i) {
			midiData[4 + i * 2] = (byte)(((Integer)notes.elementAt(i)).intValue() & 0xff);
			midiData[5 + i * 2] = (byte)(((Integer)velocities.elementAt(i)).intValue() & 0x7f);
		}
		notes = null;
		velocities = null;
		System.gc();
	}
	public String getTitle()
	{
		return title;
	}
	public byte[] getMidiData()
	{
		return midiData;
	}

	private boolean parse()
	{
		try {	
			// Used when the text has no B= entry; it replaces the field's initial 80 and gives 15
			// in the tempo byte.
			tempo = 63;
			int defaultDuration = 4;
			int defaultOctave = 6;
			
			StringBuffer token = new StringBuffer();

			String title = readToken(":", false, false);
			
			if (title.length() > 0) {
				this.title = title;
			}

			// read defaults

			do {
				String command = readToken(",:", true, true);
				// An empty entry is accepted only before the closing ':', as in "name::notes";
				// before ',' it makes parse fail.
				if (command.length() == 0) {
					if (lastDelimiter != ':') {
						throw new Exception("':' excepted");
					}
					break;
				}
				if (command.startsWith("D=")) {
					defaultDuration = Integer.parseInt(command.substring(2));
				} else if (command.startsWith("O=")) {
					defaultOctave = Integer.parseInt(command.substring(2));
				} else if (command.startsWith("B=")) {
					tempo = Integer.parseInt(command.substring(2));
				} else {
					throw new Exception("Unknown default \"" + command + "\"");
				}
			} while (lastDelimiter == ',');

			// read note commands

			while (lastDelimiter != 'E') {
				token.setLength(0);
				token.append(readToken(",", true, true));
				if (token.length() == 0) {
					break;
				}
				// A note token is read as optional duration, pitch or P, optional dot, optional
				// octave, optional dot; "8E5" with these defaults gives duration 8 and note C4 +
				// 12 + 4, which is 76.
				int duration = matchToken(token, durationNames, durationValues, defaultDuration);
				int pitch = matchToken(token, pitchNames, pitchOffsets, -1);
				int dotted = 0;
				if (token.length() > 0 && token.charAt(0) == '.') {
					dotted = 1;
					token.deleteCharAt(0);
				}
				int midiNote;
				if (pitch >= 0) {
					final int PITCHES_IN_OCTAVE = 12;
					int octave = matchToken(token, octaveNames, octaveValues, defaultOctave);
					midiNote = ToneControl.C4 + (octave - 4) * PITCHES_IN_OCTAVE + pitch;
				} else {
					if (token.charAt(0) != 'P') {
						throw new Exception("unexpected note command: '" + token.toString() + "'");
					}
					midiNote = ToneControl.SILENCE;
					token.deleteCharAt(0);
				}
				if (token.length() > 0 && token.charAt(0) == '.') {
					dotted = 1;
					token.deleteCharAt(0);
				}
				// Leftovers such as the second octave digit in "8E55" reject the whole file.
				if (token.length() > 0) {
					throw new Exception("unexpected note command: '" + token.toString() + "'");
				}
				addNote(midiNote, duration, dotted);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the bytes from position to the next character in delimiters, or to the end of data,
	 * and leaves position past that delimiter. Bytes at or below space are removed only when
	 * ignoreSpaces is set and one was seen; " 8e5 ,4c" read with "," and upper set yields "8E5".
	 */
	private String readToken(String delimiters, boolean ignoreSpaces, boolean upper)
	{
		int begin = position;
		int end;
		lastDelimiter = 'E';
		boolean spaceSkipped = false;
		while (lastDelimiter == 'E' && position < data.length) {
			char ch = (char)data[position++];
			if (ch <= ' ') {
				spaceSkipped = true;
			}
			for (int i = 0; i < delimiters.length(); ++i) {
				if (ch == delimiters.charAt(i)) {
					lastDelimiter = ch;
					break;
				}
			}
		}
		end = position - 1;
		if (lastDelimiter != 'E') {
			--end;
		}
		String s = "";
		if (begin <= end) {
			s = new String(data, begin, end - begin + 1);
			if (ignoreSpaces && spaceSkipped) {
				StringBuffer stringBuffer = new StringBuffer(s);
				for (int i = 0; i < stringBuffer.length(); ) {
					char ch = stringBuffer.charAt(i);
					if (ch <= ' ') {
						stringBuffer.deleteCharAt(i);
					} else {
						++i;
					}
				}			
				s = stringBuffer.toString();
			}
			if (upper) {
				s = s.toUpperCase();
			}
		}
		return s;
	}

	/**
	 * With no prefix match, subject is unchanged and defaultValue is returned, which is how
	 * omitted fields fall back to the defaults.
	 */
	private static int matchToken(StringBuffer subject, String[] templates, int[] templateValues, int defaultValue)
	{
		String s = subject.toString();
		int result = defaultValue;
		for (int i = 0; i < templates.length; ++i) {
			if (s.startsWith(templates[i])) {
				subject.delete(0, templates[i].length());
				result = templateValues[i];
				break;
			}
		}
		return result;
	}

	/**
	 * The length value is 64 divided by the duration, plus half of that per dot: duration 4 gives
	 * 16, or 24 dotted; it is capped at 127.
	 */
	private void addNote(int midiNote, int duration, int dotted)
	{
		int velocity = 64 / duration;
		int velocityCorrection = 0;
		for (int divisor = 2; dotted > 0; --dotted) {
			velocityCorrection += velocity / divisor;
			divisor *= 2;
		}
		velocity += velocityCorrection;
		if (velocity > 127) {
			velocity = 127;
		}

		notes.addElement(new Integer(midiNote));
		velocities.addElement(new Integer(velocity));
	}
	private static String getFileName(String url)
	{
		int p = url.lastIndexOf('/');
		if (p == -1 || p == url.length() - 1) {
			p = url.lastIndexOf(':');
		}
		return url.substring(p + 1);
	}
	private static byte[] readAll(InputStream stream) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] tmp = new byte[128];
		while (true) {
			int n = stream.read(tmp);
			if (n < 0) {
				break;
			}
			baos.write(tmp, 0, n);
		}
		stream.close();
		byte[] result = baos.toByteArray();
		tmp = null;
		baos = null;
		System.gc();
		return result;
	}
}
