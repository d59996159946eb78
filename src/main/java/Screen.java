/**
 * Calls the game makes on the active screen for drawing, scrolling, the cursor and list contents.
 */
public interface Screen {

    void updateMapPosition();
    
    String getTitle();
    
    void setBackgroundColor(int color);
    
    void setBorderColor(int color);
    
    void setFocusState(int state);
    
    void setFocusColor(int color);
    
    void updateBanner();
    
    void setFightResult(int result);
    
    void drawNumber(int value, int x, int y, int style, int anchor);
    
    void drawText(int color, String text, int x, int y, int anchor);
    
    void drawIcon(com.a.a.d.i image, int x, int y, int width, int height, int anchor);
    
    void drawIcon(com.a.a.d.i image, int x, int y, int width, int height, int frame, int anchor);
    
    /**
     * This overload takes a source rectangle and a transform before the destination point.
     */
    void drawIcon(com.a.a.d.i image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor);
    
    void showOptions(String[] options, int x, int y);
	
    void setMaxScroll(int max);
    
    void reset();
	
    String[] filterItems(String[] items);

    void onHide();
	
    void setItems(String[] items);

    void update();

	/**
	 * Adds items after the current ones, where setItems replaces them.
	 */
	void appendItems(String[] items);

    void updateShopList();
	
    void hideCursor();

    void showCursor();

    int getCursor();

    void setLevels(int[] levels);

    void handleAction();

    void updateMapState();

    void markVisited();

    void drawEffects();

    void drawHelpText();

    void addEffect(int x, int y);

}
