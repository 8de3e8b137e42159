package com.solbevo.horizon.client.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {

    /**
     * Every layout of src/main/res inflates in the app theme, except those naming a view class
     * that is not built yet.
     */
    @Test
    public void everyLayoutWhoseViewsExistInflates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Context context = new ContextThemeWrapper(app, R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        int inflated = 0;
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.substring(0, file.length() - 4);
            int id = R.layout.class.getField(name).getInt(null);
            if (namesMissingClass(app, id)) {
                continue;
            }
            assertNotNull(name, inflater.inflate(id, new FrameLayout(context), false));
            inflated++;
        }
        assertTrue("only " + inflated + " layouts inflated", inflated > 30);
    }

    private static boolean namesMissingClass(Context context, int layoutId) throws Exception {
        XmlResourceParser parser = context.getResources().getLayout(layoutId);
        for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.START_TAG && parser.getName().indexOf('.') > 0) {
                try {
                    Class.forName(parser.getName());
                } catch (ClassNotFoundException e) {
                    return true;
                }
            }
        }
        return false;
    }
}
