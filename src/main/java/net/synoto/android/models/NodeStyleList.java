package net.synoto.android.models;

import java.util.List;

/**
 * The contents of the node_styles.json asset: app-wide colours, fonts and images, and the node
 * styles in styleList.
 */
public class NodeStyleList {

    public String appBackgroundColour;
    public String appForegroundColour;
    public String appHeaderBackgroundColour;
    public String appHeaderFontName;
    public Float appHeaderFontSize;
    public String appHeaderForegroundColour;
    public String appWallpaperUri;
    public String appHomeHeaderImageUri;
    public String appTicketVoucherBackgroundColour;

    /**
     * This is null when the file has no styleList, like any other field missing from the file.
     */
    public List<NodeStyle> styleList;
}
