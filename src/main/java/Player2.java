/**
 * A character that opposes level.player: it walks or patrols, animates, reacts to hits and is
 * thrown up or dropped, all inside the shared GameState. The horizontal position lives in y and
 * the vertical foot line in width. extentY picks the animation row, margin is the current frame
 * and x is the kind used to index almost every per-kind table on level. Many methods write into
 * level fields that later code reads: updateDrawCoords fills the hurt box that checkHit tests, and
 * clampToLevel, handleWallBump and applyRecoil set level.scanY before their tile tests. riseState
 * 1 is a launch driven by updateJump, and riseState 2 a drop driven by updateFall and ended by
 * landOnGround.
 */
public final class Player2 extends Bounds {

    /**
     * Shared game state. This object reads tile maps and per-kind tables from it and writes hit
     * boxes, damage and modes back into it.
     */
    GameState level;
    /**
     * Lowered by totalDamage in checkHit. landOnGround changes kind only while it stays above
     * zero.
     */
    int health;
    boolean grabbed;
    /**
     * Index of the next frame that setAnimation reads from the current row. It is reset to 0
     * whenever the row changes.
     */
    int frameIndex;
    /**
     * Index of the frame shown by the last setAnimation call. checkHit compares it against
     * waitRanges to decide whether a hit interrupts an attack.
     */
    int animStep;
    /**
     * Row used by the previous setAnimation call, so a row change can be detected.
     */
    int prevState;
    /**
     * Facing recorded by startHitDelay: this object's own facing for a guard hit, otherwise the
     * player's facing.
     */
    int grabDir;
    int attackDamage;
    /**
     * Compared against keyItems in checkHit; once it reaches that level, damage falls off.
     */
    int hitBonus;
    int extraTimer;
    /**
     * When this equals 2, updateDrawCoords publishes the attack box with state -4 instead of 4.
     */
    int attackPhase;
    int damageAmount;
    int waitCount;
    /**
     * Vertical line to come back to during a launch. updateFall overwrites it with the height
     * before each drop step, which is where landOnGround starts its scan.
     */
    private int groundY;
    /**
     * Step counter for vertical motion. It sets the per-frame rise or fall speed in updateJump and
     * updateFall.
     */
    private int jumpStep;
    /**
     * Direction of the vertical patrol in applyMove: 0 moves width up, 1 moves it down.
     * updateState toggles it at each end.
     */
    private int walkPhase;
    /**
     * Horizontal reference point. checkHit places this object 15 pixels to one side of it when a
     * type 1 hit lands from the other side.
     */
    int anchorX;
    int riseState;
    int hitState;
    int visible;

    /**
     * kind becomes x, the index into every per-kind table. itemIds holds 15 counters and flags;
     * slot 14 is the highest one read, in applyMove.
     */
    public Player2(GameState level, int kind) {
        this.level = level;
        this.x = kind;
        this.itemIds = new int[15];
    }

    /**
     * Runs at each end of the vertical patrol and on every later frame while paused. Each call
     * sets the pause flag in itemIds[1]. When tickCounter on slot 3 with limit 18 returns true,
     * the pause ends and walkPhase flips. In playing mode, a full cycle on stage 24 moves this
     * object to the other side. On other stages it ends at once with state 13.
     */
    private void updateState() {
        this.itemIds[1] = 1;
        // extentY 15 is kept through the pause, and any other row is reset to 0.
        if (this.extentY != 15) {
            this.extentY = 0;
        }
        if (this.level.playing) {
            if (this.walkPhase == 0) {
                if (this.itemIds[3] == 0) {
                    // Row 15 is chosen only while the slot 3 counter is still 0, which is at the
                    // start of the pause.
                    this.extentY = 15;
                }
                // While the pause shows frame 9 at the start of a cycle, it fires attack sweeps.
                // Each sweep is preceded by its own attackMode value: 3 or 1 (by facing) and then
                // 2 on stage 24, or 4, 5 and 6 otherwise.
                if (this.margin == 9) {
                    if (this.level.stageKind == 24) {
                        if (this.flags == 0) {
                            this.level.attackMode = 3;
                        } else {
                            this.level.attackMode = 1;
                        }
                        this.level.attackSweep(this.flags, this, 6, this.attackDamage);
                        this.level.attackMode = 2;
                        this.level.attackSweep(this.flags, this, 6, this.attackDamage);
                    } else {
                        this.level.attackMode = 4;
                        this.level.attackSweep(this.flags, this, 6, this.attackDamage);
                        this.level.attackMode = 5;
                        this.level.attackSweep(this.flags, this, 6, this.attackDamage);
                        this.level.attackMode = 6;
                        this.level.attackSweep(this.flags, this, 6, this.attackDamage);
                    }
                }
            }
            if (GameState.tickCounter(this.itemIds, 3, 18)) {
                this.itemIds[1] = 0;
                if (this.walkPhase == 0) {
                    this.walkPhase = 1;
                } else {
                    this.walkPhase = 0;
                    // Stage 24 alternates sides. Facing 1 switches to facing 0 at y =
                    // tileSize*13-8, and facing 0 switches to 1 at y = tileSize*4. With tileSize
                    // 16 these are 200 and 64. Two crossings bring stageCounter to 2 and set state
                    // 13.
                    if (this.level.stageKind == 24) {
                        if (this.flags == 1) {
                            this.flags = 0;
                            this.y = this.level.tileSize * 13 - 8;
                        } else {
                            this.flags = 1;
                            this.y = this.level.tileSize * 4;
                        }
                        this.level.stageCounter++;
                        if (this.level.stageCounter >= 2) {
                            this.state = 13;
                        }
                    } else {
                        this.level.stageCounter++;
                        this.state = 13;
                    }
                }
            }
        } else if (GameState.tickCounter(this.itemIds, 3, 18)) {
            this.itemIds[1] = 0;
            if (this.walkPhase == 0) {
                this.walkPhase = 1;
            } else {
                this.walkPhase = 0;
            }
            this.state = 4;
        }
    }

