package se.talmevia.api.json;

import android.util.JsonReader;

import org.json.JSONException;

/**
 * A class that JSONParser2 builds from a server reply. The reader is null when the server sent no
 * content.
 */
public interface JSon2 {
	JSon2 parse(JsonReader reader) throws JSONException;
}
