package com.galsanor.auctioneer.classes;

/**
 * One bank requisition of the user: the value sent to the server, the text shown, and whether it
 * is the chosen one. Field names match the JSON keys, since Gson maps by field name.
 */
public class BankDetails {
    String Value;
    String Text;
    /**
     * A Boolean, not a boolean: it stays null when the JSON lacks the key, and unboxing it then
     * throws.
     */
    Boolean Selected;

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }

    public String getText() {
        return Text;
    }

    public void setText(String text) {
        Text = text;
    }

    public Boolean getSelected() {
        return Selected;
    }

    public void setSelected(Boolean selected) {
        Selected = selected;
    }
}
