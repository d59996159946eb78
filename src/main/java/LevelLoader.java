/*
 * Loads a level in steps and keeps the camera on the player each frame. loadLevel is called
 * repeatedly while game.screenState is 2, and each call raises the step counter game.flags[0] by
 * one. Step 1 resets the world and reads the map. Steps 2 to 12 fill the shared tables and image
 * arrays on game. Step 15 enters special stages and sets the counter back to 0. Many per-role
 * slots hold a reference to another slot's data instead of loading their own, so the source slot
 * has to be filled first. updateCamera follows the player horizontally and vertically, then
 * applies any screen shake.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Builds a level over several calls driven by game.flags[0]. Step 1 clears the old level and
 * parses the map, and every later step loads one group of resources.
 */
public final class LevelLoader {
    /**
     * Shared game state. Every method reads and writes the level through it; the loader keeps only
     * the three object tables, the front tile heights and some scratch values in its own fields.
     */
    GameState game;

    public LevelLoader(GameState game) {
        this.game = game;
    }


    /**
     * On any failure it prints the name and returns null instead of throwing. Callers that test
     * for null before loading will therefore try again the next time their step runs.
     */
    public static Image loadRes(String resName) {
        Image picture = null;
        try {
            picture = Image.createImage(resName + ".res");
        } catch (Exception e) {
            System.out.println(resName + "  装载错误！");
        }
        return picture;
    }

    /**
     * Multiplies left to right, so the value grows with the square of game.level, and divides only
     * after the product. Example: level 10, factor 3, divisor 100, offset 5 gives 10*3*10 = 300,
     * then 300/100 = 3, then 3 + 5 = 8. With divisor 1 the result is level*level*factor + offset.
     */
    private int scaleOffset(int divisor, int offset, int factor) {
        return game.level * factor * game.level / divisor + offset;
    }

    /**
     * Fills the array from index 0 with the images packed in "<setName>.bin". Slots after the last
     * chunk stay null. If there are more chunks than slots, readImageChunks catches the index
     * error, and the slots loaded before it keep their images.
     */
    public final void loadImageSet(Image[] imageArray, String setName) {
        readImageChunks(imageArray, setName + ".bin");
    }

    // Reads one length-prefixed image stored at the given offset of a .bin archive.
    private Image loadBinAt(String resName, long offset) {
        Image picture = null;
        try {
            InputStream inputstream = getClass().getResourceAsStream(resName + ".bin");
            // The offset must land exactly on a 4-byte length prefix; the image bytes follow that
            // prefix directly.
            inputstream.skip(offset);
            // Reads a big-endian 32-bit length, the same layout DataInputStream.readInt uses.
            int length = ((inputstream.read() & 0xff) << 24) | ((inputstream.read() & 0xff) << 16) | ((inputstream.read() & 0xff) << 8) | (inputstream.read() & 0xff);
            byte[] buffer = new byte[length];
            inputstream.read(buffer, 0, buffer.length);
            inputstream.close();
            picture = Image.createImage(buffer, 0, buffer.length);
            // Once decoded, the raw byte buffer is garbage. The collection request and the yield
            // come right after each image, before the next large allocation.
            System.gc();
            Thread.yield();
        } catch (Exception e) {
            e.printStackTrace();
            // Failure gives null. Callers store it as is, so a later use of that slot sees null.
            picture = null;
        }
        return picture;
    }

    // Reads consecutive length-prefixed images until a non-positive length is met.
    private void readImageChunks(Image[] images, String filePath) {
        try {
            InputStream inputstream = getClass().getResourceAsStream(filePath);
            // chunkLength and chunkIndex are fields, not locals, so both must be zero when a call
            // starts. Both the normal path and the catch path reset them to keep that true.
            chunkLength = (inputstream.read() & 0xff) << 24;
            chunkLength |= (inputstream.read() & 0xff) << 16;
            chunkLength |= (inputstream.read() & 0xff) << 8;
            chunkLength |= inputstream.read() & 0xff;
            // Each length is built in two parts: the body reads the three high bytes of the next
            // length, and the loop's update reads the low byte. The loop ends on zero or a
            // negative length. At end of stream read() returns -1, each masked byte becomes 0xff,
            // and the combined value is -1, which stops the loop.
            for (; chunkLength > 0; chunkLength |= inputstream.read() & 0xff) {
                byte[] buffer = new byte[chunkLength];

                inputstream.read(buffer, 0, buffer.length);
                // chunkIndex is the next free slot, so chunks fill the array in the order they
                // appear in the file.
                images[chunkIndex] = Image.createImage(buffer, 0, buffer.length);
                chunkIndex++;
                chunkLength = (inputstream.read() & 0xff) << 24;
                chunkLength |= (inputstream.read() & 0xff) << 16;
                chunkLength |= (inputstream.read() & 0xff) << 8;
            }

            inputstream.close();
            // Sets the slot counter back to 0 so the next image set starts at index 0.
            chunkIndex = 0;
            chunkLength = 0;
            System.gc();
        } catch (Exception e) {
            chunkIndex = 0;
            chunkLength = 0;
            e.printStackTrace();
        }
    }

    byte[][] zoneRanges = {
            new byte[0], {11, 15}, {9, 12}, {11, 11}, {6, 11}, {100, 100}
    };
    /**
     * Holds 1-based level numbers. loadLevel marks a level as a boss stage when level + 1 is in
     * this list.
     */
    private byte bossLevels[] = {
            2, 6, 11, 16, 21, 25, 31, 36, 39, 40
    };
    /**
     * Indexed by game.level - 61 in step 10 when level + 1 is 62 or more. The five rows cover
     * level numbers 62 to 66, and each value is a head image number loaded from "/head/<n>".
     */
    private byte headIdGroups[][] = {
            {9, 10}, {10, 11}, {9, 10, 13}, {10, 11, 13}, {7, 9}
    };

    /**
     * Byte offsets into /renwu.bin, indexed by role slot and passed to loadBinAt in step 6. Every
     * -1 entry from index 3 up belongs to a slot that step 6 fills by sharing another slot's
     * image, so those entries are never used as offsets. The 38 entries limit role slots to below
     * 38 there.
     */
    private int binOffsets[] = {
            -1, -1, 0, -1, -1, -1, 9050, 15764, -1, 23965,
            -1, 29422, -1, -1, -1, 42770, 53477, 56228, 58267, 67275,
            80437, -1, -1, -1, 95732, -1, 111192, -1, -1, -1,
            136417, 137524, 138513, 140237, 142381, 143373, 144197, 145667
    };

