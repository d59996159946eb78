/*
 * Runs a 320 x 240 MIDP game canvas. A background thread loops at a fixed rate: it manages MIDI
 * music, calls GameState.updateState and then repaints. paint hands the Graphics to GameState's
 * render methods. The overridden Screen methods here supply drawing, text paging, list, dialog and
 * music operations, and all of them draw through the graphics field that paint sets. Key events
 * are mapped to keypad codes and stored in GameState fields for the update step. Text layout
 * fields such as charsPerLine, lineCount and charOffset are shared between the drawing methods and
 * the page-stepping methods advanceText and rewindText.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Acts both as the canvas and as the Runnable for the loop thread, which the constructor starts on
 * this object.
 */
public final class GameScreen extends Canvas implements Runnable, Screen {
   /**
    * Base y for drawTypedText. Page rows start here, and drawHud sets it to 195; scrolled story
    * text starts 240 px below it. scrollStory lowers it by 2 on each call.
    */
   private int textOffset;
   /**
    * Checked once per pass in run, so setting it lets the current frame finish before the thread
    * exits.
    */
   private boolean stopRequested;
   private int spriteId;
   /**
    * Index of the first row drawn by drawList. scrollDown and scrollUp move it by visibleLines and
    * keep it at 0 or above.
    */
   private int listOffset;
   private int listEnd;
   private int textLength;
   /**
    * Character index where the current text page begins. advanceText and rewindText move it by
    * charsPerLine * lineCount.
    */
   private int charOffset;
   /**
    * Set by drawTypedText. advanceText and rewindText step by lineCount times charsPerLine, so the
    * last layout call decides the page size.
    */
   private int lineCount;
   /**
    * Set by drawTypedText and also by wrapText, so whichever ran last decides the page step.
    */
   private int charsPerLine;
   private int charCursor;
   private long frameStart;
   private long frameEnd;
   private Graphics graphics;
   private Player player;
   private VolumeControl volumeControl;
   /**
    * Rows per page for drawList, scrollDown and scrollUp.
    */
   private int visibleLines = 6;
   private String[] tips;
   private String clearText;
   private String introText;
   private byte[] trackIds;
   private int musicTicks;
   private Image pageImage;
   private Image broadcastImage;
   private GameMIDlet midlet;
   GameState game;
   private Font font;
   private int charWidth;
   private int lineHeight;
   /**
    * Backdrop y offsets indexed by state[32] in mode 1 of drawGameScene. 240 is added to each, so
    * -120 puts the image top at y 120. The eight entries cover state[32] from 0 to 7.
    */
   private short[] yOffsets = new short[]{-120, -145, -163, -175, -180, -188, -195, -182};
   /**
    * Default state array, used until setState replaces it with the caller's array.
    */
   private int[] state = new int[70];
   /**
    * Stored level from 0 to 100, the range VolumeControl uses. A value of 0 makes run stop
    * playback.
    */
   private int volume = 100;
   /**
    * True while run treats the player as started and audible.
    */
   private boolean playing = false;

