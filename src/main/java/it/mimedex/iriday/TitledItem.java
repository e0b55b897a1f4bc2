package it.mimedex.iriday;

abstract class TitledItem {

    /**
     * The rievert flag is passed unchanged to UiHelper.joinNames together with the title and the
     * subtitle.
     */
    String formatLabel(boolean rievert) {
        return UiHelper.joinNames(getTitle(), getSubtitle(), rievert);
    }

    abstract String getTitle();

    abstract String getSubtitle();

}
