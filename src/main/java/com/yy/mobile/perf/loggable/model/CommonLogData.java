/*
 * Holds a common log's free-form string fields, plus a Gson TypeAdapter that writes the map as one
 * flat JSON object and reads such an object back.
 */
package com.yy.mobile.perf.loggable.model;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A common log: its info map goes out as one JSON object.
 */
public class CommonLogData {
    public InfoMap<String, String> info = new InfoMap<>();

    /**
     * A named HashMap subtype, so an adapter can target this type instead of every map.
     */
    public static class InfoMap<K, V> extends HashMap<K, V> {
    }

    public static class InfoMapTypeAdapter extends TypeAdapter<InfoMap<String, String>> {
        @Override
        public void write(JsonWriter out, InfoMap<String, String> map) throws IOException {
            out.beginObject();
            // Entries come out in HashMap iteration order, so key order in the JSON is
            // unspecified; a null value is written as JSON null, and a null key throws.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                out.name(entry.getKey()).value(entry.getValue());
            }
            out.endObject();
        }

        @Override
        public InfoMap<String, String> read(JsonReader in) throws IOException {
            InfoMap<String, String> map = new InfoMap<>();
            in.beginObject();
            while (in.hasNext()) {
                // nextString accepts string or number values but throws on null, nested objects or
                // arrays; a repeated key keeps its last value.
                map.put(in.nextName(), in.nextString());
            }
            in.endObject();
            return map;
        }
    }
}
