// Stand-in for the JPush Android client, whose servers can't be reached here: it only logs what it is given.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    public static void init(Context context) {
        Log.i("JPush", "init " + context.getPackageName());
    }

    /**
     * Only logs; JPush itself registers aliases remotely.
     */
    public static void setAlias(Context context, int sequence, String alias) {
        Log.i("JPush", "setAlias " + sequence + " " + alias);
    }
}
