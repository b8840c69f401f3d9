/*
 * Spring RestTemplate preset for server calls. It appends a Gson-based converter, a string
 * converter and a form converter to the default converter list. It then switches to an Apache
 * HttpComponents request factory and applies a fixed connect timeout and a caller-chosen read
 * timeout. The two helpers wrap a multi-value map body together with a Content-Type header for
 * posting.
 */
package com.belvebex.mapyou.lib.android.http;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.converter.MapyouGsonHttpMessageConverter;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class MapyouRestTemplate extends RestTemplate {

	@SuppressWarnings("unchecked")
	public MapyouRestTemplate(int timeOutValue) {
		super();

		// These converters are appended after the ones RestTemplate registers by default, and
		// converters are tried in list order, so for a given type the earlier defaults get the
		// first chance to read or write it.
		this.getMessageConverters().add(MapyouGsonHttpMessageConverter.getInstance());
		this.getMessageConverters().add(new StringHttpMessageConverter());
		this.getMessageConverters().add(new FormHttpMessageConverter());

		// The factory must be replaced before the timeouts are set, because the cast below only
		// works when getRequestFactory returns this HttpComponents instance.
		this.setRequestFactory(new HttpComponentsClientHttpRequestFactory());

		HttpComponentsClientHttpRequestFactory rf = (HttpComponentsClientHttpRequestFactory) this.getRequestFactory();

		// Connect timeout fixed at TIME_OUT_FOR_SERVER_CONNECTION ms; only the read timeout follows
		// timeOutValue, also in milliseconds.
		rf.setConnectTimeout(MapyouAndroidConstants.TIME_OUT_FOR_SERVER_CONNECTION);
		rf.setReadTimeout(timeOutValue);
	}

	/**
	 * The entity carries only the Content-Type from getHeader. For example, with
	 * MULTIPART_FORM_DATA, FormHttpMessageConverter writes the map as multipart parts.
	 */
	public HttpEntity getHttpEntity(MultiValueMap multiValue, MediaType mediaType) {
		return new HttpEntity<MultiValueMap>(multiValue, this.getHeader(mediaType));
	}

	public HttpHeaders getHeader(MediaType mediaType) {
		HttpHeaders header = new HttpHeaders();
		header.setContentType(mediaType);
		return header;
	}

}
