/*
 * Keeps a single text value. The three-argument constructor also passes a subtitle and footer to
 * setters that discard them, so getText returns only the text.
 */
package net.synoto.android.render;

public class TextHolder {
    private String text;

    public TextHolder() {

    }

    public TextHolder(String text, String subtitle, String footer) {
        setText(text);
        setSubtitle(subtitle);
        setFooter(footer);
    }

    public void setFooter(String s) {
        //Not stored
    }

    public void setSubtitle(String s) {
        //Not stored
    }

    public void setText(String s) {
        this.text = s;
    }

    public String getText() {
        return this.text;
    }
}
