import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers. Font 0 is the system font Screen.font; fonts 1, 2, ... are bitmap sheets:
 * glyphs of one size in a grid of 16 columns and 14 rows, characters 32 to 255 in order.
 * A null font stands for the one chosen with setFont.
 */
public final class GfxUtil {
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    private static Vector sheets = new Vector();
    private static int current;

    public static Image loadImage(String name) {
        return image("/" + name + ".png");
    }

    public static int loadFont(String path) {
        sheets.addElement(image(path));
        // Ids start at 1 because 0 is the system font. The id is the new size of the list.
        return sheets.size();
    }

    private static Image image(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            throw new IllegalArgumentException("no image " + path);
        }
    }

    public static void setFont(int id) {
        current = id;
    }

    public static Font currentFont(Graphics g) {
        // A sheet font has no Font object, so null stands for it.
        return current == 0 ? Screen.font : null;
    }

    public static void applyFont(Graphics g, Font f) {
        g.setFont(f);
    }

    private static Image sheet() {
        // Font id 1 is element 0.
        return (Image) sheets.elementAt(current - 1);
    }

    public static int fontHeight(Font f) {
        if (f == null && current != 0)
            return sheet().getHeight() / 14;
        return (f == null ? Screen.font : f).getHeight();
    }

    public static int stringWidth(Font f, String s) {
        if (f == null && current != 0)
            return s.length() * (sheet().getWidth() >> 4);
        return (f == null ? Screen.font : f).stringWidth(s);
    }

    public static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    public static void fillBox(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h) {
        // drawRect covers w+1 by h+1 pixels, so one is taken off to fill exactly w by h.
        g.drawRect(x, y, w - 1, h - 1);
    }

    // the game passes anchor 0, the top left
    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, TOP_LEFT);
    }

    // y is the top; bit 1 of the anchor centres the text on x
    public static void drawText(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & 1) != 0)
            x -= stringWidth(null, s) >> 1;
        if (current == 0) {
            // like the sheets, the system font has a colour of its own: white
            int colour = g.getColor();
            g.setColor(0xffffff);
            g.setFont(Screen.font);
            g.drawString(s, x, y, TOP_LEFT);
            // The caller's colour comes back for its next fills.
            g.setColor(colour);
            return;
        }
        Image sheet = sheet();
        int w = sheet.getWidth() >> 4, h = sheet.getHeight() / 14;
        for (int i = 0; i < s.length(); i++, x += w) {
            // Index from character 32: 'A' (65) is 33, column 1, row 2. Space and characters past
            // the sheet draw nothing but still move x on.
            int c = s.charAt(i) - 32;
            if (c > 0 && c < 224)
                g.drawRegion(sheet, (c & 15) * w, (c >> 4) * h, w, h, 0, x, y, TOP_LEFT);
        }
    }

    // wraps the menu's text into lines no wider than w, and pages of h
    public static void layout(Menu menu, int w, int h) {
        menu.lines.removeAllElements();
        // At least one line a page, even when the box is lower than a line.
        menu.page = Math.max(1, h / fontHeight(null));
        // The extra newline makes the last paragraph end like the others.
        String text = menu.text.toString() + "\n";
        for (int start = 0, end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            String line = "";
            for (int p = start, space; p <= end; p = space + 1) {
                space = text.indexOf(' ', p);
                // A space past this paragraph's end belongs to a later one, so the word ends at
                // the newline.
                if (space < 0 || space > end)
                    space = end;
                String word = text.substring(p, space);
                // Keeps a 4-pixel margin. A first word wider than the box still gets a line of its
                // own.
                if (line.length() > 0 && stringWidth(null, line + " " + word) > w - 4) {
                    menu.lines.addElement(line);
                    line = word;
                } else
                    line = line.length() == 0 ? word : line + " " + word;
            }
            // An empty paragraph still adds an empty line, which keeps blank lines in the text.
            menu.lines.addElement(line);
        }
    }
}
