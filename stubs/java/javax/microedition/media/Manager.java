/*
 * Stand-in for the phone's media engine (MMAPI's Manager), which MicroEmulator cannot supply here:
 * its own Manager plays no file:/// locator and these machines have no sound device. It makes
 * players that read the media (file:/// locators through JSR-75, or a stream), take the duration
 * from it and keep state and media time on a clock. It makes no sound. It must stand ahead of the
 * emulator's jar on the JVM class path.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class Manager {

    private static final String[] CONTENT_TYPES = {"audio/mp3", "audio/x-wav"};

    private Manager() {
    }

    /**
     * The media types the players read; the MP3 one is named as phones name it ("audio/mp3").
     */
    public static String[] getSupportedContentTypes(String protocol) {
        // The protocol is ignored. MMAPI returns the types for that protocol.
        return (String[]) CONTENT_TYPES.clone();
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        // Only file: locators are accepted, and a null locator gives MediaException. MMAPI gives
        // IllegalArgumentException for null.
        if (locator == null || !locator.startsWith("file:")) {
            throw new MediaException("unsupported locator: " + locator);
        }
        FileConnection file = (FileConnection) Connector.open(locator, Connector.READ);
        try {
            InputStream in = file.openInputStream();
            try {
                return new ClockPlayer(readAll(in), typeOf(locator.toLowerCase()));
            } finally {
                in.close();
            }
        } finally {
            file.close();
        }
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("no stream");
        }
        return new ClockPlayer(readAll(stream), type);
    }

    private static String typeOf(String locator) {
        if (locator.endsWith(".wav")) {
            return "audio/x-wav";
        }
        if (locator.endsWith(".mid") || locator.endsWith(".midi")) {
            return "audio/midi";
        }
        return "audio/mpeg";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
