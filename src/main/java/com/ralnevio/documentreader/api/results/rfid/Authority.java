package com.ralnevio.documentreader.api.results.rfid;

import java.util.ArrayList;
import java.util.List;

/**
 * The issuer or subject of a certificate, as its attributes.
 */
public class Authority {
    public List<String> attributes = new ArrayList<>();
}
