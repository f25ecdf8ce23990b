/*
 * Holds the app's shared constants: server endpoints for auctions, applications, payments,
 * protocols and refunds, a log tag, shared-preference keys and the downloads folder, plus the
 * mutable REFERENCES value. Links that pass through server can be redirected to another host when
 * the class loads, while links assigned as plain strings keep their host.
 */
package com.galsanor.auctioneer.tools;

public class Data {
	
	public static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
	/**
	 * Null until SET_REFERENCES stores a value.
	 */
	public static String REFERENCES;

	/**
	 * When the system property auction.server is set (e.g. "http://127.0.0.1:8080"), it takes the
	 * place of the scheme and host of each link the app fetches itself; unset, the link stays.
	 */
	static String server(String link) {
		// The property is read while the static field initialisers run, once when Data is first
		// loaded, so setting it later changes no link.
		String server = System.getProperty("auction.server");
		int path = link.indexOf('/', link.indexOf("//") + 2);
		return server == null ? link : server + (path < 0 ? "" : link.substring(path));
	}
	/**
	 * Many fields below append to MAIN_LINK, and static fields initialise in textual order, so it
	 * has to stay above them; a field moved above it would start with null.
	 */
	public static String MAIN_LINK = server("https://e-auction.gosreestr.kz/p/ru/");
	public static String GET_SHORT_MAIN_LINK = server("https://e-auction.gosreestr.kz");
	/**
	 * Links built from MAIN_LINK inherit its redirection and are not passed through server again.
	 */
	public static String AUCTION_LIST_LINK = MAIN_LINK + "get-auction-list-json-v2";
	public static String USER_LOGIN_AJAX_INDIVIDUAL_LINK = server("https://cabinet.gosreestr.kz/p/ru/UserLogInAjax/individual");
	public static String USER_LOGOUT_LINK = server("https://ar.gosreestr.kz/p/ru/LogOut");
	public static String GET_AUCTION_BY_ID = MAIN_LINK + "get-auction-info-json/";
	public static String GET_AUCTION_ARRAY_BY_IDS = MAIN_LINK + "get-auction-list-info-json/";
	public static String USER_ENTER_AUCTION_LINK = MAIN_LINK + "UserEnterToAuction?AuctionId=";
	public static String CONFIRM_AUCTION_PRICE_LINK = MAIN_LINK + "auction-v2/ConfirmAuctionPrice?AuctionId=";
	public static String GET_AUCTION_REFERENCE_LINK = server("http://e-auction.gosreestr.kz/p/ru/get-auction-references");
	/**
	 * Expects two integer arguments through String.format, the object id first and then the file
	 * id.
	 */
	public static String GET_PHOTO_LINK = MAIN_LINK + "auction-get-photo?ObjectId=%d&FileId=%d&PhotoSize=Original";
	public static String LOG_TAG = "AUCTION_LOG";
	public static String GET_AUCTION_MODEL_SHORTEN_LINK = MAIN_LINK + "auction-v2/GetAuctionsShortModel";
	
	/**
	 * A fixed absolute path, not one obtained from the platform.
	 */
	public static String DOWNLOADS_FOLDER = "/sdcard/Download/";
	
	//order
	public static String GET_APPLICATION_BY_IDS = server("https://cabinet-auction.gosreestr.kz/p/ru/auction-application-list-view-data-json/");
	public static String GET_APPLICATION_IDS = server("https://cabinet-auction.gosreestr.kz/p/ru/get-application-list-json");
	public static String SAVE_APPLICATION = MAIN_LINK + "auction-application-create/";
	public static String SENT_TO_REVIEW = MAIN_LINK + "auction-application-send-to-review/";
	
	//enumeration
	public static String GET_ENUMERATION_IDS = MAIN_LINK + "get-auction-user-transfer-payments-ids";
	public static String GET_ENUMERATION_BY_IDS = MAIN_LINK + "get-auction-user-transfer-payments-info/";
	
