/*
 * Persists cookies as name, value and expiry in one private SharedPreferences file, with a
 * newline-separated list of names under one key and per-name value_ and expiry_ keys. Domain, path
 * and other attributes are not kept, so getCookies rebuilds each cookie from these three fields
 * alone.
 */
package org.brinovio.master.http;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 保存在 SharedPreferences 中的 Cookie (名字, 值, 过期时间)
 */
public class EPPreferencesCookieStore implements CookieStore {

    private static final String COOKIE_PREFS = "CookiePrefsFile";
    private static final String COOKIE_NAMES = "names";
    private final SharedPreferences prefs;

    public EPPreferencesCookieStore(Context context) {
        prefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public void addCookie(Cookie cookie) {
        List<String> names = names();
        // Removing and then appending keeps each name once and moves an updated cookie to the end
        // of the list.
        names.remove(cookie.getName());
        names.add(cookie.getName());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(COOKIE_NAMES, String.join("\n", names));
        editor.putString("value_" + cookie.getName(), cookie.getValue());
        // A cookie without an expiry date is stored as 0, which getCookies turns back into null.
        editor.putLong("expiry_" + cookie.getName(), cookie.getExpiryDate() == null ? 0 : cookie.getExpiryDate().getTime());
        editor.commit();
    }

    @Override
    public List<Cookie> getCookies() {
        List<Cookie> cookies = new ArrayList<>();
        for (String name : names()) {
            BasicClientCookie cookie = new BasicClientCookie(name, prefs.getString("value_" + name, ""));
            long expiry = prefs.getLong("expiry_" + name, 0);
            cookie.setExpiryDate(expiry == 0 ? null : new Date(expiry));
            cookies.add(cookie);
        }
        return cookies;
    }

    @Override
    public boolean clearExpired(Date date) {
        return false;
    }

    @Override
    public void clear() {
        // Empties the whole preferences file, names and values alike.
        prefs.edit().clear().commit();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (String name : prefs.getString(COOKIE_NAMES, "").split("\n")) {
            // An empty stored list splits into one empty string, which is skipped here.
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }
}
