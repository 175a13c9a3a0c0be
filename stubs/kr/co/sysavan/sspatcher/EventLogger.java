// Stand-in for the maker's sspatcher SDK (it can't be had): the analytics server is replaced by events.log in
// the patcher's folder, one JSON line an event.
package kr.co.sysavan.sspatcher;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kr.co.sysavan.sspatcher.storage.ExternalStorage;

public class EventLogger {

    private static EventLogger instance;

    public static EventLogger getInstance() {
        if (instance == null) {
            instance = new EventLogger();
        }
        return instance;
    }

    public static String currentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** The event's name, then key/value pairs. */
    public void log(String... args) {
        try {
            JSONObject root = new JSONObject();
            root.put("event", args[0]);
            for (int i = 1; i + 1 < args.length; i += 2) {
                root.put(args[i], args[i + 1]);
            }
            root.put("time", currentTime());
            logJson(root.toString());
        } catch (JSONException e) {
            PatcherLog.error("EventLogger", "", e);
        }
    }

    public void logEvent(String event) {
        log(event);
    }

    public synchronized void logJson(String json) {
        try (FileWriter out = new FileWriter(new File(ExternalStorage.getInstance().getFolder(), "events.log"), true)) {
            out.write(json + "\n");
        } catch (IOException e) {
            PatcherLog.error("EventLogger", "", e);
        }
    }
}
