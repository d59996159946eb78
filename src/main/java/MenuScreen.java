/*
 * Container menu that keeps child components, numbers the active ones into groups and tracks the
 * selected group, turning it into a child index through findByGroup (-1 for none). Key presses go
 * to the menu's own cursor while focusState is 2, or to the selected child while it is 1.
 * Selecting opens the chosen child by attaching this menu as its scene; the child later hands
 * control back through onKey, which resets focusState and passes code 2 to this menu's own scene.
 * Soft keys skip that routing and reach the listener directly, so a listener must be set before
 * one arrives.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends UiComponent implements KeyHandler{
    private SelectionListener listener;

    public MenuScreen(String name, int x, int y, int width, int height) {
        this.name = name;
        this.text = name;
        this.posX = x;
        this.posY = y;
        this.width = width;
        this.height = height;
        // Sized to capacity, but addItem replaces it with an exactly sized array on the first add.
        this.children = new UiComponent[this.capacity];
        this.setActive();
        // The menu starts out holding the keys itself.
        this.setFocusState(2);
    }

    @Override
    protected final void onSelect() throws IOException {
        // With active children the selected one is opened; with none the scene just receives code
        // 2.
        if (this.groupCount > 0) {
            int i = this.findByGroup(this.selected);
            if (i != -1) {
                if (this.scene != null) {
                    // When the scene is a parent MenuScreen, code 1 makes it route keys down to
                    // this menu.
                    this.scene.onKey(1);
                }

                this.focus();
                // The child gets this menu as its scene, so its later onKey call lands in this
                // class's onKey.
                this.children[i].attach(this);
            }
        } else if(this.scene != null) {
            this.scene.onKey(2);
        }

    }

    public final void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        super.paintBase(graphics, offsetX, offsetY);

        for(int i = 0; i < this.childCount; ++i) {
            // While the menu takes the keys (state 2), its buttons' focus follows its cursor.
            if (this.focusState == 2 && this.children[i] instanceof LabelItem) {
                this.children[i].focusState = (char) (this.children[i].group == this.selected ? 1 : 0);
            }
            this.children[i].paint(graphics, this.posX + offsetX, this.posY + offsetY);

        }

        // Painting the selected child again after the loop puts it on top of any siblings it
        // overlaps.
        int i = this.findByGroup(this.selected);
        if (i != -1) {
            this.children[i].paint(graphics, this.posX + offsetX, this.posY + offsetY);
        }



        super.paintBorder(graphics, offsetX, offsetY);
    }

    @Override
    protected final void attach(KeyHandler scene) {
        this.scene = scene;
        this.setFocusState(2);
    }

    public final boolean addItem(UiComponent item) {
        // Refuses once childCount reaches capacity; otherwise the array grows by exactly one, e.g.
        // the third add copies two children into a new array of three.
        if (this.childCount > this.capacity - 1) {
            System.out.println("Item index too large.");
            return false;
        } else {
            if (this.childCount == 0) {
                this.children = new UiComponent[this.childCount + 1];
            } else {
                UiComponent[] previous = new UiComponent[this.childCount + 1];
                System.arraycopy(this.children, 0, previous, 0, this.childCount);
                this.children = new UiComponent[this.childCount + 1];
                System.arraycopy(previous, 0, this.children, 0, this.childCount);
            }
            this.children[this.childCount] = item;
            // Each child takes the menu's running flags counter, which then advances, so children
            // added in turn get consecutive values.
            this.children[this.childCount].flags = this.flags;
            ++this.flags;
            // Only active children get a group, numbered 0, 1, 2 in add order, so a group differs
            // from the array index once inactive items are mixed in.
            if (this.children[this.childCount].isActive()) {
                this.children[this.childCount].group = this.groupCount;
                ++this.groupCount;
            }
            ++this.childCount;

            return true;
        }
    }

    @Override
    public final void onShow() throws IOException {
        int index = this.findByGroup(this.selected);
        // With a single active child there is nothing to choose, so keys go straight to that child
        // (state 1) and it gets its own key focus.
        if (this.groupCount == 1) {
            this.focusState = 1;
            if (index >= 0) {
                UiComponent child = this.children[index];
                child.scene= this;
                child.setFocusState(2);
            }
        }

        switch(this.focusState) {
            case 1:
                if (index >= 0) {
                    this.children[index].updateFocus();
                }
                break;
            case 2:
                this.updateFocus();
        }

    }

    @Override
    public final void onKey(int state) throws IOException {
        // A child giving up the keys passes 2 (see YesNoMenu.onSelect), so the menu takes its
        // cursor back and passes 2 further up the chain.
        this.setFocusState(state);
        if (this.scene != null) {
            this.scene.onKey(2);
        }

    }

    @Override
    public final void onKeyPressed(int keyCode) throws IOException {
        // Codes 32 and 64 reach the listener in every focus state, e.g. commandName "opt" with
        // code 32 sends "optLSOFT"; in states other than 1 or 2 any other key is dropped.
        if (keyCode == 32) {
            this.listener.onChoose(this.commandName + "LSOFT");
        } else if (keyCode == 64) {
            this.listener.onChoose(this.commandName + "RSOFT");
        } else {
            int index;
            switch(this.focusState) {
                case 1:
                    index = this.findByGroup(this.selected);
                    if (index >= 0) {
                        this.children[index].handleKey(keyCode);
                    }
                    break;
                case 2:
                    this.handleKey(keyCode);
            }
        }

    }
}
