package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the speech-to-text web service, on this machine (PORT, path amivoice_path). It
 * takes the multipart upload the app sends (API key, duration type and the WAV file) and answers
 * in the JSON the app reads: code, results[0].confidence and message. No recogniser is served
 * here, so the text is what the audio carries: the bytes in the high half of the 16-bit samples,
 * up to where they start to repeat; the confidence is the share of them that are printable. Started with a fail code, it answers that code instead.
 */
public class SpeechStub {

    /**
     * An unprivileged port, so no root is needed. The app names the service by host alone
     * (amivoice_authority), and the host's network carries its HTTP port here.
     */
    public static final int PORT = 18081;

    public static HttpServer start(int port, String failCode) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/recognize", exchange -> answer(exchange, failCode));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String failCode) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] wav = filePart(body, type.substring(type.indexOf("boundary=") + 9));
        String json;
        if (wav == null) {
            WebStub.send(exchange, 400, "text/plain", "no file");
            return;
        }
        if (failCode != null) {
            json = "{\"code\":\"" + failCode + "\",\"results\":[],\"message\":\"\"}";
        } else {
            byte[] speech = speech(wav);
            int printable = 0;
            for (byte b : speech) {
                printable += (b >= 0x20 && b < 0x7f) ? 1 : 0;
            }
            double confidence = speech.length == 0 ? 0 : (double) printable / speech.length;
            String text = new String(period(speech), StandardCharsets.US_ASCII).trim();
            json = "{\"code\":\"\",\"results\":[{\"confidence\":" + confidence + "}],\"message\":\""
                    + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        }
        WebStub.send(exchange, 200, "application/json; charset=UTF-8", json);
    }

    /** The content of the form part that carries a file name. */
    private static byte[] filePart(byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII);
        int start = indexOf(body, "filename=".getBytes(StandardCharsets.US_ASCII), 0);
        if (start < 0) {
            return null;
        }
        start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), start) + 4;
        int end = indexOf(body, delimiter, start);
        return Arrays.copyOfRange(body, start, end < 0 ? body.length : end);
    }

    /** The high bytes of the samples of the WAV's data chunk. */
    private static byte[] speech(byte[] wav) {
        int data = indexOf(wav, "data".getBytes(StandardCharsets.US_ASCII), 12);
        if (data < 0) {
            return new byte[0];
        }
        ByteBuffer buffer = ByteBuffer.wrap(wav, data + 4, wav.length - data - 4).order(ByteOrder.LITTLE_ENDIAN);
        int size = Math.min(buffer.getInt(), buffer.remaining());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < size; i += 2) {
            out.write(buffer.get(buffer.position() + i + 1));
        }
        return out.toByteArray();
    }

    /** The shortest prefix that the whole sequence repeats. */
    private static byte[] period(byte[] bytes) {
        for (int p = 1; p < bytes.length; p++) {
            boolean repeats = true;
            for (int i = p; i < bytes.length && repeats; i++) {
                repeats = bytes[i] == bytes[i - p];
            }
            if (repeats) {
                return Arrays.copyOf(bytes, p);
            }
        }
        return bytes;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Argument: a fail code to answer with, or none. */
    public static void main(String[] args) throws IOException {
        start(PORT, args.length > 0 ? args[0] : null);
        System.out.println("speech stub on http://localhost:" + PORT + "/recognize");
    }
}
