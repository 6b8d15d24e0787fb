/*
 * Runs one lyric search for a track on its own thread and leaves the result in the public lyric,
 * with progress in the public state: 1 while searching local folders, 2 while searching online,
 * then 3 when a lyric loaded or -1 when not. run tries local .lrc files first, then, if
 * ConfigStore.onlineSearch is on, an online query by tag title and artist and then one by file
 * name. An online query either loads the returned lyric or, with several candidates, shows a list
 * whose choice commandAction loads and saves. interrupt sets a cancel flag that the stages and the
 * candidate parser check.
 */
package com.lansabex.ttpod;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import unnamed.AppDisplay;
import unnamed.Gb2312Reader;
import unnamed.LineReader;
import unnamed.LyricParser;
import unnamed.StringCharReader;
import unnamed.StringUtil;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * <p><strong>标题: </strong>LyricFetchThread.java</p>
 * <p><strong>描述: </strong>歌词抓取线程</p>
 */
final class LyricFetchThread extends Thread implements CommandListener
{
    public int state = 0; //抓取线程状态
    /**
     * Holds candidates as String[3] {title, artist, lyric text}. It is non-null only while a
     * choice list is being built or shown, which also stops the file-name search in run.
     */
    private Vector lyricChoices = null; //歌词抓取结果的选择
    public LyricParser lyric = new LyricParser(); //当前抓取歌词

    /**
     * These flags make each stage run at most once per instance, even if run is entered again.
     */
    private boolean localSearchDone = false; //是否已经进行了本地搜索
    private boolean tagSearchDone = false; //是否已经按标题和艺人进行了网络搜索
    private boolean fileNameSearchDone = false; //是否已经按文件名进行了网络搜索
    private boolean cancelled = false; //是否已取消了搜索
    private boolean paused = false;

    public TrackInfo track = null;

    public LyricFetchThread(TrackInfo track)
    {
        this.track = track;
        this.state = 0;

    }

    public final void run()
    {
        this.state = 0;
        if (cancelled == false && localSearchDone == false)
        { //搜索本地
            this.state = 1;
            searchLocalLyric(track, lyric);
            localSearchDone = true;
        }

        // Online searching happens only when onlineSearch is enabled.
        if (ConfigStore.onlineSearch)
        {
            this.state = 2;
            if (cancelled == false && lyric.isLoaded() == false && tagSearchDone == false)
            {
                searchByTags(track, lyric);
                tagSearchDone = true;
            }
            // The file-name search runs only if the tag search neither loaded a lyric nor left a
            // candidate list open for the user.
            if (cancelled == false && lyricChoices == null && lyric.isLoaded() == false && fileNameSearchDone == false)
            {
                if (track != null && track.fields[1] != null)
                {
                    String title = null;
                    // fields[1] is taken as a file name and its extension is stripped. Requiring
                    // loc > 0 keeps a name with only a leading dot whole.
                    int loc = track.fields[1].lastIndexOf('.');
                    if (loc > 0)
                    {
                        title = track.fields[1].substring(0, loc);
                    } else
                    {
                        title = track.fields[1];
                    }

                    if (title != null && title.trim().length() != 0)
                    {
                        // search by title
                        searchOnline(title, null, lyric);
                    }
                }
                fileNameSearchDone = true;
            }
        }
        // While a candidate list waits for the user, run ends with -1. commandAction sets 3 once a
        // choice loads.
        if (lyric.isLoaded())
        {
            this.state = 3;
        } else
        {
            this.state = -1;
        }
    }

    public final void interrupt()
    {
        // Cancelling only sets a flag, checked before each stage and on each XML event. State
        // drops to 0, not -1.
        cancelled = true;
        this.state = 0;
        super.interrupt();
    }

    //依次在歌词目录, 默认歌词目录和歌曲所在目录中查找
    private static void searchLocalLyric(TrackInfo track, LyricParser lyric)
    {
        if (track != null)
        {
            // Folders are searched in this order: lyricFolder, rootPath + "lyric/", then the
            // track's own folder, which is fields[0] up to its last '/'.
            String[] folders = { ConfigStore.lyricFolder, ConfigStore.rootPath + "lyric/",
                    track.fields[0].substring(0, track.fields[0].lastIndexOf('/') + 1) };
            for (int i = 0; i < folders.length && !lyric.isLoaded(); i++)
            {
                searchFolder(folders[i], track, lyric);
            }
        }
    }

