/*
 * Checks that getCollecter throws before the first init of the PerfSDK singleton, and that after
 * init it keeps returning one shared object.
 */
package com.yy.mobile.perf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.yy.mobile.perf.collect.Collecter;
import com.yy.mobile.perf.log.ILog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CollecterTest {

    @Test
    public void collecterNeedsInitThenStaysTheSame() {
        PerfSDK sdk = PerfSDK.instance();
        // This check holds only if no earlier init of the singleton is visible to this test.
        try {
            sdk.getCollecter();
            fail("getCollecter before init");
        } catch (RuntimeException expected) {
        }
        // The cast fixes the null to the ILog parameter type of this init.
        sdk.init(RuntimeEnvironment.getApplication(), "app-key", "1.0", (ILog) null);
        Collecter collecter = sdk.getCollecter();
        assertNotNull(collecter);
        assertSame(collecter, sdk.getCollecter());
    }
}
