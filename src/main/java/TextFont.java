import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font: the glyphs stand side by side in one strip image ("fnt" + suffix), and the table
 * "cf" + suffix gives five bytes a glyph: the char (two bytes, high first), its x in the strip
 * (two bytes) and its width. Chars the table lacks are drawn as a space.
 */
public final class TextFont {
	Image strip;
	char[] chars;
	int[] offsets, widths;
	int height;
	/** Extra pixels after every glyph; may be negative. */
	int spacing;
	/** Multiplies the advance and the line height. */
	int scale = 1;

	static TextFont load(String tableSuffix, String imageSuffix) {
		TextFont font = new TextFont();
		byte[] table = ResourceLoader.instance.readResource(new StringBuffer().append("cf").append(tableSuffix).toString(), -1);
		font.strip = ResourceLoader.loadImage(new StringBuffer().append("fnt").append(imageSuffix).toString());
		font.height = font.strip.getHeight();
		int count = table.length / 5;
		font.chars = new char[count];
		font.offsets = new int[count];
		font.widths = new int[count];
		for (int i = 0; i < count; ++i) {
			font.chars[i] = (char) (((table[i * 5] & 255) << 8) | (table[i * 5 + 1] & 255));
			font.offsets[i] = ((table[i * 5 + 2] & 255) << 8) | (table[i * 5 + 3] & 255);
			font.widths[i] = table[i * 5 + 4] & 255;
		}
		return font;
	}

	private int find(char c) {
		for (int i = 0; i < this.chars.length; ++i) {
			if (this.chars[i] == c) {
				return i;
			}
		}
		return c == ' ' ? -1 : this.find(' ');
	}

	final int lineHeight() {
		return this.height * this.scale;
	}

	/** Width of the glyph alone. */
	final int glyphWidth(char c) {
		int i = this.find(c);
		return i < 0 ? this.height >> 2 : this.widths[i];
	}

	/** Advance of the char: its glyph and the spacing. */
	final int charWidth(char c) {
		return (this.glyphWidth(c) + this.spacing) * this.scale;
	}

	final int charsWidth(char[] text, int start, int length) {
		int width = 0;
		for (int i = start; i < start + length; ++i) {
			width += this.charWidth(text[i]);
		}
		return width;
	}

	final int stringWidth(String text) {
		return this.charsWidth(text.toCharArray(), 0, text.length());
	}

	final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
		this.drawTextRange(graphics, text, 0, text.length(), x, y, anchor);
	}

	/** Anchors as in Graphics: HCENTER 1, VCENTER 2, RIGHT 8, BOTTOM 32; others draw from the top left. */
	final void drawTextRange(Graphics graphics, String text, int start, int length, int x, int y, int anchor) {
		char[] chars = text.toCharArray();
		int width = this.charsWidth(chars, start, length);
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= this.lineHeight() >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= this.lineHeight();
		}
		for (int i = start; i < start + length; ++i) {
			this.drawChar(graphics, chars[i], x, y, 20);
			x += this.charWidth(chars[i]);
		}
	}

	final void drawChar(Graphics graphics, char c, int x, int y, int anchor) {
		int i = this.find(c);
		if (i < 0) {
			return;
		}
		int w = this.widths[i];
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= w >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= this.height >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= this.height;
		}
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.clipRect(x, y, w, this.height);
		graphics.drawImage(this.strip, x - this.offsets[i], y, 20);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
