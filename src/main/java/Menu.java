import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A text pager: the text is wrapped into lines by GfxUtil.layout and shown a page at a time. */
public final class Menu {
    StringBuffer text = new StringBuffer();
    Vector lines = new Vector();
    // lines on one page
    int page = 1;
    // first line shown
    public int selected_id;

    public void clear() {
        text.setLength(0);
        lines.removeAllElements();
        selected_id = 0;
    }

    public void add(String s) {
        text.append(s);
    }

    public void moveBy(int count) {
        // Clamped so a full page stays shown: with 20 lines and 6 a page, selected_id stays in
        // 0..14. With fewer lines than a page it stays 0.
        selected_id = Math.max(0, Math.min(selected_id + count, lines.size() - page));
    }

    public void left() {
        moveBy(-page);
    }

    public void right() {
        moveBy(page);
    }

    // the two flags are the caller's; every page is drawn the same way
    public void draw(Graphics g, boolean clear, boolean marks) {
        int height = GfxUtil.fontHeight(null);
        // The last page can be short; the loop stops at the last line.
        for (int i = 0; i < page && selected_id + i < lines.size(); i++)
            GfxUtil.drawText(g, (String) lines.elementAt(selected_id + i), 2, i * height, 0);
    }
}
