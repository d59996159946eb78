/*
 * Callback through which a component passes an int code upward.
 */
import java.io.IOException;

public interface KeyHandler
{
    public void onKey(int keyCode) throws IOException;
}
