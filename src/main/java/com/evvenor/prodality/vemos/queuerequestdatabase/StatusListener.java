/*
 * Callback that takes a success flag and an integer action code.
 */
package com.evvenor.prodality.vemos.queuerequestdatabase;

public interface StatusListener {

    void onStatus(boolean success, int action);

}
