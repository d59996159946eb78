import java.io.IOException;

/**
 * Stage scripts and the in-stage banner drawn over them. Holds the back-reference
 * to the GameState it lives in.
 */
public final class Stage {
  /** The running stage number. */
  int stage;

  GameState game;

  /** Temporary used when swapping enemy slots 0 and 1. */
  private Player2 tempEntity;
  /** Per-stage state: [0] script phase, [1] phase counter,
   * [2] phase sub-step, [3] banner image frame count. Reset every enterStage. */
  public int[] flags;
  /** Help-text blink counter, wrapped 0..4. */
  private int blinkFrame;

  /** Per-step y offsets used by stepPlayer, one row per phase id. */
  private byte[][] moveSteps;

  public Stage(GameState game) {
    flags = new int[4];
    blinkFrame = 0;
    // Step sizes are indexed by animStep 0..3: row 0 gives 12, 8, 4, 0 px. phaseId must be 0 or 1.
    moveSteps = new byte[][] { { 12, 8, 4, 0 }, { 8, 4, 4, 0 } };
    this.game = game;
  }

  /** Renders the stage banner bars, help text and stage effects; does nothing
   * outside stages 1..12. */
  public final void render() {
    if (stage > 0 && stage < 13) {
      // The counter cycles through 0..4, five frames per cycle. The check below shows the text for
      // 0, 1 and 4 and hides it for 2 and 3.
      blinkFrame++;
      if (blinkFrame > 4) {
        blinkFrame = 0;
      }
      game.screen.fillRect(0, 0, 0, 320, 28);
      game.screen.fillRect(0, 0, 212, 320, 28);
      if (flags[3] < 0x10) {
        game.screen.drawImageAt(game.screenImage, 160,
            120 - game.unit * 3, 33, 0, 0);
      }
      // The banner image shows while the count is under 16. The cap at 20 stops growth, and only
      // enterStage brings it back.
      flags[3]++;
      if (flags[3] >= 20)
        flags[3] = 20;
      /* help text: "0键跳过教学" ("press 0 to skip tutorial"), blinking two frames
       * on, two off */
      if ((blinkFrame / 2) % 2 == 0) {
        game.screen.drawColoredText(0xffffff, "\u0030\u952e\u8df3\u8fc7\u6559\u5b66", 160, 4,
            17);
      }
      // Stages 1..12 map to effect indexes 0..11.
      game.screen.drawTip(stage - 1);
      if (stage == 3) {
        /* stage 3 draws extra sprites chosen by the phase and the player's facing */
        if (flags[0] < 2) {
          // Each game.flags[14] value selects a block of nine sprites. With a value of 1, the three
          // branches use sprites 16, 14 and 12.
          game.screen.drawImageAt(game.sprites[game.flags[14] * 9 + 7], game.unit * 2, game.unit * 12, 0, 0, 0);
        } else if (game.player.flags == 1) {
          game.screen.drawImageAt(game.sprites[game.flags[14] * 9 + 5], game.unit * 2, game.unit * 12, 0, 0, 0);
          game.screen.drawImageAt(game.sprites[19], game.unit * 2 + 16, game.unit * 12, 0, 0, 0);
        } else {
          game.screen.drawImageAt(game.sprites[game.flags[14] * 9 + 3], game.unit * 2, game.unit * 12, 0, 0, 0);
          game.screen.drawImageFlipped(game.sprites[19], game.unit, game.unit * 12, 0, 2, 0, 0);
        }
      }
    }
  }