   public GameScreen(GameMIDlet midlet) throws IOException {
      this.tips = new String[]{"跳跃中再次按1、2、3键可以二段跳，跳的更高更远，二段跳中按8可立即落下。", "按7键扔出飞燕镖攻击敌人，消耗20气。", "按住8键蓄力释放特技“红蝶舞”。血越少蓄力时间越短，气越多技能持续时间越长。特技中按123跳跃可以中断。", "主角攻击可以反弹敌人的远程武器或箭孔射出的箭。", "按8键下蹲，可格挡敌人的攻击，下蹲中按4、6鱼跃到敌人背后，攻击敌人背面可产生暴击。", "按7键扔出飞燕镖可以打断敌人的蓄力攻击，使其变为虚弱状态。", "按7键扔出飞燕镖，可以切断铁链。", "按7键扔出飞燕镖，可以切断铁链使敌人落下。", "按9键扔出轰岩雷，可以将敌人炸成浮空状态。", "按9键扔出轰岩雷，可以点燃敌人的草帽。", "按9键扔出轰岩雷，可以炸碎石块。", "按9键扔出轰岩雷，可以炸落风筝上的敌人。"};
      this.clearText = "游戏已经通关。在封面选择“新游戏”可以挑战更高难度。可继承本次通关的角色属性、武器、铜币、道具、成就数据。";
      this.introText = "春秋时期。君王将相，逐鹿中原，战火纷飞，民不聊生。楚国民间活跃着一个以“劫富济贫”为纲领的飞贼组织，自称“飞燕会”。这个故事便从这里开始……";
      this.trackIds = new byte[]{1, 2, 3, 4, 5};
      this.musicTicks = 0;
      this.pageImage = null;
      this.broadcastImage = null;
      this.midlet = midlet;
      // The game draws the whole 320 x 240 screen, soft key labels included.
      this.setFullScreenMode(true);
      // GameState is built with this screen before the loop thread starts.
      this.game = new GameState(this);
      // The loop thread starts here, before the font metrics and images below are set.
      new Thread(this).start();
      this.font = this.game.menu.loadingScreen.font;
      // Width of one CJK glyph. Every wrap width here divides by it, so a result of 0 falls back
      // to 16.
      this.charWidth = this.font.charWidth('我');
      if (this.charWidth == 0) {
         this.charWidth = 16;
      }

      // Adds two pixels of spacing to the font height for each text row.
      this.lineHeight = this.font.getHeight() + 2;

      // A failed image load is only printed, and the field stays null.
      try {
         this.pageImage = Image.createImage("/fanye.png");
         this.broadcastImage = Image.createImage("/dianbo.png");
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Creates a looping MIDI player from a classpath resource, realizes and prefetches it, and
    * applies the stored volume. It does not start playback; run does that once playing is false
    * and volume is above 0. Any exception is swallowed. Callers close the old player first, so if
    * createPlayer fails, player stays null and run tries again on the next frame.
    */
   private void playMidi(String path) {
      try {
         this.player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
         this.player.realize();
         this.player.prefetch();
         // A loop count of -1 repeats the track indefinitely.
         this.player.setLoopCount(-1);
         // May be null when the player offers no volume control; setVolume and run both check for
         // that.
         this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
         this.setVolume(this.volume);
      } catch (Exception e) {
      }
   }

   /**
    * Breaks text into rows of a fixed number of characters and groups the rows into pages, kept in
    * game.pageLines and game.pageRanges. It then draws page game.pageIndex centered at width / 2 +
    * dx, plus an "n/m页" counter at the bottom center. The split runs only while game.pageLines is
    * null, so a new text is not split again until that field is cleared. game.pageIndex must stay
    * below the page count.
    */
   private void drawPagedText(String text, int dx, int y, int width, int maxHeight) {
      if (text != null) {
         // Split the text into rows and pages once, then draw the current page
         if (this.game.pageLines == null) {
            int rowHeight = this.font.getHeight();
            int glyphWidth = this.font.stringWidth("国");
            // Example: width 280 and a 16 px glyph give (280 - 60) / 16 = 13 characters per row.
            // maxHeight 170 and a 16 px font give (170 - 30) / 18 = 7 rows per page.
            int charsPerRow = (width - 60) / glyphWidth;
            int rowsPerPage = (maxHeight - 30) / (rowHeight + 2);
            int rowCount;
            // The row count is the ceiling of length / charsPerRow: 40 characters at 13 per row
            // give 3 full rows plus 1, so 4 rows.
            if (text.length() % charsPerRow == 0) {
               rowCount = text.length() / charsPerRow;
            } else {
               rowCount = text.length() / charsPerRow + 1;
            }

            this.game.pageLines = new String[rowCount];
            int start = 0;

            for(int row = 0; row < rowCount; ++row) {
               // Math.min trims the last row so it ends at the text end.
               this.game.pageLines[row] = text.substring(start, Math.min(start + charsPerRow, text.length()));
               start += charsPerRow;
            }

            int lineTotal = this.game.pageLines.length;
            boolean evenPages;
            if (lineTotal % rowsPerPage == 0) {
               evenPages = true;
            } else {
               evenPages = false;
            }

            boolean dropLastPage;
            if (evenPages && lineTotal >= rowsPerPage) {
               dropLastPage = true;
            } else {
               dropLastPage = false;
            }

            // When the rows fill whole pages, lineTotal / rowsPerPage would point one page past
            // the end, so the last index drops by one. Example: 14 rows at 7 per page give pages 0
            // and 1; 4 rows give only page 0.
            int lastPage;
            if (dropLastPage) {
               lastPage = lineTotal / rowsPerPage - 1;
            } else {
               lastPage = lineTotal / rowsPerPage;
            }

            int remainder = lineTotal % rowsPerPage;
            this.game.pageRanges = new int[lastPage + 1][4];

            for(int page = 0; page < this.game.pageRanges.length; ++page) {
               int rows;
               // The final page of an uneven split holds the leftover rows, and every other page
               // is full. With no rows at all, the single page has 0 rows.
               if (page == lastPage && !evenPages || lineTotal == 0) {
                  rows = remainder;
               } else {
                  rows = rowsPerPage;
               }

               // Each entry holds first row, row count, glyph width and row height. Drawing uses
               // the row height for line spacing.
               this.game.pageRanges[page][0] = page * rowsPerPage;
               this.game.pageRanges[page][1] = rows;
               this.game.pageRanges[page][2] = glyphWidth;
               this.game.pageRanges[page][3] = rowHeight;
            }
         }

         this.graphics.setColor(0);

         for(int row = 0; row < this.game.pageRanges[this.game.pageIndex][1]; ++row) {
            // Anchor 17 is HCENTER | TOP. Rows start at y + 30 and are spaced by row height plus
            // 2.
            this.graphics.drawString(this.game.pageLines[this.game.pageRanges[this.game.pageIndex][0] + row], (width >> 1) + dx, y + 30 + (this.game.pageRanges[this.game.pageIndex][3] + 2) * row, 17);
         }

         StringBuilder stringBuilder = new StringBuilder();
         // The page counter is one-based and anchored HCENTER | BOTTOM on the screen's bottom
         // edge.
         this.graphics.drawString(stringBuilder.append(this.game.pageIndex + 1).append("/").append(this.game.pageRanges.length).append("页").toString(), 160, 238, 33);
      }
   }

   /**
    * Draws only a rectangle outline in the given color. drawRect covers width + 1 by height + 1
    * pixels.
    */
   private void fillColorRect(int color, int x, int y, int width, int height) {
      this.graphics.setColor(color);
      this.graphics.drawRect(x, y, width, height);
   }

   /**
    * Draws text in a fixed color, anchored HCENTER | BOTTOM around (160, 128). dx and dy are
    * subtracted, so positive values move the text left and up. Example: dx 50 and dy -14 put the
    * label at (110, 142).
    */
   private void drawLabel(String text, int dx, int dy) {
      this.graphics.setColor(3540260);
      this.graphics.drawString(text, 160 - dx, 128 - dy, 33);
   }

    /**
     * Draws text in runs of charsPerLine characters. Mode 0 draws up to count rows of the current
     * page, starting at charOffset with the first row at y textOffset. Any other mode draws the
     * whole text starting 240 px below textOffset, for the scrolling story. It leaves charsPerLine
     * and lineCount set, and advanceText and rewindText rely on them.
     */
    private void drawTypedText(String text, int x, int mode, int count) {
        if (text != null) {
            if (mode == 0) {
                this.graphics.setColor(2690122);
            } else {
                this.graphics.setColor(12513006);
            }
            // Text equal to game.confirmText is drawn in black instead of the mode color.
            if (text.equals(this.game.confirmText)) {
                this.graphics.setColor(0);
            }
            // Row width is the screen width minus x on both sides. Example: x 9 with a 16 px glyph
            // gives (320 - 18) / 16 = 18 characters.
            this.charsPerLine = (320 - (x << 1)) / this.charWidth;
            this.lineCount = count;
            this.textLength = text.length();
            if (mode == 0) {
                this.charCursor = this.charOffset;
                count = 0;
                // Stops early once the text runs out: count is pushed to lineCount before the
                // increment ends the loop.
                while (count < this.lineCount) {
                    if (this.charsPerLine >= this.textLength - this.charCursor) {
                        this.graphics.drawSubstring(text, this.charCursor, this.textLength - this.charCursor, x, this.textOffset + (this.lineHeight * count), 0);
                    } else {
                        this.graphics.drawSubstring(text, this.charCursor, this.charsPerLine, x, this.textOffset + (this.lineHeight * count), 0);
                    }
                    this.charCursor += this.charsPerLine;
                    if (this.charCursor >= this.textLength && count < this.lineCount) {
                        count = this.lineCount;
                    }
                    count++;
                }
                // Puts charCursor back to the page start after drawing.
                this.charCursor = this.charOffset;
                return;
            }
            this.charCursor = 0;
            // Row count for the whole text. The loop ends once the cursor passes the end, because
            // i then jumps beyond length.
            int length = (text.length() / this.charsPerLine) + 1;
            int i = 0;
            while (i <= length) {
                if (this.charsPerLine >= text.length() - this.charCursor) {
                    this.graphics.drawSubstring(text, this.charCursor, text.length() - this.charCursor, x, this.textOffset + 240 + (this.lineHeight * i), 0);
                } else {
                    this.graphics.drawSubstring(text, this.charCursor, this.charsPerLine, x, this.textOffset + 240 + (this.lineHeight * i), 0);
                }
                this.charCursor += this.charsPerLine;
                if (this.charCursor >= text.length()) {
                    i = (text.length() / this.charsPerLine) + 2;
                }
                i++;
            }
        }
    }


   @Override
   public final void resetListOffset() {
      this.listOffset = 0;
   }

   @Override
   public final String getChannelId() {
      return GameMIDlet.getConfig("CHANELID");
   }

   @Override
   public final void setTextOffset(int offset) {
      this.textOffset = offset;
   }

   @Override
   public final void drawPopup(int style) {
      if (this.game.pendingPrompt) {
         if (style == 0) {
            // The box grows 8 px up and 8 px down per step of state[45]. Example: state[45] 3
            // gives an outline starting at y 91 with height 58.
            this.fillColorRect(0, 89, 115 - (this.state[45] << 3), 142, (this.state[45] << 4) + 9 + 1);
            this.fillRect(15248741, 90, 120 - (this.state[45] << 3) - 2, 141, (this.state[45] << 4) + 6 + 1);
            this.fillRect(15256953, 90, 120 - (this.state[45] << 3) - 2, 2, (this.state[45] << 4) + 3 + 1);
            this.fillRect(15256953, 228, 120 - (this.state[45] << 3) - 2, 2, (this.state[45] << 4) + 3 + 1);
         }

         if (this.state[45] == 3) {
            if (this.game.confirmValue == 100) {
               this.drawLabel(this.game.confirmText, 9, 8);
               this.drawLabel(Integer.toString(this.game.quantity), -15, 8);
               // Two copies of the same image bracket the quantity. Transform 3 is TRANS_ROT180,
               // so the upper copy is turned over.
               this.drawImageAt(this.game.numberImages[4], 172, 124, 0, 0, 0);
               this.drawImageFlipped(this.game.numberImages[4], 172, 96, 0, 3, 0, 0);
            } else if (this.game.screenState == 35) {
               if (this.game.smsPurchase.purchaseState == 0) {
                  if (this.game.smsPurchase.purchaseType != 2) {
                     this.drawLabel("是否购买", 0, 13);
                  } else {
                     String promptText = null;
                     this.game.menu.smsPromptScreen.paint(this.graphics, 0, 0);
                     this.graphics.setColor(0);
                     // The prompt text follows the selected entry of smsScreen. An index outside 0
                     // to 3 leaves it null, and drawPagedText then draws nothing.
                     if (this.game.menu.smsScreen.selected == 0) {
                        promptText = "购买属性神药，只需2元属性瞬间暴增！血上限+300 ";
                     } else if (this.game.menu.smsScreen.selected == 1) {
                        promptText = "购买属性神药，只需2元属性瞬间暴增！力+300 ";
                     } else if (this.game.menu.smsScreen.selected == 2) {
                        promptText = "购买属性神药，只需2元属性瞬间暴增！防+300 ";
                     } else if (this.game.menu.smsScreen.selected == 3) {
                        promptText = "购买属性神药，只需2元属性瞬间暴增！技+300 ";
                     }

                     this.drawPagedText(promptText, 0, 20, 280, 170);
                     // Shows pageImage while more pages follow and broadcastImage on the last
                     // page.
                     if (this.game.pageIndex < this.game.pageRanges.length - 1) {
                        this.graphics.drawImage(this.pageImage, 0, 220, 0);
                     } else {
                        this.graphics.drawImage(this.broadcastImage, 0, 220, 0);
                     }
                  }
               }
            } else {
               this.drawLabel(this.game.confirmText, 0, 13);
            }

            if (style == 0) {
               this.drawLabel("是", 50, -14);
               this.drawLabel("否", -50, -14);
            } else if (style != 1) {
               // Anchors 36 and 40 are LEFT | BOTTOM and RIGHT | BOTTOM, so the labels sit in the
               // bottom corners.
               this.drawColoredText(3540260, "是", 5, 142, 36);
               this.drawColoredText(3540260, "否", 315, 142, 40);
            }
         }

         if (style == 0) {
            // Draws extra lines along the top and bottom inside the box, using the same state[45]
            // height.
            this.fillRect(15256953, 90, 115 - (this.state[45] << 3) + 1, 140, 2);
            this.fillRect(15256953, 90, (this.state[45] << 3) + 124 - 2, 140, 1);
         } else if (this.game.screenState == 35) {
         }
      } else {
         String promptText = null;
         // The text here is chosen by smsPurchase.purchaseType. Types 0, 1, 3 and 4 have full
         // text, and type 2 uses a single character.
         if (this.game.screenState == 35 && this.game.smsPurchase.purchaseState == 0) {
            if (this.game.smsPurchase.purchaseType != 2) {
               if (this.game.smsPurchase.purchaseType == 0) {
                  promptText = "红蝶的旅途刚刚开始！还有更爽快的冒险在等待！只需支付4元永久激活全部的关卡！";
               } else if (this.game.smsPurchase.purchaseType == 1) {
                  promptText = "您的属性达到99上限，获得秘药或成就不会增加属性。只需1元即可 永久突破所有属性上限！";
               } else if (this.game.smsPurchase.purchaseType == 3) {
                  promptText = "您的铜币不足？只需支付5元购买30000铜币，立即腰缠万贯！";
               } else if (this.game.smsPurchase.purchaseType == 4) {
                  promptText = "立即原地复活只需支付3元，请您确认是否购买？";
               }

               this.drawPagedText(promptText, 0, 20, 280, 170);
               if (this.game.pageIndex < this.game.pageRanges.length - 1) {
                  this.graphics.drawImage(this.pageImage, 0, 220, 0);
               } else {
                  this.graphics.drawImage(this.broadcastImage, 0, 220, 0);
               }
            } else {
               if (this.game.smsPurchase.purchaseType == 2) {
                  promptText = ".";
               }
            }

            this.drawPagedText(promptText, 1000, 1000, 1000, 1000);
         }
      }

   }

   @Override
   public final void scrollStory(int storyId) {
      if (storyId == 1) {
         this.drawTypedText(this.clearText, 16, 1, 0);
      } else {
         this.drawTypedText(this.introText, 16, 1, 0);
      }

      // The draw must run before this check because it sets charsPerLine. The text starts at
      // textOffset + 240 and is rows * lineHeight tall, so the test below is true once its bottom
      // passes y 0. Example: 3 rows of 18 px end the scroll when textOffset drops below -294.
      this.textOffset -= 2;
      if (storyId == 1) {
         if (this.textOffset < -240 - (this.clearText.length() / this.charsPerLine + 1) * this.lineHeight) {
            this.game.setScreen(1, 2);
            return;
         }
      } else if (this.textOffset < -240 - (this.introText.length() / this.charsPerLine + 1) * this.lineHeight) {
         this.game.stage.flags[0] = 0;
      }

   }

    @Override
    public final void setVolume(int volume) {
        this.volume = volume;
        if (this.volumeControl != null) {
            this.volumeControl.setLevel(this.volume);
        }
    }

   @Override
   public final void drawScreen() {
      if (this.graphics != null) {
         this.clearScreen(16777215);
         this.clearScreen(0);
         this.drawImageAt(this.game.titleImage, 160, 154, 33, 0, 0);
      }
   }

   @Override
   public final void clearScreen(int color) {
      this.graphics.setColor(color);
      this.graphics.fillRect(0, 0, 320, 240);
   }

   @Override
   public final void fillRect(int color, int x, int y, int width, int height) {
      this.graphics.setColor(color);
      this.graphics.fillRect(x, y, width, height);
   }

   @Override
   public final void drawColoredText(int color, String text, int x, int y, int anchor) {
      this.graphics.setColor(color);
      this.graphics.drawString(text, x, y, anchor);
   }

   @Override
   public final void paint(Graphics graphics) {
      this.graphics = graphics;
      this.graphics.setFont(this.font);
      if (this.game.screenState == 13) {
         this.game.renderGameplay();
      } else {
         this.game.renderScreen(this.graphics);
      }

   }

    @Override
    public final void drawImageAt(Image image, int x, int y, int anchor, int dx, int dy) {
        if (image != null) {
            this.graphics.drawImage(image, x + dx, y + dy, anchor);
        }
    }

    @Override
    public final void drawImageFlipped(Image image, int x, int y, int anchor, int transform, int dx, int dy) {
        if (image != null) {
            this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x + dx, y + dy, anchor);
        }
    }

   @Override
   public final void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int x, int y, int transform, int dx, int dy) {
      if (image != null) {
         this.graphics.drawRegion(image, srcX, srcY, width, height, transform, x + dx, y + dy, 0);
      }

   }

