/*
 * Persists one cached content node as a Realm object. It is a primary-keyed row of string, number,
 * date and flag columns, plus three lists: Label and Tag objects, and nested Item rows. Each
 * column is read with a get or is method and written with an apply method. The children list has
 * no apply method and is changed through the list its getter returns. Realm stores every
 * non-static field of a RealmObject subclass as a column, so adding, renaming or retyping a field
 * changes the stored schema that existing databases must be migrated to.
 */
package net.synoto.android.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * Stored form of one ContentNode, written and read only by NodeCache (toItem / toContentNode),
 * which decides which node value goes in which field. The node id is the primary key "ID", so
 * storing a node again replaces its earlier copy.
 */
public class Item extends RealmObject {

    /**
     * Set ID before the Item is first stored. Realm rejects changing the primary key of an object
     * it already manages, and it matches on this value to replace an earlier copy.
     */
    @PrimaryKey
    private String ID;
    /** Holds the node's min value. */
    private String summary;
    /**
     * The String columns from here on are nullable, so a value that was never written reads back
     * as null.
     */
    private String email;
    private String thumbnail;
    private String note;
    private String description;
    private String owner;
    private String source;
    private String region;
    private String url;
    private String author;
    private String category;
    private String phone;
    private String code;
    private String name;
    private String color;
    private String icon;
    private String language;
    private String format;
    private String status;
    private String subtitle;
    private String extra;
    private String memo;
    private String caption;
    private String location;
    private String hint;
    private String footer;
    private String label;
    private String key;
    private String prefix;
    private String suffix;
    private String badge;
    private String nickname;
    private String path;
    private String slug;
    private String ref;
    private String sortKey;
    private String origin;
    private String displayName;
    /**
     * This column and the int and double columns below are primitive, so a value that was never
     * written reads back as 0 and cannot be told from a real zero.
     */
    private float rating;
    /**
     * Date columns are nullable; an unset date reads back as null.
     */
    private Date updatedAt;
    private Date createdAt;
    private Date deadline;
    private Date publishedAt;
    private int count;
    private int score;
    private int depth;
    private int offset;
    private int limit;
    private int rank;
    private int level;
    private double weight;
    /**
     * An unset position reads back as 0, 0, which cannot be told from a node actually placed
     * there.
     */
    private double latitude;
    private double longitude;
    /**
     * Each flag reads back as false when it was never written.
     */
    private boolean archived;
    private boolean pinned;
    private boolean enabled;
    private boolean hidden;
    private boolean starred;
    /**
     * Starts as an empty list, so a new Item returns an empty list rather than null until
     * applyLinks replaces it.
     */
    private RealmList<Label> links = new RealmList<>();
    /**
     * Nested Items are rows of their own, each with its own primary key. With no apply method,
     * callers add to or clear the list that getChildren returns.
     */
    private RealmList<Item> children = new RealmList<>();
    /**
     * Replaced as a whole by applyTags, whose name differs from this field's name.
     */
    private RealmList<Tag> tagList = new RealmList<>();

    /**
     * Reads the primary key column ID; the method name differs in case from the field.
     */
    public String getId() {
        return ID;
    }

    /**
     * Only valid on a new Item before it is copied into Realm, since Realm rejects changing a
     * stored object's primary key.
     */
    public void applyId(String id) {
        this.ID = id;
    }

    /**
     * On a stored Item each getter reads the current database value through Realm's proxy, so the
     * object must be used on the thread of the Realm that returned it.
     */
    public String getSummary() {
        return summary;
    }

    /**
     * On a stored Item each apply method must run inside a Realm write transaction; on an unstored
     * Item it only sets the field.
     */
    public void applySummary(String summary) {
        this.summary = summary;
    }

    public String getEmail() {
        return email;
    }

