// Stand-in for the operator's back-end services: its data, kept in JSON files.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Data set NAME is the file NAME.json: read from the state folder when saved there before, else
 * from the seed folder (stubs/backend/data); save writes it to the state folder, so the seed files
 * stay as they are.
 */
final class DataStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private final Path seed;
    private final Path state;
    private final Map<String, JsonElement> cache = new HashMap<>();

    DataStore(Path seed, Path state) {
        this.seed = seed;
        this.state = state;
    }

    synchronized JsonElement get(String name) throws IOException {
        JsonElement data = cache.get(name);
        if (data == null) {
            Path file = state.resolve(name + ".json");
            if (!Files.exists(file)) {
                file = seed.resolve(name + ".json");
            }
            data = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            cache.put(name, data);
        }
        return data;
    }

    JsonArray list(String name) throws IOException {
        return get(name).getAsJsonArray();
    }

    JsonObject object(String name) throws IOException {
        return get(name).getAsJsonObject();
    }

    synchronized void save(String name) throws IOException {
        Files.createDirectories(state);
        Files.writeString(state.resolve(name + ".json"), GSON.toJson(get(name)), StandardCharsets.UTF_8);
    }

    /** Keeps a file the app sent (name relative to the state folder). */
    void saveFile(String name, byte[] bytes) throws IOException {
        Files.createDirectories(state.resolve(name).getParent());
        Files.write(state.resolve(name), bytes);
    }

    /** The first object in the list whose field, passed through normalize, equals value. */
    static JsonObject find(JsonArray list, String field, String value, UnaryOperator<String> normalize) {
        for (JsonElement item : list) {
            JsonObject object = item.getAsJsonObject();
            if (object.has(field) && normalize.apply(object.get(field).getAsString()).equals(normalize.apply(value))) {
                return object;
            }
        }
        return null;
    }

    /** A member's text, "" when missing. */
    static String str(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : "";
    }
}
