/*
 * Holds one row of mixed text and images, tracking the tallest item height and the summed width as
 * items are added. It then paints the items left to right, each centred on the row's vertical
 * middle.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InlineItemRow extends Vector
{
    public int maxHeight = 0;
    public int totalWidth = 0;

    /**
     * Widths add up across items, while the height keeps only the largest. An object that is
     * neither a TextLine nor an Image is still stored but adds nothing to either value.
     */
    public final void addElement(Object object)
    {
        super.addElement(object);

        int height = 0;
        int width  = 0;
        if (object instanceof TextLine)
        {
            TextLine text = (TextLine)object;
            height = text.getHeight();
            width  = text.getWidth();
        }
        else if (object instanceof Image)
        {
            Image image = (Image)object;
            height = image.getHeight();
            width  = image.getWidth();
        }

        if (height > maxHeight) maxHeight = height;
        totalWidth += width;
    }

    public final void setFirstText(String content)
    {
        // Assumes element 0 is a TextLine, so the cast fails otherwise. maxHeight and totalWidth
        // are not recomputed after the text changes.
        TextLine line = (TextLine)this.elementAt(0);
        line.setText(content);
    }

    public final void paintRow(int rowTop, int startX, Graphics g)
    {
        int xpos = startX;
        // Example: with maxHeight 20, an item 12 high gets ypos = rowTop + 10 - 6 = rowTop + 4,
        // which centres it in the row.
        int centreY = rowTop + maxHeight / 2;

        for (int i = 0; i < this.size(); i++)
        {
            Object item = this.elementAt(i);

            if (item instanceof TextLine)
            {
                TextLine text = (TextLine)item;
                int h = text.getHeight();

                int ypos = centreY - h/2;
                g.setColor(text.colour);
                g.setFont(text.font);
                g.drawString(text.displayText, xpos, ypos, Graphics.TOP|Graphics.LEFT);

                xpos += text.getWidth();
            }
            else if (item instanceof Image)
            {
                Image image = (Image)item;
                int h = image.getHeight();

                int ypos = centreY - h/2;
                g.drawImage(image, xpos, ypos, Graphics.TOP|Graphics.LEFT);

                xpos += image.getWidth();
            }
        }
    }
}
