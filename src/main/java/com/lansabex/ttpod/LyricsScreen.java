/*
 * Shows lyrics for the playing track as a component on a menu screen, painting a status message, a
 * title view or the sung lines. loadTrack starts a shared LyricFetchThread, and selectAt, called
 * with the playback position, copies the loader's state until it reaches state 3. buildLines then
 * wraps the loaded text into rows and measures each row. After that, selectAt picks the current
 * line and sets up the slide, fade and reveal effects, which animate advances on timers while the
 * player runs. The static lock guards the loader, lyricSource, loaded and state fields that these
 * paths share.
 */
package com.lansabex.ttpod;

import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import unnamed.AppDisplay;
import unnamed.Callback;
import unnamed.Component;
import unnamed.DirtyScreen;
import unnamed.ImageUtils;
import unnamed.ItemGroup;
import unnamed.Listener;
import unnamed.LyricParser;
import unnamed.Menu;
import unnamed.StringUtil;

public final class LyricsScreen extends Component implements Listener, SpecHolder, CommandListener {
    /**
     * Shared by every instance. loadTrack replaces this fetch thread, the online-search and delete
     * actions in handle set it to null, and selectAt and buildLines read its state and lyric.
     */
    public static LyricFetchThread    loader            = null;

    private ItemSpec                  lyricInfo;

    /**
     * Index into lyricLines of the line being sung, where -1 means no line is chosen and the title
     * view is painted. previousLine is the line it replaced, and targetLine is the next one, whose
     * start time bounds lineDuration.
     */
    private int                       currentLine       = -1;
    private int                       previousLine      = -1;
    private int                       targetLine        = -1;

    private int                       linePadding       = 0;
    private int                       textColor         = 0x00ff00;

    /**
     * Rows that fit in the height. firstVisibleLine and lastVisibleLine are lyric-line indices,
     * not rows, and scrollOffset counts the rows of the first line that are hidden above the top.
     */
    private int                       visibleLineCount  = 0;
    private int                       firstVisibleLine  = 0;
    private int                       scrollOffset      = 0;
    private int                       lastVisibleLine   = 0;

    /**
     * Remaining vertical slide in pixels, moved by scrollStep pixels every scrollInterval
     * milliseconds until it reaches 0.
     */
    private int                       scrollPixels      = 0;
    private int                       scrollStep        = 1;
    private int                       scrollInterval    = 1;
    private long                      lastScrollTime    = 0;

    /**
     * Total wrapped rows of all tags, used only to size the title block.
     */
    private int                       totalLines        = 0;

    /**
     * One entry per row of the current line, holding the pixels not yet revealed in activeColor. A
     * null array means the whole line is drawn in activeColor at once.
     */
    private int[]                     clipOffsets       = null;
    private int                       clipDelay         = 30;
    private int                       clipStep          = 5;
    private long                      lastClipTime      = 0;

    /**
     * Time between the start of the current line and the start of the next line, which paces both
     * the slide and the reveal.
     */
    private int                       lineDuration    = 0;
    /**
     * Fade progress, raised by colorDirection each colorDelay milliseconds. highlightColor colours
     * the previous line and activeColor the current one.
     */
    private int                       colorPhase        = 0;
    private int                       colorDirection    = 0;
    private long                      lastColorTime     = 0;
    private int                       colorDelay        = 30;
    private int                       highlightColor    = 0;
    private int                       activeColor       = 0;

    private LyricParser               lyricSource;
    /**
     * Wrapped rows per tag and per lyric line. lineWidths has the same shape as lyricLines and
     * holds each row's pixel width.
     */
    private String[][]                titleLines        = null;
    private String[][]                lyricLines        = null;
    private int[][]                   lineWidths        = null;

    /**
     * Follows loader.state until lyrics load, and selectAt then sets it to 3. Lyrics are painted
     * only when the state is 3 and loaded is true.
     */
    private int                       state             = 0;
    /**
     * Set by buildLines once the row arrays match loader.lyric, and cleared whenever the source
     * changes.
     */
    private boolean                   loaded            = false;
    private int                       lineHeight        = 0;

