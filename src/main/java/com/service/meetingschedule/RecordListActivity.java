package com.service.meetingschedule;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.service.common.security.SecureActivity;

import java.util.Arrays;

/**
 * A plain list of database rows: a ListView with a SimpleCursorAdapter over the cursor of query. A row tap opens the
 * row; an OK result from there reloads the list and is passed on to this screen's caller.
 */
public abstract class RecordListActivity extends SecureActivity implements AdapterView.OnItemClickListener {
    private SimpleCursorAdapter adapter;

    protected abstract Cursor query(DatabaseSession database);

    /**
     * The one or two columns each row shows.
     */
    protected abstract String[] getColumns();

    protected abstract void openRow(long id, Cursor row);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        setContentView(list);
        String[] columns = getColumns();
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, load(), columns,
                Arrays.copyOf(new int[] {android.R.id.text1, android.R.id.text2}, columns.length), 0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    /**
     * The rows are read before the session closes, as the list fragments of the program do.
     */
    private Cursor load() {
        DatabaseSession database = new DatabaseSession(this, true);
        try {
            database.open();
            Cursor cursor = query(database);
            cursor.getCount();
            return cursor;
        } finally {
            database.close();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openRow(id, (Cursor) adapter.getItem(position));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            reload();
        }
    }

    /**
     * Reads the rows again after a change, which is passed on to this screen's caller.
     */
    protected void reload() {
        adapter.changeCursor(load());
        setResult(RESULT_OK);
    }

    @Override
    protected void onDestroy() {
        adapter.changeCursor(null);
        super.onDestroy();
    }
}
