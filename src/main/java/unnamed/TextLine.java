package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A piece of text of one font and colour, a part of an InlineItemRow.
 */
public final class TextLine {

	public String displayText;
	public Font font;
	/** The colour it is drawn in. */
	public int colour;

	public TextLine(String text, Font font, int colour) {
		this.displayText = text;
		this.font = font;
		this.colour = colour;
	}

	public final int getWidth() {
		return font.stringWidth(displayText);
	}

	public final int getHeight() {
		return font.getHeight();
	}

	public final void setText(String text) {
		displayText = text;
	}
}