    @Override
    public final void drawDialogBox(String[] lines, int offset, int progress) {
        if ((this.game.dialogOpen && !this.game.suppressDialog) || this.game.fullDialog) {
            int rowsShown = this.game.rowsShown;
            // Example: lineHeight 18 and 3 rows give H = 68. With state[45] 6 and progress 1, the
            // outline starts 34 px above 115 - offset and is 71 px tall, the full panel.
            this.fillColorRect(7351319, 72, ((120 - offset) - 5) - (((this.lineHeight + 2) * rowsShown) + 8) * this.state[45] * progress / 12, 175, (((this.lineHeight + 2) * rowsShown) + 8) * this.state[45] * progress / 6 + 3);
            this.fillRect(14583366, 73, ((120 - offset) - 4) - (((this.lineHeight + 2) * rowsShown) + 8) * this.state[45] * progress / 12, 173, (((this.lineHeight + 2) * rowsShown) + 8) * this.state[45] * progress / 6 + 1);
            this.fillColorRect(16043145, 73, ((120 - offset) - 4) - (((this.lineHeight + 2) * rowsShown) + 8) * this.state[45] * progress / 12, 173, (((this.lineHeight + 2) * rowsShown) + 8) * this.state[45] * progress / 6 + 1);
            if (this.game.fullDialog) {
                // In full-dialog mode, dialogDone is set when state[45] is 1.
                if (this.state[45] == 1) {
                    this.game.dialogDone = true;
                }
                if (this.state[45] >= 3) {
                    // Transforms 2 (TRANS_MIRROR) and 5 (TRANS_ROT90) orient the two ornaments at
                    // the panel's left top and right bottom.
                    this.drawImageFlipped(this.game.jmImages[22], 72, ((120 - offset) - 5) - (((this.lineHeight + 2) * rowsShown) + 8) * this.state[45] * progress / 12, 0, 2, 0, 0);
                    this.drawImageFlipped(this.game.jmImages[22], 216, ((120 - offset) - 3) + (((((this.lineHeight + 2) * rowsShown) + 8) * this.state[45]) * progress / 12) - 27, 0, 5, 0, 0);
                }
            }
            // Text waits for step 3 in plain dialogs and step 6 in full dialogs.
            if ((this.state[45] >= 3 && !this.game.fullDialog) || this.state[45] >= 6) {
                for (int i = 0; i < lines.length; i++) {
                    // The first line is centered as a title. With 3 or more rows, the remaining
                    // lines are left aligned at x 80; otherwise they are centered.
                    if (i == 0) {
                        this.drawColoredText(3540260, lines[i], 160, (((120 - offset) - 5) - ((((this.lineHeight + 2) * rowsShown) + 8) / 2)) + 4, 17);
                    } else if (this.game.rowsShown >= 3) {
                        this.drawColoredText(3540260, lines[i], 80, (((120 - offset) - 5) - ((((this.lineHeight + 2) * rowsShown) + 8) / 2)) + 4 + ((this.lineHeight + 2) * i), 0);
                    } else {
                        this.drawColoredText(3540260, lines[i], 160, (((120 - offset) - 5) - ((((this.lineHeight + 2) * rowsShown) + 8) / 2)) + 4 + ((this.lineHeight + 2) * i), 17);
                    }
                }
                if (this.game.fullDialog) {
                    // Full dialogs add a continue prompt on the row after the last line.
                    this.drawColoredText(3540260, "按0键继续", 160, (((120 - offset) - 5) - ((((this.lineHeight + 2) * rowsShown) + 8) / 2)) + 4 + ((this.lineHeight + 2) * lines.length), 17);
                    this.drawImageAt(this.game.jmImages[28], 138, ((120 - offset) - 5) - (((this.lineHeight + 2) * rowsShown) + 8) * this.state[45] * progress / 12 - 44, 0, 0, 0);
                }
            }
            this.game.updateDialog();
        }
    }

