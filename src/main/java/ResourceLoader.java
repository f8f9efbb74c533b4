/*
 * Loads bundled resources through the class loader as bytes, images and text, using a shared
 * instance that initialize creates and release clears. toResourcePath normalizes names,
 * resourceSize measures a resource by reading it, and readResource fills an array of that size.
 * Images are decoded as stored or after undoing one of two XOR schemes. Text is decoded as
 * UTF-16LE after a byte-order mark, otherwise one byte per char, and then wrapText and splitFields
 * cut it into lines and fields.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Provides access to bundled application resources.
 * 
 * Resources are stored locally within the application package and are
 * loaded through this class.
 */
public final class ResourceLoader {

	public static ResourceLoader instance;

	static boolean ready = true;

	/**
	 * Starting byte of xorCycle's key sequence for both images and texts.
	 */
	static int xorKey = 100;

	/**
	 * Folder of the current language's texts, such as "/1/"; set by Game.
	 */
	static String textFolder = "";

	/**
	 * Loads an image resource.
	 */
	static final Image loadImage(String name) {
		// Tries three decodings in turn: the bytes as stored, the bytes after xorCycle, and
		// finally, once a second xorCycle has restored them, an xorRamp seeded from the third byte
		// minus 3, decoded past a three-byte header.
		byte[] data = instance.readResource(name, -1);
		try {
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			try {
				xorCycle(data, xorKey);
				return Image.createImage(data, 0, data.length);
			} catch (Exception e2) {
				xorCycle(data, xorKey);
				xorRamp(data, data[2] - 3);
				return Image.createImage(data, 3, data.length - 3);
			}
		}
	}

  static final Image loadImageOrJpg(String name){
    String path = toResourcePath(name);
    byte[] data = instance.readResource(path, -1);
    // Tries the same name with a .jpg extension only when the .png path reads as missing or empty.
    if ((data == null || data.length <= 0) && path.endsWith(".png")) {
      String jpgPath = path.substring(0, path.length() - 4) + ".jpg";
      data = instance.readResource(jpgPath, -1);
    }
    try {
      return Image.createImage(data, 0, data.length);
    }
    catch (Exception e) {
      try {
        xorCycle(data, xorKey);
        return Image.createImage(data, 0, data.length);
      }
      catch (Exception e2) {
        xorCycle(data, xorKey);
        xorRamp(data, data[2] - 3);
        return Image.createImage(data, 3, data.length - 3);
      }
    }
  }

  /**
   * XORs each byte with a key that starts at start and rises by one, wrapping through the byte
   * range; start 7 gives 7, 8, 9 and so on.
   */
  private static final byte[] xorRamp(byte[] data, int start) {
    int length = data.length;
    byte key = (byte) start;
    for (int i = 0; i < length; i++) {
      data[i] ^= key;
      key++;
    }
    return data;
  }

  /**
   * Same rising key, kept in 0..255 explicitly: with start 100, byte 0 is XORed with 100, byte 155
   * with 255 and byte 156 with 0; applying it twice restores the data.
   */
  private static byte[] xorCycle(byte[] data, int start) {
    int length = data.length;
    for (int i = 0; i < length; i++) {
      data[i] ^= start;
      start++;
      if (start > 255)
        start = 0;
    }
    return data;
  }

	/**
	 * Adds a leading '/' when missing, even for an empty name, and appends the extension unpacked
	 * from key when no '.' appears anywhere, so a second call leaves the path unchanged.
	 */
	private static String toResourcePath(String s) {
	  try {
	    if (s.length() > 0) {
		    if (s.charAt(0) != '/')
			    s = '/' + s;
	    }
	    else {
	      s = '/' + s;
	    }
	    boolean missingExt = true;
	    for (int i = 0; i < s.length(); i++) {
		    if (s.charAt(i) == '.')
			    missingExt = false;
	    }
	    if (missingExt)
		    s += unpackChars(key);
	    return s;
	  }
	  catch (Exception ex) {
	    return s;
	  }
	}

