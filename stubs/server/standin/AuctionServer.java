/*
 * Part of the stand-in for the auction service's servers (not the real service): a small working
 * HTTP server on 127.0.0.1 that the Robolectric tests and the app's start command run in-process.
 * It dispatches the app's links by path (every host of the service maps onto it), keeps the
 * sign-in sessions, and offers the few hooks tests use to set and read its state.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import standin.Cabinet.User;
import standin.Catalogue.Auction;

public final class AuctionServer {
	/** One step of a running auction. */
	public static final long STEP_MILLIS = Catalogue.STEP;
	/** An application sent to review is decided this long after sending (at the latest when applications close). */
	public static final long REVIEW_MILLIS = Cabinet.REVIEW;

	private static final String COOKIE = "AuctionSession";
	private static final String PRICE_CONFIRMED = "Цена успешно подтверждена";
	/** The payment page prefix the app expects (Data.PAYMENT_MAIN_EPAY_PAGE); nothing is ever paid there. */
	private static final String PAYMENT_PAGE = "https://www.epay.gov.kz/GosReestr/Epay.KKB/IndexNoBudget.aspx?PageQueryID=";
	/** Route (a trailing "/" takes an id or "_"-joined ids after it) and its methods. */
	private static final Map<String, String> ROUTES = new HashMap<String, String>();
	/** Routes that need a signed-in user. */
	private static final Set<String> SIGNED_IN = new HashSet<String>();

	static {
		String[] open = {"get-auction-android-latest-version", "GET", "get-auction-references", "GET",
				"get-auction-list-json-v2", "GET", "get-auction-list-info-json/", "GET", "get-auction-info-json/", "GET",
				"auction-get-photo", "GET", "UserLogInAjax/individual", "GET POST", "LogOut", "GET"};
		String[] signedIn = {"GetAuctionModel", "GET", "auction-v2/GetAuctionsModel", "GET", "UserEnterToAuction", "POST",
				"auction-v2/ConfirmAuctionPrice", "POST", "get-auction-application-data-json/", "GET",
				"auction-application-create/", "POST", "auction-application-edit/", "POST",
				"get-application-list-json", "GET", "auction-application-list-view-data-json/", "GET",
				"auction-application-send-to-review/", "GET POST", "get-auction-user-transfer-payments-ids", "GET",
				"get-auction-user-transfer-payments-info/", "GET", "get-auction-user-bank-requisitions", "GET",
				"get-auction-user-protocols", "GET", "get-auction-user-protocols-info/", "GET",
				"auction-user-protocol-sign/", "GET POST", "auction-get-in-payments-ids", "GET",
				"auction-get-in-payments-models-list-json", "GET", "get-auction-user-refund-applications", "GET",
				"get-auction-user-refund-applications-info/", "GET", "auction-user-refund-application-sign/", "GET POST",
				"MnuAndroidAuctionOnlineGarPayment", "GET"};
		for (int i = 0; i < open.length; i += 2)
			ROUTES.put(open[i], open[i + 1]);
		for (int i = 0; i < signedIn.length; i += 2) {
			ROUTES.put(signedIn[i], signedIn[i + 1]);
			SIGNED_IN.add(signedIn[i]);
		}
	}

	private static AuctionServer running;

	private final HttpServer http;
	private final Object lock = new Object();
	/** Real time: System.currentTimeMillis() would give Robolectric's fake clock in this package. */
	private final Clock clock = Clock.systemUTC();
	private long offset;
	private int version;
	private boolean critical;
	private Catalogue catalogue;
	private Cabinet cabinet;
	/** Session id -> user key. */
	private final Map<String, String> sessions = new HashMap<String, String>();
	/** Keys handed out to sign at sign-in, each good for one attempt. */
	private final Set<String> loginKeys = new HashSet<String>();
	private long nextPaymentPage;

	/** Starts the server once per class loader and returns it; later calls return the same one. */
	public static synchronized AuctionServer start() {
		if (running == null)
			running = new AuctionServer();
		return running;
	}

	private AuctionServer() {
		// answers go out at once rather than waiting on the client's delayed acknowledgement (about 40 ms a request)
		System.setProperty("sun.net.httpserver.nodelay", "true");
		try {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 0), 0);
		} catch (IOException e) {
			throw new IllegalStateException("Сервер-заглушка не смог открыть порт", e);
		}
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		}));
		reset();
		// the dispatcher thread takes its daemon flag from the thread that starts the server, so the
		// JVM can end without a stop call
		Thread starter = new Thread(http::start, "standin-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** "http://127.0.0.1:PORT", the value for the auction.server property. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** What GET_VERSION answers (1, not critical, until set). */
	public void setVersion(int version, boolean critical) {
		synchronized (lock) {
			this.version = version;
			this.critical = critical;
		}
	}

	/** Moves the stand-in's clock forward; auctions, reviews and terms follow at the next request. */
	public void advance(long millis) {
		if (millis < 0)
			throw new IllegalArgumentException("Часы сервера-заглушки идут только вперёд");
		synchronized (lock) {
			offset += millis;
		}
	}

	/** The stand-in's time, ms since the epoch: real time plus what advance added. */
	public long now() {
		synchronized (lock) {
			return clock.millis() + offset;
		}
	}

	/** Ends all sessions: the next signed-in request answers 401. */
	public void endSessions() {
		synchronized (lock) {
			sessions.clear();
		}
	}

	/**
	 * Another participant (a simulated bidder) confirms the current price of a running auction, as
	 * the user would: the user's confirmation stops being the actual one, the price moves by a step,
	 * a Holland auction ends with that participant as winner. Throws IllegalStateException with the
	 * reason when the auction is not running.
	 */
	public void confirmByOther(int auctionId) {
		synchronized (lock) {
			long now = settle();
			Auction a = catalogue.get(auctionId);
			if (a == null)
				throw new IllegalArgumentException("Торги № " + auctionId + " не найдены");
			String error = catalogue.confirmByOther(a, now);
			cabinet.afterEnd();
			if (error != null)
				throw new IllegalStateException(error);
		}
	}

	/** Back to the state right after start: clock offset 0, a freshly seeded catalogue, no users or sessions, version 1. */
	public void reset() {
		synchronized (lock) {
			offset = 0;
			version = 1;
			critical = false;
			catalogue = new Catalogue(now());
			cabinet = new Cabinet(catalogue);
			sessions.clear();
			loginKeys.clear();
			nextPaymentPage = 880001;
		}
	}

	/** The auction ids the list query answers now for a status, the other filters ALL, in the default order. */
	public List<String> query(String status) {
		return query(Collections.singletonMap("flAuctionStatus", status));
	}

	/** The auction ids the list query answers now for these parameters (as AuctionsListFragment sends them). */
	public List<String> query(Map<String, String> parameters) {
		synchronized (lock) {
			List<String> ids = new ArrayList<String>();
			for (Auction a : catalogue.query(parameters, settle()))
				ids.add(String.valueOf(a.id));
			return ids;
		}
	}

	/** The whole catalogue now, by id, as {"Auctions":[records]} (parseAuctionListJSONArray reads it); flApplicationId "". */
	public String catalogueJson() {
		synchronized (lock) {
			long now = settle();
			JsonArray records = new JsonArray();
			for (Auction a : catalogue.auctions.values())
				records.add(catalogue.record(a, "", now));
			return Json.obj("Auctions", records).toString();
		}
	}

	/** A user's applications now, newest first, as [ApplicationFullData] ("[]" for an unknown user). */
	public String applicationsJson(String userKey) {
		synchronized (lock) {
			long now = settle();
			User u = cabinet.users.get(userKey);
			return u == null ? "[]" : cabinet.applications(u, now).toString();
		}
	}

	private long settle() {
		long now = clock.millis() + offset;
		cabinet.settle(now);
		return now;
	}

	// ---- HTTP ----------------------------------------------------------------------------------

	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		String cookie;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private static Reply json(JsonElement json) {
		return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Reply text(int status, String text) {
		return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String body = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8);
			synchronized (lock) {
				reply = route(ex, body, settle());
			}
		} catch (IllegalArgumentException e) {
			reply = text(400, e.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = text(500, "Ошибка сервера-заглушки: " + e);
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		if (reply.cookie != null)
			ex.getResponseHeaders().add("Set-Cookie", reply.cookie);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private Reply route(HttpExchange ex, String body, long now) {
		String path = ex.getRequestURI().getPath();
		if (path.contains("/photos/"))
			return photoByPath(path);
		if (path.contains("/documents/"))
			return document(path);
		if (!path.startsWith("/p/ru/"))
			return text(404, "Не найдено: " + path);
		String name = path.substring("/p/ru/".length()), arg = "";
		if (!ROUTES.containsKey(name) && name.contains("/")) {
			arg = name.substring(name.lastIndexOf('/') + 1);
			name = name.substring(0, name.lastIndexOf('/') + 1);
		}
		String methods = ROUTES.get(name);
		if (methods == null)
			return text(404, "Не найдено: " + path);
		if (!Arrays.asList(methods.split(" ")).contains(ex.getRequestMethod()))
			return text(405, "Метод " + ex.getRequestMethod() + " не поддерживается");
		Map<String, String> query = Json.form(ex.getRequestURI().getRawQuery());
		Map<String, String> form = Json.form(body);
		String session = session(ex);
		User user = session == null || !sessions.containsKey(session) ? null : cabinet.users.get(sessions.get(session));
		if (SIGNED_IN.contains(name) && user == null)
			return text(401, "401");
		boolean post = "POST".equals(ex.getRequestMethod());
		switch (name) {
			case "get-auction-android-latest-version":
				return json(Json.obj("Version", version, "IsCritical", critical));
			case "get-auction-references":
				return json(catalogue.references());
			case "get-auction-list-json-v2": {
				JsonArray ids = new JsonArray();
				for (Auction a : catalogue.query(query, now))
					ids.add(Json.obj("flAuctionId", String.valueOf(a.id)));
				return json(Json.obj("Auctions", ids));
			}
			case "get-auction-list-info-json/":
				return json(Json.obj("Auctions", records(Cabinet.ids(arg), user, now)));
			case "get-auction-info-json/": {
				List<Integer> ids = Cabinet.ids(arg);
				return json(Json.obj("Auctions", records(ids.isEmpty() ? ids : ids.subList(0, 1), user, now)));
			}
			case "auction-get-photo":
				return photo(number(query.get("ObjectId")), number(query.get("FileId")), false);
			case "UserLogInAjax/individual":
				return post ? signIn(form, now) : loginKey();
			case "LogOut": {
				sessions.remove(session);
				Reply reply = json(Json.obj("Success", true));
				reply.cookie = COOKIE + "=; Path=/; Max-Age=0";
				return reply;
			}
			case "GetAuctionModel": {
				Auction a = catalogue.get(number(query.get("AuctionId")));
				return a == null ? notFound(query.get("AuctionId")) : json(catalogue.model(a, user.key, now));
			}
			case "auction-v2/GetAuctionsModel":
				return json(cabinet.lobby(user, now));
			case "UserEnterToAuction":
				return enter(user, catalogue.get(number(query.get("AuctionId"))), form.get("StartOffer"), now);
			case "auction-v2/ConfirmAuctionPrice":
				return confirm(user, catalogue.get(number(query.get("AuctionId"))), form.get("confirmStep"), now);
			case "get-auction-application-data-json/":
				return json(cabinet.applicationData(user));
			case "auction-application-create/":
				return json(cabinet.save(user, number(arg), null, form, now));
			case "auction-application-edit/":
				return json(cabinet.save(user, 0, number(arg), form, now));
			case "get-application-list-json":
				return json(cabinet.applicationIds(user));
			case "auction-application-list-view-data-json/":
				return json(cabinet.applications(user, arg, now));
			case "auction-application-send-to-review/":
				return signing(user, Cabinet.APPLICATION, arg, post, form, now);
			case "get-auction-user-transfer-payments-ids":
				return json(cabinet.enumerationIds(user));
			case "get-auction-user-transfer-payments-info/":
				return json(cabinet.enumerations(user, arg));
			case "get-auction-user-bank-requisitions":
				return json(cabinet.banks(user, null));
			case "get-auction-user-protocols":
				return json(cabinet.protocolIds(user));
			case "get-auction-user-protocols-info/":
				return json(cabinet.protocols(user, arg));
			case "auction-user-protocol-sign/":
				return signing(user, Cabinet.PROTOCOL, arg, post, form, now);
			case "auction-get-in-payments-ids":
				return json(cabinet.paymentRefundIds(user));
			case "auction-get-in-payments-models-list-json":
				return json(cabinet.paymentRefunds(user, query.get("PaymentIds")));
			case "get-auction-user-refund-applications":
				return json(cabinet.refundIds(user));
			case "get-auction-user-refund-applications-info/":
				return json(cabinet.refunds(user, arg));
			case "auction-user-refund-application-sign/":
				return signing(user, Cabinet.REFUND, arg, post, form, now);
			case "MnuAndroidAuctionOnlineGarPayment":
				return paymentPage(catalogue.get(number(query.get("AuctionId"))), query.get("AuctionId"), now);
			default:
				throw new IllegalStateException("Маршрут без обработчика: " + name);
		}
	}

	private static String session(HttpExchange ex) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		for (String header : headers == null ? Collections.<String>emptyList() : headers)
			for (String part : header.split(";"))
				if (part.trim().startsWith(COOKIE + "="))
					return part.trim().substring(COOKIE.length() + 1);
		return null;
	}

	/** A whole number, or -1 for anything else. */
	private static int number(String text) {
		try {
			return Integer.parseInt(text == null ? "" : text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static Reply notFound(String auctionId) {
		return text(404, "Торги № " + auctionId + " не найдены");
	}

	/** Records of the known ones among the ids, in the order asked; flApplicationId is the signed-in user's. */
	private JsonArray records(List<Integer> ids, User user, long now) {
		JsonArray records = new JsonArray();
		for (int id : ids)
			if (catalogue.get(id) != null)
				records.add(catalogue.record(catalogue.get(id), cabinet.applicationId(user, id), now));
		return records;
	}

	// ---- sign-in -------------------------------------------------------------------------------

	private Reply loginKey() {
		String key = Signing.randomKey(32);
		loginKeys.add(key);
		return json(Json.obj("LoginKeyToSign", key));
	}

	/** The signed key: verified against the posted certificate, then a session for the certificate's user. */
	private Reply signIn(Map<String, String> form, long now) {
		String key = form.get("server-provided-unsigned-data");
		String error = key != null && loginKeys.remove(key) ? null
				: "Ключ для подписи устарел или не выдавался, повторите вход";
		X509Certificate cert = error == null ? Signing.certificate(form.get("client-cert-data")) : null;
		if (error == null && cert == null)
			error = "Не удалось прочитать сертификат";
		if (error == null)
			error = Signing.check(cert, key, form.get("client-signed-data"), now);
		if (error != null)
			return json(Json.obj("Success", false, "Errors", Json.array(Collections.singletonList(error))));
		String session = Signing.randomKey(40);
		sessions.put(session, cabinet.signIn(cert, now).key);
		Reply reply = json(Json.obj("Success", true, "Errors", new JsonArray()));
		reply.cookie = COOKIE + "=" + session + "; Path=/";
		return reply;
	}

	// ---- the room ------------------------------------------------------------------------------

	private Reply enter(User user, Auction a, String offerText, long now) {
		if (a == null)
			return notFound("?");
		Long offer;
		try {
			offer = offerText == null || offerText.trim().isEmpty() ? null : Long.valueOf(offerText.trim());
		} catch (NumberFormatException e) {
			offer = null;
		}
		String error = catalogue.enter(a, user.key, offer, now);
		return json(Json.obj("Status", error == null ? "Success" : "Error",
				"StatusText", error == null ? "Вы зарегистрированы в торгах № " + a.id + " под номером "
						+ a.numbers.get(user.key) : error,
				"AuctionModel", catalogue.model(a, user.key, now)));
	}

	private Reply confirm(User user, Auction a, String step, long now) {
		if (a == null)
			return notFound("?");
		String error = catalogue.confirm(a, user.key, number(step), now);
		cabinet.afterEnd();
		return json(Json.obj("StatusText", error == null ? PRICE_CONFIRMED : error,
				"AuctionModel", catalogue.model(a, user.key, now)));
	}

	// ---- signing, payment, files ---------------------------------------------------------------

	private Reply signing(User user, String kind, String id, boolean post, Map<String, String> form, long now) {
		JsonObject answer = post ? cabinet.sign(user, kind, number(id), form, now) : cabinet.toSign(user, kind, number(id), now);
		return json(answer);
	}

	/** Billing: a page id for the payment gateway; nothing answered here marks a guarantee as paid. */
	private Reply paymentPage(Auction a, String auctionId, long now) {
		if (a == null || !a.onlinePayment || !Catalogue.ACCEPTING.equals(a.status(now)))
			return text(404, "Онлайн-оплата гарантийного взноса для торгов № " + auctionId + " недоступна");
		return json(Json.obj("EpayUrl", PAYMENT_PAGE + nextPaymentPage++));
	}

	/** ".../photos/Small/8001_2.png": object 8001, file 2. */
	private Reply photoByPath(String path) {
		String file = path.substring(path.lastIndexOf('/') + 1);
		int dot = file.indexOf('.'), underscore = file.indexOf('_');
		if (underscore < 0)
			return text(404, "Фото не найдено");
		return photo(number(file.substring(0, underscore)), number(file.substring(underscore + 1, dot < 0 ? file.length() : dot)),
				path.contains("/Small/"));
	}

	private Reply photo(int objectId, int fileId, boolean small) {
		byte[] png = catalogue.photo(objectId, fileId, small);
		return png == null ? text(404, "Фото не найдено") : new Reply(200, "image/png", png);
	}

	/** ".../documents/1001/2": document 2 of auction 1001. */
	private Reply document(String path) {
		String[] parts = path.substring(path.indexOf("/documents/") + "/documents/".length()).split("/");
		byte[] text = parts.length == 2 ? catalogue.document(number(parts[0]), number(parts[1])) : null;
		return text == null ? text(404, "Документ не найден") : new Reply(200, "text/plain; charset=utf-8", text);
	}
}
