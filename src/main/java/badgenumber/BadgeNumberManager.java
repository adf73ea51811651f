/*
 * Puts the count, the package name and the launch activity's class name into one broadcast. The
 * single shared instance holds no state, so any caller may use it.
 */
package badgenumber;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the app icon's badge count through the broadcast that launchers listen for.
 */
public class BadgeNumberManager {

    private static final BadgeNumberManager INSTANCE = new BadgeNumberManager();

    public static BadgeNumberManager getInstance() {
        return INSTANCE;
    }

    public void setBadgeNumber(Context context, int number) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A package without a launcher activity gets a null launch intent, and the class name
        // extra then goes out as null.
        ComponentName launcher = launch == null ? null : launch.getComponent();
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", number);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcher == null ? null : launcher.getClassName());
        context.sendBroadcast(intent);
    }
}
