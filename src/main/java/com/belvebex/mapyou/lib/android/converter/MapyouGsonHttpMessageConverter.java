package com.belvebex.mapyou.lib.android.converter;

import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.springframework.http.MediaType;
import org.springframework.http.converter.json.GsonHttpMessageConverter;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

/**
 * The one Gson converter shared by every MapyouRestTemplate. It claims JSON media types only, and
 * reads and writes java.util.Date as epoch milliseconds (a JSON number), the server's date format.
 */
public class MapyouGsonHttpMessageConverter extends GsonHttpMessageConverter {

	private static MapyouGsonHttpMessageConverter instance;

	public static synchronized MapyouGsonHttpMessageConverter getInstance() {
		if (instance == null) {
			instance = new MapyouGsonHttpMessageConverter();
		}
		return instance;
	}

	private MapyouGsonHttpMessageConverter() {
		super(new GsonBuilder().registerTypeAdapter(Date.class, new EpochMillisDateAdapter().nullSafe()).create());
		setSupportedMediaTypes(Arrays.asList(new MediaType("application", "json", DEFAULT_CHARSET),
				new MediaType("application", "*+json", DEFAULT_CHARSET)));
	}

	private static class EpochMillisDateAdapter extends TypeAdapter<Date> {

		@Override
		public void write(JsonWriter out, Date value) throws IOException {
			out.value(value.getTime());
		}

		@Override
		public Date read(JsonReader in) throws IOException {
			return new Date(in.nextLong());
		}
	}
}
