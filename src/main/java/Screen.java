/*
 * Declares the operations a game view provides: drawing primitives, images, dialog boxes, lists,
 * HUD and menus; paging wrapped text forward and back; music and volume; and setting state or
 * quitting. Callers can drive any implementation through this one contract.
 */
import javax.microedition.lcdui.Image;

public interface Screen {

    void drawScreen();
    
    String getChannelId();
    
    void setTextOffset(int offset);
    
    void drawPopup(int style);
    
    void scrollStory(int storyId);
    
    void setVolume(int volume);
    
    void drawHud();
    
    void drawTip(int index);
    
    void fillRect(int color, int x, int y, int width, int height);
    
    void drawColoredText(int color, String text, int x, int y, int anchor);
    
    /**
     * All three image-drawing overloads end with dx and dy after their own placement arguments.
     */
    void drawImageAt(Image image, int x, int y, int anchor, int dx, int dy);
    
    void drawImageFlipped(Image image, int x, int y, int anchor, int transform, int dx, int dy);
    
    /**
     * This overload takes a source rectangle before the destination point and the transform.
     */
    void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int x, int y, int transform, int dx, int dy);
    
    void drawDialogBox(String[] lines, int offset, int progress);
	
    void clearScreen(int color);
    
    void resetListOffset();
	
    String[] wrapText(String[] lines);

    void drawGameScene();
	
    void drawList(String[] lines);

    void playStageMusic();

	/**
	 * Pages forward through lines, where drawList draws the current page.
	 */
	void scrollDown(String[] lines);

    void playTitleMusic();
	
    void rewindText();

    void advanceText();

    int getVolume();

    void setState(int[] state);

    void quit();

    void drawLevelTitle();

    void drawMusicPrompt();

    void drawPauseScreen();

    void scrollUp();

    void translateOrigin(int dx, int dy);

}