    /**
     * Only acts during a drop (riseState 2). It walks down the column of tiles under the
     * horizontal centre, from groundY to width. At the first tile at or above solidTile it snaps
     * width to that tile's top. For example, with tileSize 16, groundY 40 and width 70 it tests
     * tiles 2 to 4, and a solid tile 3 gives width 48. tileMap is indexed by horizontal tile first
     * and vertical tile second.
     */
    public final void landOnGround() {
        if (this.riseState == 2) {
            for (int tile = this.groundY / this.level.tileSize; tile <= this.width / this.level.tileSize; tile++) {
                if (this.level.tileMap[(this.y + this.level.playerWidth / 2) / this.level.tileSize][tile] >= this.level.solidTile) {
                    this.width = tile * this.level.tileSize;
                    // A surviving faller may change kind: 6 becomes 5, 10 becomes 9, and any kind
                    // from 26 up takes level.stageKind. A result of 24 or more also gets hitState
                    // 2.
                    if (this.health > 0) {
                        if (this.x == 6) {
                            this.x = 5;
                            this.attackPhase = 0;
                        } else if (this.x == 10) {
                            this.x = 9;
                            this.frameIndex = 0;
                            this.hitState = 0;
                        } else if (this.x >= 26) {
                            this.x = this.level.stageKind;
                            this.level.specialState = 0;
                            this.level.attackMode = 0;
                            this.attackPhase = 0;
                            if (this.x >= 24) {
                                this.hitState = 2;
                            }
                        }
                    }
                    this.jumpStep = 0;
                    this.riseState = 0;
                    // Setting tile to 1000 ends the scan after the first solid tile.
                    tile = 1000;
                }
            }
        }
    }

    /**
     * For the other kinds, the player's box must lie within this body widened by chaseRange[x] on
     * the facing side. The player's bottom must be above width - playerHeight - 2 and at most
     * width + hitBoxOffsetR - attackReach[x].
     */
    public final boolean isTouchingPlayer() {
        // kinds 2 and 3 only test against the visible screen area
        return this.x != 2 && this.x != 3
                ? (this.flags == 0 && this.level.player.left >= this.y - this.level.chaseRange[this.x] && this.level.player.right <= this.y + this.level.playerWidth
                || this.flags == 1 && this.level.player.left >= this.y && this.level.player.right <= this.y + this.level.playerWidth + this.level.chaseRange[this.x]) && this.level.player.bottom <= this.width + this.level.hitBoxOffsetR - this.level.attackReach[this.x]
                && this.level.player.bottom > this.width - this.level.playerHeight - 2
                : this.y + this.level.playerWidth >= this.level.viewX && this.y <= this.level.viewX + 320 && this.width >= this.level.viewY && this.width - this.level.playerHeight <= this.level.viewY + 240;
    }

    /**
     * A positive delta is a horizontal walk step. A negative delta moves width by -delta along the
     * vertical patrol. In both cases nothing moves while the pause flag itemIds[1] is set.
     */
    public final void applyMove(int delta) {
        if (delta > 0) {
            if (this.itemIds[1] != 1) {
                this.moveBy(delta);
            }
            // Only the first matching test runs: moved past sightRange, either map edge, a -1 tile
            // at the front or back column on the foot row, then a tile above groundTile one pixel
            // above the feet. Snapping drops y to the tile grid. For example, with tileSize 16 and
            // a right edge at 70, y becomes 64 - playerWidth - 1, so the body ends at 63.
            if (this.isPlayerInRange()) {
                this.stopMoving();
            } else if (this.flags == 0 && this.y <= 0) {
                this.flags = 1;
                this.y = 0;
            } else if (this.flags == 1 && this.y + this.level.playerWidth >= this.level.mapWidth - 3) {
                this.flags = 0;
                this.y = this.level.mapWidth - 3 - this.level.playerWidth;
            } else if (this.level.tileMap[(this.y + this.level.playerWidth) / this.level.tileSize][this.width / this.level.tileSize] == -1) {
                this.stopMoving();
                this.y = (this.y + this.level.playerWidth) / this.level.tileSize * this.level.tileSize - this.level.playerWidth - 1;
            } else if (this.level.tileMap[this.y / this.level.tileSize][this.width / this.level.tileSize] == -1) {
                this.stopMoving();
                this.y = this.y / this.level.tileSize * this.level.tileSize + this.level.tileSize;
            } else if (this.level.tileMap[this.y / this.level.tileSize][(this.width - 1) / this.level.tileSize] > this.level.groundTile) {
                this.flipDirection();
                this.y = this.y / this.level.tileSize * this.level.tileSize + this.level.tileSize;
            } else if (this.level.tileMap[(this.y + this.level.playerWidth) / this.level.tileSize][(this.width - 1) / this.level.tileSize] > this.level.groundTile) {
                this.flipDirection();
                this.y = (this.y + this.level.playerWidth) / this.level.tileSize * this.level.tileSize - this.level.playerWidth - 1;
            }
            // While paused, stopMoving is called every step, so its counter keeps advancing until
            // it ends the pause.
            if (this.itemIds[1] == 1) {
                this.stopMoving();
            }
        } else if (delta < 0) {
            if (this.itemIds[1] != 1) {
                int step = -delta;
                if (this.walkPhase == 0) {
                    this.width = step + this.width;
                } else {
                    this.width -= step;
                }
                // The patrol spans itemIds[0] up to itemIds[0] + itemIds[14]*tileSize. With base
                // 100, 3 tiles and tileSize 16, it turns at width 148 going down and at 100 going
                // up.
                if (this.walkPhase == 0 && this.width - this.itemIds[0] >= this.itemIds[14] * this.level.tileSize || this.walkPhase == 1 && this.width - this.itemIds[0] <= 0) {
                    this.updateState();
                }
            }
            if (this.itemIds[1] == 1) {
                this.updateState();
            }
        }
    }

