/*
 * Compares the signing certificates of two fixed packages once in init and caches the result,
 * which isSignatureMatched returns. The cached value is false until init runs, and a later init
 * call recomputes it.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.util.Arrays;

public abstract class PackageSignatureUtil {

    /**
     * 署名が一致しているかを保持する
     */
    private static boolean signatureMatched;

    /**
     * コンテキスト
     */
    private static Context context;

    /**
     * 2つのパッケージが同一署名を持っているかを判定する
     * 不一致・パッケージが見つからない場合はfalseを返す
     */
    private static boolean hasMatchingSignatures(Context context) {
        PackageManager pm = context.getPackageManager();
        int getSignFlags = PackageManager.GET_SIGNATURES;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android P the signingInfo API is used instead of the deprecated signatures
            // field. MATCH_UNINSTALLED_PACKAGES also finds packages that were removed with their
            // data kept.
            getSignFlags = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.MATCH_UNINSTALLED_PACKAGES;
        }
        PackageInfo debugPackage = null;
        PackageInfo system = null;
        try {
            debugPackage = pm.getPackageInfo("jp.norvemex.mb.amcn.debugapp", getSignFlags);
            system = pm.getPackageInfo("jp.norvemex.mb.amcn", getSignFlags);
        } catch (PackageManager.NameNotFoundException e) {
            // If either package is missing, the result is false.
            return false;
        }
        Signature[] sigDeb;
        Signature[] sigSys;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            sigDeb = debugPackage.signatures;
            sigSys = system.signatures;
        } else {
            sigDeb = debugPackage.signingInfo.getApkContentsSigners();
            sigSys = system.signingInfo.getApkContentsSigners();
        }
        // deepEquals requires the same signers in the same order.
        return Arrays.deepEquals(sigDeb, sigSys);
    }

    public static void init(Context context) {
        PackageSignatureUtil.context = context;
        signatureMatched = hasMatchingSignatures(context);
    }

    /**
     * 署名が一致しているかを返す
     *
     * @return 一致 -> true, 不一致 -> false
     */
    public static boolean isSignatureMatched() {
        return signatureMatched;
    }
}