  /**
   * Sets up the player and the enemies for the given stage.
   */
  public final void enterStage(int stageNumber) {
    game.stageMode = 3;
    stage = stageNumber;
    game.stageStarted = true;
    game.flags[51] = 1;
    blinkFrame = 0;
    game.stepCount = 0;
    int initialFrame;
    // Clearing all flags restarts every script at phase 0 with fresh counters and banner count.
    for (initialFrame = 0; initialFrame < flags.length; initialFrame++) {
      flags[initialFrame] = 0;
    }
    if (stageNumber == 0) {
      game.player.width = game.unit * 16;
      game.player.y = 1000;
      stage = 0;
      // Phase 100 matches no case in runScript, updateStage, updateIntro or runFinale, so those
      // scripts stay idle in stage 0.
      flags[0] = 100;
      game.screen.setTextOffset(-28);
      /* swap enemy slots 0 and 1 when slot 0 holds kind 22 */
      if (game.enemies[0].x == 22) {
        tempEntity = game.enemies[0];
        game.enemies[0] = game.enemies[1];
        game.enemies[1] = tempEntity;
        tempEntity = null;
      }
      game.enemies[0].flags = 1;
      for (int i = 0; i < game.enemies.length; i++) {
        game.enemies[i].itemIds[2] = 1000;
        game.enemies[i].health = 2000;
      }
    } else if (stageNumber == 1) {
      game.player.y = game.unit;
      game.player.width = game.unit * 13;
    } else if (stageNumber == 2 || stageNumber == 3) {
      game.player.y = game.unit * 3;
      if (stageNumber == 3) {
        game.enemies[0].itemIds[2] = 1000;
        game.enemies[0].health = 20000;
      }
    } else if (stageNumber == 13 || stageNumber == 15) {
      game.player.y = game.unit * 4;
      game.player.width = game.unit * 16;
      game.player.extentY = 0;
      game.player.flags = 1;
      game.enemies[0].itemIds[2] = 1000;
      game.enemies[0].health = 20000;
      game.enemies[0].extentY = 14;
      game.enemies[0].y = game.unit * 9;
      game.enemies[0].flags = 0;
      game.spawnEnabled = false;
      /* clear all effects and bullets */
      for (int i = 0; i < game.effects.length; i++) {
        game.effects[i] = null;
      }
      // Every bullet slot is dereferenced, so none may be null when bulletCount is positive.
      if (game.bulletCount > 0) {
        for (int i = 0; i < game.bullets.length; i++) {
          game.bullets[i].value = 0;
        }
      }
      game.bulletCount = 0;
      game.hitCount = 0;
      game.menu.effectIndex = 0;
    } else if ((stageNumber == 14 || stageNumber >= 16) && stageNumber != 33) {
      game.player.y = game.unit * 8;
      if (stageNumber >= 16) {
        game.player.y = game.unit * 4;
      }
      game.player.width = game.unit * 16;
      /* swap enemy slots 0 and 1 when slot 0 holds this stage's special kind */
      if ((stageNumber == 14 && game.enemies[0].x == 22)
          || (stageNumber == 16 && game.enemies[0].x == 24)
          || (stageNumber == 17 && game.enemies[0].x == 18)) {
        tempEntity = game.enemies[0];
        game.enemies[0] = game.enemies[1];
        game.enemies[1] = tempEntity;
        tempEntity = null;
      }
      for (int i = 0; i < game.enemies.length; i++) {
        game.enemies[i].itemIds[2] = 1000;
        game.enemies[i].health = 2000;
        if (stageNumber == 14) {
          if (game.enemies[i].x == 22) {
            game.enemies[i].y = -50;
            game.enemies[i].flags = 1;
          } else {
            game.enemies[i].extentY = 14;
          }
        }
        else if (stageNumber == 16) {
          if (game.enemies[i].x == 24) {
            game.enemies[i].y = game.baseY + 10;
            game.enemies[i].flags = 0;
          }
        } else if (stageNumber == 17) {
          game.enemies[0].extentY = 14;
          if (game.enemies[i].x == 18) {
            game.enemies[i].y = game.baseY + 20;
            game.enemies[i].flags = 0;
          }
        }
      }
    } else if (stageNumber == 33) {
      game.player.itemIds[3] = 0;
      game.player.y = 10000;
      game.enemies[0].flags = 1;
    } else if (stageNumber != 14 && stageNumber < 16) {
      game.player.y = game.unit * 2;
      if (game.enemies != null) {
        game.enemies[0].itemIds[2] = 1000;
        game.enemies[0].health = 20000;
      }
    }
  }

