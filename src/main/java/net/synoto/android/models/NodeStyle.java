package net.synoto.android.models;

/**
 * One entry of the styleList in node_styles.json, found by id (style.StyleCache.findStyle).
 * Fields are read directly; a field missing from the file stays null.
 */
public class NodeStyle {

    public String id;

    // Title text
    public String titleFontColour;
    /** Asset font file name. */
    public String titleFontName;
    /**
     * The numeric and Boolean fields are boxed so that a missing value stays null. Check for null
     * before unboxing, or a NullPointerException follows.
     */
    public Float titleFontSize;
    /** "left", "right" or "center". */
    public String titleTextAlign;
    public Boolean textFormatMarkdown;
    public String subtitleFontName;

    // Cell
    public String bgColour;
    /** Percent of the screen width. */
    public Integer cellWidth;
    public Boolean leftIcon;
    /** "top" or "bottom". */
    public String pinToLocation;

    // Media images
    public Integer sizeX;
    public Integer sizeY;
    public String imageScaleType;
    public String mediaImageTint;

    // Quantity picker
    public String minusImgSrc;
    public String plusImgSrc;
    public String pickerContainerRatio;
    public String qtyBoxBorderColour;
    public Integer qtyBoxBorderWidth;

    // Tabs
    public String tabHighlightColour;
    public String tabFontName;
    public Integer tabFontSize;
    public String tabFontColour;
    public String tabActiveFontColour;
}
