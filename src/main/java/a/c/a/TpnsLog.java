/*
 * Keeps the shared log tag in one public static field.
 */
package a.c.a;

public class TpnsLog {
    /** 日志标签 */
    public static String TAG = "TPNS";
}
