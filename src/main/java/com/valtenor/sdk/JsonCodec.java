/*
 * Keeps one shared Gson set up with a Date adapter and a field exclusion. toJson and fromJson hand
 * straight to that Gson. parcelCreator builds creators that read back the single JSON string a
 * type's writeToParcel wrote and decode it into that type.
 */
package com.valtenor.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.util.Date;

/**
 * Turns the SDK's objects into JSON and back. Dates travel in DateFormatter's form.
 */
class JsonCodec {
    private static final JsonCodec INSTANCE = new JsonCodec();

    /**
     * Built once with the singleton and reused by every call; a Gson instance can be shared across
     * threads once created.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    // nullSafe wraps this adapter, so a null date is written as JSON null and JSON
                    // null reads as null without reaching write or read.
                    out.value(DateFormatter.format(value));
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    try {
                        return DateFormatter.parse(in.nextString());
                    } catch (ParseException e) {
                        // ParseException cannot leave read, so it is rethrown unchecked and
                        // decoding fails with JsonParseException.
                        throw new JsonParseException(e);
                    }
                }
            }.nullSafe())
            .setExclusionStrategies(new ExclusionStrategy() {
                // BCAppApi's m-prefixed fields hold the state of the app's requests (callbacks and
                // the last insights arguments), not properties of the app.
                @Override
                public boolean shouldSkipField(FieldAttributes field) {
                    // Matches on the declaring class, so m-prefixed fields that subclasses of
                    // BCAppApi declare themselves are still serialized.
                    return field.getDeclaringClass() == BCAppApi.class && field.getName().startsWith("m");
                }

                @Override
                public boolean shouldSkipClass(Class<?> type) {
                    // No whole type is ever excluded.
                    return false;
                }
            })
            .create();

    public static JsonCodec getInstance() {
        return INSTANCE;
    }

    /**
     * The Parcelable.Creator of the SDK's types, which parcel themselves as their JSON.
     */
    static <T> Parcelable.Creator<T> parcelCreator(final Class<T> type) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                // Expects the parcel's next item to be the JSON string that writeToParcel put
                // there, as BCTargetSpeed does.
                return INSTANCE.fromJson(new JsonParser().parse(in.readString()), type);
            }

            @Override
            @SuppressWarnings("unchecked")
            public T[] newArray(int size) {
                // Array.newInstance makes an array of the real element type, so the unchecked cast
                // holds at runtime.
                return (T[]) Array.newInstance(type, size);
            }
        };
    }

    /**
     * The given type, not the runtime class, decides which fields Gson writes.
     */
    public String toJson(Object value, Class type) {
        return gson.toJson(value, type);
    }

    /**
     * Gson gives null for a JSON null element, so callers that need a value must check for null,
     * as OperationRequest.decode does.
     */
    public <T> T fromJson(JsonElement json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
