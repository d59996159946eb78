/*
 * Drop-down choice box: setText splits comma-terminated text into LabelItem children styled like
 * this box, and the constructor builds a two-choice list. While focusState is 2 every option is
 * painted as an open list beside or below the box; otherwise only the selected option shows.
 * Selecting reports commandName plus the chosen child's name to the listener, then hands the keys
 * back to the scene.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class YesNoMenu extends UiComponent implements KeyHandler {

	private SelectionListener listener;
	private MenuScreen parent;
	/**
	 * Right-hand strip kept for the arrow; children are this much narrower. As a field initializer
	 * it reads padding before the constructor body runs.
	 */
	private int gap = padding * 3;

	public YesNoMenu(MenuScreen parent, String name, int x, int y, int width, int height) {
		this.parent = parent;
		this.name = name;
		this.posX = x;
		this.posY = y;
		this.width = width;
		this.height = height;
		setActive();
		setText("是,否,");
	}

	@Override
	protected final void onSelect() throws IOException {
		// The listener sees the choice before scene.onKey(2) lets a parent MenuScreen take the
		// keys back.
		children[selected].focus();
		listener.onChoose(commandName + children[selected].name);
		scene.onKey(2);
		focus();
	}

	@Override
	public final void setTextAlign(int align) {
		textAlign = (byte) align;

		// setText also copies textAlign to new children, so alignment set before or after the text
		// reaches every item.
		for (int i = 0; i < childCount; ++i) {
			children[i].setTextAlign(textAlign);
		}

	}

	public final void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	@Override
	public final void paint(Graphics graphics, int offsetX, int offsetY) {
		super.paintBase(graphics, offsetX, offsetY);
		// The closed box shows the selected option with this box's focus state and transparency.
		children[selected].setFocusState(focusState);
		children[selected].setTransparent(transparent);
		children[selected].paint(graphics, offsetX, offsetY);

		switch (focusState) {
		case 2:
			children[selected].setTransparent(transparent);
			children[selected].paint(graphics, offsetX, offsetY);

			for (int i = 0; i < childCount; ++i) {
				children[i].setTransparent(false);
				int itemX;
				int itemY;
				// At posX 0 the list opens to the right, otherwise below; past the parent's height
				// it moves up. Example with height 20 and three items below the box: offsets 21,
				// 41 and 61, or on overflow -59, -39 and -19, so the list ends just above the box.
				if (this.posX == 0) {
					itemX = width + offsetX;
					if (this.posY + height * childCount > this.parent.height) {
						itemY = height * i + offsetY + 1 - height * (childCount - 1);
					} else {
						itemY = height * i + offsetY + 1;
					}
				} else if (this.posY + height * childCount > this.parent.height) {
					itemY = height * (i + 1) + offsetY + 1 - height * (childCount + 1);
					itemX = offsetX;
				} else {
					itemY = height * (i + 1) + offsetY + 1;
					itemX = offsetX;
				}

				children[i].paint(graphics, itemX, itemY);
			}
		}

		super.paintBorder(graphics, offsetX, offsetY);
		graphics.setColor(borderColor);

		// Arrow marker drawn inside the reserved gap, only when bordered.
		if (bordered) {
            graphics.fillTriangle(posX + offsetX + width - gap + padding / 2, posY + offsetY + padding + padding / 2, posX
						+ offsetX + width - padding / 2, posY + offsetY + padding + padding / 2, posX + offsetX + width
						- gap / 2, posY + offsetY + padding * 2 + padding / 2);
		}

	}

	@Override
	protected final void attach(KeyHandler scene) {
		this.scene = scene;
		this.setFocusState(2);
	}

	@Override
	public final void setText(String text) {
		// Counts reset so every call rebuilds the list; only text ending in a comma becomes an
		// item, so "a,b,c" gives two items.
		this.childCount = 0;
		this.groupCount = 0;
		super.setText(text);
		this.text = text;
		int start = 0;

		for (int i = 0; i < text.length(); ++i) {
			if (text.charAt(i) == ',') {
				String label = text.substring(start, i);
				// Labels past capacity are skipped with a message, but parsing carries on.
				if (this.childCount > this.capacity - 1) {
					System.out.println("Item index too big.");
				} else {
					if (this.childCount == 0) {
						this.children = new UiComponent[this.childCount + 1];
					} else {
						UiComponent[] previous = new UiComponent[this.childCount + 1];
						System.arraycopy(this.children, 0, previous, 0, this.childCount);
						this.children = new UiComponent[this.childCount + 1];
						System.arraycopy(previous, 0, this.children, 0, this.childCount);
					}

					// Each option sits at this box's own position, narrowed by gap; paint's
					// offsets place it in the list.
					this.children[this.childCount] = new LabelItem(label, this.posX, this.posY, this.width - gap,
							this.height);
					this.children[this.childCount].setBordered(this.bordered);
					this.children[this.childCount].setTransparent(false);
					this.children[this.childCount].setText(label);
					this.children[this.childCount].setTextAlign(this.textAlign);
					this.children[this.childCount].setBorderColor(this.borderColor);
					this.children[this.childCount].setFocusColor(this.borderColor);
					this.children[this.childCount].setShadowColor(this.shadowColor);
					this.children[this.childCount].setBackgroundColor(this.backgroundColor);
					this.children[this.childCount].setTextColor(this.textColor);
					// Active options get consecutive groups in label order.
					if (this.children[this.childCount].isActive()) {
						this.children[this.childCount].group = this.groupCount++;
					}

					++this.childCount;
				}

				start = i + 1;
			}
		}

	}

	@Override
	public final void onKey(int keyCode) {
		// Whatever code a child sends, this box just takes focus back.
		this.focus();
	}
}
