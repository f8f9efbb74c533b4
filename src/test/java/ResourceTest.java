/*
 * Writes small files beside the test classes and reads them through ResourceLoader with an empty
 * text folder: plain ASCII, single-byte Cyrillic, UTF-16 after a byte-order mark, a missing name
 * and a key=value table.
 */
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** ResourceLoader's text paths, on files this test writes beside its classes. */
public class ResourceTest {
	/**
	 * Each file is named with a .png suffix in the class folder, and ResourceLoader finds it by
	 * the bare name.
	 */
	static void write(String name, byte[] data) throws Exception {
		File dir = new File(ResourceTest.class.getResource("/ResourceTest.class").toURI()).getParentFile();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		out.write(data);
		out.close();
	}

	@Test
	public void plainCyrillicUtf16AndTables() throws Exception {
		ResourceLoader.initialize();
		ResourceLoader.textFolder = "";
		write("t_plain", "Plain text\nline two".getBytes("US-ASCII"));
		write("t_cyr", new byte[] {(byte) 0xC0, (byte) 0xE1, (byte) 0xFF, ' ', 'z'});
		// FF FE starts UTF-16 text; the expected string has one char per byte pair and none for
		// the final zero pair.
		write("t_utf", new byte[] {(byte) 0xFF, (byte) 0xFE, 0x1F, 0x04, 'a', 0, 0, 0});
		write("t_table", "a=b=c\nkey=value\nsingle".getBytes("US-ASCII"));
		assertEquals("Plain text\nline two", ResourceLoader.instance.readPlainText("t_plain"));
		assertEquals("Абя z", ResourceLoader.instance.readPlainText("t_cyr"));
		assertEquals("\u041fa", ResourceLoader.instance.readPlainText("t_utf"));
		assertNull(ResourceLoader.instance.readPlainText("t_missing"));
		// A missing table gives one empty row, not null.
		assertEquals(0, ResourceLoader.instance.splitKeyValues("t_missing")[0].length);
		// Lines split on '=' into rows of any length; a line with no '=' is a one-element row.
		String[][] table = ResourceLoader.instance.splitKeyValues("t_table");
		assertEquals(3, table.length);
		assertArrayEquals(new String[] {"a", "b", "c"}, table[0]);
		assertArrayEquals(new String[] {"key", "value"}, table[1]);
		assertArrayEquals(new String[] {"single"}, table[2]);
	}
}
