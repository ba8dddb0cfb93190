/*
 * Checks two readers of a JSON config in CardBrandHelper, run under the Robolectric runner.
 */
package app.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.config.flow.MsdkFlow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardBrandHelperTest {

    @Test
    public void threeDs2BrandsExpandFamiliesOfEnabledFlagsOnly() throws Exception {
        JSONObject json = new JSONObject("{\"dinersThreeDV2\":true,\"masterThreeDV2\":false,\"amexThreeDV2\":true,\"other\":true}");
        // Only true flags count: master is false and other is no brand flag. diners yields both
        // DINERS and DISCOVER, and the expected array is in this exact order.
        assertArrayEquals(new String[]{"AMEX", "DINERS", "DISCOVER"}, CardBrandHelper.getThreeDs2Brands(json));
    }

    @Test
    public void msdkFlowReadsWebAndDisabledElseApp() throws Exception {
        assertEquals(MsdkFlow.WEB, CardBrandHelper.getMsdkFlow(new JSONObject("{\"msdkFlow\":\"web\"}")));
        assertEquals(MsdkFlow.DISABLED, CardBrandHelper.getMsdkFlow(new JSONObject("{\"msdkFlow\":\"disabled\"}")));
        // The match is case-sensitive: Web falls back to APP, and so does a missing key.
        assertEquals(MsdkFlow.APP, CardBrandHelper.getMsdkFlow(new JSONObject("{\"msdkFlow\":\"Web\"}")));
        assertEquals(MsdkFlow.APP, CardBrandHelper.getMsdkFlow(new JSONObject("{}")));
    }
}
