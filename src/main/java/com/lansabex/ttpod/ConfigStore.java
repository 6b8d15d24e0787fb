package com.lansabex.ttpod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public final class ConfigStore {

   public static int timeoutMillis;
   public static int playMode;
   public static int cacheSize;
   public static int retryCount;
   public static int maxThreads;
   public static int threadCount;
   public static int refreshIntervalMillis;
   public static int scanOffset;
   public static int scanIndex;
   public static int pageSize;
   public static boolean autoPlay;
   public static boolean repeatEnabled;
   public static boolean showLyrics;
   public static boolean shuffle;
   public static boolean hideStatus;
   public static String rootPath;
   public static int playlistIndex;
   public static int lastAlbumId;
   public static int scrollPosition;
   public static boolean lyricsLoaded;
   public static int historyCount;
   public static int historyMax;
   public static int brightness;
   public static boolean showSearch;
   public static boolean showMenu;
   public static boolean vibrate;
   public static boolean fullScreen;
   public static boolean keyLock;
   public static boolean backlight;
   public static int fontSize;
   public static int skinIndex;
   public static String skinName;
   public static int tableVersion;
   public static int[][] tableRows;
   public static String[] tableNames;
   public static int[] keyCodes;
   public static String contentTypes;
   public static String lastDirectory;   // 上次打开的文件夹
   public static String lastFile;        // 上次播放的文件名
   public static String playlistName;
   public static int selectedIndex;
   public static String[] playlistNames;
   private static RecordStore recordStore;


   /**
    * Records are read in the fixed order 1, 2, 4, 3, 5, 6, 7, 8, 9, 10, and each reader must
    * consume fields in exactly the order its matching save method writes them.
    */
   public final void load() {
      try {
         openStore();

         // general settings (record 1)
         DataInputStream generalIn = new DataInputStream(
                                   new ByteArrayInputStream(ConfigStore.recordStore.getRecord(1)));

         try {
            playMode = generalIn.readInt();
            cacheSize = generalIn.readInt();
            // The stored value is read past to keep the stream aligned, but retryCount keeps its
            // in-memory value; saveGeneral still writes retryCount, so the record layout stays
            // fixed at nine ints, five booleans and one UTF string.
            generalIn.readInt();  // stored retry count is skipped
            maxThreads = generalIn.readInt();
            threadCount = generalIn.readInt();
            refreshIntervalMillis = generalIn.readInt();
            scanOffset = generalIn.readInt();
            scanIndex = generalIn.readInt();
            pageSize = generalIn.readInt();
            showLyrics = generalIn.readBoolean();
            autoPlay = generalIn.readBoolean();
            repeatEnabled = generalIn.readBoolean();
            shuffle = generalIn.readBoolean();
            hideStatus = generalIn.readBoolean();
            rootPath = generalIn.readUTF();
         } catch (Exception ex) {
            ;
         }

         generalIn.close();

         // flags (record 2)
         DataInputStream flagsIn = new DataInputStream(
                                   new ByteArrayInputStream(ConfigStore.recordStore.getRecord(2)));

         try {
            showSearch = flagsIn.readBoolean();
            showMenu = flagsIn.readBoolean();
            vibrate = flagsIn.readBoolean();
            fullScreen = flagsIn.readBoolean();
            keyLock = flagsIn.readBoolean();
            backlight = flagsIn.readBoolean();
            fontSize = flagsIn.readInt();
            skinIndex = flagsIn.readInt();
            skinName = flagsIn.readUTF();
         } catch (Exception ex) {
            ;
         }

         flagsIn.close();

         // tables (record 4)
         if (PlayerController.enabled) {
            loadTables();
         }

         // view (record 3)
         DataInputStream viewIn = new DataInputStream(
                                   new ByteArrayInputStream(ConfigStore.recordStore.getRecord(3)));

         try {
            lyricsLoaded = viewIn.readBoolean();
            historyCount = viewIn.readInt();
            historyMax = viewIn.readInt();
            brightness = viewIn.readInt();
         } catch (Exception ex) {
            ;
         }

         viewIn.close();

         // counters (record 5)
         DataInputStream countersIn = new DataInputStream(
                                   new ByteArrayInputStream(ConfigStore.recordStore.getRecord(5)));

         try {
            lastAlbumId = countersIn.readInt();
            playlistIndex = countersIn.readInt();
            scrollPosition = countersIn.readInt();
         } catch (Exception ex) {
            ;
         }

         countersIn.close();

         // key codes (record 6)
         loadKeyCodes();

         // last directory (record 7)
         DataInputStream directoryIn = new DataInputStream(
                                   new ByteArrayInputStream(ConfigStore.recordStore.getRecord(7)));
         try {
            lastDirectory = directoryIn.readUTF();
         } catch (Exception ex) {
            ;
         }
         directoryIn.close();

         // last file (record 8)
         DataInputStream fileIn = new DataInputStream(
                                   new ByteArrayInputStream(ConfigStore.recordStore.getRecord(8)));
         try {
            lastFile = fileIn.readUTF();
         } catch (Exception ex) {
            ;
         }
         fileIn.close();

         // content types (record 9)
         byte[] dat = ConfigStore.recordStore.getRecord(9);

         try {
            // Record 9 is raw bytes in the platform default encoding, not a writeUTF string, which
            // matches the getBytes call in createDefaults.
            contentTypes = new String(dat);
         } catch (Exception ex) {
            ;
         }

         // A fresh store holds a single zero byte here, so contentTypes can come back as a
         // one-character string rather than null; only a true null is replaced.
         if (contentTypes == null) {
            contentTypes = "";
         }

         // playlist (record 10)
         loadPlaylist();
      } catch (Exception ex) {
         // Any failure outside the per-record reads, such as a missing store or a missing record
         // id, wipes the store and rebuilds all ten records from the current static values.
         createDefaults();
      } finally {
         closeStore();
      }
   }

   public final void save() {
      try {
         openStore();
         saveGeneral();
         saveFlags();
         
         if (PlayerController.enabled) {
            saveTables();
         }

         saveView();
         saveCounters();
         saveKeyCodes();
         savePlaylist();
      } catch (Exception ex) {
         // If saving fails, the store is recreated and every record is written once more; an
         // exception in this second pass escapes to the caller.
         createDefaults();
         saveGeneral();
         saveFlags();
         
         if (PlayerController.enabled) {
            saveTables();
         }

         saveView();
         saveCounters();
         saveKeyCodes();
         savePlaylist();
      } finally {
         closeStore();
      }
   }

   /**
    * Opens the existing store only, without creating it, so a first run fails here and load falls
    * back to createDefaults.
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
    * The handle is cleared so that the next openStore reopens the store instead of reusing a
    * closed one.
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
    * Deletes and recreates the store with ten one-byte placeholder records so that ids 1 to 10
    * exist for setRecord; only records 9 and 1 receive real data here.
    */
   private void createDefaults() {
      try {
         closeStore();

         try {
            // Deleting fails when no store exists yet, which is expected on a first run.
            RecordStore.deleteRecordStore("TTPOD");
         } catch (Exception ex) {
            ;
         }

         recordStore = RecordStore.openRecordStore("TTPOD", true);

         // The record store assigns ids from 1 upward, so the ten adds produce ids 1 to 10.
         for (int index = 0; index < 10; ++index) {
            recordStore.addRecord(new byte[1], 0, 1);
         }

         // map supported media content types to file patterns
         String[] types = Manager.getSupportedContentTypes((String)null);
         Hashtable patterns = new Hashtable();
         if (types != null) {
            for (int index = 0; index < types.length; ++index) {
               if (types[index].startsWith("audio")) {
                  // MP3 types are checked first so that an audio type ending in mp3, mpg3 or mpeg3
                  // never falls through to the later suffix tests.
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
                        // Keys are file patterns, so several content types mapping to the same
                        // pattern keep only the last one seen.
                        patterns.put("*.mid|*.midi", types[index]);
                     }
                  } else {
                     patterns.put("*.mp3", types[index]);
                  }
               } else if (types[index].startsWith("video")) {
                  if (!types[index].endsWith("3gp") && !types[index].endsWith("3gpp")) {
                     if (types[index].endsWith("mpeg")) {
                        patterns.put("*.mp4", types[index]);
                     }
                  } else {
                     patterns.put("*.3gp", types[index]);
                  }
               } else if (types[index].endsWith("realmedia")) {
                  patterns.put("*.ra|*.rm|*.rv", types[index]);
               }
            }
         }

         StringBuffer list = new StringBuffer();

         // Hashtable order is unspecified, so the pattern list order is not stable; every entry is
         // followed by '|', including the last, for example "*.wav|*.mp3|".
         for (Enumeration keys = patterns.keys(); keys.hasMoreElements(); ) {
            list.append((String) keys.nextElement());
            list.append('|');
         }

         contentTypes = list.toString();
         System.out.println(new StringBuffer().append("create:").append(contentTypes).toString());
         // toString never returns null, so this branch always runs, even for an empty list.
         if (contentTypes != null) {
            byte[] data = contentTypes.getBytes();
            recordStore.setRecord(9, data, 0, data.length);
         }

         // the last listed file system root is used
         Enumeration roots = FileSystemRegistry.listRoots();
         while (roots.hasMoreElements()) {
            rootPath = (String)roots.nextElement();
         }

         rootPath = new StringBuffer().append("file:///").append(rootPath).append("ttpod/").toString();
         saveGeneral();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   private static void saveGeneral() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeInt(playMode);
         out.writeInt(cacheSize);
         out.writeInt(retryCount);
         out.writeInt(maxThreads);
         out.writeInt(threadCount);
         out.writeInt(refreshIntervalMillis);
         out.writeInt(scanOffset);
         out.writeInt(scanIndex);
         out.writeInt(pageSize);
         out.writeBoolean(showLyrics);
         out.writeBoolean(autoPlay);
         out.writeBoolean(repeatEnabled);
         out.writeBoolean(shuffle);
         out.writeBoolean(hideStatus);
         // writeUTF rejects a null rootPath, so rootPath must be set before any save.
         out.writeUTF(rootPath);
         byte[] data = buffer.toByteArray();
         recordStore.setRecord(1, data, 0, data.length);
         out.close();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   private static void saveFlags() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeBoolean(showSearch);
         out.writeBoolean(showMenu);
         out.writeBoolean(vibrate);
         out.writeBoolean(fullScreen);
         out.writeBoolean(keyLock);
         out.writeBoolean(backlight);
         out.writeInt(fontSize);
         out.writeInt(skinIndex);

         // A null skin name is written as a zero-length UTF string, so it reads back as "" rather
         // than null.
         if (skinName == null) {
            out.writeShort(0);
         } else {
            out.writeUTF(skinName);
         }

         byte[] data = buffer.toByteArray();
         recordStore.setRecord(2, data, 0, data.length);
         buffer.close();
         out.close();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   private static void saveView() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeBoolean(lyricsLoaded);
         out.writeInt(historyCount);
         out.writeInt(historyMax);
         out.writeInt(brightness);
         byte[] data = buffer.toByteArray();
         recordStore.setRecord(3, data, 0, data.length);
         out.close();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   private static void loadTables() {
      try {
         DataInputStream in = new DataInputStream(
                                   new ByteArrayInputStream(recordStore.getRecord(4)));

         try {
            tableVersion = in.readInt();
            int columnCount = in.readInt();
            int nameCount = in.readInt();
            // A blank name is stored as writeShort(0), which reads back as an empty string; it is
            // turned into null here so that no row is read after it, matching saveTables, which
            // writes no row ints for a null name.
            tableNames = new String[nameCount];
            // Row 0 holds the header values; row i+1 belongs to tableNames[i], so tableRows always
            // has one more entry than tableNames.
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
    * Requires tableRows[0] to be non-null and tableRows[i+1] to be non-null for every non-null
    * tableNames[i]; the column count comes from row 0, so every row is expected to have the same
    * length.
    */
   public static void saveTables() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeInt(tableVersion);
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
               // A zero short is the length prefix of an empty UTF string, which loadTables treats
               // as an absent row.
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

   private static void saveCounters() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeInt(lastAlbumId);
         out.writeInt(playlistIndex);
         out.writeInt(scrollPosition);
         byte[] data = buffer.toByteArray();
         recordStore.setRecord(5, data, 0, data.length);
         buffer.close();
         out.close();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   private static void loadKeyCodes() {
      try {
         DataInputStream in = new DataInputStream(
                                   new ByteArrayInputStream(recordStore.getRecord(6)));

         try {
            // The array keeps its built-in length, so a record holding fewer ints leaves the
            // remaining key codes at their defaults.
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

   public static void saveLastDirectory() {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         // writeUTF fails on a null lastDirectory, and it is null until something assigns it.
         dos.writeUTF(lastDirectory);
         byte[] data = baos.toByteArray();
         recordStore.setRecord(7, data, 0, data.length);
         baos.close();
         dos.close();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   public static void saveLastFile() {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         // Same as saveLastDirectory: lastFile must be non-null before this is called.
         dos.writeUTF(lastFile);
         byte[] data = baos.toByteArray();
         recordStore.setRecord(8, data, 0, data.length);
         baos.close();
         dos.close();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   private static void loadPlaylist() {
      try {
         DataInputStream in = new DataInputStream(
                                   new ByteArrayInputStream(recordStore.getRecord(10)));

         try {
            playlistName = in.readUTF();
            selectedIndex = in.readInt();

            // Exactly playlistNames.length strings are expected; a shorter record leaves the
            // remaining slots at their previous values.
            for (int index = 0; index < playlistNames.length; ++index) {
               playlistNames[index] = in.readUTF();
            }
         } catch (Exception ex) {
            ;
         }

         in.close();
      } catch (Throwable ex) {
         throw ConfigStore.<RuntimeException>sneakyThrow(ex);
      }
   }

   public static void savePlaylist() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);

         // Nulls are replaced in the fields themselves, so after saving, empty playlist slots hold
         // " " instead of null.
         if (playlistName == null) {
            playlistName = "";
         }

         out.writeUTF(playlistName);
         out.writeInt(selectedIndex);

         for (int index = 0; index < playlistNames.length; ++index) {
            if (playlistNames[index] == null) {
               playlistNames[index] = " ";
            }

            out.writeUTF(playlistNames[index]);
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
      throw (T) thrown;
   }

   static {
      timeoutMillis = 30000;
      playMode = 0;
      cacheSize = 50;
      retryCount = 10;
      maxThreads = 5;
      threadCount = 1;
      refreshIntervalMillis = 1200000;
      scanOffset = 0;
      scanIndex = 0;
      pageSize = 50;
      autoPlay = false;
      repeatEnabled = true;
      showLyrics = false;
      shuffle = true;
      hideStatus = false;
      rootPath = "file:///e:/ttpod/";
      playlistIndex = 0;
      lastAlbumId = 0;
      scrollPosition = 0;
      lyricsLoaded = false;
      historyCount = 0;
      historyMax = 0;
      brightness = 80;
      showSearch = false;
      showMenu = true;
      vibrate = false;
      fullScreen = false;
      keyLock = false;
      backlight = false;
      fontSize = 1;
      skinIndex = 0;
      skinName = null;
      tableVersion = 0;
      // Six rows for five names: row 0 is the header row and rows 1 to 5 belong to tableNames[0]
      // to tableNames[4].
      tableRows = new int[6][];
      tableNames = new String[5];
      // The order of this array fixes the record 6 layout, one int per entry; changing its length
      // shifts or truncates stored key codes.
      keyCodes = new int[]{'5', '2', '6', '4', '1', '3', 65587, 65578, 65571, '0', '7', '8', '9', 65593, 65591, 65585, 65592, 65584};
      contentTypes = null;
      lastDirectory = null;
      lastFile = null;
      playlistName = null;
      selectedIndex = 0;
      playlistNames = new String[20];
      recordStore = null;
   }
}