    @Override
    public final void keyPressed(int keyCode) {
        GameState gameState = this.game;
        if (gameState.inputEnabled) {
            // Map letter keys to the matching keypad key codes
            switch (keyCode) {
                // Targets are MIDP keypad codes: 48 to 57 for KEY_NUM0 to KEY_NUM9, 42 for
                // KEY_STAR and 35 for KEY_POUND. keyReleased uses the same table, and the two must
                // match so a release clears the code its press stored.
                case 98:
                    keyCode = 56;
                    break;
                case 102:
                    keyCode = 52;
                    break;
                case 103:
                    keyCode = 53;
                    break;
                case 104:
                    keyCode = 54;
                    break;
                case 106:
                    keyCode = 35;
                    break;
                case 109:
                    keyCode = 48;
                    break;
                case 110:
                    keyCode = 57;
                    break;
                case 114:
                    keyCode = 49;
                    break;
                case 116:
                    keyCode = 50;
                    break;
                case 117:
                    keyCode = 42;
                    break;
                case 118:
                    keyCode = 55;
                    break;
                case 121:
                    keyCode = 51;
                    break;
                default:
                    break;
            }
            // Only the first extra key latches. While keyLatched is true, a third key replaces
            // keyCode without touching prevKeyCode.
            if (gameState.screenState == 13 && !gameState.keyLatched && gameState.keyHeld && keyCode != gameState.keyCode && !gameState.pendingPrompt) {
                gameState.prevKeyCode = gameState.keyCode;
                gameState.keyLatched = true;
            }
            if (gameState.screenState != 13 || gameState.pendingPrompt) {
                gameState.prevKeyCode = 0;
                gameState.keyLatched = false;
            }
            gameState.keyCode = keyCode;
            gameState.keyHeld = true;
            gameState.keyChanged = true;
        }
    }

