/*
 * Draws a single line of text: it starts with its name as its text and no border. Each paint fills
 * the background or icon, draws the aligned text, then draws the border if it is enabled.
 */
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends UiComponent {
    public TextLabel(String name, int x, int y, int width, int height) {
        this.name = name;
        this.bordered = false;
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
        this.setText(name);
    }

    @Override
    public final void paint(Graphics g, int offsetX, int offsetY) {
        super.paintBase(g, offsetX, offsetY);
        super.drawText(g, this.text, offsetX, offsetY);
        super.paintBorder(g, offsetX, offsetY);
    }
}
