// Stand-in for the engine library's default JavaScript bridge: the base bridge's calls alone.
package com.xway.web;

import android.app.Activity;

public class DefaultJsBridge extends JsBridgeBase {
    public DefaultJsBridge(PowerWebView web, Activity owner, Listener listener) {
        super(web, owner, listener);
    }
}
