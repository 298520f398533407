/*
 * Background thread, started by its own constructor, that repaints one canvas and then sleeps
 * delayMs while paused is false. While paused it only yields, looping without sleeping, and it
 * never exits.
 */
package dranodor;

import com.nokia.mid.ui.FullCanvas;

public class RepaintThread extends Thread
{
    FullCanvas   canvas;
    public int   delayMs = 100;
    public boolean  paused = true;

    public RepaintThread(FullCanvas c, int delayTime)
    {
        canvas = c;
        delayMs = delayTime;
        start();
    }

    public void run()
    {
        while (true )
        {
            if (paused)
            {
                Thread.yield();
            }
            else
            {
                canvas.repaint();
                try
                {
                Thread.sleep(delayMs);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }
}
