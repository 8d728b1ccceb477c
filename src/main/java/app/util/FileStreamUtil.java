/*
 * Wraps an input stream in a BufferedReader with a given charset, so readAll can return its whole
 * text in one call. readAll closes the reader when it finishes, so each instance yields its text
 * only once.
 */
package app.util;

import app.log.Logger;
import app.log.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * ファイルの入力ストリームを読み込むためのユーティリティクラスです。
 */
public class FileStreamUtil {

    /**
     * ログ出力用.
     */
    public static Logger log = LoggerFactory.getLogger(FileStreamUtil.class, "FileStreamUtil");

    /**
     * バッファ読み込み.
     */
    private BufferedReader reader = null;
    
    /**
     * コンストラクタ.
     * @param stream ファイルの入力ストリーム
     * @param charset ファイルの文字セット
     * @exception UnsupportedEncodingException 指定された文字セットがサポートされていないときにスローされる.
     */
    public FileStreamUtil(InputStream stream, String charset) throws UnsupportedEncodingException {
        // An unsupported charset name throws here, before any reading starts.
        this.reader = new BufferedReader(new InputStreamReader(stream, charset));
    }
    
    /**
     * ストリームから全ての文字列を読み込みます.
     * @return 全ての文字列（読み込みに失敗した場合 null）
     */
    public String readAll(){
        String retStr = null;
        String str = null;
        try {
            StringBuilder sb = new StringBuilder();
            while ((str = this.reader.readLine()) != null) {
                // Every line, the last one included, ends with "\n", and readLine strips "\r\n" or
                // "\r"; for example "a\r\nb" becomes "a\nb\n", and an empty stream gives "".
                sb.append(str + "\n");
            }
            retStr = sb.toString();
        }
        catch (IOException e) {
            log.error(e.toString());
            // A second readAll call reads from a closed reader, which throws IOException and so
            // returns null.
            retStr = null;
        }
        finally{
            if (reader != null){
                try {
                    // Closing the reader also closes the wrapped stream.
                    reader.close();
                }
                catch (IOException e) {
                    log.error(e.toString());
                }
            }
        }
        
        return retStr;
    }
}
