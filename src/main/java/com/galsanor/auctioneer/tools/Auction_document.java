/*
 * Plain holder for one auction document's description, name, size and link, all kept as strings,
 * with getter/setter pairs and no validation. The fields are package-private, so classes in this
 * package can also read and write them directly.
 */
package com.galsanor.auctioneer.tools;

public class Auction_document {

    String document_description;
    String document_name;
    String document_size;
    String document_link;

    public String getDocument_description() {
        return document_description;
    }

    public void setDocument_description(String document_description) {
        this.document_description = document_description;
    }

    public String getDocument_size() {
        return document_size;
    }

    public void setDocument_size(String document_size) {
        this.document_size = document_size;
    }

    public void set_document_name(String document_name) {
        this.document_name = document_name;
    }
    public String get_document_name(){
        return document_name;
    }
    public void set_document_link(String document_link) {
        this.document_link = document_link;
    }
    public String get_document_link(){
        return document_link;
    }
}
