// Stand-in for Minecraft: net.minecraft.util.GsonHelper, typed reads from JSON with readable errors.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import java.io.Reader;

public final class GsonHelper {
    private GsonHelper() {
    }

    public static JsonObject parse(Reader reader) {
        JsonElement json = JsonParser.parseReader(reader);
        if (!json.isJsonObject()) throw new JsonParseException("Expected a json object, was " + json);
        return json.getAsJsonObject();
    }

    public static String getAsString(JsonObject json, String key) {
        if (!json.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a string");
        JsonElement e = json.get(key);
        if (e instanceof JsonPrimitive p && !p.isJsonNull()) return p.getAsString();
        throw new JsonSyntaxException("Expected " + key + " to be a string, was " + e);
    }

    public static boolean getAsBoolean(JsonObject json, String key, boolean fallback) {
        if (!json.has(key)) return fallback;
        // Only a JSON boolean passes here; Minecraft accepts any primitive, so a string "true"
        // reads as true there but throws in this stub.
        if (json.get(key) instanceof JsonPrimitive p && p.isBoolean()) return p.getAsBoolean();
        throw new JsonSyntaxException("Expected " + key + " to be a boolean, was " + json.get(key));
    }

    public static JsonObject getAsJsonObject(JsonObject json, String key) {
        if (!json.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a JsonObject");
        if (json.get(key).isJsonObject()) return json.get(key).getAsJsonObject();
        throw new JsonSyntaxException("Expected " + key + " to be a JsonObject, was " + json.get(key));
    }

    public static JsonArray convertToJsonArray(JsonElement e, String name) {
        if (e != null && e.isJsonArray()) return e.getAsJsonArray();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonArray, was " + e);
    }

    public static int convertToInt(JsonElement e, String name) {
        if (e instanceof JsonPrimitive p && p.isNumber()) return p.getAsInt();
        throw new JsonSyntaxException("Expected " + name + " to be an int, was " + e);
    }
}
