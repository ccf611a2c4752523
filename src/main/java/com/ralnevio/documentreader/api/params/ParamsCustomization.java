package com.ralnevio.documentreader.api.params;

/**
 * How the capture screen looks. Changed through edit(); each setter takes effect at once.
 */
public class ParamsCustomization {
    private boolean showHelpAnimation = true;
    private boolean showStatusMessages = true;
    private boolean showResultStatusMessages = true;

    public CustomizationEditor edit() {
        return new CustomizationEditor();
    }

    public class CustomizationEditor {
        public CustomizationEditor setShowHelpAnimation(boolean value) {
            showHelpAnimation = value;
            return this;
        }

        public CustomizationEditor setShowStatusMessages(boolean value) {
            showStatusMessages = value;
            return this;
        }

        public CustomizationEditor setShowResultStatusMessages(boolean value) {
            showResultStatusMessages = value;
            return this;
        }

        public void apply() {
        }
    }

    public boolean isShowHelpAnimation() { return showHelpAnimation; }
    public boolean isShowStatusMessages() { return showStatusMessages; }
    public boolean isShowResultStatusMessages() { return showResultStatusMessages; }
}
