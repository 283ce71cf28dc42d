package com.galvaren.app.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

import com.galvaren.app.R;
import com.galvaren.app.data.AppConfigManager;
import com.galvaren.app.ui.simple.AboutActivity;
import com.galvaren.app.work.SettledWork;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The config's theme.dark colours on a screen's background, toolbar and system bars. */
public class RemoteThemeApplierTest extends SettledWork {
    /** Window background, toolbar, status bar, navigation bar. */
    private static String colours() {
        Activity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        return String.format("%x %x %x %x", ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor(),
                ((ColorDrawable) a.findViewById(R.id.toolbar).getBackground()).getColor(),
                a.getWindow().getStatusBarColor(), a.getWindow().getNavigationBarColor());
    }

    @Test
    public void darkThemeColoursFromConfigElseThemeColours() {
        settle();
        Activity a = Robolectric.buildActivity(AboutActivity.class).get();
        int bg = a.getColor(R.color.md_theme_background), surface = a.getColor(R.color.md_theme_surface);
        assertEquals(String.format("%x %x %x %x", bg, surface, surface, bg), colours());

        JsonObject cfg = server().data().getAsJsonObject("config").deepCopy();
        cfg.add("theme", JsonParser.parseString("{dark: {md_theme_background: '#102030', md_theme_surface: '405060'},"
                + " light: {md_theme_background: '#FFFFFF'}}"));
        AppConfigManager.get(a).save(cfg);
        assertEquals("ff102030 ff405060 ff405060 ff102030", colours());
    }
}
