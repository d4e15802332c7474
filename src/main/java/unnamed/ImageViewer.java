/*
 * Shows an image decoded from bytes and lets the user pan it with keys. show builds a one-cell
 * TiledLayer holding the whole image inside a LayerManager, sizes the view window to the image but
 * at most 4 pixels smaller than the screen each way, and starts it centred. keyPressed moves the
 * window, and paint draws it centred on a white background. close returns to the caller's screen
 * and drops the image and layers, so show must run again before the next use.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.midlet.MIDlet;

public class ImageViewer extends ContentViewer {
   public LayerManager layers;
   public TiledLayer tileMap;
   /**
    * Size of the view window on the image, in pixels.
    */
   public int viewW;
   public int viewH;
   /**
    * Top-left of the view window in image coordinates.
    */
   public int viewX;
   public int viewY;
   public int offsetX;
   public int offsetY;
   public MIDlet midlet;
   public Displayable returnScreen;
   public Image image;
   public static Command backCommand;

   /**
    * Until show runs there is no tile map, so key panning does nothing and paint draws an empty
    * layer set over white.
    */
   public ImageViewer(MIDlet midlet) {
      this.midlet = midlet;
      this.layers = new LayerManager();
      this.viewW = this.getWidth();
      this.viewH = this.getHeight();
      this.layers.setViewWindow(0, 0, this.viewW, this.viewH);
      backCommand = FileTransferForm.returnCommand;
      this.addCommand(backCommand);
      this.setCommandListener(this);
   }

   public void commandAction(Command command, Displayable displayable) {
      if(displayable == this && command == backCommand) {
         this.close();
      }

   }

   public void paint(Graphics graphics) {
      try {
         graphics.setColor(255, 255, 255);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         // A 172-pixel window on a 176-pixel-wide canvas gives offsetX 2, centring it.
         this.offsetX = (this.getWidth() - this.viewW) / 2;
         this.offsetY = (this.getHeight() - this.viewH) / 2;
         graphics.setColor(0, 255, 0);
         // layers is null after close or a failed show, which leaves only the white fill.
         if(this.layers != null) {
            this.layers.paint(graphics, this.offsetX, this.offsetY);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Held keys keep panning by repeating keyPressed.
    */
   public void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }

   public void keyPressed(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      // '#' closes the viewer; arrows or keys 2/8/4/6 pan the image
      if(keyCode == KEY_POUND) {
         this.close();
      } else {
         // Each press moves 8 pixels, clamped so the window stays inside the image.
         if(this.layers != null && this.tileMap != null) {
            if(gameAction == UP || keyCode == KEY_NUM2) {
               this.viewY -= 8;
               if(this.viewY < this.tileMap.getY()) {
                  this.viewY = this.tileMap.getY();
               }
            }

            if(gameAction == DOWN || keyCode == KEY_NUM8) {
               this.viewY += 8;
               // With the tile map at y 0, image height 300 and window height 200, viewY stops at
               // 100.
               if(this.viewY + this.viewH > this.tileMap.getY() + this.tileMap.getHeight()) {
                  this.viewY = this.tileMap.getY() + this.tileMap.getHeight() - this.viewH;
               }
            }

            if(gameAction == LEFT || keyCode == KEY_NUM4) {
               this.viewX -= 8;
               if(this.viewX < this.tileMap.getX()) {
                  this.viewX = this.tileMap.getX();
               }
            }

            if(gameAction == RIGHT || keyCode == KEY_NUM6) {
               this.viewX += 8;
               if(this.viewX + this.viewW > this.tileMap.getX() + this.tileMap.getWidth()) {
                  this.viewX = this.tileMap.getX() + this.tileMap.getWidth() - this.viewW;
               }
            }

            this.layers.setViewWindow(this.viewX, this.viewY, this.viewW, this.viewH);
            this.repaint();
         }

      }
   }

   public void close() {
      Display.getDisplay(this.midlet).setCurrent(this.returnScreen);
      this.tileMap = null;
      this.layers = null;
      this.image = null;
      this.returnScreen = null;
   }

   public final void show(Displayable returnScreen, byte[] data) throws Exception {
      this.returnScreen = returnScreen;
      // null data leaves layers null, so paint shows only white, and this call does not make the
      // viewer current.
      if(data == null) {
         this.layers = null;
      } else {
         try {
            this.image = Image.createImage(data, 0, data.length);
            // A single 1x1 cell whose tile, index 1, is the whole image.
            this.tileMap = new TiledLayer(1, 1, this.image, this.image.getWidth(), this.image.getHeight());
            this.tileMap.setCell(0, 0, 1);
            this.layers = new LayerManager();
            this.layers.append(this.tileMap);
            int width;
            // Caps each side at the screen size less 4, leaving 2 pixels each way: a
            // 300-pixel-wide image on a 176-pixel screen gets a 172-pixel window.
            if((width = this.image.getWidth()) > this.getWidth() - 4) {
               width = this.getWidth() - 4;
            }

            this.viewW = width;
            int height;
            if((height = this.image.getHeight()) > this.getHeight() - 4) {
               height = this.getHeight() - 4;
            }

            this.viewH = height;
            this.tileMap.setPosition(0, 0);
            // (300 - 172) / 2 = 64 starts that window centred in the image.
            this.viewX = (this.image.getWidth() - this.viewW) / 2;
            this.viewY = (this.image.getHeight() - this.viewH) / 2;
            this.layers.setViewWindow(this.viewX, this.viewY, this.viewW, this.viewH);
            this.repaint();
            Display.getDisplay(this.midlet).setCurrent(this);
         } catch (Exception e) {
            this.layers = null;
            throw e;
         }
      }

      this.repaint();
   }
}
