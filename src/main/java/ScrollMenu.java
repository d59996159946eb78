/*
 * A scrolling list component that turns a comma-separated string into one TextLabel child per
 * wrapped line. It paints only a window of visibleRows children around the selected one, plus a
 * proportional scroll bar. setText guarantees a trailing comma and rebuilds the children through
 * parseItems. handleKey in UiComponent moves selected, and paint then shifts the window so the
 * selection stays visible. Every child gets its own group number in order, so selection moves line
 * by line rather than item by item.
 */
import javax.microedition.lcdui.Graphics;
import java.io.IOException;

public final class ScrollMenu extends UiComponent {
    private int frameCount = 0;
    private byte visibleRows = 0;
    private int scrollBarWidth;
    private int firstVisible;
    private int lastVisible;

    public ScrollMenu(String name, String items, int x, int y, int width, int height) {
        // The scroll bar is as wide as the padding.
        this.scrollBarWidth = super.padding;
        this.firstVisible = 0;
        this.lastVisible = 0;
        this.name = name;
        this.text = items;
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
        // Example: height 100, padding 4, lineHeight 12 gives (100 - 8) / 16 = 5 visible rows.
        this.visibleRows = (byte) ((height - super.padding * 2) / (super.lineHeight + super.padding));
        this.setText(items);
        super.setActive();
    }

    // Splits the comma-separated items into wrapped lines, one label per line.
    private void parseItems(String text) {
        // Holds 128 slots, but the capacity check below stops at 127 children, and later lines are
        // dropped with a console message.
        super.children = new UiComponent[128];
        super.childCount = 0;
        super.groupCount = 0;
        int sep = 0;

        // Only text followed by a comma becomes an item. Anything after the last comma is dropped,
        // which is why setText, which the constructor calls too, appends one.
        for(int pos = 0; pos < text.length(); ++pos) {
            if (text.charAt(pos) == ',') {
                String item = text.substring(sep, pos);
                // Width is estimated as lineHeight per character, using the width of a wide CJK
                // glyph, with 16 pixels kept free.
                int w = super.width - 16;
                int len = 0;
                String[] lines = new String[128];

                while(true) {
                    int i = 0;
                    int width = 0;

                    // Counts how many characters fit on one line. Example: width 80 gives w 64,
                    // and with lineHeight 12 the sixth character reaches 72 and breaks, so each
                    // line holds 5 characters. An empty item, or a w smaller than one character,
                    // gives i 0, so the whole item becomes a single line.
                    while(true) {
                        if (i >= item.length()) {
                            // the rest of the item is the last line
                            i = 0;
                            break;
                        }

                        // A newline ends the line early; i steps past it, and the newline is then
                        // cut from the stored text.
                        if (item.charAt(i) == '\n') {
                            ++i;
                            break;
                        }

                        width += super.lineHeight;
                        if (width > w) {
                            break;
                        }

                        ++i;
                    }

                    if (i == 0) {
                        lines[len++] = item;
                        String[] items = new String[len];
                        System.arraycopy(lines, 0, items, 0, len);

                        // Every label is placed at the menu's posY; paint supplies each row's
                        // vertical offset.
                        for(int j = 0; j < items.length; ++j) {
                            String buffer = items[j];
                            if (super.childCount <= super.capacity - 1) {
                                super.children[super.childCount] = new TextLabel(buffer, super.posX + super.padding / 2, super.posY, super.width - super.padding - this.scrollBarWidth, super.lineHeight + super.padding);
                                super.children[super.childCount].setBordered(false);
                                super.children[super.childCount].setTransparent(true);
                                super.children[super.childCount].setText(buffer);
                                super.children[super.childCount].setTextAlign(super.textAlign);
                                super.children[super.childCount].setBorderColor(super.borderColor);
                                super.children[super.childCount].setFocusColor(super.focusColor);
                                super.children[super.childCount].setShadowColor(super.shadowColor);
                                super.children[super.childCount].setBackgroundColor(super.backgroundColor);
                                super.children[super.childCount].setTextColor(super.textColor);
                                super.children[super.childCount].setActive();
                                if (super.children[super.childCount].isActive()) {
                                    super.children[super.childCount].group = super.groupCount++;
                                }

                                ++super.childCount;
                                super.rows = super.childCount;
                            } else {
                                System.out.println("Item index too large.");
                            }
                        }

                        // Parsing resumes after the comma that ended this item.
                        sep = pos + 1;
                        break;
                    }

                    String buf;
                    if (item.charAt(i - 1) == '\n') {
                        buf = item.substring(0, i - 1);
                    } else {
                        buf = item.substring(0, i);
                    }

                    lines[len++] = buf;
                    item = item.substring(i, item.length());
                }
            }
        }
    }

