package se.talmevia.api.json;

/**
 * The server could not be reached or its reply could not be read.
 */
public class NoConnectionToServerException extends Exception {
}
