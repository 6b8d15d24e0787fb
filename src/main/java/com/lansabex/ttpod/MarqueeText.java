/*
 * Draws a component's title on one line and scrolls it horizontally when it is wider than the
 * component. apply reads the scroll mode, timing, step, alignment, an optional image font and a
 * shadow colour from the spec. layout measures how far the title overflows, resets the scroll and
 * registers with the screen's animation list. animate then moves the offset on a timer, and
 * paintContent draws with that offset.
 */
package com.lansabex.ttpod;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.Component;
import unnamed.DirtyScreen;
import unnamed.Rect;

public final class MarqueeText extends Component implements SpecHolder {
    
	/**
	 * From params[0]: -1 stops animating, 1 scrolls left and wraps, 2 scrolls right and wraps, and
	 * any other value bounces back and forth.
	 */
	private int scrollMode;
    /**
     * Title width minus component width. Scrolling and the offset happen only when this is
     * positive.
     */
    private int overflowWidth;
    /**
     * Horizontal shift of the text, kept between -overflowWidth and about one step beyond 0.
     */
    private int offset;
    private int step = 1;
    private ItemSpec spec;
    private long lastMoveTime;
    private long moveInterval;
    /**
     * In bounce mode, true while the text moves back to the right.
     */
    private boolean reversed = false;
    private Image fontImage;
    private Rect fontImageBounds;
    /**
     * Width and height of one glyph cell in the image font. charWidth is the image or crop width
     * divided by 14.
     */
    private int charWidth;
    private int charHeight;
    /**
     * Drawn with a shadow only when the alpha byte is below 255. The default has alpha 255, so no
     * shadow is drawn.
     */
    private int fontShadowColor = 0xff000000;
    private int alignment = Graphics.LEFT;

    public MarqueeText() {
    }

    public MarqueeText( final String description, final String title ) {
        setDescription( description );
        setTitle( title );
    }

    public final ItemSpec getSpec() {
        return spec;
    }

    public final void setSpec( final ItemSpec spec ) {
        this.spec = spec;
    }
    
    protected final void paintContent( final Graphics graphics ) {
        super.paintContent( graphics );
        Font font;
        if ((font = getFont()) == null) {
            font = Font.getDefaultFont();
        }
        graphics.setFont( font );
        graphics.setColor( getForegroundColor() );
        if ( getTitle() != null) {
            int x = 0;
            int align = Graphics.LEFT;
            // Alignment applies only when the title fits. An overflowing title starts at x 0 with
            // a LEFT anchor so that it can scroll.
            if ( overflowWidth <= 0 ) {
                switch ( alignment ) {
                    case Graphics.HCENTER: {
                        x = getWidth() >> 1;
                        break;
                    }
                    case Graphics.RIGHT: {
                        // Anchoring RIGHT at width - 1 keeps the last pixel inside the component.
                        x = getWidth() - 1;
                        break;
                    }
                    default: {
                        x = 0;
                        // Any other value is normalised to LEFT here.
                        alignment = Graphics.LEFT;
                        break;
                    }
                }
                align = alignment;
            }
            // The image-font path draws from x without the scroll offset.
            if ( this.fontImage != null ) {
                String title = getTitle();
                int drawX = x;
                int regionX;
                int regionY;
                if ( this.fontImageBounds != null ) {
                    regionX = this.fontImageBounds.getX();
                    regionY = this.fontImageBounds.getY();
                }
                else {
                    regionY = 0;
                    regionX = 0;
                }
                // the image font holds 14 glyphs, starting at '-'
                for ( int ci = 0; ci < title.length(); ++ci ) {
                    int glyph;
                    // Example: '0' minus '-' is 3, so the glyph at regionX + 3 * charWidth is
                    // drawn. Characters outside the 14 glyphs leave a blank cell but still advance
                    // drawX.
                    if ( ( glyph = title.charAt( ci ) - '-' ) >= 0 && glyph < 14 ) {
                        graphics.drawRegion( this.fontImage, regionX+ glyph * this.charWidth, regionY, this.charWidth, this.charHeight, Sprite.TRANS_NONE, drawX, 0, 0 );
                    }
                    drawX+= this.charWidth;
                }
            }
            else if ( this.fontShadowColor >>> 24 < 255 ) {
                String title = getTitle();
                int textX = x + this.offset;
                int anchor = align | Graphics.TOP;
                graphics.setColor( this.getShadowColor() );
                // Nine draws offset by up to one pixel in each direction build the outline, and
                // the foreground draw below covers the centre.
                for ( int dx = -1; dx <= 1; ++dx ) {
                    for ( int dy = -1; dy <= 1; ++dy ) {
                        graphics.drawString( title, textX + dx, dy, anchor );
                    }
                }
                graphics.setColor( getForegroundColor() );
                graphics.drawString( title, textX, 0, anchor );
            }
            else {
                graphics.drawString( getTitle(), x + this.offset, 0, align | Graphics.TOP );
            }
        }
    }
    

