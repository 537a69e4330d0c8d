// Stand-in for react-native-splash-screen: show puts up a plain dialog with the app's name.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

public class SplashScreen {
    public static void show(Activity activity) {
        TextView name = new TextView(activity);
        name.setText(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(name);
        dialog.show();
    }
}