    //按文件名, 艺人-标题, 标题-艺人, 标题的顺序尝试打开歌词文件
    private static void searchFolder(String folder, TrackInfo track, LyricParser lyric)
    {
        try
        {
            // Four names are tried, each after the previous open or load throws: the file name,
            // fields[3]-fields[2], fields[2]-fields[3], and fields[2] alone.
            int loc = track.fields[1].lastIndexOf('.');
            // A name without a dot is used whole, so "a.mp3" and "a" both try "a.lrc".
            if (loc < 0)
            {
                lyric.setPath(folder + track.fields[1] + ".lrc");
            } else
            {
                lyric.setPath(folder + track.fields[1].substring(0, loc) + ".lrc");
            }
            // The path is set before opening, so after a success lyric.getPath() names the file
            // that loaded.
            lyric.load(Connector.openInputStream(lyric.getPath()), -1);
            return;
        } catch (Exception e)
        {
            try
            {
                lyric.setPath(folder + track.fields[3] + '-' + track.fields[2] + ".lrc");
                lyric.load(Connector.openInputStream(lyric.getPath()), -1);
                return;
            } catch (Exception e1)
            {
                try
                {
                    lyric.setPath(folder + track.fields[2] + '-' + track.fields[3] + ".lrc");
                    lyric.load(Connector.openInputStream(lyric.getPath()), -1);
                    return;
                } catch (Exception e2)
                {
                    try
                    {
                        lyric.setPath(folder + track.fields[2] + ".lrc");
                        lyric.load(Connector.openInputStream(lyric.getPath()), -1);
                        return;
                    } catch (Exception e3)
                    {
                        lyric = new LyricParser();
                        return;
                    }
                }
            }
        }
    }

    //按标题和艺人进行网络搜索, 没有标题时使用文件名
    private void searchByTags(TrackInfo track, LyricParser lyric)
    {
        if (track != null)
        {
            // The title falls back in order: fields[2], then the file name in fields[1], then the
            // last path segment of fields[0], then label 111. A name derived here is written back
            // into track.fields[1].
            String title = track.fields[2];
            if (title == null || title.trim().length() == 0)
            {
                title = track.fields[1];
                if (title == null)
                {
                    title = LanguageLoader.labels[111];
                    int loc;
                    if (track.fields[0] != null && (loc = track.fields[0].lastIndexOf('/')) > 0)
                    {
                        title = track.fields[0].substring(loc + 1);
                    }
                    track.fields[1] = title;
                }
                // A derived name loses its extension only when the dot is not first, so "a.mp3"
                // searches as "a".
                int loc = title.lastIndexOf('.');
                if (loc > 0)
                {
                    title = title.substring(0, loc);
                }
            }
            if (title == null)
            {
                title = "";
            }
            // fields[3] is sent as the artist, and a blank one leaves the artist parameter empty.
            searchOnline(title, track.fields[3], lyric);
        }
    }