    /**
     * Arms the hit-delay slots only while they hold -1, so later hits do not restart them. Slot 11
     * gets the reaction type: 4 for a guard (row 6), 2 for a player hit and 3 otherwise. Slot 8
     * stores a vertical point, either width or the middle of the hurt box. Slot 9 stores the
     * horizontal middle of the hurt box, so updateDrawCoords must have run first.
     */
    public final void startHitDelay(int kind) {
        if (this.itemIds[7] == -1) {
            this.itemIds[7] = 0;
        }
        if (kind != 2 && this.itemIds[10] == -1) {
            this.itemIds[10] = 0;
            if (this.extentY == 6) {
                this.itemIds[11] = 4;
            } else if (kind == 0) {
                this.itemIds[11] = 2;
            } else {
                this.itemIds[11] = 3;
            }
            if (this.itemIds[11] == 4) {
                this.itemIds[8] = this.width;
                this.grabDir = this.flags;
            } else {
                this.itemIds[8] = (this.level.hitBoxLeft + this.level.hitBoxRight) / 2;
                this.grabDir = this.level.player.flags;
            }
            this.itemIds[9] = (this.level.hurtBoxLeft + this.level.hurtBoxRight) / 2;
        }
    }

    /**
     * Same test as the general branch of isTouchingPlayer, but with the caller's range and no
     * attackReach term. The lower bound on the player's bottom is width - playerHeight - 1.
     */
    public final boolean isNearPlayer(int range) {
        return (this.flags == 0 && this.level.player.left >= this.y - range && this.level.player.right <= this.y + this.level.playerWidth
                || this.flags == 1 && this.level.player.left >= this.y && this.level.player.right <= this.y + this.level.playerWidth + range) && this.level.player.bottom <= this.width + this.level.hitBoxOffsetR
                && this.level.player.bottom > this.width - this.level.playerHeight - 1;
    }

    /**
     * Publishes this frame's attack and hurt boxes into level from the per-kind tables at row x+2,
     * entry margin. A margin of -1 clears both states to 0. Entries with fewer than 4 values set
     * state 1. Complete boxes set state 4. Nothing is touched while attackBoxes is null.
     */
    public final void updateDrawCoords() {
        if (this.margin == -1) {
            this.level.atkBoxState = 0;
            this.level.hurtBoxState = 0;
        } else if (this.level.attackBoxes != null) {
            // Facing 1 adds the offsets to y directly.
            if (this.flags == 1) {
                if (this.level.attackBoxes[this.x + 2][this.margin].length >= 4) {
                    this.level.atkBoxLeft = this.y + this.level.attackBoxes[this.x + 2][this.margin][0];
                    this.level.atkBoxRight = this.y + this.level.attackBoxes[this.x + 2][this.margin][2];
                    this.level.atkBoxBottom = this.width + this.level.attackBoxes[this.x + 2][this.margin][3];
                    this.level.atkBoxTop = this.width + this.level.attackBoxes[this.x + 2][this.margin][1];
                    this.level.atkBoxState = 4;
                    if (this.attackPhase == 2) {
                        this.level.atkBoxState = -4;
                    }
                } else {
                    this.level.atkBoxState = 1;
                }
                if (this.level.hurtBoxes[this.x + 2][this.margin].length >= 4) {
                    this.level.hurtBoxLeft = this.y + this.level.hurtBoxes[this.x + 2][this.margin][0];
                    this.level.hurtBoxRight = this.y + this.level.hurtBoxes[this.x + 2][this.margin][2];
                    // hitBoxLeft and hitBoxRight hold vertical bounds. checkHit compares them with
                    // the caller's top and bottom.
                    this.level.hitBoxRight = this.width + this.level.hurtBoxes[this.x + 2][this.margin][3];
                    this.level.hitBoxLeft = this.width + this.level.hurtBoxes[this.x + 2][this.margin][1];
                    this.level.hurtBoxState = 4;
                } else {
                    this.level.hurtBoxState = 1;
                }
            } else {
                if (this.level.attackBoxes[this.x + 2][this.margin].length >= 4) {
                    this.level.atkBoxLeft = this.y + this.level.playerWidth - this.level.attackBoxes[this.x + 2][this.margin][2];
                    this.level.atkBoxRight = this.y + this.level.playerWidth - this.level.attackBoxes[this.x + 2][this.margin][0];
                    this.level.atkBoxBottom = this.width + this.level.attackBoxes[this.x + 2][this.margin][3];
                    this.level.atkBoxTop = this.width + this.level.attackBoxes[this.x + 2][this.margin][1];
                    this.level.atkBoxState = 4;
                    if (this.attackPhase == 2) {
                        this.level.atkBoxState = -4;
                    }
                } else {
                    this.level.atkBoxState = 1;
                }
                if (this.level.hurtBoxes[this.x + 2][this.margin].length >= 4) {
                    this.level.hurtBoxLeft = this.y + this.level.playerWidth - this.level.hurtBoxes[this.x + 2][this.margin][2];
                    this.level.hurtBoxRight = this.y + this.level.playerWidth - this.level.hurtBoxes[this.x + 2][this.margin][0];
                    this.level.hitBoxRight = this.width + this.level.hurtBoxes[this.x + 2][this.margin][3];
                    this.level.hitBoxLeft = this.width + this.level.hurtBoxes[this.x + 2][this.margin][1];
                    this.level.hurtBoxState = 4;
                } else {
                    this.level.hurtBoxState = 1;
                }
            }
        }

    }

    /**
     * Moves in the facing direction like moveBy, but the row stays alone while level.holding is
     * set. Row 4 is always kept, rows 6 and 9 become 9, rows 20 and 7 are kept, and any other row
     * becomes walking row 1.
     */
    public final void advance(int dist) {
        if (this.flags == 1) {
            this.y += dist;
        } else {
            this.y -= dist;
        }
        if (this.extentY != 4 && !this.level.holding) {
            if (this.extentY == 6 || this.extentY == 9) {
                this.extentY = 9;
            } else if (this.extentY != 20 && this.extentY != 7) {
                this.extentY = 1;
            }
        }
    }

