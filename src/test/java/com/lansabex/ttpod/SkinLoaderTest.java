package com.lansabex.ttpod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkinLoaderTest {

    @Test
    public void loadThemeReadsTheBitmapTableAndRemembersThePath() {
        assertTrue(SkinLoader.loadTheme("resource://skin-test/skin.xml"));
        assertEquals("resource://skin-test/skin.xml", ConfigStore.lastDirectory);
    }

    @Test
    public void aFileWithoutThemeRootOrMissingFails() {
        assertFalse(SkinLoader.loadTheme("resource://skin-test/not-a-theme.xml"));
        assertFalse(SkinLoader.loadTheme("resource://skin-test/missing.xml"));
        assertFalse(SkinLoader.loadTheme(null));
    }
}
