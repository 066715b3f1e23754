/*
 * Turns server replies into navigation on Android. A public entry point builds a request and sends
 * it through a ServerClient. Its callback parses the JSON reply into a ContentNode list and
 * applies the first node's ClientAction tags; for dispatchRequest it then also runs
 * processRootNode, which picks an activity to start, a dialog or a toast. The fields nodes,
 * currentNode and currentNodeId hold the latest reply and each callback overwrites them. context
 * can be swapped during back navigation or stack handling, so later launches may come from a
 * different activity. pendingUrl and pendingParams keep the last request so it can be replayed
 * after a login prompt, and logoutPending carries a logout tag to the next intent that is built.
 */
package net.synoto.android.intents;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.synoto.android.BaseActivity;
import net.synoto.android.SplashActivity;
import net.synoto.android.comms.ConnectivityChecker;
import net.synoto.android.comms.NodeJsonParser;
import net.synoto.android.comms.ResponseCallback;
import net.synoto.android.comms.ServerClient;
import net.synoto.android.crypto.KeyManager;
import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.DataCacheHolder;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.locator.WalletStoreHolder;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.model.NodeTree;
import net.synoto.android.model.Triplet;
import net.synoto.android.util.AssetReader;
import net.synoto.android.util.DateUtils;
import net.synoto.android.util.NodeUtils;
import net.synoto.android.util.TicketUtils;
import net.synoto.android.payment.GooglePayPickerActivity;
import net.synoto.android.payment.VZeroPickerActivity;
import net.synoto.android.payment.WebPaymentActivity;
import net.synoto.android.render.BrowserActivity;
import net.synoto.android.render.RenderActivity;
import net.synoto.android.render.TicketMainActivity;
import net.synoto.android.render.WebViewActivity;
import net.synoto.android.storage.AppData;
import net.synoto.android.storage.PreferenceStore;

import org.json.JSONObject;

/**
 * All reply state lives in instance fields, so two requests in flight on one instance overwrite
 * each other's nodes and currentNode in whatever order their callbacks arrive.
 */
public class NavigationEngine {


    /**
     * Starts intents and hosts progress and dialogs. applyClientActions, showSimpleResponse and
     * processRootNode reassign it, so it may no longer be the activity passed to the constructor.
     */
    private Context context;
    private ServerClient httpClient;
    /**
     * Extra key under which navigateToNode passes the first tab to open, active, available or
     * expired, to TicketMainActivity.
     */
    private String tabExtraKey = "DEFAULT_TAB";

    // Response information
    private ArrayList<ContentNode> nodes;
    /**
     * First node of the latest non-empty reply, or the root node after replaceRoot. An empty reply
     * leaves the previous value in place.
     */
    private ContentNode currentNode;
    /**
     * Set only by parseResponse and empty until a non-empty reply arrives; processRootNode does
     * nothing while it is empty. replaceRoot changes currentNode but not this id.
     */
    private String currentNodeId = "";

    // Response fallback
    private String pendingUrl = "";
    /**
     * Body of the last request. GET paths such as fetchPartNode and the core-path query set it to
     * null, so a login replay of those requests is sent with null params.
     */
    private Map<String, String> pendingParams = new HashMap<>();
    /**
     * Set by the LogoutUser tag. The next intent built by processRootNode, completeLogin,
     * requestLogin or the cached branch of dispatchRequest gets force_logout and RootActivity and
     * clears the task, and the flag is reset there.
     */
    private boolean logoutPending = false;

    // Identify new root section
    private boolean loginRoot = false;

    /**
     * Paths that cast context, such as the finishing check in processRootNode, need an Activity
     * here.
     */
    public NavigationEngine(Context context) {
        this.httpClient = new ServerClient();
        this.context = context;
    }

    /**
     * Only BrowserActivity and TicketMainActivity show progress; for any other context, including
     * null, the call does nothing.
     */
    private void showProgress(Context context, boolean show, String label) {
        if (context instanceof BrowserActivity) {
            ((BrowserActivity) context).showProgress(show, label);
        } else if (context instanceof TicketMainActivity) {
            ((TicketMainActivity) context).showProgress(show, label);
        }
    }

    /**
     * Stores the parsed list in nodes. When the list is not empty, its first node becomes current
     * and that node's tags are applied before progress is hidden. Tag handling can finish
     * activities and swap context, so intents built afterwards use the updated context.
     */
    private void parseResponse(String response) {
        timber.log.Timber.d("onSuccessResponse: Received for the httpVolley");
        nodes = NodeJsonParser.parseNodeList(response);

        if (!nodes.isEmpty()) {
            currentNode = nodes.get(0);
            // Both checks are case-sensitive. A payment failure node gets a one-step back action
            // only when it already has tags and lacks that one; a node with no tags is left
            // unchanged.
            if (currentNode.getNodeId().contains("_paymentfailure")
                    && currentNode.getName().contains("Your payment")) {
                if (currentNode.hasTags()) {
                    if (!currentNode.hasTag("ClientAction.Navigate.Back")) {
                        currentNode.setTag("ClientAction.Navigate.Back", "1");
                    }
                }
            }

            // loginRoot stays true until dispatchRequest clears it for a Query or Root request.
            // While it is set, processRootNode adds FLAG_ACTIVITY_NEW_TASK to the page intent.
            if (currentNode.getNodeId().equalsIgnoreCase("login_root") ||
                    currentNode.getNodeId().equalsIgnoreCase("login_signup")) {
                loginRoot = true;
            }

            currentNodeId = currentNode.getNodeId();
            // Runs after currentNodeId is set, so the tag handlers already see the new id.
            applyClientActions(currentNode);
        }
        // Hidden even when the reply held no nodes.
        showProgress(context, false, null);
    }

    /**
     * Returns the first node of the latest response with this type, or null when there are no
     * nodes or no match.
     */
    private ContentNode findNodeByType(String nodeType) {
        ContentNode n = null;
        if (nodes != null && nodes.size() > 0) {
            for (ContentNode node : nodes) {
                // Matching ignores case, so node.queryresult also matches Node.QueryResult.
                if (node.getType().equalsIgnoreCase(nodeType)) {
                    n = node;
                    break;
                }
            }
        }
        return n;
    }

