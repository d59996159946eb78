/*
 * Horizontal fill bar: setText parses a percentage, and paint fills that share of the inner width
 * in the text colour between UiComponent's base and border.
 */
import javax.microedition.lcdui.Graphics;

public final class ValueBar extends UiComponent {

    private int percent = 0;

    public ValueBar(String name, int x, int y, int width, int height) {
        this.name = name;
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
        this.setText("10");
    }

    @Override
    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        super.paintBase(graphics, offsetX, offsetY);
        graphics.setColor(this.textColor);
        // Inset by half the padding: with width 100, padding 4 and percent 50, the fill starts 2
        // px in and is (100-4+1)*50/100 = 48 px wide.
        graphics.fillRect(this.posX + offsetX + (this.padding >> 1), this.posY + offsetY + (this.padding >> 1),
                (this.width - this.padding + 1) * this.percent / 100, this.height - this.padding + 1);
        super.paintBorder(graphics, offsetX, offsetY);
    }

    @Override
    public final void setText(String text) {
        try {
            this.percent = Integer.parseInt(text);
        } catch (Exception ex) {
            // Text that doesn't parse as an int sets 10, the same value the constructor passes.
            this.percent = 10;
        }
    }

}
