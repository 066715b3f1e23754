package net.synoto.android.render;

import java.util.ArrayList;
import java.util.Date;

import net.synoto.android.locator.ModelHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.storage.AppData;
import net.synoto.android.util.DateUtils;

public class VoucherFilter {

    public static enum VoucherState {
        ACTIVE,
        AVAILABLE,
        EXPIRED,
        INVALID,
        NONE
    }

    /**
     * Sorts the nodes into three lists: cached, for unexpired nodes with an expiry date; recent,
     * for nodes without an expiry date; and favourite, for expired, timed-out or undisplayable
     * nodes. A node that is not displayable is listed as expired only (isDisplayable) and the
     * rest are still sorted.
     */
    static ArrayList<ContentNode> filterValidNodes(final ArrayList<ContentNode> nodes) {
        AppData.clearCachedNodes();
        AppData.clearRecentNodes();
        AppData.clearFavouriteNodes();

        final ArrayList<ContentNode> displayableNodes = new ArrayList<>();
        Date timeOutDateTime = null;

        for (final ContentNode n : nodes) {

            boolean isDisplayable = isDisplayable(n);
            Date expiryDateTime = null;
            if (!isDisplayable) {
                continue;
            }

            // An expiry equal to the epoch is treated as having no expiry.
            if (n.getExpiry() != null && !n.getExpiry().equals(new Date(0))) {
                expiryDateTime = n.getExpiry();
            }

            if (expiryDateTime != null && !expiryDateTime.equals(new Date(0))) {
                if (expiryDateTime.after(DateUtils.now())) {
                    //If it's after we haven't expired, but the ticket timeout may have passed
                    timeOutDateTime = null;

                    if (n.hasTags() && n.hasTag("Ticket.Timeout")) {
                        timeOutDateTime = DateUtils.parseDate(n.getTagValue("Ticket.Timeout"));
                        if (timeOutDateTime != null) timeOutDateTime = DateUtils.toLocal(timeOutDateTime);   // the timeout is UTC
                        // A ticket timeout that has already passed becomes the node's expiry, and
                        // the node is then treated as expired.
                        if (timeOutDateTime != null && timeOutDateTime.before(DateUtils.now())) {
                            //We have timed out so expiry is the ticket timeout time.
                            n.setExpiry(timeOutDateTime);
                            n.setUpdated(DateUtils.now());
                            ModelHolder.getInstance().saveNode(n, true);
                        } else {
                            timeOutDateTime = null;
                        }
                    }

                    if (timeOutDateTime == null) {
                        AppData.addCachedNode(n);
                        continue;
                    }
                } else {
                    // A node whose expiry equals the current time is put in no list.
                    if (expiryDateTime.before(DateUtils.now())) {
                        AppData.addFavouriteNode(n);
                    }
                    continue;
                }
            } else {
                timeOutDateTime = null;

                if (n.hasTag("Ticket.Timeout")) {
                    timeOutDateTime = DateUtils.parseDate(n.getTagValue("Ticket.Timeout"));
                    if (timeOutDateTime != null) timeOutDateTime = DateUtils.toLocal(timeOutDateTime);   // the timeout is UTC
                    if (timeOutDateTime != null && timeOutDateTime.before(DateUtils.now())) {
                        //We have timed out so expiry is the ticket timeout time.
                        n.setExpiry(timeOutDateTime);
                        n.setUpdated(DateUtils.now());
                        // Both timeout branches save the changed node.
                        ModelHolder.getInstance().saveNode(n, true);
                    } else {
                        timeOutDateTime = null;
                    }
                }

                if (timeOutDateTime == null) {
                    AppData.addRecentNode(n);
                    continue;
                }
            }

            AppData.addFavouriteNode(n);

            displayableNodes.add(n);
        }

        return displayableNodes;
    }

    /**
     * Rejects force-expired nodes, nodes in the search history, and nodes whose last sync time is
     * in the future, adding each of them to the favourites. Otherwise it records the current time
     * as the node's last sync time, so the check has a side effect.
     */
    private static boolean isDisplayable(ContentNode n) {
        if (n.getForceExpired()) {
            AppData.addFavouriteNode(n);
            return false;
        }

        if (AppData.getSearchHistory().contains(n.getNodeId())) {
            AppData.addFavouriteNode(n);
            return false;
        }

        if (AppData.getLastSyncTimes().containsKey(n.getNodeId())) {
            final Date lastSyncTime = (Date) AppData.getLastSyncTimes().get(n.getNodeId());
            if (lastSyncTime != null) {
                if (lastSyncTime.after(DateUtils.now())) {
                    AppData.addFavouriteNode(n);
                    return false;
                }
            }
        }

        AppData.getLastSyncTimes().put(n.getNodeId(), DateUtils.now());
        return true;
    }
}
