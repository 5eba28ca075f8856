/*
 * Checks that the app's manifest registers KultSteps for widget update broadcasts, that its
 * provider XML names the expected preview image and description, and that placing a widget leaves
 * exactly one queued work item for KultSteps carrying the new widget id and a WIDGET_ADDED action.
 * Before each test, a WorkManagerImpl backed by same-thread executors replaces the shared
 * instance, so queued work is stored before the assertions read it from its database.
 */
package cz.seldezo.app.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import cz.seldezo.app.R;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class KultStepsTest {
    /**
     * Namespace for reading android: attributes from the provider XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final Context context = RuntimeEnvironment.getApplication();
    private WorkManagerImpl workManager;

    @Before
    public void setUpWorkManager() {
        // Runs each task on the calling thread, so enqueueing finishes before the test inspects
        // stored work.
        Executor now = Runnable::run;
        Configuration configuration = new Configuration.Builder().setExecutor(now).setTaskExecutor(now).build();
        workManager = new WorkManagerImpl(context, configuration, new WorkManagerTaskExecutor(now), true);
        // Makes the shared WorkManager lookup return this instance, so work queued by the widget
        // lands in the database read below.
        WorkManagerImpl.setDelegate(workManager);
    }

    @Test
    public void launcherFindsKultStepsAndPlacingItQueuesTheWidgetTask() throws Exception {
        PackageManager packageManager = context.getPackageManager();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
        // get(0) throws if no receiver in this package handles the update action.
        ActivityInfo receiver = packageManager.queryBroadcastReceivers(update, PackageManager.GET_META_DATA).get(0).activityInfo;
        assertEquals(KultSteps.class.getName(), receiver.name);
        assertEquals(R.xml.widgetprovider_kultsteps, receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));

        XmlResourceParser info = receiver.loadXmlMetaData(packageManager, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Skips the document start and other non-tag events up to the root element.
        while (info.next() != XmlPullParser.START_TAG) {
        }
        assertEquals("appwidget-provider", info.getName());
        // Default 0 makes a missing attribute fail the comparison.
        assertEquals(R.drawable.kultsteps_preview, info.getAttributeResourceValue(ANDROID, "previewImage", 0));
        assertEquals(R.string.widget_kultsteps_description, info.getAttributeResourceValue(ANDROID, "description", 0));

        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(KultSteps.class, android.R.layout.simple_list_item_1);

        List<Data> inputs = widgetTaskInputs();
        assertEquals(1, inputs.size());
        // Default -1 makes a missing widgetId fail.
        assertEquals(widgetId, inputs.get(0).getInt("widgetId", -1));
        assertEquals("WIDGET_ADDED", inputs.get(0).getString("widgetAction"));
    }

    /**
     * Scans every stored work spec and keeps only inputs whose widgetName is KultSteps, so
     * unrelated work doesn't change the count.
     */
    private List<Data> widgetTaskInputs() {
        WorkSpecDao workSpecs = workManager.getWorkDatabase().workSpecDao();
        return workSpecs.getAllWorkSpecIds().stream()
            .map(id -> workSpecs.getWorkSpec(id).input)
            .filter(input -> "KultSteps".equals(input.getString("widgetName")))
            .collect(Collectors.toList());
    }
}
