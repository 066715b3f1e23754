/*
 * Shows one tab's voucher nodes as a vertical list of child row fragments, or a section-specific
 * empty message when there are none. newInstance stores the section number and name as arguments,
 * and onCreateView reads them back after inflating the layout and applying colours.
 * onActivityCreated restores saved state, then for sections 0 and 1 removes the rows added earlier
 * and calls fetchTickets. fetchTickets picks the voucher list whose tab position equals
 * sectionNumber, builds one TicketVoucherFragment per node under a unique tag, and adds them all
 * in one child transaction. cachedFragmentTags links fetchTickets, removeTicketFragments and the
 * saved state, so rows can be found and removed after the fragment is recreated.
 */
package net.synoto.android.render.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.util.AssetReader;
import net.synoto.android.util.TabStyleSet;
import net.synoto.android.render.NodeSorter;
import net.synoto.android.storage.AppData;
import net.synoto.lothianbuses.R;
import timber.log.Timber;

/**
 * Fragment listing the vouchers of one section (active, expired or available) as ticket rows.
 */
public class NodeFragment extends Fragment {

    /**
     * Container that receives the row fragments; it stays null until onCreateView has run.
     */
    private LinearLayout scrollLayout = null;
    private LinearLayout noTicketsLayout = null;
    private TextView noTicketsText;

    /**
     * Comes from the "section_name" argument, or from saved state; fetchTickets does nothing while
     * it is null.
     */
    private String tabTag;
    /**
     * Tags of the rows added by the most recent fetchTickets, which removeTicketFragments uses to
     * find those rows by tag.
     */
    private ArrayList<String> cachedFragmentTags;

    /**
     * Matched against TabStyle.position, not against a list index.
     */
    private int sectionNumber;
    /**
     * Reloaded at the start of each fetchTickets; both lookup helpers iterate it, so it must be
     * set before they run.
     */
    private List<TabStyleSet.TabStyle> sections;

    /**
     * Uses the first tab whose position equals sectionNumber and picks a list by that tab's name,
     * ignoring case. For tabs [active@0, expired@1, other@2] and sectionNumber 1, this returns the
     * expired vouchers sorted by NodeSorter.sortByDate. If no tab matches, the new empty list is
     * returned and the caller shows the empty layout.
     */
    private ArrayList<ContentNode> getVouchersForSection(int sectionNumber) {
        ArrayList<ContentNode> vouchers = new ArrayList<>();

        for (TabStyleSet.TabStyle section : this.sections) {
            if (section.position != sectionNumber) {
                continue;
            }

            if (section.name.equalsIgnoreCase("active")) {
                vouchers = AppData.getActiveVouchers();
            } else if (section.name.equalsIgnoreCase("expired")) {
                AppData.getExpiredVouchers().size();
                vouchers = AppData.getExpiredVouchers();
            } else {
                // Available vouchers are returned unsorted
                return AppData.getAvailableVouchers();
            }

            // Only the active and expired branches reach this point; the break means that when
            // positions repeat, the first matching tab decides.
            NodeSorter.sortByDate(vouchers, 0);
            break;
        }

        return vouchers;
    }

    /**
     * Uses the same position lookup as getVouchersForSection and picks the "...VouchersEmpty"
     * string for the tab's name. If no tab matches, the text is left unchanged.
     */
    private void showEmptyMessage(int sectionNumber) {
        for (TabStyleSet.TabStyle section : this.sections) {
            if (section.position != sectionNumber) {
                continue;
            }

            if (section.name.equalsIgnoreCase("active")) {
                AssetReader.setText(
                        noTicketsText,
                        DataCacheHolder.getInstance().getString("ActiveVouchersEmpty"));
            } else if (section.name.equalsIgnoreCase("expired")) {
                AssetReader.setText(
                        noTicketsText,
                        DataCacheHolder.getInstance().getString("ExpiredVouchersEmpty"));
            } else {
                AssetReader.setText(
                        noTicketsText,
                        DataCacheHolder.getInstance().getString("AvailableVouchersEmpty"));
            }

            break;
        }
    }


