/*
 * Part of the stand-in for the auction service's servers (not the real service). The personal
 * cabinet: each user's data, created at the user's first sign-in and kept consistent with the
 * catalogue (applications, guarantee payments, bank requisitions, protocols of won auctions,
 * refund applications, payment transfers and refunds); creating and editing applications with
 * their checks; the review rule; protocols and refunds for auctions that end; and the signing of
 * applications, protocols and refund applications.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import standin.Catalogue.Auction;

final class Cabinet {
	/** An application on review is decided this long after it was sent, at the latest when applications close. */
	static final long REVIEW = 10 * Catalogue.MINUTE;
	/** Finished auctions stay in the room's list this long after their end. */
	static final long LOBBY_KEEP = 5 * Catalogue.DAY;
	/** The winner signs the protocol within this term from the end of the auction. */
	static final long PROTOCOL_TERM = 15 * Catalogue.DAY;

	static final String CREATED = "Created", ON_REVIEW = "OnReview", ACCEPTED = "Accepted", REJECTED = "Rejected",
			SIGNED = "Signed", SENT = "Sent", REFUNDED = "Refunded";
	static final String[][] APPLICATION_STATUSES = {{CREATED, "Создана"}, {ON_REVIEW, "На рассмотрении"},
			{ACCEPTED, "Принята"}, {REJECTED, "Отклонена"}};
	static final String[][] PROTOCOL_STATUSES = {{CREATED, "Ожидает подписания победителем"}, {SIGNED, "Подписан"}};
	static final String[][] REFUND_STATUSES = {{CREATED, "Сформировано, ожидает подписания"},
			{SENT, "Направлено на возврат"}, {REFUNDED, "Возврат произведён"}};
	static final String[][] PAYMENT_STATUSES = {{"Received", "Зачислен на счёт оператора"},
			{"Transferred", "Перечислен продавцу в счёт оплаты"}, {"Returned", "Возвращён участнику"}};
	/** The documents a user signs, as named in the signing endpoints. */
	static final String APPLICATION = "application", PROTOCOL = "protocol", REFUND = "refund";
	private static final String[] BANKS = {"АО «Расчётный банк № 1»", "АО «Расчётный банк № 2»", "АО «Расчётный банк № 3»"};

	static final class Payment {
		/** garPayId 0: a payment the user typed in, which the operator has not received. */
		final int id, garPayId;
		final BigDecimal amount;
		final String number, date, purpose;

		Payment(int id, int garPayId, BigDecimal amount, String number, String date, String purpose) {
			this.id = id;
			this.garPayId = garPayId;
			this.amount = amount;
			this.number = number;
			this.date = date;
			this.purpose = purpose;
		}
	}

	static final class Bank {
		final String value, text;

		Bank(String value, String text) {
			this.value = value;
			this.text = text;
		}
	}

	static final class Application {
		final int id, auctionId;
		final long created;
		String status = CREATED, bank, rejectReason = "";
		List<Integer> payments = new ArrayList<Integer>();
		long sent, reviewed;
		JsonObject sign;

		Application(int id, int auctionId, long created) {
			this.id = id;
			this.auctionId = auctionId;
			this.created = created;
		}
	}

	static final class Protocol {
		final int auctionId;
		final long expire;
		final JsonObject sellerSign;
		String status = CREATED;
		JsonObject userSign;

		Protocol(int auctionId, long expire, JsonObject sellerSign) {
			this.auctionId = auctionId;
			this.expire = expire;
			this.sellerSign = sellerSign;
		}
	}

	/** A refund application for one received guarantee payment; its id is the payment's GarPayId. */
	static final class Refund {
		final int garPayId, applicationId, auctionId;
		final BigDecimal amount;
		String status = CREATED, note;
		JsonObject sign;
		long refunded;

		Refund(int garPayId, int applicationId, int auctionId, BigDecimal amount) {
			this.garPayId = garPayId;
			this.applicationId = applicationId;
			this.auctionId = auctionId;
			this.amount = amount;
		}
	}

	static final class User {
		final String key, name, iin;
		final Map<Integer, Application> applications = new TreeMap<Integer, Application>();
		final Map<Integer, Payment> payments = new TreeMap<Integer, Payment>();
		final List<Bank> banks = new ArrayList<Bank>();
		final Map<Integer, Protocol> protocols = new TreeMap<Integer, Protocol>();
		final Map<Integer, Refund> refunds = new TreeMap<Integer, Refund>();
		/** Data handed out to sign, by document kind + id. */
		final Map<String, String> unsigned = new HashMap<String, String>();

		User(String key, String name, String iin) {
			this.key = key;
			this.name = name;
			this.iin = iin;
		}
	}

	private final Catalogue catalogue;
	final Map<String, User> users = new LinkedHashMap<String, User>();
	private int nextApplication = 20001, nextPayment = 30001, nextGarPay = 70001, nextBank = 901;

	Cabinet(Catalogue catalogue) {
		this.catalogue = catalogue;
	}

	// ---- the clock -----------------------------------------------------------------------------

	/** Brings reviews and auctions up to now, then writes protocols and refunds for auctions that ended. */
	void settle(long now) {
		for (User u : users.values())
			for (Application app : u.applications.values())
				if (ON_REVIEW.equals(app.status)) {
					Auction a = catalogue.get(app.auctionId);
					long due = Math.min(app.sent + REVIEW, a.start - Catalogue.ACCEPT_END);
					if (now >= due)
						review(u, app, a, Math.max(due, app.sent));
				}
		catalogue.settle(now);
		afterEnd();
	}

	/** The review rule: accepted when the payments the operator received cover the guarantee, else rejected. */
	private void review(User u, Application app, Auction a, long at) {
		BigDecimal received = BigDecimal.ZERO;
		for (int id : app.payments)
			if (u.payments.get(id).garPayId > 0)
				received = received.add(u.payments.get(id).amount);
		app.reviewed = at;
		if (received.compareTo(BigDecimal.valueOf(a.guarantee)) >= 0) {
			app.status = ACCEPTED;
			a.admitted.add(u.key);
		} else {
			app.status = REJECTED;
			app.rejectReason = "Гарантийный взнос не поступил на счёт оператора в полном объёме: поступило "
					+ Json.money(received) + " тг. из " + Json.money(a.guarantee) + " тг.";
			refund(u, app);
		}
	}

	/** The winner gets a protocol to sign; the others with an accepted application get their guarantee back. */
	void afterEnd() {
		for (Auction a : catalogue.finished)
			for (User u : users.values()) {
				Application app = application(u, a.id);
				if (app == null || !ACCEPTED.equals(app.status))
					continue;
				if (u.key.equals(a.winner))
					u.protocols.put(a.id, new Protocol(a.id, a.end + PROTOCOL_TERM,
							Signing.organisation(Catalogue.sellerName(a), "Руководитель организации-продавца", a.end)));
				else
					refund(u, app);
			}
		catalogue.finished.clear();
	}

	private void refund(User u, Application app) {
		for (int id : app.payments) {
			Payment p = u.payments.get(id);
			if (p.garPayId > 0 && !u.refunds.containsKey(p.garPayId))
				u.refunds.put(p.garPayId, new Refund(p.garPayId, app.id, app.auctionId, p.amount));
		}
	}

	// ---- users ---------------------------------------------------------------------------------

	/** The user of a certificate; a first sign-in creates the user with its history. */
	User signIn(X509Certificate cert, long now) {
		String key = Signing.userKey(cert);
		User u = users.get(key);
		if (u == null) {
			u = new User(key, String.valueOf(Signing.subject(cert, "CN")), Signing.iin(cert));
			users.put(key, u);
			seed(u, cert, now);
		}
		return u;
	}

	/**
	 * A new user's history, picked from the catalogue by the statuses at the time of the first
	 * sign-in (auctions by id): applications in each status, registrations in running auctions,
	 * lost and failed auctions with refunds, twelve won auctions with protocols, free payments.
	 */
	private void seed(User u, X509Certificate cert, long now) {
		for (int i = 0; i < BANKS.length; i++)
			u.banks.add(new Bank(String.valueOf(nextBank++),
					"KZ" + (10 + i * 23) + "926" + String.format(Locale.ROOT, "%013d", 1_234_567L * (i + 3)) + " в "
							+ BANKS[i]));
		long[] free = {1_000_000, 5_000_000, 20_000_000, 60_000_000};
		for (int i = 0; i < free.length; i++)
			payment(u, true, BigDecimal.valueOf(free[i]), now - (i + 2) * Catalogue.DAY, "Гарантийный взнос для участия в торгах");
		String[] plan = {CREATED, CREATED, CREATED, ON_REVIEW, ON_REVIEW, ACCEPTED, ACCEPTED, REJECTED, REJECTED};
		List<Auction> accepting = catalogue.inStatus(Catalogue.ACCEPTING, now);
		for (int i = 0; i < plan.length && i < accepting.size(); i++)
			application(u, cert, accepting.get(i), plan[i], now - (i + 1) * Catalogue.HOUR, 1, now);
		String[] closedPlan = {ACCEPTED, ACCEPTED, REJECTED};
		List<Auction> closed = catalogue.inStatus(Catalogue.ACCEPT_ENDED, now);
		for (int i = 0; i < closedPlan.length && i < closed.size(); i++)
			application(u, cert, closed.get(i), closedPlan[i], closed.get(i).start - 3 * Catalogue.DAY, 1, now);
		for (Auction a : first(catalogue.inStatus(Catalogue.WAITING, now), 3, false))
			application(u, cert, a, ACCEPTED, a.start - 3 * Catalogue.DAY, 1, now);
		// registered in running auctions; took part in auctions that ended (a failed tender had nobody admitted)
		List<Auction> took = first(catalogue.inStatus(Catalogue.RUNNING, now), 3, false);
		took.addAll(first(catalogue.inStatus(Catalogue.SUCCESS, now), 6, false));
		took.addAll(first(catalogue.inStatus(Catalogue.FAILED, now), 6, true));
		for (Auction a : took) {
			boolean old = a.result != null && now - a.end >= 5 * Catalogue.DAY;
			Application app = application(u, cert, a, ACCEPTED, a.start - 5 * Catalogue.DAY, old ? 2 : 1, now);
			catalogue.register(a, u.key, null);
			if (a.result != null)
				refund(u, app);
		}
		int recent = 0;
		for (Refund r : u.refunds.values()) {
			Auction a = catalogue.get(r.auctionId);
			Application app = u.applications.get(r.applicationId);
			long since = a.result != null ? a.end : app.reviewed;
			if (now - since >= 5 * Catalogue.DAY) {
				r.status = REFUNDED;
				r.sign = Signing.details(cert, since + Catalogue.DAY);
				r.refunded = since + 3 * Catalogue.DAY;
			} else if (recent++ % 2 == 1) {
				r.status = SENT;
				r.sign = Signing.details(cert, since + Catalogue.HOUR);
			}
			if (!CREATED.equals(r.status))
				r.note = "Возврат на счёт " + bank(u, app.bank).text;
		}
		for (int k = 0; k < 12; k++) {
			Auction a = catalogue.addWon(u.key, k, now);
			application(u, cert, a, ACCEPTED, a.start - 5 * Catalogue.DAY, 1, now);
			Protocol p = new Protocol(a.id, a.end + PROTOCOL_TERM,
					Signing.organisation(Catalogue.sellerName(a), "Руководитель организации-продавца", a.end));
			if (now - a.end >= 13 * Catalogue.DAY) {
				p.status = SIGNED;
				p.userSign = Signing.details(cert, a.end + Catalogue.DAY);
			}
			u.protocols.put(a.id, p);
		}
	}

	/**
	 * A seeded application covering the guarantee with one or two received payments; a rejected one
	 * had half of it received and the rest only typed in, so the review rule turned it down.
	 */
	private Application application(User u, X509Certificate cert, Auction a, String status, long created, int parts,
			long now) {
		Application app = new Application(nextApplication++, a.id, created);
		app.bank = u.banks.get(app.id % u.banks.size()).value;
		long total = (a.guarantee + 999) / 1000 * 1000;
		long first = REJECTED.equals(status) || parts == 2 ? (total / 2 + 999) / 1000 * 1000 : total;
		String purpose = "Гарантийный взнос, торги № " + a.id;
		app.payments.add(payment(u, true, BigDecimal.valueOf(first), created - Catalogue.DAY, purpose).id);
		if (REJECTED.equals(status) || parts == 2)
			app.payments.add(payment(u, parts == 2, BigDecimal.valueOf(total - first), created - Catalogue.DAY, purpose).id);
		if (!CREATED.equals(status)) {
			app.status = ON_REVIEW;
			app.sent = ON_REVIEW.equals(status) ? now - Catalogue.MINUTE : created + 30 * Catalogue.MINUTE;
			app.sign = Signing.details(cert, app.sent);
		}
		if (ACCEPTED.equals(status) || REJECTED.equals(status))
			review(u, app, a, app.sent + REVIEW);
		u.applications.put(app.id, app);
		return app;
	}

	private static List<Auction> first(List<Auction> auctions, int count, boolean liveOnly) {
		List<Auction> list = new ArrayList<Auction>();
		for (Auction a : auctions)
			if (list.size() < count && (a.live() || !liveOnly))
				list.add(a);
		return list;
	}

	/** A guarantee payment the operator received (with a GarPayId) or one only typed in. */
	private Payment payment(User u, boolean received, BigDecimal amount, long at, String purpose) {
		Payment p = newPayment(received, amount, String.valueOf(nextPayment - 29000), Json.day(at), purpose);
		u.payments.put(p.id, p);
		return p;
	}

	private Payment newPayment(boolean received, BigDecimal amount, String number, String date, String purpose) {
		return new Payment(nextPayment++, received ? nextGarPay++ : 0, amount, number, date, purpose);
	}

	private static Bank bank(User u, String value) {
		for (Bank b : u.banks)
			if (b.value.equals(value))
				return b;
		return null;
	}

	/** The user's application for an auction, or null. */
	Application application(User u, int auctionId) {
		for (Application app : u.applications.values())
			if (app.auctionId == auctionId)
				return app;
		return null;
	}

	// ---- applications --------------------------------------------------------------------------

	/** GET_APPLICATION_DATA: all the user's payments and bank requisitions, none selected. */
	JsonObject applicationData(User u) {
		JsonArray payments = new JsonArray();
		for (Payment p : u.payments.values())
			payments.add(paymentJson(p, "0", false));
		return Json.obj("GuaranteePayments", payments, "BankRequisitions", banks(u, null));
	}

	private static JsonObject paymentJson(Payment p, String applicationId, boolean selected) {
		return Json.obj("flApplicationId", applicationId, "flPaymentId", String.valueOf(p.id),
				"flGarPayId", p.garPayId > 0 ? String.valueOf(p.garPayId) : "|0",
				"flPaymentAmount", Json.plain(p.amount), "flPaymentNum", p.number, "flPaymentDateStr", p.date,
				"flPurpose", p.purpose, "Selected", selected);
	}

	JsonArray banks(User u, String selected) {
		JsonArray banks = new JsonArray();
		for (Bank b : u.banks)
			banks.add(Json.obj("Value", b.value, "Text", b.text, "Selected", b.value.equals(selected)));
		return banks;
	}

	/**
	 * Creates (applicationId null) or edits an application from the form the app posts:
	 * flUserBankRequisitions, flApplicationNote, GuaranteePaymentsEditor. Answers {Success, Errors, ApplicationId}.
	 */
	JsonObject save(User u, int auctionId, Integer applicationId, Map<String, String> form, long now) {
		List<String> errors = new ArrayList<String>();
		Application app = null;
		Auction a;
		if (applicationId != null) {
			app = u.applications.get(applicationId);
			if (app == null)
				return saved(Collections.singletonList("Заявка № " + applicationId + " не найдена"), 0);
			if (!CREATED.equals(app.status))
				errors.add("Изменить можно только заявку в статусе «Создана»");
			a = catalogue.get(app.auctionId);
		} else {
			a = catalogue.get(auctionId);
			if (a == null)
				return saved(Collections.singletonList("Торги № " + auctionId + " не найдены"), 0);
			Application existing = application(u, a.id);
			if (existing != null)
				errors.add("Вы уже подали заявку на эти торги (заявка № " + existing.id + ")");
		}
		if (!Catalogue.ACCEPTING.equals(a.status(now)))
			errors.add("Приём заявок на торги № " + a.id + " не ведётся");
		String bankValue = form.get("flUserBankRequisitions");
		if (bankValue == null || bank(u, bankValue) == null)
			errors.add("Выберите банковские реквизиты из списка");
		Set<Payment> chosen = new LinkedHashSet<Payment>();
		List<Payment> typed = new ArrayList<Payment>();
		readPayments(u, form.get("GuaranteePaymentsEditor"), chosen, typed, errors);
		BigDecimal total = BigDecimal.ZERO;
		for (Payment p : chosen)
			total = total.add(p.amount);
		if (chosen.isEmpty())
			errors.add("Выберите хотя бы один гарантийный платёж");
		else if (total.compareTo(BigDecimal.valueOf(a.guarantee)) < 0)
			errors.add("Сумма выбранных платежей (" + Json.money(total) + " тг.) меньше гарантийного взноса ("
					+ Json.money(a.guarantee) + " тг.)");
		if (!errors.isEmpty())
			return saved(errors, 0);
		for (Payment p : typed)
			u.payments.put(p.id, p);
		if (app == null) {
			app = new Application(nextApplication++, a.id, now);
			u.applications.put(app.id, app);
		}
		app.bank = bankValue;
		app.payments = new ArrayList<Integer>();
		for (Payment p : chosen)
			app.payments.add(p.id);
		return saved(errors, app.id);
	}

	private static JsonObject saved(List<String> errors, int applicationId) {
		return Json.obj("Success", errors.isEmpty(), "Errors", Json.array(errors), "ApplicationId", applicationId);
	}

	/** Known payments by flPaymentId; flPaymentId "-1" is one the user typed in (kept apart in typed until saved). */
	private void readPayments(User u, String editor, Set<Payment> chosen, List<Payment> typed, List<String> errors) {
		JsonArray list;
		try {
			list = JsonParser.parseString(editor == null ? "[]" : editor).getAsJsonArray();
		} catch (RuntimeException e) {
			errors.add("Список гарантийных платежей передан в неверном формате");
			return;
		}
		for (JsonElement e : list) {
			if (!e.isJsonObject()) {
				errors.add("Список гарантийных платежей передан в неверном формате");
				return;
			}
			JsonObject o = e.getAsJsonObject();
			String id = text(o, "flPaymentId");
			if ("-1".equals(id)) {
				Payment p = typedPayment(u, o, typed);
				if (p == null)
					errors.add("Новый платёж заполнен неверно: нужны сумма больше нуля, номер и дата платежа (дд.мм.гггг)");
				else
					chosen.add(p);
			} else {
				Payment p = null;
				try {
					p = u.payments.get(Integer.parseInt(id));
				} catch (NumberFormatException ignored) {
					// not one of the user's payments
				}
				if (p == null)
					errors.add("Гарантийный платёж № " + id + " не найден");
				else
					chosen.add(p);
			}
		}
	}

	/** A typed-in payment: the same one already kept (same number, date, amount) or a new one; null when incomplete. */
	private Payment typedPayment(User u, JsonObject o, List<Payment> typed) {
		BigDecimal amount;
		try {
			amount = o.get("flPaymentAmount").getAsBigDecimal();
		} catch (RuntimeException e) {
			return null;
		}
		String number = text(o, "flPaymentNum").trim(), date = text(o, "flPaymentDateStr").trim();
		if (amount.signum() <= 0 || number.isEmpty() || Json.parseDay(date) == null)
			return null;
		List<Payment> known = new ArrayList<Payment>(u.payments.values());
		known.addAll(typed);
		for (Payment p : known)
			if (p.garPayId == 0 && p.number.equals(number) && p.date.equals(date) && p.amount.compareTo(amount) == 0)
				return p;
		String purpose = text(o, "flPurpose").trim();
		Payment p = newPayment(false, amount, number, date, purpose.isEmpty() ? "Гарантийный взнос" : purpose);
		typed.add(p);
		return p;
	}

	private static String text(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
	}

	/** GET_APPLICATION_IDS: {Applications:[{flApplicationId}]}, newest first. */
	JsonObject applicationIds(User u) {
		JsonArray list = new JsonArray();
		for (Application app : newest(u))
			list.add(Json.obj("flApplicationId", app.id));
		return Json.obj("Applications", list);
	}

	/** All the user's applications, newest first. */
	JsonArray applications(User u, long now) {
		JsonArray list = new JsonArray();
		for (Application app : newest(u))
			list.add(applicationJson(u, app, now));
		return list;
	}

	JsonArray applications(User u, String ids, long now) {
		JsonArray list = new JsonArray();
		for (int id : ids(ids))
			if (u.applications.containsKey(id))
				list.add(applicationJson(u, u.applications.get(id), now));
		return list;
	}

	/** ApplicationFullData: all the user's payments and bank requisitions, those of the application selected. */
	JsonObject applicationJson(User u, Application app, long now) {
		Auction a = catalogue.get(app.auctionId);
		JsonArray payments = new JsonArray();
		for (Payment p : u.payments.values()) {
			boolean selected = app.payments.contains(p.id);
			payments.add(paymentJson(p, selected ? String.valueOf(app.id) : "0", selected));
		}
		return Json.obj("ApplicationId", String.valueOf(app.id), "AuctionType", a.type, "AuctionId", String.valueOf(a.id),
				"SignDetails", app.sign, "BankRequisitions", banks(u, app.bank), "GuaranteePayments", payments,
				"AuctionStatus", a.status(now), "ApplicationStatus", app.status,
				"ApplicationStatusText", Catalogue.text(APPLICATION_STATUSES, app.status),
				"ApplicationCreateDate", Json.dayTime(app.created),
				"ApplicationReviewDate", app.reviewed > 0 ? Json.dayTime(app.reviewed) : "",
				"RejectReason", app.rejectReason);
	}

	/** The user's application id for an auction as the records carry it, or "". */
	String applicationId(User u, int auctionId) {
		Application app = u == null ? null : application(u, auctionId);
		return app == null ? "" : String.valueOf(app.id);
	}

	// ---- lists of the cabinet ------------------------------------------------------------------

	JsonArray enumerationIds(User u) {
		JsonArray ids = new JsonArray();
		List<Payment> received = new ArrayList<Payment>();
		for (Payment p : u.payments.values())
			if (p.garPayId > 0)
				received.add(p);
		for (Payment p : sorted(received, Comparator.comparing((Payment p) -> Json.parseDay(p.date))
				.thenComparingInt(p -> p.garPayId)))
			ids.add(p.garPayId);
		return ids;
	}

	/** EnumerationData of received payments by GarPayId. */
	JsonArray enumerations(User u, String ids) {
		JsonArray list = new JsonArray();
		for (int id : ids(ids))
			for (Payment p : u.payments.values())
				if (p.garPayId == id) {
					String status = paymentStatus(u, p);
					list.add(Json.obj("GarPayId", String.valueOf(p.garPayId), "PaymentNumber", p.number,
							"PaymentDate", p.date, "PaymentSum", Json.money(p.amount), "SenderXin", u.iin,
							"SenderName", u.name, "RecipientXin", Catalogue.OPERATOR_BIN,
							"RecipientName", Catalogue.OPERATOR, "Purpose", p.purpose, "Knp", "171", "Status", status,
							"StatusText", Catalogue.text(PAYMENT_STATUSES, status), "Fee", Json.money(0),
							"TotalSum", Json.money(p.amount)));
				}
		return list;
	}

	private String paymentStatus(User u, Payment p) {
		Refund r = u.refunds.get(p.garPayId);
		if (r != null && REFUNDED.equals(r.status))
			return "Returned";
		for (Application app : u.applications.values()) {
			Auction a = catalogue.get(app.auctionId);
			if (app.payments.contains(p.id) && ACCEPTED.equals(app.status) && u.key.equals(a.winner))
				return "Transferred";
		}
		return "Received";
	}

	JsonArray protocolIds(User u) {
		JsonArray ids = new JsonArray();
		for (Protocol p : sorted(u.protocols.values(), Comparator.comparingLong((Protocol p) -> catalogue.get(p.auctionId).end)
				.thenComparingInt(p -> p.auctionId)))
			ids.add(p.auctionId);
		return ids;
	}

	/** ProtocolData by auction id. */
	JsonArray protocols(User u, String ids) {
		JsonArray list = new JsonArray();
		for (int id : ids(ids)) {
			Protocol p = u.protocols.get(id);
			if (p == null)
				continue;
			Auction a = catalogue.get(id);
			JsonObject o = Json.obj("AuctionAcceptedCost", Json.money(a.price), "AuctionId", String.valueOf(id),
					"Status", p.status, "StatusText", Catalogue.text(PROTOCOL_STATUSES, p.status),
					"AuctionDate", Json.dayTime(a.end), "UserSignDetails", p.userSign, "SellerSignDetails", p.sellerSign);
			o.add("ExpireDate", new JsonPrimitive(Json.gsonDate(p.expire)));
			list.add(o);
		}
		return list;
	}

	JsonArray refundIds(User u) {
		JsonArray ids = new JsonArray();
		for (Refund r : sorted(u.refunds.values(), Comparator.comparingLong((Refund r) -> catalogue.get(r.auctionId).start)
				.thenComparingInt(r -> r.garPayId)))
			ids.add(r.garPayId);
		return ids;
	}

	/** RefundApplicationData by GuaranteeId. */
	JsonArray refunds(User u, String ids) {
		JsonArray list = new JsonArray();
		for (int id : ids(ids)) {
			Refund r = u.refunds.get(id);
			if (r != null)
				list.add(Json.obj("ApplicationId", r.applicationId, "AuctionId", r.auctionId, "Status", r.status,
						"StatusText", Catalogue.text(REFUND_STATUSES, r.status), "RefundAmount", Json.money(r.amount),
						"Note", r.note, "UserSignDetails", r.sign, "GuaranteeId", String.valueOf(r.garPayId)));
		}
		return list;
	}

	JsonArray paymentRefundIds(User u) {
		JsonArray ids = new JsonArray();
		for (Refund r : sorted(u.refunds.values(), Comparator.comparingLong((Refund r) -> r.refunded)
				.thenComparingInt(r -> r.garPayId)))
			if (REFUNDED.equals(r.status))
				ids.add(r.garPayId);
		return ids;
	}

	/** PaymentRefundData: the operator's payments returning guarantees, by GarPayId. */
	JsonArray paymentRefunds(User u, String ids) {
		JsonArray list = new JsonArray();
		for (int id : ids(ids)) {
			Refund r = u.refunds.get(id);
			if (r != null && REFUNDED.equals(r.status))
				list.add(Json.obj("GarPayId", r.garPayId, "Status", "Исполнено", "Source", "Гарантийные взносы",
						"DateSent", Json.gsonDate(r.refunded), "Sum", Json.money(r.amount),
						"SenderName", Catalogue.OPERATOR, "SenderXin", Catalogue.OPERATOR_BIN, "RecipientName", u.name,
						"RecipientXin", u.iin, "Purpose", "Возврат гарантийного взноса по торгам № " + r.auctionId,
						"Expense", "Возврат гарантийных взносов", "Knp", "171", "OrderN", String.valueOf(r.garPayId - 60000)));
		}
		return list;
	}

	/** The room's list: auctions with the user's accepted application, live first, finished ones for LOBBY_KEEP. */
	JsonArray lobby(User u, long now) {
		List<Auction> list = new ArrayList<Auction>();
		for (Application app : u.applications.values()) {
			Auction a = catalogue.get(app.auctionId);
			if (ACCEPTED.equals(app.status) && (a.result == null || now - a.end <= LOBBY_KEEP))
				list.add(a);
		}
		final List<String> order = java.util.Arrays.asList(Catalogue.RUNNING, Catalogue.WAITING, Catalogue.ACCEPT_ENDED,
				Catalogue.ACCEPTING, Catalogue.SUCCESS, Catalogue.FAILED);
		Collections.sort(list, new Comparator<Auction>() {
			@Override
			public int compare(Auction x, Auction y) {
				int rank = Math.min(order.indexOf(x.status(now)), 4) - Math.min(order.indexOf(y.status(now)), 4);
				return rank != 0 ? rank : x.result != null ? Long.compare(y.end, x.end) : Long.compare(x.start, y.start);
			}
		});
		JsonArray models = new JsonArray();
		for (Auction a : list)
			models.add(catalogue.model(a, u.key, now));
		return models;
	}

	// ---- signing -------------------------------------------------------------------------------

	/** The data to sign {Errors, UnsignedData, DocNumber, FileId}; Errors tell why the document cannot be signed. */
	JsonObject toSign(User u, String kind, int id, long now) {
		String error = signable(u, kind, id, now);
		if (error != null)
			return Json.obj("Errors", Json.array(Collections.singletonList(error)), "UnsignedData", "", "DocNumber", "",
					"FileId", "");
		String data = document(u, kind, id);
		u.unsigned.put(kind + id, data);
		return Json.obj("Errors", new JsonArray(), "UnsignedData", data, "DocNumber", String.valueOf(id),
				"FileId", kind + "-" + id);
	}

	/**
	 * The signed form (server-provided-unsigned-data, client-signed-data, client-cert-data): checked
	 * against the data handed out and the posted certificate, which must be the user's own. The
	 * application goes on review, the protocol is signed, the refund application is sent.
	 */
	JsonObject sign(User u, String kind, int id, Map<String, String> form, long now) {
		String error = signable(u, kind, id, now);
		String data = form.get("server-provided-unsigned-data");
		if (error == null && (data == null || !data.equals(u.unsigned.get(kind + id))))
			error = "Данные для подписи устарели или изменены, повторите подписание";
		X509Certificate cert = error == null ? Signing.certificate(form.get("client-cert-data")) : null;
		if (error == null && cert == null)
			error = "Не удалось прочитать сертификат";
		if (error == null)
			error = Signing.check(cert, data, form.get("client-signed-data"), now);
		if (error == null && !Signing.userKey(cert).equals(u.key))
			error = "Документ подписан сертификатом другого лица";
		JsonArray errors = error == null ? new JsonArray() : Json.array(Collections.singletonList(error));
		if (error == null)
			u.unsigned.remove(kind + id);
		if (APPLICATION.equals(kind)) {
			Application app = u.applications.get(id);
			String message = "";
			if (error == null) {
				app.status = ON_REVIEW;
				app.sent = now;
				app.sign = Signing.details(cert, now);
				long due = Math.min(now + REVIEW, catalogue.get(app.auctionId).start - Catalogue.ACCEPT_END);
				message = "Заявка № " + id + " направлена на рассмотрение, решение будет принято до " + Json.dayTime(due);
			}
			String status = app == null ? "" : app.status;
			return Json.obj("ApplicationId", id, "Message", message, "ApplicationStatus", status,
					"ApplicationStatusText", Catalogue.text(APPLICATION_STATUSES, status), "Errors", errors);
		}
		if (PROTOCOL.equals(kind)) {
			Protocol p = u.protocols.get(id);
			if (error == null) {
				p.status = SIGNED;
				p.userSign = Signing.details(cert, now);
			}
			String status = p == null ? "" : p.status;
			return Json.obj("Status", status, "StatusText", Catalogue.text(PROTOCOL_STATUSES, status), "Errors", errors,
					"AuctionId", p == null ? 0 : id, "ProtocolId", p == null ? 0 : id);
		}
		Refund r = u.refunds.get(id);
		if (error == null) {
			r.status = SENT;
			r.sign = Signing.details(cert, now);
			r.note = "Возврат на счёт " + bank(u, u.applications.get(r.applicationId).bank).text;
		}
		String status = r == null ? "" : r.status;
		return Json.obj("AuctionId", r == null ? 0 : r.auctionId, "GuaranteeId", r == null ? 0 : id, "Status", status,
				"StatusText", Catalogue.text(REFUND_STATUSES, status), "Errors", errors);
	}

	/** Null when the document can be signed now, else the reason. */
	private String signable(User u, String kind, int id, long now) {
		if (APPLICATION.equals(kind)) {
			Application app = u.applications.get(id);
			if (app == null)
				return "Заявка № " + id + " не найдена";
			if (!CREATED.equals(app.status))
				return "Отправить на рассмотрение можно только заявку в статусе «Создана»";
			if (!Catalogue.ACCEPTING.equals(catalogue.get(app.auctionId).status(now)))
				return "Приём заявок на торги № " + app.auctionId + " завершён";
			return null;
		}
		if (PROTOCOL.equals(kind)) {
			Protocol p = u.protocols.get(id);
			if (p == null)
				return "Протокол по торгам № " + id + " не найден";
			if (!CREATED.equals(p.status))
				return "Протокол уже подписан";
			return now > p.expire ? "Срок подписания протокола истёк " + Json.dayTime(p.expire) : null;
		}
		Refund r = u.refunds.get(id);
		if (r == null)
			return "Заявление на возврат № " + id + " не найдено";
		return CREATED.equals(r.status) ? null : "Заявление на возврат уже подписано";
	}

	/** The document to sign, one line of XML, with a fresh nonce. */
	private String document(User u, String kind, int id) {
		String nonce = Signing.randomKey(16);
		if (APPLICATION.equals(kind)) {
			Application app = u.applications.get(id);
			Auction a = catalogue.get(app.auctionId);
			BigDecimal total = BigDecimal.ZERO;
			StringBuilder payments = new StringBuilder();
			for (int p : app.payments) {
				total = total.add(u.payments.get(p).amount);
				payments.append(payments.length() == 0 ? "" : ",").append(p);
			}
			return "<application id=\"" + id + "\" auction=\"" + a.id + "\" object=\"" + xml(a.name) + "\" applicant=\""
					+ xml(u.key) + "\" bank=\"" + xml(bank(u, app.bank).text) + "\" payments=\"" + payments
					+ "\" total=\"" + Json.plain(total) + "\" created=\"" + Json.dayTime(app.created) + "\" nonce=\""
					+ nonce + "\"/>";
		}
		if (PROTOCOL.equals(kind)) {
			Auction a = catalogue.get(id);
			return "<protocol auction=\"" + id + "\" object=\"" + xml(a.name) + "\" winner=\"" + xml(u.key)
					+ "\" price=\"" + a.price + "\" date=\"" + Json.dayTime(a.end) + "\" nonce=\"" + nonce + "\"/>";
		}
		Refund r = u.refunds.get(id);
		return "<refundApplication guarantee=\"" + id + "\" application=\"" + r.applicationId + "\" auction=\""
				+ r.auctionId + "\" applicant=\"" + xml(u.key) + "\" amount=\"" + Json.plain(r.amount) + "\" bank=\""
				+ xml(bank(u, u.applications.get(r.applicationId).bank).text) + "\" nonce=\"" + nonce + "\"/>";
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- helpers -------------------------------------------------------------------------------

	/** Ids joined by "_"; what is not a number is skipped. */
	static List<Integer> ids(String joined) {
		List<Integer> ids = new ArrayList<Integer>();
		if (joined != null)
			for (String part : joined.split("_"))
				try {
					ids.add(Integer.parseInt(part.trim()));
				} catch (NumberFormatException ignored) {
					// not an id
				}
		return ids;
	}

	/** Newest first: the items in the reverse of the given order. */
	private static <T> List<T> sorted(Collection<T> items, Comparator<T> order) {
		List<T> list = new ArrayList<T>(items);
		Collections.sort(list, order.reversed());
		return list;
	}

	private static List<Application> newest(User u) {
		return sorted(u.applications.values(), Comparator.comparingLong((Application app) -> app.created)
				.thenComparingInt(app -> app.id));
	}
}
