/*
 * Singleton controller that owns the one MMAPI Player, the active and library playlists, and the
 * widgets bound from the shown skin panel, and drives playback from menu, key and player events.
 * Menu and panel callbacks enter through handle, which dispatches to togglePause, next, previous,
 * seekBy, setVolume, switchScreen and the scan threads. next, previous and stop only set the
 * list's pending index and release the player; the resulting "closed" event in playerUpdate moves
 * to the pending track and starts it through playCurrent. A thread started by the constructor
 * ticks every 100 ms to update the sleep timer, clock, progress, lyrics, AB loop and backlight.
 * Player and playlist state is shared across these threads under the static lock, and the static
 * accessors at the end expose it to the helper threads.
 */
package com.lansabex.ttpod;

import com.nokia.mid.ui.DeviceControl;

import java.util.Enumeration;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Implements four callback interfaces: unnamed.Listener receives menu, panel and dialog events
 * through handle, Runnable is the 100 ms tick loop, CommandListener takes the sleep-timer TextBox
 * result, and PlayerListener receives MMAPI player events.
 */
public final class PlayerController implements unnamed.Listener, Runnable, CommandListener, PlayerListener {


    /**
     * Created during class initialization, so the constructor and its tick thread start as soon as
     * the class is first used.
     */
    private static final PlayerController instance = new PlayerController();

    /**
     * When true, playCurrent applies the first row of ConfigStore.tableRows through
     * EqualizerScreen.applyLevels before each start.
     */
    public static boolean equalizerSupported = false;

    /**
     * The thread's target is this controller, so it runs run(); it is created here and started at
     * the end of the constructor.
     */
    private Thread thread = new Thread(this);

    private Playlist currentList = null;
    private Playlist libraryList = null;

    /**
     * Slot 0 is a cursor into slots 1..n, which hold track indexes. setPlaylist sizes it to
     * size()+1 and setPlayMode fills it, so next and previous can walk a shuffled order without
     * repeating a track within one cycle.
     */
    private int[] shuffleOrder = null; // 随机播放的次序

    /**
     * Non-null from Manager.createPlayer in playCurrent until releasePlayer or clearPlayerOf sets
     * it back to null; every method that touches it checks for null first.
     */
    private Player player = null; // 播放器实例
    /**
     * Taken from the player in playCurrent and cleared in releasePlayer; setVolume only reaches
     * the hardware while it is set.
     */
    private VolumeControl volumeControl = null;   // 音量控制接口
    private TrackInfo currentSong = null;
    /**
     * Refreshed from the player on every tick while playing and saved by togglePause before
     * stopping, so a resume restarts at the same position; releasePlayer resets it to 0.
     */
    private long mediaTime = 0; // 当前播放的时间(微秒)
    /**
     * Set from getDuration after prefetch; MMAPI reports TIME_UNKNOWN (-1) when the length isn't
     * known, which shows as 0 seconds after integer division.
     */
    private long durationTime = 0; // 总播放时间(微秒)
    private boolean loading = false;

    /**
     * Rebuilt on every tick and compared with the clock label or clock screen text, so those
     * widgets repaint only when the text changes.
     */
    private String clockText; // 时钟文本
    /**
     * Set when a repeat of a held key ran a repeatable action such as seeking; cleared on release.
     */
    private boolean keyHeld = false; // 是否为长按键
    /**
     * abLoop[0] is 0 when off, 1 after point A is stored and 2 after point B, which turns the loop
     * on; slots 1 and 2 hold media times in microseconds, truncated to int.
     */
    private int[] abLoop = new int[3]; // 状态|AB起点时间|AB终点时间

    private boolean sleepTimerOn = false; // 定时关机是否已启用
    /**
     * Reloaded to the full timer length on every key event, so the countdown measures idle time;
     * run subtracts 100 on each tick.
     */
    private int sleepRemaining = 0; // 定时关机剩余的毫秒数

    /**
     * Set when the scan dialog answers with result 2; scanPath returns at once on every later
     * call, which unwinds the recursion.
     */
    private boolean scanCancelled = false; // 是否中断扫描
    /**
     * Running counts shown in the two lines of the scan dialog; reset before every scan starts.
     */
    private int songsAdded = 0;
    private int foldersScanned = 0;
    /**
     * Set when the last dispatch in handleScreenEvent matched a key; a release after a long-press
     * action then fires nothing.
     */
    private boolean keyActed = false;
    /**
     * Makes the long-press button face appear only on the first repeat of a held key.
     */
    private boolean repeatHandled = false;

    /**
     * The panel on screen, replaced in switchScreen; it also hosts the scan and exit dialogs, so
     * those are skipped while it is null.
     */
    private MenuScreen currentView = null;

    /**
     * Widget references bound by property name in switchScreen; each is null when the current
     * panel lacks that element or has one of another type, and every use checks for null.
     */
    private ToggleItem playButton;
    private ToggleItem stopButton;
    private ToggleItem prevButton;
    private ToggleItem nextButton;

    /**
     * Text labels bound the same way; updateLabels and the tick loop write into whichever are
     * present.
     */
    private MarqueeText titleLabel;
    private MarqueeText artistLabel;
    private MarqueeText albumLabel;
    private MarqueeText genreLabel;
    private MarqueeText elapsedLabel; // 已用时
    private MarqueeText durationLabel; // 总时间
    private MarqueeText bitrateLabel; // 比特率
    private MarqueeText sampleRateLabel; // 采样率
    private MarqueeText clockLabel; // 当前时间
    private MarqueeText listIndexLabel;

    /**
     * The volume gauge runs 0 to 100, matching setVolume's clamp; the progress gauge counts whole
     * seconds and its maximum is reset on each tick.
     */
    private SliderBar volumeGauge;
    private SliderBar progressGauge;

    private FrameItem playModeItem;
    private FrameItem repeatModeItem;
    private FrameItem sleepModeItem;
    private FrameItem alarmItem;
    private FrameItem lightModeItem;

    /**
     * Kept across panel switches until the next switchScreen rebinds it; the lookup by "PLAYLIST"
     * sets it to null when the new panel has none.
     */
    private PlaylistBrowser playlistView;

    private EqualizerScreen equalizerView;
    private LyricsScreen lyricView;
    private SpectrumBars oscilloView;
    /**
     * While non-null, run drives this clock screen instead of the panel widgets, until the screen
     * reports isRepeated.
     */
    private InputHintCanvas clockScreen;
    /**
     * Built lazily by SkinLoader for the current rotation and set to null after a rotation or
     * theme change, so the next switchScreen rebuilds every panel.
     */
    private MenuScreen[] screens = null;

    /**
     * The order matches screen indexes 0 to 3; handleScreenEvent finds a panel's tab by matching
     * its description against these names.
     */
    public static final String[] TAB_NAMES = {
        "MAIN", "LIST", "LYRIC", "EQ"};

    /**
     * One dialog shared by scan progress and exit confirmation; its description, "SCAN" or "EXIT",
     * tells handle which question the result answers.
     */
    private ChoiceDialog messageBox = new ChoiceDialog(null, null, null, 3);
    /**
     * Static and handed to the scan and load threads through getLock, so they share one monitor
     * with playback and the tick loop.
     */
    private static final Object lock = new Object();
    /**
     * Backlight countdown in milliseconds used by run when power saving is off; it starts from the
     * configured timeout.
     */
    public static int lightTimer = ConfigStore.timeoutMillis;

    /**
     * Field initializers have already created the dialog and the thread when this body runs, so
     * the listener is registered just before the tick loop begins.
     */
    public PlayerController() {
        this.messageBox.addListener(this);
        thread.start(); // 启动播放控制线程
    }

    /**
     * Returns null after releasePlayer and before the next playCurrent, even when the list still
     * has a current entry.
     */
    public final TrackInfo getCurrentSong() {
        return (currentSong);
    }

    /**
     * Compares by identity: after a stop clears currentSong it reports -1 although the list keeps
     * its index.
     */
    public final int getCurrentIndex() {
        int currentIndex = -1;
        if (currentList != null && currentList.getCurrent() == currentSong) {
            currentIndex = currentList.getCurrentIndex();
        }
        return (currentIndex);
    }

    public final Playlist getPlaylist() {
        return (currentList);
    }

