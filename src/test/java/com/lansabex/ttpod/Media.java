package com.lansabex.ttpod;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test media made on this machine (silent MP3 frames with an ID3v2.3 tag, and a silent WAV), and
 * the rescan that puts it in the player's library.
 */
final class Media {

    /** MPEG1 layer III, 128 kbps, 44.1 kHz, joint stereo: 417 bytes and 1152 samples a frame. */
    private static final byte[] HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x40};

    private Media() {
    }

    /** An MP3 of about the given seconds; a null title leaves the tag out. */
    static void mp3(File file, int seconds, String title, String artist, String album, String genre) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (title != null) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            String[][] frames = {{"TIT2", title}, {"TPE1", artist}, {"TALB", album}, {"TCON", genre}};
            for (String[] frame : frames) {
                // Java's UTF-16 writes big-endian with a byte order mark. Encoding byte 1 in the
                // frame header means UTF-16 with a BOM in ID3v2.3.
                byte[] text = frame[1].getBytes(StandardCharsets.UTF_16);
                body.write(frame[0].getBytes(StandardCharsets.US_ASCII));
                // The frame size counts the encoding byte and sits in one byte only, so each text
                // must encode to under 255 bytes.
                body.write(new byte[] {0, 0, 0, (byte) (text.length + 1), 0, 0, 1});
                body.write(text);
            }
            int size = body.size();
            // The tag size is synchsafe, 7 bits per byte. Only the two low bytes are filled, so
            // the frames must total under 16384 bytes.
            out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (size >> 7), (byte) (size & 0x7F)});
            body.writeTo(out);
        }
        // After the header, every frame is zeros.
        byte[] frame = new byte[417];
        System.arraycopy(HEADER, 0, frame, 0, 4);
        // For example, 20 seconds gives 882000 / 1152 = 765 frames, about 19.98 s, which the
        // player shows as 00:19.
        for (int i = seconds * 44100 / 1152; i > 0; i--) {
            out.write(frame);
        }
        write(file, out.toByteArray());
    }

    /** A WAV of 8000 Hz mono 16-bit silence. */
    static void wav(File file, int seconds) throws IOException {
        // 8000 samples times 2 bytes gives 16000 bytes a second.
        int data = seconds * 16000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size is the file length minus 8, and the rest of the header is 36 bytes.
        out.write(le(36 + data));
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        // fmt chunk size 16, format 1 (PCM), 1 channel.
        out.write(new byte[] {16, 0, 0, 0, 1, 0, 1, 0});
        out.write(le(8000));
        out.write(le(16000));
        // Block align 2 bytes, 16 bits per sample.
        out.write(new byte[] {2, 0, 16, 0});
        out.write("data".getBytes(StandardCharsets.US_ASCII));
        out.write(le(data));
        out.write(new byte[data]);
        write(file, out.toByteArray());
    }

    /** Menu > View > Rescan library; waits for the scan to complete and closes its dialog. */
    static void rescan() throws InterruptedException {
        press(SOFT_LEFT);
        press('1');
        press('1');
        ChoiceDialog dialog = PlayerController.getDialogOf(PlayerController.getInstance());
        assertTrue(waitFor(() -> LanguageLoader.labels[110].equals(dialog.getTitle()), 10000));
        press(FIRE);
    }

    static void write(File file, byte[] content) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    /**
     * The four bytes are written low byte first, as WAV requires.
     */
    private static byte[] le(int value) {
        return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }
}
