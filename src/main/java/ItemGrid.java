/*
 * Lays out a rows-by-columns grid of blank, transparent LabelItem cells above a footer ScrollMenu
 * strip, and rebuilds that layout whenever a "rows,columns,footerHeight," string is applied. The
 * grid's colours and border style are copied onto every cell and the footer on each paint.
 * Confirming the grid sends its own commandName joined with the selected cell's commandName to the
 * listener.
 */
import javax.microedition.lcdui.Graphics;
import java.io.IOException;

public final class ItemGrid extends UiComponent
{
	private SelectionListener listener;
	/** Height, in pixels, of each item. */
	private int rowHeight;
	/** Width, in pixels, of each item. */
	private int columnWidth;
	private int footerHeight;
	/** Extra widget pinned beneath the grid. */
	private ScrollMenu footer;

	public ItemGrid(String id, int posX, int posY, int width, int height, int footerHeight)
	{
		super();
		name = id;
		// Holds the same comma-terminated format that setText parses; the constructor lays out
		// directly rather than going through setText.
		text = new StringBuffer("3").append(",3").append(",").append(footerHeight).append(",").toString();
		super.posX = posX;
		super.posY = posY;
		super.width = width;
		super.height = height;
		super.setActive();
		layoutItems(3, 3, footerHeight);
	}

	private void layoutItems(int rows, int columns, int footerHeight)
	{
		int i;
		super.columns = (byte)columns;
		super.rows = (byte)rows;
		// Integer division: with width 240, height 300 and footer 30, cells are 80 wide and
		// (300-30)/3 = 90 tall.
		columnWidth = width/super.columns;
		this.footerHeight = footerHeight;
		rowHeight = (height - this.footerHeight)/super.rows;
		children = new UiComponent[128];
		childCount = 0;
		groupCount = 0;
		for ( i = 0; i < rows * columns; i++ )
		{
			String itemId = new StringBuffer("item").append(i).toString();
			// Cells past capacity - 1 are skipped with only a console message, so the grid can
			// hold fewer than rows*columns cells.
			if ( childCount > capacity - 1 )
			{
				System.out.println("Item index too large.");
			}
			else
			{
				if ( childCount == 0 )
				{
					children = new UiComponent[childCount + 1];
				}
				else
				{
					// The array grows by exactly one slot per cell, copying the existing cells
					// each time.
					UiComponent[] tempArr = new UiComponent[childCount + 1];
					System.arraycopy(children, 0, tempArr, 0, childCount);
					children = new UiComponent[childCount + 1];
					System.arraycopy(tempArr, 0, children, 0, childCount);
				}
				// Cell i sits at column i%columns, row i/columns; with 3 columns, cell 4 is at
				// (posX+columnWidth, posY+rowHeight).
				children[childCount] = new LabelItem(itemId, posX + columnWidth * (childCount%super.columns), posY + rowHeight * (childCount/super.columns), columnWidth, rowHeight);
				children[childCount].setBordered(false);
				children[childCount].setText("");
				children[childCount].setTransparent(true);
				if ( children[childCount].isActive() )
				{
					children[childCount].group = groupCount++;
				}
				childCount++;
			}
		}
		/* footer strip along the bottom of the grid rect */
		footer = new ScrollMenu(
				"tb", "hp:+50,3s,",
				posX, posY + height - this.footerHeight,
				width, this.footerHeight);
		footer.setBordered(false);
		footer.setTextColor(0xffffff);
		footer.setTransparent(true);
	}

	/** Runs when the highlighted cell is confirmed: notifies the scene, then reports
	 * this grid's commandName followed by the chosen cell's commandName. */
	@Override
	protected final void onSelect() throws IOException
	{
		scene.onKey(2);
		// Dereferences listener with no null check, so setListener must be called before a cell is
		// confirmed.
		listener.onChoose(new StringBuffer().append(commandName).append(children[selected].commandName).toString());
		focus();
	}

	public final void setListener(SelectionListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void paint(Graphics g, int xOffset, int yOffset)
	{
		int i;
		super.paintBase(g, xOffset, yOffset);
		for ( i = 0; i < childCount; i++)
		{
			children[i].paint(g, xOffset, yOffset);
			children[i].setBordered(bordered);
			children[i].setTransparent(transparent);
			children[i].setBorderColor(borderColor);
			children[i].setFocusColor(focusColor);
			children[i].setShadowColor(shadowColor);
			children[i].setBackgroundColor(backgroundColor);
			children[i].setTextColor(textColor);
		}
		footer.setBordered(bordered);
		footer.setTransparent(transparent);
		footer.setBorderColor(borderColor);
		footer.setFocusColor(focusColor);
		footer.setShadowColor(shadowColor);
		footer.setBackgroundColor(backgroundColor);
		footer.setTextColor(textColor);
		// The selected cell is painted a second time with the grid's focus state, so its highlight
		// lies on top of neighbouring cells.
		children[selected].setFocusState(focusState);
		children[selected].paint(g, xOffset, yOffset);
		footer.paint(g, xOffset, yOffset);
		// The border is drawn last so it stays above the cells and the footer.
		super.paintBorder(g, xOffset, yOffset);
	}

	@Override
	protected final void attach(KeyHandler scene)
	{
		this.scene = scene;
		// Unlike LabelItem.attach, this does not trigger a selection.
		setFocusState(2);
	}

	/** Parses "rows,columns,footerHeight," and lays the items out again. */
	@Override
	public final void setText(String text)
	{
		int field = 0;
		int start = 0;
		for ( int i = 0; i < text.length(); i++)
		{
			if ( text.charAt(i) == ',' )
			{
				if ( field == 0 )
				{
					// Only comma-terminated fields are read: "2,4,20," gives 2 rows, 4 columns and
					// footer 20; a field without a trailing comma is ignored, and any fourth field
					// overwrites footerHeight.
					super.rows = (byte)Integer.parseInt(text.substring(start, i));
				}
				else if ( field == 1 )
				{
					super.columns = (byte)Integer.parseInt(text.substring(start, i));
				}
				else
				{
					this.footerHeight = Integer.parseInt(text.substring(start, i));
				}
				start = i + 1;
				field++;
			}
		}
		layoutItems(super.rows, super.columns, this.footerHeight);
	}
}
