/*
 * Keeps a named, identified list of ContentNode children. Each child added is a copy whose whole
 * subtree gets new random ids, so repeated copies of one product never share ids. The class sums
 * child prices, removes a child by id, and renders the children inside a wrapping Node XML
 * element.
 */
package net.synoto.android.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class NodeTree {
    private String name = "";
    private String id = "";
    private ArrayList<ContentNode> children = new ArrayList<ContentNode>();

    public NodeTree(String name, String id) {
        this.name = name;
        this.id = id;
    }

    /**
     * Walks the subtree depth-first. It replaces each node's id with a random UUID, after saving
     * the old one as the original id, and points each child's parent id at the new id.
     */
    private ContentNode assignFreshIds(ContentNode childNode){
        if(childNode != null){

            //Set Original ID
            childNode.setOriginalId(childNode.getNodeId());
            String newId = UUID.randomUUID().toString();
            childNode.setNodeId(newId);
            String labelId = childNode.getNodeId();

            for (ContentNode nc : childNode.getChildren()){
                // The parent id is set before recursing, because the recursive call then replaces
                // the child's own id.
                nc.setParentId(labelId);
                assignFreshIds(nc);
            }
        }
        return childNode;
    }

    /**
     * Adds one independent copy per unit of quantity. For example, quantity 3 adds three copies
     * with distinct ids, while zero or a negative number adds nothing.
     */
    public void addCopies(ContentNode product, int quantity){
        for(int i = 0; i < quantity; i++){
            ContentNode newProductWithNewID = product.copy();
            children.add(assignFreshIds(newProductWithNewID));
        }
    }

    public void clear(){
        children.clear();
    }

    public String getId() {
        return this.id;
    }

    public int getChildCount() {
        return children.size();
    }

    public String getName() {
        return this.name;
    }

    public float getTotalValue() {
        float result = 0;
        for (ContentNode child : children) {
            // Each price string is parsed as a float. Children priced "1.50" and "2.25" give 3.75,
            // and a null or non-numeric price throws.
            result += Float.parseFloat(child.getPrice());
        }
        return result;
    }

    /**
     * Removes only the first child whose id matches, ignoring case, and returns how many children
     * remain. A null nodeId throws.
     */
    public int removeChild(String nodeId) {
        Iterator<ContentNode> iter = children.iterator();
        while (iter.hasNext()) {
            ContentNode node = iter.next();
            if (nodeId.equalsIgnoreCase(node.getNodeId())) {
                iter.remove();
                break;
            }
        }
        return children.size();
    }

    // Returns Format:
    // <Node id="xyz" Type="Node"><mName>$Basket$</mName><Children>
    // </Children></Node>
    public String toXml() {
        StringBuilder builder = new StringBuilder();
        for (ContentNode child : children) {
            builder.append(child.toEncodedXml());
            builder.append("\n");
        }
        String concatXml = builder.toString();
        //Strip last \n
        if(concatXml.length() > 0){
            concatXml = concatXml.substring(0,concatXml.length() - 1);
        }
        // The id and name are inserted into the wrapper as given, around the newline-joined child
        // XML.
        String result = String.format(
                "<Node id=\"%s\" Type=\"Node\">\n<mName>%s</mName><Children>\n%s\n</Children>\n</Node>",
                id, name, concatXml);
        return result;
    }


    /** Adds quantity copies of the item, as addCopies. */
    public void addItem(ContentNode product, int quantity) {
        addCopies(product, quantity);
    }

    public int getItemCount() {
        return getChildCount();
    }
}
