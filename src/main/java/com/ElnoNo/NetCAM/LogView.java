/*
 * Shows the newest lines of text held in a fixed-size ring buffer. append writes at (head + count)
 * modulo capacity and drops the oldest line once the buffer is full. render paints from the top as
 * many of the newest lines as fit, aligned left, center or right. The full constructor loads its
 * initial text either through UiFactory.loadText or, when the text starts with '@', line by line
 * from a URL.
 */
package com.ElnoNo.NetCAM;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public final class LogView extends Component {
  private Font    font 		 = UiFactory.DEFAULT_FONT;
  /**
   * 0 is left, 1 is center and 2 is right, the codes the full constructor derives from fontAlign.
   */
  private int     alignment = 0;
  private Color   foreground  = UiFactory.DEFAULT_FOREGROUND;
  private Color   background  = UiFactory.DEFAULT_BACKGROUND;
  private String[] lines 		 = null;
  private int maxLines   = 20;
  private int capacity   = maxLines;
  /**
   * Index of the oldest line. It is never reduced, so every read takes it modulo capacity.
   */
  private int head       = 0;
  private int count      = 0;
  private boolean continuing = true;

  /**
   * The file name is resolved against base, and a malformed URL or a read error is ignored, so any
   * lines appended before the failure are kept.
   */
  private void loadLines(URL base, String filename) {
    if (filename != null) {
      try {
        URL url = new URL(base, filename);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
          for (String s = in.readLine(); s != null; s = in.readLine())
            append(s);
        }
      }
      catch (MalformedURLException e) {
      }
      catch (IOException e) {
      }
    }
  }

  // NOTE: When the previous append did not finish its line, the string is
  //   added to the end of that line instead of starting a new one.
  public final void append(String s) {
    // With capacity 20, head 0 and count 20, i is 0, so the oldest line is overwritten; count
    // reaches 21 and is put back to 20 while head moves to 1.
    int i = (head + count);
    if (!continuing) i--;
    i = i % capacity;
    lines[i] = ((continuing || (lines[i] == null)) ? s : (lines[i] + s));
    if (continuing)
      count += 1;
    if (count > capacity) {
      count -= 1;
      head += 1;
    }
    continuing = true;
  }

  public final void clear() {
    for (int i = 0; i < count; i++) {
      lines[i] = null;
    }
    head = 0;
    count = 0;
    continuing = true;
  }

  public final void render(Graphics g, int clientWidth, int clientHeight) {
    g.setClip(0, 0, clientWidth, clientHeight);
    g.setColor(background);
    g.fillRect(0, 0, clientWidth, clientHeight);
    g.setFont(font);
    g.setColor(foreground);
    FontMetrics fm = g.getFontMetrics(font);
    int ascent = fm.getAscent();
    int fontHeight = fm.getHeight();
    // A 100-pixel-high view with a 15-pixel font shows 6 lines, or fewer when count is smaller.
    int lineCount = clientHeight / fontHeight;
    // print the last lines up until end
    lineCount = (lineCount < count) ? lineCount : count;
    // Starts at the oldest visible line: head 3, count 20, 6 lines and capacity 20 give
    // (3+20-6)%20 = 17, and the loop draws slots 17, 18, 19, 0, 1 and 2.
    int i = (head + count - lineCount) % capacity;
    for (int r = 0; r < lineCount; r++) {
      String currentLine = lines[i];
      int leftSide = 0;
      switch (alignment) {
        case 0:
          leftSide = 4;
          break;
        case 1:
          // Text wider than the view gives a negative offset, so it is clipped equally on both
          // sides.
          leftSide = (clientWidth - fm.stringWidth(currentLine)) / 2;
          break;
        case 2:
          leftSide = clientWidth - fm.stringWidth(currentLine) - 4;
      }
      // Adding the ascent puts the top of the first line at y = 0.
      g.drawString(currentLine, leftSide, (r * fontHeight) + ascent);
      i = (i + 1) % this.capacity;
    }
  }

  public final void update(Graphics g) {
    paint(g);
  }

  public final void paint(Graphics g) {
    Dimension d = getSize();
    render(g, d.width, d.height);
  }

  public LogView() {
    super();
    lines = new String[capacity];
  }

  public LogView(byte realtime) {
    super();
    // With maxLines at 20 this always gives a capacity of 200.
    int k = (200 < maxLines) ? maxLines : 200;
    capacity = k;
    lines = new String[capacity];
  }

  public LogView(int x, int y, int width, int height,
      Color backgroundColor, Color foregroundColor,
      String fontFace, int fontSize, String fontStyle, String fontAlign,
      String text, URL base) {
    super();
    capacity = (maxLines > 0) ? maxLines : 0;
    lines = new String[capacity];
    setBounds(x, y, width, height);
    background = backgroundColor;
    foreground = foregroundColor;
    int style = Font.PLAIN;
    // Matching ignores case, and any unrecognised style stays plain; fontStyle and fontAlign must
    // not be null.
    if (fontStyle.toLowerCase().equals("bold"))
      style = Font.BOLD;
    else if (fontStyle.toLowerCase().equals("italic"))
      style = Font.ITALIC;
    else if (fontStyle.toLowerCase().equals("bolditalic"))
      style = Font.BOLD | Font.ITALIC;
    font = new Font(fontFace, style, fontSize);
    int align = 0;
    if (fontAlign.toLowerCase().equals("right"))
      align = 2;
    else if (fontAlign.toLowerCase().equals("center"))
      align = 1;
    alignment = align;
    // A leading '@' marks the rest of the text as a file name relative to base; any other text
    // goes through UiFactory.loadText and is appended as one entry.
    if (text != null && text.length() > 0) {
      if (text.charAt(0) != '@')
        append(UiFactory.loadText(text));
      else
        loadLines(base, text.substring(1));
    }
  }
}