    @Override
    public final void keyReleased(int keyCode) {
        GameState gameState = this.game;
        if (gameState.inputEnabled) {
            // Map letter keys to the matching keypad key codes
            switch (keyCode) {
                case 98:
                    keyCode = 56;
                    break;
                case 102:
                    keyCode = 52;
                    break;
                case 103:
                    keyCode = 53;
                    break;
                case 104:
                    keyCode = 54;
                    break;
                case 106:
                    keyCode = 35;
                    break;
                case 109:
                    keyCode = 48;
                    break;
                case 110:
                    keyCode = 57;
                    break;
                case 114:
                    keyCode = 49;
                    break;
                case 116:
                    keyCode = 50;
                    break;
                case 117:
                    keyCode = 42;
                    break;
                case 118:
                    keyCode = 55;
                    break;
                case 121:
                    keyCode = 51;
                    break;
                default:
                    break;
            }
            gameState.keyChanged = false;
            gameState.flags[4] = 0;
            // Letting go of any key returns stage phase 10 to phase 6.
            if (gameState.stage.flags[0] == 10) {
                gameState.stage.flags[0] = 6;
            }
            if (keyCode == gameState.prevKeyCode) {
                gameState.keyLatched = false;
                gameState.prevKeyCode = 0;
            }
            if (keyCode == gameState.keyCode) {
                gameState.keyHeld = false;
                gameState.keyCode = 0;
            }
            // A release of 49, 50, 51 (KEY_NUM1 to KEY_NUM3) or -1 requests a skip, but only when
            // skipArmed is set and skipLocked is not.
            if (gameState.skipArmed && !gameState.skipLocked && (keyCode == 50 || keyCode == -1 || keyCode == 49 || keyCode == 51)) {
                gameState.skipRequested = true;
            }
        }
    }


