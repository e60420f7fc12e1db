/*
 * Holds an error log as an ordered list of InfoItem pairs, plus a Gson TypeAdapter that writes
 * them as one flat JSON object and reads such an object back into items.
 */
package com.yy.mobile.perf.loggable.model;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * An error log: its info items go out as one JSON object of key to value.
 */
public class LogData {
    public InfoList<InfoItem> info = new InfoList<>();

    public static class InfoList<T> extends ArrayList<T> {
    }

    public static class InfoListTypeAdapter extends TypeAdapter<InfoList<InfoItem>> {
        @Override
        public void write(JsonWriter out, InfoList<InfoItem> items) throws IOException {
            out.beginObject();
            // Items are written in list order; two items with the same key give a repeated name in
            // the JSON, and a null key throws.
            for (InfoItem item : items) {
                out.name(item.key).value(item.value);
            }
            out.endObject();
        }

        @Override
        public InfoList<InfoItem> read(JsonReader in) throws IOException {
            InfoList<InfoItem> items = new InfoList<>();
            in.beginObject();
            while (in.hasNext()) {
                // Each member becomes one item, in document order; values must be strings or
                // numbers, since nextString throws on anything else.
                items.add(new InfoItem(in.nextName(), in.nextString()));
            }
            in.endObject();
            return items;
        }
    }
}
