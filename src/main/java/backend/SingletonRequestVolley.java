package backend;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole process, bound to the application context so that no
 * activity is kept alive by it.
 */
public class SingletonRequestVolley {
    private static SingletonRequestVolley instance;

    private final RequestQueue requestQueue;

    private SingletonRequestVolley(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized SingletonRequestVolley getInstance(Context context) {
        if (instance == null) {
            instance = new SingletonRequestVolley(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
