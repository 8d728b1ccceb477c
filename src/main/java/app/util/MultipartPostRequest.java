/*
 * Streams a multipart/form-data POST over HttpURLConnection. The constructor opens the connection
 * with timeouts from resources. writeFormField and writeFileField append parts in the order they
 * are called. readResponse writes the closing delimiter and returns the body for HTTP 200, or
 * throws STTException carrying the status. Calls must run in that order, with readResponse last,
 * because it closes the writer and disconnects.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;

import app.log.Logger;
import app.log.LoggerFactory;
import app.network.SpeechResultCode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.norvemex.mb.amcn.R;
import jp.norvemex.mb.amcn.stt.STTException;

public class MultipartPostRequest {
	
	/**
	 * Sent in the Content-Type header and in every part delimiter; per the multipart format it
	 * must not appear inside any part's content.
	 */
	private String boundary = "<******>";
	/**
	 * Multipart headers and delimiters require CRLF line endings.
	 */
	private String crlf = "\r\n";
    private Logger log = LoggerFactory.getLogger(MultipartPostRequest.class, "PostMultipart");

    private HttpURLConnection connection;
    private OutputStream outputStream;
    private PrintWriter writer;

    public MultipartPostRequest(
    		final Context context,
    		final String requestURL,
    		final String charset
    	) throws IOException {
    	
        Resources r = context.getResources();
    	
        URL url = new URL(requestURL);
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        // Timeouts are read from integer resources and taken as milliseconds.
        connection.setConnectTimeout(r.getInteger(R.integer.connect_time));
        connection.setReadTimeout(r.getInteger(R.integer.read_time));
        // Redirects are not followed, so a 3xx reply reaches readResponse as a non-200 status and
        // throws.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty(
                "Content-Type", "multipart/form-data; boundary=" + boundary);

        // Getting the output stream connects, so connection failures surface as IOException from
        // the constructor.
        outputStream = connection.getOutputStream();
        // PrintWriter auto-flush applies only to println and format, not append, which is why
        // every write method flushes explicitly.
        writer = new PrintWriter(
                new OutputStreamWriter(outputStream, charset), true);
    }

    /**
     * テキストデータを送信する
     */
    public void writeFormField(
    		final String name,
    		final String value
    	) {
        writer.append("--" + boundary).append(crlf);
        // name and value are inserted as given, without escaping.
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(crlf);
        writer.append(crlf);
        writer.append(value).append(crlf);
        writer.flush();
    }

    /**
     * ファイルデータを送信する
     */
    public void writeFileField(
    		final String name,
    		final String fileName,
    		final ByteArrayOutputStream fileOutputStream
    	) throws IOException {
    	
        writer.append("--" + boundary).append(crlf);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"")
        		.append(crlf);
        writer.append("Content-Type: application/octet-stream")
        		.append(crlf);
        writer.append(crlf);
        // The header text must be flushed before the raw bytes go straight to outputStream;
        // otherwise buffered headers would land after the file data.
        writer.flush();

        outputStream.write(fileOutputStream.toByteArray());
        outputStream.flush();
        fileOutputStream.close();

        // Ends the file part so the next delimiter starts on its own line.
        writer.append(crlf);
        writer.flush();
    }

    /**
     * 送信を終了し、返信データを読み込む.
     */
    public String readResponse() throws IOException, STTException {
        String result = null;
        try {
            writer.append(crlf).flush();
            // A boundary followed by two hyphens marks the end of the body.
            writer.append("--" + boundary + "--").append(crlf);
            log.debug("writer append end");
            writer.flush();
            // Closing the writer also closes the connection's output stream, which completes the
            // request body.
            writer.close();
            log.debug("writer close");

            int statuCode = connection.getResponseCode();
            if(statuCode == 200){
                //成功の場合は正常にHTTPステータスを取得できているのでこちら
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                StringBuilder builder = new StringBuilder();
                // readLine drops line breaks, so a multi-line body comes back joined without
                // separators; decoding uses the platform default charset.
                for (String line = null; (line = reader.readLine()) != null;) {
                     builder.append(line);
                }
                reader.close();
                result = builder.toString();
                return result;
            }else{
                //失敗の場合はこちら
                throw new STTException(SpeechResultCode.RESULT_SPEECH_TO_TEXT_HTTP_STATUS_ERROR,
                        String.valueOf(statuCode));
            }
        } finally {
        // Disconnects on both the success and the exception path.
        connection.disconnect();
        }
    }
}
