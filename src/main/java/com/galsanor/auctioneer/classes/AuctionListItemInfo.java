/*
 * Holds the display data of one auction in a list: ids, type, status, object and region codes with
 * their texts, descriptive texts, costs, photo address, image ids, documents and the
 * online-payment flag. Several text getters prepend "" so that an unset field reads as "null"
 * text. The three formatted-cost getters all go through getCostFormatted.
 */
package com.galsanor.auctioneer.classes;

import com.galsanor.auctioneer.tools.Auction_document;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class AuctionListItemInfo
{
    private String _auctionId;
    private String _applicationId;
    private String _auctionType;
    private String _objectType;
    private String _auctionStatus;
    private int _objectId;
    private String _nameRu;


    private String _auctionTypeText;
    private String _auctionStatusText;
    private String _objectAdrOblText;
    private String _objectAdrObl;
    private String _objectInfo;
    private String _requisitions;
    private String _sellerInfo;
    private String _note;
    private String _balansHolderInfo;
    private ArrayList<Auction_document> mAuction_documents;

    public ArrayList<Auction_document> get_auction_documents() {
        return mAuction_documents;
    }

    public void set_auction_documents(ArrayList<Auction_document> _auction_documents) {
        this.mAuction_documents = _auction_documents;
    }

    public String get_objectType() {
        return _objectType;
    }

    public void set_objectType(String _objectType) {
        this._objectType = _objectType;
    }

    public String get_objectTypeText() {
        return _objectTypeText;
    }

    /**
     * These fields sit between methods but are ordinary instance fields, null until their setters
     * run.
     */
    private String _objectTypeText;
    private String _urlToMainPhoto;
    private String _startDateFormatted;


    public int get_objectId() {
        return _objectId;
    }

    public void set_objectId(int _objectId) {
        this._objectId = _objectId;
    }

    private Double _startCost;
    private Double _minCost;
    private Double _guaranteePaymentCost;

    public ArrayList<Integer> get_imageIds() {
        return _imageIds;
    }

    public void set_imageIds(ArrayList<Integer> _imageIds) {
        this._imageIds = _imageIds;
    }

    private ArrayList<Integer> _imageIds;
    /**
     * false until set_isOnlinePaymentAvailable is called, since the constructor sets nothing.
     */
    private boolean _isOnlinePaymentAvailable;


    /**
     * Leaves every field at its default: null for objects, 0 for _objectId and false for the
     * payment flag.
     */
    public AuctionListItemInfo() {

    }


    public boolean get_isOnlinePaymentAvailable() {
        return _isOnlinePaymentAvailable;
    }

    public void set_isOnlinePaymentAvailable(boolean value)
    {
        this._isOnlinePaymentAvailable = value;
    }

    public String get_applicationId() {
        return _applicationId;
    }

    public void set_applicationId(String _applicationId) {
        this._applicationId = _applicationId;
    }

    public String get_auctionType() {
        return _auctionType;
    }

    public void set_auctionType(String _auctionType) {
        this._auctionType = _auctionType;
    }

    public String get_auctionTypeText() {
        return _auctionTypeText;
    }

    public void set_auctionTypeText(String _auctionTypeNameRu) {
        this._auctionTypeText = _auctionTypeNameRu;
    }

    public String get_auctionId() {
        return _auctionId;
    }

    public void set_auctionId(String _auctionId) {
        this._auctionId = _auctionId;
    }

    public void set_auctionStatusText(String _auctionStatusText) {
        // The "" prefix is applied on write: passing null stores the text "null", while a
        // never-set status text still reads as null.
        this._auctionStatusText = "" + _auctionStatusText;
    }

    public String get_auctionStatusText() {
        return this._auctionStatusText;
    }

    public void set_objectInfo(String objectInfo)
    {
        this._objectInfo = objectInfo;
    }

    public String get_objectInfo() {
        // Concatenation on read: an unset _objectInfo returns "null" rather than null; the next
        // four getters work the same way.
        return ""+this._objectInfo;
    }

    public String get_requisitions() {
        return ""+this._requisitions;
    }

    public void set_requisitions(String requisitions) {
        this._requisitions = requisitions;
    }
    public void set_sellerInfo(String value)
    {
        this._sellerInfo = value;
    }

    public String get_sellerInfo() {
        return ""+this._sellerInfo;
    }
    public void set_note(String value)
    {
        this._note = value;
    }

    public String get_note() {
        return ""+this._note;
    }

    public void set_balansHolderInfo(String value)
    {
        this._balansHolderInfo = value;
    }

    public String get_balansHolderInfo() {
        return ""+this._balansHolderInfo;
    }

    public void set_objectTypeText(String _objectTypeNameRu) {
        this._objectTypeText = _objectTypeNameRu;
    }

    public String get_nameRu() {
        return _nameRu;
    }

    public void set_nameRu(String _name) {
        this._nameRu = _name;
    }

    public Double get_guaranteePaymentCost() {
        return _guaranteePaymentCost;
    }

    /**
     * Valid only after set_guaranteePaymentCost with a non-null value, because the raw Double goes
     * straight to the formatter.
     */
    public String get_guaranteePaymentCostFormatted()
    {
        return this.getCostFormatted(_guaranteePaymentCost);
    }

    public void set_guaranteePaymentCost(Double guaranteePaymentCost)
    {
        this._guaranteePaymentCost = guaranteePaymentCost;
    }

    public String get_startCostFormatted()
    {
        return this.getCostFormatted(_startCost);
    }

    public Double get_startCost() {
        return _startCost;
    }

    public void set_startCost(Double startCost) {
        this._startCost = startCost;
    }

    public Double get_minCost()
    {
        return this._minCost;
    }

    public String get_minCostFormatted()
    {
        return this.getCostFormatted(_minCost);
    }

    public void set_minCost(Double mCost)
    {
        this._minCost = mCost;
    }

    /**
     * The start date is stored already formatted; nothing here parses or formats it.
     */
    public String get_startDateFormatted() {
        return _startDateFormatted;
    }

    public void set_startDateFormatted(String startDateFormatted) {
        this._startDateFormatted = startDateFormatted;
    }

    public String get_objectAdrObl() {
        return _objectAdrObl;
    }

    public void set_objectAdrObl(String _objectAdrObl) {
        this._objectAdrObl = _objectAdrObl;
    }

    public String get_objectAdrOblText() {
        return _objectAdrOblText;
    }

    public void set_objectAdrOblText(String _objectAdrOblRu) {
        this._objectAdrOblText = _objectAdrOblRu;
    }

    public String get_urlToMainPhoto()
    {
        return this._urlToMainPhoto;
    }

    public void set_urlToMainPhoto(String url)
    {
        this._urlToMainPhoto = url;
    }

    public String get_auctionStatus() {
        return _auctionStatus;
    }

    public void set_auctionStatus(String _auctionStatus) {
        this._auctionStatus = _auctionStatus;
    }

    /**
     * Formats a cost with a space as the thousands separator, the French locale's decimal comma
     * and two decimals. For example, 1234567.0 becomes "1 234 567,00" and 12.5 gives "12,50". A
     * null cost makes format throw IllegalArgumentException.
     */
    private String getCostFormatted(Double cost)
    {
        DecimalFormat formatter = (DecimalFormat)NumberFormat.getInstance(Locale.FRANCE);
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        // Replaces the locale's own grouping character, so thousands are separated by an ordinary
        // space.
        symbols.setGroupingSeparator(' ');
        // getDecimalFormatSymbols() returns a copy, so it has to be set back
        formatter.setDecimalFormatSymbols(symbols);
        // Equal minimum and maximum give exactly two decimals. Extra digits are rounded with
        // DecimalFormat's default HALF_EVEN, so 0.125 becomes "0,12" and 0.135 becomes "0,14".
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        return formatter.format(cost);
    }
}
