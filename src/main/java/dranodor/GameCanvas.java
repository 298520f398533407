/*
 * Full-screen canvas that hands painting and key events to the midlet's menu when state is 0 and
 * to its level when state is 1. The RepaintThread created in the constructor asks for a repaint
 * every 75 ms while it is unpaused. Painting the level clears that pause flag.
 */
package dranodor;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas
{
    public RepaintThread repainter;
    
    public byte state;    
    private madMidlet midlet;

 
    /**
     * Constructor
     * @param midlet the owning midlet
     */
    public GameCanvas(madMidlet midlet)
    {
        this.midlet = midlet;
        this.state = 0;   
    
        repainter = new RepaintThread(this, 75);
    }
    
    protected void paint(Graphics g)
    {
        g.setClip(0, 0, 176, 208);
        
        switch (state)
        {
        case 0: //Menu
            midlet.menu.paint(g);
            break;
        case 1: //Game
            repainter.paused = false;
            midlet.level.paint(g);
            break;
        }
    }

    protected void keyPressed(int k)
    {
        switch (state)
        {
        case 0:
            midlet.menu.keyPressed(k);
            break;
        case 1:
            midlet.level.keyPressed(k);
            break;
        }
    }

    protected void keyReleased( int k)
    {
        // Key releases reach only the level; the menu receives presses alone.
        if (state ==1){
            midlet.level.keyReleased(k);
        }        
    }

}