    /**
     * 1-based type taken from game.levelTypes. It selects the "/b<n>" and "/f<n>" tile sets, uses
     * index levelType - 1 into the tile count arrays, and picks weather, scenery and tile index
     * offsets.
     */
    int levelType;
    int extentY;
    int extentX;
    int tileSize;
    private int offsetY;
    /**
     * Camera top for the bottom of the map (map height in pixels minus 240), set in step 1.
     * updateCamera's catch-up never moves the camera lower than this.
     */
    private int maxScrollY;
    /**
     * Scratch slot index shared by the role loops in steps 2, 3, 6 and 10. It holds the value from
     * the last loop that ran.
     */
    private int layerId;
    /**
     * Horizontal anchor recalculated on every updateCamera call, 4 px inside the edge of the
     * player that it faces.
     */
    private int targetX;
    private int margin;
    /**
     * Snapshot of cameraX taken at the start of updateCamera, before this frame's movement.
     */
    int scrollX;
    int cursor;
    /**
     * Index of the map node whose first value equals level + 1. It is written only for ordinary,
     * non-boss levels below 50.
     */
    int matchIndex;
    int stageIndex;
    int pendingIndex;
    int pendingCount;
    int scratch;
    private int chunkIndex;
    private int chunkLength;
    private InputStream mapStream;
    private int tileOffset;
    /**
     * Heights of the front tile images, filled in step 5 from tileImages[0].
     */
    short heights[];
    /**
     * Rows read from map layers 0 to 2, each {type index, first coordinate, second coordinate,
     * flag}. Layers 1 and 2 store the type with a per-levelType offset added.
     */
    short objTable0[][];
    short objTable1[][];
    short objTable2[][];