    /**
     * Applies the node's tags in a fixed order: back navigation, bucket clearing, form cache,
     * wallet add and remove, root replacement, node expiry, ticket update and expiry, session
     * reset, logout, sync flag, then populate and set-value tags found by prefix, and last key
     * recovery. Several steps read the fields nodes and context, so nodes must already hold the
     * reply the node came from.
     */
    private void applyClientActions(ContentNode node) {
        if (node.hasTags()) {
            if (node.hasTag("ClientAction.Navigate.Back.ToID")) {
                timber.log.Timber.d("Processing ClientAction.Navigate.Back.ToID complete");
            }


            if (node.hasTag("ClientAction.Navigate.Back")) {
                // The value is the number of steps to go back. A value that is not a number throws
                // NumberFormatException, which nothing here catches.
                int value = Integer.valueOf(node.getTagValue("ClientAction.Navigate.Back"));
                Activity targetContext = null;

                // Works on a clone so pollFirst does not change the shared activity stack.
                ArrayDeque<Activity> tmp = AppData.getActivityStack().clone();
                int count = 0;
                // At least one activity always stays in the clone. A RenderActivity counts as a
                // step but stays open. Ticket and picker screens count and are finished, a root
                // BrowserActivity ends the walk and becomes context, and a non-root browser counts
                // and is finished. Example: value 1 on [TicketMain, Browser, rootBrowser] finishes
                // TicketMain and stops.
                while ((tmp.size() > 1) && (count < value)) {
                    targetContext = tmp.pollFirst();
                    if (targetContext != null) {
                        if (targetContext instanceof RenderActivity) {
                            count++;
                        } else if ((targetContext instanceof TicketMainActivity) ||
                                (targetContext instanceof VZeroPickerActivity)) {
                            count++;
                            targetContext.finish();
                        } else if (((BrowserActivity) targetContext).isRootActivity()) {
                            context = targetContext;
                            timber.log.Timber.d("Activity Context changed");
                            break;
                        } else {
                            count++;
                            targetContext.finish();
                        }
                    }
                }

                // When more than one activity is left, the next one in the clone becomes context;
                // in the example above that is the non-root Browser. Otherwise context falls back
                // to the last activity polled.
                if (tmp.size() > 1) {
                    targetContext = tmp.peekFirst();
                }

                if (targetContext != null) {
                    context = targetContext;
                }

                timber.log.Timber.d("Processing ClientAction.Navigate.Back complete :  %d", value);
            }

            // Only the first bucket whose id matches, ignoring case, is cleared. The list is
            // written back even when nothing matched.
            if (node.hasTag("ClientAction.Bucket.Clear")) {
                String id = node.getTagValue("ClientAction.Bucket.Clear");
                ArrayList<NodeTree> buckets = AppData.getBuckets();
                for (NodeTree n : buckets) {
                    if (n.getId().equalsIgnoreCase(id)) {
                        n.clear();
                        break;
                    }
                }
                AppData.setBuckets(buckets);
                timber.log.Timber.d("Processing ClientAction.Bucket.Clear complete");
            }

            if (node.hasTag("ClientAction.Bucket.removeItem")) {
                node.getTagValue("ClientAction.Bucket.removeItem");
                timber.log.Timber.d("Processing ClientAction.Bucket.removeItem complete");
            }

            if (node.hasTag("ClientAction.Forms.ClearCache")) {
                String value = node.getTagValue("ClientAction.Forms.ClearCache");
                // Any value containing the digit 1, such as 10 or 01, clears preferences, so the
                // first check adds no case of its own.
                if (value.equalsIgnoreCase("1") || value.contains("1"))
                    AppData.clearPreferences();
                timber.log.Timber.d("Processing ClientAction.Forms.ClearCache complete");
            }

            if (node.hasTag("ClientAction.Wallet.Add")) {

                String json = node.getTagValue("ClientAction.Wallet.Add");
                // Carriage returns, newlines and every backslash are removed before parsing, so a
                // value sent with escaped quotes parses as plain JSON.
                json = json.replace("\r", "");
                json = json.replace("\n", "");
                json = json.replace("\\", "");

                try {
                    // desc and type default to empty strings when absent, and the cleaned JSON
                    // text is stored as the item. A parse or store failure is logged and the tag
                    // is still logged as complete.
                    JSONObject obj = new JSONObject(json);
                    String desc = "";
                    String type = "";
                    if (obj.has("desc")) {
                        desc = obj.getString("desc");
                    }
                    if (obj.has("type")) {
                        type = obj.getString("type");
                    }
                    timber.log.Timber.d("AddWalletItem result %d", WalletStoreHolder.getInstance().add(desc, type, json));
                } catch (Exception e) {
                    timber.log.Timber.e("Exception with Json: %s", e.getLocalizedMessage());
                }

                timber.log.Timber.d("Processing ClientAction.Wallet.Add complete");
            }

            if (node.hasTag("ClientAction.Wallet.Remove")) {
                String id = node.getTagValue("ClientAction.Wallet.Remove");
                // The tag value goes to deleteByJson unchanged, and its result is only logged.
                timber.log.Timber.d("DeleteWalletItem result %d", WalletStoreHolder.getInstance().deleteByJson(id));
                timber.log.Timber.d("Processing ClientAction.Wallet.Remove complete");
            }

            // replaceRoot clears the model, finishes every activity in the shared stack and stores
            // the current reply again.
            if (node.hasTag("ClientAction.Navigate.ReplaceRoot")) {
                replaceRoot();
                timber.log.Timber.d("Processing ClientAction.Navigate.ReplaceRoot complete");
            }

            node.hasTag("ClientAction.View.Refresh");

            node.hasTag("ClientAction.View.Replace");

            if (node.hasTag("ClientAction.Nodes.ForceExpiry")) {
                // The value is a pipe-separated id list; a|b expires nodes a and b. Only the whole
                // string is trimmed, so spaces around inner ids stay.
                String value = node.getTagValue("ClientAction.Nodes.ForceExpiry").trim();
                String[] ids = value.split("\\|");
                for (String id : ids) {
                    ModelHolder.getInstance().expireNode(id);
                }
                timber.log.Timber.d("Processing ClientAction.Nodes.ForceExpiry complete");
            }

            if (node.hasTag("ClientAction.Tickets.Update")) {
                // Passes the whole response list, not just this node, to be stored in the background.
                ModelHolder.getInstance().updateVouchers(nodes, false);
            }

            if (node.hasTag("ClientAction.Tickets.ForceExpiry")) {
                String value = node.getTagValue("ClientAction.Tickets.ForceExpiry");
                // This value is not trimmed. Each voucher is looked up in the model and passed to
                // activateTicket with empty params and true; an id with no cached node passes
                // null.
                String[] ids = value.split("\\|");
                for (String id : ids) {
                    HashMap<String, String> params = new HashMap<>();
                    ContentNode voucher = ModelHolder.getInstance().getNode(id);
                    timber.log.Timber.d("Expire Voucher ID : %s", id);
                    TicketUtils.activateTicket(context, voucher, params, true);
                }
            }

            if (node.hasTag("ClientAction.Session.Reset")) {
                // Only a BrowserActivity context can log out here. showSimpleResponse also reads
                // this tag to decide on a toast.
                if (context instanceof BrowserActivity) {
                    ((BrowserActivity) context).logout();
                }
            }

            node.hasTag("ClientAction.Session.ResetVouchers");

            node.hasTag("ClientAction.Session.ExpireVouchers");

            if (node.hasTag("ClientAction.Navigate.LogoutUser")) {
                // Preferences are cleared and the root is replaced at once; the flag marks the
                // next launched intent as a forced logout.
                logoutPending = true;
                AppData.clearPreferences();
                replaceRoot();
            }

            node.hasTag("ClientAction.Controls.ReEnableControl");

            if (node.hasTag("ClientAction.ShowTicketUnlockRequest")) {
                String value = node.getTagValue("ClientAction.ShowTicketUnlockRequest");
                // Exactly 1, ignoring case, sets sync pending; any other value clears it.
                if (value.equalsIgnoreCase("1")) {
                    AppData.setSyncPending(true);
                } else {
                    AppData.setSyncPending(false);
                }
            }


            // Walks every tag by prefix, so several populate or set-value tags on one node are all
            // applied, in tag order.
            for (Triplet tri : node.getTags()) {
                if (tri.getSecond().startsWith("ClientAction.Bucket.Populate")) {
                    String bucketString = tri.getSecond();
                    // The bucket id is the text after the last dot:
                    // ClientAction.Bucket.Populate.cart gives cart, and a bare
                    // ClientAction.Bucket.Populate gives Populate.
                    String bucketId = bucketString.substring(bucketString
                            .lastIndexOf('.') + 1);
                    timber.log.Timber.d("Identified Bucket Id: %s", bucketId);
                    String bucketValue = tri.getThird();
                    timber.log.Timber.d("Tag value of bucket id is: %s", bucketValue);

                    boolean bucketExists = false;
                    // The tag's third value holds a JSON node list. This local list shadows the
                    // field nodes for the rest of the block.
                    List<ContentNode> nodes = NodeJsonParser
                            .parseNodeList(bucketValue);

                    ArrayList<NodeTree> cBucket = AppData.getBuckets();
                    // Every bucket whose id matches exactly gets one copy of each purchaseable
                    // node. This match is case-sensitive, unlike Bucket.Clear, and other node
                    // types are skipped.
                    for (NodeTree n : cBucket) {
                        if (n.getId().equals(bucketId)) {
                            for (ContentNode node1 : nodes) {
                                if (node1.getType().equals("Node.Orderable.Purchaseable")) {
                                    n.addCopies(node1, 1);
                                }
                            }
                            bucketExists = true;
                        }
                    }

                    // Without a match, a new bucket named Populated is appended with the same
                    // purchaseable copies.
                    if (!bucketExists) {
                        NodeTree nTree = new NodeTree("Populated", bucketId);
                        for (ContentNode node1 : nodes) {
                            if (node1.getType().equals("Node.Orderable.Purchaseable")) {
                                nTree.addCopies(node1, 1);
                            }
                        }
                        cBucket.add(nTree);
                    }
                    timber.log.Timber.d("Updating bucket list");
                    // Written back after each populate tag, so a later tag sees the buckets an
                    // earlier one added.
                    AppData.setBuckets(cBucket);
                } else if (tri.getSecond().startsWith(
                        "ClientAction.Forms.SetValue")) {
                    String key = tri.getSecond();
                    // Uses the same suffix rule: ClientAction.Forms.SetValue.email stores the
                    // tag's third value under email.
                    key = key.substring(key.lastIndexOf('.') + 1);
                    AppData.putPreference(key, tri.getThird());
                }
            }

            if (node.hasTag("ClientAction.InitiateKeyRecovery")) {

                // The last update goes back to the epoch and cached vouchers are dropped, so the
                // next fetchVouchers asks from the start. A new key is then made and its public
                // key registered.
                AppData.setLastUpdate(new Date(0));
                ModelHolder.getInstance().removeVouchers();
                KeyManager km = new KeyManager(AppContextHolder.getContext());
                km.renewKey();
                KeyManager.registerPublicKey(km, AppContextHolder.getContext());

            }
        }
    }

