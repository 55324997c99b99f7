// 临时占位：由对应 issue 补全
package com.gartedor.app;
public class LockActivity extends androidx.appcompat.app.AppCompatActivity {
    public static boolean isShowing(){return false;}
    public static int detectAuthenticator(android.content.Context c){return -1;}
    public static String diagnose(android.content.Context c){return "";}
}