   @Override
   public final void drawTip(int index) {
      this.graphics.setColor(12357718);
      this.game.scrollX -= 3;
      // Resets once the text start is more than its estimated width past the left edge. Example:
      // 20 characters at 16 px reset when scrollX drops below -640.
      if (this.game.scrollX < -320 - this.tips[index].length() * this.charWidth) {
         this.game.scrollX = 0;
      }

      this.graphics.drawString(this.tips[index], this.game.scrollX + 320, 216, 0);
   }

   @Override
   public final void drawGameScene() {
      if (this.game.backdropMode == 0) {
         this.clearScreen(0);

         for(int i = 0; i < this.game.spriteLayouts[this.state[32]].length; ++i) {
            // Each layout entry is {id, x, y, flip}. Ids up to 11 are whole bgImages. Larger ids
            // pick rectangle id - 12 of spriteRects[0] inside bgImages[12], drawn 240 px lower and
            // mirrored when flip is non-zero; for example, id 15 uses rectangle 3.
            this.spriteId = this.game.spriteLayouts[this.state[32]][i][0];
            if (this.spriteId <= 11) {
               this.drawImageAt(this.game.bgImages[this.spriteId], this.game.spriteLayouts[this.state[32]][i][1], this.game.spriteLayouts[this.state[32]][i][2], 0, 0, 0);
            } else {
               this.game.spriteX = this.game.spriteRects[0][this.spriteId - 12][0];
               this.game.spriteY = this.game.spriteRects[0][this.spriteId - 12][1];
               this.game.spriteW = this.game.spriteRects[0][this.spriteId - 12][2];
               this.game.spriteH = this.game.spriteRects[0][this.spriteId - 12][3];
               if (this.game.spriteLayouts[this.state[32]][i][3] == 0) {
                  this.drawImageRegion(this.game.bgImages[12], this.game.spriteX, this.game.spriteY, this.game.spriteW, this.game.spriteH, this.game.spriteLayouts[this.state[32]][i][1], this.game.spriteLayouts[this.state[32]][i][2] + 240, 0, 0, 0);
               } else {
                  this.drawImageRegion(this.game.bgImages[12], this.game.spriteX, this.game.spriteY, this.game.spriteW, this.game.spriteH, this.game.spriteLayouts[this.state[32]][i][1], this.game.spriteLayouts[this.state[32]][i][2] + 240, 2, 0, 0);
               }
            }
         }
      } else if (this.game.backdropMode == 1) {
         // Indices 0 to 6 draw bgImages[13] to bgImages[19] on black; higher indices draw
         // effectImages[0] on white. Example: state[32] 2 draws bgImages[15] with its top at -163
         // + 240 = 77.
         if (this.state[32] < 7) {
            this.clearScreen(0);
            this.drawImageAt(this.game.bgImages[this.state[32] + 13], 0, this.yOffsets[this.state[32]] + 240, 0, 0, 0);
         } else {
            this.clearScreen(16777215);
            this.drawImageAt(this.game.effectImages[0], 0, this.yOffsets[this.state[32]] + 240, 0, 0, 0);
         }
      } else {
         this.clearScreen(16777215);

         for(int i = 0; i < this.game.effectLayouts[this.game.levelIndices[this.state[32]]].length; ++i) {
            // levelIndices maps state[32] to a layout row, and layout ids are offset by 7 into
            // effectImages.
            this.drawImageAt(this.game.effectImages[this.game.effectLayouts[this.game.levelIndices[this.state[32]]][i][0] - 7], this.game.effectLayouts[this.game.levelIndices[this.state[32]]][i][1], this.game.effectLayouts[this.game.levelIndices[this.state[32]]][i][2] + 240, 0, 0, 0);
         }

         this.game.updateBackdrop();
         // This translate and the reverse one below must stay paired, because a Graphics origin
         // shift lasts for the rest of the paint pass.
         this.graphics.translate(40, -80);
         this.drawImageAt(this.game.effectImages[6], 26, 282, 0, 0, 0);
         this.drawImageFlipped(this.game.effectImages[6], 188, 282, 0, 2, 0, 0);
         this.drawImageAt(this.game.effectImages[5], 54, 276, 0, 0, 0);
         // The piece drawn here depends on state[1], indexing effectImages from 7.
         this.drawImageAt(this.game.effectImages[this.state[1] + 7], 81, 281, 0, 0, 0);
         this.graphics.translate(-40, 80);
      }

   }

   @Override
   public final String[] wrapText(String[] lines) {
      int i = 0;
      this.charsPerLine = 312 / this.charWidth;
      Vector<String> wrapped = new Vector<>();

      for(int line = 0; line < lines.length; ++line) {
         this.charCursor = 0;
         while (this.charCursor < lines[line].length()) {
            if (this.charCursor + this.charsPerLine <= lines[line].length()) {
               wrapped.addElement(lines[line].substring(this.charCursor, this.charCursor + this.charsPerLine));
            } else {
               wrapped.addElement(lines[line].substring(this.charCursor, lines[line].length()));
            }
            this.charCursor += this.charsPerLine;
         }
      }

      String[] result = new String[wrapped.size()];

      for(; i < result.length; ++i) {
         result[i] = wrapped.elementAt(i);
      }

      return result;
   }

   @Override
   public final void playStageMusic() {
      this.stopMusic();
      if (this.player == null) {
         if (this.game.stageMusic[this.game.level] != 5) {
            if (this.game.bossStage && this.game.level < 40) {
               this.playMidi("/5.mid");
            } else {
               StringBuilder path = new StringBuilder();
               this.playMidi(path.append("/").append(this.trackIds[this.game.stageMusic[this.game.level] - 1]).append(".mid").toString());
            }
         } else {
            this.playMidi("/0.mid");
         }
      }

   }

   @Override
   public final void scrollDown(String[] lines) {
      if (lines.length > this.visibleLines && this.listOffset + this.visibleLines < lines.length) {
         this.listOffset += this.visibleLines;
      }

   }