    @Override
    protected final void onSelect() throws IOException {
        // Selecting passes code 2 to the attached KeyHandler and leaves the menu focused.
        super.scene.onKey(2);
        super.focus();
    }

    @Override
    public final void setTextAlign(int textAlign) {
        super.textAlign = (byte)textAlign;

        for(int i = 0; i < super.childCount; ++i) {
            super.children[i].setTextAlign(super.textAlign);
        }

    }

    @Override
    public final void paint(Graphics g, int x, int y) {
        ++this.frameCount;
        super.paintBase(g, x, y);
        switch (super.focusState) {
            case 1:
                g.setColor(super.focusColor);
                g.drawRect(super.posX + x - 1, super.posY + y - 1, super.width + 2, super.height + 2);
                break;
            case 2:
                // The fill case is the last one, so no break is needed.
                if (!super.transparent) {
                    g.setColor(super.shadowColor);
                    g.fillRect(super.posX + x, super.posY + y, super.width, super.height);
                }
        }

        // When the menu is opaque, only the selected child is painted opaque, which highlights it,
        // since updateFocus here never sets children's focus states.
        if (!super.transparent) {
            for(int i = 0; i < super.childCount; ++i) {
                super.children[i].setTransparent(true);
            }

            super.children[super.selected].setTransparent(false);
        }

        int i;
        // Keeps the selection inside the window. Example: with 5 visible rows, first row 0 and
        // selected 7, firstVisible becomes 7 + 1 - 5 = 3, showing rows 3 to 7.
        if (super.selected > this.firstVisible + this.visibleRows - 1) {
            this.firstVisible = super.selected + 1 - this.visibleRows;
        } else if (super.selected < this.firstVisible) {
            this.firstVisible = super.selected;
        }

        this.lastVisible = this.firstVisible + this.visibleRows;
        if (this.lastVisible > super.childCount) {
            this.lastVisible = super.childCount;
        }

        for(i = this.firstVisible; i < this.lastVisible; ++i) {
            super.children[i].setBackgroundColor(super.backgroundColor);
            super.children[i].paint(g, x, super.padding / 2 + y + (i - this.firstVisible) * super.children[i].height);
        }

        if (super.bordered) {
            g.setColor(super.borderColor);
            g.drawRect(super.posX + x + super.width - this.scrollBarWidth - 1, super.posY + y, this.scrollBarWidth + 1, super.height);
            // The thumb's offset and length are scaled by firstVisible / childCount and
            // visibleCount / childCount of the track height minus 3.
            g.fillRect(super.posX + x + super.width - this.scrollBarWidth + 1, super.posY + y + 2 + this.firstVisible * (super.height - 3) / super.childCount, this.scrollBarWidth - 2, (this.lastVisible - this.firstVisible) * (super.height - 3) / super.childCount);
            g.setColor(super.borderColor);
            g.drawRect(super.posX + x, super.posY + y, super.width, super.height);
        }

    }

    @Override
    protected final void attach(KeyHandler scene) {
        this.scene = scene;
        // Focus state 2 makes paint fill the menu with the shadow colour when it is opaque.
        super.setFocusState(2);
    }

    @Override
    public final void setText(String text) {
        if (!text.endsWith(",")) {
            text = text + ",";
        }

        // super.setText measures the text width before the list is rebuilt from the padded text.
        super.setText(text);
        super.text = text;
        this.parseItems(this.text);
    }

    @Override
    protected final void updateFocus() {
    }
}
