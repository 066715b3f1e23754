/*
 * Keeps one parsed style list in a static field shared by every instance and hands out its values.
 * loadStyles fills that list from the NodeStyleJsonStore given to the constructor, and only when
 * it is subscribed to. The app-level getters read that shared list and turn null fields into "".
 * findStyle searches the list's styleList by id. The getters read the list without a null check,
 * so a load must have completed before any of them is called.
 */
package net.synoto.android.style;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

import net.synoto.android.json.NodeStyleJsonStore;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.models.NodeStyleList;

public class StyleCache {
    private NodeStyleJsonStore source;
    /**
     * Static, so one load serves all StyleCache instances. Each load replaces the previous list
     * as a whole.
     */
    private static NodeStyleList cachedStyles;

    public StyleCache() {
        this(new NodeStyleJsonStore());
    }

    /**
     * The no-argument constructor passes a new NodeStyleJsonStore here. The source is read only by
     * loadStyles.
     */
    public StyleCache(NodeStyleJsonStore source) {
        this.source = source;
    }

    /**
     * This getter and the other app-level getters share one rule. A null field gives "", so
     * callers can test with isEmpty instead of a null check.
     */
    public String getAppBackgroundColour() {
        return (cachedStyles.appBackgroundColour == null) ? "" : cachedStyles.appBackgroundColour;
    }

    public String getAppForegroundColour() {
        return (cachedStyles.appForegroundColour == null) ? "" : cachedStyles.appForegroundColour;
    }

    public String getAppHeaderBackgroundColour() {
        return (cachedStyles.appHeaderBackgroundColour == null) ? "" : cachedStyles.appHeaderBackgroundColour;
    }

    public String getAppHeaderFontName() {
        return (cachedStyles.appHeaderFontName == null) ? "" : cachedStyles.appHeaderFontName;
    }

    public String getAppHeaderFontSize() {
        // The font size is held as a non-String value and converted with toString(), so a stored
        // 18 comes back as the text "18".
        return (cachedStyles.appHeaderFontSize != null) ? cachedStyles.appHeaderFontSize.toString() : "";
    }

    public String getAppHeaderForegroundColour() {
        return (cachedStyles.appHeaderForegroundColour == null) ? "" : cachedStyles.appHeaderForegroundColour;
    }

    public String getAppWallpaperUri() {
        return (cachedStyles.appWallpaperUri == null) ? "" : cachedStyles.appWallpaperUri;
    }

    public String getAppHomeHeaderImageUri() {
        return (cachedStyles.appHomeHeaderImageUri == null) ? "" : cachedStyles.appHomeHeaderImageUri;
    }

    public NodeStyle findStyle(String id) {
        // An empty id or a list that has not been loaded gives null without a scan. A null id
        // throws on isEmpty.
        if (!id.isEmpty() && cachedStyles != null) {
            for (NodeStyle style : cachedStyles.styleList) {
                // The ids must match exactly, case included. When ids repeat, the first style in
                // list order wins.
                if (style.id.contentEquals(id))
                    return style;
            }
        }

        return null;
    }

    public String getAppTicketVoucherBackgroundColour() {
        return (cachedStyles.appTicketVoucherBackgroundColour == null) ? "" : cachedStyles.appTicketVoucherBackgroundColour;
    }

    // Loads the node styles into the shared cache
    public Completable loadStyles() {
        // Completable.create defers the work, so nothing loads until subscription and each
        // subscription reloads. RxJava passes an exception from loadNodeStyles to onError, and the
        // previous list is then left in place.
        return Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter e) {
                // The cache is assigned before e.onComplete() is called.
                cachedStyles = source.loadNodeStyles();
                e.onComplete();
            }
        });
    }
}