    /**
     * Builds a relative query path, fetches it and fills lyric. Any exception is caught, printed,
     * and clears lyricChoices.
     */
    private void searchOnline(String title, String artist, LyricParser lyric)
    {
        StringBuffer url = new StringBuffer();
        url.append("cgi-bin/q?");
        // Title and artist are URL-encoded, and a blank title is sent as an empty parameter.
        if (title == null || title.trim().length() == 0)
        {
            title = "";
        }
        url.append("title=");
        url.append(StringUtil.urlEncode(title));
        url.append("&artist=");
        if (artist == null || artist.trim().length() <= 0)
        {
            url.append("");
        } else
        {
            url.append(StringUtil.urlEncode(artist));
        }
        // Mode raw=1 loads the single body straight into the lyric. Mode raw=2 expects an lrc_list
        // XML document of candidates.
        if (ConfigStore.autoPickLyric)
        {
            url.append("&raw=1"); //server returns the lyric itself
        } else
        {
            url.append("&raw=2"); //server returns a list of lyrics
        }

        // imei
        url.append("&uid=");
        url.append(TTPod.imei);

        // platform
        url.append("&mid=");
        url.append(TTPod.platform);

        // publisher
        url.append("&f=f");
        url.append(TTPod.publisher);

        // config
        url.append("&s=");
        url.append(TTPod.configCode);

        // version
        url.append("&v=v");
        url.append(TTPod.appVersion);

        InputStream inStream = null;
        HttpConnection conn = null;
        Gb2312Reader isr = null;
        try
        {
            // Only connectionMode 0 or 1 opens a connection. Any other value leaves conn null, so
            // the request throws and ends in the catch block.
            if (ConfigStore.connectionMode == 0)
            { // through the gateway proxy
                // The gateway mode opens a proxy and names the real host in the X-Online-Host
                // header, while mode 1 opens that host directly. Both request timeout exceptions
                // from Connector.open.
                conn = (HttpConnection) Connector.open("http://10.0.0.172:80/" + url.toString(), Connector.READ, true);

                // Set the HOST header
                String domain = "lyrics.player.example";
                conn.setRequestProperty("X-Online-Host", domain);
                conn.setRequestProperty("Accept", "*/*");
            } else if (ConfigStore.connectionMode == 1)
            {
                // direct connection
                conn = (HttpConnection) (Connector.open("http://" + "lyrics.player.example" + "/" + url.toString(),
                        Connector.READ, true));
            }

            if (ConfigStore.autoPickLyric)
            {
                inStream = conn.openInputStream();
                // With raw=1 the whole response body goes to the parser as the lyric.
                lyric.load(inStream, 3);

            } else
            {
                inStream = conn.openInputStream();
                // The candidate list is decoded through Gb2312Reader before XML parsing.
                isr = new Gb2312Reader(inStream, 3);

                KXmlParser pr = new KXmlParser();
                // initialize
                pr.setInput(isr);
                pr.nextTag();

                // parse
                pr.require(XmlPullParser.START_TAG, null, "lrc_list");

                // An lrc start tag records the title and artist attributes, a content start tag
                // sets items[2] to a marker, and the next text event replaces the marker with the
                // trimmed text, stores the array and starts a fresh one, so stored arrays are
                // never shared.
                lyricChoices = new Vector();
                String items[] = new String[3];
                for (int eventType = pr.getEventType(); !cancelled && eventType != XmlPullParser.END_DOCUMENT; eventType = pr.next())
                {

                    if (eventType == XmlPullParser.START_TAG)
                    {
                        if ("lrc".equals(pr.getName()))
                        {
                            items[0] = pr.getAttributeValue(null, "title");
                            items[1] = pr.getAttributeValue(null, "artist");
                        } else if ("content".equals(pr.getName()))
                        {
                            items[2] = "content";
                        }
                    } else if (eventType == XmlPullParser.TEXT)
                    {
                        if ("content".equals(items[2]))
                        {
                            items[2] = pr.getText().trim();
                            lyricChoices.addElement(items);
                            items = new String[3];
                        }
                    }
                }

                isr.close();

                // After a cancel the parsed candidates are dropped. One candidate loads at once,
                // several open the choice list, and none leaves the lyric unloaded.
                if (!cancelled)
                {
                    if (lyricChoices.size() == 1)
                    {
                        String[] item = (String[]) lyricChoices.elementAt(0);
                        LineReader reader = new LineReader(new StringCharReader(item[2]));
                        lyric.load(reader);
                        lyricChoices = null;
                    } else if (lyricChoices.size() > 1)
                    {
                        showChoices();
                    } else
                    {
                        lyricChoices = null;
                    }
                } else
                {
                    lyricChoices = null;
                }
            }
        } catch (Exception e)
        {
            System.out.println(e.getMessage());
            lyricChoices = null;
            lyric = new LyricParser();
        }

        try
        {
            // The stream and connection are closed in separate blocks that ignore errors, so one
            // that is null after a failure is skipped and the connection is still closed if
            // closing the stream fails.
            inStream.close();
        } catch (Exception e)
        {
        }
        try
        {
            conn.close();
        } catch (Exception e)
        {
        }

        // When autoSaveLyrics is enabled, a loaded lyric is saved under the search title.
        if (ConfigStore.autoSaveLyrics)
        {
            saveLyric(lyric, title);
        }
    }