    // Loads the resources belonging to the current loading step (game.flags[0]).
    private void loadStageResources() throws IOException {
        int j = 0;
        if (game.flags[0] == 2) {
            // Slot 0 is loaded once and kept, because releaseLevel clears role slots only from
            // index 2 up.
            if (game.roleAnims[0] == null) {
                InputStream stream = getClass().getResourceAsStream("/rw0.txt");
                game.roleAnims[0] = new TableReader(stream).readShortArray3();
            }
            if (game.levelRoles[game.level].length > 0) {
                for (; j < game.levelRoles[game.level].length; j++) {
                    // Role ids in levelRoles are shifted by 2 to get slots, so role 0 uses slot 2.
                    layerId = game.levelRoles[game.level][j] + 2;
                    // A shared slot copies whatever its source slot holds at this moment.
                    // releaseLevel has cleared slots 2 and above, so the source is null unless it
                    // was loaded earlier in this same role list.
                    if (layerId == 5) {
                        game.roleAnims[5] = game.roleAnims[4];
                        continue;
                    }
                    if (layerId == 8) {
                        game.roleAnims[8] = game.roleAnims[7];
                        continue;
                    }
                    if (layerId == 10) {
                        game.roleAnims[10] = game.roleAnims[9];
                        continue;
                    }
                    if (layerId >= 12 && layerId <= 14) {
                        game.roleAnims[layerId] = game.roleAnims[11];
                        continue;
                    }
                    if (layerId >= 21 && layerId <= 23) {
                        game.roleAnims[layerId] = game.roleAnims[20];
                        continue;
                    }
                    if (layerId == 25 || layerId == 28) {
                        game.roleAnims[layerId] = game.roleAnims[24];
                        continue;
                    }
                    if (layerId == 27 || layerId == 29) {
                        game.roleAnims[layerId] = game.roleAnims[26];
                        continue;
                    }
                    // Any slot not shared gets its own "/rw<slot>.txt" table, read as a
                    // three-level short array.
                    InputStream stream = getClass().getResourceAsStream("/rw" + layerId + ".txt");
                    game.roleAnims[layerId] = new TableReader(stream).readShortArray3();
                }

            }
            // These tables load only when null. releaseLevel never clears them, so they are read
            // once and kept for later levels.
            if (game.suiAnim == null) {
                InputStream stream = getClass().getResourceAsStream("/sui.txt");
                game.suiAnim = new TableReader(stream).readShortArray3();
            }
            if (game.bombAnim == null) {
                InputStream stream = getClass().getResourceAsStream("/bom.txt");
                game.bombAnim = new TableReader(stream).readShortArray4();
                InputStream attackStream = getClass().getResourceAsStream("/bomAttack.txt");
                game.bombAttackAnim = new TableReader(attackStream).readShortArray3();
            }
        } else if (game.flags[0] == 3) {
            // Click boxes for each role slot follow the same sharing pattern as step 2. Slots 3, 4
            // and 5 all take the table that set 2 reads from "/rwclick2.txt".
            if (game.levelRoles[game.level].length > 0) {
                for (int k = 0; k < game.levelRoles[game.level].length; k++) {
                    layerId = game.levelRoles[game.level][k] + 2;
                    if (layerId == 3 || layerId == 4) {
                        if (game.roleClickBoxes[2] == null) {
                            InputStream stream = getClass().getResourceAsStream("/rwclick2.txt");
                            game.roleClickBoxes[2] = new TableReader(stream).readShortArray2();
                        }
                        game.roleClickBoxes[3] = game.roleClickBoxes[2];
                        game.roleClickBoxes[4] = game.roleClickBoxes[2];
                    } else if (layerId == 5) {
                        game.roleClickBoxes[5] = game.roleClickBoxes[2];
                    } else if (layerId == 8) {
                        game.roleClickBoxes[8] = game.roleClickBoxes[7];
                    } else if (layerId == 10) {
                        game.roleClickBoxes[10] = game.roleClickBoxes[9];
                    } else if (layerId >= 12 && layerId <= 14) {
                        game.roleClickBoxes[layerId] = game.roleClickBoxes[11];
                    } else if (layerId >= 21 && layerId <= 23) {
                        game.roleClickBoxes[layerId] = game.roleClickBoxes[20];
                    } else if (layerId == 25 || layerId == 28) {
                        game.roleClickBoxes[layerId] = game.roleClickBoxes[24];
                    } else if (layerId == 27 || layerId == 29) {
                        game.roleClickBoxes[layerId] = game.roleClickBoxes[26];
                    } else {
                        InputStream stream = getClass().getResourceAsStream("/rwclick" + layerId + ".txt");
                        game.roleClickBoxes[layerId] = new TableReader(stream).readShortArray2();
                    }
                    // Slots 30 and above get only click boxes. Attack and hurt boxes load only for
                    // slots below 30, using the same sharing rules.
                    if (layerId >= 30) {
                        continue;
                    }
                    if (layerId == 5) {
                        game.attackBoxes[5] = game.attackBoxes[4];
                        game.hurtBoxes[5] = game.hurtBoxes[4];
                        continue;
                    }
                    if (layerId == 8) {
                        game.attackBoxes[8] = game.attackBoxes[7];
                        game.hurtBoxes[8] = game.hurtBoxes[7];
                        continue;
                    }
                    if (layerId == 10) {
                        game.attackBoxes[10] = game.attackBoxes[9];
                        game.hurtBoxes[10] = game.hurtBoxes[9];
                        continue;
                    }
                    if (layerId >= 12 && layerId <= 14) {
                        game.attackBoxes[layerId] = game.attackBoxes[11];
                        game.hurtBoxes[layerId] = game.hurtBoxes[11];
                        continue;
                    }
                    if (layerId >= 21 && layerId <= 23) {
                        game.attackBoxes[layerId] = game.attackBoxes[20];
                        game.hurtBoxes[layerId] = game.hurtBoxes[20];
                        continue;
                    }
                    if (layerId == 25 || layerId == 28) {
                        game.attackBoxes[layerId] = game.attackBoxes[24];
                        game.hurtBoxes[layerId] = game.hurtBoxes[24];
                        continue;
                    }
                    if (layerId == 27 || layerId == 29) {
                        game.attackBoxes[layerId] = game.attackBoxes[26];
                        game.hurtBoxes[layerId] = game.hurtBoxes[26];
                        continue;
                    }
                    InputStream attackStream = getClass().getResourceAsStream("/attack" + layerId + ".txt");
                    game.attackBoxes[layerId] = new TableReader(attackStream).readShortArray2();
                    InputStream hurtStream = getClass().getResourceAsStream("/isattack" + layerId + ".txt");
                    game.hurtBoxes[layerId] = new TableReader(hurtStream).readShortArray2();
                }

            }
            if (game.roleImages[0] == null) {
                // Slot 0's sprite sheet comes from a fixed offset in /renwu.bin rather than from
                // binOffsets. It loads once and is kept across levels.
                game.roleImages[0] = loadBinAt("/renwu", 147100L);
            }
            if (game.effectImage == null) {
                game.effectImage = loadRes("/tx");
            }
        } else if (game.flags[0] == 4) {
            // tileImages holds three rows. Row 1 holds back tiles and row 0 front tiles;
            // releaseLevel clears both, so this block runs on every level.
            if (game.tileImages == null) {
                game.tileImages = new Image[3][];
            }
            if (game.tileImages[0] == null) {
                // Levels 42 and 66 get one extra back-tile slot at the end for "/addImg".
                if (game.level + 1 == 42 || game.level + 1 == 66) {
                    game.tileImages[1] = new Image[game.backTileCounts[levelType - 1] + 1];
                } else {
                    game.tileImages[1] = new Image[game.backTileCounts[levelType - 1]];
                }
                loadImageSet(game.tileImages[1], "/b" + levelType);
                // Levels 44 and 46 have no extra slot, so the last tile read from the set is
                // replaced by "/addImg". The slot is set to null first so the old tile is no
                // longer referenced while the new one decodes.
                if (game.level + 1 == 44 || game.level + 1 == 46) {
                    game.tileImages[1][game.tileImages[1].length - 1] = null;
                    game.tileImages[1][game.tileImages[1].length - 1] = loadRes("/addImg");
                } else if (game.level + 1 == 42 || game.level + 1 == 66) {
                    game.tileImages[1][game.tileImages[1].length - 1] = loadRes("/addImg");
                }
                game.tileImages[0] = new Image[game.frontTileCounts[levelType - 1]];
                loadImageSet(game.tileImages[0], "/f" + levelType);
                // Only levelType 4 loads the bird animation table and its 8 frames.
                if (levelType == 4) {
                    InputStream stream = getClass().getResourceAsStream("/bird.txt");
                    game.birdAnim = new TableReader(stream).readShortArray2();
                    game.birdImages = new Image[8];
                    loadImageSet(game.birdImages, "/bird");
                }
            }
        } else if (game.flags[0] == 5) {
            // Size caches built from the arrays step 4 filled, so this step must run after step 4.
            // A null tile left by a failed load makes getWidth or getHeight throw here.
            game.backTileWidths = null;
            game.backTileHeights = null;
            heights = null;
            game.backTileWidths = new short[game.tileImages[1].length];
            game.backTileHeights = new short[game.tileImages[1].length];
            heights = new short[game.tileImages[0].length];
            for (int i = 0; i < game.backTileWidths.length; i++) {
                game.backTileWidths[i] = (short) game.tileImages[1][i].getWidth();
                game.backTileHeights[i] = (short) game.tileImages[1][i].getHeight();
            }

            for (int i = 0; i < heights.length; i++) {
                heights[i] = (short) game.tileImages[0][i].getHeight();
            }

        } else if (game.flags[0] == 6) {
            // Loads role sprite sheets from /renwu.bin at binOffsets[slot]. Slots 3 and 4 share
            // slot 2's sheet, which is loaded if it is still missing. The other shared slots copy
            // their source slot's image as in the earlier steps.
            if (game.levelRoles[game.level].length > 0) {
                for (int i = 0; i < game.levelRoles[game.level].length; i++) {
                    layerId = game.levelRoles[game.level][i] + 2;
                    if (layerId == 3 || layerId == 4) {
                        if (game.roleImages[2] == null) {
                            game.roleImages[2] = loadBinAt("/renwu", binOffsets[2]);
                        }
                        game.roleImages[3] = game.roleImages[2];
                        game.roleImages[4] = game.roleImages[2];
                    } else if (layerId == 5) {
                        game.roleImages[5] = game.roleImages[4];
                    } else if (layerId == 8) {
                        game.roleImages[8] = game.roleImages[7];
                    } else if (layerId == 10) {
                        game.roleImages[10] = game.roleImages[9];
                    } else if (layerId >= 12 && layerId <= 14) {
                        game.roleImages[layerId] = game.roleImages[11];
                    } else if (layerId >= 21 && layerId <= 23) {
                        game.roleImages[layerId] = game.roleImages[20];
                    } else if (layerId == 25 || layerId == 28) {
                        game.roleImages[layerId] = game.roleImages[24];
                    } else if (layerId == 27 || layerId == 29) {
                        game.roleImages[layerId] = game.roleImages[26];
                    } else {
                        game.roleImages[layerId] = loadBinAt("/renwu", binOffsets[layerId]);
                    }
                }

            }
        } else if (game.flags[0] == 7) {
            // The interface image sets in steps 7 and 8 load only when null. releaseLevel leaves
            // them alone, so they load once and are kept for later levels.
            if (game.miscImages == null) {
                game.miscImages = new Image[12];
                loadImageSet(game.miscImages, "/qt");
            }
            if (game.numberImages == null) {
                game.numberImages = new Image[23];
                loadImageSet(game.numberImages, "/num");
            }
            if (game.smallNumberImages == null) {
                game.smallNumberImages = new Image[8];
                loadImageSet(game.smallNumberImages, "/tiNum");
            }
        } else if (game.flags[0] == 8) {
            if (game.itemImages == null) {
                game.itemImages = new Image[31];
                loadImageSet(game.itemImages, "/daoju");
            }
            if (game.npcImages == null) {
                game.npcImages = new Image[8];
                loadImageSet(game.npcImages, "/npc");
            }
        } else if (game.flags[0] == 9) {
            // addImages is kept between levels. sceneryImages is cleared by releaseLevel and
            // rebuilt only for levelType 2 (four frames) and 3 (one image), so other types leave
            // it null.
            if (game.addImages == null) {
                game.addImages = new Image[5];
                loadImageSet(game.addImages, "/addImg");
            }
            if (levelType == 2) {
                game.sceneryImages = new Image[4];
                loadImageSet(game.sceneryImages, "/flower");
            } else if (levelType == 3) {
                game.sceneryImages = new Image[1];
                game.sceneryImages[0] = loadRes("/light/0");
            }
        } else if (game.flags[0] == 10) {
            if (game.headImages == null) {
                // releaseLevel clears headImages, so this runs on every level. Head 12 always
                // loads; the branches below add only the heads the level needs.
                game.headImages = new Image[14];
                game.headImages[12] = loadRes("/head/12");
                // Challenge levels (level numbers 41 to 47, set in step 1) load one head per role,
                // at slot minus 30: slot 31 loads head 1. Slot 33 is skipped.
                if (game.specialMode == 1) {
                    for (int k = 0; k < game.levelRoles[game.level].length; k++) {
                        layerId = game.levelRoles[game.level][k] + 2;
                        if (layerId != 33) {
                            game.headImages[layerId - 30] = loadRes("/head/" + (layerId - 30));
                        }
                    }

                } else if (game.bossStage && game.level + 1 < 50) {
                    // Boss levels below 50 choose the head from the first role id: 18 gives head
                    // 9, 22 gives head 11, 24 gives head 10.
                    if (game.levelRoles[game.level][0] == 18) {
                        game.headImages[9] = loadRes("/head/9");
                    } else if (game.levelRoles[game.level][0] == 22) {
                        game.headImages[11] = loadRes("/head/11");
                    } else if (game.levelRoles[game.level][0] == 24) {
                        game.headImages[10] = loadRes("/head/10");
                    }
                } else if (game.level + 1 >= 62) {
                    // Example: level number 63 means game.level 62, so row 1 {10, 11} loads heads
                    // 10 and 11.
                    for (int i = 0; i < headIdGroups[game.level - 61].length; i++) {
                        game.headImages[headIdGroups[game.level - 61][i]] = loadRes("/head/" + headIdGroups[game.level - 61][i]);
                    }

                }
            }
            GameMenu menu = game.menu;
            // The status screen layout is read once and kept on the menu.
            if (menu.listScreen == null) {
                menu.listScreen = menu.resources.loadScreen("/ui/status.uid");
            }
        } else if (game.flags[0] == 11) {
            if (game.baoImage == null) {
                game.baoImage = loadRes("/bao");
            }
            if (game.teacherImage == null) {
                game.teacherImage = loadRes("/teacher");
            }
            // Level numbers 21, 31, 39, 40 and 65 use the second glow image; all others use the
            // first.
            if (game.level + 1 == 39 || game.level + 1 == 40 || game.level + 1 == 65 || game.level + 1 == 31 || game.level + 1 == 21) {
                if (game.glowImage2 == null) {
                    game.glowImage2 = loadRes("/eGuang2");
                }
            } else if (game.glowImage == null) {
                game.glowImage = loadRes("/eGuang");
            }
            game.screen.resetListOffset();
        } else if (game.flags[0] == 12) {
            if (game.bombImages == null) {
                game.bombImages = new Image[6];
                loadImageSet(game.bombImages, "/bom");
                game.smokeImages = new Image[3];
                loadImageSet(game.smokeImages, "/yan");
            }
        } else if (game.flags[0] == 15) {
            // Setting screenState to 13 stops loadLevel from raising the counter after this call,
            // so the 0 written below stays and the loading sequence ends.
            game.screenState = 13;
            // Stage numbers: level 65 gives 0, 62 gives 14, 66 gives 33. Levels 63, 64 and above
            // 66 give game.level - 46, so level 63 gives 16. Levels 50 to 61 give game.level - 48,
            // so level 50 gives 1. Levels below 50 enter no stage.
            if (game.level + 1 == 65) {
                game.stage.enterStage(0);
            } else if (game.level + 1 == 62) {
                game.stage.enterStage(14);
            } else if (game.level + 1 == 66) {
                game.stage.enterStage(33);
            } else if (game.level + 1 >= 63) {
                game.stage.enterStage(game.level - 46);
            } else if (game.level + 1 >= 50) {
                game.stage.enterStage(game.level - 48);
            }
            game.flags[0] = 0;
        }
    }

