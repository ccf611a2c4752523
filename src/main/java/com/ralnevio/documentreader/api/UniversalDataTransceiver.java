package com.ralnevio.documentreader.api;

import com.ralnevio.common.http.RequestResponseData;
import com.ralnevio.common.utils.RegulaLog;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;

/**
 * Passes the core's chip commands (byte arrays) to the current tag and gives back its answers;
 * the answer is null when there is no tag or the exchange fails.
 */
class UniversalDataTransceiver implements CoreWrapper.DataTransceiver {
    IUniversalNfcTag nfcTag;

    @Override
    public RequestResponseData send(RequestResponseData request) {
        RequestResponseData response = new RequestResponseData();
        try {
            if (nfcTag != null && request.getRequestResponse() instanceof byte[])
                response.setRequestResponse(nfcTag.transceive((byte[]) request.getRequestResponse()));
        } catch (Exception e) {
            RegulaLog.d(e);
        }
        return response;
    }
}
