/*
 * Shows an out-of-band challenge whose only action is to continue. The click listener calls submit
 * with null as the input, because the user answered elsewhere.
 */
package com.alrovan.ipworks3ds.sdk.core;

import android.os.Bundle;
import android.view.View;

import app.device.info.ChallengeActivity;
import app.format2.AddressUtils;

// Out-of-band challenge screen: continue tells the ACS the user has authenticated elsewhere.
public class ClientOutOfBandChallengeListener extends ChallengeActivity {
    // True when this screen follows an out-of-band continue (the extra submitChallenge adds).
    public boolean i0() {
        // False when the activity has no intent or the intent lacks the extra.
        return getIntent() != null && getIntent().getBooleanExtra(AddressUtils.decodeText(155, 21, 17), false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildChallengeView(this, this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(null, ClientOutOfBandChallengeListener.this);
            }
        });
    }
}