   @Override
   public final void playTitleMusic() {
      this.stopMusic();
      if (this.player == null) {
         this.playMidi("/0.mid");
      }

   }

   @Override
   public final void drawList(String[] lines) {
      this.graphics.setColor(5902871);
      // Example: 14 lines with listOffset 12 give 12 + 6 > 13, so listEnd is 13 and two rows show.
      if (this.listOffset + this.visibleLines > lines.length - 1) {
         this.listEnd = lines.length - 1;
      } else {
         this.listEnd = this.listOffset + this.visibleLines - 1;
      }

      int i;
      for(i = this.listOffset; i <= this.listEnd; ++i) {
         // On screen 6, two heading strings are centered; all other rows start at x 30.
         if (this.game.screenState == 6 && (lines[i].equals("应用说明") || lines[i].equals("操作说明"))) {
            this.graphics.drawString(lines[i], 160, (i - this.listOffset) * (this.lineHeight + 2) + 45, 17);
         } else {
            this.graphics.drawString(lines[i], 30, (i - this.listOffset) * (this.lineHeight + 2) + 45, 0);
         }
      }

      if (this.listEnd < lines.length - 1) {
         this.graphics.setColor(255, 0, 0);

         // The rows shrink by one pixel per side from y 197 downward, forming a down-pointing
         // triangle centered on x 160.
         for(i = 0; i < 6; ++i) {
            this.graphics.drawLine(i + 160 - 5, i + 197, 165 - i, i + 197);
         }
      }

      if (this.listOffset > 0) {
         this.graphics.setColor(255, 0, 0);

         // The same triangle drawn pointing up, widest at y 36.
         for(i = 5; i >= 0; --i) {
            this.graphics.drawLine(i + 160 - 5, 36 - i, 165 - i, 36 - i);
         }
      }

   }

   @Override
   public final void rewindText() {
      // Steps back one page. Before the start, it moves to the previous entry in flags[43],
      // which does not go below 0.
      this.charOffset -= this.charsPerLine * this.lineCount;
      if (this.charOffset < 0) {
         this.charOffset = 0;
         // Going back from the first page of an entry lands on page 0 of the previous entry, not
         // on its last page.
         --this.game.flags[43];
         if (this.game.flags[43] < 0) {
            this.game.flags[43] = 0;
         }
      }

   }

   /**
    * Closes and drops both the player and its volume control, so setVolume and run treat music as
    * absent until a new player is created.
    */
   public final void stopMusic() {
      if (this.player != null) {
         this.player.close();
         this.player = null;
         this.volumeControl = null;
      }

   }

   @Override
   public final void hideNotify() {
      this.game.inputEnabled = false;
      this.game.keyChanged = false;
      this.game.keyHeld = false;
      if (this.game.screenState == 13) {
         if (this.game.screenState != 777) {
            this.game.prevScreenId = this.game.screenState;
         }

         this.game.screenState = 777;
      } else {
         if (this.game.screenState != 777) {
            this.game.prevScreenId = this.game.screenState;
         }

         this.game.screenState = 777;
      }

   }

   @Override
   public final void showNotify() {
      this.game.inputEnabled = true;
      this.musicTicks = 0;
   }

   public final void requestStop() {
      this.stopRequested = true;
   }

   @Override
   public final void drawHud() {
      // Sets the y base for the page rows that drawTypedText draws.
      this.textOffset = 195;
      // Example: state[41] 3 gives x 80 and width 160; state[41] 6 gives the full 320.
      this.fillRect(15248741, 160 - this.state[41] * 320 / 12, 190, this.state[41] * 320 / 6, 50);
      if (this.state[41] > 2) {
         this.drawImageAt(this.game.jmImages[27], 176 - this.state[41] * 320 / 12, 186, 0, 0, 0);
         this.drawImageAt(this.game.jmImages[27], this.state[41] * 320 / 12 + 144, 186, 24, 0, 0);
      }

      this.drawImageAt(this.game.jmImages[26], 160 - this.state[41] * 320 / 12, 184, 0, 0, 0);
      this.drawImageFlipped(this.game.jmImages[26], this.state[41] * 320 / 12 + 144, 184, 0, 2, 0, 0);
      GameMenu menu = this.game.menu;
      // The slot icon is drawn when flags[44] is 0, or when flags[41] has reached 3.
      if (menu.game.flags[41] >= 3 && menu.game.flags[44] != 0 || menu.game.flags[44] == 0) {
         // layoutMode 0 reads skillSlots and any other value reads itemSlots, at slot
         // [flags[42]][flags[43]]. A value of -1 draws nothing, and 20 draws itemImages[12] at the
         // bottom left. Any other id draws that item image at the bottom right, anchor 40 (RIGHT |
         // BOTTOM).
         if (menu.game.layoutMode != 0) {
             if (menu.game.itemSlots != null) {
                 if (menu.game.itemSlots[menu.game.flags[42]] != null) {
                     if (menu.game.itemSlots[menu.game.flags[42]][menu.game.flags[43]] != -1) {
                         if (menu.game.itemSlots[menu.game.flags[42]][menu.game.flags[43]] != 20) {
                             menu.game.screen.drawImageAt(menu.game.itemImages[menu.game.itemSlots[menu.game.flags[42]][menu.game.flags[43]]], 320, 186, 40, 0, 0);
                             // Item 10 adds itemImages[13] at (243, 113) on level 63, or on level
                             // 64 while stage.flags[0] is 12 or less.
                             if (menu.game.level >= 63 && menu.game.itemSlots[menu.game.flags[42]][menu.game.flags[43]] == 10
                                     && (menu.game.level == 63 || menu.game.level == 64 && menu.game.stage.flags[0] <= 12)) {
                                 menu.game.screen.drawImageAt(menu.game.itemImages[13], 243, 113, 0, 0, 0);
                             }
                         } else {
                             menu.game.screen.drawImageAt(menu.game.itemImages[12], 0, 186, 36, 0, 0);
                         }
                     }
                 }
             }
         } else {
             if (menu.game.skillSlots != null) {
                 if (menu.game.skillSlots[menu.game.flags[42]] != null) {
                     if (menu.game.skillSlots[menu.game.flags[42]][menu.game.flags[43]] != -1) {
                         if (menu.game.skillSlots[menu.game.flags[42]][menu.game.flags[43]] != 20) {
                             menu.game.screen.drawImageAt(menu.game.itemImages[menu.game.skillSlots[menu.game.flags[42]][menu.game.flags[43]]], 320, 186, 40, 0, 0);
                         } else {
                             menu.game.screen.drawImageAt(menu.game.itemImages[12], 0, 186, 36, 0, 0);
                         }
                     }
                 }
             }
         }
      }

      // The text shows only when the panel is fully open. An out-of-range state[42] wraps to 0.
      if (this.state[41] == 6) {
         if (this.game.pageTexts != null) {
            if (this.state[42] >= this.game.pageTexts.length) {
               this.state[42] = 0;
            }
         }

         if (this.game.pageTexts != null) {
            if (this.game.pageTexts[this.state[42]] != null) {
               if (this.game.pageTexts[this.state[42]][this.state[43]] != null) {
                  // Draws two rows from x 9. This call also sets charsPerLine and lineCount (2
                  // rows), which fix the step size of advanceText.
                  this.drawTypedText(this.game.pageTexts[this.state[42]][this.state[43]], 9, 0, 2);
               }
            }
         }

         this.graphics.setColor(255, 0, 0);

         for(int i = 0; i < 4; ++i) {
            // A small red down marker drawn 40 px below the text base.
            this.graphics.drawLine(i + 160 - 3, this.textOffset + 40 + i, 163 - i, this.textOffset + 40 + i);
         }
      }

   }

