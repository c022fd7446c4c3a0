package com.service.meetingschedule;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.service.common.AppUtils;

import base.BaseListActivity;
import util.ErrorHandler;

/**
 * The fields of a public talk: the one whose "_id" the caller passes (ActivityHelper.openPublicTalkActivity), or
 * the one with the passed "Number" (PublicTalkDetailController.openFromNumber).
 */
public class PublicTalkDetailActivity extends RecordDetailActivity {

    @Override
    protected Bundle load(long id) {
        if (id > 0) {
            return ActivityHelper.loadPublicTalkBundle(id, this);
        }
        DatabaseSession database = new DatabaseSession(this, true);
        Cursor cursor = null;
        try {
            database.open();
            cursor = database.loadPublicTalkByNumber(getIntent().getIntExtra("Number", 0));
            return AppUtils.cursorToBundle(cursor);
        } catch (Exception e) {
            ErrorHandler.logException(e, this);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }

    /**
     * The talk shown in the detail pane of PublicTalkListActivity. Its context menu (the menu resource given to
     * setMenuRes) edits the talk; after a save the talk is read again and its id goes to the activation listener.
     */
    public static class PublicTalkDetailController {
        private static final int EDIT_REQUEST = 1501;
        public boolean pendingAction;
        private final Activity activity;
        private final ViewGroup container;
        private final TextView text;
        private Bundle item;
        private int menuRes;
        private BaseListActivity.ActivationListener listener;

        public PublicTalkDetailController(Activity activity, ViewGroup container, Bundle item) {
            this.activity = activity;
            this.container = container;
            this.item = item;
            this.text = new TextView(activity);
        }

        public static void openFromNumber(Activity activity, int number) {
            activity.startActivity(new Intent(activity, PublicTalkDetailActivity.class).putExtra("Number", number));
        }

        public void setup() {
            container.addView(text);
        }

        public void setActivationListener(int containerId, BaseListActivity.ActivationListener listener) {
            this.listener = listener;
        }

        /**
         * Mode 0 shows the talk; any other mode hides it.
         */
        public void setMode(int mode) {
            text.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
        }

        public void setMenuRes(int menuRes) {
            this.menuRes = menuRes;
        }

        public void bindItem(Bundle item) {
            this.item = item;
        }

        /**
         * Reads the talk again from the database; the given row stays if that fails.
         */
        public void updateItem(Bundle item) {
            Bundle loaded = ActivityHelper.loadPublicTalkBundle(item.getLong("_id"), activity);
            this.item = loaded != null ? loaded : item;
        }

        public void refresh() {
            text.setText(RecordDetailActivity.describe(item));
        }

        public void close() {
            container.removeView(text);
        }

        public void populateMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            activity.getMenuInflater().inflate(menuRes, menu);
        }

        public boolean handleMenuItem(MenuItem menuItem) {
            if (menuItem.getItemId() != R.id.detail_edit) {
                return false;
            }
            pendingAction = true;
            openPendingAction();
            return true;
        }

        public void openPendingAction() {
            pendingAction = false;
            ActivityHelper.openPublicTalkSave(activity, item, EDIT_REQUEST);
        }

        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != EDIT_REQUEST) {
                return false;
            }
            if (resultCode == Activity.RESULT_OK) {
                updateItem(item);
                refresh();
                if (listener != null) {
                    listener.onIdActivated(item.getLong("_id"));
                }
            }
            return true;
        }

        /**
         * The list's current row changed: when it is the shown talk, the talk is read and shown again.
         */
        public void onCursorChanged(Cursor cursor, boolean isLongClick) {
            if (cursor.getLong(cursor.getColumnIndex("_id")) == item.getLong("_id")) {
                updateItem(item);
                refresh();
            }
        }
    }
}