    public void applyEmail(String email) {
        this.email = email;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void applyThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getNote() {
        return note;
    }

    public void applyNote(String note) {
        this.note = note;
    }

    public String getDescription() {
        return description;
    }

    public void applyDescription(String description) {
        this.description = description;
    }

    public String getOwner() {
        return owner;
    }

    public void applyOwner(String owner) {
        this.owner = owner;
    }

    public String getSource() {
        return source;
    }

    public void applySource(String source) {
        this.source = source;
    }

    public String getRegion() {
        return region;
    }

    public void applyRegion(String region) {
        this.region = region;
    }

    public String getUrl() {
        return url;
    }

    public void applyUrl(String url) {
        this.url = url;
    }

    public String getAuthor() {
        return author;
    }

    public void applyAuthor(String author) {
        this.author = author;
    }

    public String getCategory() {
        return category;
    }

    public void applyCategory(String category) {
        this.category = category;
    }

    public String getPhone() {
        return phone;
    }

    public void applyPhone(String phone) {
        this.phone = phone;
    }

    public String getCode() {
        return code;
    }

    public void applyCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void applyName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void applyColor(String color) {
        this.color = color;
    }

    public String getIcon() {
        return icon;
    }

    public void applyIcon(String icon) {
        this.icon = icon;
    }

    public String getLanguage() {
        return language;
    }

    public void applyLanguage(String language) {
        this.language = language;
    }

    public String getFormat() {
        return format;
    }

    public void applyFormat(String format) {
        this.format = format;
    }

    public String getStatus() {
        return status;
    }

    public void applyStatus(String status) {
        this.status = status;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void applySubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getExtra() {
        return extra;
    }

    public void applyExtra(String extra) {
        this.extra = extra;
    }

    public String getMemo() {
        return memo;
    }

    public void applyMemo(String memo) {
        this.memo = memo;
    }

    public String getCaption() {
        return caption;
    }

    public void applyCaption(String caption) {
        this.caption = caption;
    }

    public String getLocation() {
        return location;
    }

    public void applyLocation(String location) {
        this.location = location;
    }

    public String getHint() {
        return hint;
    }

    public void applyHint(String hint) {
        this.hint = hint;
    }

    public String getFooter() {
        return footer;
    }

    public void applyFooter(String footer) {
        this.footer = footer;
    }

    public String getLabel() {
        return label;
    }

    public void applyLabel(String label) {
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public void applyKey(String key) {
        this.key = key;
    }

    public String getPrefix() {
        return prefix;
    }

    public void applyPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void applySuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getBadge() {
        return badge;
    }

    public void applyBadge(String badge) {
        this.badge = badge;
    }

    public String getNickname() {
        return nickname;
    }

    public void applyNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPath() {
        return path;
    }

    public void applyPath(String path) {
        this.path = path;
    }

    public String getSlug() {
        return slug;
    }

    public void applySlug(String slug) {
        this.slug = slug;
    }

    public String getRef() {
        return ref;
    }

    public void applyRef(String ref) {
        this.ref = ref;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void applySortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public String getOrigin() {
        return origin;
    }

    public void applyOrigin(String origin) {
        this.origin = origin;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void applyDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Stores a float, so a double from the node loses precision when narrowed before this call.
     */
    public float getRating() {
        return rating;
    }

    public void applyRating(float rating) {
        this.rating = rating;
    }

    /**
     * Null means the node had no update time, not the epoch.
     */
    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void applyUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void applyCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getDeadline() {
        return deadline;
    }

    public void applyDeadline(Date deadline) {
        this.deadline = deadline;
    }

    public Date getPublishedAt() {
        return publishedAt;
    }

    public void applyPublishedAt(Date publishedAt) {
        this.publishedAt = publishedAt;
    }

    /**
     * Zero is both the default and a possible real count.
     */
    public int getCount() {
        return count;
    }

    public void applyCount(int count) {
        this.count = count;
    }

    public int getScore() {
        return score;
    }

    public void applyScore(int score) {
        this.score = score;
    }

    public int getDepth() {
        return depth;
    }

    public void applyDepth(int depth) {
        this.depth = depth;
    }

    public int getOffset() {
        return offset;
    }

    public void applyOffset(int offset) {
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public void applyLimit(int limit) {
        this.limit = limit;
    }

    public int getRank() {
        return rank;
    }

    public void applyRank(int rank) {
        this.rank = rank;
    }

    public int getLevel() {
        return level;
    }

    public void applyLevel(int level) {
        this.level = level;
    }

    public double getWeight() {
        return weight;
    }

    public void applyWeight(double weight) {
        this.weight = weight;
    }

    public double getLatitude() {
        return latitude;
    }

    public void applyLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void applyLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isArchived() {
        return archived;
    }

    public void applyArchived(boolean archived) {
        this.archived = archived;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void applyPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void applyEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void applyHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isStarred() {
        return starred;
    }

    public void applyStarred(boolean starred) {
        this.starred = starred;
    }

    /**
     * On a stored Item this is Realm's live managed list, so changes to it are written to the
     * database and need a write transaction.
     */
    public RealmList<Label> getLinks() {
        return links;
    }

    /**
     * Replaces the whole list, so pass every Label to keep, not only the new ones.
     */
    public void applyLinks(RealmList<Label> links) {
        this.links = links;
    }

    /**
     * Children are changed only through this returned list; on a stored Item, adding or removing
     * needs a write transaction.
     */
    public RealmList<Item> getChildren() {
        return children;
    }

    /**
     * On a new Item this is the empty list created with the field, until applyTags replaces it.
     */
    public RealmList<Tag> getTagList() {
        return tagList;
    }

    /**
     * Replaces every alias at once; existing aliases are kept only if they are in the list passed
     * in.
     */
    public void applyTags(RealmList<Tag> tagList) {
        this.tagList = tagList;
    }
}