  /**
   * One frame of the generic stage script: waits, fires trigger event 0, waits
   * again (stage 9 also moves the player meanwhile) and then starts over.
   */
  public final void runScript() {
    // enemies may be null in this script; phase 2 then falls back to backup[0].
    if (game.enemies != null) {
      game.enemies[0].itemIds[2] = 1000;
    }
    switch (flags[0]) {
      case 0:
        if (GameState.tickCounter(flags, 1, 8)) {
          flags[0] = 1;
        }
        break;
      case 1:
        game.triggerEvent(0, 1);
        flags[0] = 2;
        if (stage == 9) {
          flags[2] = 1;
        }
        break;
      case 2:
        if (stage == 9) {
          // Stage 9 sub-steps: at 1 the player is advanced after the counter passes 8, unless in
          // action 21, until y reaches 5 units. Then 2 sets action 15 and 3 returns to 0.
          if (flags[2] == 1 && game.player.extentY != 21) {
            flags[1]++;
            if (flags[1] > 8) {
              game.player.advance(7);
              if (game.player.y >= game.unit * 5) {
                flags[2] = 2;
                flags[1] = 0;
              }
            }
          } else if (flags[2] == 2) {
            game.player.extentY = 15;
            flags[2] = 3;
          } else if (flags[2] == 3) {
            flags[2] = 0;
          }
        }
        // Stage 11, and stage 9 once its sub-step is back at 0, leave phase 2 at tickCounter(flags,
        // 1, 40). Every stage leaves at tickCounter(flags, 1, 50).
        if ((stage != 11 || !GameState.tickCounter(flags, 1, 40)) &&
            (stage != 9 || flags[2] != 0 || !GameState.tickCounter(flags, 1, 40))
            && !GameState.tickCounter(flags, 1, 50)) {
          break;
        }
        flags[0] = 0;
        if (game.enemies != null) {
          game.enemies[0].extentY = 0;
          game.enemies[0].health = 20000;
          if (stage == 9) {
            game.enemies[0].y = game.unit * 9;
            game.player.y = game.unit * 2;
          }
        } else {
          game.backup[0].itemIds[2] = 1;
        }
        break;
    }
  }

  /** Puts enemy 0 into action 6 once it overlaps the zone of a type-4 level, then moves
   * it by the step table row phaseId while its animation step is below 4. */
  public final void stepPlayer(int phaseId) {
    // Overlap test on enemy 0's horizontal span, from y to y + heights[kind + 2], against
    // zoneMin..zoneMax.
    if (game.enemies[0].extentY != 6 && game.levelLoader.levelType == 4
        && game.zoneMin <= (game.enemies[0].y + game.heights[game.enemies[0].x + 2])
        && game.zoneMax > game.enemies[0].y) {
      game.enemies[0].extentY = 6;
      resetPlayerPosition();
      // These assignments come after resetPlayerPosition and override its grabDir 0 and its
      // itemIds[8].
      game.enemies[0].grabDir = 1;
      game.enemies[0].itemIds[8] = game.enemies[0].width;
      game.enemies[0].itemIds[7] = -1;
    }
    if (game.enemies[0].extentY == 6) {
      if (game.enemies[0].animStep < 4) {
        if (game.enemies[0].flags == 1) {
          // Facing 1 moves back to the left. With phaseId 0 at animStep 0 that is 12 px.
          game.enemies[0].y -= moveSteps[phaseId][game.enemies[0].animStep];
        } else {
          game.enemies[0].y += moveSteps[phaseId][game.enemies[0].animStep];
        }
      }
    }
  }

  /**
   * Drives the script of stages 21 and 31 across its phases.
   */
  public final void updateStage() throws IOException {
    // Stage 21 runs phases 0..4 and then idles in 4, since only stage 31 acts there. Stage 31 goes
    // on through 5 and 6.
    switch (flags[0]) {
      case 0:
        flags[1]++;
        if (flags[1] >= 8) {
          flags[1] = 8;
          // Once flags[1] is held at 8, game.flags[25] drops by one each frame. Below 0 it is reset
          // to 0 and the script moves on.
          game.flags[25]--;
          if (game.flags[25] < 0) {
            game.flags[50] = 0;
            game.flags[25] = 0;
            flags[0] = 1;
            flags[1] = 0;
            if (game.level + 1 == 31) {
              game.startScript(11, 1);
            } else {
              game.startScript(10, 1);
            }
          }
        }
        break;
      case 1:
        if (!game.busy) {
          if (game.level + 1 == 21) {
            game.enemies[0].extentY = 8;
            // Stage 21 holds enemy 0 in action 8 until a kind-24 enemy shows frame 86. The enemy
            // is then sent to y 10000 to take it off the field.
            if (game.enemies[0].x == 24 && game.enemies[0].margin == 86) {
              game.enemies[0].y = 10000;
              flags[0] = 2;
            }
            break;
          }
          game.enemies[0].extentY = 17;
          flags[0] = 2;
        }
        break;
      case 2:
        if (game.level + 1 == 21) {
          if (GameState.tickCounter(flags, 1, 8)) {
            game.startScript(10, 2);
            flags[0] = 3;
          }
          break;
        }
        if (game.enemies[0].margin >= 79 && game.enemies[0].margin <= 85) {
          game.enemies[0].y += 7;
          if (game.enemies[0].margin == 83) {
            game.spawnEffect(0, game.enemies[0], 5, 0);
          }
        }
        /* a live bullet within 60 px of the player ends this phase */
        for (int bi = 0; bi < game.bullets.length; bi++) {
          // Only live bullets (timer > 0) count. Every match sets the same values, so the loop
          // needs no break.
          if (game.bullets[bi].value > 0) {
            if (game.bullets[bi].y <= game.player.y + 60) {
              game.player.extentY = 15;
              flags[0] = 3;
            }
          }
        }
        break;
      case 3:
        if (game.level + 1 == 21) {
          if (!game.busy) {
            if (game.enemyCount == 0) {
              // nextState is 0 when no enemies remain, otherwise 2. The locked input ends the
              // stage (GameState.updatePlay).
              game.nextState = 0;
            } else {
              game.nextState = 2;
            }
            flags[0] = 4;
            game.inputLocked = true;
          }
          break;
        }
        game.enemies[0].extentY = 8;
        if (game.enemies[0].x == 22 && game.enemies[0].margin == 112) {
          game.enemies[0].y = 10000;
          flags[0] = 4;
        }
        break;
      case 4:
        if (game.level + 1 == 31) {
          if (GameState.tickCounter(flags, 1, 8)) {
            game.startScript(11, 2);
            flags[0] = 5;
          }
        }
        break;
      case 5:
        if (!game.busy) {
          if (game.enemyCount == 0) {
            game.nextState = 0;
          } else {
            game.nextState = 2;
          }
          flags[0] = 6;
          game.inputLocked = true;
        }
        break;
      case 6:
        // Phase 6 is terminal; the locked input has ended the stage (GameState.updatePlay).
        game.player.advance(8);
        break;
    }
  }

