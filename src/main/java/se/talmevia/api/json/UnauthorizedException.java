package se.talmevia.api.json;

/**
 * The server refused the credentials (HTTP 401).
 */
public class UnauthorizedException extends NoConnectionToServerException {
}
