/*
 * Form that adds a new location or edits an existing one: name, group choice, disabled flag,
 * place, notes and, for group 2 only, a list of publishers. Fields start from the intent extras,
 * where a missing "_id" (locationId -1) means a new location. The publisher selection comes from
 * the extras, the saved state, a background loader reading the database, or a StudentListActivity
 * pick (request 26). Saving validates, inserts or updates the row, then stores the publishers and
 * returns "_id" and "Name" with RESULT_OK. Leaving with unsaved changes asks for confirmation
 * first.
 */
package com.service.meetingschedule;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.service.common.AppUtils;
import com.service.placepicker.EditTextPlace;

import loader.AsyncLoader;
import loader.BaseLoader;
import util.ErrorHandler;
import util.StringUtils;

public class LocationDetailSave extends AppCompatActivity implements LoaderManager.LoaderCallbacks {
    private EditText nameInput;
    private RadioButton groupOneButton;
    private RadioButton groupTwoButton;
    private CheckBox disabledCheck;
    private EditTextPlace placeInput;
    private Button publisherButton;
    private EditText notesInput;
    private TextView publisherText;
    private Bundle extras;
    private boolean isNew = false;
    /**
     * -1 marks a new location; after a successful insert it holds the new row id that is returned
     * to the caller.
     */
    private long locationId = -1;
    /**
     * Null while the loader is still running; onSaveInstanceState checks for that.
     */
    private PublisherHolder publisherHolder;

    /**
     * Replaces names and ids together; a null selection leaves the previous choice as it was.
     */
    private void applyGroupIds(String listIds) {
        ActivityHelper.IdSelection selection = ActivityHelper.loadIdsAndNames(this, listIds);
        if (selection != null) {
            publisherHolder.publisher.names = selection.names;
            publisherHolder.publisher.ids = selection.ids;
        }
    }

    private void initPublisherHolder(Bundle source) {
        publisherHolder = new PublisherHolder(source);

        setupPublisherButton();
    }

