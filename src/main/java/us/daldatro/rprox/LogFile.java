/*
 * Keeps one module's messages in an observable map keyed by timestamp. A repeated timestamp
 * replaces the earlier message.
 */
package us.daldatro.rprox;

import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;

public class LogFile {

    public ObservableMap<String, String> logs = FXCollections.observableHashMap();

    public LogFile() {
    }

    public void addLog(String time, String message) {
        logs.put(time, message);
    }
}
