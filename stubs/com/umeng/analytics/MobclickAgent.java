// Stand-in for UMeng analytics' MobclickAgent: sends nothing, only records each event in CALLS.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());

    public static void onEventObject(Context context, String eventId, Map<String, Object> map) {
        CALLS.add("onEventObject " + eventId + " " + map);
    }

    public static void reset() {
        CALLS.clear();
    }
}
