package com.lansabex.ttpod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkinLoaderTest {

    @Test
    public void loadThemeReadsTheBuiltInSkinAndRemembersIt() {
        assertTrue(SkinLoader.loadTheme("resource://skin/skin.xml"));
        assertEquals("resource://skin/skin.xml", ConfigStore.skinPath);
    }

    @Test
    public void aFileWithoutThemeRootOrMissingFailsAndKeepsTheCurrent() {
        ConfigStore.skinPath = "resource://skin/skin.xml";
        assertFalse(SkinLoader.loadTheme("resource://lang/eng.lng"));
        assertFalse(SkinLoader.loadTheme("resource://skin/missing.xml"));
        assertFalse(SkinLoader.loadTheme(null));
        assertEquals("resource://skin/skin.xml", ConfigStore.skinPath);
    }
}
