/*
 * Owns the string table, sound manager, menu and level, and switches what is displayed. startApp
 * shows the loading canvas, whose timer calls startGame to build the game canvas, a fresh menu and
 * a fresh level before showing the menu. showMenu, resumeGame and startLevel then move
 * canvas.state and the repaint thread between menu and play. canvas stays null until startGame
 * runs, and those three methods dereference it.
 */
package dranodor;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class madMidlet extends MIDlet
{
    private final StringTable texts;
    public MenuCanvas menu;
    private final SoundManager sound;
    public GameScreen level = null;
    private boolean firstStart = true;
    public Image logo;   
    public GameCanvas canvas = null;
    /**
     * Created during field initialization, before the constructor body runs. startApp shows it
     * only while nothing is on screen, and startGame drops it.
     */
    private LoadingCanvas loadingCanvas = new LoadingCanvas(this);

    public madMidlet()
    {
    	System.out.println("pasa 1");
    	
        texts = new StringTable(System.getProperty("microedition.locale"),
                                System.getProperty("microedition.encoding"));
        
        System.out.println("pasa 2");
        sound = new SoundManager();
         System.out.println("pasa 3");
        
        	menu = new MenuCanvas(this, texts);
           System.out.println("pasa 4");
            level = new GameScreen(this, texts, sound);
            
           System.out.println("pasa 5");
            DeviceControl.setLights(0, 100); //full light
            System.out.println("pasa 6");
    }

    public final void startGame()
    {
        canvas = new GameCanvas(this);
        menu = new MenuCanvas(this, texts);
        // The old level's ticker is flagged stopped before a new GameScreen replaces it.
        level.ticker.stopped = true;
        level = new GameScreen(this, texts, sound);

        Display.getDisplay(this).setCurrent(canvas);
        canvas.state = 0;
        menu.refreshOptions();
        loadingCanvas = null;
    }
        
    public void startApp()
    {
        // startApp also runs when the app resumes from pause; only the first call, with nothing
        // displayed, starts loading.
        if (Display.getDisplay(this).getCurrent() == null)
        {
            Display.getDisplay(this).setCurrent(loadingCanvas);
            loadingCanvas.scheduleStart();
        }
    }

    public void pauseApp()
    {
        if (level != null)
        {
        }
    }

    public void destroyApp(boolean unconditional)
    {
        level.ticker.stopped = true;
    }

    public void quit()
    {
        destroyApp(true);
        super.notifyDestroyed();
    }

    void showMenu(boolean inGame, boolean isLevelSelect)
    {
        // Cases are checked in order: a finished game, then level select, then the in-game banner,
        // and otherwise the main menu with resume allowed. In every case background 0 is loaded
        // and the repaint thread is unpaused so the menu keeps repainting.
        if (level.gameEnded)
        {
            menu.canResume = false;
            menu.optionFour = false;
            menu.inScrolling = true;
            menu.selected = 1;
            menu.needsRedraw = false;
        }
        else if (isLevelSelect)
        {
            menu.inLevelSelect = true;
            menu.needsRedraw = true;
        }
        else if (inGame)
        {
            menu.canResume = false;
            menu.optionFour = false;
            menu.inBanner = true;
            menu.needsRedraw = false;
        }
        else
        {
            menu.selected = 0;
            menu.canResume = true;
            menu.optionFour = true;
            menu.needsRedraw = true;
        }

        level.loadBackground(0);
        canvas.repainter.paused = false;
        canvas.state = 0;
        canvas.repaint();
    }

    void resumeGame()
    {
        // the background depends on whether levelCount is odd
        int bg = 2;

        // Stage 3 selects background 1 and stage 4 selects background 2.
        if ((level.stageIndex % 2) != 0)
        {
            bg = 1;
        }

        level.loadBackground(bg);
        level.ticker.pendingId = 0;

        if (!level.paused)
        {
            level.level.ready = true;
        }

        level.ticker.busy = false;
        canvas.state = 1;
        level.levelChanged = false;
        // This pause lasts only until GameCanvas next paints the level, which sets paused back to
        // false.
        canvas.repainter.paused = true;
    }

    void startLevel(int level_id)
    {
        // The first call leaves the repaint thread's pause flag unchanged; later calls unpause it.
        if (firstStart)
        {
            firstStart = false;
        }
        else
        {
            canvas.repainter.paused = false;
        }

        int bg = 2;

        // nextLevel runs before stageIndex is read, so the background parity follows the new
        // stage.
        level.nextLevel(level_id);
        level.ticker.pendingId = 0;
        level.ticker.busy = false;

        if ((level.stageIndex % 2) != 0)
        {
            bg = 1;
        }

        level.loadBackground(bg);
        canvas.state = 1;
        menu.canResume = true;
    }
}