    private static final Object       lock              = new Object();
    /**
     * Bit 0 selects the single-line view. Bit 0x10 turns off wrapping and the labelled title view.
     * Any bit of the low nibble turns on the slide, and any bit of the low byte caps its interval
     * at 30.
     */
    private int                       flags             = 1;
    /**
     * Headings drawn above the first four tags in the title view, one per tag.
     */
    private String[]                  labels            = { LanguageLoader.labels[ 66 ], LanguageLoader.labels[ 81 ], LanguageLoader.labels[ 65 ], LanguageLoader.labels[ 160 ] };

    public LyricsScreen( final String description ) {
        setDescription( description );
    }

    public final ItemSpec getSpec() {
        return lyricInfo;
    }

    /**
     * Reads the skin spec, where colors[0][0] is the text colour, params[0] is flags and params[1]
     * is the extra line padding. It then registers this view for screen ticks. It must run after
     * the component is attached to a screen, otherwise it throws.
     */
    public final void apply() {
        if ( lyricInfo != null ) {
            if ( lyricInfo.colors != null && lyricInfo.colors[ 0 ] != null ) {
                textColor = lyricInfo.colors[ 0 ][ 0 ];
            }
            if ( lyricInfo.params != null ) {
                flags = lyricInfo.params[ 0 ];
                if ( lyricInfo.params.length > 1 ) {
                    linePadding = lyricInfo.params[ 1 ];
                }
            }
        }
        // Only a focused view applies the configured lyric font and installs the LYRC menu, with
        // this object as its listener so that its items reach handle.
        if ( isFocused() ) {
            setFontCode( ConfigStore.lyricFont );
            Menu menu;
            ( menu = MenuRegistry.getMenu( "LYRC" ) ).addListener( ( Listener ) this );
            ( ( MenuScreen ) getParent() ).setRightCommand( menu );
        }
        DirtyScreen dirtyScreen;
        if ( ( dirtyScreen = getScreen() ) == null ) {
            throw new IllegalArgumentException( "This method cannot be called before the Text is fully initialized" );
        }
        // Both timers restart now, so the first scroll and clip ticks each wait a full interval.
        this.lastClipTime = this.lastScrollTime = System.currentTimeMillis();
        dirtyScreen.addAnimated( this );
    }
    
    public final void release() {
        setImage( null );
    }

    public final void setLyricInfo( final ItemSpec lyricInfo ) {
        this.lyricInfo = lyricInfo;
    }

