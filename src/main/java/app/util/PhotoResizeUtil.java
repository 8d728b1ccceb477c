/*
 * Scales a Bitmap to a requested width and height with a filtered Matrix transform, building a new
 * bitmap from the whole source.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import app.log.Logger;
import app.log.LoggerFactory;

/**
 * 画像自動縮小/拡大ユーティリティクラスです。
 */
public abstract class PhotoResizeUtil {

    /** ログ出力用. */
    public static Logger log = LoggerFactory.getLogger(PhotoResizeUtil.class, "PhotoResize");

    /**
     * Bitmap画像のリサイズを実施します。
     *
     * @param bitmap 画像
     * @param scaleWidth 縮小/拡大させるための幅
     * @param scaleHeight 縮小/拡大させるための高さ
     * @return Bitmap 画像データ
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, float scaleWidth, float scaleHeight) {
        try {
            log.debug("START");
            //画像サイズ取得
            log.debug("witdh = " + bitmap.getWidth());
            log.debug("witdh = " + bitmap.getHeight());
            //実寸を元に比率算出
            Matrix photoResizedMatrix = new Matrix();
            // The factors are target size over actual size, so scaleWidth and scaleHeight are
            // pixel sizes; for example a 400×300 bitmap with 200 and 150 gets factors of 0.5 and
            // 0.5 and comes out 200×150.
            photoResizedMatrix.postScale(scaleWidth / bitmap.getWidth(), scaleHeight / bitmap.getHeight());
            // A filter value of true smooths the scaled pixels; the source bitmap is not recycled
            // here.
            Bitmap caputureImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), photoResizedMatrix, true);
            return caputureImage;
        } finally {
            log.debug("END");
        }
    }

}
