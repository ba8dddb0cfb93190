package com.alrovan.ipworks3ds.sdk.core;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.alrovan.ipworks3ds.sdk.h_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.device.info.ChallengeActivity;

// Single-select challenge screen: the key of the checked option is submitted.
public class ClientSingleSelectorChallengeListener extends ChallengeActivity {
    public final List<String> keys = new ArrayList<>();
    public final List<String> labels = new ArrayList<>();

    // Takes the options (key to label, in order) of the current challenge.
    public void i0(Map<String, String> options) {
        keys.clear();
        labels.clear();
        if (options != null) {
            for (Map.Entry<String, String> option : options.entrySet()) {
                keys.add(option.getKey());
                labels.add(option.getValue());
            }
        }
    }

    // The option labels, or null when there are none.
    public String[] k0() {
        return labels.isEmpty() ? null : labels.toArray(new String[0]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildChallengeView(this, this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout entry = (LinearLayout) findViewById(h_2.c);
                RadioGroup group = (RadioGroup) entry.getChildAt(0);
                int index = group.getCheckedRadioButtonId() - baseId;
                if (index >= 0 && index < keys.size()) {
                    submit(keys.get(index), ClientSingleSelectorChallengeListener.this);
                }
            }
        });
    }
}