    /**
     * Moves the offset only when the title overflows and moveInterval has passed. Returns true
     * when the offset moved.
     */
    public final boolean animate() {
        boolean changed = false;
        if ( overflowWidth > 0 && lastMoveTime + moveInterval < System.currentTimeMillis() ) {
            lastMoveTime = System.currentTimeMillis();
            changed = true;
            switch ( scrollMode ) {
                // Mode -1 removes the component from the screen's animation list, so scrolling
                // stops.
                case -1: {
                    changed = false;
                    DirtyScreen dirtyScreen;
                    if ( ( dirtyScreen = getScreen() ) != null ) {
                        dirtyScreen.removeAnimated( this );
                    }
                    break;
                }
                // Example: overflow 30 and step 2 give offsets 0, -2, ..., -28, and on reaching
                // -30 the offset is set back to 0.
                case 1: {
                    offset-= step;
                    if ( offset <= -overflowWidth ) {
                        offset = 0;
                    }
                    break;
                }
                // Starting at 0, the first tick goes to 2, which is past 0, so it jumps to -30 and
                // then climbs back to 0.
                case 2: {
                    offset+= step;
                    if ( offset > 0 ) {
                        offset = -overflowWidth;
                    }
                    break;
                }
                // Bounce: moves left until at or past -overflowWidth, then right until past 0.
                default: {
                    if ( !reversed ) {
                        offset-= step;
                        if ( offset <= -overflowWidth ) {
                            reversed = true;
                        }
                        break;
                    }
                    offset+= step;
                    if ( offset > 0 ) {
                        reversed = false;
                        break;
                    }
                    break;
                }
            }
        }
        
        return changed;
    }

    protected final void layout() {
        Font font;
        if ((font = getFont()) == null) {
            font = Font.getDefaultFont();
        }
        int width = 0;
        if ( getTitle() != null) {
            width = font.stringWidth( getTitle());
        }
        // Example: a title 150 wide in a component 120 wide gives 30 pixels to scroll.
        overflowWidth = width - getWidth();
        offset = 0;
        reversed = false;
        // Only an overflowing title needs the animation list, and it must already be on a screen,
        // otherwise this throws.
        if ( overflowWidth > 0 ) {
            DirtyScreen dirtyScreen;
            if ((dirtyScreen = getScreen()) == null) {
                throw new IllegalArgumentException( "This method cannot be called before the Text is fully initialized" );
            }
            this.lastMoveTime = System.currentTimeMillis();
            dirtyScreen.addAnimated( this );
        }
        super.layout();
    }

    public final void apply() {
        if ( spec != null ) {
            if ( spec.params != null ) {
                // Assumes params has at least four entries.
                scrollMode = spec.params[ 0 ];
                // params holds the mode, the milliseconds between moves, the pixels per move and
                // the alignment code. Alignment code 1 maps to HCENTER, 2 to RIGHT and anything
                // else to LEFT.
                moveInterval = spec.params[ 1 ];
                step = spec.params[ 2 ];
                switch ( spec.params[ 3 ] ) {
                    case 1: {
                        alignment = Graphics.HCENTER;
                        break;
                    }
                    case 2: {
                        alignment = Graphics.RIGHT;
                        break;
                    }
                    default: {
                        alignment = Graphics.LEFT;
                        break;
                    }
                }
            }
            if ( spec.sprites != null && spec.sprites[ 0 ] != null ) {
                fontImage = spec.sprites[ 0 ].buildImage();
                fontImageBounds = spec.sprites[ 0 ].getCropRect();
            }
            if ( spec.colors != null && spec.colors[ 0 ] != null ) {
                fontShadowColor = spec.colors[ 0 ][ 0 ];
            }
        }
        if ( fontImage != null ) {
            if ( fontImageBounds != null ) {
                charWidth = fontImageBounds.getWidth();
                charHeight = fontImageBounds.getHeight();
            }
            else {
                charWidth = fontImage.getWidth();
                charHeight = fontImage.getHeight();
            }
            // The image holds 14 equal glyph cells side by side.
            charWidth/= 14;
        }
    }

	/**
	 * Drops the base image and the image font, so the text falls back to font drawing until apply
	 * builds the image again.
	 */
	public final void release() {
		setImage( null );
		fontImage = null;
    }
}
