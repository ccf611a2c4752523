package com.evvenor.prodality.vemos.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.resource.AppSettings;

import e.o.c.d_2;
import e.o.c.f_2;

public final class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * Static, so one listener is shared by every receiver instance; setting another replaces the
     * previous one.
     */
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
        public Companion(d_2 marker){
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
        f_2.d(context,"context");
        f_2.d(intent,"intent");

        // Local copy so a setListener(null) between the check and the call cannot null the
        // reference used.
        ConnectivityListener current=listener;
        // Without a listener the broadcast is dropped.
        if(current!=null){
            current.onConnectivityChanged(AppSettings.DateFormatter.isConnected(context));
        }
    }


}
