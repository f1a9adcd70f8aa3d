package se.talmevia.util;

/**
 * HTTP request methods; name() is what is sent.
 */
public enum HttpMethod {
	GET
}
