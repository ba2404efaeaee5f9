// Stand-in for the XiaoDu device SDK's BotIntent: an intent name with its slots. Slot.toString
// has the value='...'} shape that XiaoDuService cuts the value out of.
package com.baidu.duer.botsdk;

import java.util.List;

public class BotIntent {
    public String name;
    public List<Slot> slots;

    public BotIntent() {
    }

    public BotIntent(String name, List<Slot> slots) {
        this.name = name;
        this.slots = slots;
    }

    @Override
    public String toString() {
        return "BotIntent{name='" + name + "', slots=" + slots + "}";
    }

    public static class Slot {
        public String name;
        public String value;

        public Slot() {
        }

        public Slot(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return "Slot{name='" + name + "', value='" + value + "'}";
        }
    }
}
