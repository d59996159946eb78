/*
 * Base class for the lcdui widgets here. It holds geometry, colours, font, focus state and an
 * optional array of children that carry group numbers for key navigation. Subclasses override
 * paint, onSelect, attach and updateFocus, and usually paint by calling paintBase, then drawText,
 * then paintBorder. handleKey moves selected across groups laid out as columns by rows, and
 * updateFocus marks the active children whose group matches as focused.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.IOException;

public class UiComponent {
    public int posX;
    private int iconHeight;
    private int iconFocusedWidth;
    private int iconFocusedHeight;
    private int iconWidth;
    private int textWidth;
    public int posY;
    public int width;
    public int height;
    private boolean active;
    /**
     * Child groups, compared with selected, give the navigation order; in ScrollMenu the group
     * equals the child index.
     */
    public UiComponent[] children;
    KeyHandler scene;
    protected byte group;
    public byte groupCount;
    public byte childCount;
    protected byte flags;
    public Font font;
    /**
     * 127 is the largest value the byte childCount can hold.
     */
    byte capacity;
    private Image iconNormal;
    private Image iconFocused;
    private byte iconAlignNormal;
    private byte iconAlignFocused;
    /**
     * Width of one wide CJK glyph, used both as the text line height and by ScrollMenu as its
     * per-character width.
     */
    byte lineHeight;
    byte padding;
    byte textAlign;
    private byte iconAlign;
    byte rows;
    byte columns;
    protected boolean transparent;
    protected int backgroundColor;
    protected boolean bordered;
    protected int borderColor;
    protected int textColor;
    /**
     * Values used in this code: 0 normal, 1 focused with an outline, 2 filled with the shadow
     * colour in ScrollMenu.
     */
    protected char focusState;
    protected int focusColor;
    protected int shadowColor;
    public byte selected;
    public String name;
    protected String commandName;
    protected String text;

    public UiComponent() {
        this.font = Font.getFont(0, 0, 8);
        this.capacity = 127;
        this.iconNormal = null;
        this.iconFocused = null;
        this.iconAlignNormal = 0;
        this.iconAlignFocused = 0;
        this.lineHeight = (byte) this.font.charWidth('中');
        this.padding = 4;
        this.textAlign = 1;
        this.iconAlign = 1;
        this.rows = 1;
        this.columns = 1;
        this.transparent = true;
        this.backgroundColor = 4473924;
        this.bordered = true;
        this.borderColor = 16777215;
        this.textColor = 16777215;
        this.focusState = 0;
        this.focusColor = 16777215;
        this.shadowColor = 10066329;
        this.selected = 0;
        this.name = "";
        this.commandName = "command";
        this.text = "";
    }

    /**
     * The iconAlign field picks left (0), centre (1) or right (2) placement; the vertical position
     * is always centred. The mode argument, which callers take from iconAlignNormal or
     * iconAlignFocused, is used as the Sprite transform. Example: width 40 with a 16-pixel icon
     * centred gives an x offset of 12.
     */
    private void drawIcon(Graphics g, Image icon, int iconW, int iconH, int x, int y, int mode) {
        if (icon != null) {
            int drawX = 0;
            int drawY = 0;
            if (mode < 4) {
                switch (this.iconAlign) {
                    case 0:
                        drawX = this.posX + x;
                        drawY = this.posY + y + (this.height - iconH) / 2;
                        break;
                    case 1:
                        drawX = this.posX + x;
                        drawX += (this.width - iconW) / 2;
                        drawY = this.posY + y + (this.height - iconH) / 2;
                        break;
                    case 2:
                        drawX = this.posX + x;
                        drawX += this.width - iconW;
                        drawY = this.posY + y + (this.height - iconH) / 2;
                }
            } else {
                // rotated transforms swap the icon's width and height
                switch (this.iconAlign) {
                    case 0:
                        drawX = this.posX + x;
                        drawY = this.posY + y + (this.height - iconW) / 2;
                        break;
                    case 1:
                        drawX = this.posX + x;
                        drawX += (this.width - iconH) / 2;
                        drawY = this.posY + y + (this.height - iconW) / 2;
                        break;
                    case 2:
                        drawX = this.posX + x;
                        drawX += this.width - iconH;
                        drawY = this.posY + y + (this.height - iconW) / 2;
                }
            }

            if (mode > 0) {
                // Mode 0 draws the image as is; any other mode goes through drawRegion with that
                // transform.
                g.drawRegion(icon, 0, 0, iconW, iconH, mode, drawX, drawY, 0);
            } else {
                g.drawImage(icon, drawX, drawY, 0);
            }
        }

    }

    /**
     * Returns the index of the first active child in that group, or -1 if there is none.
     */
    protected final int findByGroup(int group) {
        for(int i = 0; i < this.childCount; ++i) {
            if (this.children[i].active && this.children[i].group == group) {
                return i;
            }
        }

        return -1;
    }

    public final void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    /**
     * Propagates the colour recursively to every child, as setTextColor does.
     */
    public final void setBorderColor(int color) {
        this.borderColor = color;

        for(int i = 0; i < this.childCount; ++i) {
            this.children[i].setBorderColor(this.borderColor);
        }

    }

    public final void setFocusState(int state) {
        this.focusState = (char) state;
    }

    public final void setFocusColor(int color) {
        this.focusColor = color;
    }

    public final void setShadowColor(int color) {
        this.shadowColor = color;
    }

    public final void setIconAlign(int align) {
        this.iconAlign = (byte) align;
    }

    protected void onSelect() throws IOException {
    }

    public void setTextAlign(int align) {
        this.textAlign = (byte) align;
    }

    public void paint(Graphics g, int x, int y) {
    }

    /**
     * Anchor 0 means top-left in lcdui. Centring and right alignment use textWidth, which only
     * setText updates, so the width is correct only for the component's own text. Example: width
     * 100 and textWidth 40 centred start 30 pixels in.
     */
    protected final void drawText(Graphics g, String text, int x, int y) {
        g.setColor(this.textColor);
        switch (this.textAlign) {
            case 0:
                g.drawString(text, this.posX + x + (this.padding >> 1), this.posY + y + (this.height - this.lineHeight) / 2, 0);
                break;
            case 1:
                g.drawString(text, this.posX + x + (this.width - this.textWidth) / 2, this.posY + y + (this.height - this.lineHeight) / 2, 0);
                break;
            case 2:
                g.drawString(text, this.posX + x + (this.width - this.textWidth) - (this.padding >> 1), this.posY + y + (this.height - this.lineHeight) / 2, 0);
        }

    }

    public final void setIconNormal(Image icon) {
        this.iconNormal = icon;
        if (this.iconNormal != null) {
            this.iconWidth = this.iconNormal.getWidth();
            this.iconHeight = this.iconNormal.getHeight();
        }

    }

    protected void attach(KeyHandler scene) throws IOException {
    }

    public void setText(String text) {
        this.text = text;
        this.textWidth = this.font.stringWidth(this.text);
    }

    public final void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public final UiComponent findChildByName(String name) {
        for(int i = 0; i < this.childCount; ++i) {
            if (this.children[i].name.equals(name)) {
                return this.children[i];
            }
        }

        return null;
    }

    protected final void setGroup(int group) {
        this.group = (byte) group;
    }

    public final void setIconAlignNormal(int align) {
        this.iconAlignNormal = (byte) align;
    }

    public final void setIconAlignFocused(int align) {
        this.iconAlignFocused = (byte) align;
    }

    public void onShow() throws IOException {
    }

    /**
     * A component in any focus state other than 0 fills with the shadow colour and draws the
     * focused icon; transparent components skip the fill.
     */
    protected final void paintBase(Graphics g, int offsetX, int offsetY) {
        g.setFont(this.font);
        if (this.focusState == 0) {
            if (!this.transparent) {
                g.setColor(this.backgroundColor);
                g.fillRect(this.posX + offsetX, this.posY + offsetY, this.width, this.height);
            }

            if (this.iconNormal != null) {
                this.drawIcon(g, this.iconNormal, this.iconWidth, this.iconHeight, offsetX, offsetY, this.iconAlignNormal);
            }
        } else {
            if (!this.transparent) {
                g.setColor(this.shadowColor);
                g.fillRect(this.posX + offsetX, this.posY + offsetY, this.width, this.height);
            }

            if (this.iconFocused != null) {
                this.drawIcon(g, this.iconFocused, this.iconFocusedWidth, this.iconFocusedHeight, offsetX, offsetY, this.iconAlignFocused);
            }
        }

    }

    public final void setIconFocused(Image icon) {
        this.iconFocused = icon;
        if (this.iconFocused != null) {
            this.iconFocusedWidth = this.iconFocused.getWidth();
            this.iconFocusedHeight = this.iconFocused.getHeight();
        }

    }

    public final void setBordered(boolean setting) {
        this.bordered = setting;
    }

    protected void updateFocus() throws IOException {
        for(int i = 0; i < this.childCount; ++i) {
            if (this.children[i].active) {
                if (this.children[i].group == this.selected) {
                    this.children[i].focusState = 1;
                } else {
                    this.children[i].focusState = 0;
                }
            }
        }

    }

    public void onKeyPressed(int key) throws IOException {
    }

    /**
     * The focus outline is drawn one pixel outside the border and only when the border is enabled.
     */
    protected final void paintBorder(Graphics g, int offsetX, int offsetY) {
        if (this.bordered) {
            g.setColor(this.borderColor);
            g.drawRect(this.posX + offsetX, this.posY + offsetY, this.width, this.height);
            if (this.focusState == 1) {
                g.setColor(this.focusColor);
                g.drawRect(this.posX + offsetX - 1, this.posY + offsetY - 1, this.width + 2, this.height + 2);
            }
        }

    }

    public final void setCommandName(String name) {
        this.commandName = name;
    }

    public final void focus() {
        this.focusState = 1;
    }

    protected final boolean isActive() {
        return this.active;
    }

    /**
     * Codes 1 and 2 move by one row of columns, 4 and 8 move by one, and 16 calls onSelect.
     * Results are cast to byte. Example with 3 columns, 3 rows and 9 groups: up from 0 gives -3,
     * which wraps to 8; down from 7 gives 10, which becomes (10 + 1) % 3 = 2.
     */
    protected final void handleKey(int key) throws IOException {
        switch (key) {
            case 1:
                this.selected = (byte) (this.selected - this.columns);
                if (this.selected < 0) {
                    if (this.selected + this.columns == 0) {
                        // Only a move that starts in group 0 lands on the last group here; other
                        // starts in the top row take the modulo branch below.
                        this.selected = (byte) (this.groupCount - 1);
                    } else {
                        this.selected = (byte) ((this.selected + this.columns * this.rows - 1) % (this.columns * this.rows));
                    }
                }
                break;
            case 2:
                this.selected = (byte) (this.selected + this.columns);
                if (this.selected > this.groupCount - this.columns && this.selected > this.groupCount - 1) {
                    this.selected = (byte) (this.selected >= this.groupCount + this.columns - 1 ? 0 : (this.selected + 1) % this.columns);
                }
                break;
            case 4:
                this.selected = (byte) (this.selected - 1);
                if (this.selected < 0) {
                    this.selected = (byte) (this.groupCount - 1);
                }
                break;
            case 8:
                this.selected = (byte) (this.selected + 1);
                if (this.selected > this.groupCount - 1) {
                    this.selected = 0;
                }
                break;
            case 16:
                this.onSelect();
        }

    }

    public final void setTextColor(int textColor) {
        this.textColor = textColor;

        for(int i = 0; i < this.childCount; ++i) {
            this.children[i].setTextColor(this.textColor);
        }

    }

    public final void setActive() {
        this.active = true;
    }
}
