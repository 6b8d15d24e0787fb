package com.lansabex.ttpod;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * <p><strong>标题: </strong>KeyCommandListener.java</p>
 * <p><strong>描述: </strong> 键盘模拟命令监听器</p>
 */
final class KeyCommandListener implements ItemCommandListener
{
    private KeyItem keyItem;

    KeyCommandListener(KeyItem keyItem)
    {
        this.keyItem = keyItem;
    }

    /**
     * Only the item's empty command is acted on. It reaches the item as a press of key code 0,
     * and every other command is ignored.
     */
    public final void commandAction(Command cmd, Item item)
    {
        if (cmd == KeyItem.getEmptyCommand(keyItem))
        {
            keyItem.keyPressed(0);
        }
    }
}
