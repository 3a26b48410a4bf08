// Stand-in for the engine library's full-screen web activity: shows the "body" extra (a URL or HTML).
package com.xway.web;

public class FullWebViewActivity extends BaseWebActivity {
    public static Hooks hooks;

    @Override
    protected Hooks getHooks() {
        return hooks;
    }
}
