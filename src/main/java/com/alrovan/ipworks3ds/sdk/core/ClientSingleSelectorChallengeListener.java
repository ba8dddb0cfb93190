/*
 * Collects the answer of a single-select challenge from the RadioGroup that is the first child of
 * the challenge_entry container, and submits the key of the checked option.
 */
package com.alrovan.ipworks3ds.sdk.core;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.alrovan.ipworks3ds.sdk.h_2;

import app.device.info.ChallengeActivity;

// Single-select challenge screen: the key of the checked option is submitted.
public class ClientSingleSelectorChallengeListener extends ChallengeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildChallengeView(this, this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout entry = (LinearLayout) findViewById(h_2.c);
                RadioGroup group = (RadioGroup) entry.getChildAt(0);
                // Option ids are taken as baseId plus the option's index: with baseId 100 and
                // button 102 checked, index is 2 and the third key is sent.
                int index = group.getCheckedRadioButtonId() - baseId;
                // With nothing checked the group reports -1, so for a non-negative baseId the
                // index falls below zero and the click does nothing.
                if (index >= 0 && index < keys.size()) {
                    submit(keys.get(index), ClientSingleSelectorChallengeListener.this);
                }
            }
        });
    }
}