    /**
     * Resolves one incoming box against the hurt box last published by updateDrawCoords. The right
     * edge must be strictly past the hurt box's left edge. hitType 0 is a player attack, 1 is an
     * attack from level.enemies[enemyIndex] and 2 is a special hit. Any other value skips the
     * reactions and takes the final damage formula.
     */
    public final void checkHit(int boxLeft, int boxRight, int boxTop, int boxBottom, int hitType) {
        if (boxLeft <= this.level.hurtBoxRight && boxRight > this.level.hurtBoxLeft && boxTop <= this.level.hitBoxRight && boxBottom >= this.level.hitBoxLeft) {
            if (hitType == 0) {
                this.itemIds[5] = 1;
                // Assumes the player's state is at least 15, since it indexes comboFrames by state
                // - 15.
                this.level.comboLevel = this.level.comboFrames[this.level.player.state - 15];
            } else {
                this.itemIds[5] = 2;
                this.itemIds[12] = 0;
                if (hitType == 1) {
                    if (this.level.mode == 0) {
                        this.level.enemies[this.level.enemyIndex].state = 103;
                    }
                    // For attackType 1 kinds hit from the other side, this object is placed 15
                    // pixels beside anchorX and then kept inside the level.
                    if (this.level.attackType[this.x] == 1 && this.level.enemies[this.level.enemyIndex].flags != this.flags) {
                        if (this.flags == 1) {
                            this.y = this.anchorX - 15;
                        } else {
                            this.y = this.anchorX + 15;
                        }
                        this.clampToLevel();
                    }
                }
            }
            // Reactions are skipped in state 3 unless hitType is 2, and always skipped for kinds
            // 26 and up. Row 4 is the stagger row, and row 6 is a guard when the attacker faces
            // this object on the ground.
            if ((this.state != 3 || hitType == 2) && this.x < 26) {
                if (hitType == 1 && this.level.attackType[this.x] < 0) {
                    if (this.level.attackType[this.x] == -2 && this.extentY == 15) {
                        if (this.animStep >= this.level.waitRanges[this.x][0] && this.animStep <= this.level.waitRanges[this.x][1] && hitType == 1 && this.state != 8) {
                            this.extentY = 14;
                            this.state = 8;
                        }
                    } else if (this.level.attackType[this.x] == -3) {
                        if (this.flags != this.level.player.flags && this.riseState == 0 && this.extentY < 15) {
                            this.extentY = 6;
                        } else {
                            this.extentY = 4;
                        }
                        this.frameIndex = 0;
                        this.setAnimation(2);
                    }
                } else if (hitType == 2) {
                    this.extentY = 4;
                    this.frameIndex = 0;
                    this.setAnimation(2);
                } else if (this.hitState == 2) {
                    if (this.extentY >= 15) {
                        // A row at or above 15 is interrupted only for kinds below 24, and only
                        // when hit from behind or while animStep is inside waitRanges[x].
                        if (this.x < 24 && (this.flags == this.level.player.flags || this.animStep >= this.level.waitRanges[this.x][0] && this.animStep <= this.level.waitRanges[this.x][1])) {
                            this.extentY = 4;
                            this.frameIndex = 0;
                            this.setAnimation(2);
                        }
                    } else if (this.flags != this.level.player.flags && this.riseState == 0) {
                        if (this.x >= 24) {
                            if (this.extentY != 14) {
                                this.extentY = 6;
                            }
                            if (this.level.player.state == 20 || hitType == 1) {
                                this.extentY = 4;
                                this.frameIndex = 0;
                            }
                        } else {
                            this.extentY = 6;
                        }
                        this.setAnimation(2);
                    } else {
                        this.extentY = 4;
                        this.frameIndex = 0;
                        this.setAnimation(2);
                    }
                } else if (this.extentY < 15) {
                    this.extentY = 4;
                    this.frameIndex = 0;
                    this.setAnimation(2);
                } else if (this.level.attackType[this.x] != -2 && this.extentY <= 16 && this.level.waitRanges[this.x].length > 1 && this.animStep >= this.level.waitRanges[this.x][0]
                        && this.animStep <= this.level.waitRanges[this.x][1]) {
                    this.extentY = 4;
                    this.frameIndex = 0;
                    if (this.level.resetFlag[this.x] == 1) {
                        this.state = 1;
                        this.itemIds[2] = 0;
                    }
                    this.setAnimation(2);
                }
            }
            // Player hits on pushFlag kinds in the stagger row shove this object 4 pixels along
            // the player's facing.
            if (this.extentY == 4 && hitType == 0 && this.level.pushFlag[this.x] == 1) {
                if (this.level.player.flags == 1) {
                    this.y += 4;
                } else {
                    this.y -= 4;
                }
                this.clampToLevel();
            }
            this.startHitDelay(hitType);
            this.level.hitFlag = 1;
            this.level.criticalHit = 0;
            this.level.totalDamage = 100;
            // A critical hit happens for a player in state 20, for a strike from behind (same
            // facing and attacker behind this body), or while this object is in state 8 or rising.
            if (hitType == 0) {
                if (this.level.player.state == 20) {
                    this.level.criticalHit = 1;
                } else if (this.state != 8 && this.riseState != 1) {
                    if (this.level.player.flags == this.flags) {
                        if (this.level.player.flags == 1) {
                            if (this.level.player.right <= this.y) {
                                this.level.criticalHit = 1;
                            }
                        } else if (this.level.player.left >= this.y + this.level.playerWidth) {
                            this.level.criticalHit = 1;
                        }
                    }
                } else {
                    this.level.criticalHit = 1;
                }
            } else if (hitType == 1) {
                if (this.state != 8 && this.riseState != 1) {
                    if (this.level.enemies[this.level.enemyIndex].flags == this.flags) {
                        this.level.criticalHit = 1;
                    }
                } else {
                    this.level.criticalHit = 1;
                }
            }
            if (hitType < 2) {
                if (this.level.keyItems[hitType] <= this.hitBonus) {
                    // Once the enemy's level hitBonus reaches the upgrade level keyItems, damage
                    // falls off linearly with integer division. Base 40, level 10 and hitBonus 20
                    // give 40*15/25 = 24. A hitBonus 25 or more above the level gives 0 after the clamp.
                    this.level.damage = this.level.baseDamages[hitType] * (this.level.keyItems[hitType] + 25 - this.hitBonus) / 25;
                    if (this.level.damage < 0) {
                        this.level.damage = 0;
                    }
                } else {
                    this.level.damage = this.level.baseDamages[hitType];
                }
                // For example, with playerHealth 60 and damage 24 the total is 30 + 24 = 54. In
                // guard row 6 the division by 3 makes it 18 before any critical bonus.
                this.level.totalDamage = this.level.playerHealth / 2 + this.level.damage;
                if (this.extentY == 6) {
                    this.level.totalDamage /= 3;
                }
                if (this.level.criticalHit == 1) {
                    this.level.totalDamage += this.level.bonusDamage;
                    this.level.triggerEffect(2);
                }
            } else if (hitType == 2) {
                this.level.criticalHit = 1;
                this.level.totalDamage = this.level.bonusDamage + this.level.baseDamages[hitType];
            } else {
                this.level.totalDamage = this.level.bonusDamage + this.level.playerHealth / 2;
            }
            // Shows the damage number near the horizontal centre, jittered by randomOffset(10),
            // and 55 pixels above the top of the body.
            this.level.menu.addEffectSlot(this.level.totalDamage, this.y + this.level.playerWidth / 2 - 32 + this.level.randomOffset(10), this.width - this.level.playerHeight - 55, this.level.criticalHit);
            this.health -= this.level.totalDamage;
            if (this.health > 0) {
                // Survivors may be launched. groundY is saved only when not already airborne, so a
                // juggle keeps the original ground line.
                if (hitType == 0 && this.level.attackFlags[this.x] == 1) {
                    if (this.extentY == 4 && this.level.player.state >= 16 && this.level.player.state <= 17) {
                        if (this.riseState == 0) {
                            this.groundY = this.width;
                        }
                        this.riseState = 1;
                        this.jumpStep = 0;
                    }
                } else if (hitType == 2) {
                    if (this.level.riseFlags[this.x] == 1) {
                        if (this.riseState == 0) {
                            this.groundY = this.width;
                        }
                        this.riseState = 1;
                        this.jumpStep = 0;
                    } else if (this.level.riseFlags[this.x] == 2) {
                        this.extentY = 14;
                        this.state = 8;
                    }
                }
            }
            // For attackFlags 2 kinds, a player in state 18 or 19 at step 8 or later grabs this
            // object. It then faces the side of the player's mirrored x.
            if (this.level.attackFlags[this.x] == 2) {
                if ((this.level.player.state == 18 || this.level.player.state == 19) && this.level.player.animStep >= 8) {
                    this.grabbed = true;
                    this.itemIds[0] = 0;
                    if (this.level.player.y + this.level.mirrorX < this.y + this.level.playerWidth) {
                        this.flags = 0;
                    } else {
                        this.flags = 1;
                    }
                }
            } else if (this.riseState == 1 && this.level.rideFlags[this.x] == 1 && (this.level.player.state == 18 || this.level.player.state == 19) && this.level.player.animStep >= 8) {
                this.extentY = 12;
                if (this.level.player.y + this.level.mirrorX < this.y + this.level.playerWidth) {
                    this.flags = 0;
                } else {
                    this.flags = 1;
                }
            }
            // A survivor hit from behind outside state 8 reacts. Kinds below 20 go to state 0 and
            // restart counter itemIds[4]. Kinds 20 to 25 turn around at once.
            if (this.health > 0 && this.level.player.flags == this.flags && this.state != 8 && (this.flags == 1 && this.level.player.left < this.y + this.level.playerWidth || this.flags == 0 && this.level.player.right > this.y) && this.state != 0 && (this.itemIds[1] == 0 || this.state != 1)) {
                if (this.x < 20) {
                    this.state = 0;
                    this.itemIds[4] = 0;
                } else if (this.x < 26) {
                    this.flipDirection();
                }
            }
            this.itemIds[2] = 0;
        }
    }

