/*
 * Receives the commandName string chosen by a grid or item.
 */
import java.io.IOException;

public interface SelectionListener
{
	void onChoose(String commandName) throws IOException;
}
