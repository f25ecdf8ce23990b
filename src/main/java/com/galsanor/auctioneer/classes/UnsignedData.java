/*
 * Holds data to be signed together with its document number, file id and an error list. Values are
 * passed through getters and setters unchanged.
 */
package com.galsanor.auctioneer.classes;

import java.util.ArrayList;

public class UnsignedData {
    /**
     * The setter keeps the caller's list, not a copy. The field is null until set, so callers
     * should check for null before iterating.
     */
    private ArrayList<String> Errors;
    /**
     * The field shares the class's name, which Java allows because fields and types are in
     * separate namespaces.
     */
    private String UnsignedData;
    private String DocNumber;
    private String FileId;

    public ArrayList<String> getErrors() {
        return Errors;
    }

    public void setErrors(ArrayList<String> errors) {
        Errors = errors;
    }

    public String getUnsignedData() {
        return UnsignedData;
    }

    public void setUnsignedData(String unsignedData) {
        UnsignedData = unsignedData;
    }

    public String getDocNumber() {
        return DocNumber;
    }

    public void setDocNumber(String docNumber) {
        DocNumber = docNumber;
    }

    public String getFileId() {
        return FileId;
    }

    public void setFileId(String fileId) {
        FileId = fileId;
    }

}