    /**
     * Draws effect slot index of the current frame. selectSprite is called first, and the draw
     * then reads the level's sprite fields. Facing 1 adds the offsets. Facing 0 mirrors around
     * mirrorX, subtracting spriteFlip plus the offset in mirrorMode 0, or spriteFlag plus the
     * offset otherwise. The view position is passed negated as the camera shift.
     */
    public final void drawEffect(int index) {
        if (this.flags == 1) {
            this.level.selectSprite(this.level.animBase - 106);
            this.level.screen.drawImageRegion(this.level.spriteSheet, this.level.spriteId, this.level.spriteIndex, this.level.spriteFlip, this.level.spriteFlag, this.y + this.level.effectOffsets[this.x][this.margin][index][1], this.width + this.level.effectOffsets[this.x][this.margin][index][2], this.level.spriteAlpha, -this.level.viewX, -this.level.viewY);
        } else {
            this.level.selectSprite(this.level.animBase - 106);
            if (this.level.mirrorMode == 0) {
                this.level.screen.drawImageRegion(this.level.spriteSheet, this.level.spriteId, this.level.spriteIndex, this.level.spriteFlip, this.level.spriteFlag, this.y + this.level.mirrorX - (this.level.spriteFlip + this.level.effectOffsets[this.x][this.margin][index][1]), this.width + this.level.effectOffsets[this.x][this.margin][index][2], this.level.spriteAlpha, -this.level.viewX, -this.level.viewY);
            } else {
                this.level.screen.drawImageRegion(this.level.spriteSheet, this.level.spriteId, this.level.spriteIndex, this.level.spriteFlip, this.level.spriteFlag, this.y + this.level.mirrorX - this.level.spriteFlag - this.level.effectOffsets[this.x][this.margin][index][1], this.width + this.level.effectOffsets[this.x][this.margin][index][2], this.level.spriteAlpha, -this.level.viewX, -this.level.viewY);
            }
        }
    }

