/*
 * Persists game state in two MIDP record stores, each holding a single record. "jian" holds the
 * main save and "jianSms" holds purchase counters plus three SMS-related ints. saveGame writes
 * GameState fields with DataOutputStream in a fixed order, and loadGame reads them back in exactly
 * that order, so adding or reordering a field means changing both, and records written before the
 * change will then be misread. Each method that opens a store catches and prints its exceptions
 * instead of throwing them.
 */
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SaveManager {
    /**
     * Shared by all methods; each one opens its store into this field and closes it again before
     * returning.
     */
    private RecordStore store;
    private GameState game;

    public SaveManager(GameState game) {
        this.game = game;
    }

    /**
     * Reads only the leading hasSave byte and slot int that saveGame writes first. Any stored slot
     * other than 1 becomes 0. With an empty store the slot becomes 0 and hasSave is left
     * unchanged.
     */
    public final void loadSettings() {
        try {
            this.store = RecordStore.openRecordStore("jian", true);
            if (this.store.getNumRecords() != 0) {
                ByteArrayInputStream bin = new ByteArrayInputStream(this.store.getRecord(1));
                DataInputStream in = new DataInputStream(bin);
                this.game.hasSave = in.readByte();
                if (in.readInt() == 1) {
                    this.game.saveSlot = 1;
                } else {
                    this.game.saveSlot = 0;
                }
            } else {
                this.game.saveSlot = 0;
            }
            this.store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A hasSave of 0 resets the character to fresh defaults; any other value loads the stored
     * record instead. Stage and map progress are reset afterwards either way. An autoSave of 1
     * writes the result back at once, and any other value leaves the store untouched.
     */
    public final void startNewGame(int autoSave) {
        this.game.saveRequest = 0;
        this.game.progress = 0;
        int i;
        if (this.game.hasSave == 0) {
            this.game.saveSlot = 0;

            for(i = 0; i < this.game.inventory.length; ++i) {
                this.game.inventory[i][1] = 0;
            }


            this.game.coins = 0;
            this.game.energy = 100;
            this.game.maxEnergy = 100;
            this.game.player.health = 100;
            this.game.gold = 20;
            this.game.highScore = 20;
            this.game.lowScore = 20;
            this.game.resetStats();

            this.game.chapter = 0;
            this.game.totalCost = 0;

            for(i = 0; i < 3; ++i) {
                this.game.keyItems[i] = 1;
            }

            // Equipment entries 8 and 9 keep their current values through a new game.
            for(i = 0; i < this.game.equipment.length; ++i) {
                if (i != 8 && i != 9) {
                    this.game.equipment[i] = 0;
                }
            }

            for(i = 0; i < 4; ++i) {
                this.game.flags[i] = 0;
            }
        } else {
            this.loadGame();
        }

        // This block runs in both branches, so it overwrites the stage, difficulty, return village and map
        // values just loaded.
        for(i = 0; i < this.game.menu.visitedFlags.length; ++i) {
            this.game.menu.visitedFlags[i] = 0;
        }

        this.game.stageTable.cur_level = 0;
        this.game.stageTable.level = 0;

        for(i = 0; i < this.game.stageTable.level_data_tables.length; ++i) {
            if (i == 0) {
                this.game.stageTable.level_data_tables[i][1] = 2;
            } else {
                this.game.stageTable.level_data_tables[i][1] = 0;
            }
        }

        this.game.stageTable.last_level = 0;
        this.game.difficulty = 0;

        this.game.returnMapIndex = 40;
        this.game.menu.visitedMax = 0;
        this.game.mapMode = 0;
        this.game.mapPage = 1;
        this.game.updateDamages();

        // A fresh game is written with slot 0, and a game loaded from a save is written with slot
        // 1.
        if (autoSave == 1) {
            if (this.game.hasSave == 0) {
                this.saveGame(0);
            } else {
                this.saveGame(1);
            }
        }

    }

    /**
     * Record layout: one byte per purchase counter, then smsPos, smsCount and smsTimer as ints,
     * the order loadExtra reads. writeByte keeps only the low 8 bits, so a counter of 300 reads
     * back as 44.
     */
    public final void saveExtra() {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);

            for(int i = 0; i < this.game.smsPurchase.purchaseCounters.length; ++i) {
                out.writeByte(this.game.smsPurchase.purchaseCounters[i]);
            }

            out.writeInt(this.game.smsPos);
            out.writeInt(this.game.smsCount);
            out.writeInt(this.game.smsTimer);
            this.store = RecordStore.openRecordStore("jianSms", true);
            // In a new store addRecord gets record ID 1, which is the ID setRecord and getRecord
            // use from then on.
            if (this.store.getNumRecords() != 0) {
                this.store.setRecord(1, bout.toByteArray(), 0, bout.toByteArray().length);
            } else {
                this.store.addRecord(bout.toByteArray(), 0, bout.toByteArray().length);
            }

            this.store.closeRecordStore();
            out.close();
            bout.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                this.store.closeRecordStore();
            } catch (Exception closed) {
            }
        }

    }

    /**
     * rowid does not choose a record: the store only ever holds record 1, and rowid is written
     * into it as the slot value after being copied into saveSlot.
     */
    public final void saveGame(int rowid) {
        try {
            this.game.saveSlot = rowid;
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            // hasSave and the slot come first so that loadSettings can read them without parsing
            // the rest.
            out.writeByte(this.game.hasSave);
            out.writeInt(this.game.saveSlot);
            out.writeInt(this.game.progress);

            int i;
            // Only column 1 of each inventory row is stored; the other columns are not saved.
            for(i = 0; i < this.game.inventory.length; ++i) {
                out.writeInt(this.game.inventory[i][1]);
            }

            out.writeInt(this.game.coins);
            out.writeInt(this.game.stageTable.cur_level);
            out.writeInt(this.game.stageTable.level);

            for(i = 0; i < this.game.stageTable.level_data_tables.length; ++i) {
                // Row states, equipment and counters are stored as shorts, so only the low 16 bits
                // survive; for example 40000 reads back as -25536.
                out.writeShort(this.game.stageTable.level_data_tables[i][1]);
            }

            out.writeInt(this.game.stageTable.last_level);
            out.writeByte(this.game.difficulty);
            out.writeInt(this.game.player.health);
            out.writeInt(this.game.energy);
            out.writeInt(this.game.maxEnergy);
            out.writeInt(this.game.gold);
            out.writeInt(this.game.highScore);
            out.writeInt(this.game.lowScore);
            out.writeInt(this.game.maxHealth);
            out.writeInt(this.game.playerHealth);

            for(i = 0; i < 3; ++i) {
                out.writeInt(this.game.keyItems[i]);
            }

            // Entries 8, 9 and 10 are skipped here and in loadGame alike, so they keep their
            // in-memory values, and the loop writes length minus 3 shorts.
            for(i = 0; i < this.game.equipment.length; ++i) {
                if (i != 8 && i != 9 && i != 10) {
                    out.writeShort(this.game.equipment[i]);
                }
            }

            out.writeInt(this.game.chapter);
            out.writeInt(this.game.totalCost);
            out.writeInt(this.game.returnMapIndex);
            out.writeInt(this.game.menu.visitedMax);
            out.writeInt(this.game.mapMode);
            out.writeInt(this.game.mapPage);
            out.writeInt(this.game.stageIndex);

            for(i = 0; i < 4; ++i) {
                out.writeShort(this.game.flags[i]);
            }

            // The whole record is built in memory before the store is opened, so an error while
            // writing the fields never touches the stored record.
            this.store = RecordStore.openRecordStore("jian", true);
            if (this.store.getNumRecords() != 0) {
                this.store.setRecord(1, bout.toByteArray(), 0, bout.toByteArray().length);
            } else {
                this.store.addRecord(bout.toByteArray(), 0, bout.toByteArray().length);
            }

            this.store.closeRecordStore();
            out.close();
            bout.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                this.store.closeRecordStore();
            } catch (Exception closed) {
            }
        }

    }

    /**
     * With an empty store every field keeps its current value.
     */
    public final void loadExtra() {
        try {
            this.store = RecordStore.openRecordStore("jianSms", true);
            if (this.store.getNumRecords() != 0) {
                ByteArrayInputStream bin = new ByteArrayInputStream(this.store.getRecord(1));
                DataInputStream in = new DataInputStream(bin);

                for(int i = 0; i < this.game.smsPurchase.purchaseCounters.length; ++i) {
                    this.game.smsPurchase.purchaseCounters[i] = in.readByte();
                }

                // coins is only raised here, never lowered, so with flag 2 at 0 it keeps its
                // previous value.
                if (this.game.smsPurchase.purchaseCounters[2] > 0) {
                    this.game.coins = 9999;
                }

                this.game.smsPos = in.readInt();
                this.game.smsCount = in.readInt();
                this.game.smsTimer = in.readInt();
                in.close();
                bin.close();
            }

            this.store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Mirrors saveGame field for field. If the record is shorter than expected, the read throws
     * part way through, and the fields read before that point keep their new values.
     */
    public final void loadGame() {
        try {
            this.store = RecordStore.openRecordStore("jian", true);
            if (this.store.getNumRecords() != 0) {
                ByteArrayInputStream bin = new ByteArrayInputStream(this.store.getRecord(1));
                DataInputStream in = new DataInputStream(bin);
                this.game.hasSave = in.readByte();
                // The stored slot is read only to keep the stream position in step; saveSlot keeps
                // its current value.
                in.readInt();
                this.game.progress = in.readInt();

                int i;
                for(i = 0; i < this.game.inventory.length; ++i) {
                    this.game.inventory[i][1] = in.readInt();
                }

                this.game.coins = in.readInt();
                this.game.stageTable.cur_level = in.readInt();
                this.game.stageTable.level = in.readInt();

                // readShort sign-extends, so these values come back in the range -32768 to 32767.
                for(i = 0; i < this.game.stageTable.level_data_tables.length; ++i) {
                    this.game.stageTable.level_data_tables[i][1] = in.readShort();
                }

                this.game.stageTable.last_level = in.readInt();
                this.game.difficulty = in.readByte();
                this.game.player.health = in.readInt();
                this.game.energy = in.readInt();
                this.game.maxEnergy = in.readInt();
                this.game.gold = in.readInt();
                this.game.highScore = in.readInt();
                this.game.lowScore = in.readInt();
                this.game.maxHealth = in.readInt();
                this.game.playerHealth = in.readInt();

                for(i = 0; i < 3; ++i) {
                    this.game.keyItems[i] = in.readInt();
                }

                for(i = 0; i < this.game.equipment.length; ++i) {
                    if (i != 8 && i != 9 && i != 10) {
                        this.game.equipment[i] = in.readShort();
                    }
                }

                this.game.chapter = in.readInt();
                this.game.totalCost = in.readInt();
                this.game.returnMapIndex = in.readInt();
                this.game.menu.visitedMax = in.readInt();
                this.game.mapMode = in.readInt();
                this.game.mapPage = in.readInt();
                this.game.stageIndex = in.readInt();

                for(i = 0; i < 4; ++i) {
                    this.game.flags[i] = in.readShort();
                }
                // updateDamages runs only after every field is read, the same call startNewGame
                // makes after its reset.
                this.game.updateDamages();

                in.close();
                bin.close();
            }

            this.store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
