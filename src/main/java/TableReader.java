import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;


public final class TableReader extends InputStreamReader {

	public TableReader(InputStream in) {
		super(in);
	}

	public static String[][] parseStrings(String resourceName) throws IOException {
		String raw = readAll(resourceName).trim();
		int blockCount = 0;
		for (int index = 0; index < raw.length(); index++) {
			if (raw.charAt(index) == '}') {
				blockCount++;
			}
		}

		Vector[] builders = new Vector[blockCount - 1];
		for (int i = 0; i < builders.length; i++) {
			builders[i] = new Vector();
		}

		int cursor = raw.indexOf('"') + 1;
		int builderIndex = 0;
		while (cursor < raw.length()) {
			int nextQuote = raw.indexOf('"', cursor + 1);
			String item = raw.substring(cursor, nextQuote).trim();
			builders[builderIndex].addElement(item);
			if (raw.charAt(nextQuote + 1) == '}') {
				builderIndex++;
				cursor = raw.indexOf('"', nextQuote + 1);
				if (cursor == -1) {
					cursor = raw.length() + 1;
				} else {
					cursor++;
				}
			} else if (nextQuote + 3 < raw.length() && raw.charAt(nextQuote + 3) == '\n') {
				cursor = nextQuote + 5;
			} else {
				cursor = nextQuote + 3;
			}
		}

		String[][] result = new String[blockCount - 1][];
		for (int i = 0; i < builders.length; i++) {
			result[i] = new String[builders[i].size()];
			builders[i].copyInto(result[i]);
		}
		return result;
	}

	private char tempChar = '{';
	private char stateChar = '\u0000';

	private static Object elementOf(Object v, int index) {
		return ((Vector) v).elementAt(index);
	}

	private Object readTree() throws IOException {
		stateChar = (char)this.read();
		tempChar = '{';

		while (stateChar != '{') {
			stateChar = (char)this.read();
		}

		return parseBlock();
	}

	// Parses one brace block: a block holding only numbers becomes a short[], a block of blocks a Vector.
	private Object parseBlock() throws IOException {
		Vector v = new Vector();
		boolean hasDigits = false;
		int sign = 1;
		int value = 0;

		while (true) {
			if (isCloseBrace(stateChar) || isOpenBrace(stateChar)) {
				tempChar = stateChar;
			}

			stateChar = (char)this.read();
			if (!isNumberChar(stateChar)) {
				if (hasDigits) {
					v.addElement(new IntHolder(value));
				}
				hasDigits = false;
			}

			char current = stateChar;
			if (current == ',' || current == '\uff0c' || isCloseBrace(stateChar)) {
				sign = 1;
				value = 0;
			}

			if (isNumberChar(stateChar)) {
				if (stateChar != '-') {
					value = Character.digit(stateChar, 10) * sign + value * 10;
					hasDigits = true;
				} else {
					sign = -1;
				}
			}

			if (isOpenBrace(stateChar)) {
				v.addElement(parseBlock());
				continue;
			}

			if (isCloseBrace(stateChar)) {
				if (isOpenBrace(tempChar)) {
					short[] values = new short[v.size()];

					for (int i = 0; i < values.length; ++i) {
						values[i] = (short)((IntHolder)v.elementAt(i)).val;
					}

					return values;
				}
				return v;
			}
		}
	}

	private static boolean isNumberChar(char c) {
		return Character.isDigit(c) || c == '-';
	}

	private static boolean isOpenBrace(char c) {
		return c == '{';
	}

	private static boolean isCloseBrace(char c) {
		return c == '}';
	}

	private static String readAll(String resourceName) throws IOException {
		InputStream stream = TableReader.class.getResourceAsStream(resourceName);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		try {
			while(true) {
				int read = stream.read();
				if(read == -1) {
					return new String(buffer.toByteArray(), "UTF-8");
				}

				buffer.write(read);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			stream.close();
		}
	}

	public final short[][][][] readShortArray4() {
		short[][][][] result = null;

		try {
			Object tree = this.readTree();
			result = new short[((Vector)tree).size()][][][];

			for(short i = 0; i < result.length; ++i) {
				result[i] = new short[((Vector)elementOf(tree, i)).size()][][];

				for(short j = 0; j < result[i].length; ++j) {
					result[i][j] = new short[((Vector)elementOf(elementOf(tree, i), j)).size()][];

					for(short k = 0; k < result[i][j].length; ++k) {
						result[i][j][k] = (short[])elementOf(elementOf(elementOf(tree, i), j), k);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	public final short[][][] readShortArray3() {
		short[][][] result = null;

		try {
			Object tree = this.readTree();
			result = new short[((Vector)tree).size()][][];

			for(short i = 0; i < result.length; ++i) {
				result[i] = new short[((Vector)elementOf(tree, i)).size()][];

				for(short j = 0; j < result[i].length; ++j) {
					result[i][j] = (short[])elementOf(elementOf(tree, i), j);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	public final short[][] readShortArray2() {
		short[][][] tables = null;

		try {
			Object tree = this.readTree();
			tables = new short[((Vector)tree).size()][][];

			for(short i = 0; i < tables.length; ++i) {
				tables[i] = new short[((Vector)elementOf(tree, i)).size()][];

				for(short j = 0; j < tables[i].length; ++j) {
					tables[i][j] = (short[])elementOf(elementOf(tree, i), j);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return tables[0];
	}

	public final short[] readShortArray1() {
		short[][][] tables = null;

		try {
			Object tree = this.readTree();
			tables = new short[((Vector)tree).size()][][];

			for(short i = 0; i < tables.length; ++i) {
				tables[i] = new short[((Vector)elementOf(tree, i)).size()][];

				for(short j = 0; j < tables[i].length; ++j) {
					tables[i][j] = (short[])elementOf(elementOf(tree, i), j);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return tables[0][0];
	}
}
