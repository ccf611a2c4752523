/*
 * A chip application, holding the files read from it.
 */
package com.ralnevio.documentreader.api.results.rfid;

import java.util.ArrayList;
import java.util.List;

public class Application {
    public List<File> files = new ArrayList<>();
}