    /**
     * Copies row animBase - 133 of spriteTable into the four sprite fields and draws from
     * spriteSheet2. It uses alpha 0 and the same offsets, with no mirroring for either facing.
     */
    public final void drawStatic(int index) {
        int offset = this.level.animBase - 133;
        this.level.spriteId = this.level.spriteTable[offset][0];
        this.level.spriteIndex = this.level.spriteTable[offset][1];
        this.level.spriteFlip = this.level.spriteTable[offset][2];
        this.level.spriteFlag = this.level.spriteTable[offset][3];
        this.level.screen.drawImageRegion(this.level.spriteSheet2, this.level.spriteId, this.level.spriteIndex, this.level.spriteFlip, this.level.spriteFlag, this.y + this.level.effectOffsets[this.x][this.margin][index][1], this.width + this.level.effectOffsets[this.x][this.margin][index][2], 0, -this.level.viewX, -this.level.viewY);
    }

    public final void flipDirection() {
        if (this.flags == 0) {
            this.flags = 1;
        } else {
            this.flags = 0;
        }
    }

    /**
     * Advances one frame on row extentY of animation set x+offset and stores it in margin. An
     * offset of 0 also applies input rules and combo resets. A positive offset applies the state
     * changes that follow finished rows.
     */
    public final void setAnimation(int offset) {
        // A walking row falls back to idle when not locked or frozen and either no key is held or
        // the key code is none of the four listed.
        if (offset == 0 && this.extentY == 1 && !this.level.lockedAnim && (!this.level.frozen && !this.level.keyHeld || !this.level.frozen && this.level.keyCode != 52 && this.level.keyCode != 54 && this.level.keyCode != -3 && this.level.keyCode != -4)) {
            this.extentY = 0;
        }
        if (this.prevState != this.extentY) {
            this.frameIndex = 0;
        }
        // While rising in the stagger row, the frame stops at the second-last one. A 6-frame row
        // is capped at index 4.
        if (this.riseState == 1 && this.extentY == 4) {
            if (this.frameIndex >= this.level.animFrames[this.x + offset][this.extentY].length - 1) {
                this.frameIndex = this.level.animFrames[this.x + offset][this.extentY].length - 2;
            }
        } else if (this.frameIndex >= this.level.animFrames[this.x + offset][this.extentY].length) {
            this.waitCount = 0;
            if (offset == 0) {
                this.level.fromAttack = false;
                if (this.extentY >= 16 && (this.level.comboLevel < 3 || this.extentY > 17)) {
                    this.level.comboLevel = 0;
                }
            }
            if (this.level.roleClickBoxes[this.x + offset][this.extentY][0] == 0) {
                this.frameIndex = 0;
            } else {
                // roleClickBoxes[..][0] counts closing frames to loop. 0 restarts the animation; a
                // length-8 animation with 3 jumps back to frame 5.
                this.frameIndex = this.level.animFrames[this.x + offset][this.extentY].length - this.level.roleClickBoxes[this.x + offset][this.extentY][0];
            }
            // Finished rows with a positive offset change state. Rows from 15 up go to state 12,
            // or to 14 for kind 3 on row 15. Row 5 goes to state 11. Stagger in state 8 moves on
            // to row 14, and kind 4 starts that row 4 frames before its end.
            if (offset > 0) {
                if (this.extentY >= 15 && this.x < 26) {
                    if (this.x == 3 && this.extentY == 15) {
                        this.state = 14;
                    } else {
                        this.state = 12;
                    }
                    this.itemIds[4] = 0;
                } else if (this.extentY == 5) {
                    this.state = 11;
                    this.endFrame = -1;
                } else if (this.state == 8 && this.extentY == 4) {
                    this.extentY = 14;
                    if (this.x == 4) {
                        this.frameIndex = this.level.animFrames[this.x + offset][this.extentY].length - 4;
                    }
                }
            }
            this.level.animFlag = this.level.roleClickBoxes[this.x + offset][this.extentY][1];
            // While holding, finished rows 15 and up move to row 3, except that row 22 moves to 13
            // and row 20 stays. Otherwise an animFlag of 0 returns to idle row 0.
            if (offset == 0 && this.level.holding && this.extentY >= 15) {
                if (this.extentY != 20) {
                    if (this.extentY != 22) {
                        this.extentY = 3;
                    } else {
                        this.extentY = 13;
                    }
                }
            } else if (this.level.animFlag == 0) {
                this.extentY = 0;
            }
        }
        this.margin = this.level.animFrames[this.x + offset][this.extentY][this.frameIndex];
        this.animStep = this.frameIndex;
        this.frameIndex++;
        this.prevState = this.extentY;
        // Kinds whose effectFrames entry is enabled trigger effect 2 when the frame reaches the
        // listed value.
        if (this.level.effectFrames[this.x][0] == 1 && this.margin == this.level.effectFrames[this.x][1]) {
            this.level.triggerEffect(2);
        }
    }

    /**
     * Enters the pause with the idle row. When tickCounter on slot 3 with limit 12 returns true,
     * the pause ends and this object turns. applyMove keeps calling it every step until then.
     */
    public final void stopMoving() {
        this.itemIds[1] = 1;
        this.extentY = 0;
        if (GameState.tickCounter(this.itemIds, 3, 12)) {
            this.itemIds[1] = 0;
            this.flipDirection();
        }
    }

    /**
     * Walks in the facing direction and shows walking row 1, but keeps the stagger row 4 and row
     * 12.
     */
    public final void moveBy(int amount) {
        if (this.flags == 1) {
            this.y += amount;
        } else {
            this.y -= amount;
        }
        if (this.extentY != 4 && this.extentY != 12) {
            this.extentY = 1;
        }
    }

