/*
 * Holds one node of a content tree as a flat set of mostly string fields, plus child nodes,
 * aliases and key/value tags, and turns it into JSON, URL-encoded XML or a field-by-field copy.
 * The tag helpers search the tags list by each Triplet's second element and read or write its
 * third. toEncodedXml calls buildXmlDocument, which recurses into the children and writes only
 * those fields whose keys appear in the nodeJson text. nodeJson should therefore hold parseable
 * JSON before XML is built; otherwise the caught parse failure leaves the document without a root
 * element. Many of the later methods are alternative names that forward to the plain getters and
 * setters.
 */
package net.synoto.android.model;

import java.io.Serializable;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.synoto.android.render.VoucherFilter.VoucherState;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ContentNode implements Serializable
{
    /**
     * Written unconditionally as the XML "ID" attribute. setTag also uses its value at call time
     * as the prefix of each new tag's first element.
     */
    private String nodeId = "";
    /**
     * Becomes the "OriginalID" attribute only when it is non-empty.
     */
    private String originalId = "";
    /** The parent node's id ("ParentID"). Gson writes the field names as JSON keys, so they stay. */
    private String label = "";
    /** The type its children share ("CommonChildType"). */
    private String sourceUri = "";
    /**
     * Each of these three alias fields becomes an XML attribute (AliasUri, AliasMode,
     * AliasContext) only when its value is non-empty.
     */
    private String aliasUri = "";
    private String aliasMode = "";
    private String aliasContext = "";

    private String name = "";
    private String type = "";
    private String subtitle = "";
    private String description = "";
    private String urlRef = "";
    /**
     * Also returned by getNodeKind.
     */
    private String treeMode = "";
    /**
     * Also returned by getLinkAction.
     */
    private String uri = "";
    private String linkUri = "";
    private String targetUri = "";
    private String price = "";

    private String bucketId = "";
    private String bucketName = "";

    private String value = "";
    private String minValue = "";
    private String maxValue = "";
    private String itemType = "";

    /**
     * Dates start at the epoch (new Date(0)) rather than null; hasExpiryDetails treats an epoch
     * expiry as no expiry at all.
     */
    private Date startDate = new Date(0);
    private Date endDate = new Date(0);

    /**
     * In each Triplet the second element is the tag key and the third is its value. setTag fills
     * the first element with nodeId + key, and the lookups never read that first element.
     */
    private List<Triplet> tags = new ArrayList<Triplet>();
    /**
     * Serialised recursively under a "Children" element by buildXmlDocument.
     */
    private List<ContentNode> children = new ArrayList<ContentNode>();
    private List<String> aliases = new ArrayList<String>();

    /** Marks a stored voucher (isVoucher); NodeCache sets it when it links a voucher. */
    private boolean expanded;
    /**
     * Written unconditionally as the "TTL" attribute through String.valueOf, so 0 becomes "0".
     */
    private int TTL;

    /**
     * Both setKind and setVoucherState write this field.
     */
    private VoucherState kind = VoucherState.NONE;
    private String passType = "";
    private String seed = "";
    private int updateResolution;
    private Date expiry = new Date(0);
    private String comparisonHash = "";
    private Date updated = new Date(0);
    private int lifetime;
    /**
     * Has no initialiser, unlike most string fields, so it stays null until it is set; copy
     * carries that null across.
     */
    private String lifetimeUnits;
    private boolean forceExpired;
    private Date published = new Date(0);
    private float sortOrder;
    /** True when a text box is a password field ("Password"). */
    private boolean hidden = false;
    private String offImageUri = "";
    private String onImageUri = "";
    private int state = 0;
    private int sizeX = 0;
    private int sizeY = 0;
    private String iteratorType = "";
    /**
     * Null until set. buildXmlDocument parses it only to test which keys it contains, and it also
     * writes the raw text as an extra "nodeJSON" tag whenever the node has at least one other tag.
     */
    private String nodeJson;
    private String codeType = "";
    private String logic = "";
    private int interval = 0;
    /**
     * Null by default, like parametersJson; both are written as element text only when nodeJson
     * names them.
     */
    private String clientToken;
    private String provider = "";
    private String merchant = "";
    private String currencyCode = "";
    private double total = 0;
    private String parametersJson;
    private boolean sandbox = false;
    private String offValue = "";
    private String onValue = "";
    private String stringType = "";
    /**
     * A text box's maximum line count ("Lines").
     * The version defaults to 1, not 0.
     */
    private int version = 1;
    private boolean readOnly = false;
    /** A GeoTag node's latitude ("Lat"). */
    private double numericValue = 0;
    /** A GeoTag node's longitude ("Long"). */
    private double score = 0;

    /**
     * Reads numericValue, which setLatitude writes.
     */
    public double getLatitude() {
        return numericValue;
    }

    public void setAliasUri(String s){
        this.aliasUri = s;
    }

    public void setTtl(int ttl){
        this.TTL = ttl;
    }

    public int getLifetime() {
        return lifetime;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show up in this
     * node; setTags and setChildren behave the same way.
     */
    public void setAliases(List<String> l){
        aliases = l;
    }

    public void setTags(List<Triplet> t){
        this.tags = t;
    }

    public String getLifetimeUnits() {
        return lifetimeUnits;
    }

    public void setBucketId(String id){
        this.bucketId = id;
    }

    /**
     * Updates the first tag whose key equals name, ignoring case, or appends a new tag when none
     * matches, so keys stay unique regardless of case. For example, with a tag "Color"="red",
     * setTag("color", "blue") changes that tag to "blue" and adds nothing.
     */
    public void setTag(String name, String value){
        boolean exists = false;

        if(!tags.isEmpty()){
            for(Triplet t: tags){
                if(t.getSecond().equalsIgnoreCase(name)){
                    t.setThird(value);
                    exists = true;
                    break;
                }
            }
        }

        if(!exists){
            // The first element is built from nodeId at the time of the call. With nodeId "42" and
            // name "Color" it is "42Color", and a later setNodeId does not rewrite it.
            tags.add(new Triplet(nodeId+name, name, value));
        }

    }

    /**
     * Reads the version field, which holds the text box's line count.
     */
    public int getLines() {
        return version;
    }

    public void setBucketName(String name){
        this.bucketName = name;
    }

    public void setTargetUri(String s){
        targetUri = s;
    }

    public String getLinkUri() {
        return linkUri;
    }

    public void setStartDate(Date d){
        this.startDate = d;
    }

    public void setEndDate(Date date){
        endDate = date;
    }

    public String getLogic() {
        return logic;
    }

    public void setChildren(List<ContentNode> n){
        this.children = n;
    }

    public void setTotal(double t){
        this.total = t;
    }

    public double getLongitude() {
        return score;
    }

    public void setClientToken(String c){
        this.clientToken = c;
    }

    public void setTreeMode(String s){
        this.treeMode = s;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setCodeType(String s){
        codeType = s;
    }

    public void setType(String s){
        type = s;
    }

    public String getMerchant() {
        return merchant;
    }

    /**
     * Stores the common child type in sourceUri, which getCommonChildType reads back.
     */
    public void setCommonChildType(String s){
        this.sourceUri = s;
    }

    public void setUrlRef(String s){
        this.urlRef = s;
    }

    public String getMinValue() {
        return minValue;
    }

    public void setComparisonHash(String s){
        comparisonHash = s;
    }

    public void setUpdateResolution(int i){
        updateResolution = i;
    }

    public String getName() {
        return name;
    }

    public void setCurrencyCode(String code){
        this.currencyCode = code;
    }

    public void setUri(String uri){
        this.uri = uri;
    }
    public String getNodeJson() {
        return nodeJson;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public void setValue(String value){
        this.value = value;
    }

    public String getOffImageUri() {
        return offImageUri;
    }

    public void setExpiry(Date d){
        expiry = d;
    }

    public void setKind(VoucherState k){
        kind = k;
    }

    public String getOffValue() {
        return offValue;
    }

    public void setForceExpired(boolean b){
        this.forceExpired = b;
    }

    /**
     * Serialises every field of this node with Gson; unlike toEncodedXml, it does not consult
     * nodeJson to choose fields.
     */
    public String toJson(){
        // Gson reads the fields directly, so the JSON keys are the Java field names (for example
        // "label" and "expanded") rather than the getter names.
        return new com.google.gson.Gson().toJson(this);
    }

    public String getOnImageUri() {
        return onImageUri;
    }


    public void setNodeId(String nodeId){
        this.nodeId = nodeId;
    }

    public String getOnValue() {
        return onValue;
    }

    public void setInterval(int i){
        this.interval = i;
    }

    public String getOriginalId() {
        return originalId;
    }

    /**
     * Writes the expanded field, which isVoucher reads.
     */
    public void setVoucher(boolean b){
        this.expanded = b;
    }

    public void setItemType(String s){
        itemType = s;
    }

    public String getParametersJson() {
        return parametersJson;
    }

    public String getParentId() {
        return label;
    }

    public void setIteratorType(String s){
        iteratorType = s;
    }

    public String getPassType() {
        return passType;
    }

    public void setPublished(Date d){
        this.published = d;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Latitude is kept in numericValue and longitude in score; the two setters and the
     * getLatitude/getLongitude pair are the only accessors.
     */
    public void setLatitude(double numericValue) {
        this.numericValue = numericValue;
    }

    public String getProvider() {
        return provider;
    }

    public void setLifetime(int l){
        this.lifetime = l;
    }

    public String getSeed() {
        return seed;
    }

    public void setLifetimeUnits(String s){
        this.lifetimeUnits = s;
    }

    public int getSizeX() {
        return sizeX;
    }

    /**
     * Writes the version field that getLines returns and that buildXmlDocument writes as "Lines".
     */
    public void setLines(int version) {
        this.version = version;
    }

    public int getSizeY() {
        return sizeY;
    }

    public void setLinkUri(String linkUri) {
        this.linkUri = linkUri;
    }

    public float getSortOrder() {
        return sortOrder;
    }

    public void setLogic(String s){
        this.logic = s;
    }

    public int getState() {
        return state;
    }

    public void setLongitude(double s){
        score = s;
    }

    /**
     * List.remove(Object) drops only the first element equal to alias. It does nothing when no
     * element matches.
     */
    public void removeAlias(String alias){
        aliases.remove(alias);
    }

    public String getStringType() {
        return stringType;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Produces a single URL-encoded string containing the node, its children and its tags as XML,
     * without the XML declaration.
     */
    public String toEncodedXml(){
        String xml = "";

        Document doc = buildXmlDocument(this);
        try {
            // A Transformer created with no stylesheet is an identity transform, so it copies the
            // DOM tree as text without changing it.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);

            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);

            // The non-greedy pattern removes the leading declaration, such as <?xml version="1.0"
            // encoding="UTF-8"?>, and trim drops any whitespace left around the root element.
            xml = writer.toString().replaceAll("\\<\\?xml(.+?)\\?\\>", "").trim();
            // Form-style encoding turns spaces into '+' and reserved characters into %XX escapes;
            // for example "<Node Type" becomes "%3CNode+Type".
            xml = URLEncoder.encode(xml,"utf-8");
        } catch (Exception ex) {
            // On any failure the method still returns a value: the last assigned xml, which is ""
            // if the transformation itself failed.
            ex.printStackTrace();
        }
        return xml;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    /**
     * Makes a shallow copy. The aliases, children and tags lists and the Date objects are shared
     * with the original, so adding a child to copy.getChildren() also adds it to this node's
     * children.
     */
    public ContentNode copy(){
        ContentNode copy = new ContentNode();
        copy.setNodeId(this.getNodeId());
        copy.setOriginalId(this.getOriginalId());
        copy.setParentId(this.getParentId());
        copy.setCommonChildType(this.getCommonChildType());
        copy.setAliases(this.getAliases());
        copy.setTtl(this.getTtl());
        copy.setStartDate(this.getStartDate());
        copy.setEndDate(this.getEndDate());
        copy.setSortOrder(this.getSortOrder());
        copy.setAliasUri(this.getAliasUri());
        copy.setAliasMode(this.getAliasMode());
        copy.setAliasContext(this.getAliasContext());

        copy.setTreeMode(this.getTreeMode());
        copy.setName(this.getName());
        copy.setType(this.getType());
        copy.setSubtitle(this.getSubtitle());
        copy.setDescription(this.getDescription());
        copy.setUrlRef(this.getUrlRef());
        copy.setUri(this.getUri());
        copy.setLinkUri(this.getLinkUri());
        copy.setTargetUri(this.getTargetUri());
        copy.setPrice(this.getPrice());

        copy.setBucketId(this.getBucketId());
        copy.setBucketName(this.getBucketName());

        copy.setValue(this.getValue());
        copy.setMinValue(this.getMinValue());
        copy.setMaxValue(this.getMaxValue());
        copy.setItemType(this.getItemType());

        // isVoucher and setVoucher read and write the expanded field.
        copy.setVoucher(this.isVoucher());

        copy.setChildren(this.getChildren());
        copy.setTags(this.getTags());

        copy.setKind(this.getKind());
        copy.setExpiry(this.getExpiry());
        copy.setUpdated(this.getUpdated());
        copy.setPassType(this.getPassType());
        copy.setSeed(this.getSeed());
        copy.setUpdateResolution(this.getUpdateResolution());
        copy.setComparisonHash(this.getComparisonHash());
        copy.setLifetime(this.getLifetime());
        copy.setLifetimeUnits(this.getLifetimeUnits());
        copy.setForceExpired(this.getForceExpired());
        copy.setPublished(this.getPublished());
        // isPassword and setPassword read and write the hidden field.
        copy.setPassword(this.isPassword());
        copy.setOffImageUri(this.getOffImageUri());
        copy.setOnImageUri(this.getOnImageUri());
        copy.setState(this.getState());
        copy.setSizeX(this.getSizeX());
        copy.setSizeY(this.getSizeY());
        copy.setIteratorType(this.getIteratorType());
        copy.setNodeJson(this.getNodeJson());
        copy.setCodeType(this.getCodeType());
        copy.setLogic(this.getLogic());
        copy.setInterval(this.getInterval());
        copy.setClientToken(this.getClientToken());
        copy.setProvider(this.getProvider());
        copy.setMerchant(this.getMerchant());
        copy.setCurrencyCode(this.getCurrencyCode());
        copy.setTotal(this.getTotal());
        copy.setParametersJson(this.getParametersJson());
        copy.setSandbox(this.getSandbox());
        copy.setOffValue(this.getOffValue());
        copy.setOnValue(this.getOnValue());
        copy.setStringType(this.getStringType());
        // getLines and setLines carry the version field across.
        copy.setLines(this.getLines());
        copy.setReadOnly(this.getReadOnly());
        // The coordinates live in numericValue (latitude) and score (longitude).
        copy.setLatitude(this.getLatitude());
        copy.setLongitude(this.getLongitude());

        return copy;
    }

    public int getTtl(){
        return TTL;
    }

    public void setMinValue(String min) {
        this.minValue = min;
    }

    public Date getUpdated() {
        return updated;
    }

    /**
     * Returns the live list rather than a copy; callers that add or remove entries change this
     * node's tags.
     */
    public List<Triplet> getTags() {
        return tags;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getAliasContext() {
        return aliasContext;
    }

    /**
     * Finds the first tag, in list order, whose key equals key ignoring case, and returns "" when
     * none matches. A tag stored as "I:Color" is not found by getTagValue("Color").
     */
    public String getTagValue(String key){
        if(!tags.isEmpty()){
            for(Triplet t: tags){
                if(t.getSecond().equalsIgnoreCase(key)){
                    return t.getThird();
                }
            }
        }
        return "";
    }

    public void setNodeJson(String json){
        this.nodeJson = json;
    }

    public String getAliasMode() {
        return aliasMode;
    }

    /**
     * Uses a case-sensitive substring test, so getTagValueContaining("Color") returns the value of
     * a tag keyed "I:Color". The first such tag in list order wins.
     */
    public String getTagValueContaining(String key){
        if(!tags.isEmpty()){
            for(Triplet t: tags){
                if(t.getSecond().contains(key)){
                    return t.getThird();
                }
            }
        }
        return "";
    }

    public void setOffImageUri(String s){
        this.offImageUri = s;
    }

    public String getAliasUri() {
        return aliasUri;
    }

    public String getTargetUri() {
        return targetUri;
    }

    public void setOffValue(String s){
        this.offValue = s;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setOnImageUri(String onImageUri) {
        this.onImageUri = onImageUri;
    }

    public String getBucketId() {
        return bucketId;
    }

    public double getTotal() {
        return total;
    }

    public void setOnValue(String onValue){
        this.onValue = onValue;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getTreeMode() {
        return treeMode;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getType() {
        return type;
    }

    public void setParametersJson(String p){
        this.parametersJson = p;
    }

    public List<ContentNode> getChildren() {
        return children;
    }

    public String getUrlRef() {
        return urlRef;
    }

    /**
     * The parent id is kept in the label field.
     */
    public void setParentId(String s){
        this.label = s;
    }

    public String getClientToken() {
        return clientToken;
    }

    public int getUpdateResolution() {
        return updateResolution;
    }

    public void setPassType(String s){
        this.passType = s;
    }

    public String getCodeType() {
        return codeType;
    }

    public String getUri() {
        return uri;
    }

    /**
     * The password flag is kept in the hidden field.
     */
    public void setPassword(boolean h){
        this.hidden = h;
    }

    public String getCommonChildType() {
        return sourceUri;
    }

    public String getValue() {
        return value;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getComparisonHash() {
        return comparisonHash;
    }

    public VoucherState getKind() {
        return kind;
    }

    public void setProvider(String s){
        this.provider = s;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Accepts either a case-insensitive exact match or a case-sensitive substring match.
     * hasTag("Color") is true for a key "I:Color", but hasTag("color") is false for that key,
     * because neither test passes.
     */
    public boolean hasTag(String key){
        if(!tags.isEmpty()){
            for(Triplet t: tags){
                if(t.getSecond().equalsIgnoreCase(key) || t.getSecond().contains(key)){
                    return true;
                }
            }
        }
        return false;
    }

    public void setReadOnly(boolean r){
        this.readOnly = r;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Reports whether the tags list is non-empty. buildXmlDocument uses it to decide whether to
     * emit the "Tags" element.
     */
    public boolean hasTags(){
        return !getTags().isEmpty();
    }

    public void setSandbox(boolean s){
        this.sandbox = s;
    }

    public Date getExpiry() {
        return expiry;
    }

    public boolean isVoucher() {
        return expanded;
    }

    public void setSeed(String seed){
        this.seed = seed;
    }

    public boolean getForceExpired() {
        return forceExpired;
    }

    public boolean isPassword() {
        return hidden;
    }

    public void setSizeX(int sizeX) {
        this.sizeX = sizeX;
    }

    public String getNodeId() {
        return nodeId;
    }

    public boolean getReadOnly(){
        return readOnly;
    }

    public void setSizeY(int sizeY) {
        this.sizeY = sizeY;
    }

    public int getInterval() {
        return interval;
    }

    public boolean getSandbox(){
        return sandbox;
    }

    public void setSortOrder(float sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getItemType() {
        return itemType;
    }

    public void setUpdated(Date update){
        this.updated = update;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getIteratorType() {
        return iteratorType;
    }


    public void setAliasContext(String s){
        this.aliasContext = s;
    }

    public void setStringType(String s){
        this.stringType = s;
    }

    public Date getPublished() {
        return published;
    }

    public void setAliasMode(String s){
        this.aliasMode = s;
    }

    public void setSubtitle(String s){
        this.subtitle = s;
    }


    // Only the fields named as keys in the node JSON are written as child elements.
    private Document buildXmlDocument(ContentNode root){
        // Builds the "Node" element in a fixed order: attributes first, then optional field
        // elements, then "Children", then "Tags". The element is attached to the document only at
        // the very end.
        DocumentBuilder               db        = null;
        DocumentBuilderFactory dbf       = DocumentBuilderFactory
                .newInstance();
        Document doc = null;
        try {

            db  = dbf.newDocumentBuilder();
            doc = db.newDocument();

            Element rootElement = doc.createElement("Node");

            // The four attributes Type, ID, SortOrder and TTL are set whatever their values; the
            // alias and OriginalID attributes below are optional.
            rootElement.setAttribute("Type", type);
            rootElement.setAttribute("ID", nodeId);
            // String.valueOf on a float always includes a decimal part, so a sort order of 3 is
            // written as "3.0" and 2.5 as "2.5".
            rootElement.setAttribute("SortOrder", String.valueOf(sortOrder));
            rootElement.setAttribute("TTL", String.valueOf(TTL));

            // equalsIgnoreCase("") is true only for the empty string, so this amounts to a plain
            // non-empty test.
            if(!originalId.equalsIgnoreCase("")){
                rootElement.setAttribute("OriginalID", originalId);
            }

            if(!aliasUri.equalsIgnoreCase("")){
                rootElement.setAttribute("AliasUri", aliasUri);
            }

            if(!aliasMode.equalsIgnoreCase("")){
                rootElement.setAttribute("AliasMode", aliasMode);
            }

            if(!aliasContext.equalsIgnoreCase("")){
                rootElement.setAttribute("AliasContext", aliasContext);
            }

            // If nodeJson cannot be parsed, control jumps to the catch block before rootElement is
            // appended. The returned document then has no root element.
            JSONObject nodeJSON = new JSONObject(nodeJson);

            // Only the presence of the key matters; its value in the JSON is ignored. With
            // nodeJson {"Name":"old"} and name "New", the output is <Name>New</Name>.
            if(nodeJSON.has("Name")){
                Element e = doc.createElement("Name");
                e.setTextContent(getName());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("Subtitle")){
                Element e = doc.createElement("Subtitle");
                e.setTextContent(getSubtitle());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("TreeMode")){
                Element e = doc.createElement("TreeMode");
                e.setTextContent(getTreeMode());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("Uri")){
                Element e = doc.createElement("Uri");
                e.setTextContent(getUri());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("LinkUri")){
                Element e = doc.createElement("LinkUri");
                e.setTextContent(getLinkUri());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("TargetUri")){
                Element e = doc.createElement("TargetUri");
                e.setTextContent(getTargetUri());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("Desc")){
                Element e = doc.createElement("Desc");
                e.setTextContent(getDescription());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("Price")){
                Element e = doc.createElement("Price");
                e.setTextContent(getPrice());
                rootElement.appendChild(e);
            }

            // Both the JSON key and the element name keep the "C:" prefix.
            if(nodeJSON.has("C:Bucket.ID")){
                Element e = doc.createElement("C:Bucket.ID");
                e.setTextContent(getBucketId());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("C:Bucket.Name")){
                Element e = doc.createElement("C:Bucket.Name");
                e.setTextContent(getBucketName());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("UrlRef")){
                Element e = doc.createElement("UrlRef");
                e.setTextContent(getUrlRef());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("Value")){
                Element e = doc.createElement("Value");
                e.setTextContent(getValue());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("MinValue")){
                Element e = doc.createElement("MinValue");
                e.setTextContent(getMinValue());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("MaxValue")){
                Element e = doc.createElement("MaxValue");
                e.setTextContent(getMaxValue());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("ItemType")){
                Element e = doc.createElement("ItemType");
                e.setTextContent(getItemType());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("PassType")){
                Element e = doc.createElement("PassType");
                e.setTextContent(getPassType());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("Seed")){
                Element e = doc.createElement("Seed");
                e.setTextContent(getSeed());
                rootElement.appendChild(e);
            }

            // Numeric and boolean fields go through String.valueOf, giving text such as "0", "9.5"
            // or "true".
            if(nodeJSON.has("UpdateResolution")){
                Element e = doc.createElement("UpdateResolution");
                e.setTextContent(String.valueOf(getUpdateResolution()));
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("Expiry")){
                Element e = doc.createElement("Expiry");
                // Date.toString uses the default time zone and a fixed English pattern, for
                // example "Thu Jan 01 00:00:00 UTC 1970" for the epoch default.
                e.setTextContent(getExpiry().toString());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("Lifetime")){
                Element e = doc.createElement("Lifetime");
                e.setTextContent(String.valueOf(getLifetime()));
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("LifetimeUnits")){
                Element e = doc.createElement("LifetimeUnits");
                e.setTextContent(getLifetimeUnits());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("ComparisonHash")){
                Element e = doc.createElement("ComparisonHash");
                e.setTextContent(getComparisonHash());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("ForceExpired")){
                Element e = doc.createElement("ForceExpired");
                e.setTextContent(String.valueOf(getForceExpired()));
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("OffImageUri")){
                Element e = doc.createElement("OffImageUri");
                e.setTextContent(getOffImageUri());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("OnImageUri")){
                Element e = doc.createElement("OnImageUri");
                e.setTextContent(getOnImageUri());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("State")){
                Element e = doc.createElement("State");
                e.setTextContent(String.valueOf(getState()));
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("SizeX")){
                Element e = doc.createElement("SizeX");
                e.setTextContent(String.valueOf(getSizeX()));
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("SizeY")){
                Element e = doc.createElement("SizeY");
                e.setTextContent(String.valueOf(getSizeY()));
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("IteratorType")){
                Element e = doc.createElement("IteratorType");
                e.setTextContent(getIteratorType());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("CodeType")){
                Element e = doc.createElement("CodeType");
                e.setTextContent(getCodeType());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("Logic")){
                Element e = doc.createElement("Logic");
                e.setTextContent(getLogic());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("Interval")){
                Element e = doc.createElement("Interval");
                e.setTextContent(String.valueOf(getInterval()));
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("ClientToken")){
                Element e = doc.createElement("ClientToken");
                e.setTextContent(getClientToken());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("Provider")){
                Element e = doc.createElement("Provider");
                e.setTextContent(getProvider());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("Merchant")){
                Element e = doc.createElement("Merchant");
                e.setTextContent(getMerchant());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("CurrencyCode")){
                Element e = doc.createElement("CurrencyCode");
                e.setTextContent(getCurrencyCode());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("Total")){
                Element e = doc.createElement("Total");
                e.setTextContent(String.valueOf(getTotal()));
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("ParametersJSON")){
                Element e = doc.createElement("ParametersJSON");
                e.setTextContent(getParametersJson());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("Sandbox")){
                Element e = doc.createElement("Sandbox");
                e.setTextContent(String.valueOf(getSandbox()));
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("OffValue")){
                Element e = doc.createElement("OffValue");
                e.setTextContent(getOffValue());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("OnValue")){
                Element e = doc.createElement("OnValue");
                e.setTextContent(getOnValue());
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("StringType")){
                Element e = doc.createElement("StringType");
                e.setTextContent(getStringType());
                rootElement.appendChild(e);
            }

            // The line count defaults to 1, so a node that never set it writes <Lines>1</Lines>
            // when nodeJson asks for it.
            if(nodeJSON.has("Lines")){
                Element e = doc.createElement("Lines");
                e.setTextContent(String.valueOf(getLines()));
                rootElement.appendChild(e);
            }

            if(nodeJSON.has("ReadOnly")){
                Element e = doc.createElement("ReadOnly");
                e.setTextContent(String.valueOf(getReadOnly()));
                rootElement.appendChild(e);
            }

            // Emits "Children" only when at least one child exists, so a leaf produces no empty
            // element.
            if(children.size() > 0){
                List<ContentNode> cl = getChildren();
                Element childElement = doc.createElement("Children");
                for(ContentNode child: cl){
                    // Each child builds its own Document through recursion. importNode with
                    // deep=true copies the child's root element, and all its descendants, into
                    // this document, because DOM does not allow appending a node that belongs to
                    // another document.
                    Document childDoc = child.buildXmlDocument(child);
                    childElement.appendChild(doc.importNode(childDoc.getFirstChild(), true));
                }
                rootElement.appendChild(childElement);
            }

            // The whole "Tags" element, including the extra nodeJSON tag, is written only when at
            // least one ordinary tag exists.
            if(hasTags()){
                List<Triplet> tags = getTags();
                Element tagsElement = doc.createElement("Tags");

                for(Triplet t: tags){
                    Element tagElement = doc.createElement("Tag");
                    // replace removes every occurrence of "I:" and "C:", not just a leading one.
                    // For example "I:Color" becomes "Color" and "C:Bucket.ID" becomes "Bucket.ID".
                    tagElement.setAttribute("key", t.getSecond().replace("I:", "").replace("C:", ""));
                    tagElement.setTextContent(t.getThird());
                    tagsElement.appendChild(tagElement);
                }

                Element tagElement = doc.createElement("Tag");
                // Appended after the ordinary tags, so it is always the last Tag in the list.
                tagElement.setAttribute("key", "nodeJSON");
                tagElement.setTextContent(getNodeJson());
                tagsElement.appendChild(tagElement);

                rootElement.appendChild(tagsElement);
            }

            // Because the root is attached only here, any exception raised earlier in the try
            // block leaves the document empty.
            doc.appendChild(rootElement);


        } catch (Exception ex) {
            // Exceptions are printed and swallowed, and whatever document exists is returned; doc
            // is still null if the builder itself could not be created.
            ex.printStackTrace();
        }
        return doc;
    }

    /** The value of a tag (attribute), as getTagValue. */
    public String getAttribute(String key) {
        // Delegates to getTagValue, so it does the same case-insensitive exact lookup and returns
        // "" when nothing matches.
        return getTagValue(key);
    }

    public String getTag(String key) {
        return getTagValue(key);
    }

    public boolean hasAttribute(String key) {
        // Delegates to hasTag, so it shares hasTag's mix of case-insensitive equality and
        // case-sensitive substring matching.
        return hasTag(key);
    }

    public boolean hasAttributes() {
        return hasTags();
    }

    public String getId() {
        // Returns nodeId; getTitle likewise returns name, and getOrder/setOrder read and write
        // sortOrder.
        return getNodeId();
    }

    public float getOrder() {
        return getSortOrder();
    }

    public void setOrder(float order) {
        setSortOrder(order);
    }

    public String getTitle() {
        return getName();
    }

    /** The node class, e.g. "Node.Group", which is its type. */
    public String getNodeClass() {
        // getNodeClass and getNodeType both return the same type string.
        return getType();
    }

    public String getNodeType() {
        return getType();
    }

    public Date getCreationTime() {
        // Returns startDate, which defaults to the epoch when it has never been set.
        return getStartDate();
    }

    public Date getExpiryDate() {
        // Returns the stored Date object itself, not a copy.
        return getExpiry();
    }

    /** True when the node carries a real expiry date (not missing and not the epoch). */
    public boolean hasExpiryDetails() {
        // Date.equals compares millisecond values, so any expiry that is non-null and not exactly
        // 0 ms counts as a real date.
        return getExpiry() != null && !getExpiry().equals(new Date(0));
    }

    public void setVoucherState(net.synoto.android.render.VoucherFilter.VoucherState state) {
        // Same effect as setKind.
        setKind(state);
    }

    /** The tree mode, e.g. "Leaf". */
    public String getNodeKind() {
        return getTreeMode();
    }

    /** The link's action: its Uri (part://, internal://, http...). */
    public String getLinkAction() {
        return getUri();
    }

    /** True for the node types shown as list cells: Node, Node.Link and Node.Orderable.Purchaseable. */
    public boolean isListItem() {
        // Compares the whole type ignoring case, not by prefix. "node.link" counts as a list item,
        // while "Node.Group" and "Node.Orderable" do not.
        return getType().equalsIgnoreCase("Node") || getType().equalsIgnoreCase("Node.Link")
                || getType().equalsIgnoreCase("Node.Orderable.Purchaseable");
    }
}
