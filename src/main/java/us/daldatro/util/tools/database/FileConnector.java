package us.daldatro.util.tools.database;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Keeps objects of one class as JSON files in a folder, one file for each value of the field they
 * are saved under, so that a person can read and edit them.
 */
public class FileConnector {
    private final File folder;
    private final Class<?> type;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public FileConnector(String name, Class<?> type, File dir) {
        this.folder = new File(dir, name);
        this.type = type;
    }

    /**
     * Writes the object to the file of field=value, creating the folder and replacing what was
     * stored there.
     */
    public void saveData(Object object, String field, Object value) throws IOException, IllegalAccessException {
        Files.createDirectories(folder.toPath());
        Files.writeString(file(field, value).toPath(), gson.toJson(object, type), StandardCharsets.UTF_8);
    }

    /**
     * Returns the stored object whose field holds value, or null when none does.
     */
    public Object getObject(String field, Object value) throws IOException, IllegalAccessException {
        File file = file(field, value);
        if (!file.isFile()) {
            return null;
        }
        Object object = gson.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), type);
        try {
            return object != null && value.equals(type.getField(field).get(object)) ? object : null;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private File file(String field, Object value) {
        return new File(folder, field + "-" + value + ".json");
    }
}
