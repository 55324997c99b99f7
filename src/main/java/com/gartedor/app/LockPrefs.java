// 临时占位：由对应 issue 补全
package com.gartedor.app;
import android.content.Context;
public final class LockPrefs {
    public static boolean isEnabled(Context c){return false;}
    public static void setEnabled(Context c, boolean b){}
    public static void disable(Context c){}
    public static boolean hasPin(Context c){return false;}
    public static boolean hasPattern(Context c){return false;}
    public static void setPin(Context c, String s){}
    public static void setPattern(Context c, String s){}
    public static String getType(Context c){return "pin";}
    public static void setType(Context c, String s){}
    public static boolean isBioEnabled(Context c){return false;}
    public static void setBio(Context c, boolean b){}
    public static boolean isBioForced(Context c){return false;}
    public static void setBioForce(Context c, boolean b){}
    public static int getGraceSec(Context c){return 60;}
    public static void setGraceSec(Context c, int s){}
    public static void onEnterBackground(Context c){}
    public static boolean needLock(Context c){return false;}
}
