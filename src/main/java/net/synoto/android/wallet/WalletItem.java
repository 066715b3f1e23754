/*
 * Holds a wallet entry's name and JSON payload as plain mutable fields, set and read through
 * accessors.
 */
package net.synoto.android.wallet;

public class WalletItem {
    private String name;
    private String json;


    public String getJson() {
        return json;
    }

    public String getName() {
        return name;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {

    }
}
