package host;

import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * AMR-NB files as a voice-mail server stores them: the "#!AMR\n" header, then 20 ms frames of
 * 12.2 kbit/s (one header byte and 31 bytes of speech data each).
 */
public final class Amr {

    public static final byte[] MAGIC = "#!AMR\n".getBytes();
    public static final int FRAME_BYTES = 32;
    public static final int FRAME_MILLIS = 20;

    private Amr() {
    }

    /** A message of the given length whose frames carry the given bytes over and over. */
    public static byte[] message(int millis, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(MAGIC, 0, MAGIC.length);
        int index = 0;
        for (int frame = 0; frame < millis / FRAME_MILLIS; frame++) {
            out.write(0x3C);
            for (int i = 1; i < FRAME_BYTES; i++) {
                out.write(content.length == 0 ? 0 : content[index++ % content.length]);
            }
        }
        return out.toByteArray();
    }

    /** The frames of a file, without its header. */
    public static byte[] frames(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            return Arrays.copyOfRange(bytes, Math.min(MAGIC.length, bytes.length), bytes.length);
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * The device's AMR decoder, played by the host: a frame in, one 16-bit sample per speech byte
     * out, the byte in the sample's high half.
     */
    public static final ShadowMediaCodec.CodecConfig DECODER = new ShadowMediaCodec.CodecConfig(
            FRAME_BYTES, (FRAME_BYTES - 1) * 2, (in, out) -> {
                if (in.hasRemaining()) {
                    in.get();
                }
                while (in.hasRemaining()) {
                    out.put((byte) 0);
                    out.put(in.get());
                }
            });

    public static int durationMillis(File file) {
        return (int) ((file.length() - MAGIC.length) / FRAME_BYTES * FRAME_MILLIS);
    }
}
