/*
 * Starts and ends the MIDlet. startApp shows a splash screen and hands startup to a thread running
 * run. run probes for AMMS, loads the stored configuration and gathers the version, publisher,
 * platform and IMEI strings and configCode. It then sets up the equalizer and loads the skin,
 * language, menus, library, rotation, first screen and startup playlist. The started flag is set
 * only at the end of run, so startApp skips this work only after run has finished. exitWithAlarm
 * saves state, may register a wake-up alarm, then calls notifyDestroyed.
 */
package com.lansabex.ttpod;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.amms.GlobalManager;
import javax.microedition.amms.control.EffectControl;
import javax.microedition.amms.control.audioeffect.EqualizerControl;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import unnamed.AppDisplay;
import unnamed.DirtyScreen;
import unnamed.ErrorLogger;
import unnamed.StringUtil;

public class TTPod extends MIDlet implements Runnable {
  private boolean started = false;

  protected void destroyApp(boolean unconditional) {}

  protected void pauseApp() {}

  protected void startApp() {
    if (!started) {
      // instance is set before the thread starts, so getInstance already works inside run.
      instance = this;
      AppDisplay.start(this);

      DirtyScreen splash = new DirtyScreen();
      // A splash image that fails to load is ignored, and the screen is shown without it.
      try {
        splash.setImage(Image.createImage("/img/splash.jpg"));
      }
      catch (Exception exception) {

      }
      AppDisplay.getInstance().setScreen(splash);
      (new Thread(this)).start();
    }
  }

  /**
   * A failed config save is ignored, so the library and lyrics are still saved and the MIDlet
   * still exits.
   */
  public final void exitWithAlarm() {
    ConfigStore config = new ConfigStore();
    try {
      config.save();
    }
    catch (Exception e) {;}
    PlayerController.getInstance().saveLibrary();
    if (LyricsScreen.loader != null) {
      LyricsScreen.loader.saveIfComplete();
    }
    if (ConfigStore.alarmOn) {
      // schedule a restart at the stored time of day
      try {
        Calendar now = Calendar.getInstance(TimeZone.getDefault());
        // Both times become milliseconds since midnight, built from the hour and minute only; the
        // date part of the stored alarm time is dropped.
        long timeNow = (now.get(Calendar.HOUR_OF_DAY)*3600+now.get(Calendar.MINUTE)*60) * 1000;
        Calendar timeToWake = Calendar.getInstance();
        timeToWake.setTime(new Date(ConfigStore.alarmTime));
        long slot = timeToWake.get(Calendar.HOUR_OF_DAY)*3600+timeToWake.get(Calendar.MINUTE)*60;

        long alarmTime = slot * 1000;
        long diff = alarmTime - timeNow;
        // A target earlier in the day moves to the next day. At 23:30 with a 07:15 alarm: 26100000
        // - 84600000 + 86400000 = 27900000 ms, which is 7 h 45 min. A target in the current minute
        // gives zero, and no alarm is registered.
        if (diff < 0) diff += 24*60*60*1000;
        if (diff > 0) {
          PushRegistry.registerAlarm(getClass().getName(), System.currentTimeMillis()+diff);
        }
      } catch (Exception ex) {
        System.out.println(ex.getMessage());
        ex.printStackTrace();
      }
    }
    notifyDestroyed();
  }

  public static TTPod getInstance() {
    return instance;
  }

  private static TTPod instance;

  // {{ platform constants
  public static String configCode;
  public static String platform;
  public static String imei;
  public static String appVersion;
  public static String publisher;
  // }}

