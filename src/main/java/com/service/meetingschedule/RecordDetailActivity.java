package com.service.meetingschedule;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.service.common.security.SecureActivity;

import java.util.TreeSet;

/**
 * Shows the fields of one record: the row that load reads for the extras' "_id", or else the extras themselves
 * (AssignmentDetailSave.openDetail passes the page row).
 */
public class RecordDetailActivity extends SecureActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show();
    }

    /** Shows the record as it is read now (again after a change). */
    protected void show() {
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        Bundle row = load(extras.getLong("_id"));
        if (row == null) {
            row = extras;
        }
        String title = row.getString("FullName", row.getString("Title", row.getString("Name")));
        if (title != null) {
            setTitle(title);
        }
        TextView text = new TextView(this);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(describe(row));
        setContentView(content(text));
    }

    /** The screen of the record's text: the text, scrolled. */
    protected View content(TextView text) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        return scroll;
    }

    /**
     * The record with this id, or null to show the extras.
     */
    protected Bundle load(long id) {
        return null;
    }

    /**
     * One "column: value" line per field that has a value, by column name; "_id" and the like are left out.
     */
    public static String describe(Bundle row) {
        StringBuilder builder = new StringBuilder();
        for (String key : new TreeSet<>(row.keySet())) {
            Object value = row.get(key);
            if (value != null && !key.startsWith("_")) {
                builder.append(key).append(": ").append(value).append('\n');
            }
        }
        return builder.toString();
    }
}
