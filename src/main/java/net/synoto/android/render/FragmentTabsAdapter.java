/*
 * Serves tab pages to a pager, and builds and recolours their tab headers. addFragment appends a
 * fragment and its title to parallel lists, so one position indexes both. createTabView records
 * each header's text view in call order, and highlightTab and setTabTitle find headers by that
 * order. The styles list is also read by position.
 */
package net.synoto.android.render;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.render.fragments.NodeFragment;
import net.synoto.android.storage.AppData;
import net.synoto.android.util.TabStyleSet;
import net.synoto.lothianbuses.R;

class FragmentTabsAdapter extends FragmentPagerAdapter {
    /**
     * fragments and titles stay the same length because only addFragment adds to them.
     */
    private ArrayList<NodeFragment> fragments = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();
    private ArrayList<TextView> tabViews = new ArrayList<>();

    private List<TabStyleSet.TabStyle> styles;

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        Context context = AppContextHolder.getContext();
        Drawable image = context.getResources().getDrawable(R.drawable.ic_refresh_white_24dp);
        image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
        // The four leading spaces give the span a character to replace, so the refresh icon is
        // drawn in place of the first space, before the title.
        SpannableString sb = new SpannableString("    " + titles.get(position));
        ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    void addFragment(NodeFragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    FragmentTabsAdapter(FragmentManager fragmentManager, List<TabStyleSet.TabStyle> styles) {
        super(fragmentManager);

        this.styles = styles;
    }

    @Override
    public NodeFragment getItem(int position) {
        return fragments.get(position);
    }

    View createTabView(int position, AppData.Theme theme) {
        View tabView = LayoutInflater.from(AppContextHolder.getContext()).inflate(R.layout.tab_text_layout, null);
        final TextView tabText = tabView.findViewById(R.id.textView);
        tabText.setText(titles.get(position));

        // Every theme other than DARK gets white text, and DARK gets black.
        if(!theme.equals(AppData.Theme.DARK)) {
            tabText.setTextColor(AppContextHolder.getContext().getResources().getColor(R.color.white));
        } else {
            tabText.setTextColor(AppContextHolder.getContext().getResources().getColor(R.color.black));
        }

        // Headers must be created in position order, because highlightTab and setTabTitle index
        // this list by tab position.
        tabViews.add(tabText);

        return tabView;
    }

    void highlightTab(int position) {
        // The selected position's style supplies both the default colour for every header and the
        // selected colour. parseColor throws IllegalArgumentException on a string it cannot read.
        final TabStyleSet.TabStyle style = styles.get(position);
        for(final TextView v : tabViews) {
            v.setTextColor(Color.parseColor(style.defaultTextColour));
        }

        tabViews.get(position).setTextColor(Color.parseColor(style.onSelectTextColour));
    }

    void setTabTitle(int index, String title){
        tabViews.get(index).setText(title);
    }
}
