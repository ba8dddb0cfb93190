/*
 * Round-trips a TransactionResult through a Parcel and checks how several status enums map text
 * codes, including what they return for unknown input.
 */
package com.zentero.mobile.connect.provider.result.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.zentero.mobile.connect.threeds.model.AuthenticationStatus;
import com.zentero.mobile.connect.threeds.model.Environment2;
import com.zentero.mobile.connect.threeds.model.UiElementType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumSet;

@RunWith(RobolectricTestRunner.class)
public class TransactionResultTest {

    @Test
    public void resultSurvivesAParcel() {
        TransactionResult result = new TransactionResult("ref-7", "ok",
                TransactionStatus.fromString("waiting_for_capture"));
        Parcel parcel = Parcel.obtain();
        result.writeToParcel(parcel, 0);
        // Rewinding to 0 is required, because reading from the write position would find no data.
        parcel.setDataPosition(0);
        TransactionResult read = TransactionResult.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(result, read);
        // A null status compares equal to UNDEFINED.
        assertEquals(new TransactionResult("r", "m", TransactionStatus.UNDEFINED), new TransactionResult("r", "m", null));
    }

    @Test
    public void statusesAreMappedFromText() {
        // Unknown text maps to UNDEFINED here, whereas the lookups below return null for an
        // unknown code.
        assertEquals(TransactionStatus.UNDEFINED, TransactionStatus.fromString("unknown"));
        assertEquals(AuthenticationStatus.ATTEMPT_PROCESSING_PERFORMED, AuthenticationStatus.fromCode("A"));
        assertNull(AuthenticationStatus.fromCode("X"));
        assertEquals(Environment2.LIVE, Environment2.fromString("live"));
        assertNull(Environment2.fromString("staging"));
        // TEXT and OOB each contribute a separate bit, and together they give 0x09.
        assertEquals(0x09, UiElementType.toBitmask(EnumSet.of(UiElementType.TEXT, UiElementType.OOB)));
    }
}
