package com.dalrira.powermaster;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void appResourcesAndManifestLoad() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.dalrira.powermaster", context.getPackageName());
        assertEquals("Power Master", context.getString(R.string.app_name));
    }
}
