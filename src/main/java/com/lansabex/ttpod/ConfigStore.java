/*
 * Persists the player's settings as public static fields in one MIDP record store named TTPOD,
 * with one record per group under IDs 1 to 10: general settings, lyric options, alarm, equalizer
 * tables, fonts, key codes, skin path, language path, file patterns and playlist. load opens the
 * store, decodes the records with DataInputStream into the fields and closes it, while save
 * rewrites records 1 to 6 and 10. When an exception reaches either method, both fall back to
 * createDefaults, which deletes and rebuilds the store. openStore and closeStore share the single
 * recordStore handle, so the public single-record savers need openStore called first and
 * closeStore after.
 */
package com.lansabex.ttpod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public final class ConfigStore {

   /**
    * Not part of any record: load and save neither read nor write it, so it keeps its static
    * default of 30000 ms (30 s) unless other code assigns it.
    */
   public static int timeoutMillis;
   public static int playMode;
   public static int volume;
   public static int volumeStep;
   public static int seekStep;
   public static int sleepAction;
   public static int sleepTimerMillis;
   public static int rotation;
   public static int screenIndex;
   public static int lightLevel;
   public static boolean autoPlay;
   public static boolean confirmExit;
   public static boolean showRemainingTime;
   public static boolean transitionEffects;
   public static boolean powerSaving;
   public static String rootPath;
   public static int lyricFont;
   public static int menuFont;
   public static int playlistFont;
   public static boolean alarmOn;
   public static int alarmTime;
   public static int snoozeMinutes;
   public static int alarmVolume;
   public static boolean onlineSearch;
   public static boolean autoSaveLyrics;
   public static boolean autoPickLyric;
   public static boolean lyricFade;
   public static boolean smoothScroll;
   public static boolean karaokeReveal;
   public static int lyricAlign;
   public static int connectionMode;
   public static String lyricFolder;
   public static int equalizerPreset;
   public static int[][] tableRows;
   public static String[] tableNames;
   /**
    * Persisted as record 6 in array order; load overwrites entries in place, so the array length
    * fixed in the static block decides how many ints are read and written.
    */
   public static int[] keyCodes;
   /**
    * Pipe-separated glob list stored as raw bytes in record 9, built by createDefaults from the
    * platform's supported content types, for example "*.mp3|*.wav|".
    */
   public static String filePatterns;
   public static String skinPath;   // 上次打开的文件夹
   public static String languagePath;        // 上次播放的文件名
   public static String playlistName;
   public static int selectedIndex;
   /**
    * The array length sets how many strings savePlaylist writes and loadPlaylist reads back.
    */
   public static String[] recentTracks;
   /**
    * Shared handle; null means closed. Besides the static block, only openStore, closeStore and
    * createDefaults assign it.
    */
   private static RecordStore recordStore;


   /**
    * Reads the records into the static fields in the order 1, 2, 4, 3, 5, 6, 7, 8, 9, 10. Each
    * record has its own inner catch, so a record that is too short stops only that record: fields
    * read before the end take the stored values and the rest keep what they held. For a freshly
    * created record holding one zero byte, readInt fails at once, while a leading readBoolean
    * still reads false.
    */
   public final void load() {
      try {
         // Opens without creating, so a missing store throws here and the outer catch rebuilds it
         // through createDefaults.
         openStore();

         // general settings (record 1)
         DataInputStream generalIn = new DataInputStream(
                                   new ByteArrayInputStream(ConfigStore.recordStore.getRecord(1)));

         try {
            playMode = generalIn.readInt();
            volume = generalIn.readInt();
            // The stored value is read past to keep the stream aligned, but volumeStep keeps its
            // in-memory value; saveGeneral still writes volumeStep, so the record layout stays
            // fixed at nine ints, five booleans and one UTF string.
            generalIn.readInt();  // stored volume step is skipped
            seekStep = generalIn.readInt();
            sleepAction = generalIn.readInt();
            sleepTimerMillis = generalIn.readInt();
            rotation = generalIn.readInt();
            screenIndex = generalIn.readInt();
            lightLevel = generalIn.readInt();
            showRemainingTime = generalIn.readBoolean();
            autoPlay = generalIn.readBoolean();
            confirmExit = generalIn.readBoolean();
            transitionEffects = generalIn.readBoolean();
            powerSaving = generalIn.readBoolean();
            rootPath = generalIn.readUTF();
         } catch (Exception ex) {
            ;
         }

         generalIn.close();

         // lyric settings (record 2)
         DataInputStream lyricsIn = new DataInputStream(
                                   new ByteArrayInputStream(ConfigStore.recordStore.getRecord(2)));

         try {
            onlineSearch = lyricsIn.readBoolean();
            autoSaveLyrics = lyricsIn.readBoolean();
            autoPickLyric = lyricsIn.readBoolean();
            lyricFade = lyricsIn.readBoolean();
            smoothScroll = lyricsIn.readBoolean();
            karaokeReveal = lyricsIn.readBoolean();
            lyricAlign = lyricsIn.readInt();
            connectionMode = lyricsIn.readInt();
            lyricFolder = lyricsIn.readUTF();
         } catch (Exception ex) {
            ;
         }

         lyricsIn.close();

         // tables (record 4)
         if (PlayerController.equalizerSupported) {
            // Record 4 is read only when the player reports equalizer support; otherwise
            // equalizerPreset, tableNames and tableRows keep the values they held.
            loadTables();
         }

         // alarm (record 3)
         DataInputStream alarmIn = new DataInputStream(
                                   new ByteArrayInputStream(ConfigStore.recordStore.getRecord(3)));

         try {
            alarmOn = alarmIn.readBoolean();
            alarmTime = alarmIn.readInt();
            snoozeMinutes = alarmIn.readInt();
            alarmVolume = alarmIn.readInt();
         } catch (Exception ex) {
            ;
         }

         alarmIn.close();

         // fonts (record 5)
         DataInputStream fontsIn = new DataInputStream(
                                   new ByteArrayInputStream(ConfigStore.recordStore.getRecord(5)));

         try {
            menuFont = fontsIn.readInt();
            lyricFont = fontsIn.readInt();
            playlistFont = fontsIn.readInt();
         } catch (Exception ex) {
            ;
         }

         fontsIn.close();

         // key codes (record 6)
         loadKeyCodes();

         // skin path (record 7)
         DataInputStream skinIn = new DataInputStream(
                                   new ByteArrayInputStream(ConfigStore.recordStore.getRecord(7)));
         try {
            skinPath = skinIn.readUTF();
         } catch (Exception ex) {
            ;
         }
         skinIn.close();

         // language path (record 8)
         DataInputStream languageIn = new DataInputStream(
                                   new ByteArrayInputStream(ConfigStore.recordStore.getRecord(8)));
         try {
            languagePath = languageIn.readUTF();
         } catch (Exception ex) {
            ;
         }
         languageIn.close();

         // file patterns (record 9)
         byte[] dat = ConfigStore.recordStore.getRecord(9);

         // Record 9 is raw bytes, not DataOutput data: createDefaults stores
         // filePatterns.getBytes(), and new String decodes with the same default encoding.
         try {
            filePatterns = new String(dat);
         } catch (Exception ex) {
            ;
         }

         // A fresh store holds a single zero byte here, so filePatterns can come back as a
         // one-character string rather than null; only a true null is replaced.
         if (filePatterns == null) {
            filePatterns = "";
         }

         // playlist (record 10)
         loadPlaylist();
      } catch (Exception ex) {
         // Reached when the store is missing or a getRecord call fails, for instance on a record
         // ID that does not exist. createDefaults deletes and recreates the store, so fields
         // already loaded above keep their values, while rootPath and filePatterns are replaced.
         createDefaults();
      } finally {
         // Also runs after createDefaults, so the handle that method opened with create set to
         // true is closed as well.
         closeStore();
      }
   }

   /**
    * Records 7, 8 and 9 are left as they are, since skin path and language path have their own
    * savers and file patterns are written only by createDefaults. Record 4 is written only with
    * equalizer support, and saveTables then needs tableRows[0] set.
    */
   public final void save() {
      try {
         openStore();
         saveGeneral();
         saveLyricSettings();
         
         if (PlayerController.equalizerSupported) {
            saveTables();
         }

         saveAlarm();
         saveFonts();
         saveKeyCodes();
         savePlaylist();
      } catch (Exception ex) {
         // A failure while writing discards the whole store: createDefaults recreates ten one-byte
         // records and resets rootPath and filePatterns, then every group is written again from
         // memory. This second pass sits outside any catch, so a repeated failure propagates out
         // of save after finally closes the store.
         createDefaults();
         saveGeneral();
         saveLyricSettings();
         
         if (PlayerController.equalizerSupported) {
            saveTables();
         }

         saveAlarm();
         saveFonts();
         saveKeyCodes();
         savePlaylist();
      } finally {
         closeStore();
      }
   }

   /**
    * Opens the store once and reuses the handle until closeStore. With createIfNecessary false, a
    * missing store raises RecordStoreNotFoundException, which is rethrown unchecked.
    */
   public static void openStore() {
      try {
         if (recordStore == null) {
            recordStore = RecordStore.openRecordStore("TTPOD", false);
         }
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   /**
    * Clears the handle so the next openStore opens the store again; with a null handle this does
    * nothing, so a second call has no effect.
    */
   public static void closeStore() {
      try {
         if (recordStore != null) {
            recordStore.closeRecordStore();
            recordStore = null;
         }
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   /**
    * Rebuilds the store from scratch: closes and deletes any existing TTPOD store, ignoring a
    * failed delete, then creates it and adds ten one-byte records. A fresh store numbers these 1
    * to 10, so the IDs that getRecord and setRecord use elsewhere exist. It then derives
    * filePatterns and rootPath from the device and writes record 1; other in-memory settings are
    * not reset.
    */
   private void createDefaults() {
      try {
         closeStore();

         try {
            RecordStore.deleteRecordStore("TTPOD");
         } catch (Exception ex) {
            ;
         }

         recordStore = RecordStore.openRecordStore("TTPOD", true);

         for (int index = 0; index < 10; ++index) {
            recordStore.addRecord(new byte[1], 0, 1);
         }

         // map supported media content types to file patterns
         String[] types = Manager.getSupportedContentTypes((String)null);
         // Keys are glob patterns and values are the content type that produced them, so several
         // types mapping to one pattern, such as audio/x-wav and audio/wav, leave a single key.
         Hashtable patterns = new Hashtable();
         if (types != null) {
            for (int index = 0; index < types.length; ++index) {
               // The suffix checks run in order and the first match wins. Traced: "audio/mpeg3"
               // gives *.mp3, "audio/basic" gives *.wav, "audio/amr-wb" gives *.awb because "wb"
               // is tested before "amr", and "audio/mpeg" matches no suffix and adds nothing.
               if (types[index].startsWith("audio")) {
                  if (!types[index].endsWith("mp3")
                        && !types[index].endsWith("mpg3") && !types[index].endsWith("mpeg3")) {
                     if (types[index].endsWith("wav") || types[index].endsWith("basic")) {
                        patterns.put("*.wav", types[index]);
                     } else if (types[index].endsWith("wma")) {
                        patterns.put("*.wma", types[index]);
                     } else if (types[index].endsWith("aac")) {
                        patterns.put("*.aac", types[index]);
                     } else if (types[index].endsWith("au")) {
                        patterns.put("*.au", types[index]);
                     } else if (types[index].endsWith("wb")) {
                        patterns.put("*.awb", types[index]);
                     } else if (!types[index].endsWith("mid") && !types[index].endsWith("midi")) {
                        if (types[index].endsWith("xmf")) {
                           patterns.put("*.xmf", types[index]);
                        } else if (types[index].endsWith("seq")) {
                           patterns.put("*.jts", types[index]);
                        } else if (types[index].endsWith("amr")) {
                           patterns.put("*.amr", types[index]);
                        }
                     } else {
                        patterns.put("*.mid|*.midi", types[index]);
                     }
                  } else {
                     patterns.put("*.mp3", types[index]);
                  }
               } else if (types[index].startsWith("video")) {
                  // Only 3gp/3gpp and mpeg video types map to a pattern; "video/mpeg" is offered
                  // as *.mp4.
                  if (!types[index].endsWith("3gp") && !types[index].endsWith("3gpp")) {
                     if (types[index].endsWith("mpeg")) {
                        patterns.put("*.mp4", types[index]);
                     }
                  } else {
                     patterns.put("*.3gp", types[index]);
                  }
               } else if (types[index].endsWith("realmedia")) {
                  // A type that is neither audio nor video but ends in realmedia gives the
                  // combined pattern *.ra|*.rm|*.rv.
                  patterns.put("*.ra|*.rm|*.rv", types[index]);
               }
            }
         }

         StringBuffer list = new StringBuffer();

         // Every key is followed by '|', so the result ends with a separator, as in
         // "*.mp3|*.3gp|". The order follows Hashtable enumeration, and no matching types give an
         // empty string.
         for (Enumeration keys = patterns.keys(); keys.hasMoreElements(); ) {
            list.append((String) keys.nextElement());
            list.append('|');
         }

         filePatterns = list.toString();
         System.out.println(new StringBuffer().append("create:").append(filePatterns).toString());
         // toString never returns null, so record 9 is rewritten here, with zero bytes when no
         // pattern matched.
         if (filePatterns != null) {
            byte[] data = filePatterns.getBytes();
            recordStore.setRecord(9, data, 0, data.length);
         }

         // the last listed file system root is used
         Enumeration roots = FileSystemRegistry.listRoots();
         while (roots.hasMoreElements()) {
            rootPath = (String)roots.nextElement();
         }

         rootPath = new StringBuffer().append("file:///").append(rootPath).append("ttpod/").toString();
         // Writes record 1 so the new rootPath persists even when the caller is load, which does
         // not save.
         saveGeneral();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   /**
    * Record 1 layout: nine ints, five booleans, then rootPath as UTF, in exactly the order load
    * reads them; writeUTF needs rootPath non-null.
    */
   private static void saveGeneral() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeInt(playMode);
         out.writeInt(volume);
         out.writeInt(volumeStep);
         out.writeInt(seekStep);
         out.writeInt(sleepAction);
         out.writeInt(sleepTimerMillis);
         out.writeInt(rotation);
         out.writeInt(screenIndex);
         out.writeInt(lightLevel);
         out.writeBoolean(showRemainingTime);
         out.writeBoolean(autoPlay);
         out.writeBoolean(confirmExit);
         out.writeBoolean(transitionEffects);
         out.writeBoolean(powerSaving);
         out.writeUTF(rootPath);
         byte[] data = buffer.toByteArray();
         recordStore.setRecord(1, data, 0, data.length);
         out.close();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   /**
    * Record 2 layout: six booleans, two ints and the lyric folder as UTF, matching the read order
    * in load.
    */
   private static void saveLyricSettings() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeBoolean(onlineSearch);
         out.writeBoolean(autoSaveLyrics);
         out.writeBoolean(autoPickLyric);
         out.writeBoolean(lyricFade);
         out.writeBoolean(smoothScroll);
         out.writeBoolean(karaokeReveal);
         out.writeInt(lyricAlign);
         out.writeInt(connectionMode);

         // A null lyric folder is written as a zero-length UTF string, so it reads back as ""
         // rather than null.
         if (lyricFolder == null) {
            out.writeShort(0);
         } else {
            out.writeUTF(lyricFolder);
         }

         byte[] data = buffer.toByteArray();
         recordStore.setRecord(2, data, 0, data.length);
         buffer.close();
         out.close();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   /**
    * Record 3 layout: one boolean followed by three ints.
    */
   private static void saveAlarm() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeBoolean(alarmOn);
         out.writeInt(alarmTime);
         out.writeInt(snoozeMinutes);
         out.writeInt(alarmVolume);
         byte[] data = buffer.toByteArray();
         recordStore.setRecord(3, data, 0, data.length);
         out.close();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   /**
    * Decodes record 4: preset, column count and name count, then the current row, then for each
    * name a UTF string that is followed by a row of column ints only when the name is not blank.
    * Blank names, including the zero-length string saveTables writes for a null name, become null.
    * Traced with 3 columns and names {"Rock", null}: preset, 3, 2, three levels, "Rock" with three
    * ints, then an empty string and nothing more.
    */
   private static void loadTables() {
      try {
         DataInputStream in = new DataInputStream(
                                   new ByteArrayInputStream(recordStore.getRecord(4)));

         try {
            equalizerPreset = in.readInt();
            int columnCount = in.readInt();
            int nameCount = in.readInt();
            tableNames = new String[nameCount];
            // Row 0 holds the band levels in use; row i+1 belongs to tableNames[i], so tableRows
            // always has one more entry than tableNames.
            tableRows = new int[nameCount + 1][];
            tableRows[0] = new int[columnCount];

            int index;
            for (index = 0; index < columnCount; ++index) {
               tableRows[0][index] = in.readInt();
            }

            for (index = 0; index < nameCount; ++index) {
               tableNames[index] = in.readUTF();
               if (tableNames[index] != null && tableNames[index].trim().length() == 0) {
                  tableNames[index] = null;
               }

               if (tableNames[index] != null) {
                  tableRows[index + 1] = new int[columnCount];

                  for (int column = 0; column < columnCount; ++column) {
                     tableRows[index + 1][column] = in.readInt();
                  }
               }
            }
         } catch (Exception ex) {
            ;
         }

         in.close();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   /**
    * Writes record 4 in the layout loadTables reads. It needs tableRows[0] and tableNames set,
    * plus a row at tableRows[i+1] for every non-null tableNames[i]; the default arrays hold no
    * rows, so callers must fill them first. A null name is written as a zero-length UTF string
    * with no row. The store must already be open.
    */
   public static void saveTables() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeInt(equalizerPreset);
         out.writeInt(tableRows[0].length);
         out.writeInt(tableNames.length);

         int index;
         for (index = 0; index < tableRows[0].length; ++index) {
            out.writeInt(tableRows[0][index]);
         }

         for (index = 0; index < tableNames.length; ++index) {
            if (tableNames[index] != null) {
               out.writeUTF(tableNames[index]);

               for (int column = 0; column < tableRows[index + 1].length; ++column) {
                  out.writeInt(tableRows[index + 1][column]);
               }
            } else {
               out.writeShort(0);
            }
         }

         byte[] data = buffer.toByteArray();
         recordStore.setRecord(4, data, 0, data.length);
         out.close();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   /**
    * Record 5 order is menu, lyric, playlist font, which differs from the field declaration order
    * but matches load.
    */
   private static void saveFonts() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeInt(menuFont);
         out.writeInt(lyricFont);
         out.writeInt(playlistFont);
         byte[] data = buffer.toByteArray();
         recordStore.setRecord(5, data, 0, data.length);
         buffer.close();
         out.close();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   /**
    * Reads record 6 into the existing keyCodes array in place; a short record updates only the
    * leading entries.
    */
   private static void loadKeyCodes() {
      try {
         DataInputStream in = new DataInputStream(
                                   new ByteArrayInputStream(recordStore.getRecord(6)));

         try {
            for (int index = 0; index < keyCodes.length; ++index) {
               keyCodes[index] = in.readInt();
            }
         } catch (Exception ex) {
            ;
         }

         in.close();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   /**
    * Writes every key code as a 4-byte int, so the 18 default codes give a 72-byte record.
    */
   private static void saveKeyCodes() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);

         for (int index = 0; index < keyCodes.length; ++index) {
            out.writeInt(keyCodes[index]);
         }

         byte[] data = buffer.toByteArray();
         recordStore.setRecord(6, data, 0, data.length);
         buffer.close();
         out.close();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   /**
    * Writes record 7 on its own, outside save; the store must already be open through openStore,
    * and load reads it back with readUTF.
    */
   public static void saveSkinPath() {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         // writeUTF fails on a null skinPath, and it is null until something assigns it.
         dos.writeUTF(skinPath);
         byte[] data = baos.toByteArray();
         recordStore.setRecord(7, data, 0, data.length);
         baos.close();
         dos.close();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   /**
    * Record 8 counterpart of saveSkinPath, with the same need for an open store.
    */
   public static void saveLanguagePath() {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         // Same as saveSkinPath: languagePath must be non-null before this is called.
         dos.writeUTF(languagePath);
         byte[] data = baos.toByteArray();
         recordStore.setRecord(8, data, 0, data.length);
         baos.close();
         dos.close();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   /**
    * Record 10 layout: playlist name, selected index, then one UTF string per recentTracks slot.
    */
   private static void loadPlaylist() {
      try {
         DataInputStream in = new DataInputStream(
                                   new ByteArrayInputStream(recordStore.getRecord(10)));

         try {
            playlistName = in.readUTF();
            selectedIndex = in.readInt();

            // Exactly recentTracks.length strings are expected; a shorter record leaves the
            // remaining slots at their previous values.
            for (int index = 0; index < recentTracks.length; ++index) {
               recentTracks[index] = in.readUTF();
            }
         } catch (Exception ex) {
            ;
         }

         in.close();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   /**
    * Replaces null values in memory before writing, since writeUTF rejects null: a null
    * playlistName becomes "" and a null recent track becomes a single space, so callers see those
    * values afterwards. The store must already be open.
    */
   public static void savePlaylist() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);

         if (playlistName == null) {
            playlistName = "";
         }

         out.writeUTF(playlistName);
         out.writeInt(selectedIndex);

         for (int index = 0; index < recentTracks.length; ++index) {
            if (recentTracks[index] == null) {
               recentTracks[index] = " ";
            }

            out.writeUTF(recentTracks[index]);
         }

         byte[] data = buffer.toByteArray();
         recordStore.setRecord(10, data, 0, data.length);
         buffer.close();
         out.close();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The RuntimeException return type only lets callers put throw in front of the call; the
      // method never returns normally.
      throw (T) thrown;
   }

   static {
      // Defaults that apply until load reads stored values. createDefaults does not reset them, so
      // a rebuilt store is filled from whatever values are in memory.
      timeoutMillis = 30000;
      playMode = 0;
      volume = 50;
      volumeStep = 10;
      seekStep = 5;
      sleepAction = 1;
      // 1200000 ms is 20 minutes.
      sleepTimerMillis = 1200000;
      rotation = 0;
      screenIndex = 0;
      lightLevel = 50;
      autoPlay = false;
      confirmExit = true;
      showRemainingTime = false;
      transitionEffects = true;
      powerSaving = false;
      // Replaced by createDefaults with a path built from the last file system root.
      rootPath = "file:///e:/ttpod/";
      lyricFont = 0;
      menuFont = 0;
      playlistFont = 0;
      alarmOn = false;
      alarmTime = 0;
      snoozeMinutes = 0;
      alarmVolume = 80;
      onlineSearch = false;
      autoSaveLyrics = true;
      autoPickLyric = false;
      lyricFade = false;
      smoothScroll = false;
      karaokeReveal = false;
      // Stored in record 2 as a plain int, so it keeps the Graphics anchor constant's value.
      lyricAlign = Graphics.HCENTER;
      connectionMode = 0;
      lyricFolder = null;
      equalizerPreset = 0;
      // Six rows for five names: row 0 holds the band levels in use and rows 1 to 5 belong to
      // tableNames[0] to tableNames[4].
      tableRows = new int[6][];
      tableNames = new String[5];
      // Eighteen codes; the character literals are stored as their char values, so '5' is 53 and
      // '0' is 48.
      keyCodes = new int[]{'5', '2', '6', '4', '1', '3', 65587, 65578, 65571, '0', '7', '8', '9', 65593, 65591, 65585, 65592, 65584};
      filePatterns = null;
      skinPath = null;
      languagePath = null;
      playlistName = null;
      selectedIndex = 0;
      // Twenty slots, so record 10 holds twenty recent-track strings after the name and index.
      recentTracks = new String[20];
      recordStore = null;
   }
}
