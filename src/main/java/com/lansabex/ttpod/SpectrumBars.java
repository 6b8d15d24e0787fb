/*
 * Animates a spectrum of bars from random values and draws it. Call setConfig before apply. apply
 * turns the spec's params, sprites and colours into a background and a foreground bar image, and
 * works out the bar spacing from getWidth. Its images take their height from getHeight, so the
 * component needs its size before apply runs. advance makes each new frame of levels and falling
 * peaks, decay lets the peaks fall on their own, and paintContent draws the bars array that both
 * share.
 */
package com.lansabex.ttpod;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Component;
import unnamed.ImageUtils;
import unnamed.Rect;

public final class SpectrumBars extends Component implements SpecHolder {


  /**
   * Each row is one bar: [0] is its level in pixels up from the bottom, [1] is the height of its
   * peak marker, and [2] counts frames so that the peak falls faster each frame.
   */
  private int bars[][] = new int[18][3];
  private Random random = new Random(System.currentTimeMillis());
  private int backAlpha = 255;
  private int foreAlpha = 0;
  private int backColor = 0; // black
  private int foreColor = 0xffffff; // white
  private Image backImage = null;
  private Image foreImage = null;
  private Rect backRect = null;
  private Rect foreRect = null;

  /**
   * A peak falls by decay times the counter in [2], and the compound assignment truncates the
   * result to an int. With 1.2, a peak at 40 reads 40, then 38 (38.8), then 35 (35.6).
   */
  private float decay = 1.2f;
  private int barWidth = 2;

  private ItemSpec config = null;

  private boolean finished = false;
  private boolean idle = false;

  private int barSpacing = 0;

  public SpectrumBars(String id) {
    setDescription(id);
  }

  public void release() {}

  public boolean isFinished() {
    return finished;
  }

  public ItemSpec getSpec() {
    return config;
  }
  public void apply() {

    if (config != null) {
      if (config.params != null) {
        // params[0] sets the bar count and params[1] the bar width; values of zero or less keep
        // the defaults of 18 and 2.
        if (config.params[0] > 0)
          bars = new int[config.params[0]][3];
        if (config.params[1] > 0)
          barWidth = config.params[1];
      }
      // load sprite.
      if (config.sprites != null) {
        if (config.sprites[0] != null) {
          backImage = config.sprites[0].buildImage();
          backRect = config.sprites[0].getCropRect();
          backAlpha = config.sprites[0].getTransparency();
        }
        if (config.sprites.length > 1) {
          if (config.sprites[1] != null) {
            foreImage = config.sprites[1].buildImage();
            foreRect = config.sprites[1].getCropRect();
            foreAlpha = config.sprites[1].getTransparency();
          }
        }
      }
      // without a sprite, build the bar image from the configured colours
      if (backImage == null) {
        if (config.colors != null && config.colors[0] != null) {
          int t = config.colors[0][0];
          int b = config.colors[0][1];
          // colors[k] holds the top colour at [0], the bottom colour at [1] and the alpha at [3].
          // An alpha outside 0..255 takes the top colour's own high byte; otherwise it is ORed
          // into the high byte of both colours.
          backAlpha = config.colors[0][3];
          if (backAlpha < 0 || backAlpha >= 256)
            backAlpha = t>>>24;
          else {
            t |= (backAlpha<<24);
            b |= (backAlpha<<24);
          }
          // When the top and bottom colours are equal and alpha is zero, no image is built, and
          // paintContent falls back to a solid image of backColor.
          if (t != b) {
            backImage = Image.createRGBImage(ImageUtils.gradientPixels(barWidth,getHeight(),b,t,1),barWidth,getHeight(),true);
          }
          else if (backAlpha > 0)
            backImage = ImageUtils.createSolidImage(barWidth, getHeight(), t);
          backColor = t;
        }
      }
      else {
        // With a usable alpha, the sprite is cropped once and rebuilt with that alpha. Clearing
        // backRect stops paintContent from cropping it again on every frame.
        if (backAlpha >= 0 && backAlpha < 256) {
          if (backRect != null) {
            backImage = Image.createImage(backImage,backRect.getX(),backRect.getY(),backRect.getWidth(),backRect.getHeight(),Sprite.TRANS_NONE);
            backRect = null;
          }
          int pixels[] = ImageUtils.withAlpha(backImage,backAlpha);
          int w = backImage.getWidth();
          int h = backImage.getHeight();
          backImage = null;
          backImage = Image.createRGBImage(pixels,w,h,true);
        }
      }

      if (foreImage == null) {
        if (config.colors != null && config.colors.length > 1 && config.colors[1] != null) {
          int t = config.colors[1][0];
          int b = config.colors[1][1];
          foreAlpha = config.colors[1][3];
          if (foreAlpha < 0 || foreAlpha >= 256)
            foreAlpha = t>>>24;
          else {
            t |= (foreAlpha<<24);
            b |= (foreAlpha<<24);
          }
          if (t != b) {
            foreImage = Image.createRGBImage(ImageUtils.gradientPixels(barWidth,getHeight(),b,t,1),barWidth,getHeight(),true);
          }
          else if (foreAlpha > 0)
            foreImage = ImageUtils.createSolidImage(barWidth, getHeight(), t);
          foreColor = t;
        }
      }
      else {
        if (foreAlpha >= 0 && foreAlpha < 256) {
          if (foreRect != null) {
            foreImage = Image.createImage(foreImage,foreRect.getX(),foreRect.getY(),foreRect.getWidth(),foreRect.getHeight(),Sprite.TRANS_NONE);
            foreRect = null;
          }
          int pixels[] = ImageUtils.withAlpha(foreImage,foreAlpha);
          int w = foreImage.getWidth();
          int h = foreImage.getHeight();
          foreImage = null;
          foreImage = Image.createRGBImage(pixels,w,h,true);
        }
      }
    }

    if (bars == null)
      bars = new int[18][3];

    // determine full width
    barSpacing = barWidth * bars.length; // full width with no gap
    // The spacing is the bar width plus the leftover width split over the n-1 gaps, rounded up by
    // adding n-2. For a width of 100 and 18 bars of 2 pixels, 36 pixels are used and
    // (100-36+16)/17 = 4, so the spacing is 6.
    barSpacing = barWidth + ((getWidth() - barSpacing + bars.length - 2) / (bars.length - 1));

    // Peaks start at half the bar width, which is the height of the peak marker.
    for (int i = 0; i < bars.length; ++i)
      bars[i][1] = barWidth >> 1;


  }

