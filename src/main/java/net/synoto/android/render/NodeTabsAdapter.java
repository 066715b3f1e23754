/*
 * Supplies one tab page per content node to a pager and builds the styled tab headers. Nodes are
 * stored by position, and getItem makes a new page fragment carrying the node's id and position.
 * applyStyle loads the font and colours that createTabView and selectTab read when the
 * configuration enables node styles.
 */
package net.synoto.android.render;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.model.ContentNode;
import net.synoto.android.models.NodeStyle;
import net.synoto.android.render.fragments.TabPageFragment;
import net.synoto.lothianbuses.R;

public class NodeTabsAdapter extends FragmentPagerAdapter {
    /**
     * Nodes are looked up by position, so every position from 0 to getCount() minus 1 must be
     * added; a missing key makes get return null.
     */
    private SparseArray<ContentNode> nodes = new SparseArray<>();
    private ArrayList<TextView> tabViews = new ArrayList<>();

    private String fontName;
    private int fontSize;
    private int fontColour;
    private int activeFontColour;
    private Typeface typeface;

    @Override
    public int getCount() {
        return nodes.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return nodes.get(position).getName();
    }

    @Override
    public Fragment getItem(int position) {
        ContentNode n = nodes.get(position);

        // The page receives only the node id and its position, not the node itself.
        Bundle nodeData = new Bundle();
        nodeData.putString("NodeID", n.getNodeId());
        nodeData.putInt("Position", position);

        Fragment fragment = new TabPageFragment();
        fragment.setArguments(nodeData);

        return fragment;
    }

    NodeTabsAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    void addNode(int position, ContentNode node) {
        nodes.put(position, node);
    }

    /**
     * A null style changes nothing. The fields are set in order, so if a colour fails to parse or
     * the font asset fontName.ttf cannot load, the fields already set keep their new values. The
     * rest keep their old ones, which are zero or null until a call succeeds.
     */
    void applyStyle(NodeStyle ns) {
        if(ns != null) {
            try {

                fontName = ns.tabFontName;
                fontSize = ns.tabFontSize;
                fontColour = Color.parseColor(ns.tabFontColour);
                activeFontColour = Color.parseColor(ns.tabActiveFontColour);
                typeface = Typeface.createFromAsset(AppContextHolder.getContext().getAssets(), fontName + ".ttf");
            } catch (Exception ex) {
                timber.log.Timber.e("Unable to style tabs: %s", ex.getLocalizedMessage());
            }
        }
    }

    View createTabView(int position) {
        View tabView = LayoutInflater.from(AppContextHolder.getContext()).inflate(R.layout.tab_text_layout, null);
        final TextView tabText = tabView.findViewById(R.id.textView);
        tabText.setText(nodes.get(position).getName());

        // applyStyle must run before this for the loaded style to reach the header.
        if(ConfigFactory.createConfig().useNodeStyles()) {
            tabText.setTypeface(typeface);
            tabText.setTextSize(fontSize);
            tabText.setTextColor(fontColour);
        }

        // Headers are recorded in call order, and selectTab indexes this list by tab position, so
        // headers should be created in position order.
        tabViews.add(tabText);

        return tabView;
    }

    /**
     * The active colour is only applied when styling is enabled, and to a tab whose view
     * createTabView has made; otherwise the tab colours are left unchanged.
     */
    void selectTab(int position) {
        if(ConfigFactory.createConfig().useNodeStyles()) {
            for (final TextView v : tabViews) {
                v.setTextColor(fontColour);
            }

            if (position < tabViews.size()) tabViews.get(position).setTextColor(activeFontColour);
        }
    }
}
