package com.service.meetingschedule;

import android.view.MenuItem;
import android.widget.EditText;

import com.service.common.AppUtils;

/**
 * Public talk form (ActivityHelper.openPublicTalkSave / openPublicTalkDetail): number and title, both required; the
 * subject group comes from the caller.
 */
public class PublicTalkDetailSave extends RecordFormActivity {

    @Override
    protected String getTable() {
        return "publictalks";
    }

    @Override
    protected int getLayout() {
        return R.layout.publictalk_form;
    }

    @Override
    protected int[] getViewIds() {
        return new int[] {R.id.form_number, R.id.form_title};
    }

    @Override
    protected String[] getColumns() {
        return new String[] {"Number", "Title"};
    }

    @Override
    protected String[] getKeptKeys() {
        return new String[] {"idGroup"};
    }

    /** Save checks the title too; the number, the first field, is checked by the base. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 2131296482
                && !AppUtils.validateRequired((EditText) findViewById(R.id.form_title), this, false)) {
            AppUtils.validateRequired((EditText) findViewById(R.id.form_number), this, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