    /**
     * Called once per frame, it adds the next offset to cameraY and moves the index in flags[47]
     * forward. After the last offset the index goes back to 0 and shaking stops. Each offset adds
     * to the position left by the previous frame, so the offsets act as steps, not absolute
     * positions.
     */
    public final void advanceShake() {
        if (game.shaking) {
            game.cameraY += game.shakeOffsets[game.flags[47]];
            game.flags[47]++;
            if (game.flags[47] >= game.shakeOffsets.length) {
                game.flags[47] = 0;
                game.shaking = false;
            }
        }
    }

    /**
     * Moves cameraX toward the player by a fixed step each frame, then sets cameraY from the
     * player's vertical position. player.y is compared with cameraX, so it serves as the
     * horizontal coordinate here, and player.width serves as the vertical one.
     */
    public final void updateCamera() {
        scrollX = game.cameraX;
        // Facing flag 1 anchors on the player's left side plus 4. Otherwise the anchor is the
        // right side, player.y + playerWidth, minus 4.
        if (game.player.flags == 1) {
            targetX = game.player.y + 4;
        } else {
            targetX = (game.player.y + game.playerWidth) - 4;
        }
        if (!game.cameraLocked) {
            // Facing flag 1 aims the camera at targetX - 80, which puts the anchor 80 px from the
            // left of the 320 px view. Otherwise it aims at targetX - 240, which is 80 px from the
            // right. Each frame the camera moves 12, 10 or 9 px depending on player.extentY and
            // snaps to the goal if it passes it. Example: cameraX 100, targetX 300, flag 1 gives
            // goal 220 and a next cameraX of 109.
            if (game.player.flags == 1) {
                if (game.cameraX < targetX - 80) {
                    if (game.player.extentY == 9) {
                        game.cameraX += 12;
                    } else if (game.player.extentY == 20) {
                        game.cameraX += 10;
                    } else {
                        game.cameraX += 9;
                    }
                    if (game.cameraX >= targetX - 80) {
                        game.cameraX = targetX - 80;
                    }
                } else if (game.cameraX > targetX - 80) {
                    if (game.player.extentY == 9) {
                        game.cameraX -= 12;
                    } else if (game.player.extentY == 20) {
                        game.cameraX -= 10;
                    } else {
                        game.cameraX -= 9;
                    }
                    if (game.cameraX <= targetX - 80) {
                        game.cameraX = targetX - 80;
                    }
                }
            } else if (game.cameraX > targetX - 240) {
                if (game.player.extentY == 9) {
                    game.cameraX -= 12;
                } else if (game.player.extentY == 20) {
                    game.cameraX -= 10;
                } else {
                    game.cameraX -= 9;
                }
                if (game.cameraX <= targetX - 240) {
                    game.cameraX = targetX - 240;
                }
            } else if (game.cameraX < targetX - 240) {
                if (game.player.extentY == 9) {
                    game.cameraX += 12;
                } else if (game.player.extentY == 20) {
                    game.cameraX += 10;
                } else {
                    game.cameraX += 9;
                }
                if (game.cameraX >= targetX - 240) {
                    game.cameraX = targetX - 240;
                }
            }
            // Keeps the camera between 0 and mapWidth - 320, and pins it to an edge when the
            // anchor is within 80 px of the map edge it faces.
            if (game.cameraX < 0) {
                game.cameraX = 0;
            } else if (game.cameraX > game.mapWidth - 320) {
                game.cameraX = game.mapWidth - 320;
            } else if (game.player.flags == 1 && targetX < 80) {
                game.cameraX = 0;
            } else if (game.player.flags == 0 && targetX > game.mapWidth - 80) {
                game.cameraX = game.mapWidth - 320;
            }
            // Needed for maps narrower than 320 px. Example: mapWidth 300 and cameraX 10 pass the
            // first test, are set to -20, and this check brings them back to 0.
            if (game.cameraX < 0) {
                game.cameraX = 0;
            }
        }
        // Copied even when the camera is locked, so viewX always matches cameraX after this call.
        game.viewX = game.cameraX;
        if (!game.cameraLocked) {
            margin = 8;
            offsetY = 0;
            // The player is kept 128 px below cameraY. Above that line the camera follows at once.
            // Below it, catch-up is requested, but with autoScroll only while scrollDistance -
            // game.flags[2] * 5 is negative. Example: cameraY 400, player y 500 gives cameraY 372.
            if (game.player.width < (game.cameraY + 120) + margin && !game.cameraCatchUp) {
                game.cameraY = game.player.width - 120 - margin;
            } else if (game.player.width > (game.cameraY + 120) + margin && maxScrollY != game.cameraY && ((game.autoScroll && (game.scrollDistance - game.flags[2] * 5) < 0) || !game.autoScroll)) {
                game.cameraCatchUp = true;
            }
            if (game.autoScroll && (game.scrollDistance - game.flags[2] * 5) >= 0 && game.cameraCatchUp) {
                game.cameraCatchUp = false;
            }
            if (game.cameraCatchUp) {
                game.cameraY = game.player.width - 120 - margin;
                if (!game.autoScroll) {
                    game.cameraCatchUp = false;
                }
                if (game.cameraY > maxScrollY) {
                    game.cameraY = maxScrollY;
                    game.cameraCatchUp = false;
                }
            }
            // Keeps the player at least 45 px below the camera top. Example: player 500 and
            // cameraY 460 give cameraY 455.
            if (game.player.width - 45 < game.cameraY) {
                game.cameraY = game.player.width - 45;
            }
            if (game.cameraY < 0) {
                game.cameraY = 0;
            }
            // Runs after the clamps, so the shake offset itself is never clamped.
            advanceShake();
        }
    }