  /**
   * Intro phase machine: dialogue, enemy 1 walks in, then both actors move off
   * while the screen fades out.
   */
  public final void updateIntro() throws IOException {
    // Both enemy slots are used, so enemies needs at least two entries.
    game.enemies[1].itemIds[2] = 1000;
    game.enemies[0].itemIds[2] = 1000;
    switch (flags[0]) {
      case 0:
        if (GameState.tickCounter(flags, 1, 8)) {
          flags[0] = 1;
          game.startScript(10, 4);
        }
        break;
      case 1:
        if (!game.busy) {
          game.enemies[0].extentY = 0;
          game.enemies[1].moveBy(4);
          if (game.enemies[1].y <= game.unit * 11) {
            flags[0] = 2;
            game.enemies[1].extentY = 0;
            game.startScript(10, 5);
          }
        }
        break;
      case 2:
        if (!game.busy) {
          game.enemies[1].flags = 1;
          game.enemies[1].moveBy(4);
          if (game.enemies[1].y >= game.baseY + 25) {
            flags[0] = 3;
            game.startScript(10, 6);
          }
        }
        break;
      case 3:
        if (!game.busy) {
          game.enemies[0].flags = 1;
          game.enemies[0].moveBy(7);
          game.player.advance(7);
          game.fadeOut = true;
          game.inputLocked = true;
          // game.flags[33] is only raised to 30, never lowered.
          if (game.flags[33] < 30) {
            game.flags[33] = 30;
          }
        }
        break;
    }
  }

  /**
   * Waits, starts script (7, 4), then moves enemy 0 on while the screen fades out
   * and input stays locked.
   */
  public final void runFinale() throws IOException {
    game.enemies[0].itemIds[2] = 1000;
    switch (flags[0]) {
      case 0:
        if (GameState.tickCounter(flags, 1, 8)) {
          flags[0] = 1;
          game.startScript(7, 4);
        }
        break;
      case 1:
        if (!game.busy) {
          game.enemies[0].advance(5);
          game.inputLocked = true;
          game.fadeOut = true;
          if (game.flags[33] < 30) {
            game.flags[33] = 30;
          }
        }
        break;
      default:
        break;
    }
  }

  /** Resets enemy 0's hit delay and stores its centre in itemIds[8] and itemIds[9]. */
  public final void resetPlayerPosition() {
    game.enemies[0].startHitDelay(0);
    // Acts on enemy 0 only. With width 100 and widths 20, itemIds[8] is 90; itemIds[9] is y plus
    // half of heights.
    game.enemies[0].itemIds[8] = game.enemies[0].width - game.widths[game.enemies[0].x + 2] / 2;
    game.enemies[0].itemIds[9] = game.enemies[0].y + game.heights[game.enemies[0].x + 2] / 2;
    game.enemies[0].grabDir = 0;
  }
}