    /**
     * Saves the outgoing list first, then swaps lists, rebuilds the shuffle table, refreshes the
     * panel and persists which list is active; a null argument leaves everything unchanged.
     */
    public final void setPlaylist(Playlist thePlaylist) {
        if (thePlaylist == null) {
            return;
        }
        synchronized (lock) { // 同步PlayerController的设置
            Playlist.save(currentList);
            currentList = thePlaylist; // 切换到新的曲目列表
            // One extra slot holds the shuffle cursor; a 5-track list gets 6 slots. It must be
            // allocated before setPlayMode, which fills it.
            shuffleOrder = new int[thePlaylist.size() + 1];
            setPlayMode(ConfigStore.playMode); // 若随机则重新排列
            if (currentView != null) { // 刷新当前面板
                updateControls();
                updateLabels();
                currentView.requestUpdate();
            }
            // Persistence failures are swallowed, so the switch still takes effect in memory.
            try {
            	ConfigStore.openStore();
                ConfigStore.savePlaylist(); // 保存曲目列表
                ConfigStore.closeStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns -1 with no player, otherwise an MMAPI state constant such as STARTED or PREFETCHED.
     */
    public final int getPlayerState() {
        return ((player != null)
                ? player.getState()
                : -1);
    }

    /**
     * Choosing another track sets it pending and releases the player; the closed event then plays
     * it. Choosing the current track toggles pause instead.
     */
    public final void setTrackIndex(int trackIndex) {
        if (currentList == null) {
            return; // 如果尚无播放列表
        }
        // 如果要切换到别的曲目
        if (trackIndex != currentList.getCurrentIndex()) {
            currentList.setPendingIndex(trackIndex);
            releasePlayer(); // 播放指定的曲目
        } else {
            togglePause(); // 否则直接播放当前曲目
        }
    }

    public static PlayerController getInstance() {
        return instance;
    }

    /**
     * The play button shows face 1 while the player is STARTED and face 0 otherwise; play,
     * previous and next are enabled whenever a list exists, and stop only while playing.
     */
    private void updateControls() {
        // 更新播放按钮的状态
        if (playButton != null) {
            // 置播放按钮为播放或暂停状态
            if ((player != null) && (player.getState() == Player.STARTED)) {
                playButton.setIndex(1);
            } else {
                playButton.setIndex(0);
            }
            if (currentList != null) {
                playButton.setSelected(true);
            } else {
                playButton.setSelected(false);
            }
        }
        // 更新停止按钮的状态
        if (stopButton != null) {
            if ((player != null) && (player.getState() == Player.STARTED)) {
                stopButton.setSelected(true);
            } else {
                stopButton.setSelected(false);
            }
        }
        // 更新上一首按钮的状态
        if (prevButton != null) {
            prevButton.setIndex(0);
            if (currentList == null) {
                prevButton.setSelected(false);
            } else {
                prevButton.setSelected(true);
            }
        }
        // 更新下一首按钮的状态
        if (nextButton != null) {
            nextButton.setIndex(0);
            if (currentList == null) {
                nextButton.setSelected(false);
            } else {
                nextButton.setSelected(true);
            }
        }
    }

    /**
     * Writes every bound widget from the current fields without repainting them; callers request
     * the repaint. Times are converted from microseconds to seconds, so 183,500,000 becomes 183.
     */
    public final void updateLabels() {
        // 更新播放到时间标签的文本
        if (elapsedLabel != null) {
            if (player != null) {
                elapsedLabel.setTitle(unnamed.StringUtil.formatTime(
                        (int) (mediaTime / 1000000)));
            } else {
                elapsedLabel.setTitle(unnamed.StringUtil.formatTime(0));
            }
        }
        // 更新总播放时间标签的文本
        if (durationLabel != null) {
            if (player != null) {
                durationLabel.setTitle(unnamed.StringUtil.formatTime(
                        (int) (durationTime / 1000000)));
            } else {
                durationLabel.setTitle(unnamed.StringUtil.formatTime(0));
            }
        }
        // 更新标签的文本以显示当前曲目的序列号和总数
        if (listIndexLabel != null) {
            if (currentList != null) {
                listIndexLabel.setTitle((currentList.getCurrentIndex() + 1)
                        + "/" + currentList.size());
            } else {
                listIndexLabel.setTitle("0/0");
            }
        }
        // Reused for each field lookup below; it holds the trimmed-test value that the next branch
        // displays.
        String temp;
        // 更新标题标签的文本
        if (titleLabel != null) {
            // When no artist label exists, the title shows "artist - title", with a placeholder
            // for an empty artist. A blank title falls back to fields[1].
            if ((currentSong != null) && (currentSong.detailsLoaded == true)) {
                // fields[2] holds the title, fields[3] the artist, fields[4] the album and
                // fields[5] the genre, as filled from metadata in playCurrent and scanPath;
                // fields[1] is the file name. With an artist label present, the title label shows
                // fields[2] alone.
                if (((temp = currentSong.fields[2]) != null) &&
                        (temp.trim().length() != 0)) {
                    if (artistLabel == null) {
                        if (((temp = currentSong.fields[3]) == null) ||
                                (temp.trim().length() == 0)) {
                            temp = LanguageLoader.labels[111] +
                                    LanguageLoader.labels[66];
                        }
                        temp += " - " + currentSong.fields[2];
                    }
                } else {
                    temp = currentSong.fields[1];
                }
                titleLabel.setTitle(temp);
            } else {
                // Without loaded details each label shows only its fallback text, without the
                // prefix that the loaded-but-blank case adds.
                titleLabel.setTitle(LanguageLoader.labels[164]);
            }
        }
        // 更新唱片标签的文本
        if (albumLabel != null) {
            // A loaded but blank album gets labels[111] prefixed to the fallback text; unloaded
            // details show the fallback alone.
            if ((currentSong != null) && (currentSong.detailsLoaded == true)) {
                if (((temp = currentSong.fields[4]) != null) &&
                        (temp.trim().length() != 0)) {
                    albumLabel.setTitle(temp);
                } else {
                    albumLabel.setTitle(LanguageLoader.labels[111] +
                            LanguageLoader.labels[65]);
                }
            } else {
                albumLabel.setTitle(LanguageLoader.labels[65]);
            }
        }
        // 更新演唱者标签的文本
        if (artistLabel != null) {
            if ((currentSong != null) && (currentSong.detailsLoaded == true)) {
                if (((temp = currentSong.fields[3]) != null) &&
                        (temp.trim().length() != 0)) {
                    artistLabel.setTitle(temp);
                } else {
                    artistLabel.setTitle(LanguageLoader.labels[111] +
                            LanguageLoader.labels[66]);
                }
            } else {
                artistLabel.setTitle(LanguageLoader.labels[66]);
            }
        }
        // 更新流派标签的文本
        if (genreLabel != null) {
            if ((currentSong != null) && (currentSong.detailsLoaded == true)) {
                if (((temp = currentSong.fields[5]) != null) &&
                        (temp.trim().length() != 0)) {
                    genreLabel.setTitle(temp);
                } else {
                    genreLabel.setTitle(LanguageLoader.labels[111] +
                            LanguageLoader.labels[67]);
                }
            } else {
                genreLabel.setTitle(LanguageLoader.labels[67]);
            }
        }
        // 更新播放条的状态
        if (progressGauge != null) {
            // Seconds, matching the maximum the tick loop sets from durationTime.
            progressGauge.setValue((int) (mediaTime / 1000000));
        }
        // Asks the lyrics view to load for the current song on every label refresh, so a track
        // change reaches it through this call.
        if (lyricView != null) {
            lyricView.loadCurrent();
        }
        // 更新比特率标签的内容
        if (bitrateLabel != null) {
            // A bit rate of 0 shows VBR, -1 shows BAD, and -2 or lower leaves the label empty.
            if ((currentSong != null) && (currentSong.detailsLoaded == true) &&
                    (currentSong.bitrate > -2)) {
                if (currentSong.bitrate == 0) {
                    bitrateLabel.setTitle("VBR");
                } else if (currentSong.bitrate < 0) {
                    bitrateLabel.setTitle("BAD");
                } else {
                    bitrateLabel.setTitle(String.valueOf(currentSong.bitrate));
                }
            } else {
                bitrateLabel.setTitle(null);
            }
        }
        // 更新采样率标签的内容
        if (sampleRateLabel != null) {
            // Example: a sample rate of 44100 shows as "44.1"; a bit rate of 0 (VBR) or below
            // hides the sample rate.
            if ((currentSong != null) && (currentSong.detailsLoaded == true) &&
                    (currentSong.bitrate > 0)) {
                // The sample rate is shown in kHz, and only when the bit rate is positive.
                sampleRateLabel.setTitle(String.valueOf(currentSong.sampleRate / 1000.0f));
            } else {
                sampleRateLabel.setTitle(null);
            }
        }
        // 更新音量滑杆的状态
        if (volumeGauge != null) {
            // Shows the stored level, which setVolume keeps within 0 to 100.
            volumeGauge.setValue(ConfigStore.volume);
            volumeGauge.setMax(100);
        }
        // 更新播放模式框的状态
        if (playModeItem != null) {
            // The play-mode element has one face per mode, 0 to 3, and the repeat element one per
            // abLoop state, 0 to 2.
            playModeItem.setIndex(ConfigStore.playMode);
        }
        // 更新AB重复框的内容
        if (repeatModeItem != null) {
            repeatModeItem.setIndex(abLoop[0]);
        }
        // 更新闹钟框的内容
        if (alarmItem != null) {
            // The alarm, sleep and light elements show face 1 when their flag is on and face 0
            // otherwise.
            alarmItem.setIndex(ConfigStore.alarmOn ? 1 : 0);
        }
        // 更新定时关机框的内容
        if (sleepModeItem != null) {
            sleepModeItem.setIndex((sleepTimerOn == true)
                    ? 1
                    : 0);
        }
        // 更新背光模式框的内容
        if (lightModeItem != null) {
            lightModeItem.setIndex((ConfigStore.powerSaving == true)
                    ? 1
                    : 0);
        }
    }

    /**
     * Reapplies styles to the current panel and reloads fonts, but only for the playlist and
     * lyrics views that hold focus.
     */
    public final void refreshViews() {
        if (currentView != null) {
            currentView.applyStyles();
            currentView.requestUpdate();
        }
        if ((playlistView != null) && playlistView.isFocused()) {
            playlistView.setFontCode(ConfigStore.playlistFont);
        }
        if ((lyricView != null) && lyricView.isFocused()) {
            lyricView.setFontCode(ConfigStore.lyricFont);
        }
    }

    /**
     * Restores the list open at the last shutdown; it needs the screens built by switchScreen and
     * returns at once when they are missing.
     */
    public final void applyStartupPlaylist() {
        if (this.screens == null) {
            return;
        }
        // 定位到上次关闭时激活的列表
        PlaylistBrowser browser = playlistView;
        // With no bound playlist view, the first panel exposing a PlaylistBrowser under "PLAYLIST"
        // is used.
        if (browser == null) {
            for (int i = 0; i < this.screens.length; ++i) {
                Object object = null;
                if ((this.screens[i] != null) &&
                        ((object = this.screens[i].getProperty("PLAYLIST")) instanceof PlaylistBrowser)) {
                    browser = (PlaylistBrowser) object;
                    break;
                }
            }
        }
        if (browser != null) {
            browser.navigateTo(ConfigStore.playlistName);
            // selectedIndex is stored one-based with 0 meaning none, as playCurrent writes it; a
            // saved 4 selects index 3, and a saved 0 leaves the list inactive.
            if (ConfigStore.selectedIndex > 0 && browser.getPlaylist() != null) {
                setPlaylist(browser.getPlaylist());
                currentList.setCurrentIndex(ConfigStore.selectedIndex - 1);
                // Starting playback here follows the same path as a manual play, including the
                // recent-tracks update.
                if (ConfigStore.autoPlay) {
                    this.playCurrent();
                }
            }
        }
        // 更新当前面板的内容
        if (currentView != null) {
            currentView.requestUpdate();
        }
    }

    public final boolean switchScreen(int index) {
        // Drops every widget reference under the lock first, so the tick thread stops writing into
        // the old panel; the new references are bound below without the lock.
        synchronized (lock) {
            this.nextButton = null;
            this.prevButton = null;
            this.stopButton = null;
            this.playButton = null;
            this.genreLabel = null;
            this.albumLabel = null;
            this.artistLabel = null;
            this.titleLabel = null;
            this.durationLabel = null;
            this.elapsedLabel = null;
            this.sampleRateLabel = null;
            this.bitrateLabel = null;
            this.clockLabel = null;
            this.progressGauge = null;
            this.volumeGauge = null;
            this.lightModeItem = null;
            this.sleepModeItem = null;
            this.alarmItem = null;
            this.repeatModeItem = null;
            this.playModeItem = null;
            this.lyricView = null;
            this.oscilloView = null;
            this.listIndexLabel = null;
        }
        // Panels are built lazily for the display's current rotation; a loading error is printed
        // and leaves screens null, so the method returns false.
        if (this.screens == null) {
            int rotation = unnamed.AppDisplay.getInstance().getRotation();
            SkinLoader skinRc = new SkinLoader();
            try {
                this.screens = skinRc.getPanels(rotation);
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
        if (this.screens != null) {
            // Out-of-range indexes fall back to panel 0; index 7 with four panels selects 0.
            if (index < 0 || index > this.screens.length - 1) {
                index = 0;
            }
            // A null slot means the skin defines no such panel; returning false lets the key
            // handler try the next candidate.
            if (this.screens[index] == null) {
                return false;
            } else {
                unnamed.Sprite effect = null; // 特效
                if (ConfigStore.transitionEffects) {
                    effect = new unnamed.Transition();
                }
                // The old panel becomes the transition's source before it is released, so the
                // effect can draw it while sliding out.
                if (this.currentView != null) {
                    if (effect != null) {
                        effect.setSource(this.currentView);
                    }
                    this.currentView.release();
                }
                // The new panel is registered for callbacks and applied before its widgets are
                // looked up and filled.
                this.currentView = this.screens[index];
                this.currentView.addListener(this);
                this.currentView.apply();
                // ConfigStore.screenIndex still holds the old index here, since it is updated only
                // after setScreen below; that is what gives the slide its direction.
                if (effect != null) {
                    int dstX;
                    // The slide direction comes from whether the new panel lies left or right of
                    // the previous screenIndex. The step is a quarter of the panel width.
                    if (ConfigStore.screenIndex - index > 0) {
                        dstX = this.currentView.getWidth();
                    } else {
                        dstX = -this.currentView.getWidth();
                    }
                    unnamed.Sprite.configure(effect, null, 0, dstX, 0,
                            this.currentView, -dstX, 0, 0, 0, this.currentView.getWidth() >> 2, 1);
                }
                // Each lookup keeps a widget only when it has the expected type; otherwise the
                // field is null and the feature is simply absent on this panel.
                Object object = null;
                if ((object = this.currentView.getProperty("PLAY")) instanceof ToggleItem) {
                    playButton = (ToggleItem) object;
                } else {
                    playButton = null;
                }
                if ((object = this.currentView.getProperty("STOP")) instanceof ToggleItem) {
                    stopButton = (ToggleItem) object;
                } else {
                    stopButton = null;
                }
                if ((object = this.currentView.getProperty("PREV")) instanceof ToggleItem) {
                    prevButton = (ToggleItem) object;
                } else {
                    prevButton = null;
                }
                if ((object = this.currentView.getProperty("NEXT")) instanceof ToggleItem) {
                    nextButton = (ToggleItem) object;
                } else {
                    nextButton = null;
                }
                if ((object = this.currentView.getProperty("CLOCK")) instanceof MarqueeText) {
                    clockLabel = (MarqueeText) object;
                } else {
                    clockLabel = null;
                }
                if ((object = this.currentView.getProperty("LAPSE")) instanceof MarqueeText) {
                    elapsedLabel = (MarqueeText) object;
                } else {
                    elapsedLabel = null;
                }
                if ((object = this.currentView.getProperty("LISTINDEX")) instanceof MarqueeText) {
                    listIndexLabel = (MarqueeText) object;
                } else {
                    listIndexLabel = null;
                }
                if ((object = this.currentView.getProperty("DURATION")) instanceof MarqueeText) {
                    durationLabel = (MarqueeText) object;
                } else {
                    durationLabel = null;
                }
                if ((object = this.currentView.getProperty("TITLE")) instanceof MarqueeText) {
                    titleLabel = (MarqueeText) object;
                } else {
                    titleLabel = null;
                }
                if ((object = this.currentView.getProperty("ALBUM")) instanceof MarqueeText) {
                    albumLabel = (MarqueeText) object;
                } else {
                    albumLabel = null;
                }
                if ((object = this.currentView.getProperty("ARTIST")) instanceof MarqueeText) {
                    artistLabel = (MarqueeText) object;
                } else {
                    artistLabel = null;
                }
                if ((object = this.currentView.getProperty("GENRE")) instanceof MarqueeText) {
                    genreLabel = (MarqueeText) object;
                } else {
                    genreLabel = null;
                }
                this.currentView.getProperty("NEXTMEDIA");
                if ((object = this.currentView.getProperty("BITRATE")) instanceof MarqueeText) {
                    bitrateLabel = (MarqueeText) object;
                } else {
                    bitrateLabel = null;
                }
                if ((object = this.currentView.getProperty("SAMPLERATE")) instanceof MarqueeText) {
                    sampleRateLabel = (MarqueeText) object;
                } else {
                    sampleRateLabel = null;
                }
                if ((object = this.currentView.getProperty("ALARM")) instanceof FrameItem) {
                    alarmItem = (FrameItem) object;
                } else {
                    alarmItem = null;
                }
                if ((object = this.currentView.getProperty("GUAGE")) instanceof SliderBar) {
                    progressGauge = (SliderBar) object;
                } else {
                    progressGauge = null;
                }
                if ((object = this.currentView.getProperty("VOLUME")) instanceof SliderBar) {
                    volumeGauge = (SliderBar) object;
                } else {
                    volumeGauge = null;
                }
                if ((object = this.currentView.getProperty("PLAYLIST")) instanceof PlaylistBrowser) {
                    playlistView = (PlaylistBrowser) object;
                } else {
                    playlistView = null;
                }
                if ((object = this.currentView.getProperty("LYRICSHOW")) instanceof LyricsScreen) {
                    lyricView = (LyricsScreen) object;
                } else {
                    lyricView = null;
                }
                if ((object = this.currentView.getProperty("EQUALIZER")) instanceof EqualizerScreen) {
                    equalizerView = (EqualizerScreen) object;
                } else {
                    equalizerView = null;
                }
                if ((object = this.currentView.getProperty("PLAYMODE")) instanceof FrameItem) {
                    playModeItem = (FrameItem) object;
                } else {
                    playModeItem = null;
                }
                if ((object = this.currentView.getProperty("REPEATMODE")) instanceof FrameItem) {
                    repeatModeItem = (FrameItem) object;
                } else {
                    repeatModeItem = null;
                }
                if ((object = this.currentView.getProperty("SLEEPMODE")) instanceof FrameItem) {
                    sleepModeItem = (FrameItem) object;
                } else {
                    sleepModeItem = null;
                }
                if ((object = this.currentView.getProperty("LIGHTMODE")) instanceof FrameItem) {
                    lightModeItem = (FrameItem) object;
                } else {
                    lightModeItem = null;
                }
                if ((object = this.currentView.getProperty("ALARM")) instanceof FrameItem) {
                    alarmItem = (FrameItem) object;
                } else {
                    alarmItem = null;
                }
                if ((object = this.currentView.getProperty("OSCILLO")) instanceof SpectrumBars) {
                    oscilloView = (SpectrumBars) object;
                } else {
                    oscilloView = null;
                }
                // The freshly bound widgets are filled before the panel is shown, so it never
                // appears with stale or empty values.
                updateControls();
                updateLabels();
                // 激活指定的面板
                unnamed.AppDisplay.getInstance().setScreen(this.currentView);
                // Stored only on success, so the key handler's panel cycling can detect when it
                // has wrapped back to where it started.
                ConfigStore.screenIndex = index;
                // When a player exists, the playlist view is redrawn and the playing row marked
                // with the player's current state.
                if ((playlistView != null) && (player != null)) {
                    playlistView.refreshList();
                    playlistView.updateTrackItem(currentList.getCurrentIndex(), player.getState());
                }
                System.gc(); // 执行垃圾回收
                return true;
            }
        }
        return false;
    }

    public final void handle(unnamed.Callback callback) {
        // Dispatches by event source: menu items are matched by identity against
        // MenuRegistry.menuItems slots, panels deliver key events, a menu named "EXIT" reuses the
        // exit item, and messageBox delivers dialog results.
        if (callback.getSource() instanceof unnamed.ItemGroup) {
            unnamed.ItemGroup menuItem = (unnamed.ItemGroup) callback.getSource();
            if (menuItem == MenuRegistry.menuItems[9]) { // 重新扫描曲目
                // Counters are reset before the dialog is shown, so it starts at zero; the root
                // scan runs on its own thread and reports through scanPath.
                scanCancelled = false;
                foldersScanned = 0;
                songsAdded = 0;
                showScanStatus();
                FileRootScanThread loader = new FileRootScanThread(this, false);
                loader.start();
            } else if (menuItem == MenuRegistry.menuItems[10]) { // 浏览文件夹
                FileBrowserList listPanel = new FileBrowserList();
                unnamed.AppDisplay.getInstance().setDisplayable(listPanel);
            } else if (menuItem == MenuRegistry.menuItems[11]) { // 切换到主面板
                // A tab is switched only when it isn't already shown; with no current panel it is
                // always switched.
                if ((currentView == null) || (!currentView.getDescription().equals(TAB_NAMES[0]))) {
                    this.switchScreen(0);
                }
            } else if (menuItem == MenuRegistry.menuItems[12]) { // 切换到列表面板
                if ((currentView == null) || (!currentView.getDescription().equals(TAB_NAMES[1]))) {
                    this.switchScreen(1);
                }
            } else if (menuItem == MenuRegistry.menuItems[13]) { // 切换到歌词面板
                if ((currentView == null) || (!currentView.getDescription().equals(TAB_NAMES[2]))) {
                    this.switchScreen(2);
                }
            } else if (menuItem == MenuRegistry.menuItems[14]) { // 切换到均衡器面板
                if ((currentView == null) || (!currentView.getDescription().equals(TAB_NAMES[3]))) {
                    this.switchScreen(3);
                }
            } else if (menuItem == MenuRegistry.menuItems[8]) { // 退出播放器
                // Without confirmation the player exits at once; otherwise the EXIT dialog is
                // shown and result 1 exits, handled further down. With confirmation on and no
                // panel, nothing happens.
                if (ConfigStore.confirmExit == false) {
                    TTPod.getInstance().exitWithAlarm();
                } else if (currentView != null) {
                    messageBox.setDescription("EXIT");
                    messageBox.setTitle(LanguageLoader.labels[14]);
                    messageBox.setItems(new String[]{LanguageLoader.labels[106]});
                    messageBox.setMode(3);
                    currentView.showDialog(messageBox);
                }
            } else if (menuItem == MenuRegistry.menuItems[15]) { // 切换播放暂停状态
                this.togglePause();
            } else if (menuItem == MenuRegistry.menuItems[16]) { // 停止播放，释放资源
                this.stop();
            } else if (menuItem == MenuRegistry.menuItems[17]) { // 退回
                this.seekBy(-ConfigStore.seekStep);
            } else if (menuItem == MenuRegistry.menuItems[18]) { // 前进
                this.seekBy(ConfigStore.seekStep);
            } else if (menuItem == MenuRegistry.menuItems[19]) { // 上一个
                this.previous();
            } else if (menuItem == MenuRegistry.menuItems[20]) { // 下一个
                this.next();
            } else if (menuItem == MenuRegistry.menuItems[39]) { // 切换扫描模式
                // Flips between rotations 0 and 5. The panels and menus are dropped so they get
                // rebuilt for the new layout.
                ConfigStore.rotation = unnamed.AppDisplay.getInstance().getRotation();
                // The rotation is read back from the display first, so the toggle follows the
                // actual layout; any nonzero rotation switches to 0, and 0 switches to 5.
                if (ConfigStore.rotation > 0) {
                    ConfigStore.rotation = 0;
                    menuItem.setTitle(LanguageLoader.labels[49] + ' ' + KeyItem.keyName(ConfigStore.keyCodes[17], false));
                } else {
                    ConfigStore.rotation = 5;
                    menuItem.setTitle(LanguageLoader.labels[48] + ' ' +
                            KeyItem.keyName(ConfigStore.keyCodes[17], false));
                }
                // Screens and menus are dropped before the rotation changes, so switchScreen
                // rebuilds them through SkinLoader for the new rotation.
                this.screens = null;
                MenuRegistry.reset();
                unnamed.AppDisplay.getInstance().setRotation(ConfigStore.rotation);
                this.switchScreen(ConfigStore.screenIndex);

            } else if (menuItem == MenuRegistry.menuItems[21]) { // 音量+
                // setVolume clamps the result, so repeated presses stop at 0 or 100.
                this.setVolume(ConfigStore.volume + ConfigStore.volumeStep);
            } else if (menuItem == MenuRegistry.menuItems[22]) { // 音量-
                this.setVolume(ConfigStore.volume - ConfigStore.volumeStep);
            } else if (menuItem == MenuRegistry.menuItems[33]) { // 循环播放片断
                // Example: from state 0 the press stores A and sets state 1; the next press stores
                // B and sets state 2, which turns the loop on; a third press stores a new A and
                // returns to state 1, which pauses the loop until B is set again.
                try {
                    // Alternates 1, 2, 1, ...: the first press stores point A, the second stores
                    // point B and turns the loop on. The label index 42 - abPoint follows the same
                    // step. If there is no player, the press is dropped by the catch.
                    int abPoint = abLoop[0] % 2 + 1;
                    this.abLoop[abPoint] = (int) player.getMediaTime();
                    this.abLoop[0] = abPoint;
                    menuItem.setTitle(LanguageLoader.labels[42 - abPoint] + ' ' + KeyItem.keyName(ConfigStore.keyCodes[5], false));
                } catch (Exception e) {
                }
            } else if (menuItem == MenuRegistry.menuItems[34]) { // 清除循环片断的点设置
                // Only the state is cleared; the stored times stay but are ignored while the state
                // is 0.
                this.abLoop[0] = 0;
                MenuRegistry.menuItems[33].setTitle(LanguageLoader.labels[40] + ' '  + 
                        KeyItem.keyName(ConfigStore.keyCodes[5], false));
            } else if (menuItem == MenuRegistry.menuItems[35]) { // 切换显示剩余时间
                // The menu has already toggled the check mark, so its state is copied into the
                // setting.
                ConfigStore.showRemainingTime = menuItem.isChecked();
            } else if (menuItem == MenuRegistry.menuItems[36]) { // 显示时钟画面
                // A new clock screen on each request; run detects it through clockScreen and
                // drives it until it reports isRepeated.
                clockScreen = new InputHintCanvas();
                unnamed.AppDisplay.getInstance().setDisplayable(clockScreen);
            } else if (menuItem == MenuRegistry.menuItems[38]) { // 设置倒计时关机
                this.toggleSleepTimer();
            } else if (menuItem == MenuRegistry.menuItems[37]) { // 设置节能模式
                // The light element mirrors the new flag at once; the tick loop applies the
                // backlight behavior on its next pass.
                ConfigStore.powerSaving = menuItem.isChecked();
                if (lightModeItem != null) {
                    if (ConfigStore.powerSaving) {
                        lightModeItem.setIndex(1);
                    } else {
                        lightModeItem.setIndex(0);
                    }
                    lightModeItem.requestUpdate();
                }
            } else {
                int i = 0;
                unnamed.Menu parent;
                // Play-mode items form a radio group: the item's position is the mode number, the
                // others are unchecked, and the chosen one is forced checked even if the click
                // cleared it.
                if ((parent = menuItem.getParentMenu()) ==
                        MenuRegistry.menuItems[2].getSubMenu()) {
                    // 选择播放模式
                    for (i = 0; i < parent.getItemCount(); ++i) {
                        unnamed.Component item;
                        if ((item = parent.getItem(i)) == menuItem) {
                            this.setPlayMode(i);
                        } else {
                            item.setChecked(false);
                        }
                    }
                    menuItem.setChecked(true);
                } else if (parent == MenuRegistry.menuItems[7].getSubMenu()) {
                    // 选择播放器主题
                    for (i = 0; i < parent.getItemCount(); ++i) {
                        unnamed.Component item;
                        if ((item = parent.getItem(i)) == menuItem) {
                            // A click that checked the item loads that theme and, on success,
                            // rebuilds screens and menus; a click that cleared an already-chosen
                            // item just rechecks it, so one theme stays selected.
                            if (menuItem.isChecked()) {
                                System.out.println(menuItem.getDescription());
                                if (SkinLoader.loadTheme(menuItem.getDescription()) == true) {
                                    this.screens = null;
                                    MenuRegistry.reset();
                                    this.switchScreen(ConfigStore.screenIndex);
                                }
                            } else {
                                menuItem.setChecked(true);
                            }
                        } else {
                            item.setChecked(false);
                        }
                    }
                } else if (parent == MenuRegistry.menuItems[5].getSubMenu()) {
                    // Settings submenu: position 6 opens the about dialog built from the
                    // application descriptor properties, and every other position opens a
                    // SettingsForm on that page index.
                    i = parent.getSelectedIndex();
                    if (i != 6) {
                        SettingsForm settingsForm = new SettingsForm(parent.getSelectedIndex());
                        unnamed.AppDisplay.getInstance().setDisplayable(settingsForm);
                    } else if (currentView != null) {
                        currentView.showDialog(new ChoiceDialog("ABOUT", LanguageLoader.labels[56],
                                new String[]{TTPod.getInstance().getAppProperty("MIDlet-Name"),
                                "Version" + TTPod.getInstance().getAppProperty("MIDlet-Version"),
                                TTPod.getInstance().getAppProperty("PublishDateTime")
                                }, 1));
                    }
                } else if (parent == MenuRegistry.menuItems[6].getSubMenu()) {
                    // 选择显示语言
                    for (i = 0; i < parent.getItemCount(); ++i) {
                        unnamed.Component item;
                        if ((item = parent.getItem(i)) == menuItem) {
                            if (menuItem.isChecked()) {
                                System.out.println(menuItem.getDescription());
                                // Same radio handling as themes; after a successful language load
                                // the menus are rebuilt and restyled for the current panel only.
                                if ((LanguageLoader.loadLanguage(menuItem.getDescription()) == true) &&
                                        (currentView != null)) {
                                    MenuRegistry.reset();
                                    currentView.buildMenu();
                                    currentView.applyStyles();
                                    // setScreen also drops repaints queued for the old menus
                                    unnamed.AppDisplay.getInstance().setScreen(currentView);
                                }
                            } else {
                                menuItem.setChecked(true);
                            }
                        } else {
                            item.setChecked(false);
                        }
                    }
                } else if (parent == MenuRegistry.menuItems[3].getSubMenu()) {
                    // 打开在线页面
                    for (i = 0; i < parent.getItemCount(); ++i) {
                        // Finds the clicked item's position; if none matches, i ends equal to the
                        // item count, no case applies and uri stays null.
                        if (parent.getItem(i) == menuItem) {
                            break;
                        }
                    }
                    String uri = null;
                    switch (i) {
                        case 1: // 按关键字搜索当前曲目
                            if (this.currentSong != null) {
                                String keyword;
                                // A blank title falls back to the file name without its extension.
                                // This assumes fields[1] has a '.', since substring(0, -1) would
                                // throw.
                                if (((keyword = this.currentSong.fields[2]) == null) ||
                                        (keyword.trim().length() == 0)) {
                                    // Without a title, the search keyword is the file name up to
                                    // its last dot, so "song.mp3" searches for "song".
                                    keyword = this.currentSong.fields[1].substring(0,
                                            this.currentSong.fields[1].lastIndexOf('.'));
                                }
                                // The keyword is URL-encoded before being placed in the query, and
                                // the request also carries the app version, device and
                                // configuration values from TTPod.
                                keyword = unnamed.StringUtil.urlEncode(keyword);
                                uri = "http://wap.music.example/song/search?key=" + keyword +
                                        "&type=web&v=v" + TTPod.appVersion +
                                        "&uid=" + TTPod.imei +
                                        "&mid=" + TTPod.platform + "&f=f1&s=" +
                                        TTPod.configCode;
                            }
                            break;
                        case 2: // 按标题和歌手搜索当前曲目
                            if (this.currentSong != null) {
                                String keyword;
                                if (((keyword = this.currentSong.fields[2]) == null) ||
                                        (keyword.trim().length() == 0)) {
                                    keyword = this.currentSong.fields[1].substring(0,
                                            this.currentSong.fields[1].lastIndexOf('.'));
                                }
                                keyword = unnamed.StringUtil.urlEncode(keyword);
                                uri = "http://wap.music.example/song/search?title=" + keyword +
                                        "&artist=";
                                // The artist parameter stays empty when fields[3] is blank, so the
                                // search runs on the title alone.
                                if ((this.currentSong.fields[3] != null) &&
                                        (this.currentSong.fields[3].trim().length() != 0)) {
                                    uri += unnamed.StringUtil.urlEncode(this.currentSong.fields[3]);
                                }
                                uri = uri + "&raw=2&v=v" + TTPod.appVersion +
                                        "&uid=" + TTPod.imei +
                                        "&mid=" + TTPod.platform + "&f=f1&s=" +
                                        TTPod.configCode;
                            }
                            break;
                        case 3: // 打开网站首页
                            uri = "http://wap.music.example";
                            break;
                        case 4: // 打开专题页面
                            uri = "http://topic.music.example/?from=client";
                            break;
                    }
                    // platformRequest passes the URL to the platform; failures are reported
                    // through ErrorLogger rather than thrown.
                    if (null != uri) {
                        try {
                            TTPod.getInstance().platformRequest(uri);
                        } catch (Exception e) {
                            unnamed.ErrorLogger.showError(e);
                        }
                    }
                }
            }
        } else if (callback.getSource() instanceof MenuScreen) {
            // Panels forward key presses, releases and repeats here.
            this.handleScreenEvent((MenuScreen) callback.getSource(), callback);
        } else if (callback.getSource() instanceof unnamed.Menu) {
            // Routing the "EXIT" menu through the exit item reuses the confirmation logic.
            if ("EXIT".equals(((unnamed.Menu) callback.getSource()).getDescription())) {
                this.handle(new unnamed.Callback(MenuRegistry.menuItems[8]));
            }
        } else if (callback.getSource() == this.messageBox) {
            // A SCAN result of 2 sets the cancel flag, which the scan threads see at their next
            // scanPath call; an EXIT result of 1 exits.
            if ("SCAN".equals(messageBox.getDescription())) {
                if (messageBox.getResult() == 2) { // 中断扫描操作
                    scanCancelled = true;
                }
            } else if ("EXIT".equals(messageBox.getDescription()) &&
                    messageBox.getResult() == 1) {
                TTPod.getInstance().exitWithAlarm();
            }
        }
    }

    /**
     * Mode numbers match the play-mode menu: 1 wraps the list, 2 repeats the track at its end, 3
     * shuffles, and any other value plays through and stops. The identity fill reads
     * shuffleOrder.length, so setPlaylist must have allocated it.
     */
    private void setPlayMode(int modeIndex) {
        // Slot i holds track i-1; for 3 tracks the table becomes [?, 0, 1, 2] with slot 0 left for
        // the cursor.
        for (int i = 1; i < shuffleOrder.length; ++i) {
            this.shuffleOrder[i] = i - 1;
        }
        if (modeIndex == 3) { // 随机播放则生成曲目列表序号的乱序序列
            synchronized (lock) {
                if (shuffleOrder != null) {
                    // The cursor restarts at 0, so the first next moves it to slot 1.
                    shuffleOrder[0] = 0;
                    Random randomizer = new Random(System.currentTimeMillis());
                    int j = 0;
                    int idx = 0;
                    for (int i = 1; i < shuffleOrder.length; ++i) {
                        // 交换两个序号的位置
                        idx = shuffleOrder[i];
                        // nextInt(length - 1) + 1 picks a slot from 1 to n, so the cursor slot 0
                        // is never swapped.
                        j = randomizer.nextInt(shuffleOrder.length - 1) + 1;
                        shuffleOrder[i] = shuffleOrder[j];
                        shuffleOrder[j] = idx;
                    }
                }
            }
        }
        // The mode is stored in every case, so leaving shuffle keeps the identity table filled
        // above.
        ConfigStore.playMode = modeIndex;
        if (playModeItem != null) {
            playModeItem.setIndex(modeIndex);
            playModeItem.requestUpdate();
        }
    }

    /**
     * Key handling. Type 0 is press, 1 is release and 2 is repeat. A press can change tabs with -3
     * and -4. Repeats of a key not yet acted on gain flag bit 0x10000 and act as long presses,
     * such as seeking. keyActed and keyHeld stop a short-press action from firing again as a
     * long press.
     */
    private void handleScreenEvent(MenuScreen thePanel, unnamed.Callback action) {
        // Any key event restarts the full countdown, so the timer only expires after that long
        // with no key activity.
        if (sleepTimerOn) { // 有按键操作时重新开始定时关机计时
            sleepRemaining = ConfigStore.sleepTimerMillis;
        }
        boolean handled = false;
        int keyCode = action.getKeyCode();
        // If the panel's description matches no tab name, the loop leaves tabIndex at 4 and no
        // tab-specific branch runs.
        int tabIndex = -1;
        for (tabIndex = 0; tabIndex < TAB_NAMES.length; ++tabIndex) {
            if (TAB_NAMES[tabIndex].equals(thePanel.getDescription())) {
                break;
            }
        }
        switch (action.getType()) {
            // 按下按键
            case 0: {
                switch (tabIndex) {
                    case 0: // 主面板
                    case 2: { // 歌词面板
                        // On the main and lyrics tabs key -5 only shows the play button pressed;
                        // the toggle itself happens on release.
                        if (keyCode == -5) {
                            this.setButtonState(playButton, -1, true);
                        }
                        break;
                    }
                    case 1: { // 曲目列表面板
                        break;
                    }
                    case 3: { // 均衡器面板获得焦点时不切换面板
                        // While the equalizer has focus, its keys are left to it and the
                        // panel-cycling step below is skipped.
                        if ((equalizerView != null) &&
                                equalizerView.isFocused()) {
                            handled = true;
                        }
                        break;
                    }
                }
                // Key -3 steps back through the panels, wrapping to the last; -4 steps forward
                // modulo the tab count. Each candidate is tried until switchScreen succeeds or the
                // walk returns to the starting index. Example: at panel 0 with slot 3 empty, -3
                // tries 3, fails, then switches to 2.
                if (!handled) { // 切换选择不同的面板
                    int idx = ConfigStore.screenIndex;
                    if (keyCode == -3) {
                        do {
                            idx = idx - 1 < 0
                                    ? this.screens.length - 1
                                    : idx - 1;
                            if (this.switchScreen(idx) == true) {
                                break;
                            } else if (idx == ConfigStore.screenIndex) {
                                break;
                            }
                        } while (true);
                    } else if (keyCode == -4) {
                        do {
                            idx = (idx + 1) % TAB_NAMES.length;
                            if (this.switchScreen(idx) == true) {
                                break;
                            } else if (idx == ConfigStore.screenIndex) {
                                break;
                            }
                        } while (true);
                    }
                }
                // The low 16 bits are compared with the configured keys, which strips the
                // long-press flag.
                keyCode &= 0x0000ffff;
                if (keyCode == ConfigStore.keyCodes[0]) {
                    this.setButtonState(playButton, -1, true);
                } else if (keyCode == ConfigStore.keyCodes[1]) {
                    this.setButtonState(stopButton, -1, true);
                } else if (keyCode == ConfigStore.keyCodes[2]) {
                    this.setButtonState(nextButton, 0, true);
                } else if (keyCode == ConfigStore.keyCodes[3]) {
                    this.setButtonState(prevButton, 0, true);
                }
                // A press never reaches the action dispatch below; it only shows button faces.
                // keyActed is cleared so the following release or repeat may act.
                handled = true;
                keyActed = false;
                break;
            }
            // 抬起按键
            case 1: {
                switch (tabIndex) {
                    case 0: { // 主面板的功能选择
                        if (keyCode == -5) {
                            this.setButtonState(playButton, -1, false);
                            togglePause();
                        } else if (keyCode == -1) {
                            setVolume(ConfigStore.volume + ConfigStore.volumeStep);
                        } else if (action.getKeyCode() == -2) {
                            setVolume(ConfigStore.volume - ConfigStore.volumeStep);
                        }
                        break;
                    }
                    case 1: { // 曲目列表面板的功能选择
                        if ((currentView != null) && (playlistView != null)) {
                            if ((playlistView ==
                                    currentView.getSelected())) {
                                if (keyCode == Canvas.KEY_STAR) {
                                    playlistView.pageUp();
                                } else if (keyCode == Canvas.KEY_POUND) {
                                    playlistView.pageDown();
                                }
                            }
                        }
                        break;
                    }
                    case 2: { // 歌词面板的功能选择
                        if (keyCode == -5) {
                            this.setButtonState(playButton, -1, false);
                            togglePause();
                        }
                        break;
                    }
                    case 3: { // 均衡器面板的功能选择
                        if ((keyCode == -5) && (equalizerView != null)) {
                            // On the equalizer tab key -5 is handled as a click on menu item 80,
                            // delivered straight to the equalizer view.
                            equalizerView.handle(new unnamed.Callback(MenuRegistry.menuItems[80]));
                            equalizerView.requestUpdate();
                        }
                        break;
                    }
                }
                // Button faces return to unpressed for whichever configured key was released.
                keyCode &= 0x0000ffff;
                if (keyCode == ConfigStore.keyCodes[0]) {
                    this.setButtonState(playButton, -1, false);
                } else if (keyCode == ConfigStore.keyCodes[1]) {
                    this.setButtonState(stopButton, -1, false);
                } else if (keyCode == ConfigStore.keyCodes[2]) {
                    this.setButtonState(nextButton, 0, false);
                } else if (keyCode == ConfigStore.keyCodes[3]) {
                    this.setButtonState(prevButton, 0, false);
                }
                // A release after a long-press action is swallowed, so releasing next after
                // seeking does not also skip. Example: tapping next reaches the dispatch with
                // keyActed false and calls next(); holding it seeks on repeats and the release
                // does nothing.
                keyHeld = false;
                repeatHandled = false;
                if (keyActed) {
                    handled = true;
                }
                break;
            }
            // 重复按键(按住)
            case 2: {
                // Uses the unmasked key code, and only on the first repeat, to switch the next or
                // previous button to its long-press face.
                if (repeatHandled == false) {  // 首次重复时显示按钮的长按状态
                    if (keyCode == ConfigStore.keyCodes[2]) {
                        this.setButtonState(nextButton, 1, true);
                    } else if (keyCode == ConfigStore.keyCodes[3]) {
                        this.setButtonState(prevButton, 1, true);
                    }
                    repeatHandled = true;
                }
                keyCode &= 0x0000ffff;
                // Repeats keep acting only while the earlier action marked itself repeatable
                // through keyHeld.
                if (keyActed && !keyHeld) { // 已按短按处理过的键不再产生长按事件
                    handled = true;
                    break;
                }
                // The flag makes configured key k arrive below as keyCodes[k] | 0x10000, which
                // only the seek entries match.
                keyCode |= 0x00010000; // 标记为长按
                break;
            }
        }
        // keyActed is set before matching and cleared in the final else, so it ends true exactly
        // when some action ran.
        if (!handled) {
            keyActed = true;
            // 主界面的功能键响应处理程序
            if (keyCode == ConfigStore.keyCodes[0]) { // 播放|暂停键
                this.togglePause();
            } else if (keyCode == ConfigStore.keyCodes[1]) { // 停止键
                this.stop();
            } else if (keyCode == ConfigStore.keyCodes[2]) { // 下一个键
                this.next();
            } else if (keyCode == ConfigStore.keyCodes[3]) { // 上一个键
                this.previous();
            } else if (keyCode == (ConfigStore.keyCodes[2] | 0x00010000)) { // 前移键
                this.seekBy(ConfigStore.seekStep);
                keyHeld = true;
            } else if (keyCode == (ConfigStore.keyCodes[3] | 0x00010000)) { // 退回键
                this.seekBy(-ConfigStore.seekStep);
                keyHeld = true;
            } else if (keyCode == ConfigStore.keyCodes[4]) {  // 播放模式键
                // Selects the next mode modulo 4 (mode 3 goes to 0) and routes it through handle,
                // reusing the radio-group logic.
                unnamed.Component modeItem = MenuRegistry.menuItems[2].getSubMenu()
                        .getItem((ConfigStore.playMode + 1) % 4);
                handle(new unnamed.Callback(modeItem));
            } else if (keyCode == ConfigStore.keyCodes[5]) {  // 循环播放键
                unnamed.ItemGroup menuItem =
                        MenuRegistry.menuItems[33];
                // The AB and clear keys reuse the menu item handlers, so titles and state change
                // the same way as from the menu.
                handle(new unnamed.Callback(menuItem));
            } else if (keyCode == ConfigStore.keyCodes[6]) {  // 清除循环键
                unnamed.ItemGroup menuItem =
                        MenuRegistry.menuItems[34];
                handle(new unnamed.Callback(menuItem));
            } else if (keyCode == ConfigStore.keyCodes[7]) {  // 定时关机键
                toggleSleepTimer();
            } else if (keyCode == ConfigStore.keyCodes[8]) {  // 时钟画面键
                unnamed.ItemGroup menuItem =
                        MenuRegistry.menuItems[36];
                handle(new unnamed.Callback(menuItem));
            } else if (keyCode == ConfigStore.keyCodes[9]) { // 跳转键1
                this.switchScreen(0);
            } else if (keyCode == ConfigStore.keyCodes[10]) {  // 跳转键2
                this.switchScreen(1);
            } else if (keyCode == ConfigStore.keyCodes[11]) {  // 跳转键3
                this.switchScreen(2);
            } else if (keyCode == ConfigStore.keyCodes[12]) {  // 跳转键4
                this.switchScreen(3);
            } else if (keyCode == ConfigStore.keyCodes[13]) {  // 增加音量键
                this.setVolume(ConfigStore.volume + ConfigStore.volumeStep);
                if ((keyCode >> 8) != 0) {
                    keyHeld = true;
                }
            } else if (keyCode == ConfigStore.keyCodes[14]) { // 减少音量键
                this.setVolume(ConfigStore.volume - ConfigStore.volumeStep);
                if ((keyCode >> 8) != 0) {
                    keyHeld = true;
                }
            } else if (keyCode == ConfigStore.keyCodes[15]) {  // 切换剩余时间显示键
                ConfigStore.showRemainingTime = !ConfigStore.showRemainingTime;
                MenuRegistry.menuItems[35].setChecked((ConfigStore.showRemainingTime));
            } else if (keyCode == ConfigStore.keyCodes[16]) { // 省电键
                // The check mark is set first because handle reads powerSaving back from
                // isChecked; the value is copied, not flipped twice.
                ConfigStore.powerSaving = !ConfigStore.powerSaving;
                MenuRegistry.menuItems[37].setChecked(ConfigStore.powerSaving);
                this.handle(new unnamed.Callback(MenuRegistry.menuItems[37]));
            } else if (keyCode == ConfigStore.keyCodes[17]) { // 切换扫描模式键
                handle(new unnamed.Callback(MenuRegistry.menuItems[39]));
            } else {
                // An unmatched key leaves keyActed false, so a later release of it can still
                // dispatch.
                keyActed = false;
            }
        }
    }

    /**
     * When off, asks for the minutes in a 3-digit numeric box prefilled from the stored length
     * (1,800,000 ms shows "30"); the answer arrives in commandAction. When on, cancels at once.
     */
    private void toggleSleepTimer() {
        // 若定时关机未启用，弹出输入时间的文本框
        if (sleepTimerOn == false) {
            TextBox timeTXT = new TextBox(LanguageLoader.labels[100] + '(' +
                    LanguageLoader.labels[120] + ')',
                    String.valueOf(ConfigStore.sleepTimerMillis / 60000), 3, TextField.NUMERIC);
            timeTXT.addCommand(new Command(LanguageLoader.labels[1], Command.OK, 0));
            timeTXT.addCommand(new Command(LanguageLoader.labels[3], Command.CANCEL, 1));
            timeTXT.setCommandListener(this);
            unnamed.AppDisplay.getInstance().setDisplayable(timeTXT);
        } else { // 否则取消定时关机
            sleepTimerOn = false;
            if (sleepModeItem != null) {
                sleepModeItem.setIndex(0);
                sleepModeItem.requestUpdate();
            }
            MenuRegistry.menuItems[38].setChecked(false);
        }
    }

    public final void commandAction(Command c, Displayable displayable) {
        if (displayable instanceof TextBox) {
            // Cancel or an empty entry leaves the timer state unchanged; either way the menu check
            // is synced below and the main display returns.
            if (c.getCommandType() == Command.OK && ((TextBox) displayable).getString().length() > 0) {
                // The entry is in minutes and is stored as milliseconds, so 30 gives 1,800,000.
                // The TextBox is NUMERIC with at most 3 characters; an empty entry sets no timer.
                ConfigStore.sleepTimerMillis = 60000 * Integer.parseInt(((TextBox) displayable).getString());
                sleepRemaining = ConfigStore.sleepTimerMillis;
                sleepTimerOn = true;
                if (sleepModeItem != null) {
                    sleepModeItem.setIndex(1);
                }
            }
        }
        // The check mark follows the actual state, so a cancelled dialog leaves the item unchecked
        // when the timer is off.
        MenuRegistry.menuItems[38].setChecked(sleepTimerOn);
        unnamed.AppDisplay.getInstance().makeCurrent();
    }

    public final void playerUpdate(Player aPlayer, String event, Object eventData) {
        // The index is read before any change, so visuals are reset on the row of the track that
        // just ended or closed.
        int curTrack = -1;
        if (currentList != null) {
            curTrack = currentList.getCurrentIndex();
        }
        // Both events reset the transport widgets; they differ in what plays next.
        if ("endOfMedia".equals(event) || "closed".equals(event)) {
            if (stopButton != null) {
                stopButton.setSelected(false);
                stopButton.requestUpdate();
            }
            if (playButton != null) {
                playButton.setIndex(0);
                playButton.setSelected(true);
                playButton.requestUpdate();
            }
            if (progressGauge != null) {
                progressGauge.setValue(0);
                (progressGauge).requestUpdate();
            }
            if (elapsedLabel != null) {
                // After an end the elapsed label shows 0, or the full duration when counting down.
                int elapsed = (int) (ConfigStore.showRemainingTime ? durationTime : 0L);
                elapsedLabel.setTitle(unnamed.StringUtil.formatTime(elapsed / 1000000));
                (elapsedLabel).requestUpdate();
            }
            if (playlistView != null) {
                playlistView.updateTrackItem(curTrack, Player.CLOSED);
            }
            // At the end of the track, mode 2 rewinds and restarts the same player; every other
            // mode calls next(), which sets a pending index and closes the player so the closed
            // branch below starts it.
            if ("endOfMedia".equals(event)) {
                if (ConfigStore.playMode == 2) {
                    try {
                        aPlayer.setMediaTime(0);
                        aPlayer.start();
                    } catch (Exception e) {
                    }
				}
				else
                this.next();
            } else if (currentList != null &&
                    (currentList.getPendingIndex() >= 0) &&
                    (currentList.getPendingIndex() <= currentList.size())) {
                // The pending index is cleared before playing, so a later close does not replay
                // it; stop clears it earlier, so a closed event after stop starts nothing.
                // Example: next() from index 2 of 5 sets pending 3; the close then makes 3 current
                // and plays it.
                currentList.setCurrentIndex(currentList.getPendingIndex());
                currentList.setPendingIndex(-1);
                this.playCurrent();
            }
        } else if ("started".equals(event)) {
            if (playButton != null) {
                playButton.setIndex(1);
                playButton.requestUpdate();
            }
            if (stopButton != null) {
                stopButton.setSelected(true);
                stopButton.requestUpdate();
            }
            if (playlistView != null) {
                playlistView.updateTrackItem(curTrack, Player.STARTED);
            }
            // The play/pause menu title switches between two label texts, each followed by the
            // configured play key's name.
            MenuRegistry.menuItems[15].setTitle(
                    LanguageLoader.labels[22] + ' ' + KeyItem.keyName(ConfigStore.keyCodes[0], false));
        } else if ("stopped".equals(event)) {
            if (playButton != null) {
                playButton.setIndex(0);
                playButton.requestUpdate();
            }
            if (playlistView != null) {
                playlistView.updateTrackItem(curTrack, Player.PREFETCHED);
            }
            MenuRegistry.menuItems[15].setTitle(LanguageLoader.labels[21] + ' ' + KeyItem.keyName(ConfigStore.keyCodes[0], false));
        } else if ("deviceAvailable".equals(event)) {
            // When the audio device returns, the player is prefetched again and resumed at the
            // last saved position.
            try {
                this.player.prefetch();
                this.player.setMediaTime(this.mediaTime);
                this.player.start();
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    }

    private static void setButtonState(ToggleItem button, int stateIndex, boolean pressed) {
        // Only visible buttons whose animate() returns true change; a stateIndex of -1 keeps the
        // current face.
        if ((button != null) && (button.isVisible() &&
                button.animate())) {
            if (stateIndex >= 0) {
                button.setIndex(stateIndex);
            }
            button.setSelected(pressed);
            button.requestUpdate();
        }
    }

    private void togglePause() {
        if (player != null) {
            synchronized (lock) {
                // Stopping a started MMAPI player leaves it PREFETCHED, so the next toggle takes
                // the resume branch. Players in any other state are left as they are.
                if (player.getState() == Player.STARTED) {
                    try {
                        // The position is captured before stop, so the resume can restore it
                        // through setMediaTime.
                        mediaTime = player.getMediaTime();
                        player.stop();
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                        e.printStackTrace();
                    }
                } else if (player.getState() == Player.PREFETCHED) {
                    try {
                        player.prefetch();
                        player.setMediaTime(mediaTime);
                        player.start();
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // With no player, a toggle starts the list's current track from the beginning.
            this.playCurrent();
        }
    }

    private void playCurrent() {
        try {
            // currentSong is reset first, so a missing list or entry leaves no stale song, and the
            // method returns without a player.
            this.currentSong = null;
            if (currentList != null) {
                this.currentSong = currentList.getCurrent();
            }
            if (this.currentSong == null) {
                return;
            } else {
                // 在播放过程中执行锁以协调共享数据访问
                synchronized (lock) {
                    // 检查曲目信息是否已读取
                    if (this.currentSong.detailsLoaded == false) {
                        // 检查是否有新的曲目元数据内容需要保存
                        boolean changed = false;
                        // * 尝试读取曲目信息
                        TrackInfo track = this.currentSong;
                        TrackInfo trackInfo;
                        (trackInfo= new TrackInfo())
                                .fields[0] = track.fields[0];
                        // Tag values replace the stored ones only when present and different, and
                        // the list is marked changed only then. detailsLoaded records whether
                        // details were read.
                        if (TrackLoader.loadDetails(trackInfo)) {
                            if ((trackInfo.fields[2] != null) &&
                                    (!(trackInfo.fields[2]).equals(track.fields[2]))) {
                                track.fields[2] = trackInfo.fields[2];
                                changed = true;
                            }
                            if ((trackInfo.fields[3] != null) &&
                                    (!(trackInfo.fields[3]).equals(track.fields[3]))) {
                                track.fields[3] = trackInfo.fields[3];
                                changed = true;
                            }
                            if ((trackInfo.fields[4] != null) &&
                                    (!(trackInfo.fields[4]).equals(track.fields[4]))) {
                                track.fields[4] = trackInfo.fields[4];
                                changed = true;
                            }
                            if ((trackInfo.fields[5] != null) &&
                                    (!(trackInfo.fields[5]).equals(track.fields[5]))) {
                                track.fields[5] = trackInfo.fields[5];
                                changed = true;
                            }
                            track.detailsLoaded = true;
                        } else {
                            track.detailsLoaded = false;
                        }
                        // Bit rate and sample rate are copied even when the detail read failed, so
                        // the labels reflect that attempt.
                        track.bitrate = trackInfo.bitrate;
                        track.sampleRate = trackInfo.sampleRate;
                        // * 若有新的曲目元数据内容需要保存
                        if ((currentList != null) && (changed == true)) {
                            // * 标记列表内容已更改
                            currentList.setDirty(true);
                        }
                    }
                    // 创建播放器实例
                    this.player = Manager.createPlayer(this.currentSong.fields[0]);
                    // The AB loop is reset so a loop set on the previous track does not apply to
                    // this one.
                    this.abLoop[0] = 0;
                    // The listener is attached before prefetch and start, so the "started" event
                    // updates buttons and menu titles.
                    this.player.addPlayerListener(this);
                    this.player.prefetch();
                    // 取得音量控制接口实例
                    this.volumeControl = (VolumeControl) player.getControl("VolumeControl");
                    // volumeControl has just been assigned, so the stored level reaches the new
                    // player and is read back into the setting.
                    setVolume(ConfigStore.volume);
                    this.durationTime = this.player.getDuration();
                    // 检查曲目信息是否已读取
                    if (this.currentSong.detailsLoaded == false) {
                        // 取得元数据控制接口实例
                        MetaDataControl metaData = (MetaDataControl) player.getControl("MetaDataControl");
                        this.player.getControl("AudioFormatControl");
                        // 检查是否有新的曲目元数据内容需要保存
                        boolean changed = false;
                        // * 尝试从播放器提取元数据信息
                        if ((this.currentSong != null) && (metaData != null)) {
                            // Used only when TrackLoader couldn't read details; each key is read
                            // from MetaDataControl, and a missing key is left as null and ignored.
                            String temp = null;
                            try {
                                temp = metaData.getKeyValue("title");
                            } catch (Exception e) {
                            }
                            if ((temp != null) && (!temp.equals(this.currentSong.fields[2]))) {
                                (this.currentSong.fields[2]) =
                                        unnamed.StringUtil.decodeText(temp);
                                changed = true;
                            }
                            temp = null;
                            try {
                                temp = metaData.getKeyValue("artist");
                            } catch (Exception e) {
                            }
                            // A blank artist falls back to the "author" key.
                            if ((temp == null) || (temp.trim().length() == 0)) {
                                try {
                                    temp = metaData.getKeyValue("author");
                                } catch (Exception e) {
                                }
                            }
                            if ((temp != null) && (!temp.equals(this.currentSong.fields[3]))) {
                                (this.currentSong.fields[3]) =
                                        unnamed.StringUtil.decodeText(temp);
                                changed = true;
                            }
                            temp = null;
                            try {
                                temp = metaData.getKeyValue("album");
                            } catch (Exception e) {
                            }
                            if ((temp != null) && (!temp.equals(this.currentSong.fields[4]))) {
                                (this.currentSong.fields[4]) =
                                        unnamed.StringUtil.decodeText(temp);
                                changed = true;
                            }
                            temp = null;
                            try {
                                temp = metaData.getKeyValue("genre");
                            } catch (Exception e) {
                            }
                            if ((temp != null) && (!temp.equals(this.currentSong.fields[5]))) {
                                (this.currentSong.fields[5]) =
                                        unnamed.StringUtil.decodeText(temp);
                                changed = true;
                            }
                            // Details count as loaded once MetaDataControl exists, even if every
                            // key was missing.
                            this.currentSong.detailsLoaded = true;
                            // * 若有新的曲目元数据内容需要保存
                            if ((currentList != null) && (changed == true)) {
                                // * 标记列表内容已更改
                                currentList.setDirty(true);
                            }
                        }
                    }
                    // 启动播放
                    if (equalizerSupported == true) {
                        // Equalizer levels are applied right before start whenever equalization is
                        // supported.
                        EqualizerScreen.applyLevels(ConfigStore.tableRows[0]);
                    }
                    this.player.start();
                    // The duration in seconds is stored into duration when it differs, which marks
                    // the list changed.
                    int duration = (int) (this.durationTime / 1000000);
                    // Example: a duration of 245,000,000 µs stores 245; a change marks details
                    // loaded and the list changed, so the new length gets saved.
                    if (duration != this.currentSong.duration) {
                        // * 更新资料库记录的播放时间
                        this.currentSong.duration = duration;
                        this.currentSong.detailsLoaded = true;
                        if (currentList != null) {
                            currentList.setDirty(true);
                        }
                    }
                    // 更新曲目列表的显示
                    if (playlistView != null) {
                        // Marks the playing row in the list view when a playlist view is bound.
                        playlistView.updateTrackItem(currentList.getCurrentIndex(),
                                Player.STARTED);
                    }
                    // 更新最近播放曲目的队列
                    String songPath = this.currentSong.fields[0];
                    int i, j;
                    // Most-recent-first history: the scan stops at the first empty slot or at this
                    // path, is clamped to the last slot, and entries above it shift down. Example:
                    // [A,B,C,null] playing C gives [C,A,B,null]; a full [A,B,C] playing D gives
                    // [D,A,B], dropping C.
                    for (i = 0; i < ConfigStore.recentTracks.length; ++i) {
                        if ((ConfigStore.recentTracks[i] == null) ||
                                (ConfigStore.recentTracks[i].trim().length() == 0)) {
                            break;
                        }
                        if (songPath.equals(ConfigStore.recentTracks[i])) {
                            break;
                        }
                    }
                    if (i >= ConfigStore.recentTracks.length) {
                        i = ConfigStore.recentTracks.length - 1;
                    }
                    for (j = i; j > 0; --j) {
                        ConfigStore.recentTracks[j] = ConfigStore.recentTracks[j - 1];
                    }
                    ConfigStore.recentTracks[0] = songPath;
                    // 更新起始列表位置
                    if (currentList != null) {
                        // Stored one-based so that 0 can mean no list; applyStartupPlaylist
                        // subtracts 1 again.
                        ConfigStore.selectedIndex = currentList.getCurrentIndex() + 1;
                    } else {
                        ConfigStore.selectedIndex = 0;
                    }
                }
            }
            // 更新控制按钮的视觉状态
            this.updateLabels();
            if (currentView == null) {
                return;
            }
            currentView.requestUpdate();
        } catch (Exception e) {
            // On any failure playback moves to the next track, but only when the list has more
            // than one entry, so a single track is not retried.
            if ((currentList != null) && (currentList.size() > 1)) {
                this.next();
            }
            System.out.println(e.getMessage());
        }
    }

    /**
     * Clearing the pending index first means the closed event from releasePlayer starts nothing.
     */
    public final void stop() {
        if (currentList != null) {
            currentList.setPendingIndex(-1);
        }
        releasePlayer();
    }

    /**
     * Clears the song, volume control and position, then deallocates and closes the player; the
     * close raises the "closed" event that playerUpdate uses to start any pending track. When
     * there is no player, or closing throws, that closed handling is called directly instead.
     */
    private void releasePlayer() {
        synchronized (lock) { // 在播放过程中执行锁以协调共享数据访问
            // 若播放器处于已分配状态
            if (player != null) {
                // 释放已占有播放器
                try {
                    this.currentSong = null;
                    this.volumeControl = null;
                    this.mediaTime = 0;
                    player.deallocate();
                    player.close();
                } catch (Exception e) {
                    this.playerUpdate(null, "closed", null);
                }
                player = null;
            } else {
                this.playerUpdate(null, "closed", null);
            }
        }
    }

    /**
     * Only sets the pending index and releases; the switch happens in the closed event. Mode 1
     * wraps (index 4 of 5 becomes 0), mode 3 advances the shuffle cursor from n back to 1, and
     * other modes use -1 past the end, which stops playback.
     */
    private void next() {
        // 定位到下一个曲目
        if ((currentList != null) && currentList.size() > 0) {
            int index = currentList.getCurrentIndex() + 1;
            // 若为列表循环则回到第一首曲目
            if (ConfigStore.playMode == 1) {
                index %= currentList.size();
            } else if (ConfigStore.playMode == 3) { // 若为随机播放则使用随机表
                shuffleOrder[0]++;
                if (shuffleOrder[0] > shuffleOrder.length - 1) {
                    shuffleOrder[0] = 1;
                }
                index = shuffleOrder[shuffleOrder[0]];
            } else if (index > currentList.size() - 1) { // 否则到列表末尾时停止
                index = -1;
            }
            currentList.setPendingIndex(index);
            this.releasePlayer();
        }
    }

    /**
     * Mirrors next: mode 1 wraps to the last track, mode 3 moves the cursor back from 1 to n, and
     * other modes use -1 before the start.
     */
    private void previous() {
        // 定位到上一个曲目
        if ((currentList != null) && currentList.size() > 0) {
            int index = currentList.getCurrentIndex();
            --index;
            // 若为列表循环则定位到最后一首曲目
            if (ConfigStore.playMode == 1) {
                if (index < 0) {
                    index = currentList.size() - 1;
                }
            } else if (ConfigStore.playMode == 3) { // 若为随机播放则使用随机表
                shuffleOrder[0]--;
                if (shuffleOrder[0] < 1) {
                    shuffleOrder[0] = shuffleOrder.length - 1;
                }
                index = shuffleOrder[shuffleOrder[0]];
            } else if (index < 0) { // 否则到列表开头时停止
                index = -1;
            }
            currentList.setPendingIndex(index);
            this.releasePlayer();
        }
    }

    private void seekBy(int offset) {
        synchronized (lock) { // 在播放过程中执行锁以协调共享数据访问
            if (player != null) {
                // The offset is in seconds and is converted to microseconds; a target below 0
                // becomes 0, and one past the duration is ignored. Example: at 10 s, seeking back
                // 15 gives 0. With an unknown duration of -1 every target is ignored.
                try {
                    // 计算要跳向的时间位置
                    long target = this.player.getMediaTime() + (offset * 1000000);
                    if (target < 0) {
                        target = 0;
                    }
                    if (target <= this.player.getDuration()) {
                        this.player.setMediaTime(target);
                    }
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    }

    /**
     * Clamps to 0..100, stores the value and, when a player is active, applies it and stores the
     * level the control actually reports; the gauge shows the requested value.
     */
    private void setVolume(int volume) {
        // 更新当前音量
        if (volume < 0) {
            volume = 0;
        } else if (volume > 100) {
            volume = 100;
        }
        ConfigStore.volume = volume;
        // 改变控制器的音量
        if (volumeControl != null) {
            volumeControl.setLevel(volume);
            ConfigStore.volume = volumeControl.getLevel();
        }
        if (volumeGauge != null) {
            volumeGauge.setValue(volume);
            volumeGauge.requestUpdate();
        }
    }

    /**
     * Endless 100 ms tick loop; each pass sleeps only for what remains of its 100 ms, so 30 ms of
     * work is followed by a 70 ms sleep, and over-long passes don't sleep.
     */
    public final void run() {
        while (true) {
            if (this.sleepTimerOn == true) { // 若定时关机已启用
                // Counts down in 100 ms steps, so a 30-minute timer expires after about 18,000
                // ticks with no key activity.
                sleepRemaining -= 100;
                // 若定时已到
                if (sleepRemaining < 0) {
                    sleepTimerOn = false;
                    // 停止播放
                    if (ConfigStore.sleepAction == 0) {
                        if (this.currentList != null) {
                            this.currentList.setPendingIndex(-1);
                        }
                        this.releasePlayer();
                        // 退出播放器
                    } else if (ConfigStore.sleepAction == 1) {
                        TTPod.getInstance().exitWithAlarm();
                    }
                }
            }
            // 更新显示
            long time = System.currentTimeMillis();
            this.clockText = unnamed.StringUtil.formatClock(true);
            // In clock mode the panel widgets are not updated; the clock texts are rewritten only
            // when the formatted time changes.
            if (this.clockScreen != null) {
                if (this.clockScreen.isRepeated() == true) {
                    this.clockScreen = null;
                    unnamed.AppDisplay.getInstance().makeCurrent();
                } else {
                    this.clockScreen.tick();
                    if (!this.clockText.equals(this.clockScreen.getPrimaryText())) {
                        this.clockScreen.setPrimaryText(clockText);
                        this.clockScreen.setSecondaryText(unnamed.StringUtil.formatDate());
                        clockScreen.repaint();
                    }
                }
            } else {
                // The player field is replaced and closed under lock by stop, skip and scan, so it
                // is read under the same lock here.
                synchronized (lock) {
                    if ((player != null) && (player.getState() == Player.STARTED)) {
                        this.mediaTime = player.getMediaTime();

                        // AB段循环播放
                        if (abLoop[0] == 2 && mediaTime >= abLoop[2]) {
                            // Once state 2 is active and playback reaches point B, it jumps back
                            // to point A, and the position is re-read so the widgets below show
                            // the jump.
                            try {
                                // 跳到循环播放片断的开头
                                player.setMediaTime(abLoop[1]);
                                mediaTime = player.getMediaTime();
                            } catch (Exception e) {
                            }
                        }
                        if (lyricView != null) {
                            // The lyrics view is driven in milliseconds, while the gauge and
                            // labels below use whole seconds.
                            lyricView.selectAt(
                                    (int) (this.mediaTime / 1000));
                        }
                        int cachedTime = (int) (mediaTime / 1000000);
                        if (progressGauge != null) {
                            progressGauge.setValue(cachedTime);
                            progressGauge.setMax((int) (durationTime / 1000000));
                            progressGauge.requestUpdate();
                        }
                        if (elapsedLabel != null) {
                            // With showRemainingTime set, the label counts down the remaining time
                            // instead of showing elapsed time. Example: 180 s total and 45 s played
                            // shows 135 s.
                            int elapsed = (int) (ConfigStore.showRemainingTime ? (durationTime - mediaTime) : mediaTime);
                            elapsedLabel.setTitle(unnamed.StringUtil.formatTime(elapsed / 1000000));
                            elapsedLabel.requestUpdate();
                        }
                        if (oscilloView != null) {
                            oscilloView.advance();
                            oscilloView.requestUpdate();
                        }
                    } else if (oscilloView != null) {
                        if (oscilloView.isFinished() == false) {
                            oscilloView.decay();
                            oscilloView.requestUpdate();
                        } else if (oscilloView.isIdle() == false) {
                            oscilloView.reset();
                            oscilloView.requestUpdate();
                        }
                    }
                }
                // The clock label is updated outside the lock, once per change of the formatted
                // text.
                if (clockLabel != null && !clockText.equals(clockLabel.getTitle())) {
                    clockLabel.setTitle(clockText);
                    clockLabel.requestUpdate();
                }
            }
            // Power saving is renewed on every tick: platform 3 sets the light level through
            // DeviceControl, and other platforms flash the backlight for 1000 ms.
            if (ConfigStore.powerSaving) {
                if (unnamed.AppDisplay.getPlatform() == 3) {
                    DeviceControl.setLights(0, ConfigStore.lightLevel);
                } else {
                    unnamed.AppDisplay.flashBacklight(1000);
                }
            } else {
                // With power saving off, the lights are turned off once lightTimer runs out on a
                // Nokia phone (platform 3), then the timer is reloaded from timeoutMillis.
                if ((lightTimer <= 0) && (unnamed.AppDisplay.getPlatform() == 3)) {
                    DeviceControl.setLights(0, 0);
                    lightTimer = ConfigStore.timeoutMillis;
                } else {
                    // The countdown runs on every platform, but the lights are switched off and
                    // the timer reloaded only on platform 3.
                    lightTimer -= 100;
                }
            }
            try {
                // Measured from the time taken at the start of the pass, so the whole pass,
                // including display updates, counts toward the 100 ms.
                long holdover = time + 100L - System.currentTimeMillis();
                Thread.sleep(holdover > 0
                        ? holdover
                        : 0);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens the library database under the configured root and makes it the active list through
     * setPlaylist, which saves the previous list first; the first track becomes current.
     */
    public final void loadLibrary() {
        this.libraryList = new Playlist(
            ConfigStore.rootPath +  "data/TTPod.db" );
        this.setPlaylist(this.libraryList);
        this.libraryList.setCurrentIndex(0);
    }

    /**
     * Saves the library and the active list; when they are the same list it is saved twice.
     */
    public final void saveLibrary() {
        Playlist.save(this.libraryList);
        Playlist.save(this.currentList);
    }

    public final Playlist getLibrary() {
        return (this.libraryList);
    }

    /**
     * Recursive scan: directories go deeper, and matching files are added to the library or
     * refreshed. Setting scanCancelled aborts at the next call. All errors are swallowed per
     * path.
     */
    private void scanPath(String path, boolean skipExisting) {
        // 若线程标志需要中断则直接返回
        if (scanCancelled) {
            return;
        }
        // 打开文件句柄
        try {
            FileConnection connection;
            if ((connection = (FileConnection) Connector.
                    open(path, Connector.READ)).isDirectory()) {
                // 若为路径则递归调用
                Enumeration fileList = connection.list();
                // The handle is closed before recursing, so parent and child connections are never
                // open together. JSR-75 list() names end in "/" for directories, so path + name
                // forms the child URL.
                connection.close();
                while (fileList.hasMoreElements()) {
                    String file = (String) fileList.nextElement();
                    file = path + file;
                    this.scanPath(file, skipExisting);
                }
                // The folder count rises after a folder's children have been scanned, so deeper
                // folders are counted first.
                messageBox.getItems()[0] =
                        LanguageLoader.labels[109] +
                        String.valueOf(++foldersScanned);
            } else {
                // 若为文件则检测其类型是否匹配
                String fileName = connection.getName();
                connection.close();
                // The extension runs from the last dot; a name without a dot is tested whole.
                // Example: "Song.MP3" probes for ".mp3|" in filePatterns.
                int i = fileName.lastIndexOf('.');
                // Matches ".ext|" in filePatterns. The test is "> 0", so a match at position 0
                // never counts.
                if (ConfigStore.filePatterns.indexOf(fileName.toLowerCase().substring(i < 0 ? 0 : i) + '|') > 0) {
                    TrackInfo reference;
                    // 查找资料库中是否已有该曲目
                    if ((reference = this.libraryList.findByUrl(path)) == null) {
                        // 若为尚未记录在资料库的文件则将其添加到资料库
                        TrackInfo trackInfo;
                        (trackInfo = new TrackInfo()).fields[1] =
                                fileName;
                        trackInfo.fields[0] = path;
                        if (TrackLoader.loadTags(trackInfo) == false) {
                            Player scanPlayer =
                                    Manager.createPlayer(path);
                            scanPlayer.prefetch();
                            trackInfo.duration = (int) (scanPlayer.getDuration() / 1000000);
                            MetaDataControl metaData = (MetaDataControl) scanPlayer.getControl("MetaDataControl");
                            String temp = null;
                            try {
                                temp = metaData.getKeyValue("title");
                            } catch (Exception e) {
                            }
                            if (temp != null) {
                                (trackInfo.fields[2]) =
                                        unnamed.StringUtil.decodeText(temp);
                            }
                            temp = null;
                            try {
                                temp = metaData.getKeyValue("artist");
                            } catch (Exception e) {
                            }
                            if ((temp == null) || (temp.trim().length() == 0)) {
                                try {
                                    temp = metaData.getKeyValue("author");
                                } catch (Exception e) {
                                }
                            }
                            if ((temp != null) &&
                                    (!temp.equals(trackInfo.fields[3]))) {
                                (trackInfo.fields[3]) =
                                        unnamed.StringUtil.decodeText(temp);
                            }
                            temp = null;
                            try {
                                temp = metaData.getKeyValue("album");
                            } catch (Exception e) {
                            }
                            if ((temp != null) &&
                                    (!temp.equals(trackInfo.fields[4]))) {
                                (trackInfo.fields[4]) =
                                        unnamed.StringUtil.decodeText(temp);
                            }
                            temp = null;
                            try {
                                temp = metaData.getKeyValue("genre");
                            } catch (Exception e) {
                            }
                            if ((temp != null) &&
                                    (!temp.equals(trackInfo.fields[5]))) {
                                (trackInfo.fields[5]) =
                                        unnamed.StringUtil.decodeText(temp);
                            }
                            // The temporary player is closed once its metadata has been read.
                            scanPlayer.close();
                        }
                        libraryList.addEntry(trackInfo);
                        messageBox.getItems()[1] =
                                LanguageLoader.labels[108] +
                                String.valueOf(++songsAdded);
                    } else if (skipExisting == false) { // 否则将其更新
                        // With skipExisting false, an existing entry is added again and counted as
                        // added.
                        libraryList.addEntry(reference);
                        messageBox.getItems()[1] =
                                LanguageLoader.labels[108] +
                                String.valueOf(++songsAdded);
                    }
                }
            }
            // The dialog is repainted after each path so the counters update live; any failure on
            // a path is swallowed and the scan moves on.
            messageBox.requestUpdate();
        } catch (Exception e) {}
    }

    /**
     * Counters reset before the null check, so a null roots array clears them but shows no dialog
     * and starts no thread.
     */
    public final void scanFiles(String[] roots, boolean enqueue) {
        scanCancelled = false;
        foldersScanned = 0;
        songsAdded = 0;
        // 检测参数有效性
        if (roots == null) {
            return;
        }
        // 启动一个线程以枚举指定路径下的所有曲目文件名
        showScanStatus();
        new LoadPathsThread(this, enqueue, roots).start();
    }

    /**
     * Shows the scan dialog in mode 2 only when a panel exists; scanPath then writes the two
     * counter lines directly into its items.
     */
    private void showScanStatus() {
        if (currentView != null) {
            messageBox.setDescription("SCAN");
            messageBox.setTitle(LanguageLoader.labels[108]);
            messageBox.setItems(new String[]
                    {LanguageLoader.labels[109] +
                    foldersScanned,
                    LanguageLoader.labels[108] +
                    songsAdded});
            messageBox.setMode(2);
            currentView.showDialog(messageBox);
        }
    }

    /**
     * Package-level accessors that give the scan and loader threads the shared lock, lists, player
     * and dialog.
     */
    static Object getLock() {
        return lock;
    }

    static Playlist getPlaylistOf(PlayerController controller) {
        return controller.currentList;
    }

    static Player getPlayerOf(PlayerController controller) {
        return controller.player;
    }

    /**
     * Sets the controller's player reference to null without closing the player.
     */
    static void clearPlayerOf(PlayerController controller, Player none) {
        controller.player = null;
    }

    static Playlist getLibraryOf(PlayerController controller) {
        return controller.libraryList;
    }

    static void scanPathOf(PlayerController controller, String path, boolean skipExisting) {
        controller.scanPath(path, skipExisting);
    }

    static ChoiceDialog getDialogOf(PlayerController controller) {
        return controller.messageBox;
    }
}
