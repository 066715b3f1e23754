package net.synoto.android.model;

import android.content.Context;
import android.text.TextUtils;

import io.realm.RealmQuery;
import io.realm.Realm;
import io.realm.RealmAsyncTask;
import io.realm.RealmConfiguration;
import io.realm.RealmList;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import timber.log.Timber;
import net.synoto.android.crypto.KeyManager;
import net.synoto.android.locator.AppContextHolder;
import net.synoto.android.locator.StorageHolder;
import net.synoto.android.render.VoucherFilter;
import net.synoto.android.storage.AppData;
import net.synoto.android.util.DateUtils;
import net.synoto.android.util.NodeUtils;

/**
 * A node cache and a persistent database backend!
 *
 * @see ContentNode
 */
public class NodeCache {

    /**
     * Handle of the most recent asynchronous write. Each async save or delete overwrites it, so
     * cancelWrite only reaches the latest one.
     */
    private RealmAsyncTask writeTask;
    /**
     * In-memory copy of the stored nodes. Lookups reload it from the database only when it is
     * empty.
     */
    private ArrayList<ContentNode> nodes;
    /**
     * Writes the nodes on a background transaction. An empty list returns before any database
     * handle is opened.
     */
    private void saveNodesAsync(ArrayList<ContentNode> list) {
        final ArrayList<Item> itemList = new ArrayList<>();
        for (ContentNode node : list) {
            Item item = toItem(node);
            itemList.add(item);
        }
        if ( itemList.size() == 0) {
            return;
        }

        // The handle is closed in the finally block right after the write is queued, not when the
        // write finishes.
        Realm localRealm = Realm.getDefaultInstance();
        try {
            writeTask = localRealm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.insertOrUpdate(itemList);
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    Timber.i("Successfully Added to DB");
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    // Transaction failed and was automatically canceled.
                    if ((error == null) || (error.getMessage() == null)) {
                        return;
                    }
                    Timber.i("Error in db: %s", error.getMessage());
                }
            });
        }catch (Exception e) {
            Timber.e("Exception writing to the Realm database %s", e.getLocalizedMessage());
        } finally {
            localRealm.close();
        }

    }
    /**
     * Save a list of nodes.
     *
     * @param list list of data to be written to the database
     */
    private void saveNodesSync(ArrayList<ContentNode> list) {

        Realm realmInstance = Realm.getDefaultInstance();
        final ArrayList<Item> itemList = new ArrayList<>();

        for (ContentNode node : list) {
            Item item = toItem(node);
            itemList.add(item);
        }
        // An empty list opens no transaction.
        if ( itemList.size() > 0) {
            realmInstance.beginTransaction();
            try {
                realmInstance.insertOrUpdate(itemList);
                realmInstance.commitTransaction();
            } catch (Exception e) {
                Timber.e("Exception writing to the Realm database - %s", e.getLocalizedMessage());
                // A failed write cancels the transaction instead of committing it
                realmInstance.cancelTransaction();
            }
        }
        realmInstance.close();
    }

    /**
     * Replace a node in the node cache.
     * Any cached node with the same node id is removed before the node is added.
     *
     * @param node data to be used in update
     */
    private void updateCache(ContentNode node) {
        String nodeID = node.getNodeId();
        ContentNode deletenode = null;
        for (ContentNode n: nodes){
            if (n.getNodeId().equalsIgnoreCase(nodeID)){
                deletenode = n;
                break;
            }
        }
        if (deletenode != null){
                nodes.remove(deletenode);
        }

        nodes.add(node);

    }

    /**
     * Convert a database item into a content node.
     *
     * @param item node's data
     * @return node's data within a data object
     */
    private ContentNode toContentNode(Item item) {
        ContentNode node = new ContentNode();
        node.setNodeId(item.getId());
        node.setSubtitle(item.getEmail());
        node.setSortOrder(item.getRating());
        node.setEndDate(item.getUpdatedAt());
        node.setTreeMode(item.getThumbnail());
        node.setName(item.getNote());
        // An empty description leaves the node's parent id empty, which marks a node with no parent.
        if (!item.getDescription().isEmpty()) {
            node.setParentId(item.getDescription());
        }
        node.setType(item.getOwner());
        node.setAliasMode(item.getSource());
        node.setUri(item.getRegion());
        node.setAliasContext(item.getUrl());
        node.setAliasUri(item.getAuthor());
        node.setStartDate(item.getCreatedAt());
        node.setCommonChildType(item.getCategory());
        node.setDescription(item.getPhone());
        node.setVoucher(item.isArchived());
        node.setLinkUri(item.getCode());
        node.setOriginalId(item.getName());
        node.setTargetUri(item.getColor());
        node.setDescription(item.getPhone());
        node.setPrice(item.getIcon());
        node.setBucketId(item.getLanguage());
        node.setBucketName(item.getFormat());
        node.setValue(item.getStatus());
        node.setMinValue(item.getSummary());
        node.setMaxValue(item.getSubtitle());
        node.setSeed(item.getExtra());
        node.setUpdateResolution(item.getCount());
        node.setPassType(item.getMemo());
        node.setExpiry(item.getDeadline());
        node.setLifetimeUnits(item.getCaption());
        node.setLifetime(item.getScore());
        node.setComparisonHash(item.getLocation());
        node.setForceExpired(item.isPinned());
        node.setPublished(item.getPublishedAt());
        node.setPassword(item.isEnabled());
        node.setOffImageUri(item.getHint());
        node.setOnImageUri(item.getFooter());
        node.setState(item.getDepth());
        node.setSizeX(item.getOffset());
        node.setSizeY(item.getLimit());
        node.setIteratorType(item.getLabel());
        node.setNodeJson(item.getKey());
        node.setCodeType(item.getPrefix());
        node.setLogic(item.getSuffix());
        node.setInterval(item.getRank());
        node.setClientToken(item.getBadge());
        node.setProvider(item.getNickname());
        node.setMerchant(item.getPath());
        node.setCurrencyCode(item.getSlug());
        node.setTotal(item.getWeight());
        node.setParametersJson(item.getRef());
        node.setSandbox(item.isHidden());
        node.setOffValue(item.getSortKey());
        node.setOnValue(item.getOrigin());
        node.setStringType(item.getDisplayName());
        node.setLines( item.getLevel());
        node.setReadOnly( item.isStarred());
        node.setLatitude(item.getLatitude());
        node.setLongitude(item.getLongitude());

        // set the Triplet list
        List<Triplet> triplets = new ArrayList<>();
        RealmList<Label> labels = item.getLinks();
        int collsize = labels.size();
        // Empty link, child and tag collections leave the node's own defaults in place instead of
        // setting empty lists.
        if (collsize > 0){
            int i;
            for ( i = 0; i < labels.size(); i++) {
                Label label = labels.get(i);
                Triplet trip = new Triplet();
                trip.setFirst(label.getPrimary());
                trip.setSecond(label.getSecondary());
                trip.setThird(label.getTertiary());
                triplets.add(trip);
            }
            node.setTags(triplets);
        }

        // set the Children
        List<ContentNode> newChildren = new ArrayList<>();
        RealmList<Item> children = item.getChildren();
        if  (children.size() > 0) {
            for ( int i = 0; i < children.size(); i++) {
                Item locItem = children.get(i);
                ContentNode newNode = toContentNode(locItem);
                newChildren.add(newNode);
            }
            node.setChildren(newChildren);
        }
        //Set aliases
        List<String> aliases = new ArrayList<>();
        RealmList<Tag> tagList = item.getTagList();
        if ( tagList.size() > 0){
            for(int i = 0; i < tagList.size(); i++) {
                Tag tag = tagList.get(i);
                aliases.add(tag.getName());
            }
            node.setAliases(aliases);
        }
        return node;
    }

    /**
     * Convert a content node into a database item.
     *
     * @param node reference node in the tree
     * @return node data transformed into an object compatible with realm's database
     */
    private Item toItem(ContentNode node) {
        Item item = new Item();

        item.applyId(node.getNodeId());
        item.applyEmail(node.getSubtitle());
        item.applyRating(node.getSortOrder());
        item.applyUpdatedAt(node.getEndDate());
        item.applyThumbnail(node.getTreeMode());
        item.applyNote(node.getName());
        item.applyDescription(node.getParentId());
        item.applyOwner(node.getType());
        item.applySource(node.getAliasMode());
        item.applyRegion(node.getUri());
        item.applyUrl(node.getAliasContext());
        item.applyAuthor(node.getAliasUri());
        item.applyCreatedAt(node.getStartDate());
        item.applyCategory(node.getCommonChildType());
        item.applyPhone(node.getDescription());
        item.applyArchived (node.isVoucher());
        item.applyCode( node.getLinkUri());
        item.applyName (node.getOriginalId());
        item.applyColor( node.getTargetUri());
        item.applyPhone(node.getDescription());
        item.applyIcon(node.getPrice());
        item.applyLanguage (node.getBucketId());
        item.applyFormat(node.getBucketName());
        item.applyStatus(node.getValue());
        // Min value goes to the summary field, which toContentNode reads back through getSummary.
        item.applySummary( node.getMinValue());
        item.applySubtitle ( node.getMaxValue());
        item.applyExtra(node.getSeed());
        item.applyCount(node.getUpdateResolution());
        item.applyMemo(node.getPassType());
        item.applyDeadline(node.getExpiry());
        item.applyCaption(node.getLifetimeUnits());
        item.applyScore( node.getLifetime());
        item.applyLocation( node.getComparisonHash());
        item.applyPinned( node.getForceExpired());
        item.applyPublishedAt(node.getPublished());
        item.applyEnabled ( node.isPassword());
        item.applyHint( node.getOffImageUri());
        item.applyFooter( node.getOnImageUri());
        item.applyDepth( node.getState());
        item.applyOffset ( node.getSizeX());
        item.applyLimit( node.getSizeY());
        item.applyLabel ( node.getIteratorType());
        item.applyKey (node.getNodeJson());
        item.applyPrefix( node.getCodeType());
        item.applySuffix ( node.getLogic());
        item.applyRank( node.getInterval());
        item.applyBadge( node.getClientToken());
        item.applyNickname( node.getProvider());
        item.applyPath(node.getMerchant());
        item.applySlug ( node.getCurrencyCode());
        item.applyWeight ( node.getTotal());
        // The ref field holds the parameters JSON, which toContentNode restores from the
        // same field.
        item.applyRef( node.getParametersJson());
        item.applyHidden(node.getSandbox());
        item.applySortKey(node.getOffValue());
        item.applyOrigin(node.getOnValue());
        item.applyDisplayName(node.getStringType());
        item.applyLevel ( node.getLines());
        item.applyStarred( node.getReadOnly());
        item.applyLatitude(node.getLatitude());
        item.applyLongitude(node.getLongitude());

        // copy in the Triplets
        RealmList<Label> labels = new RealmList<>();
        List<Triplet> triplets = node.getTags();
        int collsize = triplets.size();
        // Empty tag and alias lists leave the item's links and tags unset.
        if (collsize > 0){
            int i;
            for ( i = 0; i < triplets.size(); i++) {
                Label label = new Label();
                Triplet trip = triplets.get(i);
                label.applyPrimary(trip.getFirst());
                label.applySecondary(trip.getSecond());
                label.applyTertiary (trip.getThird());
                labels.add(label);
            }

            item.applyLinks(labels);
        }
        // Copy in the node aliases
        RealmList<Tag> tags = new RealmList<>();
        List<String> aliases = node.getAliases();
        if ( aliases.size() > 0) {
            for (int i = 0; i < aliases.size(); i++) {
                Tag tag = new Tag();
                String alias = aliases.get(i);
                tag.applyName(alias);
                tags.add(tag);
            }
            item.applyTags(tags);
        }

        return item;
    }

    /**
     * Remove node and its descendants.
     *
     * @param node node to be deleted
     * @param commit commit change?
     */
    private void removeNodeTree(ContentNode node, boolean commit) {
        if (node != null) {
            ArrayList<ContentNode> deleted = findDescendants(node.getNodeId());
            for (ContentNode child : deleted) {
                this.nodes.remove(child);
            }
            if (commit) {
                deleteFromDb(deleted);
            }
        }
    }

    /**
     * Delete the given nodes from the database, matched by their node id.
     *
     * @param deleted nodes to be deleted from the database
     */
    private void deleteFromDb(ArrayList<ContentNode> deleted) {
        final ArrayList<Item> deleteList = new ArrayList<>();
        for (ContentNode node: deleted){
            Item item = toItem(node);
            deleteList.add(item);
        }
        // do nothing if the array is empty.
        if ( deleteList.size() == 0) {
            return;
        }

        Realm localRealm = Realm.getDefaultInstance();
        try {
            writeTask = localRealm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (ContentNode node : deleted) {
                        RealmQuery<Item> query = realm.where(Item.class);
                        // "ID" is the field that the query matches against the node id.
                        query.equalTo("ID",node.getNodeId());
                        query.findAll().deleteAllFromRealm();
                    }
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    Timber.i("Successfully deleted from DB");
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    // Transaction failed and was automatically canceled.
                    if ((error == null) || (error.getMessage() == null)) {
                        return;
                    }
                    Timber.i("Error in db: %s", error.getMessage());
                }
            });
        }catch (Exception e) {
            Timber.e("Exception writing to the Realm database %s", e.getLocalizedMessage());
        } finally {

            localRealm.close();
        }
    }

    /**
     * Find the direct children and further descendants of a node in the cache.
     *
     * @param rootNode starting point for the descent
     * @return list of nodes that are a sub-tree of the rootNode
     */
    private ArrayList<ContentNode> findDescendants(String rootNode) {
        if (nodes.isEmpty()) {
            Timber.i("Getting children in tree");
            reloadNodes();
        }
        ArrayList<ContentNode> result = new ArrayList<>();
        for (ContentNode node : this.nodes) {
            if ((node.getParentId().equalsIgnoreCase(rootNode)) || (NodeUtils.hasTag(node, rootNode))){
                result.add(node);
            }
        }
        return result;
    }

    /**
     * Loads all nodes from the database backend.
     *
     * @return nodes data was transformed into
     */
    private ArrayList<ContentNode>  loadOffline(){
        Timber.i("Getting data Offline");
        ArrayList<ContentNode> allNodes = new ArrayList<>();

        Realm localRealm = Realm.getDefaultInstance();
        RealmQuery<Item> query = localRealm.where(Item.class);
        for (Iterator<?> iterator = query.findAll().iterator(); iterator.hasNext(); ) {
            Item item = (Item) iterator.next();
            ContentNode node = toContentNode(item);
            allNodes.add(node);
        }
        localRealm.close();
        return allNodes;
    }
    /**
     * Configure the encrypted Realm database using the stored key.
     * An unencrypted default database is copied into the encrypted file if that file does not exist yet.
     */
    private void initRealm(Context context) {
        KeyManager keyManager = new KeyManager(AppContextHolder.getContext());

        byte[] realmKey = keyManager.getRealmKey();
        boolean noKey = (realmKey == null);

        Realm.init(context);

        if (!noKey) {

            RealmConfiguration.Builder realmBuilder = new RealmConfiguration.Builder();
            realmBuilder.name("default_enc.realm");
            realmBuilder.encryptionKey(realmKey);

            RealmConfiguration realmConfig = realmBuilder.build();

            File databaseFile = new File(realmConfig.getPath());

            // On the first run with a key, the unencrypted default database is copied into the
            // encrypted file and then removed. Later runs skip this step because the file exists.
            if (!databaseFile.exists()) {
                RealmConfiguration setupConfig = new RealmConfiguration.Builder().build();
                Realm setupRealm = Realm.getInstance(setupConfig);
                setupRealm.writeEncryptedCopyTo(databaseFile, realmKey);
                setupRealm.close();
                Realm.deleteRealm(setupConfig);
            }
            Realm.setDefaultConfiguration(realmConfig);
        } else {
            Timber.d("Cannot create encrypted Realm database - no secure key in keystore");
            // This marker value is stored in place of a push token when no key is available.
            AppData.pushToken = "UnableToGetRealmEncryptionKey";
        }
    }

    /**
     * Simple wrapper around the loadOffline method.
     */
    private void reloadNodes() {
        ArrayList<ContentNode> all = loadOffline();

        if (all.size() > 0) {
            this.nodes.clear();
            this.nodes.addAll(all);
        }
    }

    /**
     * Log id, type, voucher flag, status and expiry of each node.
     *
     * @param list list of nodes
     * @param tag prefix prepended to the log entry
     */
    private void logNodes(ArrayList<ContentNode> list, String tag) {
        String stringVal = "";
        for (ContentNode node : list) {
            stringVal += "ID: " + node.getNodeId() +
                    "  Type: " + node.getType() +
                    "  Voucher: " + node.isVoucher() +
                    "  Status: " + node.getKind()+
                    "  Expiry: " + node.getExpiry() + '\n';
        }
        Timber.i(tag + "ArrayListInformaiton \n" + stringVal);
    }

    /**
     * Delete all entries from the database.
     */
    public void clearDb(){
        nodes.clear();
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.deleteAll();
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    Timber.i("Database is empty");
                    Timber.i("Successfully Deleted all entries in DB");
                }
            });
        } finally {
            realm.close();
        }
    }

    /**
     * Remove all vouchers from ContentNode list and from the database
     */
    public void removeVouchers() {
        ArrayList<ContentNode> removeList = getVouchers();
        for (ContentNode n: removeList){
            nodes.remove(n);
        }
        deleteFromDb(removeList);

    }

    /**
     * Move a node's start date into the past and store it.
     *
     * @param nodeRef node id, or "root" for the brand content node
     */
    public void expireNode(String nodeRef){
        ContentNode node = null;
        if (!nodeRef.isEmpty() && nodeRef.equalsIgnoreCase("root")){
            nodeRef = StorageHolder.getInstance().getString("BrandContent");
            node = findNode(nodeRef);
        } else {
            if (!nodeRef.isEmpty()) {
                node = findNode(nodeRef);
            }
        }
        if (node != null){
            // Sets the start date to one day before now, as given by DateUtils.shiftDate(now, -1),
            // then stores the node asynchronously.
            Date newDate = DateUtils.shiftDate(new Date(), -1);
            node.setStartDate(newDate);
            storeNode(node, true);
        }
    }

    /**
     * Find all children of the parent in ContentNode list
     *
     * @param parent used as reference to find children
     * @return list of children found in cache
     */
    public ArrayList<ContentNode> getChildren(String parent) {
        if (nodes.isEmpty()) {
            Timber.i("Getting children");
            reloadNodes();
        }
        ArrayList<ContentNode> children = new ArrayList<>();
        for (ContentNode node : this.nodes) {

            if (node.getParentId().equalsIgnoreCase(parent)) {
                children.add(node);
            }
        }
        return children;
    }
    /**
     * Find a specific child node given a nonUnique nodeID, to disambiguate find the one with a matching parent
     *
     * @param childID is a nodeID of some specific child node
     * @param parentID is a nodeID of some parent
     * @return  reference to existing content node
     */
    public ContentNode findNodeByIdAndParent(String childID, String parentID){
        if (nodes.isEmpty()) {
            reloadNodes();
        }
        ContentNode result = null;
        for (ContentNode node : this.nodes) {
            if ((node.getNodeId().equalsIgnoreCase(childID)) && (node.getParentId().equalsIgnoreCase(parentID)) ){
                result = node;
                break;
            }
        }
        return result;
    }
    /**
     * Find a specific node of ContentNode list
     *
     * @param nodeId reference for finding ContentNode
     * @return represent node's data within a data object
     */
    public ContentNode findNode(String nodeId) {
        if (nodes.isEmpty()) {
            reloadNodes();
        }
        ContentNode result = null;
        for (ContentNode node : this.nodes) {
            if (node.getNodeId().equalsIgnoreCase(nodeId)) {
                result = node;
                break;
            }
        }
        return result;
    }

    /**
     * Count the number of ContentNodes in this store
     * @return number
     */
    public int count(){
        // Does not reload, so it returns 0 before any lookup has filled the cache.
        return nodes.size();
    }

    /**
     * Find the root node in the tree
     *
     * @param nodes list used for finding root node
     * @return first node with an empty parent id, otherwise the first node in the list
     */
    public ContentNode findTopNode(ArrayList<ContentNode> nodes) {
        ContentNode result = null;
        for (ContentNode n : nodes) {
            if (n.getParentId().isEmpty()) {
                result = n;
                break;
            }
        }
        // Otherwise return the first node; an empty list gives null
        if (result == null && !nodes.isEmpty()) {
            Iterator<ContentNode> i  = nodes.iterator();
            result = i.next();
        }
        return result;
    }

    /**
     * Collect the ids of vouchers without an expiry date or whose expiry date is still ahead
     *
     * @return map holding the joined voucher ids under "unexpiredvoucherids"
     */
    public Map<String, String> getUnexpiredVoucherIds() {

        //voucher is considered expired once its expiration date has passed; one without a date is not yet activated
        ArrayList<ContentNode> vouchers = getVouchers();
        List<String> voucherIds = new ArrayList<>();

        for (ContentNode c: vouchers) {
            // An expiry equal to now counts as expired, because after() is false for equal dates.
            if ( c.getExpiry() == null || c.getExpiry().equals(new Date(0)) || c.getExpiry().after(DateUtils.getNow())) {
                voucherIds.add(c.getNodeId());
            }
        }

        Map<String, String> unexpiredVouchers = new HashMap<>();

        unexpiredVouchers.put("unexpiredvoucherids", TextUtils.join(", ", voucherIds));
        return unexpiredVouchers;
    }

    /**
     * Find the vouchers stored in the database
     *
     * @return list of vouchers found in the database
     */
    public ArrayList<ContentNode> getVouchers(){
        ArrayList<ContentNode> vouchers = new ArrayList<>();
        ArrayList<ContentNode> all = loadOffline();
        for (ContentNode c: all) {
            if (c.isVoucher() || c.getType().equalsIgnoreCase("Node.Voucher")) {
                vouchers.add(c);
            }
        }
        // Logs every call, so each call also builds the full log text.
        logNodes(vouchers, "getVouchers-3\n");
        return vouchers;
    }

    /**
     * Check to see if node has children, ignoring further-results placeholder nodes
     *
     * @param parent criteria for finding children
     * @return true if node has children
     */
    public boolean hasChildren(String parent) {
        if (nodes.isEmpty()) {
            Timber.i("has children");
            reloadNodes();
        }
        for (ContentNode node : this.nodes) {
            if (node.getParentId().equalsIgnoreCase(parent) && (!node.getType().equalsIgnoreCase("Node.QueryResult.FurtherResultsAvailable"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove the node identified by nodeId from the cache
     */
    public void removeNode(String nodeId) {
        ContentNode r = this.findNode(nodeId);
        if (r != null) {
            this.nodes.remove(r);
        }
    }

    /**
     *  cancel a previous write task
     */
    public void cancelWrite(){
        if (writeTask != null && !writeTask.isCancelled()){
            writeTask.cancel();
        }
    }

    /**
     * Detach the vouchers in the list from the top node, set their state and store them.
     * @param list list of vouchers
     * @param commit true to write synchronously, false to write asynchronously
     */
    public void linkVouchers(ArrayList<ContentNode> list, boolean commit) {
        ContentNode topNode = findTopNode(list);
        if ((topNode != null) && (topNode.hasTags())
                && (topNode.hasTag("Ticket.OtherVouchersAvailable"))) {
            String nodeVal = topNode.getTagValue("Ticket.OtherVouchersAvailable");
            if (nodeVal.equalsIgnoreCase("1")) {
                // we have other vouchers!
                AppData.setSyncPending(true);
            } else {
                AppData.setSyncPending(false);
            }
        }

        ArrayList<ContentNode> syncList = new ArrayList<>();
        if (topNode != null) {
            for (ContentNode n : list) {
                if (n.getType().equalsIgnoreCase("Node.Voucher")) {
                    // It is a voucher
                    //Clear the parent id, remove the parents alias and update the store
                    n.setParentId("");
                    n.removeAlias(topNode.getNodeId());
                    n.setVoucher(true);
                    // Find the voucher's children and delete them
                    ArrayList<ContentNode> vouchercontent = getChildren(n.getNodeId());
                    for (ContentNode node : vouchercontent) {
                        this.removeNode(node.getNodeId());
                    }

                    // The voucher's old children are deleted asynchronously, while the voucher
                    // itself may be written synchronously below.
                    deleteFromDb(vouchercontent);
                    VoucherFilter.VoucherState vs;
                    // Set the Voucher State based on whether Expiry at epoch/ Expiry After Now/ Expiry Before Now
                    if (n.getExpiry().equals(new Date(0))) {
                        vs = VoucherFilter.VoucherState.AVAILABLE;
                    } else {
                        vs = n.getExpiry().after(DateUtils.getNow()) ? VoucherFilter.VoucherState.ACTIVE
                                : VoucherFilter.VoucherState.EXPIRED;
                    }
                    n.setVoucherState(vs);
                    syncList.add(n);
                    // Update the Java End caching of nodes.
                    updateCache(n);
                    // update nodes that alias this voucher
                    for (ContentNode ca : list) {
                        List<String> aliases = ca.getAliases();
                        if (aliases.contains(n.getNodeId())) {
                            ca.removeAlias(topNode.getNodeId());
                            syncList.add(ca);
                            // Update the Java End caching of nodes.
                            updateCache(ca);
                        }
                    }
                }
            }
        }
        if (syncList.size() > 0) {
            // When commit is true the write is synchronous here, which is the reverse of
            // storeNode, where commit means an async write.
            if (commit) {
                saveNodesSync(syncList);
            } else {
                saveNodesAsync(syncList);
            }
        }
    }
    /**
     * Store a node, replacing any cached node with the same id
     *
     * @param node to be stored
     * @param commit true if should be stored in db
     */
    public void storeNode(ContentNode node, boolean commit) {
        if (node != null) {
            // Replace in cache
            this.updateCache(node);
        }
        final ArrayList<ContentNode> list = new ArrayList<>();
        list.add(node);
        if (commit) {
            saveNodesAsync(list);
        }
    }
    /**
     * Support for replacing one tree with another
     *
     * @param newNodes nodes to be added
     * @param commit true if the changes should be written to the database
     */
    public void replaceNodes(ArrayList<ContentNode> newNodes, boolean commit) {
        if (!newNodes.isEmpty()) {
            ContentNode parentNode = NodeUtils.findDefaultNode(newNodes);

            removeNodeTree(parentNode, commit);
            // Update
            for (ContentNode node : newNodes) {
                updateCache(node);
            }

            if (commit) {
                saveNodesAsync(newNodes);
            }
        } else {
            Timber.e(" We're trying to wipe the node list. Probably a bad idea.");
        }
    }

    public NodeCache() {
        this(AppContextHolder.getContext());
    }

    /**
     * The database is set up before the first lookup can trigger a reload.
     */
    public NodeCache(Context context) {
        this.nodes = new ArrayList<>();
        this.writeTask = null;
        this.initRealm(context);
    }

    /**
     * Find a specific node of ContentNode list, as findNode.
     */
    public ContentNode getNode(String nodeId) {
        return findNode(nodeId);
    }

    public ContentNode getNodeById(String nodeId) {
        return findNode(nodeId);
    }

    /**
     * Find a child node by its id and its parent's id, as findNodeByIdAndParent.
     */
    public ContentNode getChildNode(String childID, String parentID) {
        return findNodeByIdAndParent(childID, parentID);
    }

    public ContentNode findChildNode(String childID, String parentID) {
        return findNodeByIdAndParent(childID, parentID);
    }

    public ArrayList<ContentNode> getChildNodes(String parent) {
        return getChildren(parent);
    }

    /**
     * Store a node, as storeNode.
     */
    public void saveNode(ContentNode node, boolean commit) {
        storeNode(node, commit);
    }

    public void updateNode(ContentNode node, boolean commit) {
        storeNode(node, commit);
    }

    /**
     * Store each node in the list, replacing cached nodes with the same id.
     */
    public void updateNodes(ArrayList<ContentNode> list, boolean commit) {
        for (ContentNode node : list) {
            storeNode(node, commit);
        }
    }

    /**
     * Replace a tree with the given nodes, as replaceNodes.
     */
    public void addNodes(ArrayList<ContentNode> newNodes, boolean commit) {
        replaceNodes(newNodes, commit);
    }

    public void updateVouchers(ArrayList<ContentNode> list, boolean commit) {
        linkVouchers(list, commit);
    }

    /**
     * Write every cached node to the database.
     */
    public void saveNodes() {
        saveNodesSync(new ArrayList<>(nodes));
    }
}
