/*
 * Reads the wallet tab setup from the XML resource wallet_tab_config into TabStyle values, keeping
 * the tabs in document order. loadTabs moves the parser onto the root element, parseTabs walks the
 * root's children, and parseTab reads one tab's child elements by name through readText. Any parse
 * error is logged, and loadTabs then returns an empty list, never part of one.
 */
package net.synoto.android.util;

import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.synoto.android.locator.AppContextHolder;
import net.synoto.lothianbuses.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TabStyleSet {

    /**
     * Each field holds a tab's child element text. An element that is missing leaves null, except
     * position, which defaults to 0, and showIndicator, which defaults to true.
     */
    public static class TabStyle {
        public final String name;
        public final Integer position;
        public final String fragmentName;
        public final String styleColour;
        public final String defaultTextColour;
        public final String onSelectTextColour;
        public final String defaultBackgroundColour;
        public final boolean showIndicator;

        private TabStyle(String name, Integer position, String fragment, String fragmentName, String styleColour, String defaultTextColour,
                        String onSelectTextColour, boolean showIndicator, String defaultBgColour, String onSelectBgColour) {
            this.name = name;
            this.position = position;
            this.fragmentName = fragmentName;
            this.styleColour = styleColour;
            this.defaultTextColour = defaultTextColour;
            this.onSelectTextColour = onSelectTextColour;
            this.showIndicator = showIndicator;
            this.defaultBackgroundColour = defaultBgColour;
        }
    }

    // We don't use namespaces
    private static final String ns = null;

    public static List<TabStyle> loadTabs() {
        XmlResourceParser parser = AppContextHolder.getContext().getResources().getXml(R.xml.wallet_tab_config);
        List<TabStyle> orderedFragments = new ArrayList<>();

        try {
            // These two steps must leave the parser on the ticket_wallet_tabs start tag. Otherwise
            // the require in parseTabs throws and the empty list is returned.
            parser.next();
            parser.next();
            // The list is assigned only after parseTabs returns, so a failure partway leaves the
            // empty list.
            orderedFragments = parseTabs(parser);
        } catch (Exception ex) {
            timber.log.Timber.e("Could not read Tab details : %s", ex.getMessage());
        }
        // The parser is closed on both the success path and the error path.
        parser.close();

        return orderedFragments;
    }

    private static TabStyle parseTab(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The parser must stand on a tab start tag. When the loop below ends, it stands on the
        // matching end tag.
        parser.require(XmlPullParser.START_TAG, ns, "tab");

        String name = null;
        String fragment = null;
        String fragmentName = null;
        String styleColour = null;
        String defaultTextColour = null;
        String onSelectTextColour = null;
        String defaultBgColour = null;
        String onSelectBgColour = null;
        Integer position = 0;
        boolean showIndicator = true;

        // Text and other non-start events are skipped. Each readText call consumes a child element
        // through its end tag, so the next END_TAG seen is the tab's own.
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String xmlTagName = parser.getName();

            switch (xmlTagName) {
                case "position":
                    // A position that is not a number throws NumberFormatException, which makes
                    // loadTabs return the empty list.
                    position = Integer.valueOf(readText(parser, "position"));
                    break;
                case "name":
                    name = readText(parser, "name");
                    break;
                case "fragment":
                    fragment = readText(parser, "fragment");
                    break;
                case "fragment_name":
                    fragmentName = readText(parser, "fragment_name");
                    break;
                case "style_colour":
                    styleColour = readText(parser, "style_colour");
                    break;
                case "default_text_color":
                    defaultTextColour = readText(parser, "default_text_color");
                    break;
                case "onselect_text_color":
                    onSelectTextColour = readText(parser, "onselect_text_color");
                    break;
                case "tab_indicator":
                    String indicatorText = readText(parser, "tab_indicator");
                    // Only the text "true", in any case, keeps the indicator on. Any other text,
                    // including empty, turns it off.
                    showIndicator = indicatorText.equalsIgnoreCase("true");
                    break;
                case "tab_default_bgcolour":
                    defaultBgColour = readText(parser, "tab_default_bgcolour");
                    break;
                case "onselect_tab_bgcolour":
                    onSelectBgColour = readText(parser, "onselect_tab_bgcolour");
                    break;
            }
        }

        return new TabStyle(name, position, fragment, fragmentName, styleColour, defaultTextColour, onSelectTextColour, showIndicator, defaultBgColour,
                onSelectBgColour);
    }

    private static String readText(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        String result = "";
        parser.require(XmlPullParser.START_TAG, ns, tagName);

        // An element with no text skips this branch, so "" is returned. The element must then be
        // closed straight away, or the require below throws.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // nextTag moves past the text to the end tag, skipping whitespace only.
            parser.nextTag();
        }

        parser.require(XmlPullParser.END_TAG, ns, tagName);

        return result;
    }

    private static List<TabStyle> parseTabs(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<TabStyle> tabs = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, "ticket_wallet_tabs");

        // Tabs are collected in the order they appear. The loop ends at the root's end tag.
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            // Starts by looking for a tab tag
            if (name.equals("tab")) {
                tabs.add(parseTab(parser));
            }
        }

        return tabs;
    }
}
