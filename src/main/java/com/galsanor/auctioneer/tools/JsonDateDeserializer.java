package com.galsanor.auctioneer.tools;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Reads the server's dates, written as "/Date(1450000000000)/" with the milliseconds since the
 * epoch, optionally followed by a zone offset such as "+0600" that the milliseconds already
 * account for.
 */
public class JsonDateDeserializer implements JsonDeserializer<Date> {
	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		String s = json.getAsString();
		// Without '(', indexOf gives -1, so parsing starts at 0.
		int start = s.indexOf('(') + 1;
		int end = start;
		// An optional minus allows dates before the epoch.
		if (end < s.length() && s.charAt(end) == '-') end++;
		while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
		try {
			return new Date(Long.parseLong(s.substring(start, end)));
		} catch (NumberFormatException e) {
			// No digits, or more than a long holds, ends here.
			throw new JsonParseException("Неверный формат даты: " + s);
		}
	}
}