  public void run() {
    ConfigStore config = new ConfigStore();
    try {
      // probe for AMMS equalizer support
      Class.forName("javax.microedition.amms.GlobalManager");
      Class.forName("javax.microedition.amms.control.audioeffect.EqualizerControl");
      PlayerController.equalizerSupported = true;

      Class.forName("javax.microedition.amms.control.FormatControl");

    } catch (Exception ex) {
    }
    try {
      // A failed load is only logged, and startup goes on with whatever ConfigStore already holds.
      config.load();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      System.out.println(ex.getMessage());
    }

    appVersion = StringUtil.clean(getAppProperty("MIDlet-Version"));
    if (appVersion == null) appVersion = "0.0.0";

    publisher = StringUtil.clean(getAppProperty("Publisher"));
    if (publisher == null) publisher = "";

    // obtain platform
    platform = System.getProperty("microedition.platform");
    if (platform == null) platform = "";
    else platform = StringUtil.clean(platform);

    // obtain imei
    switch (AppDisplay.getPlatform()) {
      case 1:
        imei = System.getProperty("com.siemens.IMEI");
        break;
      case 2:
        imei = System.getProperty("phone.IMEI");
        break;
      case 3:
        imei = System.getProperty("com.nokia.mid.imei");
        break;
      case 6:
        imei = System.getProperty("com.sonyericsson.imei");
        if (imei == null || imei.trim().length() == 0) {
          imei = System.getProperty("com.sonyericsson.IMEI");
        }
        break;
      default:
        imei = null;
    }
    // universal try
    if (imei == null || imei.trim().length() == 0) {
      imei = System.getProperty("IMEI");
    }
    // nullify
    if (imei == null || imei.trim().length() == 0) {
      // imei therefore ends as the empty string, never null, when no property gave a non-blank
      // value.
      imei = "";
    }

    // obtain configuration and profile(s)
    String configuration = System.getProperty("microedition.configuration");

    // configCode is "s1" plus a digit for the configuration version and a digit for the profile
    // version, so CLDC-1.1 with MIDP-2.0 gives s122. Only the end of each property is checked, so
    // when several profiles are listed, the last one decides.
    configCode = "s1";

    if (configuration.endsWith("1.0")) {
      configCode += "1";
    } else if (configuration.endsWith("1.1")) {
      configCode += "2";
    } else {
      configCode += "0";
    }

    String profile = System.getProperty("microedition.profiles");

    if (profile.endsWith("1.0")) {
      configCode += "1";
    } else if (profile.endsWith("2.0")) {
      configCode += "2";
    } else if (profile.endsWith("2.1")) {
      configCode += "3";
    } else {
      configCode += "0";
    }

    if (PlayerController.equalizerSupported) {
      initEqualizer();
    }

    System.out.println(ConfigStore.skinPath);
    // If the stored skin fails to load, the skin bundled as a resource is used instead.
    if (!SkinLoader.loadTheme(ConfigStore.skinPath)) {
      SkinLoader.loadTheme("resource://skin/skin.xml");
    }

    LanguageLoader.loadLanguage(ConfigStore.languagePath);

    MenuRegistry.reset();

    PlayerController.getInstance().loadLibrary();

    AppDisplay.getInstance().setRotation(ConfigStore.rotation);
    PlayerController.getInstance().switchScreen(ConfigStore.screenIndex);
    PlayerController.getInstance().applyStartupPlaylist();

    started = true;
  }

  private void initEqualizer() {
    // a MIDI player is prefetched while the equalizer is configured
    EffectControl effectControl = (EffectControl) GlobalManager.getControl("javax.microedition.amms.control.audioeffect.EqualizerControl");
    EqualizerControl equalizer = (EqualizerControl) effectControl;
    if (effectControl != null) effectControl.setEnabled(true);

    EqualizerScreen.equalizer = equalizer;
    // Without an equalizer control the EQ panel, its menu and the band tables stay off.
    PlayerController.equalizerSupported = equalizer != null;

    if (equalizer != null) {
      MenuRegistry.presetNames = effectControl.getPresetNames();

      effectControl.setEnforced(true);

      int bandCount = equalizer.getNumberOfBands();

      Player midiPlayer = null;
      try {
        InputStream in = getClass().getResourceAsStream("/sample.mid");
        midiPlayer = Manager.createPlayer(in, "audio/midi");
        midiPlayer.prefetch();
      } catch (Exception ex) {
        ErrorLogger.showError(ex);
        System.out.println(ex.getMessage());
        ex.printStackTrace();
      }

      // A positive preset is a 1-based index into the device presets, a negative preset -n selects
      // tableRows[n], and zero applies row 0. For example, 2 sets presetNames[1] and -3 applies
      // tableRows[3].
      if (ConfigStore.equalizerPreset != 0) {
        int n = -ConfigStore.equalizerPreset;
        if (ConfigStore.equalizerPreset > 0 && MenuRegistry.presetNames != null &&
            ConfigStore.equalizerPreset <= MenuRegistry.presetNames.length) {
          effectControl.setPreset(MenuRegistry.presetNames[ConfigStore.equalizerPreset - 1]);
        }
        else if (ConfigStore.tableRows == null || n < 0 || n >= ConfigStore.tableRows.length) {
        } else {
          if (ConfigStore.tableRows[n] != null) {
            for (int i = 0; i < bandCount; ++i) {
              // Bands beyond the length of the saved row are set to level 0.
              equalizer.setBandLevel((i < ConfigStore.tableRows[n].length) ? ConfigStore.tableRows[n][i] : 0, i);
            }
          } else {
            // A missing saved row is replaced by a zeroed row sized to the device's band count.
            ConfigStore.tableRows[n] = new int[bandCount];
          }
        }
        // After any non-zero preset, row 0 is refilled with the levels the equalizer now reports,
        // so it matches the active settings.
        ConfigStore.tableRows[0] = new int[bandCount];
        for (int i = 0; i < bandCount; ++i) {
          ConfigStore.tableRows[0][i] = equalizer.getBandLevel(i);
        }
      } else {
        // With preset zero, row 0 is applied, and it is created as all zeros if absent.
        if (ConfigStore.tableRows[0] == null) ConfigStore.tableRows[0] = new int[bandCount];
        for (int i = 0; i < bandCount; ++i) {
          equalizer.setBandLevel((i < ConfigStore.tableRows[0].length) ? ConfigStore.tableRows[0][i] : 0, i);
        }
      }

      effectControl.setEnabled(true);
      try {
        // Closing the MIDI player frees its resources once the equalizer is set; a failure is
        // shown and logged.
        midiPlayer.close();
      } catch (Exception ex) {
        ErrorLogger.showError(ex);
        System.out.println(ex.getMessage());
        ex.printStackTrace();
      }
    }
  }

}
