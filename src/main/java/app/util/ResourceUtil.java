package app.util;

import android.content.Context;
import android.content.res.Resources;

import com.fc.tjlib.base.AppContext;

/**
 * Resource ids by name, for library code that has no R of its own.
 */
public class ResourceUtil {

    /** The package of the app's R, used when the application id differs from it. */
    private static final String R_PACKAGE = "com.dorsalio.app.one";

    private static ResourceUtil instance;

    public static synchronized ResourceUtil getInstance() {
        if (instance == null) {
            instance = new ResourceUtil();
        }
        return instance;
    }

    public int getLayoutId(String name) {
        return getId(name, "layout");
    }

    public int getViewId(String name) {
        return getId(name, "id");
    }

    public int getAnimId(String name) {
        return getId(name, "anim");
    }

    private int getId(String name, String type) {
        Context context = AppContext.getContext();
        Resources res = context.getResources();
        int id = res.getIdentifier(name, type, context.getPackageName());
        // 0 means not found, so the lookup is repeated under R_PACKAGE; 0 is still returned when
        // neither package has the name.
        return id != 0 ? id : res.getIdentifier(name, type, R_PACKAGE);
    }
}
