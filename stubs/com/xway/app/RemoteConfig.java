// Stand-in for the engine library's remote configuration: the server's key=value settings (option 8).
package com.xway.app;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class RemoteConfig {
    public static final Properties values = new Properties();

    public static void apply(String config) {
        try {
            values.load(new StringReader(config));
        } catch (IOException ignored) {
        }
    }
}
