/*
 * An empty subclass, so every behavior comes from RNWidgetProvider.
 */
package cz.seldezo.app.widget;

import com.reactnativeandroidwidget.RNWidgetProvider;

public class KultSteps extends RNWidgetProvider {
}
