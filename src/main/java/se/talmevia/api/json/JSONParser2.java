/*
 * Performs one HTTP request per instance against a feed URL and parses the JSON reply into JSon2
 * objects. The constructor builds the URL with an apikey parameter and reads the credentials.
 * getObject and getList then call fetchData, which opens the connection with Basic auth, maps the
 * status code and wraps the body in a JsonReader. That reader is kept in the data field, so later
 * calls reuse the same stream instead of repeating the request, and close releases it. isOk
 * reports the status class of the fetch.
 */
package se.talmevia.api.json;

import android.content.Context;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import se.talmevia.f24s.R;
import se.talmevia.ui.BaseActivity;
import se.talmevia.util.Base64Compat;
import se.talmevia.util.HttpMethod;
import se.talmevia.util.Utils;

public class JSONParser2 {

	private final URL feedUrl;
	private String username;
	private String password;
	private HttpMethod method;
	/**
	 * Reader over the response body; set by the first fetchData and returned by every later call,
	 * so its read position carries over between calls.
	 */
	private JsonReader data;
	/**
	 * Status of the request; stays 0 until fetchData runs, which makes isOk return false.
	 */
	private int responseCode;

	public JSONParser2(String feedUrl, Context context) {
		this(feedUrl, HttpMethod.GET, context);
	}

	public JSONParser2(String feedUrl, HttpMethod method, Context context) {
		try {
			String s;
			// Picks the separator so apikey joins any existing query: a URL already holding '?'
			// gets '&apikey=...', and one without gets '?apikey=...'.
			if (feedUrl.contains("?")) {
				s = feedUrl + '&';
			} else {
				s = feedUrl + '?';
			}
			// Without a context no apikey and no credentials are set, so the URL ends in a bare
			// '?' or '&' and fetchData sends no Authorization header.
			if (context != null) {
				this.feedUrl = new URL(s + "apikey=" + context.getString(R.string.apikey));
				this.username = Utils.getUsername(context);
				if (this.username == null) {
					this.username = BaseActivity.getUsername();
				}
				this.password = Utils.getPassword(context);
				if (this.password == null) {
					this.password = BaseActivity.getPassword();
				}
			} else {
				this.feedUrl = new URL(s);
			}
			this.method = method;
		} catch (MalformedURLException e) {
			Log.e("brpdebug", "could not init json base parser", e);
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
    public <T extends JSon2> T getObject(Class<T> jsonClass) throws NoConnectionToServerException {
		data = getData();
		try {
			return (T) jsonClass.newInstance().parse(data);
		} catch (IllegalAccessException | InstantiationException | JSONException e) {
			throw new NoConnectionToServerException();
		}
	}

	@SuppressWarnings("unchecked")
    public <T extends JSon2> List<T> getList(Class<T> jsonClass) throws NoConnectionToServerException {
		data = getData();
		try {
			List<T> result = new ArrayList<>();
			// No content (204) and a top-level value that is not an array give an empty list.
			// Elements that parse to null are dropped.
			if(data == null) {
				return result;
			}
			if(data.peek() != JsonToken.BEGIN_ARRAY){
				data.skipValue();
			} else {
				data.beginArray();
				while(data.hasNext()){
					// Each element is parsed by a fresh instance, which must consume exactly one
					// array value so that hasNext and endArray stay aligned.
					T object = (T) jsonClass.newInstance().parse(data);
					if(object != null) {
						result.add(object);
					}
				}
				data.endArray();
			}
			return result;
		} catch (JSONException |
				InstantiationException |
				IllegalAccessException |
				IOException e) {
			throw new NoConnectionToServerException();
		}
	}

	public void close() {
		try {
			if(data!=null) {
				data.close();
			}
		} catch (IOException ignore) {
		}
	}

	private JsonReader fetchData() throws NoConnectionToServerException {
		HttpURLConnection connection = null;
		InputStream inputStream;
		InputStreamReader reader;
		try {
			if (this.data != null) {
				return this.data;
			}
			connection = (HttpURLConnection) this.feedUrl.openConnection();
			connection.setRequestMethod(this.method.name());
			// The header is added only when both credentials pass Utils.notEmpty; NO_WRAP keeps
			// the Base64 text on one line, since a line break would split the header value.
			if (Utils.notEmpty(this.username) && Utils.notEmpty(this.password)) {
				String s = this.username + ':' + this.password;
				connection.setRequestProperty("Authorization", "Basic " + Base64Compat.encodeToString(s.getBytes(), Base64.NO_WRAP));
			}
			// The connect wait is capped at 5000 ms and each read at 20000 ms; a timeout raises an
			// InterruptedIOException subtype, which becomes NoConnectionToServerException below.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(20000);
			this.responseCode = connection.getResponseCode();
			if (this.responseCode == HttpURLConnection.HTTP_OK) {
				inputStream = connection.getInputStream();
			} else if (this.responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
				// 204 leaves data null: getObject hands it to parse, and getList gives an empty list.
				inputStream = null;
			} else if (this.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new NoConnectionToServerException();
			} else if (this.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new UnauthorizedException();
			} else {
				// Other statuses, such as 400 or 500, still give a reader over the error body, so
				// parsing sees the server's reply while isOk returns false; getErrorStream may
				// return null, which leaves data null.
				inputStream = connection.getErrorStream();
			}
			if(inputStream != null) {
				reader = new InputStreamReader(inputStream, "utf-8");
				this.data = new JsonReader(reader);
			}
			return this.data;
		// can not handle
		} catch (NoConnectionToServerException e) {
			connection.disconnect();
			throw e;
		// no server
		} catch (UnknownHostException | SocketException | InterruptedIOException e) {
			throw new NoConnectionToServerException();
		// generic exception
		} catch (Exception e) {
			Log.e("brpdebug", "could not start parsing", e);
			if (connection != null) {
				connection.disconnect();
			}
			throw new NoConnectionToServerException();
		}
	}

	public JsonReader getData() throws NoConnectionToServerException {
		return fetchData();
	}

	public boolean isOk() {
		// Integer division maps every 2xx code to true: 200/100 and 204/100 are both 2, while
		// 401/100 is 4.
		return (this.responseCode / 100) == 2;
	}
}
