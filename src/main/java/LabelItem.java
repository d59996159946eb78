/*
 * Shows one selectable text cell by drawing a transparent TextLabel inside the component's base
 * and border. The id is used as its name, text and commandName, and text changes are mirrored into
 * the label. Confirming the cell, or attaching it to a scene, passes commandName to the listener.
 */
import javax.microedition.lcdui.Graphics;
import java.io.IOException;

public final class LabelItem extends UiComponent
{
	private SelectionListener listener;
	private TextLabel view;

	public LabelItem(String id, int posX, int posY, int w, int h)
	{
		super();
		super.name = id;
		super.text = id;
		commandName = id;
		view = new TextLabel(super.text, posX, posY, w, h);
		view.setTransparent(true);
		view.setText(super.text);
		super.posX = posX;
		super.posY = posY;
		super.width = w;
		super.height = h;
		super.setActive();
	}

	/** Runs when this item is confirmed: hands commandName to the listener,
	 * notifies the scene and takes focus. */
	@Override
	protected final void onSelect() throws IOException
	{
		// The listener is notified before the scene here, the reverse of ItemGrid.onSelect.
		listener.onChoose(commandName);
		scene.onKey(2);
		focus();
	}

	@Override
	public final void setTextAlign(int textAlign)
	{
		super.textAlign = (byte) textAlign;
		view.setTextAlign(textAlign);
	}

	public final void setListener(SelectionListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void paint(Graphics g, int xOffset, int yOffset)
	{
		super.paintBase(g, xOffset, yOffset);
		// The text colour is copied onto the label on each paint, so colour changes show on the
		// next paint.
		view.setTextColor(textColor);
		view.paint(g, xOffset, yOffset);
		super.paintBorder(g, xOffset, yOffset);
	}

	@Override
	protected final void attach(KeyHandler scene) throws IOException
	{
		this.scene = scene;
		setFocusState(2);
		// Attaching selects at once, so a listener must already be set.
		onSelect();
	}

	@Override
	public final void setText(String text)
	{
		this.text = text;
		super.setText(this.text);
		view.setText(this.text);
	}
}