    /**
     * Does nothing unless a lyric is loaded. The folder is created first, and a filename of "a"
     * gives the file "a.lrc" in that folder. Failures are only printed.
     */
    private static void saveLyric(LyricParser lyric, String filename)
    {
        if (lyric != null && lyric.isLoaded())
        {
            String folder = ConfigStore.lyricFolder;
            // An empty lyricFolder falls back to the lyric folder under rootPath.
            if (folder == null || folder.trim().length() == 0)
            {
                folder = ConfigStore.rootPath + "lyric/";
            }
            try
            {
                Playlist.makeDirectories(folder);
                lyric.setPath(folder + filename + ".lrc");
                lyric.save();
            } catch (Exception e)
            {
                System.out.println(e.getMessage());
            }
        }
    }

    /**
     * Lists candidates as "title-artist" in lyricChoices order, so a list index maps straight to a
     * candidate. This thread becomes the list's listener.
     */
    private void showChoices()
    {
        if (!cancelled)
        {
            if (lyricChoices != null)
            {
                if (lyricChoices.size() > 1)
                {
                    List menu = new List("Choose Lyrics", Choice.IMPLICIT);
                    String item[] = null;
                    for (int i = 0; i < lyricChoices.size(); i++)
                    {
                        item = (String[]) lyricChoices.elementAt(i);
                        menu.append(item[0] + "-" + item[1], null);
                    }
                    menu.addCommand(new Command(LanguageLoader.labels[1], Command.OK, 0));
                    menu.addCommand(new Command(LanguageLoader.labels[3], Command.CANCEL, 0));
                    AppDisplay.getInstance().setDisplayable(menu);
                    menu.setCommandListener(this);
                }
            }
        }
    }

    /**
     * OK and a direct select both load the highlighted candidate, and any other command, such as
     * Cancel, only closes the list. Every path clears lyricChoices and restores the main display.
     */
    public final void commandAction(Command c, Displayable d)
    {
        if (c.getCommandType() == Command.OK || c == List.SELECT_COMMAND)
        {
            if (lyric != null)
            {
                if (lyricChoices != null)
                {
                    int selected = ((List) d).getSelectedIndex();
                    String chosen[] = null;
                    chosen = (String[]) lyricChoices.elementAt(selected);
                    if (chosen != null)
                    {
                        try
                        {
                            LineReader reader = new LineReader(new StringCharReader(chosen[2]));
                            lyric.load(reader);
                        } catch (Exception e)
                        {
                            System.out.println("Init error!");
                        }
                        // On success state becomes 3 and the lyric is saved under the file name
                        // without its extension, whatever autoSaveLyrics says. A missing fields[1]
                        // is first taken from the last segment of fields[0], falling back to label
                        // 111.
                        if (lyric.isLoaded())
                        {
                            this.state = 3;
                            if (track.fields[1] == null)
                            {
                                String title = LanguageLoader.labels[111];
                                int loc;
                                if (track.fields[0] != null)
                                {
                                    loc = track.fields[0].lastIndexOf('/');
                                    if (loc > 0)
                                    {
                                        title = track.fields[0].substring(loc + 1);
                                    }
                                }
                                track.fields[1] = title;
                            }
                            int loc = track.fields[1].lastIndexOf('.');
                            if (loc > 0)
                            {
                                saveLyric(lyric, track.fields[1].substring(0, loc));
                            } else
                            {
                                saveLyric(lyric, track.fields[1]);
                            }
                        }
                    }
                }
            }
        }
        this.lyricChoices = null;
        AppDisplay.getInstance().makeCurrent();
    }

    /**
     * Writes the lyric back only after a successful fetch (state 3) and only when getOffset
     * differs from getBaseOffset. Save errors are ignored.
     */
    public final void saveIfComplete()
    {
        if (this.state == 3)
        {
            if (lyric != null)
            {
                if (lyric.getOffset() != lyric.getBaseOffset())
                {
                    try
                    {
                        lyric.save();
                    } catch (Exception e)
                    {
                    }
                }
            }
        }
    }
}
