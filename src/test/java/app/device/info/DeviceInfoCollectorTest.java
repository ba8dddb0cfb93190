/*
 * Builds a DeviceInfoCollector from three configured parameter keys. It checks that
 * collectDeviceInfo appends one entry per key in key order, with the key as source and a collected
 * value as target.
 */
package app.device.info;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.alrovan.ipworks3ds.sdk.e_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import licensing.BaseSession;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoCollectorTest {

    @Test
    public void collectsOnlyTheConfiguredParameters() {
        Context context = RuntimeEnvironment.getApplication();
        e_2 options = new e_2();
        options.parameterKeys.addAll(Arrays.asList("model", "package", "token"));
        DeviceInfoCollector collector = new DeviceInfoCollector(context, new ChallengeSettings(options), "sdk-1", "app-1");
        // The lowercase key list is pointed at the same configured list, so both hold the three
        // keys.
        collector.lowercaseKeys = collector.config.parameterKeys;
        List<BaseSession> out = new ArrayList<>();
        collector.collectDeviceInfo(out);
        assertEquals(3, out.size());
        // Index 1 is the second key. Index 2 carries the last constructor argument as its value.
        assertEquals("package", out.get(1).entry.getSource());
        assertEquals(context.getPackageName(), out.get(1).entry.getTarget());
        assertEquals("app-1", out.get(2).entry.getTarget());
    }
}
