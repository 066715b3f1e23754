package net.synoto.android.translation;

import static org.junit.Assert.assertEquals;

import net.synoto.android.locator.DataCacheHolder;
import net.synoto.lothianbuses.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Display texts are string resources named by their key; a key without one comes back as is. */
@RunWith(RobolectricTestRunner.class)
public class TranslatorTest {

    @Test
    public void looksUpStringResourceByKey() {
        // The key is the resource's name, so "app_name" gives the app's name string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name),
                DataCacheHolder.getInstance().getString("app_name"));
    }

    @Test
    public void unknownKeyComesBackUnchanged() {
        // With no matching resource, the key itself is returned.
        assertEquals("NoSuchTextKey", DataCacheHolder.getInstance().getString("NoSuchTextKey"));
    }
}