   @Override
   public final void advanceText() {
      // Steps forward one page. Past the end of the text, it moves to the next entry. After the
      // last entry it stays there and sets flags[44] to 1.
      this.charOffset += this.charsPerLine * this.lineCount;
      // Example: 18 characters per row and 2 rows step 36 characters. A 50-character entry has
      // pages at 0 and 36, and the next step, to 72, moves on to the next entry.
      if (this.charOffset >= this.game.pageTexts[this.state[42]][this.state[43]].length()) {
         this.charOffset = 0;
         ++this.game.flags[43];
         if (this.game.flags[43] >= this.game.pageTexts[this.state[42]].length) {
            this.game.flags[43] = this.game.pageTexts[this.state[42]].length - 1;
            this.game.flags[44] = 1;
         }
      }

   }

   @Override
   public final int getVolume() {
      return this.volume;
   }

   @Override
   public final void setState(int[] state) {
      this.state = state;
   }

   @Override
   public final void quit() {
      this.midlet.destroy();
   }

   @Override
   public final void drawLevelTitle() {
      this.clearScreen(0);
      this.graphics.setColor(16777215);
      StringBuilder title = new StringBuilder();
      this.graphics.drawString(title.append("关卡").append(this.state[1] + 1).toString(), 160, 128, 33);
   }

   @Override
   public final void drawMusicPrompt() {
      this.clearScreen(0);
      this.graphics.setColor(16777215);
      this.graphics.drawString("是否打开音乐", 160, 120, 33);
      this.graphics.drawString("是", 5, 236, 36);
      this.graphics.drawString("否", 315, 236, 40);
   }

   @Override
   public final void drawPauseScreen() {
      this.clearScreen(0);
      this.graphics.setColor(16777215);
      this.graphics.drawString("暂停", 160, 120, 33);
      this.graphics.drawString("返回", 320, 238, 40);
   }

   @Override
   public final void scrollUp() {
      this.listOffset -= this.visibleLines;
      if (this.listOffset < 0) {
         this.listOffset = 0;
      }

   }

   @Override
   public final void translateOrigin(int dx, int dy) {
      this.graphics.translate(dx, dy);
   }

    @Override
    public final void run() {
        while (!this.stopRequested) {
            this.frameStart = System.currentTimeMillis();
            try {
                if (this.playing) {
                    // Volume 0 stops the player outright. On screens other than 3, 4, 5 and 13 the
                    // player is only muted, and playing is cleared so the next step can restore
                    // the sound.
                    if (this.volume == 0) {
                        this.playing = false;
                        if (this.player != null) {
                            this.player.stop();
                            this.musicTicks = 0;
                        }
                    } else if (this.game.screenState != 3 && this.game.screenState != 13 && this.game.screenState != 4 && this.game.screenState != 5 && this.volumeControl != null) {
                        this.volumeControl.setLevel(0);
                        this.playing = false;
                        this.musicTicks = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // On screens 3, 4, 5 and 13, music is created when absent: title music on screen
                // 4, stage music elsewhere. If a player exists but is not playing, it resumes at
                // the stored volume.
                if (this.game.screenState == 13 || this.game.screenState == 4 || this.game.screenState == 5 || this.game.screenState == 3) {
                    if (this.player == null) {
                        if (this.game.screenState == 4) {
                            this.playTitleMusic();
                        } else {
                            this.playStageMusic();
                        }
                    } else if (!this.playing && this.volume > 0) {
                        if (this.volumeControl != null) {
                            this.volumeControl.setLevel(this.volume);
                        }
                        this.player.start();
                        this.playing = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                this.game.updateState();
                this.repaint();
                // serviceRepaints waits for the pending paint to finish, so the next update does
                // not run while painting is in progress.
                this.serviceRepaints();
                this.frameEnd = System.currentTimeMillis();
                // Example: a 30 ms pass sleeps 50 ms, and a pass longer than 80 ms does not sleep
                // at all.
                if (this.frameEnd - this.frameStart < 80L) {
                    Thread.sleep(80L - (this.frameEnd - this.frameStart));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }
}
