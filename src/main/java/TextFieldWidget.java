/*
 * A single-line text field drawn as a transparent TextLabel, with a blinking cursor after the text
 * while focusState is 1. labelWidth caches the text's pixel width so that the cursor sits at posX
 * + offsetX + labelWidth + padding. setText keeps labelWidth, the label and the inherited text in
 * step. attach stores the owning KeyHandler and sets focus state 2. onSelect calls scene.onKey(2),
 * which under ListPanel makes 2 the panel's focus state.
 */
import javax.microedition.lcdui.Graphics;
import java.io.IOException;

public final class TextFieldWidget extends UiComponent {

    SelectionListener listener;

    private int frameCounter = 0;
    private int labelWidth;
    private TextLabel labelView;

    public TextFieldWidget(String name, String text, int posX, int posY, int width, int height) {
        this.name = name;
        this.text = text;
        labelWidth = font.stringWidth(this.text);
        labelView = new TextLabel(text, posX, posY, width, height);
        labelView.setTransparent(true);
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        setActive();
    }

    @Override
    protected final void onSelect() throws IOException {
        scene.onKey(2);
        focus();
    }

    @Override
    public final void setTextAlign(int align) {
        textAlign = (byte) align;
        labelView.setTextAlign(align);
    }

    @Override
    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        ++frameCounter;
        // Paints the base first, then the cursor and the label, with the border last so it lies on
        // top.
        super.paintBase(graphics, offsetX, offsetY);
        switch (focusState) {
            default:
                break;

            case 1:
                graphics.setColor(shadowColor);
                // Blinking cursor after the text
                if (frameCounter % 24 > 12) {
                    // The cursor shows while frameCounter % 24 is 13 to 23. It starts (height -
                    // lineHeight) / 2 below the top, which is 9 for height 30 and lineHeight 12,
                    // and is one line tall.
                    graphics.drawLine((posX + offsetX + labelWidth) + padding, (posY + offsetY + (height - lineHeight) / 2), (posX + offsetX + labelWidth) + padding, (posY + offsetY + (height - lineHeight) / 2) + lineHeight);
                }
                break;
        }
        labelView.setTextColor(textColor);
        labelView.paint(graphics, offsetX, offsetY);
        super.paintBorder(graphics, offsetX, offsetY);
    }

    @Override
    protected final void attach(KeyHandler scene) {
        this.scene = scene;
        setFocusState(2);
        // The result is discarded; the call creates the loader with this field's listener only if
        // no instance exists yet.
        UiLoader.getInstance(listener);
    }

    @Override
    public final void setText(String text) {
        super.setText(text);
        this.text = text;
        labelWidth = font.stringWidth(this.text);
        labelView.setText(text);
    }
}
