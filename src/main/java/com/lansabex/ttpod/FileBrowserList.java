/*
 * Shows a browsable list of file-system roots, folders and files whose extension appears in
 * ConfigStore.filePatterns, and lets the user mark entries and hand them to the player.
 * currentPath is the shared state: every navigation command changes it and then calls
 * loadDirectory, which rebuilds all list items from it. Each item's icon also records its state,
 * as one of four images for folder or file, marked or not, and the marking commands work by
 * swapping icons. enqueueSelected turns the marked items into file URLs under currentPath and
 * passes them to PlayerController.scanFiles.
 */
package com.lansabex.ttpod;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;

import unnamed.AppDisplay;

/**
 * <p><strong>标题: </strong>FileBrowserList.java</p>
 * <p><strong>描述: </strong> 文件浏览列表</p>
 */
public final class FileBrowserList extends List implements CommandListener
{
    /**
     * Kept ending in '/': "/" alone means the list of roots, and a folder path looks like
     * "/E:/music/".
     */
    private String currentPath = "/"; //记录当前路径
    /**
     * The parent entry is recognized by comparing item text with this field using ==, not equals.
     */
    private String parentName = ".."; //父目录名字
    /**
     * Indexes 0 and 1 are a folder unmarked and marked, and 2 and 3 a music file unmarked and
     * marked. Item images are compared with these by reference to learn an item's kind and mark.
     */
    private final Image[] icons = new Image[4]; //列表项前面的图标: 文件夹, 选中的文件夹, 音乐文件, 选中的音乐文件
    /**
     * commandAction dispatches on these by identity and index, so reordering the array changes
     * which action each menu entry runs.
     */
    private final Command[] commands = { //命令选项
            new Command("Enter", Command.EXIT, 0), new Command(LanguageLoader.labels[4],
                    Command.SCREEN, 1), new Command(LanguageLoader.labels[16], Command.SCREEN,
                    2), new Command(LanguageLoader.labels[74], Command.SCREEN, 3),
            new Command(LanguageLoader.labels[85], Command.SCREEN, 4),
            new Command(LanguageLoader.labels[86], Command.SCREEN, 5),
            new Command(LanguageLoader.labels[87], Command.SCREEN, 6),
            new Command(LanguageLoader.labels[3], Command.SCREEN, 7) };

    //构造方法
    public FileBrowserList()
    {
        super(LanguageLoader.labels[16], Choice.IMPLICIT);

        try
        {
            // Icons must exist before the first listing, because loadDirectory appends icons[0].
            // If loading fails the array stays null-filled and items show without images.
            loadIcons();
        } catch (Exception ex)
        {
            // nothing
        }

        try
        {
            // Starts at the roots because currentPath is "/". Errors are swallowed so the screen
            // still opens, possibly empty.
            loadDirectory();
        } catch (Exception ex)
        {
            // nothing
        }

        for (int i = 0; i < commands.length; i++)
        {
            this.addCommand(commands[i]);
        }
        this.setCommandListener(this);
    }

    //加载图片
    private void loadIcons() throws IOException
    {
        Image icon = Image.createImage("/img/folder.png");
        // folder.png is a strip of four equal frames side by side, cut in icon-array order. A
        // 64-pixel-wide strip gives four 16-pixel icons.
        int width = (icon.getWidth() >> 2);
        int height = icon.getHeight();
        for (int i = 0; i < icons.length; i++)
        {
            icons[i] = Image.createImage(icon, i * width, 0, width, height, Sprite.TRANS_NONE);
        }
    }

    /**
     * Clears and refills the list for currentPath: at the root it lists the file-system roots,
     * elsewhere the parent entry first, then subfolders and matching music files in the order
     * conn.list returns them.
     */
    private void loadDirectory() throws IOException
    {
        this.deleteAll();
        if (currentPath.equals("/"))
        { //列出根目录
            for (Enumeration roots = FileSystemRegistry.listRoots(); roots.hasMoreElements();)
            {
                this.append((String) roots.nextElement(), icons[0]);
            }
            return;
        }

        // Below the root the parent entry is item 0 and is added before listing, so even a failed
        // listing leaves a way back up.
        append(parentName, icons[0]);

        Enumeration fileList = null;
        FileConnection conn = null;
        try
        {
            conn = (FileConnection) Connector.open("file://" + currentPath, Connector.READ);
            fileList = conn.list();
            conn.close();
        } catch (Exception ex)
        {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        } finally
        {
            if (conn != null) conn.close();
        }

        // A failed open or listing leaves only the parent entry.
        if (fileList == null)
        {
            return;
        }

        String fileName = null;
        while (fileList.hasMoreElements())
        {
            fileName = (String) fileList.nextElement();
            // Directory names from list end in '/', which is also how the Enter command tells
            // folders it can open.
            if (fileName.endsWith("/")) //显示其子目录
            {
                append(fileName, icons[0]);
            } else
            //显示音乐文件
            {
                int dot = fileName.lastIndexOf('.');
                // The extension keeps its dot, so "song.mp3" looks up ".mp3" in filePatterns with
                // indexOf. Names without a dot are never shown.
                if (dot >= 0 && ConfigStore.filePatterns.indexOf(fileName.substring(dot)) >= 0)
                {
                    append(fileName, icons[2]);
                }
            }
        }
    }

