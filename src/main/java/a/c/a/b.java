package a.c.a;

public class b {
    /** 日志标签 */
    public static String a = "TPNS";
}
