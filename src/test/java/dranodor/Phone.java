package dranodor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone for the tests: starts the MIDlet in MicroEmulator with no display, as its Headless
 * does, but with the MIDlet's classes on the system class loader, its descriptor from the jar's
 * manifest and RMS in files under a home of its own. The test is the screen: it presses keys on
 * the game's canvas and paints the frames, keeping the text of the last one.
 */
class Phone extends Graphics {
    /**
     * The phone's home sits next to the jar named by the midlet.jar property, which the tests need
     * set.
     */
    private static final File home = new File(new File(System.getProperty("midlet.jar")).getParentFile(), "phone");
    /**
     * The file where the file RMS keeps the "Settings" store; deleting it gives a phone with no
     * records.
     */
    private static final File records = new File(home, ".microemulator/suite-null/Settings.rs");

    madMidlet midlet;
    Object shownFirst;
    private Image screen;
    private Graphics image;
    StringBuffer text = new StringBuffer();

    static {
        home.mkdirs();
        // Set before any emulator starts, so its files go under this home.
        System.setProperty("user.home", home.getPath());
    }

    /** Starts the MIDlet on a phone with no records and waits for its GameCanvas. */
    static Phone start() throws Exception {
        records.delete();
        return restart();
    }

    /** Starts the MIDlet again, keeping the records, and waits for its GameCanvas. */
    static Phone restart() throws Exception {
        // The descriptor is the jar's manifest written out as a JAD.
        File jad = new File(home, "dranodor.jad");
        JarFile jar = new JarFile(System.getProperty("midlet.jar"));
        FileOutputStream out = new FileOutputStream(jad);
        jar.getManifest().write(out);
        out.close();
        jar.close();
        Phone phone = new Phone();
        Common emulator = new Common(new Context());
        // Records in files, the MIDlet loaded by the system class loader, and its properties from
        // that JAD.
        emulator.initParams(new ArrayList(Arrays.asList(new String[]{"--rms", "file", "--usesystemclassloader",
            "dranodor.madMidlet", "--propertiesjad", jad.getPath()})),
            new DeviceEntry("Series 60", null, "org/microemu/device/default/series60.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        phone.midlet = (madMidlet) MIDletBridge.getCurrentMIDlet();
        // Spins without sleeping until something is displayed.
        while (phone.shownFirst == null) {
            phone.shownFirst = Display.getDisplay(phone.midlet).getCurrent();
        }
        // Waits up to 5 s for the canvas to replace the first screen.
        for (int i = 0; i < 500 && Display.getDisplay(phone.midlet).getCurrent() != phone.midlet.canvas; i++) {
            Thread.sleep(10);
        }
        // Frames are painted into this off-screen image; the emulator's own display never paints.
        phone.screen = Image.createImage(176, 208);
        phone.image = phone.screen.getGraphics();
        return phone;
    }

    /** Starts the MIDlet and goes on to the main menu: 5 on the copyright screen, then a key. */
    static Phone toMenu() throws Exception {
        return toMenu(start());
    }

    static Phone toMenu(Phone phone) {
        phone.frame();
        phone.press(53);
        phone.press(53);
        phone.frame();
        return phone;
    }

    void press(int key) {
        // Press and release together, so no key stays held for the ticker to repeat.
        midlet.canvas.keyPressed(key);
        midlet.canvas.keyReleased(key);
    }

    /** Paints one frame and returns its text. */
    String frame() {
        // A new buffer for each frame, so the text is only this frame's.
        text = new StringBuffer();
        midlet.canvas.paint(this);
        return text.toString();
    }

    /** Paints n frames and returns the text of the last. */
    String frames(int n) {
        String last = "";
        for (int i = 0; i < n; i++) {
            last = frame();
        }
        return last;
    }

    /** The menu option shown in a new frame: the text between "< " and " >", or null. */
    String option() {
        String shown = frame();
        int start = shown.indexOf("< ");
        return start < 0 ? null : shown.substring(start + 2, shown.indexOf(" >", start));
    }

    /** Presses 6 in the menu until the option is shown, then 5. */
    void choose(String option) {
        pressUntil(54, "< " + option + " >");
        press(53);
    }

    /** Presses key (none: 0), then paints a frame, until the frame shows s; fails after 300 frames. */
    String pressUntil(int key, String s) {
        for (int i = 0; i < 300; i++) {
            // The frame is checked before any key, so nothing is pressed when s is already shown.
            String shown = frame();
            if (shown.indexOf(s) >= 0) {
                return shown;
            }
            if (key != 0) {
                press(key);
            }
        }
        throw new AssertionError(s + " not reached");
    }

    /** Paints frames until the song starts and then has played to its end, as a player waits; fails after 10 s. */
    void songEnds(int track) throws InterruptedException {
        Player song = SoundManager.songPlayers[track];
        boolean started = false;
        // The song has to be seen playing before a stopped state counts as its end.
        for (int i = 0; i < 500 && !(started && song.getState() != Player.STARTED); i++) {
            started |= song.getState() == Player.STARTED;
            frame();
            Thread.sleep(20);
        }
        if (!started || song.getState() == Player.STARTED) {
            throw new AssertionError("song " + track + " did not play to its end");
        }
    }

    /** Whether the screen shows the image's colour near its bottom left corner, above the HUD. */
    boolean shows(String image) throws Exception {
        int[] shown = new int[1];
        int[] drawn = new int[1];
        screen.getRGB(shown, 0, 1, 1, 166, 1, 1);
        // The same pixel of the image file is compared, so a match needs the image drawn from the
        // screen's top left.
        Image.createImage(image).getRGB(drawn, 0, 1, 1, 166, 1, 1);
        return shown[0] == drawn[0];
    }

    /** NEW GAME, its LEVEL banner, and a key: stage 1 runs. */
    static Phone newGame() throws Exception {
        Phone phone = toMenu();
        phone.choose("NEW GAME");
        phone.frame();
        phone.press(49);
        return phone;
    }

    GameScreen game() {
        return midlet.level;
    }

    /** Paints frames until the stage is cleared (at most 3000), the last enemies destroyed after its time. */
    void clearStage() {
        BattleField field = game().level;
        for (int i = 0; i < 3000 && !game().levelWon; i++) {
            // After the time is up the remaining enemies are given no health, so the stage can
            // end.
            if (game().timeUp) {
                for (int e = 0; e < field.enemyCount; e++) {
                    field.enemyHealth[e] = 0;
                }
            }
            frame();
        }
    }

    /** A private field of the game's, for what it keeps to itself (owner: an object, or a class for a static). */
    static Object field(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        // getDeclaredField looks only in the exact class, not its superclasses.
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    public void drawString(String s, int x, int y, int anchor) {
        // Every text call ends here, so the frame's text holds one line per drawn string.
        text.append(s).append('\n');
        image.drawString(s, x, y, anchor);
    }

    public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
        drawString(s.substring(offset, offset + len), x, y, anchor);
    }

    public void drawChar(char c, int x, int y, int anchor) {
        drawString(String.valueOf(c), x, y, anchor);
    }

    public void setClip(int x, int y, int w, int h) {
        image.setClip(x, y, w, h);
    }

    public void setColor(int rgb) {
        image.setColor(rgb);
    }

    public void setColor(int r, int g, int b) {
        image.setColor(r, g, b);
    }

    public int getColor() {
        return image.getColor();
    }

    public void setFont(Font font) {
        image.setFont(font);
    }

    public void fillRect(int x, int y, int w, int h) {
        image.fillRect(x, y, w, h);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        image.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        image.drawImage(img, x, y, anchor);
    }

    /** The emulator's context, as Headless has it, with a screen that leaves painting to the test. */
    static class Context implements EmulatorContext {
        private final DisplayComponent screen = new NoUiDisplayComponent() {
            // Repaint requests are ignored; only frame() paints.
            public void repaintRequest(int x, int y, int width, int height) {
            }
        };
        private final InputMethod input = new J2SEInputMethod();
        private final DeviceDisplay display = new J2SEDeviceDisplay(this);
        private final FontManager fonts = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return screen;
        }

        public InputMethod getDeviceInputMethod() {
            return input;
        }

        public DeviceDisplay getDeviceDisplay() {
            return display;
        }

        public FontManager getDeviceFontManager() {
            return fonts;
        }

        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            // Platform requests are always refused.
            return false;
        }
    }
}