    /**
     * Paints by state: a fixed message for state 0, a label for states 1 and negative, another
     * fixed message for state 2, and the tags or the lyric rows for state 3 once loaded.
     */
    protected final void paintContent( final Graphics graphics ) {
        super.paintContent( graphics );
        Font font;
        if ( ( font = getFont() ) == null ) {
            font = Font.getDefaultFont();
        }
        graphics.setFont( font );
        int centerX = getWidth() >> 1;
        graphics.setColor( this.textColor );
        if ( state == 0 ) {
            // The y value centres one line of height lineHeight vertically.
            graphics.drawString( "Приятный день ", centerX, getHeight() - lineHeight >> 1, Graphics.TOP | Graphics.HCENTER );

            return;
        }
        // A negative state shows this label only until lyrics load. Once they load, nothing is
        // drawn, because the lyric branch needs state 3.
        if ( state < 0 && !loaded ) {
            graphics.drawString( LanguageLoader.labels[ 162 ], centerX, getHeight() - this.lineHeight >> 1, Graphics.TOP | Graphics.HCENTER );

            return;
        }
        if ( state == 1 ) {
            graphics.drawString( LanguageLoader.labels[ 161 ], centerX, getHeight() - this.lineHeight >> 1, Graphics.TOP | Graphics.HCENTER );

            return;
        }
        if ( state == 2 ) {
            graphics.drawString( "Стихи Поиск сети", centerX, getHeight() - this.lineHeight >> 1, Graphics.TOP | Graphics.HCENTER );

            return;
        }
        if ( state == 3 && loaded ) {
            // Until selectAt picks a line, the tags are shown in place of the lyrics.
            if ( currentLine < 0 ) {
                if ( titleLines != null ) {
                    // The single-line view shows only the first tag's rows, centred as a block.
                    if ( ( flags & 1 ) > 0 ) {
                        String[] lines;
                        final int length = ( lines = titleLines[ 0 ] ).length;
                        final int top = getHeight() - length * this.lineHeight >> 1;
                        graphics.setColor( this.textColor );
                        for ( int j = 0; j < lines.length; ++j ) {
                            graphics.drawString( lines[ j ], centerX, top + this.lineHeight * j, Graphics.TOP | ConfigStore.lyricAlign );
                        }
                    }
                    else if ( ( flags & 0x10 ) == 0 ) {
                        // The height counts every tag row plus the four labels, even though only
                        // min(labels, tags) pairs are drawn. Example: tags of 1, 2, 1 and 1 rows
                        // give totalLines 5 and count 9. With height 200 and lineHeight 20, top is
                        // (200 - 180) >> 1 = 10.
                        int count = totalLines + labels.length;
                        int top = getHeight() - count * lineHeight >> 1;
                        int rows = labels.length > titleLines.length ? titleLines.length : labels.length;
                        for ( int row = 0; row < rows; row++) {
                            graphics.setColor( getForegroundColor() );
                            graphics.drawString( labels[ row ], centerX, top, Graphics.TOP | Graphics.HCENTER );
                            top += lineHeight;
                            graphics.setColor( textColor );
                            String[] lines = titleLines[ row ];
                            for ( int sub = 0; sub < lines.length; ++sub ) {
                                graphics.drawString( lines[ sub ], centerX, top, Graphics.TOP | Graphics.HCENTER );
                                top += lineHeight;
                            }
                        }
                    }
                }
            }
            else if ( lyricLines != null ) {
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                // scrollPixels counts down to 0 in animate. Adding it to y slides the text up from
                // the previous line's position.
                int scroll = scrollPixels;
                // lyricAlign is the anchor: LEFT, RIGHT or HCENTER. The x position must move to
                // the matching edge.
                if ( ConfigStore.lyricAlign == Graphics.LEFT ) {
                    centerX = 0;
                }
                else if ( ConfigStore.lyricAlign == Graphics.RIGHT ) {
                    centerX = getWidth();
                }
                // Single-line view: the current line is drawn in the foreground colour, then drawn
                // again in activeColor, clipped to the part revealed so far.
                if ( ( flags & 1 ) != 0 ) {
                    String[] lines;
                    int length = ( lines = lyricLines[ currentLine ] ).length;
                    int top = getHeight() - length * lineHeight >> 1;
                    graphics.setColor( getForegroundColor() );
                    for ( int j = 0; j < lines.length; ++j ) {
                        graphics.drawString( lines[ j ], centerX, top + scroll + lineHeight * j, Graphics.TOP | ConfigStore.lyricAlign );
                    }
                    graphics.setColor( activeColor );
                    for ( int j = 0; j < lines.length; ++j ) {
                        // The clip begins at the row's left edge for the current anchor and is as
                        // wide as the revealed part. Example: HCENTER at centerX 120, width 100
                        // and offset 40 give a clip from x 70 that is 60 pixels wide.
                        if ( clipOffsets != null && clipOffsets[ j ] > 0 ) {
                            int startX = 0;
                            if ( ConfigStore.lyricAlign == Graphics.HCENTER ) {
                                startX = centerX - ( lineWidths[ currentLine ][ j ] >> 1 );
                            }
                            else if ( ConfigStore.lyricAlign == Graphics.RIGHT ) {
                                startX = centerX - lineWidths[ currentLine ][ j ];
                            }
                            // clipRect intersects with the current clip, so setClip below must
                            // restore the full clip before the next row.
                            graphics.clipRect( startX, clipY, lineWidths[ currentLine ][ j ] - clipOffsets[ j ], clipHeight );
                        }
                        graphics.drawString( lines[ j ], centerX, top + scroll, Graphics.TOP | ConfigStore.lyricAlign );
                        top += lineHeight;
                        graphics.setClip( clipX, clipY, clipWidth, clipHeight );
                    }
                }
                else {
                    // Multi-line view: drawing starts above the top by the hidden rows of the
                    // first line.
                    int top = 0 - scrollOffset * lineHeight;
                    for ( int line = firstVisibleLine; line < lastVisibleLine; ++line ) {
                        if ( line >= 0 ) {
                            // The previous line uses highlightColor, which fades toward the
                            // foreground colour when lyricFade is on.
                            if ( line == previousLine ) {
                                graphics.setColor( highlightColor );
                            }
                            else {
                                graphics.setColor( getForegroundColor() );
                            }
                            String[] lines = lyricLines[ line ];
                            for ( int j = 0; j < lines.length; ++j ) {
                                graphics.drawString( lines[ j ], centerX, top + scroll + lineHeight * j, Graphics.TOP | ConfigStore.lyricAlign );
                            }
                            if ( line == currentLine ) {
                                graphics.setColor( activeColor );
                                for ( int j = 0; j < lines.length; ++j ) {
                                    if ( clipOffsets != null && clipOffsets[ j ] > 0 ) {
                                        int startX = 0;
                                        if ( ConfigStore.lyricAlign == Graphics.HCENTER ) {
                                            startX = centerX - ( lineWidths[ line ][ j ] >> 1 );
                                        }
                                        else if ( ConfigStore.lyricAlign == Graphics.RIGHT ) {
                                            startX = centerX - lineWidths[ line ][ j ];
                                        }
                                        graphics.clipRect( startX, clipY, lineWidths[ line ][ j ] - clipOffsets[ j ], clipHeight );
                                    }
                                    graphics.drawString( lines[ j ], centerX, top + scroll, Graphics.TOP | ConfigStore.lyricAlign );
                                    top += lineHeight;
                                    graphics.setClip( clipX, clipY, clipWidth, clipHeight );
                                }
                            }
                            else {
                                // Other lines only advance by their row count, which keeps the
                                // following lines aligned.
                                top += lineHeight * lines.length;
                            }
                        }
                        else {
                            // Negative indices, which occur when the current line is near the
                            // start, each take one blank row.
                            top += lineHeight;
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the playback position in the same units as the lyric times. Once lines are loaded, it
     * moves to the line at that position and prepares the slide, fade, reveal and visible window.
     * Before that, it only copies the loader's progress and builds the rows when the loader
     * reaches state 3.
     */
    public final void selectAt( final int position ) {
        if ( loaded ) {
            state = 3;
            int newLine;
            // Returning on an unchanged line stops repeated calls from restarting the effects.
            // layout sets currentLine to -1 to force a fresh setup.
            if ( ( newLine = lyricSource.findLineIndex( position ) ) < 0 || newLine == currentLine ) {
                return;
            }
            previousLine = currentLine;
            currentLine = newLine;
            targetLine = newLine + 1;
            int time;
            if ( ( time = lyricSource.getTime( targetLine ) ) <= 0 ) {
                // The last line has no next line, so it moves in at once.
                time = position;
            }
            // Example: position 12000 with the next line at 15500 gives 3500. A last line gives 0.
            lineDuration = Math.abs( time - position );
            // The text slides in from where the previous line sat. Example: a previous line of 2
            // rows at lineHeight 20 gives 40 pixels, and 3500 * 1 / 40 = 87 ms per pixel. With
            // flags 1 the interval is capped at 30, so the slide takes about 1200 ms.
            if ( previousLine >= 0 && ( ConfigStore.smoothScroll || ( flags & 0xf ) > 0 ) ) {
                scrollPixels = lyricLines[ previousLine ].length * lineHeight;
                if ( scrollPixels > 0 ) {
                    scrollInterval = lineDuration * scrollStep / scrollPixels;
                }
                if ( ( flags & 0xff ) > 0 ) {
                    scrollInterval = Math.min( 30, scrollInterval );
                }
            }
            else {
                scrollPixels = 0;
                scrollInterval = 0;
            }
            // With fade on, the previous line starts in the text colour and the current line in
            // the foreground colour, and animate blends each toward the other colour. Without
            // fade, both take their final colours at once.
            if ( ConfigStore.lyricFade ) {
                highlightColor = textColor;
                activeColor = getForegroundColor();
                colorPhase = 0;
                colorDirection = 1;
            }
            else {
                highlightColor = getForegroundColor();
                activeColor = textColor;
            }
            // Spreads the reveal of the whole line over lineDuration. Example: rows 100 and 60
            // wide sum to 160, and 3500 * 5 / 160 = 109 ms between clip ticks.
            if ( ConfigStore.karaokeReveal) {
                int[] widths;
                int[] copy = new int[ ( widths = lineWidths[ currentLine ] ).length ];
                int sum = 0;
                for ( int j = 0; j < widths.length; ++j ) {
                    copy[ j ] = widths[ j ];
                    sum += widths[ j ];
                }
                int step;
                if ( sum != 0 ) {
                    step = lineDuration * clipStep / Math.abs( sum );
                }
                else {
                    step = 0;
                }
                this.clipDelay = step;
                this.clipOffsets = copy;
            }
            else {
                this.clipOffsets = null;
                this.clipDelay = 0;
            }
            int half = visibleLineCount >> 1;
            firstVisibleLine = currentLine - half;
            if ( lyricLines != null ) {
                int acc = 0;
                scrollOffset = 0;
                for ( int line = currentLine - 1; line >= firstVisibleLine; --line ) {
                    if ( line >= 0 ) {
                        if ( lyricLines[ line ] != null ) {
                            acc += lyricLines[ line ].length;
                        }
                        if ( acc > half ) {
                            firstVisibleLine = line;
                            scrollOffset = acc - half;

                            break;
                        }
                    }
                }
                // This counts lyric lines, not rows, so wrapped lines can reach below the visible
                // height.
                lastVisibleLine = firstVisibleLine + visibleLineCount;
                // Clamped so the paint loop never indexes past the array.
                if ( lastVisibleLine >= lyricLines.length ) {
                    lastVisibleLine = lyricLines.length;
                }
                requestUpdate();
            }
        }
        else if ( loader != null ) {
            // Before the rows exist, state copies loader.state, and a repaint is requested only
            // when it changes.
            if ( loader.state == 3 ) {
                if ( state != loader.state ) {
                    state = loader.state;
                    requestUpdate();
                }
                // buildLines sets loaded, so later calls take the first branch.
                buildLines();
                state = loader.state;
            }
            else if ( state != loader.state ) {
                state = loader.state;
                requestUpdate();
            }
        }
    }

    /**
     * While lyrics are shown, key codes -1 and -2 act like menu items 68 and 69 and shift the
     * timing by -500 and +500. Every key is then passed to the base handler.
     */
    public final void keyPressed( final int keyCode ) {
        if ( state == 3 ) {
            if ( keyCode == -1 ) {
                handle( new Callback( MenuRegistry.menuItems[ 68 ] ) );
            }
            else if ( keyCode == -2 ) {
                handle( new Callback( MenuRegistry.menuItems[ 69 ] ) );
            }
        }
        super.keyPressed( keyCode );
    }
    
    protected final void layout() {
        Font font;
        if ( ( font = getFont() ) == null) {
            font = Font.getDefaultFont();
        }
        // Example: a font 16 high with padding 4 gives 20, so a 180-pixel view fits 9 rows.
        lineHeight = font.getHeight() + linePadding;
        int lines;
        if ( ( lines = getHeight() / lineHeight ) != visibleLineCount ) {
            visibleLineCount = lines;
            // A new row count makes the window stale. Setting currentLine to -1 makes the next
            // selectAt rebuild it even for the same line.
            currentLine = -1;
            lastVisibleLine = 0;
            firstVisibleLine = 0;
        }
        super.layout();
    }

    /**
     * Writes the code into the spec as well as applying the decoded font, so the spec records the
     * font in use.
     */
    public final void setFontCode( final int fontCode ) {
        if ( this.lyricInfo != null ) {
            this.lyricInfo.fontCode = fontCode;
        }
        setFont( SkinLoader.decodeFont( fontCode ));
        invalidate(true);
    }

    /**
     * Runs three separate timers, for slide, reveal and fade, only while the player is STARTED.
     * Returns true when any of them changed what is painted.
     */
    public final boolean animate() {
        boolean changed = false;
        if ( PlayerController.getInstance().getPlayerState() == Player.STARTED ) {
            if ( lastScrollTime+ scrollInterval < System.currentTimeMillis() ) {
                lastScrollTime = System.currentTimeMillis();
                if ( scrollPixels != 0 ) {
                    if ( scrollPixels < 0 ) {
                        scrollPixels+= scrollStep;
                        if ( scrollPixels > 0 ) {
                            scrollPixels = 0;
                        }
                    }
                    else {
                        scrollPixels-= scrollStep;
                        if ( scrollPixels < 0 ) {
                            scrollPixels = 0;
                        }
                    }
                    changed = true;
                }
            }
            // Only the first row that still has hidden width advances, so rows reveal one after
            // another. Each tick removes clipStep + 2 pixels (1 from the decrement and clipStep +
            // 1 from the subtraction), which is 7 when clipStep is 5. A row whose value falls to
            // zero or below is painted fully.
            if ( lastClipTime + clipDelay < System.currentTimeMillis() ) {
                lastClipTime = System.currentTimeMillis();
                if ( clipOffsets != null ) {
                    for ( int j = 0; j < clipOffsets.length; ++j ) {
                        if ( clipOffsets[ j ] > 0 ) {
                            --clipOffsets[ j ];
                            clipOffsets[ j ]-= clipStep - -1;
                            changed = true;

                            break;
                        }
                    }
                }
            }
            if ( lastColorTime + colorDelay < System.currentTimeMillis() ) {
                lastColorTime = System.currentTimeMillis();
                if ( ConfigStore.lyricFade ) {
                    // colorDirection is 0 until a fade is set up, so colorPhase stays still before
                    // that.
                    colorPhase+= colorDirection;
                    if ( highlightColor != getForegroundColor() ) {
                        // Fades the previous line from the text colour toward the foreground colour
                        // over colorDelay phases. Reaching an end value snaps it there, which
                        // stops the fade.
                        highlightColor = ImageUtils.blendColor( textColor, getForegroundColor(), colorDelay, colorPhase );
                        if ( highlightColor == textColor ) {
                            highlightColor = getForegroundColor();
                        }
                        changed = true;
                    }
                    if ( activeColor != textColor ) {
                        activeColor = ImageUtils.blendColor( getForegroundColor(), textColor, colorDelay, colorPhase );
                        if ( activeColor == getForegroundColor() ) {
                            activeColor = textColor;
                        }
                        changed = true;
                    }
                }
            }
        }
        return changed; 
    }

    /**
     * Handles callbacks from menu items, compared by identity with the MenuRegistry entries. It
     * changes settings or timing, or starts actions, and then repaints.
     */
    public final void handle( final Callback callback ) {
        if ( callback.getSource() instanceof ItemGroup ) {
            Component item;
            // The three alignment items act as a radio group: the chosen one is checked and the
            // other two are cleared.
            if ( ( item = (ItemGroup) callback.getSource() ) == MenuRegistry.menuItems[ 78 ] ) {
                ConfigStore.lyricAlign = Graphics.LEFT;
                MenuRegistry.menuItems[ 78 ].setChecked( true );
                MenuRegistry.menuItems[ 79 ].setChecked( false );
                MenuRegistry.menuItems[ 77 ].setChecked( false );
            }
            else if ( item == MenuRegistry.menuItems[ 79 ] ) {
                ConfigStore.lyricAlign = Graphics.RIGHT;
                MenuRegistry.menuItems[ 78 ].setChecked( false );
                MenuRegistry.menuItems[ 79 ].setChecked( true );
                MenuRegistry.menuItems[ 77 ].setChecked( false );
            }
            else if ( item == MenuRegistry.menuItems[ 77 ] ) {
                ConfigStore.lyricAlign = Graphics.HCENTER;
                MenuRegistry.menuItems[ 78 ].setChecked( false );
                MenuRegistry.menuItems[ 79 ].setChecked( false );
                MenuRegistry.menuItems[ 77 ].setChecked( true );
            }
            else if ( item == MenuRegistry.menuItems[ 75 ] ) {
                // These toggles copy the item's checked state into ConfigStore, and selectAt reads
                // them the next time the line changes.
                ConfigStore.smoothScroll = item.isChecked();
            }
            else if ( item == MenuRegistry.menuItems[ 76 ] ) {
                ConfigStore.karaokeReveal = item.isChecked();
            }
            else if ( item == MenuRegistry.menuItems[ 85 ] ) {
                ConfigStore.lyricFade = item.isChecked();
            }
            else if ( item == MenuRegistry.menuItems[ 68 ] ) {
                if ( state == 3 && loaded && lyricSource != null && lyricSource.isLoaded() ) {
                    // The timing offset changes in 500 steps, and the new value is shown in the
                    // root layer message, for example "-500 MS".
                    lyricSource.setOffset( lyricSource.getOffset() - 500 );
                    DirtyScreen screen;
                    ( screen = (MenuScreen) getParent() ).getRootLayer().setMessage( new StringBuffer( String.valueOf( lyricSource.getOffset() ) ).append( " MS" ).toString() );
                    screen.getRootLayer().requestUpdate();
                }
            }
            else if ( item == MenuRegistry.menuItems[ 69 ] ) {
                if ( state == 3 && loaded && lyricSource != null && lyricSource.isLoaded() ) {
                    lyricSource.setOffset( lyricSource.getOffset() + 500 );
                    DirtyScreen screen;
                    ( screen = (MenuScreen) getParent() ).getRootLayer().setMessage( new StringBuffer( String.valueOf( lyricSource.getOffset() ) ).append( " MS" ).toString() );
                    screen.getRootLayer().requestUpdate();
                }
            }
            else if ( item == MenuRegistry.menuItems[ 70 ] ) {
                if ( state == 3 && loaded ) {
                    // Resets the offset and clears the root layer message.
                    lyricSource.resetOffset();
                    DirtyScreen screen;
                    ( screen = (MenuScreen) getParent() ).getRootLayer().setMessage( null );
                    screen.getRootLayer().requestUpdate();
                }
            }
            else if ( item == MenuRegistry.menuItems[ 74 ] ) {
                if ( item.isChecked() ) {
                    // Setting loader to null makes loadTrack take its new-fetch path even for the
                    // same track.
                    ConfigStore.onlineSearch = true;
                    loader = null;
                    loadCurrent();
                }
                else {
                    ConfigStore.onlineSearch = false;
                }
            }
            else if ( item == MenuRegistry.menuItems[ 73 ] ) {
                // Deletes the file at the lyric's path, ignoring any error while opening, deleting
                // or closing it, then returns the view to state 0 with no source.
                if ( loaded ) {
                    Connection connection = null;
                    try {
                        FileConnection fileConnection = ( FileConnection ) Connector.open( lyricSource.getPath() );
                        connection = fileConnection;
                        fileConnection.delete();
                    }
                    catch ( Exception ex ) {
                    }
                    try {
                        connection.close();
                    }
                    catch ( Exception ex2 ) {
                    }
                    synchronized ( LyricsScreen.lock ) {
                        loader = null;
                        lyricSource = null;
                        loaded = false;
                        state = 0;
                    }
                }
            }
            else if ( item == MenuRegistry.menuItems[ 72 ] ) {
                // Asks for text in a box with OK, two screen commands and Cancel. commandAction
                // receives the choice.
                Displayable displayable;
                ( displayable = new TextBox( LanguageLoader.labels[ 72 ], null, 128, TextField.ANY ) ).addCommand( new Command( LanguageLoader.labels[ 1 ], Command.OK, 0 ) );
                displayable.addCommand( new Command( LanguageLoader.labels[ 156 ], Command.SCREEN, 1 ) );
                displayable.addCommand( new Command( LanguageLoader.labels[ 155 ], Command.SCREEN, 2 ) );
                displayable.addCommand( new Command( LanguageLoader.labels[ 3 ], Command.CANCEL, 3 ) );
                displayable.setCommandListener( this );
                AppDisplay.getInstance().setDisplayable( displayable );
            }
            requestUpdate();
        }
    }

    public final void loadCurrent() {
        loadTrack( PlayerController.getInstance().getCurrentSong() );
    }

    /**
     * Under the lock, keeps the current loader when it serves this exact track object and rebuilds
     * only if its lyric changed. Otherwise it stops the old loader and starts a new one. In both
     * cases it resets the line window and effects and clears the message.
     */
    private void loadTrack( final TrackInfo track ) {
        if ( track != null ) {
            synchronized ( lock ) {
                if ( loader != null && track == loader.track ) {
                    if ( loader.lyric != lyricSource ) {
                        loaded = false;
                        // Before switching lyrics, the old source is saved only if its offset was
                        // changed from the base. A failed save is ignored.
                        if ( lyricSource != null && lyricSource.isLoaded() && lyricSource.getOffset() != lyricSource.getBaseOffset() ) {
                            try {
                                lyricSource.save();
                                System.out.println( "времени сохранены" );
                            }
                            catch ( Exception ex ) {
                            }
                        }
                        buildLines();
                    }
                }
                else {
                    this.loaded = false;
                    this.state = 0;
                    this.lyricSource = null;
                    // The old loader can keep its finished result before it is interrupted, so a
                    // fetch for a track being left is not simply dropped.
                    if ( LyricsScreen.loader != null ) {
                        LyricsScreen.loader.saveIfComplete();
                        LyricsScreen.loader.interrupt();
                        LyricsScreen.loader = null;
                    }
                    ( LyricsScreen.loader = new LyricFetchThread( track ) ).start();
                }
                previousLine = -1;
                currentLine = -1;
                lastVisibleLine = 0;
                scrollOffset = 0;
                firstVisibleLine = 0;
                scrollPixels = 0;
                clipOffsets = null;
                DirtyScreen screen;
                ( screen = (MenuScreen) this.getParent() ).getRootLayer().setMessage( null );
                screen.getRootLayer().requestUpdate();
            }
        }
    }

    /**
     * Builds the rows once, when the loader holds loaded lyrics in state 3 and no rows are built
     * yet. Later calls do nothing until loaded is cleared.
     */
    private void buildLines() {
        synchronized ( LyricsScreen.lock ) {
            if ( !loaded && loader.lyric != null && loader.lyric.isLoaded() && loader.state == 3 ) {
                System.out.println( "Строка инициализации" );
                Font font;
                if ((font = getFont() ) == null) {
                    font = Font.getDefaultFont();
                }
                lyricSource = loader.lyric;
                lyricLines = null;
                titleLines = new String[ lyricSource.getTagCount() ][];
                lyricLines = new String[ lyricSource.getLineCount() ][];
                totalLines = 0;
                // Without bit 0x10, tags and lines are wrapped to the component width. With it,
                // each stays a single row, and totalLines equals the tag count.
                if ( ( flags & 0x10 ) == 0 ) {
                    for ( int i1 = 0; i1 < titleLines.length; ++i1 ) {
                         titleLines[ i1 ] = StringUtil.wrap( lyricSource.getTag( i1 ), font, getWidth() );
                        totalLines+= titleLines[ i1 ].length;
                    }
                    Vector vector = new Vector< String[] >();
                    for ( int i1 = 0; i1 < lyricSource.getLineCount(); ++i1 ) {
                        vector.addElement( StringUtil.wrap( lyricSource.getText( i1 ), font, getWidth() ) );
                    }
                    vector.copyInto( lyricLines );
                }
                else {
                    for ( int i1 = 0; i1 < titleLines.length; ++i1 ) {
                        titleLines[ i1 ] = new String[] { lyricSource.getTag( i1 ) };
                        ++totalLines;
                    }
                    for ( int i1 = 0; i1 < lyricSource.getLineCount(); ++i1 ) {
                        lyricLines[ i1 ] = new String[] { lyricSource.getText( i1 ) };
                    }
                }
                // Row widths are measured with the same font, so paint can work out the reveal
                // clip without measuring again.
                this.lineWidths = new int[ this.lyricLines.length ][];
                for ( int i1 = 0; i1 < this.lyricLines.length; ++i1 ) {
                    this.lineWidths[ i1 ] = new int[ this.lyricLines[ i1 ].length ];
                    for ( int i2 = 0; i2 < this.lyricLines[ i1 ].length; ++i2 ) {
                        this.lineWidths[ i1 ][ i2 ] = font.stringWidth( this.lyricLines[ i1 ][ i2 ] );
                    }
                }
                this.loaded = true;
                requestUpdate();
            }
        }
    }

    /**
     * Every command except Cancel counts as a search request. Empty or blank text, or no current
     * song, only returns to the main display.
     */
    public final void commandAction( final Command command, final Displayable displayable ) {
        if ( command.getCommandType() != Command.CANCEL ) {
            TextBox box = ( ( TextBox ) displayable );
            TrackInfo track;
            if ( ( track = PlayerController.getInstance().getCurrentSong() ) != null && box.getString() != null && box.getString().trim().length() > 0 ) {
                TrackInfo copy;
                ( copy = new TrackInfo() ).fields[ 0 ] = track.fields[ 0 ];
                copy.fields[ 2 ] = box.getString();
                synchronized ( LyricsScreen.lock ) {
                    loaded = false;
                    state = 0;
                    lyricSource = null;
                }
                loadTrack( copy );
            }
        }
        AppDisplay.getInstance().makeCurrent();
    }
}