    /**
     * Counts frames in itemIds[4] while endFrame is 1 and the player is behind this object within
     * its vertical band. Kind 1 turns after 40 frames and other kinds after 20, clearing the pause
     * and slot 3.
     */
    public final void tryChase() {
        if (this.endFrame == 1 && (this.flags == 1 && this.y > this.level.player.right || this.flags == 0 && this.y + this.level.playerWidth < this.level.player.left) && this.level.player.bottom <= this.width && this.level.player.bottom >= this.width - this.level.playerHeight) {
            this.itemIds[4]++;
            if (this.x == 1) {
                if (this.itemIds[4] >= 40) {
                    this.itemIds[4] = 0;
                    this.flipDirection();
                    this.itemIds[1] = 0;
                    this.itemIds[3] = 0;
                }
            } else if (this.itemIds[4] >= 20) {
                this.itemIds[4] = 0;
                this.itemIds[1] = 0;
                this.itemIds[3] = 0;
                this.flipDirection();
            }
        }
    }

    /**
     * Despite the name, this compares y with the start point itemIds[0]. It is true once the body
     * has moved sightRange[x] beyond it in the facing direction. For example, with start 200,
     * range 64 and facing 0, it becomes true at y 136 or less. A range of 0 disables the test.
     */
    public final boolean isPlayerInRange() {
        return this.level.sightRange[this.x] != 0 && (this.flags == 0 && this.itemIds[0] - this.y >= this.level.sightRange[this.x] || this.flags == 1 && this.y - this.itemIds[0] >= this.level.sightRange[this.x]);
    }

    /**
     * During row 5 or 12, the body slides against its facing by stepTable[x+2][animStep] pixels
     * per frame. It is then clamped to the map, stopped at walls just above the feet, and stopped
     * at -1 tiles on the ground line.
     */
    public final void applyRecoil() {
        if ((this.extentY == 5 || this.extentY == 12) && this.animStep < this.level.stepTable[this.x + 2].length) {
            if (this.flags == 0) {
                this.y += this.level.stepTable[this.x + 2][this.animStep];
            } else {
                this.y -= this.level.stepTable[this.x + 2][this.animStep];
            }
            if (this.y < 0) {
                this.y = 0;
            } else if (this.y + this.level.playerWidth + 1 > this.level.mapWidth) {
                this.y = this.level.mapWidth - this.level.playerWidth - 1;
            }
            // The scan starts at the trailing side and moves in the direction of travel, so the
            // first wall hit is the nearest one. With tileSize 16 and a wall at tile 5, y becomes
            // 80 - playerWidth - 1.
            if (this.flags == 0) {
                for (int tile = this.y / this.level.tileSize; tile <= (this.y + this.level.playerWidth) / this.level.tileSize; tile++) {
                    if (this.level.tileMap[tile][(this.width - 1) / this.level.tileSize] > this.level.groundTile) {
                        this.y = tile * this.level.tileSize - this.level.playerWidth - 1;
                        tile = 1000;
                    }
                }
            } else {
                for (int tile = (this.y + this.level.playerWidth) / this.level.tileSize; tile >= this.y / this.level.tileSize; tile--) {
                    if (this.level.tileMap[tile][(this.width - 1) / this.level.tileSize] > this.level.groundTile) {
                        this.y = tile * this.level.tileSize + this.level.tileSize + 1;
                        tile = -1;
                    }
                }
            }
            // A rising body tests -1 tiles on its saved ground line rather than its airborne
            // height. A falling body skips this test.
            if (this.riseState < 2) {
                if (this.riseState == 0) {
                    this.level.scanY = this.width;
                } else {
                    this.level.scanY = this.groundY;
                }
                if (this.flags == 0) {
                    for (int tile = this.y / this.level.tileSize; tile <= (this.y + this.level.playerWidth) / this.level.tileSize; tile++) {
                        if (this.level.tileMap[tile][this.level.scanY / this.level.tileSize] == -1) {
                            this.y = tile * this.level.tileSize - this.level.playerWidth - 1;
                            tile = 1000;
                        }
                    }
                } else {
                    for (int tile = (this.y + this.level.playerWidth) / this.level.tileSize; tile >= this.y / this.level.tileSize; tile--) {
                        if (this.level.tileMap[tile][this.level.scanY / this.level.tileSize] == -1) {
                            this.y = tile * this.level.tileSize + this.level.tileSize;
                            tile = -1;
                        }
                    }
                }
            }
        }
    }

    /**
     * After 8 frames of counting in itemIds[4], this object turns only when the player faces the
     * same way and is behind it. It then switches to state 1 and clears slots 1 to 4 for a fresh
     * walk.
     */
    public final void updateIdle() {
        this.itemIds[4]++;
        if (this.itemIds[4] >= 8) {
            if ((this.level.player.flags != this.flags || (this.level.player.flags != 1 || this.level.player.left >= this.y + this.level.playerWidth) && (this.level.player.flags != 0 || this.level.player.right <= this.y))) {
            } else {
                this.flipDirection();
            }
            this.itemIds[4] = 0;
            this.state = 1;
            this.itemIds[3] = 0;
            this.itemIds[1] = 0;
            this.itemIds[2] = 0;
        }
        if (this.extentY != 4 && this.extentY != 12) {
            this.extentY = 0;
        }
    }

    public final void moveBackward(int amount) {
        if (this.flags == 1) {
            this.y -= amount;
        } else {
            this.y += amount;
        }
    }

    /**
     * Only kinds with lockedTurn set turn, at endFrame 1 in state 1 or 12 with the player behind.
     * Kind 6 also switches to row 7.
     */
    public final void turnAtPlayer() {
        if (this.level.lockedTurn[this.x] == 1 && this.endFrame == 1 && (this.flags == 1 && this.y > this.level.player.right || this.flags == 0 && this.y + this.level.playerWidth < this.level.player.left) && (this.state == 1 || this.state == 12)) {
            this.flipDirection();
            if (this.x == 6) {
                this.extentY = 7;
            }
        }
    }

