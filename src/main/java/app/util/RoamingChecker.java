/*
 * Classifies roaming from TelephonyManager. No roaming gives NONE; roaming where the SIM country
 * code equals the network country code gives LOCAL, for example "jp" against "jp"; and roaming
 * with differing codes gives GLOBAL.
 */
package app.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class RoamingChecker {

    public enum RoamingType {
        /** ローミングなし */
        NONE,
        /** 国内ローミング */
        LOCAL,
        /** 国外ローミング */
        GLOBAL
    }

    public RoamingType getRoamingType(Context context) {

        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (!telephonyManager.isNetworkRoaming()) {
            return RoamingType.NONE;
        }
		else if (telephonyManager.getSimCountryIso().equals(
                telephonyManager.getNetworkCountryIso())) {
            return RoamingType.LOCAL;
        }
        else {
        	return RoamingType.GLOBAL;
        }
    }
}