    /**
     * Runs when the server returns a user node. It fetches vouchers and then, if a request was
     * stored before login, replays it with the saved request url and params. Finally it leaves the
     * login screen.
     */
    private void completeLogin() {
        // fetchVouchers stores its own callback through AppData.setCallback. Unless another
        // request replaces it, that is the callback the replay below reads from
        // AppData.getCallback.
        fetchVouchers(AppData.getLastUpdate(), null, true);

        // processRootNode saves this url on an authentication error. It is cleared right after
        // sending, so the replay happens once.
        if (!AppData.getSavedRequestUrl().isEmpty()) {
            ResponseCallback cb = new ResponseCallback() {
                @Override
                public void onError(String err) {
                    showProgress(context, false, null);

                    // The stored callback gets the error once and is then cleared.
                    if (AppData.getCallback() != null) {
                        AppData.getCallback().onError(err);
                        AppData.setCallback(null);
                    }
                    timber.log.Timber.e("Error response in sending previous message. %s", err);
                }

                @Override
                public void onSuccess(String payload) {

                    if (AppData.getCallback() != null) {
                        AppData.getCallback().onSuccess(payload);
                        AppData.setCallback(null);
                    }

                    // Parsing runs after the stored callback, so the replayed reply's tags are
                    // applied before the browser intent is built.
                    parseResponse(payload);

                    // Default target. A pending logout swaps in a factory-built intent that forces
                    // logout on a cleared task, and that intent is started at once.
                    Intent intent = new Intent(context, BrowserActivity.class);
                    if (logoutPending) {
                        logoutPending = false;
                        intent = BrowserIntentFactory.createBrowserIntent(context);
                        intent.putExtra("force_logout", true);
                        intent.putExtra("RootActivity", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("NodeID", currentNodeId);
                        context.startActivity(intent);
                    }

                    // A ReplaceRoot value of exactly 1 makes the browser a new root task. Without
                    // the tag the nodes are added here; with it replaceRoot has already stored
                    // them during parsing.
                    if (currentNode.hasTag("ClientAction.Navigate.ReplaceRoot")) {
                        String replaceRoot = currentNode.getTagValue("ClientAction.Navigate.ReplaceRoot");
                        if (!replaceRoot.isEmpty()) {
                            if (replaceRoot.equalsIgnoreCase("1")) {
                                timber.log.Timber.d("Replacing Root node on login");
                                intent.putExtra("RootActivity", true);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            }
                        }

                    } else {
                        ModelHolder.getInstance().addNodes(nodes, false);
                    }

                    // Error, simple and empty responses do not open a browser.
                    if (nodes != null && !nodes.isEmpty() && !nodes.get(0).getType().contains("Error") && !nodes.get(0).getType().contains("Node.Internal.SimpleResponse")) {
                        intent.putExtra("NodeID", currentNodeId);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        // A simple response is shown in place. Error replies and empty lists start
                        // nothing.
                        if (nodes != null && !nodes.isEmpty() && nodes.get(0).getType().equalsIgnoreCase("Node.Internal.SimpleResponse")) {
                            showSimpleResponse();
                        }
                    }
                }
            };
            timber.log.Timber.d("Sending previous stored message");
            // The saved params go with it; they are null when the original request was a GET.
            httpClient.sendRequest(AppData.getSavedRequestUrl(), cb,
                    AppData.getSavedRequestParams());

            // Shown after sending. On error the callback hides it; on success parseResponse does.
            showProgress(context, true, "");
            // Clearing the url lets dispatchRequest and fetchPartNode build new urls again, since
            // they reuse the saved url while both it and pendingUrl are set.
            AppData.setSavedRequestUrl("");
        }

        // The flag holds requestLogin's argument. When it is set, login continues to
        // TicketMainActivity, and context must be a BrowserActivity because it is cast without a
        // check.
        if (AppData.isTicketsAfterLogin()) {
            // Vouchers are fetched a second time only when an auth header is stored, this time
            // with the completion callback and background storing.
            if(!StorageHolder.getInstance().getString("AuthHeader").isEmpty()) {
                fetchVouchers(AppData.getLastUpdate(), AppData.getCompletionCallback(), false);
            }

            Toast.makeText(context, DataCacheHolder.getInstance().getString("YouHaveBeenLoggedIn"), Toast.LENGTH_SHORT).show();
            ((BrowserActivity) context).finish();

            Intent in = new Intent(context, TicketMainActivity.class);
            context.startActivity(in);


        } else {
            // Without the flag only a BrowserActivity is finished; any other context stays open
            // and only the toast shows.
            Toast.makeText(context, DataCacheHolder.getInstance().getString("YouHaveBeenLoggedIn"), Toast.LENGTH_SHORT).show();
            if (context instanceof BrowserActivity) {
                ((BrowserActivity) context).finish();
            }
        }
    }

    /**
     * Decides what the latest reply means from the current node's type, in this order: internal
     * error dialog, simple response, authentication required, user (login done), link, the two
     * payment pickers, shareable content, and otherwise a query result or a plain page. It expects
     * parseResponse to have just run for the same payload. Nothing happens while currentNodeId is
     * empty.
     */
    private void processRootNode() {
        timber.log.Timber.d("processRootNodeType : starting the process the root node");
        // Looked up before the branches. A node of this type anywhere in the list, not only the
        // first, sends the final branch down the query-result path.
        ContentNode queryResultNode = findNodeByType("Node.QueryResult");

        if (!currentNodeId.isEmpty()) {
            timber.log.Timber.d("processRootNodeType : %s", currentNode.getType());
            if (currentNode.getType().equalsIgnoreCase("Node.Internal.Error")) {

                // The name is formatted before display, and the OK button only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final AlertDialog errDialog = builder.create();
                errDialog.setTitle(DataCacheHolder.getInstance().getString("Sorry"));
                errDialog.setMessage(AssetReader.formatText(currentNode.getName()));
                errDialog.setButton(
                        AlertDialog.BUTTON_POSITIVE,
                        DataCacheHolder.getInstance().getString("OK"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                errDialog.show();
            } else if (currentNode.getType().equalsIgnoreCase("Node.Internal.SimpleResponse")) {
                showSimpleResponse();
            } else if (currentNode.getType().equalsIgnoreCase("Node.Internal.AuthenticationRequiredError")) {
                // Saves the request that got this error so completeLogin can replay it.
                // tickets-after-login is forced off, so requestLogin always gets false from here.
                AppData.setSavedRequestUrl(pendingUrl);
                AppData.setSavedRequestParams(pendingParams);
                AppData.setTicketsAfterLogin(false);
                requestLogin(AppData.isTicketsAfterLogin(), AppData.getCompletionCallback());
            } else if (currentNode.getType().equalsIgnoreCase("Node.Internal.User")) {
                // A user node means sign-in succeeded.
                completeLogin();
            } else if (currentNode.getType().equalsIgnoreCase("Node.Link")) {
                // Link nodes are stored with true and then followed by id through navigateToNode,
                // which may send another request.
                ModelHolder.getInstance().addNodes(nodes, true);
                navigateToNode(currentNodeId);
            } else if (currentNode.getType().equalsIgnoreCase("Node.FormControls.PayWithGooglePicker")) {
                ModelHolder.getInstance().addNodes(nodes, false);
                // Both payment pickers store the nodes and start their own activity with the
                // picker node's id.
                Intent wrapperActivity = new Intent(context, GooglePayPickerActivity.class);
                wrapperActivity.putExtra("NodeID", currentNode.getNodeId());
                context.startActivity(wrapperActivity);
            } else if (currentNode.getType().equalsIgnoreCase("Node.FormControls.VZeroPicker")) {
                ModelHolder.getInstance().addNodes(nodes, false);
                Intent wrapperActivity = new Intent(context, VZeroPickerActivity.class);
                wrapperActivity.putExtra("NodeID", currentNode.getNodeId());
                context.startActivity(wrapperActivity);
            } else if (currentNode.hasTag("ContentShareable")) {
                // Only the value 1 shares. The first child of the current node supplies the shared
                // uri. With no child, the intent gets neither action nor text, and the chooser is
                // still started and the sharing flag set.
                String value = currentNode.getTagValue("ContentShareable");
                if (value.equalsIgnoreCase("1")) {
                    Intent intent = new Intent();
                    ArrayList<ContentNode> targets = NodeUtils.filterByParentId(currentNodeId, nodes);
                    if (targets.size() > 0) {
                        intent.putExtra(Intent.EXTRA_TEXT, targets.get(0).getUri());
                        intent.setType("text/plain");
                        intent.setAction(Intent.ACTION_SEND);
                    }

                    context.startActivity(Intent.createChooser(intent, DataCacheHolder.getInstance().getString("SendTo")));
                    AppData.setSharingContent(true);
                }
            } else {
                Intent intent;
                if (queryResultNode != null) {
                    // Vouchers are stored in the foreground and then auto-activation runs. A
                    // non-empty result message is shown as a long toast and marks the view as
                    // coming from a web ticket.
                    ModelHolder.getInstance().updateVouchers(nodes, true);
                    boolean transitioningFromWebTicket = false;
                    String result = TicketUtils.autoActivateTickets();
                    if (!result.isEmpty()) {
                        Toast.makeText(AppContextHolder.getContext(), result, Toast.LENGTH_LONG).show();
                        transitioningFromWebTicket = true;
                    }

                    queryResultNode.setParentId("");

                    // Only voucher results open the wallet view; any other common child type
                    // returns without starting an activity.
                    if (queryResultNode.getCommonChildType().equalsIgnoreCase("Node.Voucher")) {

                        // Drop the nodes that alias the voucher before storing.
                        ArrayList<ContentNode> updateNodes = new ArrayList<>(nodes);
                        // Iterates a copy so removing from nodes does not disturb the loop. Every
                        // node that lists the query result's id among its aliases is removed.
                        for (ContentNode n : updateNodes) {
                            if (n.getAliases().contains(queryResultNode.getNodeId())) {
                                nodes.remove(n);
                            }
                        }
                        ModelHolder.getInstance().addNodes(nodes, true);

                        timber.log.Timber.i("BrowserTotalNum : %s", String.valueOf(AppData.getActivityStack().size()));

                        intent = new Intent(context, BrowserActivity.class);
                        intent.putExtra("NodeID", currentNodeId);
                        intent.putExtra("TicketWalletViewOption", true);


                        if (transitioningFromWebTicket) {
                            intent.putExtra("TicketWalletViewActive", true);
                        }

                        // The root of the remaining nodes decides; a ReplaceRoot of 1 starts the
                        // wallet view on a cleared task.
                        String replaceRoot = NodeUtils.getRootNode(nodes).getTagValue("ClientAction.Navigate.ReplaceRoot");
                        if (!replaceRoot.isEmpty()) {
                            if (replaceRoot.equalsIgnoreCase("1")) {
                                intent.putExtra("RootActivity", true);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            }
                        }

                        // A pending logout applies on top of the above: force_logout is added and
                        // the flag reset.
                        if (logoutPending) {
                            logoutPending = false;
                            intent.putExtra("force_logout", true);
                            intent.putExtra("RootActivity", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }



                    } else {
                        return;
                    }
                } else {
                    // Stored with false, as in the picker and login paths, before the page is
                    // opened.
                    ModelHolder.getInstance().addNodes(nodes, false);

                    // SimpleRequest: hand the nodes to the hosting activity's form dialog
                    if (currentNode.getType().equalsIgnoreCase("Node.Internal.SimpleRequest")) {
                        if (context instanceof BrowserActivity) {
                            ((BrowserActivity) context).showFormDialog(nodes);
                        } else if (context instanceof RenderActivity) {
                            ((RenderActivity) context).showFormDialog(nodes);
                        }
                        return;
                    }

                    // A ShowInParent tag of bottom reloads the node inside the current browser
                    // instead of opening a screen. When context is not a BrowserActivity the cast
                    // throws ClassCastException, which is logged, and nothing is opened.
                    String showMode = ModelHolder.getInstance().getNode(currentNodeId).getTagValue("Style.Page.ShowInParent");
                    if (showMode.equalsIgnoreCase("bottom")) {
                        try {
                            ((BrowserActivity) context).reloadNode(currentNodeId);
                            return;
                        } catch (Exception e) {
                            timber.log.Timber.e("Exception casting to browserActivity: %s", e.getLocalizedMessage());
                            return;
                        }
                    } else {
                        timber.log.Timber.d("processRootNodeType: Need to start a BrowserActivity for root node %s", currentNodeId);

                        // Without a context no page can be opened, so the reply is stored but not
                        // shown.
                        if (context == null) {
                            timber.log.Timber.d("processRootNodeType : mContext is null");
                            return;
                        }
                        intent = new Intent(context, screenFor(currentNodeId));
                        intent.putExtra("NodeID", currentNodeId);

                        // ReplaceRoot is checked before isRootContent. Either one with value 1
                        // makes the new screen a root on a cleared task.
                        ContentNode node = ModelHolder.getInstance().findTopNode(nodes);
                        String replaceRoot = node.getTagValue("ClientAction.Navigate.ReplaceRoot");
                        String isRootContent = node.getTagValue("isRootContent");
                        if (!replaceRoot.isEmpty() && replaceRoot.equalsIgnoreCase("1")) {
                            intent.putExtra("RootActivity", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        } else if (!isRootContent.isEmpty() && isRootContent.equalsIgnoreCase("1")) {
                            intent.putExtra("RootActivity", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }

                        // A pending logout also forces a root. Otherwise a login root reply only
                        // adds FLAG_ACTIVITY_NEW_TASK, without clearing the task.
                        if (logoutPending) {
                            logoutPending = false;
                            intent.putExtra("force_logout", true);
                            intent.putExtra("RootActivity", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        } else if (loginRoot) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }

                        timber.log.Timber.d("processRootNodeType: Starting the activity in ");

                        // If the current activity is closing, the first activity is taken off the
                        // shared stack and used instead; pollFirst removes it from that stack.
                        if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
                            timber.log.Timber.d("Activity context lost try to use the next one");
                            context = AppData.getActivityStack().pollFirst();
                        }
                    }
                }

                // Both the voucher path and the page path reach this point with intent set; every
                // other path has returned.
                context.startActivity(intent);
            }
        }
    }

    /**
     * Shows the current simple response as a toast or as an Information dialog. A session reset
     * tag or DisplayAsToast of 1 gives a toast. Otherwise a name containing claimed opens a
     * dialog, and any other name shows nothing. The dialog branch casts context to BrowserActivity
     * to ask whether it is a root.
     */
    private void showSimpleResponse() {
        if (currentNode.hasTag("ClientAction.Session.Reset")
                || (currentNode.hasTag("DisplayAsToast")
                && currentNode.getTagValue("DisplayAsToast").equalsIgnoreCase("1"))) {
            // An empty name skips the toast but still reaches the claimed check below.
            if (!currentNode.getName().isEmpty())
                Toast.makeText(context, currentNode.getName(), Toast.LENGTH_LONG).show();
            // Both checks are case-sensitive: Ticket claimed finishes the current activity, while
            // Ticket not claimed leaves it open.
            if (currentNode.getName().contains("claimed")) {
                if (!currentNode.getName().contains("not"))
                    ((Activity) context).finish();
            }
        } else if (currentNode.getName().contains("claimed")) {

            if (!((BrowserActivity) context).isRootActivity()) {
                int count = 0;
                Activity next = null;
                // Takes the second entry of the stack. With fewer than two entries next stays
                // null, and context is kept.
                for (Activity a : AppData.getActivityStack()) {
                    if (count == 1) {
                        next = a;
                    }
                    count++;
                }
                // The current activity is finished and the dialog is built on the next one, so the
                // dialog is not attached to a closing activity.
                if (next != null) {
                    ((Activity) context).finish();
                    context = next;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final AlertDialog errDialog = builder.create();
                errDialog.setTitle(DataCacheHolder.getInstance().getString("Information"));
                errDialog.setMessage(AssetReader.formatText(currentNode.getName()));
                errDialog.setButton(
                        AlertDialog.BUTTON_POSITIVE,
                        DataCacheHolder.getInstance().getString("OK"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                errDialog.show();


            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final AlertDialog errDialog = builder.create();
                errDialog.setTitle(DataCacheHolder.getInstance().getString("Information"));
                errDialog.setMessage(AssetReader.formatText(currentNode.getName()));
                errDialog.setButton(
                        AlertDialog.BUTTON_POSITIVE,
                        DataCacheHolder.getInstance().getString("OK"),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // A query-result child type restarts from the splash screen on a
                                // cleared task and finishes this activity.
                                if (currentNode.getCommonChildType().equalsIgnoreCase("Node.QueryResult")) {

                                    // Launch SPLASH activity
                                    Intent intent = new Intent(context,
                                            SplashActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    context.startActivity(intent);
                                    ((Activity) context).finish();

                                } else if (context instanceof SplashActivity) {
                                    ((Activity) context).finish();

                                    // From the splash screen, OK opens the brand content id that
                                    // replaceRoot stored, as a new root browser. On any other
                                    // context OK only closes the dialog.
                                    String contentID = StorageHolder.getInstance().getString("BrandContent");

                                    Intent intent = new Intent(context,
                                            BrowserActivity.class);
                                    intent.putExtra("NodeID", contentID);
                                    intent.putExtra("RootActivity", true);

                                    context.startActivity(intent);

                                }
                            }
                        });
                errDialog.show();
            }
        }
    }

    /**
     * Resets the app to the root of the latest reply. The model is cleared, every activity in the
     * shared stack is finished, the last update goes to the epoch, and the reply nodes are stored
     * again. The root's id is saved as BrandContent and the root becomes currentNode, while
     * currentNodeId keeps the first node's id.
     */
    private void replaceRoot() {
        currentNode = NodeUtils.getRootNode(nodes);
        ModelHolder.getInstance().clearDb();
        timber.log.Timber.d("Clearing the activity stack");
        timber.log.Timber.d("replaceRootActivity: GlobalActivity stack count Start: %d", AppData.getActivityStack().size());
        // The loop only calls finish on each entry and does not remove any from the stack; the two
        // logged counts show the size before and after.
        Iterator<Activity> iterator = AppData.getActivityStack().iterator();
        while (iterator.hasNext()) {
            Activity s = iterator.next();
            s.finish();
        }

        timber.log.Timber.d("replaceRootActivity: GlobalActivity stack count End: %d", AppData.getActivityStack().size());

        AppData.setLastUpdate(new Date(0));
        ModelHolder.getInstance().addNodes(nodes, true);
        StorageHolder.getInstance().putString("BrandContent", currentNode.getNodeId());
    }

    private void fetchPartNode(String part, ResponseCallback cb) {
        String tmp;

        // Process part:// paths.
        if (part.contains("?")) {
            String[] targetNode = part.split("\\?");
            tmp = targetNode[0].substring(7, targetNode[0].length());
            tmp = tmp.replace('.', '/');
            tmp = tmp + "?" + targetNode[1];
        } else {
            tmp = part.substring(7, part.length());
            tmp = tmp.replace('.', '/');
        }

        String url;
        // While both the saved url and pendingUrl are set, the saved url is fetched instead and
        // pendingUrl is left as is. Otherwise the new url becomes pendingUrl with null params.
        if (AppData.getSavedRequestUrl().isEmpty() || pendingUrl.isEmpty()) {
            url = AppData.getApiBaseUrl() + tmp;
            pendingUrl = url;
            pendingParams = null;
        } else {
            url = AppData.getSavedRequestUrl();
        }
        httpClient.request(url, cb);
    }

    /** A page with a Node.GeoTag child is a map page, which RenderActivity shows; other pages BrowserActivity. */
    private static Class<? extends Activity> screenFor(String pageId) {
        // The first geo tag child decides; a page with no cached children gets BrowserActivity.
        for (ContentNode child : ModelHolder.getInstance().getChildren(pageId)) {
            if (child.getType().equalsIgnoreCase("Node.GeoTag")) return RenderActivity.class;
        }
        return BrowserActivity.class;
    }

    /**
     * Follows a cached node. A link url or a target id is taken from the node by its type.
     * Internal links act on their last path segment, web and other scheme links are opened by
     * other activities, and what remains becomes an Alias or Query request. Only the Query form is
     * passed to dispatchRequest. An id with no cached node is only logged.
     */
    public void navigateToNode(String nodeId) {

        Map<String, String> params = new HashMap<>();
        ContentNode tmp = ModelHolder.getInstance().getNode(nodeId);

        if (tmp == null) {
            timber.log.Timber.e("Failed to fetch Node Object with ID: " + nodeId);
            return;
        }

        String linkUrl = "";
        String id = "";

        // Link control
        if (tmp.getType().equalsIgnoreCase("Node.GeoTag")) {
            if (!tmp.getTags().isEmpty()) {
                linkUrl = tmp.getTagValue("ClickLinkUri");
            }
        } else if (tmp.getType().equalsIgnoreCase("Node.Link")) {
            linkUrl = tmp.getUri();
        } else if (tmp.getType().equalsIgnoreCase("Node.Media.Image")) {
            if (tmp.getUri().startsWith("part://") || tmp.getLinkUri().startsWith("internal://")) {
                linkUrl = tmp.getLinkUri();
            } else {
                id = tmp.getLinkUri();
            }
            // Button control
        } else if (tmp.getType().equalsIgnoreCase("Node.FormControls.Button") ||
                tmp.getType().equalsIgnoreCase("Node.FormControls.VZeroPicker") ||
                tmp.getType().equalsIgnoreCase("Node.FormControls.PayWithGooglePicker")) {

            if (tmp.getUri().startsWith("part://")) {
                linkUrl = tmp.getTargetUri();
            } else {
                id = tmp.getTargetUri();
            }
        } else if (tmp.getType().equalsIgnoreCase("Node") && tmp.hasTag("Node.Type")) {
            id = tmp.getTagValue("Node.TargetUri");
        }

        // Internal links: the last path segment names the target.
        if (linkUrl.startsWith("synoto://") || linkUrl.startsWith("internal://") ||
                linkUrl.startsWith("http://short.example")) {

            // The last path segment names the target; a link ending in /tickets_activelist opens
            // the active ticket tab.
            String[] newId = linkUrl.split("/");
            id = newId[newId.length - 1];

            if (id.equalsIgnoreCase("tickets")) {
                timber.log.Timber.e("NOT IMPLEMENTED. %s", linkUrl);
                return;
            } else if (id.equalsIgnoreCase("tickets_activelist")) {
                // Ticket tabs open only when an auth header is stored; otherwise the link does
                // nothing.
                if ( !StorageHolder.getInstance().getString("AuthHeader").isEmpty()) {
                    Intent intent = new Intent(context, TicketMainActivity.class);
                    intent.putExtra(tabExtraKey, "active");
                    context.startActivity(intent);
                }
                return;
            } else if (id.equalsIgnoreCase("tickets_availablelist")) {
                if ( !StorageHolder.getInstance().getString("AuthHeader").isEmpty()) {
                    Intent intent = new Intent(context, TicketMainActivity.class);
                    intent.putExtra(tabExtraKey, "available");
                    context.startActivity(intent);
                }
                return;
            } else if (id.equalsIgnoreCase("tickets_expiredlist")) {
                if ( !StorageHolder.getInstance().getString("AuthHeader").isEmpty()) {
                    Intent intent = new Intent(context, TicketMainActivity.class);
                    intent.putExtra(tabExtraKey, "expired");
                    context.startActivity(intent);
                }
                return;
            } else if (id.startsWith("back?id=")) {
                ((BrowserActivity) context).finish();
                return;
            } else if (id.equalsIgnoreCase("back")) {
                timber.log.Timber.e("NOT IMPLEMENTED. %s", linkUrl);
                return;

            } else if (id.equalsIgnoreCase("home")) {
                timber.log.Timber.e("NOT IMPLEMENTED. %s", linkUrl);
                return;
            } else if (id.equalsIgnoreCase("activetickets")) {
                timber.log.Timber.e("NOT IMPLEMENTED. %s", linkUrl);
                return;
            }
        } else if (linkUrl.startsWith("http://") || linkUrl.startsWith("https://")) {
            // Link.HandleExternal of 0 keeps the page in the app in a WebViewActivity and passes
            // any Link.JSRules tag. Any other value, or no tag, falls through to the payment and
            // external checks.
            if (tmp.hasTag("Link.HandleExternal") && tmp.getTagValue("Link.HandleExternal").equalsIgnoreCase("0")) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("Uri", linkUrl);
                if (tmp.hasTag("Link.JSRules")) {
                    intent.putExtra("LinkJSRules", tmp.getTagValue("Link.JSRules"));
                }
                context.startActivity(intent);
                return;
            }
            // Tests the node's own uri, not linkUrl. A match opens WebPaymentActivity for a
            // result, with the node's Payment.Ref tag.
            if (tmp.getUri().contains("deltictickit")) {
                Intent intent = new Intent(context, WebPaymentActivity.class);
                intent.putExtra("URL", tmp.getUri());
                intent.putExtra("PaymentRef", tmp.getTagValue("Payment.Ref"));
                ((Activity) context).startActivityForResult(intent, 4722);
                return;
            }
            // Any other web link is handed to whatever app handles ACTION_VIEW for the node's uri.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tmp.getUri()));
            context.startActivity(intent);
            return;
        } else if (id.startsWith("http://") || id.startsWith("https://")) {
            // If we target a webpage go dump it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(id));
            context.startActivity(intent);
            return;
        } else if (!linkUrl.isEmpty() && !linkUrl.startsWith("part://")) {
            // Other schemes are handed to the system (part:// links are queried below). If starting the activity throws, a child
            // Node.Link named "android" is tried instead.
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(tmp.getUri()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            } catch (Exception e) {
                // Fall back to a child "android" link when the uri cannot be opened.
                try {
                    ContentNode androidLink = null;
                    for (ContentNode child : ModelHolder.getInstance().getChildNodes(tmp.getNodeId())) {
                        if (child.getType().equalsIgnoreCase("Node.Link") && child.getName().equalsIgnoreCase("android")) {
                            androidLink = child;
                            break;
                        }
                    }
                    if (androidLink != null) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(androidLink.getUri()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        return;
                    }
                } catch (Exception e2) {
                    timber.log.Timber.e("Exception starting navigation: %s", e2.getLocalizedMessage());
                }
            }
        }

        if(id.isEmpty()) {
            id = tmp.getNodeId();
        }

        // Alias link.
        if (!tmp.getAliasUri().isEmpty()) {
            // Alias nodes are named by their own node id rather than by a query string.
            params.put("InitType", "Alias");
            params.put("NodeIDToQuery", tmp.getNodeId());
        } else {
            // DirectLink
            params.put("InitType", "Query");
            // Default query by id: id abc gives //@ID='abc'. dispatchRequest strips these marks
            // again to look the node up in the cache.
            params.put("Query", "//@ID='" + id + "'");

            if (tmp.getType().equalsIgnoreCase("Node.Link")) {
                if (tmp.getUri().startsWith("part://")) {
                    params.put("InitType", "Query");
                    params.put("Query", tmp.getUri());
                }
                if (tmp.hasTag("Link.ProgressCaption")) {
                    params.put("ProgressCaption", tmp.getTagValue("ProgressCaption"));
                }
            } else if (tmp.getType().equalsIgnoreCase("Node.Media.Image")) {
                if (tmp.getUri().startsWith("part://")) {
                    params.put("InitType", "Query");
                    params.put("Query", tmp.getLinkUri());
                }
            } else if (tmp.getType().equalsIgnoreCase("Node.GeoTag")) {
                if (linkUrl.startsWith("part://")) {
                    params.put("InitType", "Query");
                    params.put("Query", linkUrl);
                }

                if (tmp.hasTag("Link.ProgressCaption")) {
                    params.put("ProgressCaption", tmp.getTagValue("ProgressCaption"));
                }
            }

            // The node itself goes along; dispatchRequest posts its encoded XML when the queried
            // id is cached.
            dispatchRequest(tmp, params);
        }
    }

    /**
     * Maps InitType to a request kind, builds a callback that runs parseResponse and then
     * processRootNode, registers it with AppData and sends the matching request. Query and Root
     * first check the cache and open a screen with no request when the node has children and is
     * not expired. Several kinds record pendingUrl and pendingParams so an authentication error
     * can replay them.
     */
    public void dispatchRequest(ContentNode node, Map<String, String> params) {
        // params must contain InitType; a switch on a null string throws NullPointerException.
        final String value = params.get("InitType");
        String queryPath;
        String url = "";
        int flag = -1;

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onError(String err) {
                showProgress(context, false, null);
            }

            @Override
            public void onSuccess(String payload) {
                parseResponse(payload);
                processRootNode();
            }
        };
        AppData.setCallback(callback);

        // Only flags 0 to 4, 6 and 7 have a case in the next switch. Any other flag, including -1
        // for an unknown InitType, sends no request.
        switch (value) {
            case "Query":
                flag = 0;
                break;
            case "Root":
                flag = 1;
                break;
            case "SubmitBucket":
                flag = 2;
                break;
            case "GetWalletAdditionForm":
                flag = 3;
                break;
            case "RefreshCheckout":
                flag = 5;
                break;
            case "HandleControlClickEvent":
                flag = 4;
                break;
            case "ServerLogin":
                flag = 10;
                break;
            case "AppLink":
                flag = 7;
                break;
            case "GetAccountEditor":
                flag = 6;
                break;
            case "BarcodePicker":
                flag = 8;
                break;
            case "PaymentCardPicker":
                flag = 11;
                break;
            case "GetEndPointUrl":
                flag = 9;
                break;
            case "SemiAutomatedTicketUnlock":
                flag = 12;
                break;
        }

        switch (flag) {
            case 7:
                // AppLink shows the given caption, or the shared loading text, before the URL
                // param is handled.
                if (params.containsKey("ProgressCaption")) {
                    showProgress(context, true, params.get("ProgressCaption"));
                } else {
                    showProgress(context, true, DataCacheHolder.getInstance().getString("LoadingContent"));
                }

                String tmp = params.get("URL");
                String contextNodeID = params.get("ContextNodeID");
                ContentNode ctxNode = null;
                String ctx = null;
                if (contextNodeID != null) {
                    ctxNode = ModelHolder.getInstance().getNode(contextNodeID);
                    if (ctxNode != null) ctx = ctxNode.toEncodedXml();
                }

                if (tmp.contains( "://part") ) {
                    int pos = tmp.lastIndexOf("/");
                    String part = tmp.substring(pos + 1);
                    part = "part://" + part;
                    fetchPartNode(part, callback);
                    return;
                } else {
                    // Other urls are posted as a scanned value, along with the context node's
                    // encoded XML when ContextNodeID names a cached node. The caller's other
                    // params are not sent.
                    params = new HashMap<>();
                    params.put("value", tmp);
                    // Sent only with a known context node (ContextNodeID names a cached node).
                    if (ctx != null) params.put("contextnode", ctx);

                    url = AppData.getApiBaseUrl() + "Synoto/ClientSupport/HandleScannedBarcode";
                    httpClient.sendRequest(url, callback, params);
                }
                break;
            case 6:
                // Account editor requests keep the caller's params and are recorded for replay.
                pendingUrl = AppData.getApiBaseUrl() + "Synoto/ClientSupport/GetAccountEditor";
                pendingParams = params;
                httpClient.sendRequest(pendingUrl, callback, params);
                break;
            case 4:
                // Control clicks post the cached control node as XML with a Click event. An
                // unknown control id sends nothing and leaves progress as it was.
                final String controlId = params.get("ControlNodeID");
                ContentNode controlNode = ModelHolder.getInstance().getNode(controlId);
                if (controlNode != null) {
                    params = new HashMap<>();
                    params.put("Node", controlNode.toEncodedXml());
                    params.put("Event", "Click");

                    pendingUrl = AppData.getApiBaseUrl() + "Workflows/HandleEventWithNode";
                    pendingParams = params;

                    String progress;
                    // A cancelable button shows its own progress caption tag; others show the
                    // shared loading text.
                    if (controlNode.hasTag("Button.IsCancelable")) {
                        progress = controlNode.getTagValueContaining("Button.ProgressCaption");
                    } else {
                        progress = DataCacheHolder.getInstance().getString("LoadingContent");
                    }

                    httpClient.sendRequest(pendingUrl, callback, pendingParams);
                    showProgress(context, true, progress);
                }
                break;
            case 3:
                // Wallet addition forms are posted with only the picker item type, and this
                // request is not recorded for replay.
                String walletAdditionType = params.get("SecureWalletPickerItemType");
                params = new HashMap<>();
                params.put("type", walletAdditionType);

                url = AppData.getApiBaseUrl() + "ep/synoto/get-wallet-addition-form";
                httpClient.sendRequest(url, callback, params);
                showProgress(context, true, null);
                break;
            case 2:
                String bucketId = params.get("BucketID");
                params = new HashMap<>();
                params.put("ControlNodeID", bucketId);
                params.put("Event", "Checkout");

                // Checkout posts the bucket id as ControlNodeID. While a saved url and pendingUrl
                // are both set, the saved request and its params are sent instead, as in
                // fetchPartNode.
                if (AppData.getSavedRequestUrl().isEmpty() || pendingUrl.isEmpty()) {
                    url = AppData.getApiBaseUrl() + "Workflows/HandleEvent";
                    pendingUrl = url;
                    pendingParams = params;
                } else {
                    url = AppData.getSavedRequestUrl();
                    params = AppData.getSavedRequestParams();
                }

                httpClient.sendRequest(url, callback, params);

                String checkoutMsg = DataCacheHolder.getInstance().getString("CheckingOut");
                showProgress(context, true, checkoutMsg);
                break;
            case 1:
            case 0:
                // Query and Root share this path and clear loginRoot, so only a login reply parsed
                // after this sets it again.
                loginRoot = false;
                String id = params.get("Query").replace("//@ID=", "").replace("'", "");
                ContentNode tmpNode = ModelHolder.getInstance().getNode(id);
                boolean isExpired = false;

                boolean freshContent = false;
                if (tmpNode != null) {
                    // Only nodes tagged ClientAction.ForceExpiredUpdates with 1 can expire. A
                    // start date before now marks them expired, unless the device is offline, in
                    // which case the cached content is still shown.
                    if (tmpNode.getTagValue("ClientAction.ForceExpiredUpdates").contentEquals("1")) {
                        Date d = tmpNode.getStartDate();
                        if (d != null) {
                            isExpired = d.before(DateUtils.now());
                            if (isExpired) {
                                if (!ConnectivityChecker.isNetworkConnected())
                                    // If we are expired and cannot update -- auto-disable
                                    isExpired = false;
                            }
                        }
                    }
                    // Cached content counts as fresh when the model holds children for the node.
                    freshContent = ModelHolder.getInstance().hasChildren(tmpNode.getNodeId());
                }

                // Cached content that is still valid is shown directly.
                if (freshContent && !isExpired) {
                    // Opens the cached page with no request. A pending logout swaps in a factory
                    // intent that forces logout on a cleared task.
                    Intent intent = new Intent(context, screenFor(tmpNode.getNodeId()));

                    if (logoutPending) {
                        logoutPending = false;
                        intent = BrowserIntentFactory.createBrowserIntent(context);
                        intent.putExtra("force_logout", true);
                        intent.putExtra("RootActivity", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }

                    intent.putExtra("NodeID", tmpNode.getNodeId());
                    context.startActivity(intent);
                    return;

                } else if (tmpNode == null || !tmpNode.getName().isEmpty()) {

                    // An expired node shows the updating caption. Otherwise a ProgressCaption
                    // param is shown, or HideProgress without ToastCaption hides progress. A
                    // cached node with an empty name skips all three.
                    String caption;
                    if (isExpired) {
                        caption = DataCacheHolder.getInstance().getString("UpdatingContent");
                        showProgress(context, true, caption);
                    } else if (params.containsKey("ProgressCaption")) {
                        caption = params.get("ProgressCaption");
                        showProgress(context, true, caption);
                    } else if (!params.containsKey("ToastCaption") && params.containsKey("HideProgress")) {
                        showProgress(context, false, null);
                    }
                }

                // A cached node is refreshed by posting the caller's node as XML. The empty-label
                // progress shown after sending replaces any caption set above.
                if (tmpNode != null) {
                    params = new HashMap<>();
                    params.put("Node", node.toEncodedXml());

                    if (AppData.getSavedRequestUrl().isEmpty() || pendingUrl.isEmpty()) {
                        url = AppData.getApiBaseUrl() + "Synoto/ClientSupport/GetNodesWithNode";
                        pendingUrl = url;
                        pendingParams = params;
                    } else {
                        url = AppData.getSavedRequestUrl();
                        params = AppData.getSavedRequestParams();
                    }

                    httpClient.sendRequest(url, callback, params);
                    showProgress(context, true, "");
                } else if (id.startsWith("part://")) {
                    fetchPartNode(id, callback);
                    showProgress(context, true, DataCacheHolder.getInstance().getString("LoadingContent"));
                } else {
                    // Any other uncached id is queried by core path. MessageFormat inserts it as
                    // is, without url encoding.
                    queryPath = MessageFormat.format("Synoto/ClientSupport/GetNodesWithQuery?CorePath={0}", id);
                    if (AppData.getSavedRequestUrl().isEmpty() || pendingUrl.isEmpty()) {
                        url = AppData.getApiBaseUrl() + queryPath;
                        pendingUrl = url;
                        pendingParams = null;
                    } else {
                        url = AppData.getSavedRequestUrl();
                    }
                    httpClient.request(url, callback);

                    showProgress(context, true, "");
                }
                break;
        }
    }

    public void postRequest(String query, Callback cb,
                            Map<String, String> params, KeyManager mKeyManager) {

        String tmp;

        // Process part:// paths.
        if (query.contains("?")) {
            String[] targetNode = query.split("\\?");
            tmp = targetNode[0].substring(7, targetNode[0].length());
            tmp = tmp.replace('.', '/');
            tmp = tmp + "?" + targetNode[1];
        } else {
            tmp = query.substring(7, query.length());
            tmp = tmp.replace('.', '/');
        }

        String url;
        url = AppData.getApiBaseUrl() + tmp;

        // Unlike the callbacks of dispatchRequest and fetchVouchers, this one is not registered
        // with AppData.
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onError(String err) {
                showProgress(context, false, null);
                timber.log.Timber.e("An error has occurred: %s", err);
                if (cb != null) {
                    cb.onComplete();
                }
            }

            @Override
            public void onSuccess(String payload) {
                parseResponse(payload);

                // Only replies that are neither errors nor simple responses are checked for a
                // timestamp.
                if (nodes != null && !nodes.isEmpty() && !nodes.get(0).getType().contains("Error") && !nodes.get(0).getType().contains("Node.Internal.SimpleResponse")) {
                    ContentNode temp = nodes.get(0);
                    if (temp.getName().equalsIgnoreCase("OK")) {
                        if (temp.hasTag("Security.TimeStamp")) {
                            // A new PreferenceStore instance performs the write.
                            PreferenceStore p = new PreferenceStore();
                            p.putString("SecurityTimeStamp", temp.getTagValue("Security.TimeStamp"));
                        }
                    }
                }

                if (cb != null) {
                    cb.onComplete();
                }
            }
        };

        httpClient.sendRequest(url, callback, params);

    }

    public void refreshNodes(String part, Callback cb) {
        String tmp;

        // Process part:// paths.
        if (part.contains("?")) {
            String[] targetNode = part.split("\\?");
            tmp = targetNode[0].substring(7, targetNode[0].length());
            tmp = tmp.replace('.', '/');
            tmp = tmp + "?" + targetNode[1];
        } else {
            tmp = part.substring(7, part.length());
            tmp = tmp.replace('.', '/');
        }

        String url;
        url = AppData.getApiBaseUrl() + tmp;

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onError(String err) {
                showProgress(context, false, null);
                timber.log.Timber.e("An error has occurred: %s", err);
                if (cb != null) {
                    cb.onComplete();
                }
            }

            @Override
            public void onSuccess(String payload) {
                parseResponse(payload);
                if (nodes != null && !nodes.isEmpty() && !nodes.get(0).getType().contains("Error") && !nodes.get(0).getType().contains("Node.Internal.SimpleResponse")) {
                    // Remove Autocomplete child nodes
                    List<ContentNode> autoNodes = ModelHolder.getInstance().getChildNodes(currentNodeId);
                    // Children tagged Style.Cell.AutoCompleteChildID are removed before the new
                    // nodes are added, so the new set replaces the old one instead of adding to
                    // it.
                    for (ContentNode autoNode : autoNodes) {
                        if (autoNode.hasTag("Style.Cell.AutoCompleteChildID")) {
                            ModelHolder.getInstance().removeNode(autoNode.getNodeId());
                        }
                    }
                    ModelHolder.getInstance().addNodes(nodes, false);
                    // A context that is not a BrowserActivity throws ClassCastException, which is
                    // logged, and cb still completes.
                    try {
                        ((BrowserActivity) context).onAutoCompleteUpdate(currentNodeId);
                    } catch (Exception e) {
                        timber.log.Timber.e("Exception processing refresh. Casting error?: %s", e.getLocalizedMessage());
                    }
                }

                if (cb != null) {
                    cb.onComplete();
                }
            }
        };

        httpClient.request(url, callback);
    }

    /**
     * Locally activated tickets are expired before the fetch. Vouchers newer than date are
     * requested, and the last update moves to the first node's end date so the next fetch is
     * incremental. An internal error carrying Security.TimestampError opens the recovery dialog on
     * the front activity.
     * With commit the received vouchers are stored at once, otherwise in the background.
     */
    public void fetchVouchers(Date date, Callback cb, boolean commit) {
        TicketUtils.expireActivatedTickets(context);

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(String payload) {
                parseResponse(payload);
                // Skipped for any type containing Error. currentNode here is the first node of
                // this same reply, set by parseResponse just before.
                if (nodes != null && !nodes.isEmpty() && !nodes.get(0).getType().contains("Error")) {
                    ModelHolder.getInstance().updateVouchers(nodes, commit);
                    AppData.setLastUpdate(currentNode.getEndDate());
                }
                // Needs a non-empty activity stack whose first entry is a BaseActivity; getFirst
                // throws on an empty deque.
                if (nodes != null && !nodes.isEmpty() && nodes.get(0).getType().equals("Node.Internal.Error")) {
                    if (nodes.get(0).hasTag("Security.TimestampError")) {
                        ((BaseActivity) AppData.getActivityStack().getFirst()).showTicketRecoveryDialog("server");
                    }
                }
                if (cb != null) {
                    cb.onComplete();
                }
            }

            @Override
            public void onError(String error) {
                showProgress(context, false, null);
                timber.log.Timber.e("An error has occurred fetching vouchers: %s", error);

                if (cb != null) {
                    cb.onComplete();
                }
            }
        };
        // Replaces any callback an earlier request stored, and also stores cb, possibly null, as
        // the completion callback.
        AppData.setCallback(callback);
        AppData.setCompletionCallback(cb);

        String d;
        String url;
        Map<String, String> params;

        // The ids of unexpired cached vouchers are posted as the body.
        params = ModelHolder.getInstance().getUnexpiredVoucherIds();
        try {
            // Uri.encode leaves the characters of its second argument unescaped, here U, T, F, the
            // dash and 8 along with its defaults. Any exception while building or sending the
            // request is logged and completes cb, so callers are not left waiting.
            d = Uri.encode(DateUtils.formatDate(date), "UTF-8");
            url = "Synoto/ClientSupport/FetchVouchers?fromdt=" + d;

            if (!StorageHolder.getInstance().getString("SecurityTimeStamp").isEmpty()){
                url = "Synoto/ClientSupport/FetchVouchers?fromdt=" + d + "&TimeStamp=" + Uri.encode(StorageHolder.getInstance().getString("SecurityTimeStamp"));
            }

            httpClient.sendRequest(AppData.getApiBaseUrl() + url, callback, params);
        } catch (Exception e) {
            timber.log.Timber.e("Encoding exception");
            if (cb != null) {
                cb.onComplete();
            }
        }
        // Progress shows only in the ticket screen, and even when building the request failed.
        if (context instanceof TicketMainActivity) {
            showProgress(context, true, "");
        }
    }

    /**
     * GETs the authentication form for this app's package name. On success it clears preferences,
     * stores the form nodes and opens the form's first node in a BrowserActivity. cb completes on
     * success and error.
     */
    public void requestLogin(boolean ticketsAfterLogin, Callback cb) {
        // Stored for completeLogin, which reads it once signed in.
        AppData.setTicketsAfterLogin(ticketsAfterLogin);

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onError(String error) {
                showProgress(context, false, null);
                timber.log.Timber.e("Error login response received from volley in Navigation engine: %s", error);

                if (cb != null) {
                    cb.onComplete();
                }
            }

            @Override
            public void onSuccess(String payload) {
                // Clear all previous cached user data from previous sessions.
                AppData.clearPreferences();

                parseResponse(payload);
                ModelHolder.getInstance().addNodes(nodes, false);

                // Opens the form's first node. A pending logout turns this into a forced-logout
                // root on a cleared task.
                Intent intent = new Intent(context, BrowserActivity.class);

                if (logoutPending) {
                    logoutPending = false;
                    intent = BrowserIntentFactory.createBrowserIntent(context);
                    intent.putExtra("force_logout", true);
                    intent.putExtra("RootActivity", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }

                intent.putExtra("NodeID", currentNodeId);
                context.startActivity(intent);

                if (cb != null) {
                    cb.onComplete();
                }
            }
        };

        AppData.setCallback(callback);
        AppData.setCompletionCallback(cb);

        // As in fetchVouchers, the second argument lists characters left unescaped, not a charset.
        String appBrand = Uri.encode(context.getPackageName(), "UTF-8");
        String url = AppData.getApiBaseUrl() + "Synoto/ClientSupport/GetAuthenticationForm?AppBrand=" + appBrand;
        httpClient.request(url, callback);

        showProgress(context, true, DataCacheHolder.getInstance().getString("PleaseWait"));
    }

    /**
     * Posts the node as XML to the endpoint dispatchRequest uses for cached nodes. For a normal
     * reply it stores the nodes with true, clears the browser's fragments and reloads the reply's
     * first node. No pendingUrl is set, so this request is never replayed after login.
     */
    public void refreshNode(ContentNode node, Callback cb) {

        Map<String, String> params = new HashMap<>();
        params.put("Node", node.toEncodedXml());

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onError(String error) {
                showProgress(context, false, null);
                timber.log.Timber.e("An error has occurred refreshing node request: %s", error);

                if (cb != null) {
                    cb.onComplete();
                }
            }

            @Override
            public void onSuccess(String payload) {
                parseResponse(payload);
                if (nodes != null && !nodes.isEmpty() && !nodes.get(0).getType().contains("Error") && !nodes.get(0).getType().contains("Node.Internal.SimpleResponse")) {
                    ModelHolder.getInstance().addNodes(nodes, true);
                    try {
                        ((BrowserActivity) context).clearAllFragments();
                        ((BrowserActivity) context).reloadNode(currentNodeId);
                    } catch (Exception e) {
                        timber.log.Timber.e("Exception processing refresh. Casting error?: %s", e.getLocalizedMessage());
                    }
                }

                if (cb != null) {
                    cb.onComplete();
                }
            }
        };
        AppData.setCallback(callback);
        AppData.setCompletionCallback(cb);
        String url = AppData.getApiBaseUrl() + "Synoto/ClientSupport/GetNodesWithNode";
        httpClient.sendRequest(url, callback, params);
    }

    /**
     * Posts the given params to the voucher-opened endpoint. The reply is parsed, so its
     * ClientAction tags take effect, and callback completes on success or error.
     */
    public void flagVoucherOpened(Map<String, String> params, Callback callback) {

        ResponseCallback cb = new ResponseCallback() {

            @Override
            public void onError(String err) {
                showProgress(context, false, null);
                timber.log.Timber.e("An error has occurred sending a Voucher opened request: %s", err);
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onSuccess(String payload) {
                parseResponse(payload);
                if (callback != null) {
                    callback.onComplete();
                }
            }
        };
        // Registered with AppData like the other requests, so it replaces any callback stored
        // earlier.
        AppData.setCallback(cb);
        AppData.setCompletionCallback(callback);
        String url = AppData.getApiBaseUrl() + "Synoto/ClientSupport/FlagVoucherOpened";
        httpClient.sendRequest(url, cb, params);

    }

}