    /**
     * Pushes the body back inside the map, with a 4-pixel margin on the right, and out of -1 tiles
     * on the ground line or walls above groundTile. Only the first matching correction is made in
     * each call. A rising body tests against groundY instead of its airborne height.
     */
    public final void clampToLevel() {
        if (this.riseState != 1) {
            this.level.scanY = this.width;
        } else {
            this.level.scanY = this.groundY;
        }
        if (this.y < 0) {
            this.y = 0;
        } else if (this.y + this.level.playerWidth > this.level.mapWidth - 4) {
            this.y = this.level.mapWidth - 4 - this.level.playerWidth;
        } else if (this.level.tileMap[(this.y + this.level.playerWidth) / this.level.tileSize][this.level.scanY / this.level.tileSize] == -1) {
            this.y = (this.y + this.level.playerWidth) / this.level.tileSize * this.level.tileSize - this.level.playerWidth - 1;
        } else if (this.level.tileMap[this.y / this.level.tileSize][this.level.scanY / this.level.tileSize] == -1) {
            this.y = this.y / this.level.tileSize * this.level.tileSize + this.level.tileSize;
        } else if (this.level.tileMap[this.y / this.level.tileSize][(this.width - 1) / this.level.tileSize] > this.level.groundTile) {
            this.y = this.y / this.level.tileSize * this.level.tileSize + this.level.tileSize;
        } else if (this.level.tileMap[(this.y + this.level.playerWidth) / this.level.tileSize][(this.width - 1) / this.level.tileSize] > this.level.groundTile) {
            this.y = (this.y + this.level.playerWidth) / this.level.tileSize * this.level.tileSize - this.level.playerWidth - 1;
        }
    }

    /**
     * Same tests as clampToLevel except that only the left map edge is checked. Any correction
     * also sets state 15 and row 7.
     */
    public final void handleWallBump() {
        if (this.riseState != 1) {
            this.level.scanY = this.width;
        } else {
            this.level.scanY = this.groundY;
        }
        if (this.y < 0) {
            this.y = 0;
            this.state = 15;
            this.extentY = 7;
        } else if (this.level.tileMap[(this.y + this.level.playerWidth) / this.level.tileSize][this.level.scanY / this.level.tileSize] == -1) {
            this.y = (this.y + this.level.playerWidth) / this.level.tileSize * this.level.tileSize - this.level.playerWidth - 1;
            this.state = 15;
            this.extentY = 7;
        } else if (this.level.tileMap[this.y / this.level.tileSize][this.level.scanY / this.level.tileSize] == -1) {
            this.y = this.y / this.level.tileSize * this.level.tileSize + this.level.tileSize;
            this.state = 15;
            this.extentY = 7;
        } else if (this.level.tileMap[this.y / this.level.tileSize][(this.width - 1) / this.level.tileSize] > this.level.groundTile) {
            this.y = this.y / this.level.tileSize * this.level.tileSize + this.level.tileSize;
            this.state = 15;
            this.extentY = 7;
        } else if (this.level.tileMap[(this.y + this.level.playerWidth) / this.level.tileSize][(this.width - 1) / this.level.tileSize] > this.level.groundTile) {
            this.y = (this.y + this.level.playerWidth) / this.level.tileSize * this.level.tileSize - this.level.playerWidth - 1;
            this.state = 15;
            this.extentY = 7;
        }
    }

    /**
     * Moves width up by 14 - 2*jumpStep each frame (14 - 5*jumpStep in rows 5 and 12), and capped
     * 30 pixels above groundY. When the normal step reaches 0 at jumpStep 7, slot 13 holds it
     * there for 6 frames. jumpStep stops growing past 12, so the normal fall settles at 10 pixels
     * per frame.
     */
    public final void updateJump() {
        if (this.extentY != 5 && this.extentY != 12) {
            this.width -= 14 - (this.jumpStep << 1);
        } else {
            this.width -= 14 - this.jumpStep * 5;
        }
        if (this.groundY - this.width > 30) {
            this.width = this.groundY - 30;
        }
        if (14 - (this.jumpStep << 1) >= 0 || 14 - (this.jumpStep << 1) >= -10) {
            if (14 - (this.jumpStep << 1) == 0) {
                this.itemIds[13]++;
                if (this.itemIds[13] >= 6) {
                    this.itemIds[13] = 0;
                    this.jumpStep++;
                }
            } else {
                this.jumpStep++;
            }
        }
        // On reaching groundY, normal rows wait until slot 13 passes 3 before ending the launch
        // and returning to idle. Rows 5 and 12 end at once. State 8 returns to 1.
        if (this.width > this.groundY) {
            this.width = this.groundY;
            if (this.extentY != 5 && this.extentY != 12) {
                this.itemIds[13]++;
                if (this.itemIds[13] > 3) {
                    this.itemIds[13] = 0;
                    this.riseState = 0;
                    this.jumpStep = 0;
                    this.extentY = 0;
                    if (this.state == 8) {
                        this.state = 1;
                    }
                }
            } else {
                this.riseState = 0;
                this.jumpStep = 0;
                if (this.state == 8) {
                    this.state = 1;
                }
            }
        }
    }

    /**
     * Each drop frame first saves the current height in groundY, so a following landOnGround scans
     * exactly the rows crossed. Kind 10 falls 4, 8, 12, 16, 20 pixels; other kinds fall 5, 10, 15,
     * 20, 25. jumpStep stops at 4, so the speed then stays constant.
     */
    public final void updateFall() {
        if (this.riseState == 2) {
            this.groundY = this.width;
            if (this.x == 10) {
                this.width += (this.jumpStep << 2) + 4;
            } else {
                this.width += this.jumpStep * 5 + 5;
            }
            if (this.jumpStep < 4) {
                this.jumpStep++;
            }
        }
    }
}
