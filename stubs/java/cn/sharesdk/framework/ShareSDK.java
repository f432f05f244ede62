// Stand-in for ShareSDK (cn.sharesdk.framework): a plain stand-in. Platform ids are assigned by name
// in the order the names are first asked for; unknown names have no platform (-1 is never used here).
// getPlatform(name) gives that platform (see Platform).
package cn.sharesdk.framework;

import java.util.ArrayList;
import java.util.List;

public class ShareSDK {

    private static final List<String> platforms = new ArrayList<>();

    public static synchronized int platformNameToId(String name) {
        if (!platforms.contains(name)) {
            platforms.add(name);
        }
        return platforms.indexOf(name) + 1;
    }

    public static Platform getPlatform(String name) {
        platformNameToId(name);
        return new Platform(name);
    }
}
