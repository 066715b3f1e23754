/*
 * Detects a device clock set back before a voucher's last recorded view and, when it does, expires
 * the voucher. It compares the current time with the voucher's published date, or with the
 * truncated last sync time when that date is the epoch. On tampering it force-expires the node,
 * adds its id to the search history, expires and activates it with the reason recorded, and shows
 * a dialog. Whatever the outcome, the published date and last sync time are then set to now, so
 * each call sets the reference for the next.
 */
package net.synoto.android.crypto;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;
import java.util.HashMap;

import timber.log.Timber;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.util.DateUtils;
import net.synoto.android.util.TicketUtils;
import net.synoto.android.render.VoucherFilter;
import net.synoto.android.storage.AppData;

public class VoucherClockCheck {

    static public boolean checkClockTampering(final Context context, String rootId) {

        boolean clockTampering = false;
        ContentNode root = ModelHolder.getInstance().getNodeById(rootId);
        if (root != null) {
            // See if we can pull the last updated date out of the cached items
            Date lastUpdated = null;

            // With no sync time stored, or a null one, the epoch is used.
            if (AppData.getLastSyncTimes().containsKey(root.getNodeId())) {
                lastUpdated = AppData.getLastSyncTimes().get(root.getNodeId());
                lastUpdated = lastUpdated != null ? DateUtils.truncate(lastUpdated) : new Date(0);
            } else
                lastUpdated = new Date(0);

            // Prefer the voucher's own stored date when it is set
            Date lastSyncedDate = root.getPublished().equals(new Date(0)) ? lastUpdated : root.getPublished();

            if (DateUtils.now().before(lastSyncedDate)) {
                // just auto-expire now
                root.setForceExpired(true);
                ModelHolder.getInstance().saveNode(root, true);
                AppData.getSearchHistory().add(root.getNodeId());
            }

            // A voucher flagged earlier is caught here again through its force-expired flag or its
            // search history entry, even when the clock now looks right.
            if (root.getForceExpired() || AppData.getSearchHistory().contains(root.getNodeId())) {
                root.setExpiry(DateUtils.now());
                ModelHolder.getInstance().saveNode(root, true);
                root.setVoucherState(VoucherFilter.VoucherState.EXPIRED);

                HashMap<String, String> properties = new HashMap<>();
                properties.put("Ticket_ExpiryReason", "Clock Tampering");
                // The published date is read here, before it is overwritten with the current time
                // below.
                properties.put("LastTicketViewDT", DateUtils.formatDate(root.getPublished()));

                TicketUtils.activateTicket(context, root, properties, true);

                // context is cast to Activity, so callers must pass an Activity whenever tampering
                // is found; the dialog is skipped while that activity is finishing.
                if (!((Activity) context).isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    AlertDialog dialog = builder.create();

                    dialog.setTitle(DataCacheHolder.getInstance().getString("Sorry"));
                    dialog.setMessage(DataCacheHolder.getInstance().getString("VoucherClockFraud"));

                    DialogInterface.OnClickListener positiveButtonClickListener =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            };

                    dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            DataCacheHolder.getInstance().getString("OK"),
                            positiveButtonClickListener);

                    dialog.show();
                }

                clockTampering = true;
            }

            // Update the last updated time so that we can use this to work out time tampering
            root.setPublished(DateUtils.now());
            ModelHolder.getInstance().saveNode(root, true);
            AppData.getLastSyncTimes().put(root.getNodeId(), root.getPublished());
        } else
            Timber.e("Voucher found to be null with root Id: %s", rootId);

        return clockTampering;
    }
}
