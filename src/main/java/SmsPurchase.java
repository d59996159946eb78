/*
 * Runs purchases that are paid for by text message. selectOption picks a purchase type and opens
 * its confirmation screen; type 5 only sets flags. execute sends the message for types 0 to 4
 * through SmsSender. onPurchaseResult is the PurchaseListener callback. It acts only while
 * purchaseState is 1, applies the reward for the type and selectedItem, updates purchaseCounters,
 * shows a result screen and saves. It leaves purchaseState at 3 when a purchase completes, 4 when
 * a counted purchase is still short, and 2 on failure.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;


public final class SmsPurchase implements PurchaseListener {

    int savedScreenState;
    int timerExpired;
    int selectedItem = 0;
    public int purchaseType = 0;
    public int purchaseState = 0;
    /**
     * Index 0 and index 2 are flags that types 0 and 1 were bought. Index 1 counts type 0
     * successes. Indexes 3 and 4 count item-0 successes for types 3 and 4, and they are reset to 0
     * once that purchase completes.
     */
    public byte[] purchaseCounters = new byte[5];
    private SmsSender smsSender = null;
    private int retryLimit = 1;
    GameState game;
    private String pageInfo;

    public SmsPurchase(GameState game) throws IOException {
        byte[] initCounts = {2, 1, 1, 2, 1};
        this.game = game;

        try {
            smsSender = new SmsSender(this);
            smsSender.setPrefix("sms://");
        } catch (Exception ex) {
        }

        readResource("/yichaTip.txt");
        pageInfo = readResource("/yicha.txt");
        int indexOf = pageInfo.indexOf("|");
        pageInfo.substring(indexOf + 1);
        pageInfo.substring(0, indexOf);
    }

    /**
     * The index selects one entry of the fixed table. execute passes purchaseType, so only indexes
     * 0 to 4 are used.
     */
    private void sendSms(int i) {
        String[] numbers = {"400", "100", "200", "500", "300"};
        smsSender.enqueue("10086", numbers[i]);
    }

    // Reads a resource as UTF-8 text with line breaks removed.
    private String readResource(String path) throws IOException {
        InputStream stream = getClass().getResourceAsStream(path);
        String s = "";

        if (stream != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // Bytes are read one at a time, and CR and LF are dropped before UTF-8 decoding.
                // This never splits a character, because those byte values never occur inside a
                // multi-byte UTF-8 sequence. The outer loop runs once. A missing resource or a
                // read error gives the empty string.
                do {
                    do {
                        int j = stream.read();
                        if (j == -1) {
                            break;
                        }
                        if (j != '\r' && j != '\n') {
                            baos.write(j);
                        }
                    } while (true);
                    byte[] bytes = baos.toByteArray();
                    s = new String(bytes, "UTF-8");
                    stream.close();
                    baos.close();

                    return s;
                } while (true);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return s;
    }

    public final void resetTimer() {
        // timerExpired becomes 1 only while type 0 is unbought; otherwise it is left as it was.
        if (purchaseCounters[0] == 0) {
            timerExpired = 1;
        }
    }

    public final void selectOption(int option) {
        // Types 2 and up always pass. Type 0 passes only while counter 0 is unset, and type 1 only
        // while counter 2 is unset, so after type 1 is bought, selectOption(1) does nothing.
        if (option > 1 || option == 0 && purchaseCounters[0] == 0 || option == 1 && purchaseCounters[2] == 0 || option == 5) {
            if (option == 5) {
                game.flags[1] = 5;
                purchaseState = 1;
                purchaseType = option;
            } else {
                // The previous screenState is kept in savedScreenState before 35 replaces it.
                savedScreenState = game.screenState;
                game.screenState = 35;
                purchaseState = 0;
                purchaseType = option;
                // The screen file is built from the option, so option 2 opens sms2.uid.
                game.menu.openSmsScreen(new StringBuffer("sms").append(option).append(".uid").toString());
            }
        }
    }

    @Override
    public final void onPurchaseResult(boolean success) {
        if (purchaseState == 1) {
            if (success) {
                if (purchaseType == 0) {
                    // Counter 1 becomes at least 1 here, so counter 0 is set on the first success
                    // and the completion check below always passes for type 0.
                    ++purchaseCounters[1];
                    if (purchaseCounters[1] > 0) {
                        purchaseCounters[0] = 1;
                    }
                } else if (purchaseType == 1) {
                    game.coins = 9999;
                    purchaseCounters[2] = 1;
                    game.adsEnabled = false;
                    game.bannerActive = false;
                } else if (purchaseType == 2) {
                    if (selectedItem == 0) {
                        // Each stat gains 300, capped at 9999, e.g. 9800 becomes 9999. Here
                        // maxHealth and player.health rise together and both are clamped once
                        // maxHealth passes the cap.
                        game.maxHealth += 300;
                        game.player.health += 300;
                        if (game.maxHealth > 9999) {
                            game.maxHealth = 9999;
                            game.player.health = 9999;
                        }

                        game.menu.showMessage("血上限+300");
                    } else if (selectedItem == 1) {
                        game.playerHealth += 300;
                        if (game.playerHealth > 9999) {
                            game.playerHealth = 9999;
                        }

                        game.menu.showMessage("力+300");
                    } else if (selectedItem == 2) {
                        game.highScore += 300;
                        if (game.highScore > 9999) {
                            game.highScore = 9999;
                        }

                        game.menu.showMessage("防+300");
                    } else if (selectedItem == 3) {
                        game.lowScore += 300;
                        if (game.lowScore > 9999) {
                            game.lowScore = 9999;
                        }

                        game.menu.showMessage("技+300");
                    }
                } else if (purchaseType == 3) {
                    if (selectedItem == 1) {
                        // Item 1 adds 30000 gold directly. Item 0 adds it after its counter rises,
                        // which happens on the first success. Any other item adds nothing and ends
                        // in state 4.
                        game.gold += 30000;
                    } else if (selectedItem == 0) {
                        ++purchaseCounters[3];
                        if (purchaseCounters[3] > 0) {
                            game.gold += 30000;
                        }
                    }

                    game.applyChanges();
                } else if (purchaseType == 4) {
                    // Every type 4 success refills the player and clears its itemIds[4] before the
                    // item check.
                    game.player.health = game.maxHealth;
                    game.energy = game.maxEnergy;
                    game.hitReady = true;
                    game.player.itemIds[4] = 0;
                    // With retryLimit 1, a single item-0 success raises counter 4 from 0 to 1,
                    // which meets the limit and sets bonusReady.
                    if (selectedItem == 0) {
                        ++purchaseCounters[4];
                        if (purchaseCounters[4] >= retryLimit) {
                            game.bonusReady = true;
                        }
                    }
                } else if (purchaseType == 5) {
                    game.flags[1] = 7;
                    purchaseState = 3;
                }
                if (purchaseType != 5) {
                    // Types 1 and 2 always complete. Type 0 completes once counter 1 is positive.
                    // Types 3 and 4 complete for item 1, or for item 0 once its counter is
                    // positive or reaches retryLimit. Completion moves to state 3, resets that
                    // counter and shows the success screen. Anything else moves to state 4 and
                    // raises purchaseOverlay.
                    if (purchaseType != 3 && (purchaseType == 1 || purchaseType == 2) || purchaseCounters[1] > 0 && purchaseType == 0 || purchaseType == 3 && (selectedItem == 1 || selectedItem == 0 && purchaseCounters[3] > 0) || purchaseType == 4 && (selectedItem == 1 || selectedItem == 0 && purchaseCounters[4] >= retryLimit)) {
                        purchaseState = 3;
                        if (purchaseType == 0 && purchaseCounters[1] > 0) {
                            purchaseCounters[1] = 0;
                        } else if (purchaseType == 3 && selectedItem == 0) {
                            purchaseCounters[3] = 0;
                        } else if (purchaseType == 4 && selectedItem == 0) {
                            purchaseCounters[4] = 0;
                        }

                        game.menu.openSmsScreen("smsstate.uid");
                        game.menu.smsScreen.findChildByName("textbox0").setText("购买成功，请继续享受精彩游戏！");
                        game.purchaseOverlay = false;
                    } else {
                        purchaseState = 4;
                        game.purchaseOverlay = true;
                    }
                }

                try {
                    // Types 1 and 5 save only the extra data, and type 4 saves nothing. Types 0, 2
                    // and 3 save game slot 1 and the extra data. A save error is printed and does
                    // not stop dialogState being reset.
                    if (purchaseType != 0 && (purchaseType < 2 || purchaseType > 3)) {
                        if (purchaseType != 4) {
                            game.saveManager.saveExtra();
                        }
                    } else {
                        game.saveManager.saveGame(1);
                        game.saveManager.saveExtra();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                game.dialogState = 0;
            } else {
                game.dialogState = 0;

                // On failure, type 5 only sets its flag and state 2. Other types also open the
                // result screen with a failure message.
                if (purchaseType == 5) {
                    game.flags[1] = 6;
                    purchaseState = 2;
                } else {
                    purchaseState = 2;
                    game.menu.openSmsScreen("smsstate.uid");
                    game.menu.smsScreen.findChildByName("textbox0").setText("购买失败，未收取您的费用，请重新购买。");
                }
            }
        }
    }

    public final void execute() {
        int i;
        // Cases 0 to 4 all send with purchaseType as the index; type 5 and any other value send
        // nothing.
        switch (purchaseType) {
            case 0:
                sendSms(purchaseType);
                break;
                
            case 1:
                sendSms(purchaseType);
                break;
            
            case 2:
            	sendSms(purchaseType);
            	break;
            	
            case 3:
            	sendSms(purchaseType);
            	break;
            	
            case 4:
            	i = selectedItem;
                sendSms(purchaseType);
                break;
                
        }
    }
}
