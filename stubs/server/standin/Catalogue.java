/*
 * Part of the stand-in for the auction service's servers (not the real service). Holds the
 * auction catalogue: the reference lists, forty seeded auctions (plus the finished auctions each
 * new user is given as won history), the list query with its filters and sorts, the records the
 * app parses, the photos and documents, and the auction room rules that move every auction
 * through its statuses and prices by the stand-in's clock.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Catalogue {
	static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
	/** Applications close this long before the start; registration of participants opens this long before it. */
	static final long ACCEPT_END = 2 * HOUR, REGISTRATION = 30 * MINUTE;
	/** Length of one step of a running auction. */
	static final long STEP = 5 * MINUTE;

	static final String ENGLAND = "England", HOLLAND = "Holland", TENDER = "TenderCommercial",
			COMPETITION = "Competition", OFFER = "EnglandWithStartOffer";
	static final String ACCEPTING = "AcceptingApplications", ACCEPT_ENDED = "AcceptApplicationsEnd",
			WAITING = "WaitingUserEnter", RUNNING = "Running", SUCCESS = "Success", FAILED = "Failed";

	static final String[][] AUCTION_TYPES = {
			{ENGLAND, "Английский метод (на повышение цены)"},
			{HOLLAND, "Голландский метод (на понижение цены)"},
			{TENDER, "Коммерческий тендер"},
			{COMPETITION, "Конкурс"},
			{OFFER, "Английский метод с предварительным ценовым предложением"}};
	static final String[][] STATUSES = {
			{ACCEPTING, "Приём заявок"},
			{ACCEPT_ENDED, "Приём заявок завершён"},
			{WAITING, "Регистрация участников"},
			{RUNNING, "Идут торги"},
			{SUCCESS, "Торги состоялись"},
			{FAILED, "Торги не состоялись"}};
	static final String[][] OBJECT_TYPES = {
			{"1", "Пакет акций акционерного общества"},
			{"2", "Доля участия в товариществе с ограниченной ответственностью"},
			{"3", "Недвижимое имущество"},
			{"4", "Транспортное средство"},
			{"5", "Оборудование"},
			{"6", "Земельный участок"},
			{"7", "Имущественный комплекс"}};
	static final String[][] REGIONS = {
			{"AKM", "Акмолинская область"}, {"AKT", "Актюбинская область"}, {"ALM", "Алматинская область"},
			{"ATR", "Атырауская область"}, {"VKO", "Восточно-Казахстанская область"},
			{"ZHM", "Жамбылская область"}, {"ZKO", "Западно-Казахстанская область"},
			{"KRG", "Карагандинская область"}, {"KST", "Костанайская область"},
			{"KZO", "Кызылординская область"}, {"MNG", "Мангистауская область"},
			{"PVL", "Павлодарская область"}, {"SKO", "Северо-Казахстанская область"},
			{"YKO", "Южно-Казахстанская область"}, {"AST", "г. Астана"}, {"ALA", "г. Алматы"}};
	static final String[][] ORDERS = {
			{"datedesc", "По дате торгов, сначала поздние"},
			{"dateasc", "По дате торгов, сначала ранние"},
			{"auctioniddesc", "По номеру торгов, по убыванию"},
			{"auctionidasc", "По номеру торгов, по возрастанию"},
			{"startpricedesc", "По стартовой цене, по убыванию"},
			{"startpriceasc", "По стартовой цене, по возрастанию"}};

	/** The operator that keeps the guarantee payments (an invented name). */
	static final String OPERATOR = "РГП «Гарантийный расчётный центр № 1»", OPERATOR_BIN = "990240000017",
			OPERATOR_ACCOUNT = "KZ759260000000000171";
	/** Sellers (invented): name, region, address, phone. */
	private static final String[][] SELLERS = {
			{"ГУ «Отдел государственного имущества № 1»", "AKM", "ул. Центральная, 12", "+7 (7162) 00-11-01"},
			{"ГУ «Управление коммунального имущества № 2»", "AST", "пр. Степной, 4", "+7 (7172) 00-22-02"},
			{"ГУ «Управление коммунального имущества № 5»", "ALA", "ул. Садовая, 77", "+7 (727) 000-55-05"},
			{"ГУ «Отдел финансов района № 4»", "KRG", "ул. Шахтёров, 3", "+7 (7212) 00-44-04"},
			{"ГУ «Отдел государственного имущества № 7»", "VKO", "ул. Береговая, 19", "+7 (7232) 00-77-07"},
			{"ГУ «Отдел предпринимательства и имущества № 3»", "YKO", "ул. Южная, 8", "+7 (7252) 00-33-03"},
			{"ГУ «Управление имущества № 9»", "PVL", "ул. Заводская, 40", "+7 (7182) 00-99-09"},
			{"ГУ «Отдел государственного имущества № 11»", "MNG", "мкр. 5, д. 21", "+7 (7292) 00-11-11"}};
	private static final String[] HOLDERS = {
			"КГП «Коммунальное хозяйство № 2»", "КГУ «Средняя школа № 14»", "ГКП «Районная больница № 3»",
			"КГУ «Отдел образования № 6»", "ГКП «Теплоснабжение № 1»", "РГП «Автобаза № 5»"};
	private static final String[] NOTES = {
			"Осмотр объекта — по согласованию с балансодержателем в рабочие дни.",
			"Победитель оплачивает цену продажи в течение 30 календарных дней со дня подписания протокола.",
			""};
	private static final String[] OBJECT_NOTES = {"",
			"Продаётся пакет акций; сведения о финансовом состоянии общества — в приложенных документах.",
			"Продаётся доля участия в уставном капитале; бухгалтерская отчётность — в приложенных документах.",
			"Состояние удовлетворительное, коммуникации подключены, обременений нет.",
			"Техническое состояние удовлетворительное, на ходу, документы в наличии.",
			"Оборудование демонтировано и хранится на складе балансодержателя.",
			"Участок без строений, подъездные пути есть, целевое назначение указано в наименовании.",
			"В состав комплекса входят здания, сооружения и оборудование по перечню в документах."};
	/** Finished auctions a new user is given as won history: type, object type, start price, name. */
	private static final Object[][] WON = {
			{ENGLAND, "4", 3_600_000L, "Легковой автомобиль, хэтчбек, 2015 г. в."},
			{HOLLAND, "3", 8_400_000L, "Нежилое помещение, 95 кв. м"},
			{OFFER, "6", 5_200_000L, "Земельный участок 0,5 га под торговлю"},
			{TENDER, "2", 27_000_000L, "Доля участия 30% в ТОО «Ремонтно-механические мастерские № 6»"},
			{ENGLAND, "3", 13_900_000L, "Здание амбулатории, 210 кв. м"},
			{HOLLAND, "5", 2_900_000L, "Оборудование швейного цеха"},
			{COMPETITION, "1", 64_000_000L, "Пакет акций АО «Транспортная компания № 9» (38%)"},
			{ENGLAND, "4", 6_100_000L, "Микроавтобус на 16 мест, 2013 г. в."},
			{OFFER, "7", 41_000_000L, "Имущественный комплекс автозаправочной станции"},
			{HOLLAND, "3", 1_800_000L, "Гаражный бокс, 36 кв. м"},
			{ENGLAND, "3", 17_500_000L, "Складское помещение, 600 кв. м"},
			{TENDER, "5", 4_700_000L, "Компьютерная техника, 40 единиц"}};
	private static final int[] WON_DAYS_AGO = {2, 4, 6, 9, 12, 16, 20, 25, 31, 40, 50, 60};
	/** Simulated participants of the seeded auctions. */
	static final String BIDDER = "bidder:", B1 = BIDDER + 1, B2 = BIDDER + 2;

	/** One confirmed price: step, participant (user key or simulated bidder), auction number, price, time. */
	static final class Step {
		final int num;
		final String key, number;
		final long price, at;

		Step(int num, String key, String number, long price, long at) {
			this.num = num;
			this.key = key;
			this.number = number;
			this.price = price;
			this.at = at;
		}
	}

	static final class Auction {
		final int id, seller;
		final String type, objectType, region, name, note;
		final long startPrice, minPrice, guarantee, delta, start;
		final int photos, documents;
		final boolean onlinePayment;
		/** The user whose won history this auction is, or null for the common catalogue. */
		String owner;
		/** Participants allowed to register: users with an accepted application, simulated bidders. */
		final Set<String> admitted = new LinkedHashSet<String>();
		/** Registered participants and their auction numbers, in order of registration. */
		final Map<String, String> numbers = new LinkedHashMap<String, String>();
		final Map<String, Long> offers = new HashMap<String, Long>();
		final List<Step> steps = new ArrayList<Step>();
		boolean started;
		int step;
		long price, stepEnd, end;
		String result, winner;

		Auction(int id, String type, String objectType, String region, int seller, long startPrice, String name,
				long start) {
			this.id = id;
			this.type = type;
			this.objectType = objectType;
			this.region = region;
			this.seller = seller;
			this.startPrice = startPrice;
			this.name = name;
			this.start = start;
			minPrice = HOLLAND.equals(type) ? startPrice / 2 : startPrice;
			guarantee = startPrice * 15 / 100;
			delta = startPrice / 20;
			photos = id % 3 + 1;
			documents = id % 2 + 1;
			onlinePayment = id % 3 == 0;
			note = NOTES[id % NOTES.length];
			price = startPrice;
		}

		int objectId() {
			return id + 7000;
		}

		/** England, Holland and the offer auction run in the room; tenders and competitions are decided at the start. */
		boolean live() {
			return !TENDER.equals(type) && !COMPETITION.equals(type);
		}

		Step last() {
			return steps.isEmpty() ? null : steps.get(steps.size() - 1);
		}

		/** The status at a time the auction has been settled to. */
		String status(long now) {
			if (result != null)
				return result;
			if (started)
				return RUNNING;
			if (now < start - ACCEPT_END)
				return ACCEPTING;
			if (!live() || now < start - REGISTRATION)
				return ACCEPT_ENDED;
			return WAITING;
		}
	}

	final Map<Integer, Auction> auctions = new TreeMap<Integer, Auction>();
	/** Auctions that have ended since the cabinet last looked (it writes protocols and refunds for them). */
	final List<Auction> finished = new ArrayList<Auction>();
	private final Map<String, byte[]> photoCache = new HashMap<String, byte[]>();
	private int nextId = 5001;

	Catalogue(long t0) {
		seed(t0);
	}

	static String text(String[][] reference, String value) {
		for (String[] item : reference)
			if (item[0].equals(value))
				return item[1];
		return value;
	}

	Auction get(int id) {
		return auctions.get(id);
	}

	/** Auctions of the common catalogue in a status, by id. */
	List<Auction> inStatus(String status, long now) {
		List<Auction> list = new ArrayList<Auction>();
		for (Auction a : auctions.values())
			if (a.owner == null && a.status(now).equals(status))
				list.add(a);
		return list;
	}

	// ---- seeding -------------------------------------------------------------------------------

	private Auction add(int id, String type, String objectType, String region, int seller, long price, String name,
			long start) {
		Auction a = new Auction(id, type, objectType, region, seller, price, name, start);
		auctions.put(id, a);
		return a;
	}

	/** Local day t0 + days at hour:00. */
	private static long at(long t0, int days, int hour) {
		return Json.zoned(t0).toLocalDate().plusDays(days).atTime(hour, 0).atZone(ZoneId.systemDefault())
				.toInstant().toEpochMilli();
	}

	private void seed(long t0) {
		long half = MINUTE / 2;
		add(1001, ENGLAND, "3", "AST", 1, 48_500_000, "Административное здание, 2 этажа, 640 кв. м", at(t0, 2, 10));
		add(1002, HOLLAND, "4", "AKM", 0, 3_200_000, "Легковой автомобиль, седан, 2012 г. в.", at(t0, 3, 11));
		add(1003, TENDER, "2", "ALA", 2, 120_000_000, "Доля участия 100% в ТОО «Коммунальный сервис № 3»", at(t0, 4, 12));
		add(1004, OFFER, "3", "KRG", 3, 15_750_000, "Нежилое помещение, 180 кв. м, первый этаж", at(t0, 6, 10));
		add(1005, COMPETITION, "7", "VKO", 4, 210_000_000, "Имущественный комплекс бывшего ремонтно-механического завода", at(t0, 7, 11));
		add(1006, ENGLAND, "6", "ALM", 2, 9_800_000, "Земельный участок 2,5 га под коммерческую застройку", at(t0, 9, 12));
		add(1007, HOLLAND, "5", "PVL", 6, 6_400_000, "Котельное оборудование: три водогрейных котла", at(t0, 10, 10));
		add(1008, TENDER, "1", "AST", 1, 350_000_000, "Пакет акций АО «Региональная теплосеть № 2» (100%)", at(t0, 12, 11));
		add(1009, ENGLAND, "4", "YKO", 5, 18_900_000, "Автобус на 30 посадочных мест, 2010 г. в.", at(t0, 14, 12));
		add(1010, OFFER, "6", "MNG", 7, 4_300_000, "Земельный участок 0,12 га в жилом массиве", at(t0, 16, 10));
		add(1011, COMPETITION, "2", "KRG", 3, 75_000_000, "Доля участия 49% в ТОО «Строительный трест № 8»", at(t0, 18, 11));
		add(1012, HOLLAND, "3", "AKM", 0, 22_000_000, "Здание бывшей котельной, 420 кв. м", at(t0, 21, 12));
		add(1013, ENGLAND, "1", "ALA", 2, 96_000_000, "Пакет акций АО «Энергосервисная компания № 7» (25% голосующих акций)", at(t0, 25, 10));
		add(1014, TENDER, "7", "SKO", 6, 140_000_000, "Имущественный комплекс детского оздоровительного лагеря", at(t0, 30, 11));
		// applications closed, registration not yet open
		add(1015, ENGLAND, "3", "AST", 1, 12_600_000, "Гараж на 6 боксов, 310 кв. м", t0 + 45 * MINUTE);
		add(1016, HOLLAND, "4", "KST", 0, 2_750_000, "Грузовой самосвал, 2008 г. в.", t0 + 60 * MINUTE);
		add(1017, OFFER, "3", "ALA", 2, 31_000_000, "Нежилое помещение под офис, 260 кв. м", t0 + 90 * MINUTE);
		add(1018, TENDER, "5", "VKO", 4, 8_200_000, "Станки токарные и фрезерные, 6 единиц", t0 + 110 * MINUTE);
		// registration of participants; two simulated bidders have registered
		add(1019, ENGLAND, "4", "AKT", 0, 5_600_000, "Микроавтобус на 12 мест, 2014 г. в.", t0 + 10 * MINUTE);
		add(1020, OFFER, "3", "KRG", 3, 27_400_000, "Здание магазина, 350 кв. м", t0 + 15 * MINUTE);
		add(1021, HOLLAND, "5", "ZHM", 5, 3_900_000, "Медицинское рентгеновское оборудование", t0 + 20 * MINUTE);
		add(1022, ENGLAND, "6", "AST", 1, 14_200_000, "Земельный участок 1,1 га под склады", t0 + 25 * MINUTE);
		for (int id = 1019; id <= 1022; id++)
			bidders(get(id));
		// running; the last price change was half a minute before t0
		play(bidders(add(1023, ENGLAND, "3", "ALA", 2, 44_000_000, "Здание столовой, 520 кв. м", t0 - half - 3 * MINUTE)),
				t0, 0, B1, B2, B1);
		play(bidders(add(1024, OFFER, "4", "PVL", 6, 7_300_000, "Трактор колёсный, 2011 г. в.", t0 - half - MINUTE)),
				t0, 0, B1);
		play(bidders(add(1025, HOLLAND, "3", "ATR", 7, 19_500_000, "Склад, 1 200 кв. м", t0 - half - 2 * STEP)),
				t0, 0);
		play(bidders(add(1026, ENGLAND, "2", "AST", 1, 62_000_000, "Доля участия 75% в ТОО «Полиграфический центр № 1»", t0 - half - 2 * MINUTE)),
				t0, 0, B1, B2);
		// finished with a winner
		play(bidders(add(1027, ENGLAND, "4", "AKM", 0, 4_100_000, "Легковой автомобиль, универсал, 2013 г. в.", at(t0, -1, 11))), t0, 0, B1, B2, B1);
		play(bidders(add(1028, HOLLAND, "3", "VKO", 4, 11_800_000, "Здание бани, 280 кв. м", at(t0, -3, 11))), t0, 2, B2);
		play(bidders(add(1029, TENDER, "2", "ALA", 2, 54_000_000, "Доля участия 100% в ТОО «Гостиничный комплекс № 4»", at(t0, -7, 11))), t0, 0);
		play(bidders(add(1030, OFFER, "6", "KZO", 5, 6_900_000, "Земельный участок 0,8 га", at(t0, -10, 11))), t0, 0, B1);
		play(bidders(add(1031, COMPETITION, "7", "KRG", 3, 185_000_000, "Имущественный комплекс хлебозавода", at(t0, -14, 11))), t0, 0);
		play(bidders(add(1032, ENGLAND, "5", "ZKO", 7, 2_300_000, "Оборудование пекарни", at(t0, -20, 11))), t0, 0, B1, B2);
		play(bidders(add(1033, ENGLAND, "1", "AST", 1, 410_000_000, "Пакет акций АО «Агрохолдинг № 12» (51%)", at(t0, -30, 11))), t0, 0, B2, B1, B2, B1);
		// finished without a winner: nobody confirmed a price (the tender had no participants)
		play(bidder(add(1034, ENGLAND, "3", "SKO", 6, 9_100_000, "Здание клуба, 450 кв. м", at(t0, -2, 11)), null), t0, 0);
		play(bidder(add(1035, HOLLAND, "4", "MNG", 7, 1_650_000, "Грузовой фургон, 2007 г. в.", at(t0, -4, 11)), null), t0, 0);
		play(add(1036, TENDER, "5", "ALA", 2, 12_300_000, "Холодильное оборудование склада", at(t0, -8, 11)), t0, 0);
		Auction lowOffer = add(1037, OFFER, "3", "AKT", 0, 25_800_000, "Нежилое помещение, 340 кв. м, цокольный этаж", at(t0, -11, 11));
		play(bidder(lowOffer, lowOffer.startPrice / 2), t0, 0);
		play(bidder(add(1038, ENGLAND, "6", "KST", 0, 3_400_000, "Земельный участок 0,25 га", at(t0, -16, 11)), null), t0, 0);
		play(bidder(add(1039, HOLLAND, "2", "YKO", 5, 38_000_000, "Доля участия 40% в ТОО «Водоснабжение № 2»", at(t0, -22, 11)), null), t0, 0);
		play(bidder(add(1040, ENGLAND, "7", "PVL", 6, 96_000_000, "Имущественный комплекс ремонтно-строительного управления", at(t0, -35, 11)), null), t0, 0);
		settle(t0);
		finished.clear();
	}

	/** Two simulated bidders; in an offer auction with offers at and above the start price. */
	private Auction bidders(Auction a) {
		for (int i = 1; i <= 2; i++)
			register(a, BIDDER + i, OFFER.equals(a.type) ? a.startPrice + (i - 1) * a.delta / 2 : null);
		return a;
	}

	private Auction bidder(Auction a, Long offer) {
		register(a, B1, offer);
		return a;
	}

	/** Admits a participant and, for the auctions run in the room, registers it with the next number. */
	void register(Auction a, String key, Long offer) {
		a.admitted.add(key);
		if (a.live() && !a.numbers.containsKey(key)) {
			a.numbers.put(key, String.valueOf(a.numbers.size() + 1));
			if (offer != null)
				a.offers.put(key, offer);
		}
	}

	/** Runs an auction from its start: waits some steps, then the keys confirm one a minute apart, then on to now. */
	private Auction play(Auction a, long now, int waitSteps, String... keys) {
		long t = a.start + waitSteps * STEP;
		for (String key : keys) {
			t += MINUTE;
			run(a, t);
			confirm(a, key, a.step, t);
		}
		run(a, now);
		return a;
	}

	/** A finished auction the user won, added to the catalogue as the user's history. */
	Auction addWon(String user, int k, long now) {
		Object[] t = WON[k % WON.length];
		Auction a = add(nextId++, (String) t[0], (String) t[1], REGIONS[k * 5 % REGIONS.length][0], k % SELLERS.length,
				(Long) t[2], (String) t[3], at(now, -WON_DAYS_AGO[k % WON_DAYS_AGO.length], 11));
		a.owner = user;
		if (a.live())
			register(a, B1, OFFER.equals(a.type) ? a.startPrice : null);
		register(a, user, null);
		if (HOLLAND.equals(a.type))
			play(a, now, 1, user);
		else if (ENGLAND.equals(a.type))
			play(a, now, 0, B1, user);
		else
			play(a, now, 0, OFFER.equals(a.type) ? new String[] {user} : new String[0]);
		finished.remove(a);
		return a;
	}

	// ---- the room rules ------------------------------------------------------------------------

	void settle(long now) {
		for (Auction a : auctions.values())
			run(a, now);
	}

	private void run(Auction a, long now) {
		if (a.result != null)
			return;
		if (!a.started && now >= a.start)
			begin(a);
		while (a.started && now >= a.stepEnd)
			stepEnded(a);
	}

	/**
	 * At the start: a tender or competition goes to its first admitted participant (simulated bidders
	 * of seeded auctions come first) or fails without any; an auction run in the room fails when
	 * nobody registered, else its first step opens at the start price. In the offer auction the
	 * highest start offer (the earliest of equal ones) at or above the start price counts as the
	 * confirmation of step 1 and bidding goes on from step 2.
	 */
	private void begin(Auction a) {
		if (!a.live()) {
			finish(a, a.admitted.isEmpty() ? null : a.admitted.iterator().next(), a.start);
			return;
		}
		if (a.numbers.isEmpty()) {
			finish(a, null, a.start);
			return;
		}
		a.started = true;
		a.step = 1;
		a.price = a.startPrice;
		a.stepEnd = a.start + STEP;
		String top = null;
		for (String key : a.numbers.keySet()) {
			Long offer = a.offers.get(key);
			if (offer != null && offer >= a.startPrice && (top == null || offer > a.offers.get(top)))
				top = key;
		}
		if (top != null) {
			a.price = a.offers.get(top);
			a.steps.add(new Step(1, top, a.numbers.get(top), a.price, a.start));
			a.price += a.delta;
			a.step = 2;
		}
	}

	/**
	 * A step ended without a newer confirmation. Ascending auctions end: the last confirmer wins,
	 * or with none the auction fails. A Holland auction lowers the price by one step and goes on,
	 * and fails when the price would fall below the minimal price.
	 */
	private void stepEnded(Auction a) {
		if (HOLLAND.equals(a.type)) {
			if (a.price - a.delta < a.minPrice) {
				finish(a, null, a.stepEnd);
			} else {
				a.price -= a.delta;
				a.step++;
				a.stepEnd += STEP;
			}
		} else {
			Step last = a.last();
			finish(a, last == null ? null : last.key, a.stepEnd);
		}
	}

	private void finish(Auction a, String winner, long at) {
		a.result = winner == null ? FAILED : SUCCESS;
		a.winner = winner;
		a.end = at;
		a.started = false;
		if (winner != null)
			a.price = a.last() == null ? a.startPrice : a.last().price;
		finished.add(a);
	}

	/** Registers a participant with an accepted application; null when done, else the reason. */
	String enter(Auction a, String key, Long offer, long now) {
		if (!WAITING.equals(a.status(now)))
			return "Регистрация участников торгов № " + a.id + " сейчас не ведётся";
		if (!a.admitted.contains(key))
			return "У вас нет принятой заявки на участие в торгах № " + a.id;
		if (a.numbers.containsKey(key))
			return "Вы уже зарегистрированы в торгах под номером " + a.numbers.get(key);
		if (OFFER.equals(a.type) && (offer == null || offer <= 0))
			return "Укажите начальное ценовое предложение больше нуля";
		register(a, key, OFFER.equals(a.type) ? offer : null);
		return null;
	}

	/**
	 * Confirms the current price for a registered participant. Ascending auctions: the price moves
	 * up by one step and the next step starts. Holland: the first confirmation wins at once.
	 * Null when done, else the reason.
	 */
	String confirm(Auction a, String key, int stepNum, long now) {
		if (!RUNNING.equals(a.status(now)))
			return "Торги № " + a.id + " сейчас не проводятся";
		String number = a.numbers.get(key);
		if (number == null)
			return "Вы не зарегистрированы в торгах № " + a.id;
		if (stepNum != a.step)
			return "Шаг № " + stepNum + " уже завершён, идёт шаг № " + a.step;
		Step last = a.last();
		if (last != null && last.key.equals(key))
			return "Ваше предложение уже является последним подтверждённым";
		a.steps.add(new Step(a.step, key, number, a.price, now));
		if (HOLLAND.equals(a.type)) {
			finish(a, key, now);
		} else {
			a.price += a.delta;
			a.step++;
			a.stepEnd = now + STEP;
		}
		return null;
	}

	/** A confirmation by another (simulated) participant than the last confirmer; null when done, else the reason. */
	String confirmByOther(Auction a, long now) {
		Step last = a.last();
		String other = null;
		for (String key : a.numbers.keySet())
			if (key.startsWith(BIDDER) && (last == null || !key.equals(last.key))) {
				other = key;
				break;
			}
		if (other == null && RUNNING.equals(a.status(now))) {
			other = BIDDER + (a.numbers.size() + 1);
			register(a, other, null);
		}
		return other == null ? "Торги № " + a.id + " сейчас не проводятся" : confirm(a, other, a.step, now);
	}

	// ---- what the app reads --------------------------------------------------------------------

	JsonArray references() {
		JsonArray refs = new JsonArray();
		String[] names = {"ObjectType", "AuctionType", "AuctionStatus", "Region", "OrderBy"};
		String[][][] lists = {OBJECT_TYPES, AUCTION_TYPES, STATUSES, REGIONS, ORDERS};
		for (int i = 0; i < names.length; i++) {
			JsonArray items = new JsonArray();
			for (String[] item : lists[i])
				items.add(Json.obj("Value", item[0], "Text", item[1]));
			refs.add(Json.obj("RefName", names[i], "Items", items));
		}
		return refs;
	}

	/** The list query with the parameters AuctionsListFragment sends; a bad value throws IllegalArgumentException. */
	List<Auction> query(Map<String, String> q, long now) {
		String name = lower(q.get("flNameRu")), seller = lower(q.get("flSellerName"));
		Long priceFrom = number(q, "flStartPriceFrom"), priceTo = number(q, "flStartPriceTo");
		Long guaranteeFrom = number(q, "flGuaranteePaymentCostFrom"), guaranteeTo = number(q, "flGuaranteePaymentCostTo");
		LocalDate dateFrom = date(q, "flStartDateFrom"), dateTo = date(q, "flStartDateTo");
		Set<String> objectTypes = choice(q.get("flObjectType")), types = choice(q.get("flAuctionType")),
				statuses = choice(q.get("flAuctionStatus")), regions = choice(q.get("flObjAdrObl")),
				sellerRegions = choice(q.get("flSellerAdrObl"));
		List<Auction> list = new ArrayList<Auction>();
		for (Auction a : auctions.values()) {
			LocalDate startDay = Json.zoned(a.start).toLocalDate();
			if (name != null && !lower(a.name).contains(name)
					|| seller != null && !lower(SELLERS[a.seller][0]).contains(seller)
					|| priceFrom != null && a.startPrice < priceFrom || priceTo != null && a.startPrice > priceTo
					|| guaranteeFrom != null && a.guarantee < guaranteeFrom
					|| guaranteeTo != null && a.guarantee > guaranteeTo
					|| dateFrom != null && startDay.isBefore(dateFrom) || dateTo != null && startDay.isAfter(dateTo)
					|| objectTypes != null && !objectTypes.contains(a.objectType)
					|| types != null && !types.contains(a.type)
					|| statuses != null && !statuses.contains(a.status(now))
					|| regions != null && !regions.contains(a.region)
					|| sellerRegions != null && !sellerRegions.contains(SELLERS[a.seller][1]))
				continue;
			list.add(a);
		}
		String order = q.get("orderBy") == null || q.get("orderBy").isEmpty() ? "datedesc" : q.get("orderBy");
		Comparator<Auction> byId = Comparator.comparingInt(a -> a.id);
		Comparator<Auction> byDate = Comparator.<Auction>comparingLong(a -> a.start).thenComparing(byId);
		Comparator<Auction> byPrice = Comparator.<Auction>comparingLong(a -> a.startPrice).thenComparing(byId);
		if ("datedesc".equals(order))
			Collections.sort(list, byDate.reversed());
		else if ("dateasc".equals(order))
			Collections.sort(list, byDate);
		else if ("auctioniddesc".equals(order))
			Collections.sort(list, byId.reversed());
		else if ("auctionidasc".equals(order))
			Collections.sort(list, byId);
		else if ("startpricedesc".equals(order))
			Collections.sort(list, byPrice.reversed());
		else if ("startpriceasc".equals(order))
			Collections.sort(list, byPrice);
		else
			throw new IllegalArgumentException("Неизвестный порядок сортировки: " + order);
		return list;
	}

	private static String lower(String s) {
		return s == null || s.trim().isEmpty() ? null : s.trim().toLowerCase(Locale.ROOT);
	}

	private static Long number(Map<String, String> q, String name) {
		String v = q.get(name);
		if (v == null || v.isEmpty())
			return null;
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Неверное значение параметра " + name + ": " + v);
		}
	}

	private static LocalDate date(Map<String, String> q, String name) {
		String v = q.get(name);
		if (v == null || v.isEmpty())
			return null;
		LocalDate d = Json.parseDay(v);
		if (d == null)
			throw new IllegalArgumentException("Неверная дата в параметре " + name + ": " + v);
		return d;
	}

	/** "ALL", empty or absent: no filter; else the values joined by "_". */
	private static Set<String> choice(String v) {
		return v == null || v.isEmpty() || "ALL".equalsIgnoreCase(v) ? null
				: new HashSet<String>(Arrays.asList(v.split("_")));
	}

	/** The record parseAuctionListJSONArray and parseAuctionListJSON read. */
	JsonObject record(Auction a, String applicationId, long now) {
		String status = a.status(now);
		JsonArray images = new JsonArray();
		for (int i = 1; i <= a.photos; i++)
			images.add(i);
		JsonArray docs = new JsonArray();
		for (int i = 1; i <= a.documents; i++)
			docs.add(Json.obj("FileName", (i == 1 ? "Информационное_сообщение_" : "Проект_договора_") + a.id + ".txt",
					"Link", "/documents/" + a.id + "/" + i,
					"FileDescription", i == 1 ? "Информационное сообщение о проведении торгов" : "Проект договора купли-продажи",
					"FileSize", size(document(a, i).length)));
		return Json.obj("flAuctionId", String.valueOf(a.id), "flAuctionType", a.type,
				"flAuctionTypeText", text(AUCTION_TYPES, a.type), "flObjectType", a.objectType,
				"flObjectTypeText", text(OBJECT_TYPES, a.objectType), "flNameRu", a.name,
				"flGuranteePaymentCost", a.guarantee, "flMinCost", a.minPrice, "flStartCost", a.startPrice,
				"flStartDateFormatted", Json.dayTime(a.start), "flObjectAdrObl", a.region,
				"flObjectAdrOblText", text(REGIONS, a.region), "flSellerAdrObl", SELLERS[a.seller][1],
				"flUrlToMainPhoto", "/photos/Small/" + a.objectId() + "_1.png", "flObjectInfo", objectInfo(a),
				"flSellerInfo", sellerInfo(a), "flRequisitions", requisitions(a), "flAuctionStatus", status,
				"flAuctionStatusText", text(STATUSES, status), "flBalansHolderInfo", HOLDERS[a.id % HOLDERS.length],
				"flNote", a.note, "flObjectId", a.objectId(), "flImageIds", images, "flDocuments", docs,
				"flApplicationId", applicationId,
				"flIsOnlinePaymentAvailable", a.onlinePayment && ACCEPTING.equals(status));
	}

	static String sellerName(Auction a) {
		return SELLERS[a.seller][0];
	}

	private static String objectInfo(Auction a) {
		return a.name + ". " + OBJECT_NOTES[Integer.parseInt(a.objectType)] + " Местонахождение: "
				+ text(REGIONS, a.region) + ".";
	}

	private static String sellerInfo(Auction a) {
		String[] s = SELLERS[a.seller];
		return s[0] + ", " + text(REGIONS, s[1]) + ", " + s[2] + ", тел. " + s[3];
	}

	private static String requisitions(Auction a) {
		return "Гарантийный взнос перечисляется на счёт оператора: " + OPERATOR + ", БИН " + OPERATOR_BIN + ", ИИК "
				+ OPERATOR_ACCOUNT + ", КНП 171. В назначении платежа укажите «Гарантийный взнос, торги № " + a.id + "».";
	}

	private static String size(int bytes) {
		return bytes < 1024 ? bytes + " байт" : String.format(Locale.ROOT, "%.1f КБ", bytes / 1024.0).replace('.', ',');
	}

	/** The model of the auction room for a user: read by AuctionModelHelpers (…DateJson) and by Gson ("/Date(ms)/"). */
	JsonObject model(Auction a, String key, long now) {
		String status = a.status(now);
		String number = a.numbers.get(key);
		Step last = a.last(), mine = null;
		JsonArray steps = new JsonArray();
		for (Step s : a.steps) {
			if (s.key.equals(key))
				mine = s;
			JsonObject step = Json.obj("StepNum", s.num, "BuyerAuctionNumber", s.number, "ConfirmedPrice", s.price);
			Json.putDate(step, "ConfirmDate", s.at);
			steps.add(step);
		}
		boolean actual = SUCCESS.equals(status) ? key.equals(a.winner) : last != null && last.key.equals(key);
		JsonObject user = Json.obj("EnteredToAuction", number != null, "MyAuctionNumber", number == null ? "" : number,
				"MyConfirmIsActual", actual, "MyLastConfirmedPrice", mine == null ? 0 : mine.price,
				"PriceAtLeastOneTimeConfirmedByMe", mine != null,
				"ProtocolLink", SUCCESS.equals(status) && key.equals(a.winner)
						? "/p/ru/get-auction-user-protocols-info/" + a.id : "");
		JsonObject m = Json.obj("AuctionId", a.id, "AuctionType", OFFER.equals(a.type) ? ENGLAND : a.type,
				"AuctionTypeRefValue", a.type, "EnterWithOffer", OFFER.equals(a.type),
				"CanEnterToAuction", WAITING.equals(status) && a.admitted.contains(key) && number == null,
				"ObjectFullDescription", objectInfo(a), "SellerFullDescription", sellerInfo(a),
				"StartPrice", a.startPrice, "CurrentStepNumber", a.step, "LastConfirmedPrice", last == null ? 0 : last.price,
				"CurrentAuctionPrice", a.price, "StepCostDeltaCalcDescription", a.live()
						? "Шаг — 5% от стартовой цены: " + Json.money(a.delta) + " тг." : "Шаг не применяется",
				"MinimalPrice", a.minPrice, "Status", status, "StatusText", text(STATUSES, status),
				"StatusDescription", statusDescription(a, status), "ConfirmedSteps", steps, "UserData", user);
		Json.putDate(m, "StartDate", a.start);
		Json.putDate(m, "CurrentServerDate", now);
		Json.putDate(m, "StepEndDate", a.result != null ? a.end : a.started ? a.stepEnd : a.start);
		return m;
	}

	private static String statusDescription(Auction a, String status) {
		if (ACCEPTING.equals(status))
			return "Приём заявок до " + Json.dayTime(a.start - ACCEPT_END);
		if (ACCEPT_ENDED.equals(status))
			return a.live() ? "Регистрация участников начнётся " + Json.dayTime(a.start - REGISTRATION)
					: "Подведение итогов " + Json.dayTime(a.start);
		if (WAITING.equals(status))
			return "Регистрация участников до " + Json.dayTime(a.start);
		if (RUNNING.equals(status))
			return "Идёт шаг № " + a.step + ", цена " + Json.money(a.price) + " тг.";
		if (SUCCESS.equals(status))
			return "Торги завершены " + Json.dayTime(a.end) + ", победитель — участник № "
					+ (a.numbers.containsKey(a.winner) ? a.numbers.get(a.winner) : "1") + ", цена "
					+ Json.money(a.price) + " тг.";
		return "Торги признаны несостоявшимися " + Json.dayTime(a.end);
	}

	// ---- files ---------------------------------------------------------------------------------

	/** Text of an auction's document 1 (information message) or 2 (draft contract), or null. */
	byte[] document(int auctionId, int n) {
		Auction a = auctions.get(auctionId);
		return a == null || n < 1 || n > a.documents ? null : document(a, n);
	}

	private static byte[] document(Auction a, int n) {
		String text = n == 1
				? "Информационное сообщение о проведении торгов № " + a.id + "\n\nОбъект: " + objectInfo(a)
						+ "\nВид торгов: " + text(AUCTION_TYPES, a.type) + "\nСтартовая цена: " + Json.money(a.startPrice)
						+ " тг.\nГарантийный взнос: " + Json.money(a.guarantee) + " тг.\nПриём заявок до: "
						+ Json.dayTime(a.start - ACCEPT_END) + "\nНачало торгов: " + Json.dayTime(a.start)
						+ "\nПродавец: " + sellerInfo(a) + "\nБалансодержатель: " + HOLDERS[a.id % HOLDERS.length]
						+ "\n\n" + requisitions(a) + "\n"
				: "Проект договора купли-продажи по итогам торгов № " + a.id + "\n\n1. Продавец: " + sellerName(a)
						+ ".\n2. Предмет договора: " + a.name + ".\n3. Цена продажи определяется по итогам торгов."
						+ "\n4. Покупатель оплачивает цену в течение 30 календарных дней со дня подписания протокола;"
						+ " гарантийный взнос засчитывается в счёт оплаты.\n";
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** A PNG of one colour per object and file: 160x120 small, 640x480 original; null for an unknown photo. */
	byte[] photo(int objectId, int fileId, boolean small) {
		Auction a = auctions.get(objectId - 7000);
		if (a == null || fileId < 1 || fileId > a.photos)
			return null;
		String cacheKey = objectId + "_" + fileId + (small ? "s" : "o");
		if (!photoCache.containsKey(cacheKey))
			photoCache.put(cacheKey, png(small ? 160 : 640, small ? 120 : 480, COLOURS[(objectId * 7 + fileId * 3) % COLOURS.length]));
		return photoCache.get(cacheKey);
	}

	private static final int[] COLOURS = {0x8FB3D9, 0xA7C796, 0xD9B38F, 0xC7A0C9, 0x96C7C2, 0xD9D28F,
			0xB0A38F, 0x8F9FD9, 0xD99A8F, 0x9FD98F, 0xBFBFBF, 0xD98FB8};

	/** A solid RGB PNG: signature, IHDR, one zlib IDAT, IEND. */
	private static byte[] png(int w, int h, int rgb) {
		byte[] row = new byte[1 + 3 * w];
		for (int x = 0; x < w; x++) {
			row[1 + 3 * x] = (byte) (rgb >> 16);
			row[2 + 3 * x] = (byte) (rgb >> 8);
			row[3 + 3 * x] = (byte) rgb;
		}
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			for (int y = 0; y < h; y++)
				z.write(row);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
		out.write(name, 0, 4);
		out.write(data, 0, data.length);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
	}
}
