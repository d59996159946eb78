/*
 * Steps stages through a table read from /thing.txt, one row per stage, where column 1 is a status
 * code that moves 0→1 once the previous row holds 4, 1→2 when the game reaches the level in column
 * 2, and 2→3 when column 6 is -1. checkLevelEntry handles entry into the row at cur_level;
 * updateLevelStates advances the statuses and sets NPC states from them. The two share the table
 * and game state, and eventPending carries a request from the first to the second.
 */
import java.io.IOException;
import java.io.InputStream;


public final class StageTable {
    short[] levelFlags;
    int level = 0;
    int cur_level = 0;
    int last_level = 0;
    private int eventPending = 0;
    GameState game;
    short[][] level_data_tables;
    short[][] jl_tables;

    /**
     * Each resource is parsed with readShortArray2, which returns the first top-level block as
     * rows of shorts.
     */
    public StageTable(GameState game) throws IOException {
        this.game = game;
        InputStream stream = getClass().getResourceAsStream("/thing.txt");
        this.level_data_tables = new TableReader(stream).readShortArray2();
        InputStream jlStream = getClass().getResourceAsStream("/thingjl.txt");
        this.jl_tables = new TableReader(jlStream).readShortArray2();
        stream.close();
        jlStream.close();
    }

    public final void checkLevelEntry() throws IOException {
        // Only the row at cur_level is checked, and only while it is open (status 1) and its
        // column 2 equals the game's current level.
        if (this.cur_level < this.level_data_tables.length && this.game.level == this.level_data_tables[this.cur_level][2]
                && this.level_data_tables[this.cur_level][1] == 1) {
            this.last_level = this.cur_level;
            // Row 9 also queues a one-time event, but only if no other event is pending;
            // eventFlags[21] keeps it from queueing twice.
            if (this.cur_level == 9 && this.game.pendingEvent == -1 && this.game.eventFlags[21] == 0) {
                this.game.pendingEvent = 0;
                this.eventPending = 1;
                this.game.eventFlags[21] = 1;
            }

            // Status 2 stops this block from running again for the same row.
            this.level_data_tables[this.cur_level][1] = 2;

            for (int i = 0; i < this.game.npcs.length; ++i) {
                this.game.npcs[i].state = 0;
            }

            this.level = this.cur_level;
            // Player value below the table entry for currentSpot.width sets trend 1, above sets 0,
            // and equal leaves it unchanged.
            if (this.game.player.value < this.levelFlags[this.game.currentSpot.width]) {
                this.game.trend = 1;
            } else if (this.game.player.value > this.levelFlags[this.game.currentSpot.width]) {
                this.game.trend = 0;
            }

            if (this.level_data_tables[this.cur_level][3] != -1) {
                this.game.nextScene = this.level_data_tables[this.cur_level][3];
                this.game.setScreen(2);
            }
        }

    }

    public final void updateLevelStates() {

        // Held back from checkLevelEntry so that event 31 fires only once input is unlocked.
        if (eventPending == 1 && !game.inputLocked) {
            eventPending = 0;
            game.triggerEvent(31);
        }

        for (int i = 0; i < this.level_data_tables.length; ++i) {
            if (this.level_data_tables[i][1] == 0) {
                // Reads the previous row, so the table's first row must not hold status 0.
                if (this.level_data_tables[i - 1][1] == 4) {
                    this.level_data_tables[i][1] = 1;
                }
            } else if (this.level_data_tables[i][1] == 2 && this.level_data_tables[i][6] == -1) {
                this.level_data_tables[i][1] = 3;
            }

            // Open rows give state 1 to NPCs whose first item id matches column 2; status-3 rows
            // give state 2 to those matching column 4.
            if (this.level_data_tables[i][1] == 1) {
                for (int j = 0; j < this.game.npcs.length; ++j) {
                    if (this.game.npcs[j].itemIds[0] == this.level_data_tables[i][2]) {
                        this.game.npcs[j].state = 1;
                    }
                }
            } else if (this.level_data_tables[i][1] == 3) {
                for (int j = 0; j < this.game.npcs.length; ++j) {
                    if (this.game.npcs[j].itemIds[0] == this.level_data_tables[i][4]) {
                        this.game.npcs[j].state = 2;
                    }
                }
            }
        }

    }
}
