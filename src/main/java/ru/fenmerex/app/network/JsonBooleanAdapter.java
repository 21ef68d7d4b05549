/*
 * Gson adapter that reads booleans sent as true/false, 0/1 or "0"/"1" and writes them as 1 or 0.
 */
package ru.fenmerex.app.network;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class JsonBooleanAdapter implements JsonSerializer<Boolean>, JsonDeserializer<Boolean> {
    @Override
    public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {
        // Writes 1 or 0 instead of a JSON true or false.
        return new JsonPrimitive(src ? 1 : 0);
    }

    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonPrimitive()) {
            JsonPrimitive primitive = (JsonPrimitive) json;
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            } else if (primitive.isNumber()) {
                // Numbers other than 0 and 1, such as 2, fall through to the exception.
                switch (primitive.getAsInt()) {
                    case 0:
                        return false;
                    case 1:
                        return true;
                }
            } else if (primitive.isString()) {
                // Only the strings "0" and "1" match; "true" sent as a string falls through.
                switch (primitive.getAsString()) {
                    case "0":
                        return false;
                    case "1":
                        return true;
                }
            }
        }
        // Objects, arrays and unmatched values end up here. As a RuntimeException, this becomes
        // PARSE_ERROR in BaseApi.remoteProcedureCall.
        throw new ClassCastException("Expected 0 or 1 but '" + json.toString() + "' found");
    }
}
