package com.cyrelor.base.core.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

import com.tsunamituna.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The build's pipeline: packaged assets, resources and the app's theme reach the app's code. */
@RunWith(RobolectricTestRunner.class)
public class AppPropertiesTest {

    @Test
    public void readsPackagedFlavorConfigAndResolvesResourcesUnderTheAppTheme() {
        Context context = RuntimeEnvironment.getApplication();
        AppProperties properties = new AppProperties(context);
        assertNotNull(properties.getAppName());
        assertEquals(properties.getAppName(), context.getString(R.string.app_name));

        TypedArray attributes = new ContextThemeWrapper(context, R.style.AppTheme)
                .obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        assertEquals(context.getColor(R.color.primary), attributes.getColor(0, 0));
        attributes.recycle();
    }
}
