package com.lansabex.ttpod;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Component2;
import unnamed.DirtyScreen;
import unnamed.Rect;

/**
 * Single-line title that scrolls horizontally when it is wider than the component. It is drawn
 * with either an image font, a 1-pixel outline, or plain text.
 */
public final class MarqueeText extends Component2 implements SpecHolder {
    
	private int scrollMode;
    /**
     * Text width minus component width. A positive value means scrolling is needed and is the
     * scroll range in pixels.
     */
    private int overflowWidth;
    private int offset;
    private int step = 1;
    private ItemSpec lyricInfo;
    private long lastMoveTime;
    private long moveInterval;
    private boolean reversed = false;
    private Image fontImage;
    private Rect charMetrics;
    private int charWidth;
    private int charHeight;
    /**
     * A value whose alpha byte is below 255 enables the outlined drawing path.
     */
    private int shadowColor = 0xff000000;
    private int alignment = 4;

    public MarqueeText() {
    }

    public MarqueeText( final String description, final String title ) {
        setDescription( description );
        setTitle( title );
    }

    public final ItemSpec getSpec() {
        return lyricInfo;
    }

    public final void setLyricInfo( final ItemSpec lyricInfo ) {
        this.lyricInfo = lyricInfo;
    }
    
    protected final void paintContent( final Graphics graphics ) {
        super.paintContent( graphics );
        javax.microedition.lcdui.Font font;
        if ((font = (( Component2) this).getFont()) == null) {
            font = javax.microedition.lcdui.Font.getDefaultFont();
        }
        graphics.setFont( font );
        graphics.setColor((( Component2) this).getDisabledColor() );
        if ((( Component2) this).getTitle() != null) {
            int x = 0;
            int align = 4;
            // Alignment applies only when the text fits. Scrolling text is always left-anchored
            // and moved by offset.
            if ( overflowWidth <= 0 ) {
                switch ( alignment ) {
                    case 1: {
                        x = ( ( Component2 )this ).getWidth2() >> 1;
                        break;
                    }
                    case 8: {
                        x = ( (Component2) this).getWidth2() - 1;
                        break;
                    }
                    default: {
                        x = 0;
                        alignment = 4;
                        break;
                    }
                }
                align = alignment;
            }
            if ( this.fontImage != null ) {
                String title = ( ( Component2 ) this ).getTitle();
                int pad = 0;
                int drawX = x;
                String titleCopy = title;
                Graphics g2 = graphics;
                MarqueeText self = this;
                int regionX;
                int regionY;
                if ( self.charMetrics != null ) {
                    regionX = self.charMetrics.getX();
                    regionY = self.charMetrics.getY();
                }
                else {
                    regionY = 0;
                    regionX = 0;
                }
                // the image font holds 14 glyphs, starting at '-'
                for ( int ci = 0; ci < titleCopy.length(); ++ci ) {
                    int glyph;
                    if ( ( glyph = titleCopy.charAt( ci ) - 45 ) >= 0 && glyph < 14 ) {
                        g2.drawRegion( self.fontImage, regionX+ glyph * self.charWidth, regionY, self.charWidth, self.charHeight, 0, drawX, 0, 0 );
                    }
                    drawX+= self.charWidth;
                }
            }
            else if ( this.shadowColor >>> 24 < 255 ) {
                String title = ( (Component2) this ).getTitle();
                int shadowX = x + this.offset;
                int normalColor = ( (Component2) this).getDisabledColor();
                int shadow = this.getShadowColor();
                int flags2 = align | 0x10;
                int shadowPaint = shadow;
                int fillPaint = normalColor;
                int unusedFlag = 0;
                int textX = shadowX;
                String titleCopy = title;
                Graphics g2 = graphics;
                graphics.setColor( shadowPaint );
                for ( int dx = -1; dx <= 1; ++dx ) {
                    for ( int dy = -1; dy <= 1; ++dy ) {
                        g2.drawString( titleCopy, textX + dx,  dy + 0, flags2 );
                    }
                }
                g2.setColor( fillPaint );
                g2.drawString( titleCopy, textX, 0, flags2 );
            }
            else {
                graphics.drawString( ( (Component2) this).getTitle(), x + this.offset, 0, align | 0x10 );
            }
        }
    }
    

