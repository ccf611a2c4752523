/*
 * Creates view models through the AndroidViewModelFactory base, which passes the Application to
 * constructors such as RfidViewModel's.
 */
package com.ralnevio.documentreader.api.internal.viewmodel.rfid;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

public class RfidViewModelFactory extends ViewModelProvider.AndroidViewModelFactory {
    public RfidViewModelFactory(@NonNull Application application) {
        super(application);
    }
}
