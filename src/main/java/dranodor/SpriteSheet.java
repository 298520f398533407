/*
 * Draws single frames out of one sheet image by clipping. The constructor precomputes, for each
 * frame, the negative offset that lines that frame's cell up with the draw position. draw sets a
 * frameWidth x frameHeight clip at (x, y) and draws the whole image shifted by that offset.
 */
package dranodor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{
    public int frameCount;
    public int frameWidth;
    public int frameHeight;
    private Image image;
    private Image flippedImage;
    private int[] offsetX;
    private int[] offsetY;

    public SpriteSheet(Image img, int sprites, int originX, int originY, int row, int sx,
                       int sy, String name, byte[] data)
    {
        int rowCount = 0;
        int colCount = 0;

        frameWidth = sx;
        frameHeight = sy;
        image = img;
        frameCount = sprites;
        offsetX = new int[frameCount];
        offsetY = new int[frameCount];

        for (int j = 0; j < frameCount; j++)
        {
            // rowCount counts columns within a row and colCount counts rows, so frames fill the
            // sheet left to right, then downward. With row=3, 16x16 frames and origin 0, frame 4
            // sits in column 1 of row 1, giving offsets (-16, -16).
            offsetX[j] = ((-frameWidth * rowCount) - originX);
            offsetY[j] = ((-frameHeight * colCount) - originY);
            ++rowCount;

            if (rowCount == row)
            {
                rowCount = 0;
                ++colCount;
            }
        }
    }

    public final void draw(Graphics g, int frame, int x, int y, int flip)
    {
        g.setClip(x, y, frameWidth, frameHeight);
       
            try{
            switch (flip)
            {
            	case 0:
            	case 1:
            	case 2:
            	case 3:
            	{
            		g.drawImage(image, x + offsetX[frame], y + offsetY[frame],20);            		
            	}break;

            	case -1:
            	{
            		g.drawImage(flippedImage, x + offsetX[frame], y + offsetY[frame],20);
            	}break;

            	case -2:
            	case -3:
            	{
            		// Flips -2 and -3 draw the following frame, so frame+1 must be within
            		// frameCount.
            		g.drawImage(image, x + offsetX[frame + 1], y + offsetY[frame + 1] ,20);
            	}break;
            }
            }     catch (Exception ie)
                      {
                      }
        
        
	        // The clip is restored to the full 176x208 screen after any flip value, including
	        // unknown ones that draw nothing.
	        g.setClip(0, 0, 176, 208);
        
    }
}
