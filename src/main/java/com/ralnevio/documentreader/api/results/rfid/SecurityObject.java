/*
 * A chip security object: its Long notification values and the signer infos it carries.
 */
package com.ralnevio.documentreader.api.results.rfid;

import java.util.ArrayList;
import java.util.List;

public class SecurityObject {
    public List<Long> notifications = new ArrayList<>();
    public List<SignerInfo> signerInfos = new ArrayList<>();
}
