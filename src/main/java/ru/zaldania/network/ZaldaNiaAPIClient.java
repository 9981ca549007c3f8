package ru.zaldania.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zaldania.R;

/**
 * Static client of the app's REST server. The server knows the user by a session cookie, kept in
 * a persistent store that both clients share, so a restart keeps the session. The base URL is the
 * api_url string, unless the "zaldania" preferences hold an "api_url" of their own.
 */
public class ZaldaNiaAPIClient {
    private static final String JSON = "application/json";

    private static Context context;
    private static AsyncHttpClient client;
    private static SyncHttpClient syncClient;

    public static void init(Context _context) {
        context = _context;
        PersistentCookieStore cookies = new PersistentCookieStore(context);
        client = new AsyncHttpClient();
        client.setCookieStore(cookies);
        syncClient = new SyncHttpClient();
        syncClient.setCookieStore(cookies);
    }

    /**
     * Whether the device has a connected network.
     */
    public static boolean isReachable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static String url(String path) {
        String base = context.getSharedPreferences("zaldania", Context.MODE_PRIVATE)
                .getString("api_url", context.getString(R.string.api_url));
        return base + path;
    }

    private static StringEntity body(String json) {
        return new StringEntity(json, "UTF-8");
    }

    public static void auth(String username, String password, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("password", password);
        client.post(url("auth"), params, handler);
    }

    public static void register(String username, String password, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("password", password);
        client.post(url("register"), params, handler);
    }

    public static void recover(String username, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("username", username);
        client.post(url("recover"), params, handler);
    }

    public static void getEntity(String path, AsyncHttpResponseHandler handler) {
        client.get(url(path), answerable(handler));
    }

    public static void put(String path, String json, AsyncHttpResponseHandler handler) {
        client.put(context, url(path), body(json), JSON, answerable(handler));
    }

    public static void delete(String path, AsyncHttpResponseHandler handler) {
        client.delete(url(path), answerable(handler));
    }

    /**
     * android-async-http 1.4.4 delivers a parsed JSON answer through a Handler of the thread that
     * made the response handler, and has none for a thread without a looper (the sync steps make
     * theirs in AsyncTask.doInBackground): such a handler gets its answers on the main thread.
     */
    private static AsyncHttpResponseHandler answerable(final AsyncHttpResponseHandler handler) {
        if (Looper.myLooper() == null) {
            try {
                final Method handle = AsyncHttpResponseHandler.class.getDeclaredMethod("handleMessage", Message.class);
                handle.setAccessible(true);
                Field field = AsyncHttpResponseHandler.class.getDeclaredField("handler");
                field.setAccessible(true);
                field.set(handler, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        try {
                            handle.invoke(handler, message);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                        return true;
                    }
                }));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return handler;
    }

    /**
     * Posts a JSON body and waits for the answer; the parsed object, or null on any failure.
     */
    public static JSONObject syncPost(String path, String json) {
        final JSONObject[] result = new JSONObject[1];
        syncClient.post(context, url(path), body(json), JSON, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    result[0] = new JSONObject(new String(responseBody, DEFAULT_CHARSET));
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
            }
        });
        return result[0];
    }
}