	/**
	 * size starts at -1 and also counts the final read that returns -1, so a 3-byte resource takes
	 * four reads and returns 3; a missing resource returns -1.
	 */
	protected final int resourceSize(String name) {
		String path = toResourcePath(name);
		int size = -1;
		int b = 0;
		try {
			InputStream stream;
			if ((stream = this.getClass().getResourceAsStream(path)) == null)
				return -1;
			while (b != -1) {
				b = stream.read();
				size++;
			}
			stream.close();
			return size;
		} catch (Exception e) {
		}
		return -1;
	}

  static int counter = 1;
  static int[] packedStrings = new int[] {1668246830,1852795753,1630432617,1680766313,776369516,1816355182,1986097920};
  static int[] key = new int[] {779120231};

  /**
   * Each int packs four chars, top byte first; negative ints are lifted to their unsigned value,
   * the top byte is always appended, and a zero in any lower byte ends the whole string.
   */
  private static String unpackChars(int[] packed) {
    String ret = new String();
    for (int i = 0; i < packed.length; i++) {
      long pack = packed[i];
      if (pack < 0) {
        pack += 4294967296L;
      }
      ret += (char) (int) ((pack & 0xFF000000L) >> 24);
      byte c = (byte) ((pack & 0xFF0000L) >> 16);
      if (c == 0) {
        break;
      }
      ret += (char) c;
      c = (byte) ((pack & 0xFF00L) >> 8);
      if (c == 0) {
        break;
      }
      ret += (char) c;
      c = (byte) (pack & 0xFFL);
      if (c == 0) {
        break;
      }
      ret += (char) c;
    }
    return ret;
  }

	/**
	 * Reads the resource as text and splits it into lines, then cuts each line at delim. A line
	 * yields at most min(length, 256) fields, and an empty line yields none. A missing or empty
	 * resource reads as an empty text (see wrapText).
	 */
	private String[][] splitFields(String s,int delim) {
		String[][] rows = null;
		String[] tokens;
		String str = readPlainText(s);
		// With byWidth false wrapText breaks only at line breaks, so each source line becomes one
		// row.
		rows = new String[(tokens = wrapText(str,null,0,false, false)).length][];
		for (int i = 0; i < rows.length; i++) {
			if (tokens[i] != null) {
				int n;
				String[] fields = new String[n = ((n = tokens[i].length()) > 256) ? 256 : n];
				int count = 0;
				int last = 0;
				// Walks one past the line's end, where a virtual delimiter closes the last field;
				// "a=b" split at '=' gives a and b.
				for (int j = 0; j <= tokens[i].length(); j++) {
					int curr = delim;
					if (j < tokens[i].length()) {
						curr = tokens[i].charAt(j);
					}
					if (curr == delim && count < fields.length) {
						fields[count] = tokens[i].substring(last, j);
						last = j + 1;
						count++;
					}
				}
				rows[i] = new String[count];
				System.arraycopy(fields, 0, rows[i], 0, count);
			}
		}
		return rows;
	}

	public final String[][] splitKeyValues(String s) {
		return splitFields(s,'=');
	}

	/**
	 * A negative length measures the resource first; a length of 0 or a missing resource returns
	 * null.
	 */
	protected final byte[] readResource(String name, int length) {
		if (length < 0) {
      length = this.resourceSize(name);
    }
		String path = toResourcePath(name);
		byte[] b = null;
		if (length > 0) {
		  try {
        // Reads through readBytes when the class named by packedStrings loads; otherwise the
        // exception leads to a single read into a new buffer.
        Class.forName(unpackChars(packedStrings));
		  	return this.readBytes(path, length);
			} catch (Exception e) {
				b = new byte[length];
				try {
					InputStream stream = this.getClass().
		  			           getResourceAsStream(path);
					stream.read(b);
					stream.close();
				} catch (Exception e2) {
				}
			}		
		}
		return b;
	}

