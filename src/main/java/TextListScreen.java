/*
 * Draws a titled header above a list of text lines that can scroll and, when selectable, highlight
 * one chosen line. wrapText fills lines from a string, paint shows visibleLines rows from
 * scrollTop, and keyPressed moves the selection or scroll and repaints at once.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextListScreen extends Canvas {
	
	public String title;
	public String[] lines;
	public int titleColor, headerColor, textColor, backgroundColor;
	/**
	 * selectedLine is an absolute index into lines; keyPressed keeps scrollTop + visibleLines
	 * within lineCount, and keeps scrollTop at 0 when there are fewer lines than visibleLines.
	 */
	public int lineCount = 0, visibleLines = 0, scrollTop = 0, selectedLine = 0; 
	public Font titleFont, bodyFont;
	public boolean selectable;
	public int width, height;
	
	/**
	 * Splits text at each newline, then packs space-separated words into lines no wider than width
	 * - 8 in bodyFont, resetting scroll and selection to 0. A blank paragraph stays as an empty
	 * line ("a\n\nb" gives "a", "", "b"), a trailing newline adds none, and a broken line keeps
	 * its trailing space.
	 */
	public final void wrapText(String text) {
		int start, end, pos, wordEnd, i;
		
		lineCount = 0;
		scrollTop = 0;
		selectedLine = 0;
		Vector tempLines = new Vector();
		start=0;
		pos = 0;
		while (pos < text.length()) {
			end = text.indexOf('\n', pos);
			if (end < 0) {
				end = text.length();
			} //if
			while (pos < end) {
				wordEnd = text.indexOf(' ', pos);
				if (wordEnd < 0) {
					wordEnd = text.length();
				} //if
				if (end < wordEnd) {
					wordEnd = end;
				} //if
				// Break the line before the current word once it gets too wide
				if ((pos > start) && (bodyFont.stringWidth(text.substring(start, wordEnd)) > (width - 8))) {
					tempLines.addElement(text.substring(start, pos));
					start = pos;
				} //if				
				pos = wordEnd + 1;
			} //while			
			tempLines.addElement(text.substring(start, end));
			start = end + 1;
			pos = start;
		} //while
		
		lineCount = tempLines.size();
		lines = new String[lineCount];
		for (i = 0; i < lineCount; ++i) {
			lines[i] = (String) tempLines.elementAt(i);
		} //for
		
	} //wrapText
	
	public final void paint(Graphics g) {
		int titleFontSize = titleFont.getHeight();
		int headerHeight = titleFontSize + 1;
		int x = 0;
		int y = headerHeight + 1;
		
		g.setColor(backgroundColor);
		g.fillRect(0, 0, width, height);

		// Paint the header background		
		g.setColor(headerColor);
		g.fillRect(0, 0, width, headerHeight);
		// A lighter top and left edge, then a darker bottom and right edge, give the header a
		// raised look.
		g.setColor(headerColor | 0x555555);
		g.drawRect(0, 0, width, headerHeight - 1);
		g.setColor(headerColor & 0x555555);
		g.drawLine(0, headerHeight - 1, width, headerHeight - 1);
		g.drawLine(width - 1, headerHeight - 1, width - 1, 0);
	
		// Paint the title
		g.setFont(titleFont);
		g.setColor(titleColor);
		g.drawString(title, width / 2, 2, Graphics.TOP | Graphics.HCENTER);

		// Paint the text
		g.setFont(bodyFont);
		for (int i = 0; (i < visibleLines) && (i < lineCount); ++i) {
			// selectedLine is absolute, so it is compared with i + scrollTop.
			if (selectable && (i + scrollTop == selectedLine)) {
				g.setColor(0x400000);
				g.fillRect(x, y, width, bodyFont.getHeight());
				g.setColor(0xFFFFFF);
			} //if
			else {
				g.setColor(textColor);
			} //if
			g.drawString(lines[i + scrollTop], x + 4, y, Graphics.LEFT | Graphics.TOP);
			y += bodyFont.getHeight();
		} //for
		
		// Paint the scroll indicators
		g.setColor(0xFFFFFF);
		g.fillRect(x, height - 6, width, 6);
		g.setColor(0);
		// A small upward triangle left of center shows when lines are hidden above, and a downward
		// one right of center when lines are hidden below.
		if (scrollTop > 0) {
			for (int i = 0; i < 4; ++i) {
				g.drawLine(width / 2 - 7 + i, height - 1 - i, width / 2 - i, height - 1 - i);
			} //for		
		} //if
		if (scrollTop + visibleLines < lineCount) {
			for (int i = 0; i < 4; ++i) {
				g.drawLine(width / 2 + i, height - 5 + i, width / 2 + 7 - i, height - 5 + i);
			} //for		
		} //if
		
	} //paint

	public final void keyPressed(int keyCode) {
		int gameAction = 0;
	
		// Key codes that getGameAction rejects are ignored.
		try {
			gameAction = getGameAction(keyCode);
		} //try
		catch (IllegalArgumentException e) {
			return;
		} //catch
		
		switch (gameAction) {
			case Canvas.UP:
				if (selectable) {
					if (selectedLine > 0) {
						--selectedLine;
					} //if
					// The list scrolls up only when the selection moves above the first shown row.
					scrollTop = scrollTop > selectedLine ? selectedLine : scrollTop;
				}
				else {
					if (scrollTop > 0) {
						--scrollTop;
					} //if
				} //if
			break;

			case Canvas.DOWN:
				if (selectable) {
					if (selectedLine < (lineCount - 1)) {
						++selectedLine;
					} //if
					// Keeps the selection on the last shown row: visibleLines 9, scrollTop 0 and
					// selectedLine moving to 9 give 0 + 9 <= 9, so scrollTop becomes 1.
					scrollTop = ((scrollTop + visibleLines) <= selectedLine) ? (selectedLine - visibleLines + 1) : scrollTop;
				}
				else {
					if ((scrollTop + visibleLines) < lineCount) {
						++scrollTop;
					} //if
				} //if
			break;
				
			// Other actions return without repainting.
			default:
			return;
		} //switch
		
		repaint();
		serviceRepaints();	
	} //keyPressed

	public TextListScreen(String title, int titleColor, int headerColor, int textColor, int backgroundColor, boolean selectable) {
		this.title = title;
		this.titleColor = titleColor;
		this.headerColor = headerColor;
		this.textColor = textColor;
		this.backgroundColor = backgroundColor;
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		// A selectable list uses the bold title font for its rows too.
		bodyFont = selectable ? titleFont : Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.selectable = selectable;
		width = getWidth();
		height = getHeight();
		// Rows fitting below the header, from where paint starts the text 2 pixels under the title
		// font, and above the indicator strip: height 160 with both fonts 15 high gives
		// (160 - 15 - 8) / 15 = 9.
		visibleLines = ((height - titleFont.getHeight() - 8) / bodyFont.getHeight());
	} 

}
