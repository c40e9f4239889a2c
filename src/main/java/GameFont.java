import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's texts in one colour with the phone's small monospaced font.
 */
public final class GameFont {

    private final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int color;

    public GameFont(int color) {
        this.color = color;
    }

    /**
     * Draws text from y down: align 0 starts it at x, 1 centres it on x, 2 ends it at x. Unless
     * oneLine is set, a text wider than width is broken at its spaces into more lines.
     */
    public final void drawText(Graphics g, String text, int x, int y, int width, int align, boolean oneLine) {
        int anchor = align == 0 ? Graphics.LEFT : (align == 1 ? Graphics.HCENTER : Graphics.RIGHT);
        int end;
        g.setColor(color);
        g.setFont(font);
        while (text.length() > 0) {
            end = text.length();
            while (!oneLine && font.stringWidth(text.substring(0, end)) > width && text.lastIndexOf(' ', end - 1) > 0) {
                end = text.lastIndexOf(' ', end - 1);
            }
            g.drawString(text.substring(0, end), x, y, anchor | Graphics.TOP);
            text = text.substring(end).trim();
            y += font.getHeight();
        }
    }
}
