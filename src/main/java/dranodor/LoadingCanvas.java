/*
 * Splash screen that paints the title and a loading line on a black 176x208 field. scheduleStart
 * asks for that paint, then uses a fresh Timer to call midlet.startGame 100 ms later.
 */
package dranodor;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LoadingCanvas extends FullCanvas
{
    private madMidlet midlet;
    private Timer timer = new Timer();

    public LoadingCanvas(madMidlet midlet)
    {
        this.midlet = midlet;
    }

    final void scheduleStart()
    {
        repaint();

        // Cancelling any earlier timer before replacing it means repeated calls leave only the
        // latest task pending.
        if (timer != null)
        {
            timer.cancel();
        }

        timer = new Timer();

        TimerTask task = new TimerTask()
        {
            public void run()
            {
                // The task cancels its own timer before starting the game, which ends the timer's
                // background thread.
                if (timer != null)
                {
                    timer.cancel();
                    midlet.startGame();
                }
            }
        };

        timer.schedule(task, 100);
    }

    protected final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                               Font.SIZE_SMALL));
        g.setColor(16777215);
        g.drawString("DRANODOR", 88, 104,
                     Graphics.TOP | Graphics.HCENTER);
        g.setColor(13421772);
        g.drawString("LOADING...", 88, 156, Graphics.TOP | Graphics.HCENTER);
    }
}
