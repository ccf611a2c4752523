package com.ralnevio.documentreader.api.internal.core;

import com.ralnevio.documentreader.api.DocumentReader;
import com.ralnevio.documentreader.api.params.OnlineProcessingConfig;
import com.ralnevio.documentreader.api.results.DocumentReaderScenarioFull;

public final class CoreScenarioUtil {
    private CoreScenarioUtil() {
    }

    /**
     * The scenario the screen works with: the online configuration's when one is given, else the
     * process params'. What the core reported for it is copied in; a scenario the core has not
     * reported keeps only its name and the defaults.
     */
    public static CoreDetailedScenario getDefaultScenario(OnlineProcessingConfig config) {
        String name = config != null && config.getProcessParam() != null
                ? config.getProcessParam().getScenario() : DocumentReader.Instance().processParams().getScenario();
        CoreDetailedScenario scenario = new CoreDetailedScenario();
        scenario.name = name;
        DocumentReaderScenarioFull known = DocumentReader.Instance().getScenario(name);
        if (known != null) {
            scenario.uvTorch = known.uvTorch;
            scenario.seriesProcessMode = known.seriesProcessMode;
            scenario.frameKWHLandscape = known.frameKWHLandscape;
            scenario.frameKWHPortrait = known.frameKWHPortrait;
            scenario.frameKWHDoublePageSpreadLandscape = known.frameKWHDoublePageSpreadLandscape;
            scenario.frameKWHDoublePageSpreadPortrait = known.frameKWHDoublePageSpreadPortrait;
        }
        return scenario;
    }
}