    public final boolean isSelectable() {
        boolean changed = false;
        // scrollMode -1 unregisters from ticks, 1 loops left, 2 loops right, and any other value
        // bounces between 0 and -overflowWidth.
        if ( overflowWidth > 0 && lastMoveTime + moveInterval < System.currentTimeMillis() ) {
            lastMoveTime = System.currentTimeMillis();
            changed = true;
            switch ( scrollMode ) {
                case -1: {
                    changed = false;
                    DirtyScreen dirtyScreen;
                    if ( ( dirtyScreen = ( ( Component2 )this ).getScreen() ) != null ) {
                        dirtyScreen.removeListener( this );
                    }
                    break;
                }
                case 1: {
                    offset-= step;
                    if ( offset <= -overflowWidth ) {
                        offset = 0;
                    }
                    break;
                }
                case 2: {
                    offset+= step;
                    if ( offset > 0 ) {
                        offset = -overflowWidth;
                    }
                    break;
                }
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

    /**
     * Recomputes the overflow whenever the size or the title may have changed. Scrolling restarts
     * from the edge and registers for ticks only when needed. It throws if the component is not
     * yet on a screen.
     */
    protected final void layout() {
        Font font;
        if ((font = (( Component2) this).getFont()) == null) {
            font = Font.getDefaultFont();
        }
        int width = 0;
        if ((( Component2) this).getTitle() != null) {
            width = font.stringWidth((( Component2) this).getTitle());
        }
        overflowWidth = width - (( Component2) this).getWidth2();
        offset = 0;
        reversed = false;
        if ( overflowWidth > 0 ) {
        	MarqueeText self = this;
            DirtyScreen dirtyScreen;
            if ((dirtyScreen = (( Component2) self).getScreen()) == null) {
                throw new IllegalArgumentException( "This method cannot be called before the Text is fully initialized" );
            }
            self.lastMoveTime = System.currentTimeMillis();
            dirtyScreen.addListener( self );
        }
        super.layout();
    }

    public final void apply() {
        if ( lyricInfo != null ) {
            if ( lyricInfo.params != null ) {
                scrollMode = lyricInfo.params[ 0 ];
                // params holds the mode, the milliseconds between moves, the pixels per move and the
                // alignment code. Alignment code 1 maps to HCENTER, 2 to RIGHT and anything else
                // to LEFT.
                moveInterval = lyricInfo.params[ 1 ];
                step = lyricInfo.params[ 2 ];
                switch ( lyricInfo.params[ 3 ] ) {
                    case 1: {
                        alignment = 1;
                        break;
                    }
                    case 2: {
                        alignment = 8;
                        break;
                    }
                    default: {
                        alignment = 4;
                        break;
                    }
                }
            }
            if ( lyricInfo.sprites != null && lyricInfo.sprites[ 0 ] != null ) {
                fontImage = lyricInfo.sprites[ 0 ].buildImage();
                charMetrics = lyricInfo.sprites[ 0 ].getCropRect();
            }
            if ( lyricInfo.colors != null && lyricInfo.colors[ 0 ] != null ) {
                shadowColor = lyricInfo.colors[ 0 ][ 0 ];
            }
        }
        if ( fontImage != null ) {
            if ( charMetrics != null ) {
                charWidth = charMetrics.getWidth();
                charHeight = charMetrics.getHeight();
            }
            else {
                charWidth = fontImage.getWidth();
                charHeight = fontImage.getHeight();
            }
            // The glyph strip is split into 14 equal cells. For example, a 140-pixel-wide strip
            // gives 10 pixels per glyph.
            charWidth/= 14;
        }
    }

	public final void release() {
		(( Component2) this  ).setImage(( Image) null );
		fontImage = null;
    }
}
