// Stand-in for the engine library's colour table: the resource ids of the colours it names, here in the app's resources.
package com.xway.app;

import com.oblania.app.R;

public final class Colors {
    public static final int text_active = R.color.text_active;
    public static final int text_inactive = R.color.text_inactive;
}
