/*
 * Stand-in for the home-screen host's widget store: one widget's Properties, serialized to a file
 * of the host's files folder named by the widget's id.
 */
package com.htc.home;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

public class WidgetStore {
    private final File mFile;

    public WidgetStore(Context context, int widgetId) {
        mFile = new File(context.getFilesDir(), "widget_" + widgetId + ".properties");
    }

    /** The stored Properties, or null when nothing was stored. */
    public synchronized Properties load() {
        if (!mFile.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(mFile))) {
            return (Properties) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Log.e("WidgetStore", "can't read " + mFile, e);
            return null;
        }
    }

    public synchronized void store(Properties props) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mFile))) {
            out.writeObject(props);
        } catch (IOException e) {
            Log.e("WidgetStore", "can't write " + mFile, e);
        }
    }
}