    /**
     * The step counter decides the work: step 1 resets and parses the map, and any other value
     * loads that step's resources.
     */
    public final void loadLevel() throws IOException {
        if (game.flags[0] == 1) {
            releaseLevel();
            // releaseLevel has just set bossStage to false, so only a match in the list sets it.
            // Setting i to 100 ends the loop after the first match.
            for (int i = 0; i < bossLevels.length; i++) {
                if (game.level + 1 == bossLevels[i]) {
                    game.bossStage = true;
                    i = 100;
                }
            }

            game.stageTimer = 0;
            levelType = game.levelTypes[game.level];
            try {
                // Grid cells of types 8 and 6 are listed by index in arrays of 20 and 10. Any more
                // cells of those types throws an index error, and the catch below stops parsing at
                // that point.
                game.type8CellCount = 0;
                game.type6CellCount = 0;
                game.type8Cells = null;
                game.type8Cells = new short[20];
                game.type6Cells = null;
                game.type6Cells = new short[10];
                // Reused for each record: [0] first coordinate, [1] second coordinate, [2] type
                // byte, [3] optional flag, [4] link value.
                short tmp[] = new short[5];
                // Maps are stored by 1-based level number, so game.level 0 reads "/map1.map".
                mapStream = getClass().getResourceAsStream("/map" + (game.level + 1) + ".map");
                DataInputStream in = new DataInputStream(mapStream);
                // The header gives width and height in pixels, converted to columns and rows, then
                // a layer count. The 4-byte value after it is read and discarded.
                game.mapCols = in.readShort() / game.tileSize;
                game.mapRows = in.readShort() / game.tileSize;
                byte layerCount = (byte) in.readShort();
                in.readInt();
                // Every cell starts at -1; only layer 3 records write tile values into it.
                game.tileMap = new short[game.mapCols][game.mapRows];
                for (int j = 0; j < game.mapCols; j++) {
                    for (int k = 0; k < game.mapRows; k++) {
                        game.tileMap[j][k] = -1;
                    }

                }

                for (int layer = 0; layer < layerCount; layer++) {
                    short count = in.readShort();
                    // An empty layer leaves its array null, as releaseLevel left it. Two layers
                    // differ: layer 4 still gets a zero-length grid cell array, and an empty layer
                    // 6 gets 16 null object slots.
                    if (count == 0 && layer != 4) {
                        if (layer == 6) {
                            game.mapObjects = new int[16][];
                        }
                        continue;
                    }
                    if (layer == 0) {
                        objTable0 = new short[count][4];
                    } else if (layer == 1) {
                        objTable1 = new short[count][4];
                    } else if (layer == 2) {
                        objTable2 = new short[count][4];
                    } else if (layer == 4) {
                        game.gridCells = new GridCell[count];
                    } else if (layer == 5) {
                        game.enemies = new Player2[count];
                    } else if (layer == 6) {
                        // The 16 slots after the map records are left null here.
                        game.mapObjects = new int[16 + count][];
                    } else if (layer == 7) {
                        game.npcs = new Player2[count];
                    }
                    for (int idx = 0; idx < count; idx++) {
                        // Negative leading values carry the optional flag (>= -7) and link fields.
                        int value = in.readShort();
                        tmp[3] = 0;
                        tmp[4] = 0;
                        if (value < 0) {
                            // A value from -7 to -1 is a flag (value + 7, so -7 means flag 0), and
                            // the next short may still be a negative link. Below -7 the value is a
                            // link with no flag. Example: -5 gives flag 2. If the next short is
                            // 120, then the first coordinate is 120 and the link is 0.
                            if (value >= -7) {
                                value += 7;
                                tmp[3] = (short) value;
                                value = in.readShort();
                                if (value < 0) {
                                    tmp[4] = (short) Math.abs(value);
                                    tmp[0] = in.readShort();
                                } else {
                                    tmp[0] = (short) value;
                                }
                            } else {
                                tmp[4] = (short) Math.abs(value);
                                tmp[0] = in.readShort();
                            }
                        } else {
                            tmp[0] = (short) value;
                        }
                        tmp[1] = in.readShort();
                        // The type is read as a signed byte and widened to short.
                        tmp[2] = in.readByte();
                        if (layer <= 2) {
                            if (layer == 0) {
                                objTable0[idx][0] = tmp[2];
                                objTable0[idx][1] = tmp[0];
                                objTable0[idx][2] = tmp[1];
                                objTable0[idx][3] = tmp[3];
                                continue;
                            }
                            if (layer == 1) {
                                // Layer 1 types are shifted by 1 for levelTypes 1 and 2, by 2 for
                                // 3 and 5, and by 4 for 4. Layer 2 types are shifted by 12, 13 or
                                // 23 for levelTypes 3, 4 and 5. Example: type 3 in layer 2 of
                                // levelType 4 is stored as 16.
                                tileOffset = 0;
                                if (levelType == 1 || levelType == 2) {
                                    tileOffset = 1;
                                } else if (levelType == 3 || levelType == 5) {
                                    tileOffset = 2;
                                } else if (levelType == 4) {
                                    tileOffset = 4;
                                }
                                objTable1[idx][0] = (short) (tmp[2] + tileOffset);
                                objTable1[idx][1] = tmp[0];
                                objTable1[idx][2] = tmp[1];
                                objTable1[idx][3] = tmp[3];
                                continue;
                            }
                            if (layer == 2) {
                                tileOffset = 0;
                                if (levelType == 3) {
                                    tileOffset = 12;
                                } else if (levelType == 4) {
                                    tileOffset = 13;
                                } else if (levelType == 5) {
                                    tileOffset = 23;
                                }
                                objTable2[idx][0] = (short) (tmp[2] + tileOffset);
                                objTable2[idx][1] = tmp[0];
                                objTable2[idx][2] = tmp[1];
                                objTable2[idx][3] = tmp[3];
                                continue;
                            }
                        } else if (layer == 3) {
                            // The row is one less than the second coordinate divided by tileSize.
                            // Records whose row falls outside the map are dropped; the column is
                            // not range-checked. Example: tileSize 16 and coordinate 32 give row
                            // 1.
                            if (tmp[1] / game.tileSize - 1 < game.mapRows && tmp[1] / game.tileSize - 1 >= 0) {
                                game.tileMap[tmp[0] / game.tileSize][tmp[1] / game.tileSize - 1] = tmp[2];
                            }
                        } else if (layer == 4) {
                            game.gridCells[idx] = new GridCell(game);
                            game.gridCells[idx].x = tmp[2];
                            game.gridCells[idx].state = tmp[2];
                            // These checks run before x is remapped below, so they test the raw
                            // type.
                            if (game.gridCells[idx].x == 8) {
                                game.type8Cells[game.type8CellCount] = (short) idx;
                                game.type8CellCount++;
                            }
                            if (game.gridCells[idx].x == 6) {
                                game.type6Cells[game.type6CellCount] = (short) idx;
                                game.type6CellCount++;
                            }
                            game.gridCells[idx].y = tmp[0];
                            game.gridCells[idx].margin = game.cellImageIds[tmp[2]];
                            // Type 5 gets 3 health and x 4, type 1 gets x 0, and type 3 gets x 2.
                            // Other types keep their own type number as x.
                            if (tmp[2] == 5) {
                                game.gridCells[idx].maxHealth = 3;
                                game.gridCells[idx].x = 4;
                            } else {
                                if (tmp[2] == 1) {
                                    game.gridCells[idx].x = 0;
                                } else {
                                    if (tmp[2] == 3) {
                                        game.gridCells[idx].x = 2;
                                    }
                                }
                            }
                            // Types 4 and 5 with a nonzero flag sit 16 px above their coordinate.
                            // All others are lifted by the offset belonging to their image id.
                            if (tmp[2] >= 4 && tmp[2] <= 5 && tmp[3] != 0) {
                                game.gridCells[idx].width = (short) (tmp[1] - 16);
                            } else {
                                game.gridCells[idx].width = (short) (tmp[1] - game.cellImageOffsets[game.gridCells[idx].margin]);
                            }
                            game.gridCells[idx].flags = tmp[3];
                            game.gridCells[idx].startFrame = tmp[4] % 100;
                            // Types 0 and 1 store the adjusted vertical value as baseDefense, and
                            // types 2 and 3 store the horizontal coordinate. Other types leave it
                            // unset.
                            if (tmp[2] <= 1) {
                                game.gridCells[idx].baseDefense = game.gridCells[idx].width;
                            } else
                            if (tmp[2] == 2 || tmp[2] == 3) {
                                game.gridCells[idx].baseDefense = game.gridCells[idx].y;
                            }
                            if (game.gridCells[idx].maxHealth == 0) {
                                game.gridCells[idx].maxHealth = 1;
                            }
                            if (tmp[2] == 7) {
                                game.gridCells[idx].pressure = 17;
                            }
                            game.gridCells[idx].extraPower = game.cellParams[tmp[2]];
                            continue;
                        }
                        if (layer == 5) {
                            // Player2 is built with the record type. Its y takes the first
                            // coordinate and its width the second, following the same convention
                            // updateCamera uses for the player.
                            game.enemies[idx] = new Player2(game, tmp[2]);
                            game.enemies[idx].y = tmp[0];
                            game.enemies[idx].width = tmp[1];
                            game.enemies[idx].itemIds[0] = tmp[0];
                            game.enemies[idx].state = 1;
                            // statTables[1] selects the health and attack columns for the type.
                            // Health is base*10 + level*level*growth. Example: base 5, growth 2,
                            // game.level 3 give 50 + 18 = 68. Attack uses divisor 100, and its
                            // base row sits three rows after the health base row for the same
                            // difficulty.
                            game.enemies[idx].health = scaleOffset(1, game.statTables[0][game.difficulty][game.statTables[1][0][tmp[2]]] * 10, game.statTables[0][6][game.statTables[1][0][tmp[2]]]);
                            game.enemies[idx].attackDamage = scaleOffset(100, game.statTables[0][game.difficulty + 3][game.statTables[1][1][tmp[2]]], game.statTables[0][7][game.statTables[1][1][tmp[2]]]);
                            // Outside boss levels, types 16 and 17 use the column-0 stats instead
                            // of their own.
                            if (!game.bossStage && (tmp[2] == 16 || tmp[2] == 17)) {
                                game.enemies[idx].health = scaleOffset(1, game.statTables[0][game.difficulty][0] * 10, game.statTables[0][6][0]);
                                game.enemies[idx].attackDamage = scaleOffset(100, game.statTables[0][game.difficulty + 3][0], game.statTables[0][7][0]);
                            }
                            // Example: game.level 9 at difficulty 1 gives 10 + 40 = 50.
                            game.enemies[idx].hitBonus = game.level + 1 + game.difficulty * 40;
                            game.enemies[idx].itemIds[7] = -1;
                            game.enemies[idx].itemIds[10] = -1;
                            if (tmp[2] == 6) {
                                game.enemies[idx].itemIds[0] = game.enemies[idx].width;
                            }
                            // Only the last two decimal digits of the link are kept, so link 215
                            // gives 15.
                            game.enemies[idx].itemIds[14] = tmp[4] % 100;
                            if (tmp[2] == 10 || tmp[2] == 15) {
                                game.enemies[idx].endFrame = 1;
                            }
                            if (tmp[2] == 10) {
                                game.enemies[idx].attackPhase = 1;
                            } else if (tmp[2] == 6) {
                                game.enemies[idx].attackPhase = 2;
                            } else if (tmp[2] == 1 || tmp[2] >= 24) {
                                game.enemies[idx].endFrame = 2;
                            }
                            // Each record in these levels sets visible on enemies[0], whatever idx
                            // is being read.
                            if (game.level >= 50 && game.level <= 61 || game.bossStage) {
                                game.enemies[0].visible = 1;
                            }
                            if (game.bossStage) {
                                // Each enemy record overwrites this, so the boss health bar uses
                                // the last enemy in the map.
                                game.bossMaxHp = game.enemies[idx].health;
                            }
                            // Ordinary levels below 50 entered from side 0 give every enemy flag
                            // 1.
                            if (game.entrySide == 0 && !game.bossStage && game.level + 1 < 50) {
                                game.enemies[idx].flags = 1;
                            }
                            continue;
                        }
                        if (layer == 6) {
                            game.mapObjects[idx] = new int[9];
                            game.mapObjects[idx][0] = tmp[2];
                            game.mapObjects[idx][1] = tmp[0];
                            game.mapObjects[idx][2] = tmp[1];
                            game.mapObjects[idx][3] = 1;
                            game.mapObjects[idx][5] = tmp[3];
                            game.mapObjects[idx][8] = 1;
                            continue;
                        }
                        if (layer == 7) {
                            // NPC types are shifted by 28 to get the Player2 kind, while
                            // itemIds[0] keeps the unshifted type that the visibility rules below
                            // test.
                            game.npcs[idx] = new Player2(game, tmp[2] + 28);
                            game.npcs[idx].y = tmp[0];
                            game.npcs[idx].width = tmp[1];
                            game.npcs[idx].itemIds[0] = tmp[2];
                            game.npcs[idx].visible = 1;
                            game.npcs[idx].flags = 1;
                            // On level 41, NPC type 3 appears only once visitedMax is at least 15.
                            if (tmp[2] == 3 && game.level + 1 == 41) {
                                game.npcs[idx].visible = 0;
                                if (game.menu.visitedMax >= 15) {
                                    game.npcs[idx].visible = 1;
                                }
                            }
                            if (game.level + 1 == 42 && game.stageTable.level_data_tables[13][1] >= 2) {
                                if (tmp[2] == 7) {
                                    game.npcs[idx].visible = 0;
                                }
                            } else
                            if (game.level + 1 == 44 && game.stageTable.level_data_tables[10][1] >= 2) {
                                if (tmp[2] == 7) {
                                    game.npcs[idx].visible = 0;
                                }
                            } else
                            if (game.level + 1 == 47) {
                                if (tmp[2] >= 4 && tmp[2] <= 6) {
                                    game.npcs[idx].visible = 0;
                                    if (game.stageTable.level_data_tables[13][1] >= 2) {
                                        game.npcs[idx].visible = 1;
                                    }
                                } else
                                if (tmp[2] == 7 && game.stageTable.level_data_tables[13][1] >= 2) {
                                    game.npcs[idx].visible = 0;
                                }
                            }
                            // Runs after the level-specific rules, so on levels 41, 43 and 45 it
                            // can hide an NPC that an earlier rule showed.
                            if (game.stageTable.level_data_tables[13][1] >= 2) {
                                if (game.level + 1 == 41 && tmp[2] == 4) {
                                    game.npcs[idx].visible = 0;
                                } else
                                if (game.level + 1 == 43 && tmp[2] == 5) {
                                    game.npcs[idx].visible = 0;
                                } else
                                if (game.level + 1 == 45 && tmp[2] == 6) {
                                    game.npcs[idx].visible = 0;
                                }
                            }
                        }
                    }

                }

                in.close();
                mapStream = null;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // The camera starts at the bottom of the map. Example: 30 rows of 16 px give 480 - 240
            // = 240.
            game.cameraY = game.mapRows * game.tileSize - 240;
            maxScrollY = game.mapRows * game.tileSize - 240;
            game.cameraX = 0;
            game.viewX = 0;
            game.specialMode = 0;
            game.viewY = 0;
            game.mapWidth = game.mapCols * game.tileSize;
            for (int i = 0; i < game.flags.length; i++) {
                // flags[0] is skipped because it is the loading step counter.
                if (i != 0) {
                    game.flags[i] = 0;
                }
            }

            for (int i = 0; i < game.keyFlags.length; i++) {
                game.keyFlags[i] = 0;
            }

            // The player starts 16 px from the left edge and four tiles above the bottom of the
            // map. Entry markers below may move it.
            game.player.y = 16;
            game.player.width = game.mapRows * game.tileSize - (game.tileSize << 2);
            game.player.extentY = 0;
            game.player.flags = 1;
            game.player.margin = 0;
            game.player.frameIndex = 0;
            game.player.riseState = 0;
            game.player.itemIds[3] = 0;
            game.player.state = 1;
            // Level numbers 2 to 39 save progress. Levels 41 to 47 also turn on challenge mode,
            // which changes which heads step 10 loads. Levels 1, 40 and 48 and up do not save
            // here.
            if (game.level + 1 > 1 && game.level + 1 < 40) {
                game.progress = game.level;
                game.saveManager.saveGame(1);
            } else if (game.level + 1 >= 41 && game.level + 1 <= 47) {
                game.specialMode = 1;
                game.challengeLevel = game.level;
                game.challengeFlag = 1;
                game.progress = game.level;
                game.saveManager.saveGame(1);
            }
            // Below level 50, the player is placed on marker 26 when entering from side 1, and on
            // marker 27 when entering from side 0, where it also faces left and the camera starts
            // at the right edge. If there are several markers, the last one wins.
            if (game.level + 1 < 50) {
                // Place the player at the entry marker of the side it comes from.
                for (int i = 0; i < game.mapObjects.length; i++) {
                    if (game.mapObjects[i] != null && ((game.entrySide == 1 && game.mapObjects[i][0] == 26) || (game.entrySide == 0 && game.mapObjects[i][0] == 27))) {
                        game.player.width = game.mapObjects[i][2];
                        game.player.y = game.mapObjects[i][1];
                        if (game.entrySide == 1) {
                            game.cameraX = 0;
                        } else {
                            game.cameraX = game.mapWidth - 320;
                            game.player.flags = 0;
                        }
                    }
                }

            } else {
                // Level 50 and above start three tiles above the bottom of the map, with no entry
                // markers.
                game.player.width = game.mapRows * game.tileSize - game.tileSize * 3;
            }
            // On boss levels, a hint appears only while visitedMax is below that level's
            // threshold. Level 39 always shows its hint.
            if (game.bossStage) {
                switch (game.level + 1) {
                    case 2:
                        if (game.menu.visitedMax < 2) {
                            game.showHint(10, 12);
                        }
                        break;
                    case 6:
                        if (game.menu.visitedMax < 7) {
                            game.showHint(9, 0);
                        }
                        break;
                    case 11:
                        if (game.menu.visitedMax < 13) {
                            game.showHint(8, 0);
                        }
                        break;
                    case 16:
                        if (game.menu.visitedMax < 19) {
                            game.showHint(9, 2);
                        }
                        break;
                    case 21:
                        if (game.menu.visitedMax < 25) {
                            game.showHint(10, 0);
                        }
                        break;
                    case 25:
                        if (game.menu.visitedMax < 30) {
                            game.showHint(9, 4);
                        }
                        break;
                    case 31:
                        if (game.menu.visitedMax < 37) {
                            game.showHint(11, 0);
                        }
                        break;
                    case 36:
                        if (game.menu.visitedMax < 43) {
                            game.showHint(9, 7);
                        }
                        break;
                    case 39:
                        game.showHint(11, 3);
                        break;
                }
            } else if (game.level == 0 && game.entrySide == 1) {
                game.showHint(10, 11);
            }
            // Types 1 to 4 use ambient mode 3; any other type uses -1.
            if (levelType <= 4) {
                game.ambientMode = 3;
            } else {
                game.ambientMode = -1;
            }
            for (int i = 0; i < game.slotTimers.length; i++) {
                game.slotTimers[i] = 0;
                game.slotObjects[i] = null;
            }

            game.slotCount = 0;
            game.startX = game.player.y;
            // Story stages walk their bodies in from, and out past, the right edge of the first view.
            game.baseY = game.cameraX + 320;
            game.hitCount = 0;
            game.tickCount = 0;
            stageIndex = 0;
            scrollX = 0;
            game.targetIndex = -1;
            game.bonusCount = 0;
            game.hitRectCount = 0;
            game.killCount = 0;
            game.resetStage();
            game.stageStats = null;
            game.stageStats = new int[5];
            game.weatherParticles = null;
            // Only levelTypes 2 and 3 get 15 weather particles; the others leave weatherParticles
            // null.
            if (levelType == 2 || levelType == 3) {
                game.weatherParticles = new Particle[15];
                for (int i = 0; i < 15; i++) {
                    game.weatherParticles[i] = new Particle();
                }

                game.weatherDensity = 50;
            }
            game.particles = new Particle[15];
            game.menu.effects = null;
            game.menu.effects = new int[5][6];
            game.menu.effectIndex = 0;
            for (int i = 0; i < 15; i++) {
                game.particles[i] = new Particle();
            }

            // Of the 15 particles allocated above, the limit allows 10 to be used.
            game.particleLimit = 10;
            if (game.skillLevels[13] == -1) {
                game.primarySkill = 0;
            }
            if (game.secondarySkill == -1 && game.skillLevels[21] == 1) {
                game.secondarySkill = 0;
            }
            game.bonusTimer = 0;
            game.bonusStep = 0;
            game.flashTicks = 0;
            game.scrollTicks = 0;
            game.idleTicks = 0;
            // Set after flags 1 and up were cleared above, so this value is not wiped out.
            game.flags[9] = 11;
            // game.level is 0-based, so this is level number 31.
            if (game.level == 30) {
                game.startPhase = 4;
            } else {
                game.startPhase = 0;
            }
            // releaseLevel has just cleared hitRects, so on this path the 15 bounds are created
            // fresh on every level load.
            if (game.hitRects == null) {
                game.hitRects = new Bounds[15];
                for (int i = 0; i < 15; i++) {
                    game.hitRects[i] = new Bounds();
                }

            }
            game.nodeStatus = -1;
            // These are level numbers 42, 44, 46 and 47. This class never sets layoutMode back to
            // 0.
            if (game.level == 41 || game.level == 43 || game.level == 45 || game.level == 46) {
                game.layoutMode = 1;
            }
            // For ordinary levels, nodes before visitedMax get status 1, the node at visitedMax
            // gets -1, and later nodes get 0. Example: visitedMax 5 and a match at node 3 give
            // status 1. If there are several matches, the last one wins.
            if (game.chapter >= 0 && !game.bossStage && game.level + 1 < 50) {
                for (int i = 0; i < game.menu.mapNodes.length; i++) {
                    if (game.level + 1 == game.menu.mapNodes[i][0]) {
                        matchIndex = i;
                        if (i < game.menu.visitedMax) {
                            game.nodeStatus = 1;
                        } else if (i == game.menu.visitedMax) {
                            game.nodeStatus = -1;
                        } else {
                            game.nodeStatus = 0;
                        }
                    }
                }

            }
        } else {
            // Any step other than 1 is handled there; steps with no branch do nothing.
            loadStageResources();
        }
        // The counter goes up only while screenState is still 2. Step 15 changes screenState, so
        // after that step the counter stays at 0.
        if (game.screenState == 2) {
            game.flags[0]++;
        }
    }

    /**
     * Drops references to this level's images, tables and objects, and clears every gameplay flag.
     * Role slots 0 and 1 and the interface image sets are kept. The loop assumes roleClickBoxes
     * and roleImages are at least as long as roleAnims, while attackBoxes and hurtBoxes may be
     * shorter, which the inner check allows for.
     */
    public final void releaseLevel() {
        if (game.tileImages != null) {
            game.tileImages[0] = null;
            game.tileImages[1] = null;
        }
        game.glowImage = null;
        game.glowImage2 = null;
        game.headImages = null;
        game.bgImages = null;
        game.fgImages = null;
        game.birdAnim = null;
        game.birdImages = null;
        game.propImages = null;
        game.menu.effectSlots = null;
        game.particles = null;
        game.enemies = null;
        game.npcs = null;
        game.mapObjects = null;
        game.tileMap = null;
        game.hitRects = null;
        game.enemyFrames = null;
        game.enemyMasks = null;
        game.enemyShadows = null;
        objTable0 = null;
        objTable1 = null;
        objTable2 = null;
        if (game.roleAnims != null) {
            for (int i = 2; i < game.roleAnims.length; i++) {
                game.roleAnims[i] = null;
                game.roleClickBoxes[i] = null;
                if (i < game.attackBoxes.length) {
                    game.attackBoxes[i] = null;
                    game.hurtBoxes[i] = null;
                }
                game.roleImages[i] = null;
            }

        }
        game.sceneryImages = null;
        game.gridCells = null;
        game.autoScroll = false;
        game.levelCleared = false;
        game.cameraLocked = false;
        game.gameOver = false;
        game.playerDead = false;
        game.bossAppeared = false;
        game.bossDefeated = false;
        game.dialogShowing = false;
        game.cameraCatchUp = false;
        game.pausedByMenu = false;
        game.bossStage = false;
        game.tutorialShowing = false;
        game.itemPicked = false;
        game.doorOpened = false;
        game.screenFlash = false;
        game.slowMotion = false;
        game.invincible = false;
        game.shaking = false;
        game.warningShown = false;
        game.timeUp = false;
        game.cutscenePlaying = false;
        game.skillActive = false;
        game.comboActive = false;
        game.rageMode = false;
        game.hurtFlash = false;
        game.exitReached = false;
        game.rewardShown = false;
        game.resultShown = false;
        // Done after all references are dropped, so the old level's images can be reclaimed before
        // the next steps load new ones.
        System.gc();
        Thread.yield();
    }
}
