/*
 * Matches Build.BRAND or Build.MANUFACTURER, ignoring case, against a list of maker names; each
 * public check passes its own group, and any single match answers true.
 */
package a.b.a.b.a;

import android.os.Build;

/**
 * 手机厂商判断
 */
public class PhoneMaker {

    private static boolean is(String... makers) {
        for (String maker : makers) {
            if (maker.equalsIgnoreCase(Build.BRAND) || maker.equalsIgnoreCase(Build.MANUFACTURER)) {
                return true;
            }
        }
        return false;
    }

    /** OPPO 系手机 */
    public static boolean isOppo() {
        return is("oppo", "realme", "oneplus");
    }

    /** 小米系手机 */
    public static boolean isXiaomi() {
        return is("xiaomi", "redmi");
    }
}
