/*
 * Part of the stand-in for the auction service's servers (not the real service). Helpers for the
 * JSON the app reads: building objects, the two date forms it parses ("/Date(ms)/" for Gson and
 * {Year, Month, Day, Hour, Minute, Second} for AuctionModelHelpers), the money and date texts it
 * shows, and reading query strings and url-encoded forms.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class Json {
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.uuuu")
			.withResolverStyle(ResolverStyle.STRICT);

	private Json() {
	}

	/** An object from key, value pairs; a value may be a string, number, boolean, JSON or null. */
	static JsonObject obj(Object... pairs) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2)
			o.add((String) pairs[i], value(pairs[i + 1]));
		return o;
	}

	static JsonArray array(Collection<?> items) {
		JsonArray a = new JsonArray();
		for (Object item : items)
			a.add(value(item));
		return a;
	}

	private static JsonElement value(Object v) {
		if (v == null)
			return JsonNull.INSTANCE;
		if (v instanceof JsonElement)
			return (JsonElement) v;
		if (v instanceof Boolean)
			return new JsonPrimitive((Boolean) v);
		if (v instanceof Number)
			return new JsonPrimitive((Number) v);
		return new JsonPrimitive(v.toString());
	}

	/** The date as Gson reads it (key) and as AuctionModelHelpers reads it (key + "Json"). */
	static void putDate(JsonObject o, String key, long ms) {
		o.addProperty(key, gsonDate(ms));
		ZonedDateTime t = zoned(ms);
		o.add(key + "Json", obj("Year", t.getYear(), "Month", t.getMonthValue(), "Day", t.getDayOfMonth(),
				"Hour", t.getHour(), "Minute", t.getMinute(), "Second", t.getSecond()));
	}

	static String gsonDate(long ms) {
		return "/Date(" + ms + ")/";
	}

	static ZonedDateTime zoned(long ms) {
		return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault());
	}

	/** "05.03.2026" */
	static String day(long ms) {
		return zoned(ms).format(DAY);
	}

	/** "05.03.2026 10:00" */
	static String dayTime(long ms) {
		return zoned(ms).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
	}

	/** "05.03.2026 10:00:00" */
	static String stamp(long ms) {
		return zoned(ms).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"));
	}

	/** A "dd.MM.yyyy" date, or null when the text is not one. */
	static LocalDate parseDay(String text) {
		try {
			return text == null ? null : LocalDate.parse(text.trim(), DAY);
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/** Money as the app shows it, e.g. "1 875 000,00". */
	static String money(BigDecimal amount) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
		symbols.setGroupingSeparator(' ');
		symbols.setDecimalSeparator(',');
		return new DecimalFormat("#,##0.00", symbols).format(amount);
	}

	static String money(long amount) {
		return money(BigDecimal.valueOf(amount));
	}

	/** Money as the app parses it (NumberFormat with Locale.US, Gson's BigDecimal), e.g. "1875000.00". */
	static String plain(BigDecimal amount) {
		return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/** Reads "a=1&b=%D0%B0+b" (a query string or a url-encoded form) as UTF-8; the last value of a name wins. */
	static Map<String, String> form(String encoded) {
		Map<String, String> values = new HashMap<String, String>();
		if (encoded == null || encoded.isEmpty())
			return values;
		try {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				values.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			// a malformed percent escape: the whole query or form is unreadable
			throw new IllegalArgumentException("Неверно закодированы параметры запроса");
		}
		return values;
	}
}
