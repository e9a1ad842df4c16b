// Stand-in for Firebase Remote Config (not the real library): defaults come from an
// XML resource, "remote" values from the properties file named by -Dremoteconfig.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();
    private FirebaseRemoteConfigSettings settings =
            new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        final FirebaseRemoteConfigSettings current = settings;
        return new FirebaseRemoteConfigInfo() {
            @Override
            public FirebaseRemoteConfigSettings getConfigSettings() {
                return current;
            }
        };
    }

    public synchronized void setDefaults(int xmlResId) {
        defaults.clear();
        // Firebase throws at getInstance when no default app was initialized; here only
        // setDefaults checks, so the other methods work without initializeApp.
        Context context = FirebaseApp.getAppContext();
        if (context == null) {
            throw new IllegalStateException("FirebaseApp.initializeApp was not called");
        }
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value != null ? value : "");
                    }
                    tag = null;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not read remote config defaults", e);
        } finally {
            parser.close();
        }
    }

    /**
     * A successful read always gives true here, and a failed one also empties the values activated
     * before; in Firebase the task gives false when the fetched values were already active, and a
     * failed fetch leaves the activated values as they were.
     */
    public synchronized Task<Boolean> fetchAndActivate() {
        activated.clear();
        String path = System.getProperty("remoteconfig");
        if (path == null) {
            return Tasks.forException(
                    new IOException("System property 'remoteconfig' is not set"));
        }
        File file = new File(path);
        if (!file.isFile()) {
            return Tasks.forException(new IOException("Remote config file not found: " + path));
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            return Tasks.forException(
                    new IOException("Could not read remote config file: " + path, e));
        }
        for (String name : properties.stringPropertyNames()) {
            activated.put(name, properties.getProperty(name));
        }
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key) {
        if (activated.containsKey(key)) {
            return activated.get(key);
        }
        if (defaults.containsKey(key)) {
            return defaults.get(key);
        }
        return "";
    }
}
