/*
 * Provides static file helpers: stream copying with a forced sync, deleting downloaded message
 * files, existence and name helpers, directory creation, and moves. convertToWav decodes an audio
 * file with MediaExtractor and MediaCodec into PCM and prefixes it with a 44-byte little-endian
 * WAV header. readChunk and writeChunk wrap read and write IOExceptions in separate exception
 * types for copyStream. reverseBytes turns big-endian ByteBuffer output into the little-endian
 * order the header needs.
 */
package app.util;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import app.log.Logger;
import app.log.LoggerFactory;
import app.network.SpeechResultCode;
import app.telephony.ui.NetworkSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import jp.norvemex.mb.amcn.stt.STTException;

/**
 * ファイルユーティリティクラスです。
 */
public abstract class FileUtil {

    private static Logger log = LoggerFactory.getLogger(FileUtil.class, "FileUtil");

    /**
     * 入力ストリームの内容をファイル出力ストリームへコピーします。
     * 終了時に両方のストリームを閉じます。
     *
     * @param in 入力ストリーム
     * @param out 出力先のファイル出力ストリーム
     * @exception IOException 入出力エラー
     */
    public static void copyStream(InputStream in, FileOutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1. A read failure surfaces as
        // PrimaryIOException and a write failure as SecondaryIOException.
        try {
            byte[] buffer = new byte[1024];
            int len;

            while ((len = readChunk(in, buffer)) > -1) {
                writeChunk(out, buffer, len);
            }
            out.flush();
            // sync asks the OS to push the written bytes to the storage device before the stream
            // is closed, so the data is on disk when the method returns.
            out.getFD().sync();
        } finally {
            if (in != null) {
                try {
                    // Both streams are closed even after a failure, and errors while closing are
                    // dropped so they cannot replace the first exception.
                    in.close();
                } catch (Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * メッセージ受信用のファイルを削除します.
     * @param context コンテキスト
     * @param fileName ファイル名（Path）
     * @return 削除に成功したかどうか（true:すでにファイルがない場合も成功とみなす）
     */
    public static boolean deleteMessageFile(Context context, String fileName) {
        // A null or empty name counts as nothing to delete.
        if (TextUtils.isEmpty(fileName)) {
            log.debug("Message File not download data. Success same.");
            return true;
        }

        // The name is resolved through StorageDirUtil.getDownloadFile, the same lookup
        // DataMigrationUtil uses for migrated files.
        File file = StorageDirUtil.getDownloadFile(context, fileName);
        if (!file.exists()) {
            log.debug("Message File not exist data. Success same.");
            // A file that is already missing counts as success.
            return true;
        }

        if (file.delete()) {
            log.debug("Message File delete success.");
            return true;
        } else {
            log.debug("Message File delete failed.");
            log.debug("Message File :" + file.getPath());
            return false;
        }
    }

    /**
     * exists.
     * @param filename ファイル名
     * @return 成否
     */
    public static boolean exists(String filename) {
        File file = new File(filename);
        return file.exists();
    }

    /**
     * ファイル名を取得します。
     * ファイルパスからセパレータ（/）以降のファイル名を取得します。
     * @param filepath ファイルパス
     * @return ファイル名
     */
    public static String getFileName(String filepath) {
        // Returns the part from the last separator onward, separator included; for example
        // "/a/b/v.amr" gives "/v.amr". A path without a separator makes substring(-1) throw
        // StringIndexOutOfBoundsException, and null throws NullPointerException.
        return filepath.substring(filepath.lastIndexOf(File.separator));
    }

    /**
     * ディレクトリの存在を確認し存在しない場合は作成します。
     * @param dir ディレクトリパス
     * @return mkdirsの処理結果
     */
    public static boolean ensureDirectory(File dir) {
        // If a regular file already sits at dir, isDirectory fails, and mkdirs then returns false
        // because the path is taken.
        if (dir.exists() && dir.isDirectory()) {
            return true;
        } else {
            return dir.mkdirs();
        }
    }

    /**
     * ファイル移動 を実施します。
     * @param oldFile 古いファイル
     * @param newFile 新しいファイル
     * @param overwrite 上書き指定
     * @return 移動成否（true: 成功、false: 失敗）
     */
    public static boolean moveFile(File oldFile, File newFile, boolean overwrite) {

        log.info("moveFile start. oldFile = " + oldFile.getAbsolutePath() + ", newFile = " + newFile.getAbsolutePath());

        boolean isSuccess;

        // When NIO file support is reported, Files.move replaces an existing target; across file
        // systems it copies and then deletes. Any exception becomes false.
        if (NetworkSettings.getInstance().isNioFileSupported()) {
            Path oldPath = Paths.get(oldFile.toString());
            Path newPath = Paths.get(newFile.toString());
            try {
                // ファイルの移動
                Files.move(oldPath, newPath, StandardCopyOption.REPLACE_EXISTING);
                isSuccess = true;
            } catch (Exception e) {
                log.error(e.toString());
                isSuccess = false;
            }
        } else {
            // Otherwise File.renameTo is used, which returns false instead of throwing and
            // commonly fails between different file systems.
            isSuccess = oldFile.renameTo(newFile);
        }

        log.info("moveFile is Success ? " + isSuccess);

        return isSuccess;
    }

    /**
     * 読み込みの例外表現処理.
     *
     * @param in 入力
     * @param buffer 入力バッファ
     * @return 読み込んだバイト数（終端の場合 -1）
     * @exception PrimaryIOException 読み込みの例外表現
     */
    private static int readChunk(InputStream in, byte[] buffer) throws PrimaryIOException {
        try {
            // Reads up to the full buffer; -1 at the end of the stream ends copyStream's loop.
            return in.read(buffer, 0, buffer.length);
        } catch (IOException e) {
            throw new PrimaryIOException(e);
        }
    }

    /**
    * 配列の逆順
    * @param input 対象の配列
    * @return 逆順にした配列（入力と同じインスタンス）
    */
    private static byte[] reverseBytes(byte[] input) {
        byte temp;
        if (input != null) {
            int i = 0;
            int j = input.length - 1;
            // Swaps bytes in place from both ends toward the middle; for example 16000 in
            // ByteBuffer's big-endian order, 00 00 3E 80, becomes 80 3E 00 00. A null input is
            // returned as null.
            for (; j > i; j--, i++) {
                temp = input[j];
                input[j] = input[i];
                input[i] = temp;
            }
        }
        return input;
    }

    /**
     * 書き込みの例外表現処理.
     *
     * @param out 出力
     * @param buffer 出力バッファ
     * @param len バッファ長
     * @exception SecondaryIOException 書き込みの例外表現
     */
    private static void writeChunk(OutputStream out, byte[] buffer, int len) throws SecondaryIOException {
        try {
            // Writes only the len bytes just read, so a short last chunk carries no leftover bytes
            // from the previous read.
            out.write(buffer, 0, len);
        } catch (IOException e) {
            throw new SecondaryIOException(e);
        }
    }

    /**
     * AMRファイルをWavファイルに変換
     * @param file Amrファイル
     * @return 変換後の Wav形式のデータ
     * @throws STTException 変換エラー
     */
    @SuppressWarnings({"checkstyle:MethodLength", "checkstyle:CyclomaticComplexity", "checkstyle:NestedIfDepth"})
    public static ByteArrayOutputStream convertToWav(File file) throws STTException {
        log.debug("voiceFileConversion START");
        log.debug("file : " + file.getPath());
        // Dequeue calls wait at most 1 microsecond, so the loop polls instead of blocking.
        final int TIMEOUTUS = 1;
        boolean isMediaExtractorInEos = false;
        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(file.getPath());
        } catch (IOException e) {
            log.error(e.toString());
            return null;
        }

        // トラックは0固定としています。
        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(0);
        String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
        MediaCodec mediaDecoder;
        try {
            mediaDecoder = MediaCodec.createDecoderByType(mimeType);
        } catch (Exception e) {
            log.error(e.toString());
            mediaExtractor.release();
            return null;
        }
        // The decoder is configured without a surface or crypto, so decoded buffers come back as
        // raw bytes.
        mediaDecoder.configure(mediaFormat, null, null, 0);
        mediaDecoder.start();
        mediaExtractor.selectTrack(0);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ByteArrayOutputStream pcmOutput = new ByteArrayOutputStream();
        MediaCodec.BufferInfo bufferInfo;
        byte[] chunk;
        int pcmSize = 0;
        int index = 0;

        for (;;) {
            if (!isMediaExtractorInEos) {
                // Input is fed only until the extractor reaches its end; after that the loop only
                // drains output.
                index = mediaDecoder.dequeueInputBuffer(TIMEOUTUS);
                if (index >= 0) {
                    ByteBuffer inputBuffer = mediaDecoder.getInputBuffer(index);
                    if (inputBuffer == null) {
                        return null;
                    }
                    long sampleTime = 0;
                    int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);
                    if (sampleSize < 0) {
                        // 一番終端だった
                        isMediaExtractorInEos = true;
                        // The end of input is signalled by queuing an empty buffer with
                        // BUFFER_FLAG_END_OF_STREAM.
                        sampleSize = 0;
                    } else {
                        sampleTime = mediaExtractor.getSampleTime();
                    }
                    int inputFlags = (isMediaExtractorInEos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    mediaDecoder.queueInputBuffer(index, 0, sampleSize, sampleTime, inputFlags);

                    mediaExtractor.advance();
                }
            }

            // デコードされたデータの取得
            bufferInfo = new MediaCodec.BufferInfo();
            index = mediaDecoder.dequeueOutputBuffer(bufferInfo, TIMEOUTUS);
            if (index >= 0) {
                ByteBuffer outputBuffer = mediaDecoder.getOutputBuffer(index);
                if (outputBuffer == null) {
                    return null;
                }
                // Each decoded chunk is copied out and its size added to pcmSize before the buffer
                // goes back to the codec; zero-length buffers add nothing.
                chunk = new byte[bufferInfo.size];
                outputBuffer.get(chunk);
                outputBuffer.clear();
                pcmSize += bufferInfo.size;
                if (chunk.length > 0) {
                    try {
                        pcmOutput.write(chunk);
                    } catch (IOException e) {
                        log.error(e.toString());
                        return null;
                    }
                }
                mediaDecoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // The header is built once the decoder has passed on the end of input, from
                    // all the PCM drained.
                    try {
                        if (pcmSize <= 0) {
                            log.debug("wave size zero error.");
                            // Input that decoded to no PCM throws STTException with the zero-size
                            // code, after the finally below has released the extractor and codec.
                            throw new STTException(SpeechResultCode.RESULT_WAV_FILE_SIZE_ZERO_ERROR);
                        }
                        int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        output.write("RIFF".getBytes());
                        // The RIFF size is the 36 header bytes that follow this field plus the
                        // data; for example 32000 PCM bytes give 32036 here and 32044 bytes of
                        // output in total.
                        int result = 36 + pcmSize;
                        output.write(reverseBytes(ByteBuffer.allocate(4).putInt(result).array()));
                        output.write("WAVE".getBytes());
                        output.write("fmt ".getBytes());
                        // The fmt chunk size is 16, followed by format tag 1 for PCM and the
                        // channel count read from the track.
                        result = 16;
                        output.write(reverseBytes(ByteBuffer.allocate(4).putInt(result).array()));
                        short s = 1;
                        output.write(reverseBytes(ByteBuffer.allocate(2).putShort(s).array()));
                        s = (short)channelCount;
                        output.write(reverseBytes(ByteBuffer.allocate(2).putShort(s).array()));
                        // A sample rate of 8000, a byte rate of 16000 (8000 × 2), a block align of
                        // 2 and 16 bits per sample are written as fixed values.
                        result = 8000;
                        output.write(reverseBytes(ByteBuffer.allocate(4).putInt(result).array()));
                        result = 16000;
                        output.write(reverseBytes(ByteBuffer.allocate(4).putInt(result).array()));
                        s = 2;
                        output.write(reverseBytes(ByteBuffer.allocate(2).putShort(s).array()));
                        s = 16;
                        output.write(reverseBytes(ByteBuffer.allocate(2).putShort(s).array()));
                        output.write("data".getBytes());
                        // The data chunk size equals pcmSize and is followed by the PCM bytes in
                        // decode order.
                        output.write(reverseBytes(ByteBuffer.allocate(4).putInt(pcmSize).array()));
                        output.write(pcmOutput.toByteArray());
                    } catch (IOException e) {
                        log.exception(e.toString(), e);
                        return null;
                    } finally {
                        // Extractor and decoder are released here whether the PCM was empty,
                        // writing the header failed or it succeeded.
                        mediaExtractor.release();
                        mediaDecoder.stop();
                        mediaDecoder.release();
                    }
                    log.debug("voiceFileConversion END");
                    return output;
                }
            }
        }
    }
}
