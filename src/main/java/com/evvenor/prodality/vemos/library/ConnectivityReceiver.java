/*
 * Broadcast receiver that, for each broadcast it receives, checks network availability through
 * AppSettings.DateFormatter.isNetworkAvailable and passes the result to one static listener. All
 * receiver instances share that listener. Setting a new one replaces the previous one, and while
 * it is null, broadcasts are ignored.
 */
package com.evvenor.prodality.vemos.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.settings.AppSettings;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectivityReceiver extends BroadcastReceiver {
    private static ConnectivityListener listener;
    public static final Companion Companion=new Companion(null) ;
    public interface ConnectivityListener{
        void onConnectivityChanged(boolean isConnected);
    }
    public static final class Companion{
        private Companion(){}

        public final void setListener(ConnectivityListener listener){
            ConnectivityReceiver.setListener(listener);
        }

        // Kotlin default-constructor marker
        public Companion(DefaultConstructorMarker marker){
            this();
        }

    }
    public static void setListener(ConnectivityListener connectivityListener){
        listener=connectivityListener;
    }
    public ConnectivityReceiver(){

        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context,"context");
        Intrinsics.checkNotNullParameter(intent,"intent");

        // Read once into a local so that a setListener(null) between the check and the call cannot
        // cause a NullPointerException.
        ConnectivityListener current=listener;
        if(current!=null){
            current.onConnectivityChanged(AppSettings.DateFormatter.isNetworkAvailable(context));
        }
    }


}