    /**
     * A validation failure returns false without opening the database. Publishers are stored only
     * after the location row is inserted (id not -1) or updated. Any exception is shown and counts
     * as not saved. Every false result, failed validation included, also shows the not-saved
     * message.
     */
    private boolean saveLocation() {
        boolean result;
        DatabaseSession databaseSession = new DatabaseSession(this, false);
        try {
            if (validateInput()) {
                databaseSession.open();
                ContentValues value = databaseSession.getLocationValues(nameInput.getText().toString(),
                        getGroupId(),
                        placeInput,
                        AppUtils.getCheckedValue(disabledCheck),
                        notesInput.getText().toString());
                if (isNew) {
                    locationId = databaseSession.insertLocation(value);
                    if (locationId != -1) {
                        databaseSession.saveLocationPublishers(locationId, publisherHolder);
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    result = databaseSession.updateLocation(locationId, value);
                    if (result) {
                        databaseSession.saveLocationPublishers(locationId, publisherHolder);
                    }
                }
            } else {
                result = false;
            }
        } catch (Exception e) {
            ErrorHandler.showError(e, this);
            result = false;
        } finally {
            databaseSession.close();
        }
        if (!result) {
            ErrorHandler.showNotSaved(this);
        }
        return result;
    }

    private void restoreState(Bundle inState) {
    }

    /**
     * Current ids are sent as "ListIds" so the picker opens with them preselected; the picker's
     * answer arrives in onActivityResult under request 26.
     */
    private void setupPublisherButton() {
        updatePublisherText();
        publisherButton.setEnabled(true);
        publisherButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(LocationDetailSave.this, StudentListActivity.class);
                intent.putExtra("ForMultiSelection", true);
                intent.putExtra("ForSelection", true);
                intent.putExtra("SelectToExcluded", true);
                intent.putExtra("IdItem", -200);
                Bundle extras = new Bundle();
                extras.putString("Title", getString(2131755504));
                if (publisherHolder.publisher.hasSelection()) {
                    extras.putLongArray("ListIds", AppUtils.toLongArray(publisherHolder.publisher.ids));
                }
                intent.putExtra("Assistant", extras);
                startActivityForResult(intent, 26);
            }
        });
    }

    private void updatePublisherText() {
        // With no names the button shows placeholder text; otherwise the names are rendered as
        // HTML.
        if (StringUtils.isNullOrEmpty(publisherHolder.publisher.names)) {
            this.publisherButton.setText(2131755085);
        } else {
            this.publisherButton.setText(Html.fromHtml(publisherHolder.publisher.names));
        }
    }

    /**
     * Loader id 0 carries the location id; forceLoad starts the query, and its result reaches
     * onPublisherLoaded through onLoadFinished.
     */
    private void startLoader() {
        Bundle args = new Bundle();
        args.putLong("_id", this.locationId);
        getSupportLoaderManager().initLoader(0, args, this).forceLoad();
    }

    private boolean validateInput() {
        // Both checks always run, and the form is valid only if the name is present and the radio
        // check passes.
        boolean valid = AppUtils.validateRequired(nameInput, this, true);

        return AppUtils.validateRadioGroup(this, valid, groupOneButton, groupTwoButton) && valid;
    }

    /**
     * Any state other than group 2 checked, including neither checked, counts as group 1.
     */
    private long getGroupId() {
        return groupTwoButton.isChecked() ? 2 : 1;
    }

    private void restoreGroupSelection(Bundle extras) {
        // A missing "idGroup" reads as 0, which leaves both buttons unchecked.
        long groupId = extras.getLong("idGroup");
        groupOneButton.setChecked(groupId == 1);
        groupTwoButton.setChecked(groupId == 2);
    }

    private void finishCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void cancelAndFinish() {
        finishCancelled();
    }

    /**
     * Each field is compared with the launch extras; a missing "idGroup" is taken as 1, so an
     * untouched new form with no group counts as unchanged. Publisher changes count only while
     * group 2 is checked.
     */
    public boolean hasUnsavedChanges() {
        return AppUtils.textChanged(nameInput, "Name", extras)
                || AppUtils.checkChanged(disabledCheck, "Disabled", extras)
                || placeInput.isChanged(extras)
                || getGroupId() != extras.getLong("idGroup", 1)
                || (groupTwoButton.isChecked() && publisherHolder.publisher.hasChanged())
                || AppUtils.textChanged(notesInput, "Notes", extras);
    }

    /**
     * Returns false when the dialog is shown and true when the screen closes at once. The negative
     * button only dismisses the dialog.
     */
    private boolean confirmExit() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this).setTitle(getTitle()).setIcon(AppUtils.getDialogIcon(this)).setMessage(2131755171).setPositiveButton(2131755367, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    cancelAndFinish();
                }
            }).setNegativeButton(2131755286, null).show();
            return false;
        }
        cancelAndFinish();
        return true;
    }

    /**
     * Replaces the whole holder with the loaded one and redraws the button from it.
     */
    public void onPublisherLoaded(AsyncLoader asyncLoader, PublisherHolder holder) {
        publisherHolder = holder;
        setupPublisherButton();
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public AsyncLoader onCreateLoader(int id, Bundle args) {
        return new LocationDetailLoader(this, args);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 26:
                // A cancelled pick keeps the earlier selection.
                if (resultCode == RESULT_OK) {
                    applyGroupIds(data.getExtras().getString("ListIds"));
                    updatePublisherText();
                    return;
                }
                return;
            case EditTextPlace.REQUEST_PICK_PLACE:
                // Place picker results go to the place field whatever the result code.
                placeInput.onPlacePicked(resultCode, data);
                return;
            default:
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate, and an empty bundle is used when there are
        // none, so later lookups need no null checks.
        this.extras = getIntent().getExtras();
        if (this.extras == null) {
            this.extras = new Bundle();
        }
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(this, 2131755724);
        setContentView(2131492962);
        this.nameInput = (EditText) findViewById(R.id.input_name);
        this.groupOneButton = (RadioButton) findViewById(R.id.location_group_1);
        this.groupTwoButton = (RadioButton) findViewById(R.id.location_group_2);
        this.disabledCheck = (CheckBox) findViewById(R.id.location_disabled);
        this.placeInput = (EditTextPlace) findViewById(R.id.location_place);
        this.publisherButton = (Button) findViewById(R.id.location_publisher_button);
        this.publisherText = (TextView) findViewById(R.id.location_publisher_summary);
        this.notesInput = (EditText) findViewById(R.id.location_notes);
        this.groupTwoButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The publisher button and summary are shown only while group 2 is checked.
                publisherButton.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                publisherText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        if (this.extras.containsKey("_id")) {
            this.locationId = this.extras.getLong("_id");
        }
        this.isNew = this.locationId == -1;
        // A fresh start fills the fields from the extras; after recreation only the publisher list
        // is rebuilt here, from the saved bundle.
        if (savedInstanceState == null) {
            if (this.isNew) {
                this.nameInput.setText(this.extras.getString("Name"));
                restoreGroupSelection(this.extras);
            } else {
                restoreState(this.extras);
                this.nameInput.setText(this.extras.getString("Name"));
                this.disabledCheck.setChecked(AppUtils.toBoolean(this.extras.getInt("Disabled")));
                this.placeInput.setText(this.extras);
                this.notesInput.setText(this.extras.getString("Notes"));
                restoreGroupSelection(this.extras);
                AppUtils.prepareEdit(this);
            }
            if (this.extras.containsKey("PublisherListIds")) {
                initPublisherHolder(this.extras);
                // The starting ids are recorded as the previous selection so that later picks can
                // be compared with them.
                publisherHolder.publisher.previousIds = publisherHolder.publisher.ids;
            } else {
                // Without "PublisherListIds" the publishers are loaded from the database, and
                // publisherHolder stays unset until the load completes.
                startLoader();
            }
        } else {
            initPublisherHolder(savedInstanceState);
        }
        // A new location cannot be disabled yet, and an existing one cannot change group.
        if (this.isNew) {
            this.disabledCheck.setEnabled(false);
        } else {
            this.groupOneButton.setEnabled(false);
            this.groupTwoButton.setEnabled(false);
        }
        if (this.isNew) {
            getSupportActionBar().setSubtitle(2131755284);
        } else {
            getSupportActionBar().setSubtitle(getResources().getString(2131755258, new Object[]{""}));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131558405, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Only the back key is intercepted; other keys keep their default handling.
        return confirmExit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        boolean saveSuccessful;
        switch (item.getItemId()) {
            // The cancel item goes through the same confirmation as the back key.
            case 2131296476:
                confirmExit();
                saveSuccessful = true;
                break;
            case 2131296482:
                // On failure the screen stays open with the input kept. On success "_id" and
                // "Name" are returned; the detail screen reads these keys for request 1500.
                if (saveLocation()) {
                    Intent intent = new Intent();
                    intent.putExtra("_id", locationId);
                    intent.putExtra("Name", nameInput.getText().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                saveSuccessful = true;
                break;
            default:
                saveSuccessful = false;
                break;
        }
        return saveSuccessful;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
            placeInput.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        placeInput.saveState(outState);
        // Nothing is saved for the publishers while the loader has not yet delivered a holder.
        if (publisherHolder != null) {
            publisherHolder.saveTo(outState);
        }
    }

    /**
     * Wraps one id and name selection stored in bundles under the "PublisherList" key prefix; the
     * no-argument constructor leaves it unset for the loader to fill.
     */
    public static class PublisherHolder {
        protected ActivityHelper.IdSelection publisher;

        public PublisherHolder() {
        }

        public PublisherHolder(Bundle inState) {
            publisher = new ActivityHelper.IdSelection(inState, "PublisherList");
        }

        protected void saveTo(Bundle outState) {
            publisher.saveTo(outState, "PublisherList");
        }
    }

    private static final class LocationDetailLoader extends BaseLoader {
        private final Context context;
        private final long id;

        public LocationDetailLoader(Context context, Bundle args) {
            super(context);
            this.context = context;
            this.id = args.getLong("_id");
        }

        /**
         * Runs off the main thread; on an exception the error is logged and the holder is returned
         * with its selection unset.
         */
        @Override
        public PublisherHolder loadData() {
            PublisherHolder holder = new PublisherHolder();

            DatabaseSession database = new DatabaseSession(context, true);
            try {
                database.open();

                holder.publisher = ActivityHelper.readIdsAndNames(database.getLocationPublishers(id));

            } catch (Exception e) {
                ErrorHandler.logError(e, context);
            } finally {
                database.close();
            }
            return holder;
        }
    }

    @Override
    public void onLoadFinished(Loader asyncLoader, Object result) {
        onPublisherLoaded((AsyncLoader) asyncLoader, (PublisherHolder) result);
    }
}
