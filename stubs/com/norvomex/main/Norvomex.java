// Stand-in for the Cocos host's Norvomex class that BasicService reaches by reflection: records
// each write it is handed in WRITES.
package com.norvomex.main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Norvomex {
    public static final List<String> WRITES = Collections.synchronizedList(new ArrayList<>());

    public static void onWriteToCocosFile(String info, int type) {
        WRITES.add("onWriteToCocosFile type=" + type + " info=" + info);
    }

    public static void onWriteToCocosFileOnGlThread(String info, boolean onGlThread, int type) {
        WRITES.add("onWriteToCocosFileOnGlThread type=" + type + " glThread=" + onGlThread + " info=" + info);
    }

    public static void reset() {
        WRITES.clear();
    }
}