  public void setConfig(ItemSpec spec) {
    config = spec;
  }

  protected void paintContent(Graphics g) {
    super.paintContent(g);
    // The caller's clip is saved here because clipRect only narrows the clip; it is restored after
    // each bar.
    int cx = g.getClipX();
    int cy = g.getClipY();
    int cw = g.getClipWidth();
    int ch = g.getClipHeight();

    int x = 0;

    Image back = backImage;
    Image fore = foreImage;

    if (back != null) {
      if (backRect != null)
        back = Image.createImage(back,backRect.getX(),backRect.getY(),backRect.getWidth(),backRect.getHeight(),Sprite.TRANS_NONE);
    } else
      back = ImageUtils.createSolidImage(barWidth, getHeight(), backColor);

    if (fore != null) {
      if (foreRect != null)
        fore = Image.createImage(fore,foreRect.getX(),foreRect.getY(),foreRect.getWidth(),foreRect.getHeight(),Sprite.TRANS_NONE);
    } else
      fore = ImageUtils.createSolidImage(barWidth, getHeight(), foreColor);

    for (int i = 0; i < bars.length; ++i) {
      // A fully opaque background image is not drawn at all.
      if (backAlpha != 0xff)
        g.drawImage(back, x, 0, Graphics.TOP | Graphics.LEFT);
      // The full-height foreground is drawn at y 0 but clipped to the bottom bars[i][0] pixels. A
      // gradient therefore stays fixed to the component, and a rising bar reveals more of it.
      g.clipRect(x, getHeight() - bars[i][0], barWidth,  bars[i][0]);
      g.drawImage(fore, x, 0, Graphics.TOP | Graphics.LEFT);
      g.setClip(cx,cy,cw,ch);
      // The marker is a strip barWidth/2 high at the peak, filled with the foreground's top rows.
      // With a bar width of 2 it is one pixel tall.
      g.clipRect(x, getHeight() - bars[i][1], barWidth, barWidth >> 1);
      g.drawImage(fore, x, getHeight() - bars[i][1], Graphics.TOP | Graphics.LEFT);
      g.setClip(cx,cy,cw,ch);
      x += barSpacing;
    }
  }

  public void reset() {
    // Only the levels are zeroed, so a later decay lets the kept peaks fall to the floor.
    for (int i = 0; i < bars.length; ++i) bars[i][0] = 0;
    idle = true;
    finished = false;
  }

  public void advance() {
   idle = false;

   // maxDiff is one eighth of the height, so 5 for a height of 40. It limits how far a level may
   // sit below its own peak and how far neighbouring bars may differ.
   int maxDiff = getHeight() >> 3;

   bars[0][0] = Math.abs(random.nextInt()) % (getHeight() - 2);
   if (bars[0][1] - bars[0][0] > maxDiff) {
     bars[0][0] = bars[0][1] - maxDiff;
   }

   int runningTotal = bars[0][0];
   bars[0][1] -= (decay * bars[0][2]++);
   if (bars[0][1] < bars[0][0]) { bars[0][1] = bars[0][0]; bars[0][2] = 0;  } // reset decay per peak

   for (int i = 1; i < bars.length; ++i) {
     // Each bar draws below the average of the bars before it, so levels tend to fall from left to
     // right. An average of zero leaves the bar at zero before clamping.
     int m = runningTotal / i;
     bars[i][0] = 0;
     if (m > 0)
       bars[i][0] = Math.abs(random.nextInt()) % m;

     // keep neighbouring bars within maxDiff of each other
     if (bars[i - 1][0] - bars[i][0] > maxDiff) {
       bars[i][0] = bars[i - 1][0] - maxDiff;
     } else if (bars[i][0] - bars[i - 1][0] > maxDiff) {
       bars[i][0] = bars[i - 1][0] + maxDiff;
     }


     // This clamp runs after the neighbour clamp, so a level never ends more than maxDiff under
     // its own peak.
     if (bars[i][1] - bars[i][0] > maxDiff) {
       bars[i][0] = bars[i][1] - maxDiff;
     }

     runningTotal += bars[i][0];

     bars[i][1] -= (decay * bars[i][2]++);
     if (bars[i][1] < bars[i][0]) { bars[i][1] = bars[i][0]; bars[i][2] = 0; } // reset decay per peak
   }
 }


 public boolean isIdle() {
   return idle;
 }

 public void decay() {
   finished = true;
   // Only the peaks move here. A peak that has reached its level is set to barWidth/2, and
   // finished stays true only if every bar did so in this call.
   for (int i = 0; i < bars.length; ++i) {
     bars[i][1] -= (decay * bars[i][2]++);
     if (bars[i][1] > bars[i][0])
       finished = false;
     else
       bars[i][1] = barWidth >> 1;
   }
 }

}
