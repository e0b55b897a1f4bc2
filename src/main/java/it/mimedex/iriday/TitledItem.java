package it.mimedex.iriday;

abstract class TitledItem {

    /**
     * The titleFirst flag is passed unchanged to UiHelper.joinNames together with the title and
     * the subtitle.
     */
    String formatLabel(boolean titleFirst) {
        return UiHelper.joinNames(getTitle(), getSubtitle(), titleFirst);
    }

    abstract String getTitle();

    abstract String getSubtitle();

}
