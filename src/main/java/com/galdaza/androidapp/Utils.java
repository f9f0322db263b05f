/*
 * Shows short toasts through one shared Toast, so each new message replaces the visible text
 * instead of queueing another toast.
 */
package com.galdaza.androidapp;

import android.content.Context;
import android.widget.Toast;

public class Utils {
    private static Toast toast;
    public static void toast(Context context, String text){
        if(toast == null){
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        }else{
            toast.setText(text);
        }
        toast.show();
    }

}
