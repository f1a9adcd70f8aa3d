package se.talmevia.domain;

import android.content.Context;
import android.util.JsonReader;

import java.io.IOException;

import org.json.JSONException;

import se.talmevia.api.json.JSONParser2;
import se.talmevia.api.json.JSon2;
import se.talmevia.api.json.NoConnectionToServerException;
import se.talmevia.util.Utils;

/**
 * The logged in person, as the server's auth endpoint returns it.
 */
public class Person implements JSon2 {

	private String token;

	/**
	 * Asks the server for the person of the stored credentials, and for a new token when
	 * createToken is set.
	 */
	public static Person authenticate(String url, Context context, boolean createToken) throws NoConnectionToServerException {
		JSONParser2 parser = new JSONParser2(Utils.removeEndingSlash(url) + "/api/ver2/auth?createToken=" + createToken, context);
		try {
			return parser.getObject(Person.class);
		} finally {
			parser.close();
		}
	}

	@Override
	public Person parse(JsonReader reader) throws JSONException {
		if (reader == null) {
			return null;
		}
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				if (reader.nextName().equals("token")) {
					token = reader.nextString();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			return this;
		} catch (IOException e) {
			throw new JSONException(e.toString());
		}
	}

	public String getToken() {
		return token;
	}
}
