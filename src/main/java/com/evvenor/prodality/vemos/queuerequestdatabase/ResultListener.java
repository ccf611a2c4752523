/*
 * Callback that receives a query task's success flag, request type and result rows.
 */
package com.evvenor.prodality.vemos.queuerequestdatabase;

import java.util.ArrayList;

public interface ResultListener {

    void onResult(boolean success, String type, ArrayList<Object> result);

}
