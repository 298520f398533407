package dranodor;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuCanvas extends FullCanvas {
    public boolean canResume = false;
    public boolean optionFour = false;
    /**
     * Index into `labels` and `enabled`, kept in 0..9. Slots 1, 2, 3, 4, 6 and 9 are set true in
     * the constructor and never cleared here, so the cycling loops in `nextOption` and
     * `previousOption` always find an enabled slot.
     */
    public int selected = 1;
    private int scrollPage = 0;
    private String[] labels = new String[10];
    public boolean[] enabled = new boolean[10];
    private boolean showingLogo = false;
    private boolean splashPending = true;
    public boolean needsRedraw = true;

    private boolean inHelp = false;
    private boolean atLastPage = false;
    private boolean inCredits = false;
    private boolean inStats = false;
    private boolean inRanking = false;
    private boolean inControlsHelp = false;
    public boolean inLevelSelect = false;
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public boolean inBanner = false;
    public boolean inScrolling = false;
    public int fromTitle = 0;
    boolean soundOn = false;
    boolean vibrationOn = false;
    /**
     * Starts below `-lines*20` for any text, so the first scrolling paint resets it to `height -
     * 20` and the text enters from the bottom.
     */
    private short scrollY = -32768;
    /**
     * Y of the first credits line. `activate` sets it to 60, and each credits paint lowers it by
     * one, which scrolls the list upward.
     */
    private int creditsY = 0;
    private boolean selectionChanged = false;
    private int counter = 0;
    Image backgroundImage;
    Image splashImage;
    Image copyrightImage;
    private final StringTable texts;
    boolean ready = true;
    private boolean waiting;
    public boolean needsRefresh = true;

    private Timer timer = new Timer();

    public int frameCount = 0;
    private final madMidlet midlet;

    public boolean gameReset = true;
    public Random randomX = new Random();
    public Random randomY = new Random();
    public boolean pendingAction = false;
    public boolean firstPaint;
    public int stepCounter = 0;

    /**
     * The slot order fixed here is what the case numbers in `activate` act on. A failure in
     * `Settings` initialisation is ignored, and an image that fails to load stays null.
     */
    MenuCanvas(madMidlet parent, StringTable strings) {
        midlet = parent;
        texts = strings;
        labels[0] = new String(strings.getString(1));
        enabled[0] = false;
        labels[1] = new String(strings.getString(3));
        enabled[1] = true;
        labels[2] = new String(strings.getString(2));
        enabled[2] = true;
        labels[3] = new String(strings.getString(6));
        enabled[3] = true;
        labels[4] = new String(strings.getString(7));
        enabled[4] = true;
        labels[5] = new String(strings.getString(9));
        enabled[5] = false;
        labels[6] = new String(strings.getString(0));
        enabled[6] = true;
        labels[7] = new String(strings.getString(16));
        enabled[7] = false;
        labels[8] = new String(strings.getString(17));
        enabled[8] = false;
        labels[9] = new String(strings.getString(46));
        enabled[9] = true;
        try {
            Settings.initDefaults();
        } catch (Exception e) {}
        try {
            backgroundImage = Image.createImage("/images/fondo.png");
        } catch (IOException e) {}
        try {
            splashImage = Image.createImage("/images/splash.png");
        } catch (IOException e) {}
        firstPaint = true;
    }

    /**
     * Reloads `optionFour` from flag record 4. If the read throws, `optionFour` keeps its old
     * value and slot 7 is disabled.
     */
    public void refreshOptions() {
        try {
            optionFour = Settings.readFlag(4);
        } catch (Exception e) {
            enabled[7] = false;
        }
    }

    /**
     * Modes are checked in priority order, so each key press is handled by exactly one branch.
     */
    public void keyPressed(int keyCode) {
        if (splashPending) {
            if (53 == keyCode) {
                splashPending = false;
                showingLogo = true;
                waiting = true;
                startSplashTimer();
                midlet.canvas.repaint();
            }
        } else if (showingLogo) {
            hideSplash();
        } else if (inLevelSelect) {
            stepCounter = 0;
            // Sets the repainter back to a 75 ms delay, after the menu screens had set it to 30 or
            // 100.
            midlet.canvas.repainter.delayMs = 75;
            inLevelSelect = false;
            midlet.level.levelChanged = false;
            midlet.level.sound.stopAll();
            gameReset = true;
            midlet.level.hintTimer = 0;
            if (fromTitle == 0) {
                midlet.startLevel(-1);
            } else {
                midlet.resumeGame();
            }
        } else if (inBanner) {
            inBanner = false;
            needsRedraw = true;
        } else if (inScrolling && (keyCode == 53 || getGameAction(keyCode) == Canvas.FIRE)) {
            inScrolling = false;
            needsRedraw = true;
        } else if (Canvas.RIGHT == getGameAction(keyCode) || keyCode == 54 || keyCode == -7) {
            nextOption();
        } else if (Canvas.LEFT == getGameAction(keyCode) || keyCode == 52 || keyCode == -6) {
            previousOption();
        } else if (keyCode == 53 || Canvas.FIRE == getGameAction(keyCode) || keyCode == -5) {
            activate();
        }
        // Repaints after every key, including keys that changed nothing.
        midlet.canvas.repaint();
    }

    /**
     * Outside a sub-screen, steps `selected` forward to the next enabled slot, wrapping from 9 to
     * 0. Inside help it turns the page, and inside stats it restores the saved progress.
     */
    private void nextOption() {
        int attempts = selected;
        // Recomputed on every move because `canResume` can change between presses. Slot 0 (resume)
        // is reachable only while a game can be resumed.
        if (canResume) {
            enabled[0] = true;
            enabled[7] = false;
        } else {
            enabled[0] = false;
            enabled[7] = false;
        }
        if (optionFour) {
            enabled[8] = false;
        } else {
            enabled[8] = false;
        }
        if (inHelp || inCredits || inControlsHelp || inRanking || inStats) {
            if (inHelp) {
                // `paint` sets `atLastPage` once a help page runs past the text, so a right press
                // on that page closes help instead of turning past it.
                if (!atLastPage) {
                    scrollPage++;
                } else {
                    inHelp = false;
                    scrollPage = 0;
                    atLastPage = false;
                    needsRedraw = true;
                }
            } else if (inStats) {
                restoreProgress();
            }
        } else {
            // Example: with `selected` 4 and slot 5 disabled, the loop tries 5, then stops at 6.
            do {
                attempts++;
                if (attempts == 10) {
                    attempts = 0;
                }
                selectionChanged = true;
            } while (!enabled[attempts]);
            selected = attempts;
        }
    }

    /**
     * The mirror of `nextOption`. Inside a sub-screen, left goes back a help page or closes the
     * open screen.
     */
    private void previousOption() {
        int tries = selected;
        if (canResume) {
            enabled[0] = true;
            enabled[7] = false;
        } else {
            enabled[0] = false;
            enabled[7] = false;
        }
        if (optionFour) {
            enabled[8] = false;
        } else {
            enabled[8] = false;
        }
        if (inHelp || inCredits || inControlsHelp || inRanking || inStats) {
            if (inHelp) {
                if (scrollPage > 0) {
                    scrollPage--;
                    atLastPage = false;
                } else {
                    inHelp = false;
                    scrollPage = 0;
                    atLastPage = false;
                    needsRedraw = true;
                }
            } else if (inStats) {
                inStats = false;
                needsRedraw = true;
            } else if (inCredits) {
                inCredits = false;
                // Credits keep the repainter running to scroll, so leaving them pauses it and
                // stops the credits music.
                midlet.canvas.repainter.paused = true;
                needsRedraw = true;
                midlet.level.sound.stopAll();
            } else if (inControlsHelp) {
                inControlsHelp = false;
                needsRedraw = true;
            } else if (inRanking) {
                inRanking = false;
                needsRedraw = true;
            }
        } else {
            // Example: with `selected` 1 and `canResume` false, `tries` goes to 0 (disabled),
            // wraps to 9, and stops there because slot 9 is always enabled.
            do {
                tries--;
                if (tries < 0) {
                    tries = 9;
                }
                selectionChanged = true;
            } while (!enabled[tries]);
            selected = tries;
        }
    }

    /**
     * Inside a sub-screen, only help reacts to select, closing and resetting its paging. On the
     * main menu, the action depends on the slot in `selected`.
     */
    private void activate() {
        if (inHelp || inCredits || inStats || inRanking || inControlsHelp) {
            if (inHelp) {
                scrollPage = 0;
                atLastPage = false;
                inHelp = false;
                needsRedraw = false;
            }
        } else {
            switch (selected) {
                case 0: {
                    midlet.level.sound.stopAll();
                    gameReset = true;
                    needsRefresh = true;
                    midlet.level.hintTimer = 0;
                    midlet.resumeGame();
                    needsRedraw = false;
                    break;
                }
                // Resets the stage to 0, so the level-select screen shows stage 1. It also marks
                // this as a new game through `fromTitle` 0.
                case 1: {
                    midlet.level.sound.stopAll();
                    fromTitle = 0;
                    midlet.level.stageIndex = 0;
                    inLevelSelect = true;
                    needsRefresh = true;
                    break;
                }
                case 2: {
                    inHelp = true;
                    scrollPage = 0;
                    needsRedraw = false;
                    break;
                }
                case 3: {
                    inControlsHelp = true;
                    needsRedraw = false;
                    break;
                }
                case 4: {
                    midlet.level.sound.stopAll();
                    // Reads the stored flag and writes its negation. `paint` reads the flag again,
                    // so the on/off label follows on the next draw.
                    soundOn = Settings.getFlag(2);
                    Settings.setFlag(2, !soundOn);
                    break;
                }
                case 5: {
                    vibrationOn = Settings.getFlag(1);
                    Settings.setFlag(1, !vibrationOn);
                    break;
                }
                case 6: {
                    midlet.level.sound.stopAll();
                    // Starts the credits music, and sets the credits scroll to start at y=60 with
                    // a 100 ms repaint delay.
                    midlet.level.sound.startTrack((byte)2, 0);
                    inCredits = true;
                    creditsY = 60;
                    midlet.canvas.repainter.paused = false;
                    midlet.canvas.repainter.delayMs = 100;
                    needsRedraw = false;
                    break;
                }
                case 7: {
                    inRanking = false;
                    needsRedraw = false;
                    break;
                }
                case 8: {
                    inStats = false;
                    needsRedraw = false;
                    break;
                }
                case 9: {
                    midlet.quit();
                    break;
                }
            }
        }
    }

    /**
     * Text id 5 stands for true and id 4 for false.
     */
    String toggleLabel(boolean value) {
        return texts.getString(value ? 5 : 4);
    }

    /**
     * Clears the background and then draws exactly one screen, chosen by the mode flags in
     * priority order. Any exception while drawing is caught and shown as an on-screen message.
     */
    public void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        int yOffset = 40;
        // `>>> 1` makes the random int non-negative, so `% 5` gives a jitter of 0..4 pixels on
        // each axis and `shiftOrder` is 0 or 1.
        int shiftX = (randomX.nextInt() >>> 1) % 5;
        int shiftY = (randomY.nextInt() >>> 1) % 5;
        int shiftOrder = (randomX.nextInt() >>> 1) % 2;
        midlet.level.scoreVisible = true;
        g.setColor(0x0F0F0F);
        g.fillRect(0, 0, 180, 180);
        frameCount++;

        try {
            g.setColor(255);
            if (splashPending) {
                try {
                    drawCopyright(g);
                    g.setColor(0xFFFFFF);
                    frameCount++;
                    System.gc();
                } catch (Exception e) {}
            } else {
                try {
                    // The splash image is drawn under every later screen.
                    drawSplash(g, needsRedraw);
                } catch (Exception e) {}
                g.setColor(0xFF0000);
                if (firstPaint) {
                    midlet.level.sound.startTrack((byte)7, 0);
                    firstPaint = false;
                }
                // When no track is playing, the menu loop (track 0) restarts, or track 2 plays
                // once if `pendingAction` is set, which also clears that flag. Level select is
                // left to its own branch.
                if (!midlet.level.sound.isPlaying()) {
                    if (!pendingAction && !inLevelSelect) {
                        midlet.level.sound.startTrack((byte)0, 0);
                        waiting = false;
                    } else if (!inLevelSelect) {
                        midlet.level.sound.startTrack((byte)2, 0);
                        pendingAction = false;
                    }
                }
                if (!showingLogo) {
                    // Paused by default, so static screens stop redrawing. The animated branches
                    // below unpause it again.
                    midlet.canvas.repainter.paused = true;
                    g.setFont(font);
                    g.setColor(0xFFFFFF);
                    if (inScrolling) {
                        if (!midlet.level.sound.isPlaying()) {
                            midlet.level.sound.playTrackOnce((byte)2);
                        }
                        midlet.canvas.repainter.paused = false;
                        Vector lines = wrapText(texts.getString(40));
                        g.setColor(0xFFFFFF);
                        // Wraps the text back to the bottom once it has scrolled fully off the
                        // top. Example: 10 lines need 200 px, so `scrollY` is reset when it drops
                        // below -200.
                        if (scrollY < -lines.size() * 20) {
                            scrollY = (short)(height - 20);
                        }
                        short y = scrollY;
                        for (int i = 0; i < lines.size(); ++i) {
                            // Only lines strictly between y=20 and `height - 40` are drawn. A red
                            // copy one pixel up and left lies under the black text as a shadow.
                            if (y > 20 && y < height - 40) {
                                g.setColor(0xFF0000);
                                g.drawString((String)lines.elementAt(i), (width >> 1) - 1, y - 1, 33);
                                g.setColor(0, 0, 0);
                                g.drawString((String)lines.elementAt(i), (width >> 1), y, 33);
                            }
                            y += 20;
                        }
                        scrollY--;
                    } else if (inBanner) {
                        midlet.canvas.repainter.delayMs = 30;
                        midlet.canvas.repainter.paused = false;
                        // Negating half the time gives an X jitter of -4..4. Example: `shiftX` 2
                        // gives `randomOffsetX` -12, so the red layers sit 24 px left of centre.
                        if (shiftOrder == 1) {
                            shiftX = -shiftX;
                        }
                        int randomOffsetX = shiftX - 14;
                        int randomOffsetY = shiftY - 9;
                        g.setColor(0x151515);
                        // Anchor 33 is `HCENTER|BOTTOM`. Two dark copies at single offsets form
                        // the shadow, and the red, black and red layers at double offsets give the
                        // shaking text.
                        g.drawString(texts.getString(35), (width >> 1) + 1 + randomOffsetX, yOffset + 59 + 5 + randomOffsetY, 33);
                        g.drawString(texts.getString(35), (width >> 1) + 2 + randomOffsetX, yOffset + 59 + 4 + randomOffsetY, 33);
                        g.setColor(0xFF0000);
                        g.drawString(texts.getString(35), (width >> 1) + 1 + 2 * randomOffsetX, yOffset + 57 + 2 * randomOffsetY, 33);
                        g.setColor(0, 0, 0);
                        g.drawString(texts.getString(35), (width >> 1) - 1 + 2 * randomOffsetX, yOffset + 59 + 2 * randomOffsetY, 33);
                        g.setColor(0xFF0000);
                        g.drawString(texts.getString(35), (width >> 1) + 2 * randomOffsetX, yOffset + 58 + 2 * randomOffsetY, 33);
                    } else if (inLevelSelect) {
                        midlet.canvas.repainter.delayMs = 30;
                        midlet.canvas.repainter.paused = false;
                        if (shiftOrder == 1) {
                            shiftX = -shiftX;
                        }
                        int randomOffsetX = shiftX - 14;
                        int randomOffsetY = shiftY - 9;
                        g.setColor(0x151515);
                        // The stage number is shown 1-based, so `stageIndex` 0 reads as 1.
                        g.drawString(texts.getString(38) + (midlet.level.stageIndex + 1), (width >> 1) + 1 + randomOffsetX, yOffset + 59 + 5 + randomOffsetY, 33);
                        g.drawString(texts.getString(38) + (midlet.level.stageIndex + 1), (width >> 1) + 2 + randomOffsetX, yOffset + 59 + 4 + randomOffsetY, 33);
                        g.setColor(0xFF0000);
                        g.drawString(texts.getString(38) + (midlet.level.stageIndex + 1), (width >> 1) + 1 + 2 * randomOffsetX, yOffset + 57 + 2 * randomOffsetY, 33);
                        g.setColor(0, 0, 0);
                        g.drawString(texts.getString(38) + (midlet.level.stageIndex + 1), (width >> 1) - 1 + 2 * randomOffsetX, yOffset + 59 + 2 * randomOffsetY, 33);
                        g.setColor(0xFF0000);
                        g.drawString(texts.getString(38) + (midlet.level.stageIndex + 1), (width >> 1) + 2 * randomOffsetX, yOffset + 58 + 2 * randomOffsetY, 33);
                        if (!midlet.level.sound.isPlaying()) {
                            midlet.level.sound.startTrack((byte)1, 0);
                        }
                    } else if (inHelp) {
                        g.drawImage(backgroundImage, 0, 0, 20);
                        g.setColor(0, 0, 0);
                        int yStart = 15;
                        Vector lines = wrapText(texts.getString(34));
                        for (int i = 0; i < 10; ++i) {
                            if (scrollPage * 10 + i < lines.size()) {
                                g.drawString((String)lines.elementAt(i + scrollPage * 10), width >> 1, 15 * i + yStart + 16, 33);
                            } else {
                                atLastPage = true;
                            }
                        }
                        // The right-hand hint changes on the last page, because right then closes
                        // help instead of turning the page.
                        if (atLastPage) {
                            g.drawString(texts.getString(50), width - 3, height - 3, Graphics.BOTTOM | Graphics.RIGHT);
                        } else {
                            g.drawString(texts.getString(47), width - 3, height - 3, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                        g.drawString(texts.getString(48), 3, height - 3, Graphics.BOTTOM | Graphics.LEFT);
                    } else if (inControlsHelp) {
                        g.drawImage(backgroundImage, 0, 0, 20);
                        g.setColor(0, 0, 0);
                        midlet.canvas.repainter.paused = true;
                        int yStart = 15;
                        // Each line pairs a direction text with its numeric key. Diagonals combine
                        // two direction texts.
                        String[] lines = new String[]{
                            texts.getString(21) + " 2",
                            texts.getString(20) + " 4",
                            texts.getString(19) + " 6",
                            texts.getString(24) + " 8",
                            texts.getString(21) + " + " + texts.getString(20) + " 1",
                            texts.getString(21) + " + " + texts.getString(19) + " 3",
                            texts.getString(24) + " + " + texts.getString(20) + " 7",
                            texts.getString(24) + " + " + texts.getString(19) + " 9",
                            texts.getString(25) + " 5"
                        };
                        for (int i = 0; i < lines.length; ++i) {
                            g.drawString(lines[i], width >> 1, 15 * i + yStart + 19, 33);
                        }
                        g.drawString(texts.getString(48), 3, height - 3, Graphics.BOTTOM | Graphics.LEFT);
                    } else if (inCredits) {
                        g.drawImage(backgroundImage, 0, 0, 20);
                        g.setColor(0, 0, 0);
                        midlet.canvas.repainter.paused = false;
                        String[] lines = new String[14];
                        lines[0] = midlet.getAppProperty("MIDlet-Name");
                        lines[1] = "";
                        lines[2] = "Acme Studio";
                        lines[3] = "Advisory Team";
                        lines[4] = "";
                        lines[5] = texts.getString(41);
                        lines[6] = texts.getString(42);
                        lines[7] = "";
                        lines[8] = texts.getString(43);
                        lines[9] = texts.getString(44);
                        lines[10] = "Acme Studio";
                        lines[11] = "Code Works";
                        lines[12] = "";
                        lines[13] = "www.acmestudio.example";
                        short x = (short)(width >> 1);
                        short y = (short)creditsY;
                        for (int i = 0; i < 14; ++i) {
                            if (y > 20 && y < height - 20) {
                                g.drawString(lines[i], x, y, 33);
                            }
                            y += 15;
                        }
                        creditsY--;
                        g.drawString(texts.getString(48), 3, height - 3, Graphics.BOTTOM | Graphics.LEFT);
                    } else if (inStats) {
                        g.setColor(0xFFFFFF);
                        String[] lines = new String[3];
                        // Each `Settings.loadNumbers` call reopens the record store. The first
                        // stored number is shown plus one, matching the minus one that
                        // `restoreProgress` applies.
                        lines[0] = texts.getString(26) + " " + Integer.toString(Settings.loadNumbers()[0] + 1);
                        lines[1] = texts.getString(27) + " " + Integer.toString(Settings.loadNumbers()[1]);
                        lines[2] = texts.getString(11) + " " + Integer.toString(Settings.loadNumbers()[2]);
                        for (int i = 0; i < 3; ++i) {
                            g.drawString(lines[i], width / 2, 20 + 10 * i + yOffset, 33);
                        }
                        g.drawString(texts.getString(49), width - 3, height - 3, Graphics.BOTTOM | Graphics.RIGHT);
                        g.drawString(texts.getString(48), 3, height - 3, Graphics.BOTTOM | Graphics.LEFT);
                    } else if (inRanking) {
                        g.setColor(0xFFFFFF);
                        g.drawString(texts.getString(28), width / 2, 20, 33);
                        String[] lines = new String[3];
                        lines[0] = texts.getString(26) + " " + Integer.toString(Settings.loadNumbers()[0] + 1);
                        lines[1] = texts.getString(27) + " " + Integer.toString(Settings.loadNumbers()[1]);
                        lines[2] = texts.getString(11) + " " + Integer.toString(Settings.loadNumbers()[2]);
                        for (int i = 0; i < 3; ++i) {
                            g.drawString(lines[i], width / 2, 20 + 10 * i + 20, 33);
                        }
                        g.drawString(texts.getString(48), 3, height - 3, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        midlet.canvas.repainter.paused = true;
                        g.setColor(0xFF0000);
                        // Recomputes the resume and extra slots on every main-menu draw, as the
                        // key handlers also do.
                        enabled[7] = false;
                        if (canResume) {
                            enabled[0] = true;
                        } else {
                            enabled[0] = false;
                        }
                        if (optionFour) {
                            enabled[8] = false;
                        } else {
                            enabled[8] = false;
                        }
                        String label = labels[selected];
                        // The sound (slot 4) and vibration (slot 5) labels get the current on/off
                        // text appended.
                        if (selected == 4) {
                            String toggle = toggleLabel(Settings.getFlag(2));
                            label = label + " " + toggle;
                        } else if (selected == 5) {
                            String toggle = toggleLabel(Settings.getFlag(1));
                            label = label + " " + toggle;
                        }
                        // The four draws offset in Y stack red, black and white copies of the
                        // label into an outlined shape, jittered by `shiftX` and `shiftY` and
                        // redrawn every 30 ms.
                        if (enabled[selected] || canResume) {
                            midlet.canvas.repainter.delayMs = 30;
                            midlet.canvas.repainter.paused = false;
                            String displayLabel = "< " + label + " >";
                            g.setColor(255, 0, 0);
                            g.drawString(displayLabel, (width >> 1) + shiftX, (height >> 1) + 68 + shiftY, 33);
                            g.setColor(0, 0, 0);
                            g.drawString(displayLabel, (width >> 1) - 1 + shiftX, (height >> 1) + 65 + shiftY, 33);
                            g.drawString(displayLabel, (width >> 1) - 1 + shiftX, (height >> 1) + 67 + shiftY, 33);
                            g.setColor(0xFFFFFF);
                            g.drawString(displayLabel, (width >> 1) + shiftX, (height >> 1) + 66 + shiftY, 33);
                        }
                    }
                }
            }
            g.setColor(255);
        } catch (Exception e) {
            g.setColor(0, 255, 0);
            g.drawString("fallo en el paint de menu " + e, (width >> 1) - 1, (height >> 1) - 120 + 63, 33);
        }
    }

    /**
     * The stage is set before `startLevel`. Energy and score are written after it, so the saved
     * values replace whatever starting values the level sets.
     */
    private void restoreProgress() {
        midlet.level.stageIndex = Settings.loadNumbers()[0] - 1;
        midlet.startLevel(midlet.level.stageIndex);
        midlet.level.player.energy = Settings.loadNumbers()[1];
        midlet.level.player.score = Settings.loadNumbers()[2];
        inStats = false;
    }

    // Splits text into lines of at most 23 characters, breaking at spaces
    private Vector wrapText(String text) {
        Vector result = new Vector();
        int startIndex = 0;
        while (startIndex < text.length()) {
            int endIndex = startIndex + 23;
            if (endIndex < text.length() - 1) {
                while (text.charAt(endIndex) != ' ') {
                    --endIndex;
                }
                result.addElement(text.substring(startIndex, endIndex));
                startIndex = endIndex + 1;
            } else {
                result.addElement(text.substring(startIndex, text.length()));
                startIndex = text.length();
            }
        }
        return result;
    }

    /**
     * A cancelled `java.util.Timer` cannot schedule again, so any old timer is cancelled and a new
     * one is created for each splash.
     */
    private void startSplashTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                if (MenuCanvas.this.timer != null) {
                    hideSplash();
                }
            }
        };
        // Hides the logo after 4 seconds unless a key press hides it first.
        timer.schedule(task, 4000L);
    }

    /**
     * Runs either on the timer thread or from `keyPressed`. Cancelling stops a still-pending task
     * from hiding the logo a second time.
     */
    private void hideSplash() {
        timer.cancel();
        showingLogo = false;
        midlet.canvas.repaint();
    }

    /**
     * Reloads the splash image if it is null. If loading fails, the screen is filled black
     * instead.
     */
    private void drawSplash(Graphics g, boolean force) {
        try {
            if (splashImage == null) {
                splashImage = Image.createImage("/images/splash.png");
            }
            g.drawImage(splashImage, getWidth() >> 1, getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
        } catch (IOException e) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0x0F0F0F);
        }
    }

    private void drawCopyright(Graphics g) {
        try {
            copyrightImage = Image.createImage("/images/copyright.png");
        } catch (IOException e) {
            copyrightImage = null;
        }
        g.drawImage(copyrightImage, getWidth() >> 1, getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
        copyrightImage = null;
    }
}
