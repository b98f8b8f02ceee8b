/*
 * Holds only string constants, grouped as sections, components, colour keys and asset keys. One
 * key from each level forms a path such as Components, Cell, TextColor.
 */
package framework.base.constant

/**
 * Key names of the theme JSON files (assets/apptheme.json and the per-content themes), walked
 * with ConfigChain: Components.<Component>.<Color>, ThemeAssets.<Asset>.
 */
class AppTheme {

    /**
     * These are plain vals, not const: Java reaches them through AppTheme.Companion getters, and
     * they cannot be used as annotation arguments.
     */
    companion object {
        //SECTIONS
        val COMPONENTS = "Components"
        /**
         * Under this section the keys are asset names rather than components, such as
         * BackgroundImage.
         */
        val THEME_ASSETS = "ThemeAssets"

        //COMPONENTS
        val DEFAULT = "Default"
        /**
         * Component names are the second step of a Components path; Default is one of them as
         * well.
         */
        val CONTENTHUB = "ContentHub"
        val SETTINGSVIEW = "SettingsView"
        val LEGALVIEW = "LegalView"
        val NAVIGATIONBAR = "NavigationBar"
        val SEGMENTEDCONTROL = "SegmentedControl"
        val STREAMSLIST = "StreamsList"
        val CELL = "Cell"
        val LIST = "List"
        val SECTIONHEADER = "SectionHeader"

        //COLORS
        val BACKGROUNDCOLOR = "BackgroundColor"
        /**
         * Colour keys are the last step, below a component.
         */
        val TEXTCOLOR = "TextColor"
        val LINKCOLOR = "LinkColor"
        val HIGHLIGHTCOLOR = "HighlightColor"
        val FOREGROUNDCOLOR = "ForegroundColor"
        val BORDERCOLOR = "BorderColor"
        val HEADLINECOLOR = "HeadlineColor"
        val SUBTITLECOLOR = "SubtitleColor"
        val INDICATORCOLOR = "IndicatorColor"
        val OVERLAYUNDERBARTINTCOLOR = "OverlayUnderBarTintColor"
        val CELLACCESSORYITEMCOLOR = "CellAccessoryItemColor"
        val CELLVALUETEXTCOLOR = "CellValueTextColor"
        val TABLECELLSUBTITLETEXTCOLOR = "TableCellSubtitleTextColor"

        //ASSETS (drawable names)
        val BACKGROUNDIMAGE = "BackgroundImage"
        val VIEWSBACKGROUNDIMAGE = "ViewsBackgroundImage"
    }
}
