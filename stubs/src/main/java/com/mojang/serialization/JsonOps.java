// Stand-in for the host (Minecraft 1.21.1): only what the mod calls.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

import java.util.stream.Stream;

/** DynamicOps over Gson's JSON tree. */
public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {}

    public JsonElement empty() { return JsonNull.INSTANCE; }

    public <U> U convertTo(DynamicOps<U> outOps, JsonElement input) {
        if (input instanceof JsonObject) return convertMap(outOps, input);
        if (input instanceof JsonArray) return convertList(outOps, input);
        if (input instanceof JsonPrimitive p) {
            if (p.isString()) return outOps.createString(p.getAsString());
            if (p.isBoolean()) return outOps.createBoolean(p.getAsBoolean());
            // Every whole number that fits an int goes to createInt and every fraction to
            // createDouble here; DataFixerUpper's JsonOps picks the narrowest of byte, short, int
            // and long, or float when the value fits it, so 5 reaches createByte there but
            // createInt here.
            java.math.BigDecimal d = p.getAsBigDecimal();
            try {
                long l = d.longValueExact();
                if ((int) l == l) return outOps.createInt((int) l);
                return outOps.createLong(l);
            } catch (ArithmeticException e) {
                return outOps.createDouble(d.doubleValue());
            }
        }
        return outOps.empty();
    }

    public DataResult<Number> getNumberValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isNumber()) return DataResult.success(p.getAsNumber());
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean() ? 1 : 0);
        }
        return DataResult.error(() -> "Not a number: " + input);
    }

    public JsonElement createNumeric(Number i) { return new JsonPrimitive(i); }

    public DataResult<Boolean> getBooleanValue(JsonElement input) {
        if (input instanceof JsonPrimitive p) {
            if (p.isBoolean()) return DataResult.success(p.getAsBoolean());
            if (p.isNumber()) return DataResult.success(p.getAsNumber().byteValue() != 0);
        }
        return DataResult.error(() -> "Not a boolean: " + input);
    }

    public JsonElement createBoolean(boolean value) { return new JsonPrimitive(value); }

    public DataResult<String> getStringValue(JsonElement input) {
        // Numbers pass as strings here, so 5 reads as "5"; DataFixerUpper's JsonOps.INSTANCE gives
        // an error for them outside its compressed mode.
        if (input instanceof JsonPrimitive p && (p.isString() || p.isNumber())) return DataResult.success(p.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    public JsonElement createString(String value) { return new JsonPrimitive(value); }

    public DataResult<JsonElement> mergeToList(JsonElement list, JsonElement value) {
        if (!(list instanceof JsonArray) && list != empty()) return DataResult.error(() -> "mergeToList called with not a list: " + list);
        JsonArray out = new JsonArray();
        if (list instanceof JsonArray a) out.addAll(a);
        out.add(value);
        return DataResult.success(out);
    }

    public DataResult<JsonElement> mergeToMap(JsonElement map, JsonElement key, JsonElement value) {
        if (!(map instanceof JsonObject) && map != empty()) return DataResult.error(() -> "mergeToMap called with not a map: " + map);
        if (!(key instanceof JsonPrimitive k && k.isString())) return DataResult.error(() -> "key is not a string: " + key);
        JsonObject out = new JsonObject();
        if (map instanceof JsonObject o) o.entrySet().forEach(e -> out.add(e.getKey(), e.getValue()));
        out.add(key.getAsString(), value);
        return DataResult.success(out);
    }

    public DataResult<Stream<Pair<JsonElement, JsonElement>>> getMapValues(JsonElement input) {
        if (!(input instanceof JsonObject o)) return DataResult.error(() -> "Not a JSON object: " + input);
        return DataResult.success(o.entrySet().stream()
            .map(e -> Pair.of((JsonElement) new JsonPrimitive(e.getKey()), e.getValue() instanceof JsonNull ? null : e.getValue())));
    }

    public JsonElement createMap(Stream<Pair<JsonElement, JsonElement>> map) {
        JsonObject out = new JsonObject();
        map.forEach(p -> out.add(p.getFirst().getAsString(), p.getSecond()));
        return out;
    }

    public DataResult<Stream<JsonElement>> getStream(JsonElement input) {
        if (input instanceof JsonArray a) return DataResult.success(a.asList().stream().map(e -> e instanceof JsonNull ? null : e));
        return DataResult.error(() -> "Not a json array: " + input);
    }

    public JsonElement createList(Stream<JsonElement> input) {
        JsonArray out = new JsonArray();
        input.forEach(out::add);
        return out;
    }

    public JsonElement remove(JsonElement input, String key) {
        if (!(input instanceof JsonObject o)) return input;
        JsonObject out = o.deepCopy();
        out.remove(key);
        return out;
    }

    @Override public String toString() { return "JSON"; }
}
