/*
 * Shows a row of tabs, where each tab heads one MenuScreen page. addItem creates each page
 * together with its LabelItem tab. paint draws the tabs side by side, underlines the selected one
 * and paints the selected page. In focus state 2 the panel uses keys 4 and 8 to change the
 * selected page itself; in states 0 and 1 it passes keys to the current page. updateFocus gives
 * the panel's focus state to the page whose group equals selected and 0 to all others. UiLoader
 * builds this panel when a screen's layoutMode is 1.
 */
import javax.microedition.lcdui.Graphics;
import java.io.IOException;

public final class ListPanel extends UiComponent implements KeyHandler {

    /**
     * Holds one tab per page, at the same index as its page in children; capacity is the inherited
     * limit that addItem enforces.
     */
    private LabelItem[] itemViews = new LabelItem[capacity];
    /**
     * Each tab is three text lines wide and one line tall; these two values place the tabs in
     * paint and set the underline under the selected tab.
     */
    private int itemWidth = lineHeight * 3;
    private int itemHeight = lineHeight;

    public ListPanel(int width, int height) {
        posX = 0;
        posY = 0;
        this.width = width;
        this.height = height;
        // Starts in focus state 2, where onKeyPressed uses keys 4 and 8 to switch pages.
        setFocusState(2);
    }

    @Override
    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        // Tabs run side by side from offsetX: with itemWidth 30, tab 2 starts 60 pixels to the
        // right. A tab is drawn only when its page's transparent flag is set.
        for (int index = 0; index < childCount; ++index) {
            if (children[index].transparent) {
                itemViews[index].setText(children[index].text);
                itemViews[index].paint(graphics, itemWidth * index + offsetX, offsetY);
            }
        }

        if (childCount > 0) {
            if (currentItem().transparent) {
                // Two lines, itemHeight - 1 and itemHeight below the top, underline the selected
                // tab from 1 pixel inside its left edge to 1 pixel inside its right edge.
                graphics.setColor(backgroundColor);
                graphics.drawLine((posX + offsetX + selected * itemWidth) + 1, (posY + offsetY + itemHeight) - 1, (posX + offsetX + selected * itemWidth + itemWidth) - 1, (posY + offsetY + itemHeight) - 1);
                graphics.drawLine((posX + offsetX + selected * itemWidth) + 1, posY + offsetY + itemHeight, (posX + offsetX + selected * itemWidth + itemWidth) - 1, posY + offsetY + itemHeight);
            }
            // The y argument reduces to offsetY, so the page is drawn at the panel's offset,
            // overlapping the tab row.
            currentItem().paint(graphics, offsetX, itemHeight + offsetY - itemHeight);
        }
    }

    public final boolean addItem(String text) throws IOException {
        boolean added = false;
        // Once childCount reaches capacity, it prints a message and returns false. Otherwise
        // children grows by exactly one slot, with the earlier entries copied across through a
        // temporary array.
        if (childCount > capacity - 1) {
            System.out.println("Item index too big.");
        } else {
            if (childCount == 0) {
                children = new UiComponent[childCount + 1];
            } else {
                UiComponent[] previous = new UiComponent[childCount + 1];
                System.arraycopy(children, 0, previous, 0, childCount);
                children = new UiComponent[childCount + 1];
                System.arraycopy(previous, 0, children, 0, childCount);
            }

            children[childCount] = new MenuScreen(text, posX, posY, width, height);
            // The page's group is groupCount before the increment, and selected then takes that
            // group, so the newest page becomes current and updateFocus focuses it.
            children[childCount].group = groupCount;
            children[childCount].setText(text);
            itemViews[childCount] = new LabelItem(children[childCount].name, posX, posY, itemWidth, itemHeight);
            itemViews[childCount].setText(children[childCount].text);
            itemViews[childCount].setBordered(bordered);
            itemViews[childCount].setTransparent(transparent);
            itemViews[childCount].setBorderColor(borderColor);
            itemViews[childCount].setTextColor(textColor);
            selected = groupCount;
            ++groupCount;
            ++childCount;
            updateFocus();
            added = true;
        }

        return added;
    }

    @Override
    public final void onShow() throws IOException {
        ((MenuScreen) children[selected]).onShow();
    }

    @Override
    public final void onKey(int key) throws IOException {
        // The key value becomes the panel's new focus state, which updateFocus then hands to the
        // selected page.
        setFocusState(key);
        updateFocus();
    }

    @Override
    protected final void updateFocus() throws IOException {
        // Only the matching page is attached with this panel as its key handler, so that page's
        // key events come back here.
        for (int index = 0; index < childCount; ++index) {
            if (children[index].group == selected) {
                children[index].setFocusState(focusState);
                itemViews[index].setFocusState(focusState);
                children[index].attach(this);
            } else {
                children[index].setFocusState(0);
                itemViews[index].setFocusState(0);
            }
        }
    }

    @Override
    public final void onKeyPressed(int key) throws IOException {
        switch (focusState) {
            default:
                break;

            case 0:
                currentItem().onKeyPressed(key);
                break;

            case 1:
                currentItem().onKeyPressed(key);
                break;

            case 2:
                // Left and right switch between the items, wrapping around
                switch (key) {
                    // With 3 pages and selected 0, key 4 gives -1, which wraps to 2; with selected
                    // 2, key 8 gives 3, which wraps to 0.
                    case 4:
                        --selected;
                        if (selected < 0) {
                            selected = (byte) (groupCount - 1);
                        }
                        updateFocus();
                        break;

                    case 8:
                        ++selected;
                        if (selected > groupCount - 1) {
                            selected = 0;
                        }
                        updateFocus();
                        break;

                    default:
                        currentItem().onKeyPressed(key);
                        break;
                }
                break;
        }
    }

    /**
     * Needs at least one page. selected is used directly as an index into children, which works
     * because each page's group equals its index.
     */
    public final MenuScreen currentItem() {
        return (MenuScreen) children[selected];
    }
}