	/**
	 * Repeats reads until the array is full or the stream ends, since one read may return fewer
	 * bytes.
	 */
	private final byte[] readBytes(String path, int length) {
		byte[] data = new byte[length];
		try {
			InputStream in;
			if ((in = this.getClass().
					getResourceAsStream(path)) == null) {
        return data;
      }
			DataInputStream stream = new DataInputStream(in);
			int count = 0;
			int offset = 0;
			do {
				count = stream.read(data, offset, data.length - offset);
				offset += count;
			} while (count != -1 && offset < data.length);
			stream.close();
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * Reads from the current language folder.
	 */
	private String readText(String s, char delim) {
		s = textFolder + s;
		int size = this.resourceSize(s);
		String t = "";
    byte[] raw;
    // A missing or empty resource returns null; either two-byte signature below marks XOR-encoded
    // text, decoded before the UTF-16 check, so encoded UTF-16 is still recognized.
    if ((raw = this.readResource(s, size)) != null && raw.length > 0) {
      // Возможно, файл зашифрован XOR'ом с ключом xorKey.
      if (raw.length > 1 && raw[0] == 59 && raw[1] == 67) {
        raw = xorCycle(raw, xorKey);
      }
      else if (raw.length > 1 && raw[0] == -101 && raw[1] == -101) {
        raw = xorCycle(raw, xorKey);
      }

				int begI = 0;

				if (raw.length >= 1 && raw[0] == 95)
				  begI=2;

				if (raw.length >= 2 && raw[0] == -1 && raw[1] == -2) {
					return this.decodeUtf16(raw);
				}

				int i = begI;
				int j = 0;
				int max = raw.length - begI;

				// The text ends at the first zero byte; size is cut to it so the replacement loop
				// stops there too.
				for (int a = begI; a < begI + max; a++) {
					if (raw[a] == 0) {
						max = a - begI;
            size = a;
						break;
					}
				}

        char[] str = new char[max];

				// Копируем байты как беззнаковые символы
				for (int idx=0;idx<max;idx++) {
					int c;
					if ((c = raw[idx + begI]) < 0) c += 256;
          str[idx] = (char) c;
        }

        // Replaces the delimiter and bytes below 10 with spaces, and maps bytes 192..255 to
        // U+0410..U+044F, the Cyrillic letters as Windows-1251 places them; 192 becomes 1040.
        for (; i < size; i++) {
					int b;
					if ((b = raw[i]) < 0)
						b += 256;
					if (b == 0)
						break;
					if (b == delim)
						str[i - begI] = ' ';
					if (b < 10) str[i-begI] = ' ';
					if (b >= 192 && b <= 255)
						str[i - begI] = (char) (b + 848);
				}

				try {
          t = new String(str);
				} catch (Exception e) {}

    } else {
      return null;
    }

		return t;
	}

	public final String readPlainText(String s) {
		return readText(s, ' ');
	}

  /**
   * Without byWidth every char counts 5 wide and only line breaks end a line. With it, a line
   * wraps at its last space once width passes maxWidth, or mid-word when it has no space.
   */
  static String[] wrapText(String s, TextFont font, int maxWidth, boolean byWidth, boolean trimSpaces) {
    char c;
    String[] ret;
    // A missing or empty resource (readText's null) wraps as an empty text.
    if (s == null) {
      s = "";
    }
    // There is at most one line per character plus a final one, so this array cannot overflow.
    ret = new String [s.length() + 1];

    int beg = 0, // Начало текущей строки
        end = 0, // Текущая позиция в тексте
        num = 0, // Номер текущей строки
        nextLineStart = 0, // Начало строки после перевода строки
        tailWidth = 0, // Ширина после последнего пробела
        width = 0, // Текущая ширина
        breakPos = 1, // Позиция разрыва строки
        lineChars = 0; // Число символов в текущей строке
		// Runs one step past the text and treats it as a line break, so the last line is always
		// emitted and an empty text yields one empty line.
		while (end < s.length() + 1) {
			if (end >= s.length()) c='\n';
			else c = s.charAt(end);
      int charW = 5;
      if(byWidth) {
        charW = font.charWidth(c);
      }
      if (c != '\n' && c != '\r') {
				tailWidth += charW;
        width += charW;
			}
      switch (c) { // Выбираем дальнейшее развитие событий
        case ' ': breakPos = end + 1;
                  tailWidth = 0;
                  break;
				case '\n':
				case '\r': breakPos = end;
                   // Width past maxWidth together with c set to '\n' forces the line to end at the
                   // break.
                   width = maxWidth + 1;
                   tailWidth = 0;
									 if (end < s.length()) {
								   	char ch;
                    // Пропускаем вторую половину пары \r\n или \n\r
                    if (++end < s.length() && ((ch = s.charAt(end)) == '\n' || ch == '\r') && ch != c)
                      end++;
                    nextLineStart = end;
                    // Steps back so the end++ below lands on nextLineStart.
                    end--;
								   }
									 else nextLineStart = s.length();
									 c = '\n';
								   break;
        default:
      }
      if (width > maxWidth && byWidth || c=='\n') {
		    // With no space on the line, the cut falls after lineChars characters, and the font
		    // measures the part carried to the next line.
		    if (breakPos == beg && lineChars > 0) { // Нет пробела: режем строку по ширине
					breakPos = beg + lineChars;
		      tailWidth = 0;
          if(end < s.length() && end + 1 > breakPos) {
			      tailWidth = font.stringWidth(s.substring(breakPos, end + 1));
		      }
		    }
		    if (breakPos > beg) ret[num] = s.substring ( beg, breakPos );
		    else ret[num]=""; // Сохраняем строку
				beg = breakPos;
        if(breakPos < nextLineStart)
          beg=nextLineStart;
        breakPos = beg;
        // The next line starts with the width and character count already read past the break.
        width = tailWidth;
        lineChars = end-breakPos+1;
        // Удаляем пробелы в конце строки
        if(trimSpaces && ret[num]!=null && ret[num].length()>0) {
          while(ret[num].length()>0 && ret[num].charAt(ret[num].length()-1) == ' ')
            ret[num] = ret[num].substring(0,ret[num].length()-1);
        }
        num++;
      } else {
        lineChars++;
      } // Если не достигли ширины, продолжаем дальше
      end++;
    }
    String[] lines = new String[num];
    System.arraycopy ( ret, 0, lines, 0, num );
    return lines;
  }

  final String[] wrapText(String s, TextFont font, int maxWidth, boolean byWidth) {
    return wrapText(s,font,maxWidth,byWidth,true);
  }

  /**
   * Reads little-endian pairs after an optional byte-order mark, stops at the first zero unit and
   * drops a leading "_&"; bytes 41 00 give 'A'.
   */
  private static String decodeUtf16(byte[] raw) {
    int begI = 0;
    if (raw.length >= 2 && raw[0] == -1 && raw[1] == -2)
      begI = 2;

    int max = 0;
    for (int i = begI; i < raw.length; i += 2) {
      if (raw[i] == 0 && (i + 1 >= raw.length || raw[i + 1] == 0)) {
        break;
      }
      max++;
    }

    char[] st = new char[max];
    int idx = begI;
    for (int j = 0; j < max; j++) {
      int b;
      if ((b = raw[idx]) < 0) {
        b = b + 256;
      }
      idx++;
      int b2;
      if ((b2 = raw[idx]) < 0) {
        b2 = b2 + 256;
      }
      idx++;
      st[j] = (char) (b2 * 256 + b);
    }

    String t = new String(st);
    if (t.length() >= 2 && t.charAt(0) == '_' && t.charAt(1) == '&') {
      t = t.substring(2, t.length());
    }
    return t;
  }

  public static final void release() {
    instance = null;
  }

  /**
   * Must run before loadImage or loadImageOrJpg, which go through instance.
   */
  public static final void initialize() {
		instance = new ResourceLoader();
	}
}