    public final void commandAction(Command cmd, Displayable d)
    {
        int selIndex = this.getSelectedIndex();

        if (cmd == SELECT_COMMAND)
        {
            // The parent entry pops one folder: lastIndexOf('/', length - 2) skips the trailing
            // slash, so "/E:/music/" becomes "/E:/" and "/E:/" becomes "/". Any other item has its
            // mark toggled by swapping between its plain and marked icon.
            if (getString(selIndex) == parentName)
            { //then ".."
                // pop
                currentPath = currentPath.substring(0, currentPath.lastIndexOf('/', currentPath.length() - 2) + 1);
                try
                {
                    loadDirectory();
                } catch (Exception e)
                {
                    // nothing
                }
            } else if (getImage(selIndex) == icons[0])
            {
                // 选中文件夹
                set(selIndex, getString(selIndex), icons[1]);
            } else if (getImage(selIndex) == icons[1])
            {
                // 取消选中文件夹
                set(selIndex, getString(selIndex), icons[0]);
            } else if (getImage(selIndex) == icons[2])
            { //选中音乐文件
                set(selIndex, getString(selIndex), icons[3]);
            } else if (getImage(selIndex) == icons[3])
            { //取消选中音乐文件
                set(selIndex, getString(selIndex), icons[2]);
            }
        } else if (cmd == commands[0]) //进入子目录
        {
            // Enter opens the parent entry or any item ending in '/', including root names such as
            // "E:/", which turn "/" into "/E:/". On a file it returns without reloading.
            if (getString(selIndex) == parentName)
            {
                // then ".."
                currentPath = currentPath.substring(0, currentPath.lastIndexOf('/', currentPath.length() - 2) + 1);
            } else if (getString(selIndex).endsWith("/"))
            {
                currentPath += getString(selIndex);
            } else
            {
                return;
            }
            try
            {
                loadDirectory();
            } catch (Exception ex)
            {
                // nothing
            }
        } else if (cmd == commands[1]) //返回上级目录, 在根目录时关闭列表
        {
            // Back pops one folder as the parent entry does. At the root it leaves this screen for
            // the main display instead.
            if (!"/".equals(currentPath))
            {
                currentPath = currentPath.substring(0, currentPath.lastIndexOf('/', currentPath.length() - 2) + 1);
                try
                {
                    loadDirectory();
                } catch (Exception ex)
                {
                    // nothing
                }
            } else
            {
                AppDisplay.getInstance().makeCurrent();
            }
        } else if (cmd == commands[2])
        {
            // Commands 2 and 3 differ only in the flag handed on to PlayerController.scanFiles.
            enqueueSelected(false);
        } else if (cmd == commands[3])
        {
            enqueueSelected(true);
        } else if (cmd == commands[4]) //全选
        {
            // Marking all skips the parent entry and leaves already marked items as they are.
            for (int i = 0; i < size(); i++)
            {
                if (getString(i) == parentName)
                { //then ".."
                    continue;
                } else if (getImage(i) == icons[0])
                { //文件夹
                    set(i, getString(i), icons[1]);
                } else if (getImage(i) == icons[2])
                { //音乐文件
                    set(i, getString(i), icons[3]);
                }
            }
        } else if (cmd == commands[5]) //倒转选择
        {
            // Each item's icon flips between its plain and marked form.
            for (int i = 0; i < size(); i++)
            {
                if (getString(i) == parentName)
                { //then ".."
                    continue;
                } else if (getImage(i) == icons[0])
                { //文件夹
                    set(i, getString(i), icons[1]);
                } else if (getImage(i) == icons[1])
                { //选中的文件夹
                    set(i, getString(i), icons[0]);
                } else if (getImage(i) == icons[2])
                { //音乐文件
                    set(i, getString(i), icons[3]);
                } else if (getImage(i) == icons[3])
                {
                    set(i, getString(i), icons[2]);
                }
            }
        } else if (cmd == commands[6]) // 不选
        {
            // Clearing marks touches only marked icons and skips the parent entry.
            for (int i = 0; i < size(); i++)
            {
                if (getString(i) == parentName)
                { //then ".."
                    continue;
                } else if (getImage(i) == icons[1])
                { //选中的文件夹
                    set(i, getString(i), icons[0]);
                } else if (getImage(i) == icons[3])
                {
                    set(i, getString(i), icons[2]);
                }
            }
        } else if (cmd == commands[7])
        {
            AppDisplay.getInstance().makeCurrent();
        }
    }

    private void enqueueSelected(boolean enqueue)
    {
        Vector selList = new Vector();
        for (int i = 0; i < size(); i++)
        {
            if ((getImage(i) == icons[1] || getImage(i) == icons[3]) && !"/".equals(getString(i)))
            {
                selList.addElement("file://" + currentPath + getString(i));
            }
        }
        String[] selFiles = new String[selList.size()];
        selList.copyInto(selFiles);
        AppDisplay.getInstance().makeCurrent();
        PlayerController.getInstance().scanFiles(selFiles, enqueue);
    }
}