    public static NodeFragment newInstance(String tagName, int sectionNumber) {
        NodeFragment fragment = new NodeFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        args.putString("section_name", tagName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {


        // Create fragments caching array; a view made again keeps the tags of the rows still held
        if (cachedFragmentTags == null) cachedFragmentTags = new ArrayList<>();

        View rootView = inflater.inflate(R.layout.fragment_ticket_main, container, false);
        scrollLayout = rootView.findViewById(R.id.scrollViewLayout);
        noTicketsLayout = rootView.findViewById(R.id.layoutNoTickets);
        noTicketsText = rootView.findViewById(R.id.textViewNoTickets);
        Bundle args = getArguments();

        tabTag = args.getString("section_name");
        Timber.d("RTn tabTag set in onCreateView: %s", tabTag);

        sectionNumber = args.getInt("section_number");

        int backgroundColor;

        // The light theme uses a fixed parsed colour, and any other theme uses the white colour
        // resource. Either one may then be replaced by the custom colour below.
        if (ConfigFactory.createConfig().getTheme() == AppData.Theme.LIGHT) {
            backgroundColor = Color.parseColor("#fff3f3f3");
        } else {
            backgroundColor = getResources().getColor(R.color.white);
        }

        rootView.setBackgroundColor(backgroundColor);

        // Each custom colour is applied only when it is non-empty. A value that Color.parseColor
        // rejects throws, and the exception is logged here. Both colours share one try block, so a
        // bad background colour also skips the foreground colour.
        if (ConfigFactory.createConfig().isCustomBackgroundEnabled()) {
            try {
                if (AppData.getBackgroundColor() != null && !AppData.getBackgroundColor().isEmpty()) {
                    rootView.setBackgroundColor(Color.parseColor(AppData.getBackgroundColor()));
                }

                if (AppData.getForegroundColor() != null && !AppData.getForegroundColor().isEmpty()) {
                    noTicketsText.setTextColor(Color.parseColor(AppData.getForegroundColor()));
                }
            } catch (Exception ex) {
                Timber.e("Exception setting up background: %s", ex.getLocalizedMessage());
            }
        }

        return rootView;
    }

    /**
     * Needs the views from onCreateView, a non-null tabTag and a non-null cachedFragmentTags. Any
     * exception from here on is logged and leaves the visible layouts as they were.
     */
    public void fetchTickets() {
        try {
            if (tabTag == null) {
                Timber.d("TabTag is null About to CRASH!");
                return;
            }

            this.sections = TabStyleSet.loadTabs();
            ArrayList<ContentNode> nodes = getVouchersForSection(sectionNumber);

            if (nodes.size() > 0) {
                List<TicketVoucherFragment> fragments = new ArrayList<>();
                // Clearing drops the tags of the earlier rows, so those rows must already have
                // been removed, as onActivityCreated does by calling removeTicketFragments first.
                this.cachedFragmentTags.clear();

                for (ContentNode ticket : nodes) {
                    // A failure for one node is logged and skips only that row; the remaining
                    // nodes still become rows.
                    try {
                        // Unique tag made of the node ID and a random UUID
                        String vouchersNodeFragmentTag =
                                "TicketListFragment.xml-" +
                                        ticket.getId() + "-" +
                                        UUID.randomUUID().toString();

                        // Put the current list value as a argument to be used by the
                        // newly created fragment.
                        Bundle arg = new Bundle();
                        // The row reads NodeID when it builds its view and looks the node up again
                        // in ModelHolder, so this argument, and not the node passed to
                        // createInstance, decides what the row shows.
                        arg.putString("NodeID", ticket.getId());
                        arg.putString("ParentID", ticket.getParentId());

                        final TicketVoucherFragment nodeRowFragment =
                                TicketVoucherFragment.createInstance(ticket, vouchersNodeFragmentTag);

                        nodeRowFragment.setArguments(arg);
                        fragments.add(nodeRowFragment);

                        // Keep the tag so the fragment can be removed later
                        this.cachedFragmentTags.add(vouchersNodeFragmentTag);
                    } catch (Exception ex) {
                        Timber.e(
                                "Exception creating new TicketVoucherFragment from list fragment: %s",
                                ex.getLocalizedMessage());
                    }
                }

                // When scrollLayout is null, the rows are built and their tags are cached, but
                // nothing is added.
                if (scrollLayout != null) {

                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    // Each row is added under its rowId, the same tag cached above.
                    for (TicketVoucherFragment fragment : fragments) {
                        transaction.add(R.id.scrollViewLayout, fragment, fragment.rowId);
                    }
                    transaction.commit();
                    // Runs the commit at once, so the rows are attached before the visibility
                    // toggle and can be found by tag right away.
                    getChildFragmentManager().executePendingTransactions();

                }

                // Toggle visibility for this view
                noTicketsLayout.setVisibility(LinearLayout.GONE);
                scrollLayout.setVisibility(LinearLayout.VISIBLE);
            } else {
                showEmptyMessage(sectionNumber);

                // Toggle visibility for this view
                noTicketsLayout.setVisibility(LinearLayout.VISIBLE);
                scrollLayout.setVisibility(LinearLayout.GONE);
            }
        } catch (Exception ex) {
            Timber.e("Exception adding voucher node fragments: %s", ex.getLocalizedMessage());
        }
    }

    /**
     * Both keys written here are read back in onActivityCreated; a null tabTag is logged and not
     * saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save tabTag
        if (this.tabTag != null) {
            Timber.d("RTn TabTag being saved: %s", tabTag);
            savedInstanceState.putString("tabTag", this.tabTag);
        } else {
            Timber.e("onSaveInstanceState tabtag is null");
        }

        // Save the cached fragment tags
        if (this.cachedFragmentTags != null) {
            savedInstanceState.putStringArrayList(
                    "cachedListVoucherNodeFragments",
                    this.cachedFragmentTags);
        }
    }

    /**
     * Looks up each cached tag and removes the fragments it finds in a single transaction,
     * skipping tags that match nothing. The tag list itself is not cleared here. If anything
     * throws, every view in scrollLayout is removed instead.
     */
    public void removeTicketFragments() {
        try {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            // Retrieve items from cache if the cached array exists
            // and removed the cached items
            if (this.cachedFragmentTags != null && this.cachedFragmentTags.size() > 0) {
                for (String cachedTag : this.cachedFragmentTags) {
                    Fragment cachedFrag = getChildFragmentManager().findFragmentByTag(cachedTag);
                    if (cachedFrag != null) {
                        transaction.remove(cachedFrag);
                    }
                }
                transaction.commit();
                getChildFragmentManager().executePendingTransactions();
            }
        } catch (Exception ex) {
            if (scrollLayout != null) {
                scrollLayout.removeAllViews();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restored values replace the tag from the arguments and the list created in onCreateView.
        if (savedInstanceState != null) {
            tabTag = savedInstanceState.getString("tabTag");
            cachedFragmentTags = savedInstanceState.getStringArrayList("cachedListVoucherNodeFragments");
        }

        // Only sections 0 and 1 load their tickets here
        if (sectionNumber == 0 || sectionNumber == 1) {
            // Removal must come before fetching, because fetchTickets clears and replaces the tags
            // this step uses to find the old rows.
            removeTicketFragments();
            fetchTickets();
        }
    }
}
