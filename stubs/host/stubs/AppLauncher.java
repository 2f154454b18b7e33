// Stand-in for the phone that hosts the app (run by run.sh under Robolectric): stores the
// preferences given as key=value arguments, creates the manifest's InitializationProvider, starts
// SolarStatsActivity, places the four widgets as a home screen would, lets the queued work run,
// and writes PNG images of the main screen and of each widget.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.pritarel.batterywidget.BatteryCurrentWidget;
import com.pritarel.batterywidget.BatteryHistoryWidget;
import com.pritarel.batterywidget.PowerGenHistoryWidget;
import com.pritarel.batterywidget.PowerUsageHistoryWidget;
import com.pritarel.batterywidget.R;
import com.pritarel.batterywidget.SolarStatsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi", shadows = ShadowHomeScreen.class)
public class AppLauncher {
    private static final List<Class<? extends AppWidgetProvider>> WIDGETS =
            List.of(BatteryCurrentWidget.class, BatteryHistoryWidget.class, PowerGenHistoryWidget.class, PowerUsageHistoryWidget.class);

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File out = new File(System.getProperty("app.out", "target/app-run")).getAbsoluteFile();
        out.mkdirs();

        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (String argument : System.getProperty("app.args", "").trim().split("\\s+")) {
            int split = argument.indexOf('=');
            if (split > 0) store(preferences, argument.substring(0, split), argument.substring(split + 1));
        }
        preferences.commit();

        // The network is always reported as connected, with internet access and validated,
        // whatever the host machine's own connection, unlike a phone, where ConnectivityManager
        // reflects the real network.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        Activity activity = Robolectric.buildActivity(SolarStatsActivity.class).setup().get();

        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = 1;
        for (Class<? extends AppWidgetProvider> provider : WIDGETS) {
            ComponentName component = new ComponentName(app, provider);
            shadowOf(widgets).bindAppWidgetId(id, component);
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component));
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
            id++;
        }
        waitForWork(app);

        View screen = activity.getWindow().getDecorView();
        save(screen, screen.getWidth(), screen.getHeight(), new File(out, "main_screen.png"));
        // Widget sizes come from fixed dimensions here rather than from a home screen's grid as on
        // a phone: height is one and a half times sample_widget_height, the first widget is drawn
        // as wide as two thirds of that height (about sample_widget_height again, so roughly
        // square), and the three history widgets use sample_widget_width.
        int height = (int) app.getResources().getDimension(R.dimen.sample_widget_height) * 3 / 2;
        int historyWidth = (int) app.getResources().getDimension(R.dimen.sample_widget_width);
        for (int widget = 1; widget < id; widget++) {
            View view = shadowOf(widgets).getViewFor(widget);
            String name = WIDGETS.get(widget - 1).getSimpleName();
            if (view == null) {
                System.out.println(name + ": not drawn");
                continue;
            }
            save(view, widget == 1 ? height * 2 / 3 : historyWidth, height, new File(out, name + ".png"));
        }

        StringBuilder texts = new StringBuilder();
        for (int view : new int[] {R.id.level, R.id.power, R.id.powerusage, R.id.updatetime3, R.id.api_not_configured}) {
            TextView text = activity.findViewById(view);
            if (text.getVisibility() == View.VISIBLE) texts.append(text.getText()).append('\n');
        }
        texts.append("Images: ").append(out).append('\n');
        System.out.print(texts);
        try (FileOutputStream summary = new FileOutputStream(new File(out, "main_screen.txt"))) {
            summary.write(texts.toString().getBytes());
        }
    }

    private static void store(SharedPreferences.Editor preferences, String key, String value) {
        if (value.equals("true") || value.equals("false")) {
            preferences.putBoolean(key, Boolean.parseBoolean(value));
        } else if (key.endsWith("_colour")) {
            preferences.putInt(key, Color.parseColor(value));
        } else if (key.endsWith("_Xplots") || key.endsWith("_maxY") || key.equals("update_frequency") || key.equals("widget_alpha")) {
            preferences.putInt(key, Integer.parseInt(value));
        } else {
            preferences.putString(key, value);
        }
    }

    /** Runs the main looper until no one-off sync is waiting and nothing is running. */
    private static void waitForWork(Application app) throws Exception {
        // Unlike a phone, where queued work runs in its own time, the run waits here at most 60
        // seconds and then draws whatever data has arrived by then.
        long end = System.currentTimeMillis() + 60_000;
        boolean busy = true;
        while (busy && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
            busy = false;
            List<WorkInfo> periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork(SolarStatsActivity.TAG_SYNC_DATA).get();
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag(SolarStatsActivity.TAG_SYNC_DATA).get()) {
                boolean oneOff = periodic.stream().noneMatch(p -> p.getId().equals(info.getId()));
                busy |= info.getState() == WorkInfo.State.RUNNING || (oneOff && !info.getState().isFinished());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(View view, int width, int height, File file) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }
}