	//information msg
	public static String GET_BANK_REQUISITIONS = MAIN_LINK + "get-auction-user-bank-requisitions" ;
	
	//protocol
	public static String GET_PROTOCOL_IDS = MAIN_LINK + "get-auction-user-protocols";
	public static String GET_PROTOCOL_BY_ID = MAIN_LINK + "get-auction-user-protocols-info/";
	
	/**
	 * Unlike its neighbours this field is final, so it cannot be reassigned at run time.
	 */
	public static final String GET_VERSION = MAIN_LINK + "get-auction-android-latest-version";
	
	public static String EDIT_APPLICATION = MAIN_LINK + "auction-application-edit/";
	
	public static String GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=com.galsanor.auctioneer&hl=ru";
	
	public static String GET_PAYMENT_REFUNDS_IDS = MAIN_LINK + "auction-get-in-payments-ids";
	public static String GET_PAYMENT_REFUNDS_BY_IDS = MAIN_LINK + "auction-get-in-payments-models-list-json?PaymentIds=";
	public static String USER_PROTOCOL_SIGN = MAIN_LINK + "auction-user-protocol-sign/";
	
	public static void SET_REFERENCES(String references){
		Data.REFERENCES = references;
	}
	
	public static String GET_AUCTION_MODEL_BY_ID = MAIN_LINK + "GetAuctionModel?AuctionId=";
	
	public static String GET_AUCTION_MODEL_V2 = MAIN_LINK + "auction-v2/GetAuctionsModel";
	
	public static String GET_USER_REFUND_APPLICATION_IDS = MAIN_LINK + "get-auction-user-refund-applications";
	public static String GET_USER_REFUND_APPLICATION_BY_IDS = MAIN_LINK + "get-auction-user-refund-applications-info/";
	
	public static String USER_REFUND_APPLICATION_SIGN = MAIN_LINK + "auction-user-refund-application-sign/";
	
	public static String GET_ONLINE_PLAYMENT_URL = server("https://cabinet-auction.gosreestr.kz/p/ru/MnuAndroidAuctionOnlineGarPayment");
	
	/**
	 * Not passed through server, so this link, like the guest view and payment pages below, keeps
	 * its host even when the property is set.
	 */
	public static String ONLINE_PAYMENT_RESULT_LINK = "https://cabinet-auction.gosreestr.kz/p/ru/MnuAndroidAuctionOnlineGarPaymentResult";
	
	//GUEST
	
	public static String GET_APPLICATION_DATA = server("https://e-auction.gosreestr.kz/p/ru/get-auction-application-data-json/");
	
	public static String VIEW_AUCTION_GUEST = "https://e-auction.gosreestr.kz/p/ru/GuestViewAuction?AuctionId=";
	
	/**
	 * These two are key names for shared preferences, not links.
	 */
	public static String SHARED_PREF_CERTIFICATES_AUTH = "cert_auth";
	public static String SHARED_PREF_CERTIFICATES_RSA = "cert_rsa";
	
	//PAYMENT
	public static String PAYMENT_MAIN_EPAY_PAGE = "https://www.epay.gov.kz/GosReestr/Epay.KKB/IndexNoBudget.aspx?PageQueryID=";
	public static String PAYMENT_HELP_PAGE = "https://www.epay.gov.kz/Pages/LogOff/News2.aspx?h=helpText&s=7&e=11";
	public static String PAYMENT_JSP_PROCESS = "https://epay.kkb.kz/jsp/process/";
	public static String PAYMENT_3DSECURE = "PAYMENT_ERROR_PAGE";
	public static String PAYMENT_CARD_SECURE = "https://cardsecure.kkb.kz/CommerSafeACS/";
	public static String PAYMENT_CHEQUE_PAGE = "https://www.epay.gov.kz/GosReestr/Pages/EndPage.aspx?payCode=";
	

}
