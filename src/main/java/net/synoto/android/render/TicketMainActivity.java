package net.synoto.android.render;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import net.synoto.android.BaseActivity;
import net.synoto.android.intents.Callback;
import net.synoto.android.intents.NavigationEngine;
import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.render.fragments.NodeFragment;
import net.synoto.android.storage.AppData;
import net.synoto.android.util.TabStyleSet;
import net.synoto.lothianbuses.R;

/**
 * The ticket wallet: one tab of tickets per entry of res/xml/wallet_tab_config (active, available,
 * expired). Extras: "DEFAULT_TAB", the name of the tab to open on, and "CHECK_NEW_TICKETS" ("true"),
 * which fetches new vouchers from the server first.
 */
public class TicketMainActivity extends BaseActivity {

    /**
     * Tab order here is the pager order: position i is tabs.get(i).
     */
    private List<TabStyleSet.TabStyle> tabs;
    private FragmentTabsAdapter tabsAdapter;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_main_layout);
        setTitle(DataCacheHolder.getInstance().getString("TicketsAndVouchers"));

        // Kept on the activity stack, as the browser screens are, so back navigation can find it.
        AppData.getActivityStack().push(this);

        // Sorts the cached vouchers into the active, available and expired lists the tabs show
        VoucherFilter.filterValidNodes(ModelHolder.getInstance().getVouchers());
        tabs = TabStyleSet.loadTabs();
        tabsAdapter = new FragmentTabsAdapter(getSupportFragmentManager(), tabs);
        for (TabStyleSet.TabStyle tab : tabs) {
            // Fragments are added in tab order, so adapter positions line up with tabs.
            tabsAdapter.addFragment(NodeFragment.newInstance(tab.name, tab.position),
                    DataCacheHolder.getInstance().getString(tab.fragmentName));
        }

        viewPager = findViewById(R.id.ticket_pager);
        viewPager.setAdapter(tabsAdapter);

        TabLayout tabLayout = findViewById(R.id.ticket_tabs);
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < tabs.size(); i++) {
            // Must follow setupWithViewPager, which creates the tabs this loop dresses.
            tabLayout.getTabAt(i).setCustomView(tabsAdapter.createTabView(i, ConfigFactory.createConfig().getTheme()));
        }

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabsAdapter.highlightTab(position);
                refreshTab(position);
            }
        });

        // Falls back to the first tab when DEFAULT_TAB is missing or matches nothing. If several
        // match, the last one wins.
        int selected = 0;
        String defaultTab = getIntent().getStringExtra("DEFAULT_TAB");
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).name.equalsIgnoreCase(defaultTab)) {
                selected = i;
            }
        }
        viewPager.setCurrentItem(selected);
        // onPageSelected does not fire for a page that is already current, such as tab 0, so the
        // first highlight is done here. It is skipped when there are no tabs.
        if (!tabs.isEmpty()) {
            tabsAdapter.highlightTab(selected);
        }

        if ("true".equalsIgnoreCase(getIntent().getStringExtra("CHECK_NEW_TICKETS"))) {
            // When the fetch ends, the callback refreshes whichever tab is showing then, not the
            // one shown when it started.
            new NavigationEngine(this).fetchVouchers(AppData.getLastUpdate(), new Callback() {
                @Override
                public void onComplete() {
                    refreshTab(viewPager.getCurrentItem());
                }
            }, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Taken off the stack so back navigation never reaches a destroyed activity.
        AppData.getActivityStack().remove(this);
    }

    /** Rebuilds the ticket rows of one tab, once its list is on screen. */
    private void refreshTab(int position) {
        // Positions beyond the configured tabs are ignored.
        if (position >= tabs.size()) {
            return;
        }
        NodeFragment fragment = tabsAdapter.getItem(position);
        // Fragments not yet added or without a view are skipped. The vouchers are sorted again
        // because a fetch may have changed them.
        if (fragment.isAdded() && fragment.getView() != null) {
            VoucherFilter.filterValidNodes(ModelHolder.getInstance().getVouchers());
            fragment.removeTicketFragments();
            fragment.fetchTickets();
        }
    }
}
