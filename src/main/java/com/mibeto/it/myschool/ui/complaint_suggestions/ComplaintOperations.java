/*
 * Lets a user create a new complaint or suggestion, or view, edit and delete a stored one.
 * onCreate runs five steps in order: view lookup, mode setup, spinner filling, then validation and
 * a database write. View-or-update mode comes from the intent extra isViewOrUpdate, with the
 * stored record carried as the parcelable extra suggest. Two spinners are filled from DbManager
 * queries on worker threads, and their adapters are set through a Handler on the main thread. Each
 * method that catches an error logs it, records it through insertCatchLog under its own ErrorCode,
 * and shows a warning dialog with that code.
 */
package com.mibeto.it.myschool.ui.complaint_suggestions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.AppConst;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ComplaintOperations extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    static final String TAG = "ComplaintOperations";
    private static final String STUDENT_DATA = "StudentData";
    private static final String REPLY_DATA = "StudentData";
    /**
     * Static, so it is shared by every instance and is also written from the worker thread in
     * getSuggestTypes; it holds the code of the most recent caught error.
     */
    static String ErrorCode="CE00";
    Button saveSuggest, deleteSuggest;
    EditText details, suggestIdDate, reply;
    TextView comment;
    Spinner suggestType, subjectSpinner;
    Handler handler;
    Cursor cursor;
    /**
     * Zero is the value of Context.MODE_PRIVATE, so the preferences file is private to the app.
     */
    int PRIVATE_MODE = 0;
    /**
     * The record being viewed or edited, read from the intent extra suggest; it is re-read in
     * several methods and stays null when the screen opens for a new entry.
     */
    private ComplaintModel already_available;
    private String regId;
    TextView subjectHint, replyHint;
    /**
     * Public static, written by getSubClassId and read by the worker thread in initSubjects, so it
     * must be set before initSubjects runs.
     */
    public static int subClassId;
    /**
     * Appended to by initSpinners and never cleared; each entry's position matches its numeric id.
     */
    List<SuggestCat> suggestTypeList = new ArrayList<>();
    SharedPreferences student_App, reply_App;
    SharedPreferences.Editor student_Editor_App, reply_Editor_App;
    Spinner type;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.complaint_operations);

        // The order matters: views must exist before any other step touches them.
        // checkIsAvailbleOrNot must run after initUi so its save listener replaces the one set
        // there. subClassId must be read before initSubjects starts its query.
        try {
            initUi();
            // Wrapped separately so an error in view-mode setup does not stop the spinners from
            // being filled.
            try {
                checkIsAvailbleOrNot();
            } catch (Exception e) {
                e.printStackTrace();
            }
            getSubClassId();
            initSpinners();

            initSubjects();

            getSuggestTypes();
        } catch (Exception e) {
            Log.i(TAG, "onCreate: " + e.getMessage());
            ErrorCode = "CE01";
            DbManager.getInstance(getBaseContext());
            // Records the message with the line of the first stack frame, then shows a dialog
            // carrying the code CE01.
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,
                    e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);

        }
    }

    /**
     * Reads the sub-class id from the StudentData preferences; it falls back to 0 when the key is
     * absent, and initSubjects then queries subjects for sub-class 0.
     */
    public void getSubClassId() {
        try {
            student_App = getApplication().getSharedPreferences(STUDENT_DATA, PRIVATE_MODE);

            subClassId = student_App.getInt("SubClassID", 0);
        } catch (Exception e) {
            Log.i(TAG, "getSubClassId: " + e.getMessage());
            ErrorCode = "CE02";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,
                    e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);


        }

    }

    /**
     * Only acts when isViewOrUpdate is true; in that case the screen switches to showing the
     * stored record and re-points the save button to updateSuggest.
     */
    private void checkIsAvailbleOrNot() throws Exception {
        try {
            if ((boolean) getIntent().getBooleanExtra("isViewOrUpdate", false)) {

                already_available = getIntent().getParcelableExtra("suggest");

                // The header keeps the "timestamp new" text from initUi unless the record has a
                // nonzero server id; otherwise it shows the stored date followed by the id in
                // parentheses.
                if (already_available.getSuggestId() != 0) {
                    suggestIdDate.setText(already_available.getSuggestDate() + " (" + already_available.getSuggestId() + ")");
                }

                details.setText(already_available.getSuggestText());
                deleteSuggest.setVisibility(View.VISIBLE);

                // A replied record becomes read-only: the reply and comment are shown, and both
                // the save and delete buttons are hidden.
                if (already_available.getReplyed() == 1) {
                    reply.setVisibility(View.VISIBLE);
                    replyHint.setVisibility(View.VISIBLE);
                    reply.setText(already_available.getReplyText());
                    Log.i("replyData", "checkIsAvailbleOrNot: "+already_available.getReplyText() );
                    comment.setVisibility(View.VISIBLE);
                    deleteSuggest.setVisibility(View.GONE);
                    saveSuggest.setVisibility(View.GONE);
                    // Marks the reply as viewed, passing the flag and the suggestion id as
                    // strings.
                    DbManager.getInstance(getBaseContext()).updateReplyView(String.valueOf(1), String.valueOf(already_available.getSuggestId()));

                }
                // A view holds a single click listener, so this replaces the saveSuggest listener
                // set in initUi; in view mode, save updates the record instead of inserting.
                saveSuggest.setOnClickListener(view -> {
                    updateSuggest();
                });

            }
        } catch (Exception e) {
            Log.i(TAG, "checkIsAvailbleOrNot: " + e.getMessage());
            ErrorCode = "CE03";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,
                    e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Treats the toolbar's up arrow the same as the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Looks up every view, installs the toolbar with an empty title and an up arrow, and wires the
     * default save and delete actions.
     */
    private void initUi() {

        try {
            toolbar = findViewById(R.id.anim_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            suggestIdDate = findViewById(R.id.suggestIdDate);
            details = findViewById(R.id.details);
            reply = findViewById(R.id.reply);
            saveSuggest = findViewById(R.id.saveSuggest);
            deleteSuggest = findViewById(R.id.deleteSuggest);
            saveSuggest.setOnClickListener(view -> {
                try {
                    saveSuggest();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            deleteSuggest.setOnClickListener(view -> {
                deleteSuggest();
            });
            suggestType = findViewById(R.id.suggestType);
            type = findViewById(R.id.type);
            subjectSpinner = findViewById(R.id.subject);

            // Default header for a new entry: the current timestamp, then the new_suggest text;
            // checkIsAvailbleOrNot may overwrite it.
            suggestIdDate.setText(getCurrentTimeStamp() + " " +
                    getBaseContext().getResources().getString(R.string.new_suggest).toString());

            comment = findViewById(R.id.comment);
            subjectHint = findViewById(R.id.subject_hint);
            replyHint = findViewById(R.id.replyHint);


        } catch (Exception e) {
            Log.i(TAG, "initUi:  " + e.getMessage());
            ErrorCode = "CE04";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,
                    e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }

    }

    /**
     * Reads the subjects of subClassId on a worker thread and fills the subject spinner on the main
     * thread. Entries read "subject / staff", after the placeholder at position 0.
     */
    private void initSubjects() {

        try {

            // Selecting a subject has no effect here; the selection is read only when saving.
            subjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Toast.makeText(ComplaintOperations.this, getResources().getText(R.string.plz_select_filed), Toast.LENGTH_SHORT).show();
                }
            });

            final List<String> subjects = new ArrayList<String>();
            // The placeholder sits at position 0, and saveSuggest rejects a save while the
            // selected text still equals it.
            subjects.add(0, getResources().getString(R.string.select_suggest_subject_optaions));

            // Created on the main thread during onCreate, so posted runnables run there;
            // getSuggestTypes later replaces this field, but both handlers post to the main
            // thread.
            handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Stored in the shared cursor field, which getRegId also writes; it is closed
                    // in the finally block below.
                    cursor = DbManager.getInstance(getBaseContext()).getSubjectDate(String.valueOf(subClassId));
                    try {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            do {
                                // Each entry reads "subject / staff"; when a table has no rows, no
                                // adapter is set at all.
                                String subName = cursor.getString(cursor.getColumnIndex("subject_name"));
                                String staffName = cursor.getString(cursor.getColumnIndex("staff_name"));
                                subjects.add(subName + " / " + staffName);
                                // The adapter is rebuilt for each row, so after the loop it holds
                                // the placeholder plus every subject row. It is set on the main
                                // thread, over a copy of the rows read so far.
                                final ArrayAdapter catAdapter = new ArrayAdapter<String>(ComplaintOperations.this, android.R.layout.simple_spinner_item, new ArrayList<String>(subjects));
                                already_available = getIntent().getParcelableExtra("suggest");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // In view mode the adapter is set only when the intent's
                                        // subjectId extra is nonzero. The selection then uses the
                                        // record's subject id as a position, which matches because
                                        // saveSuggest stores the spinner position: a subject saved
                                        // at position 2 is reselected at position 2.
                                        if ((boolean) getIntent().getBooleanExtra("isViewOrUpdate", false)) {

                                            if (getIntent().getLongExtra("subjectId", 0) != 0) {
                                                subjectSpinner.setAdapter(catAdapter);
                                                subjectSpinner.setSelection((int) already_available.getSubjectId());

                                            }
                                        } else {
                                            // In new-entry mode the adapter is always set, so the
                                            // spinner starts on the placeholder.
                                            subjectSpinner.setAdapter(catAdapter);
                                        }
                                    }
                                });


                            } while (cursor.moveToNext());
                        }
                    } finally {
                        cursor.close();
                    }


                }
            }).start();
        } catch (Exception e) {
            Log.i(TAG, "initSubjects: " + e.getMessage());
            ErrorCode = "CE05";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,
                    e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }

    }

    /**
     * Builds the suggestion-category spinner from three fixed entries, whose ids 0, 1 and 2 equal
     * their adapter positions.
     */
    private void initSpinners() {


        try {

            SuggestCat c1 = new SuggestCat(0, getBaseContext().getResources().getString(R.string.select_suggest_type_optaions).toString());
            SuggestCat c2 = new SuggestCat(1, getBaseContext().getResources().getString(R.string.suggest_type1).toString());
            SuggestCat c3 = new SuggestCat(2, getBaseContext().getResources().getString(R.string.suggest_type2).toString());

            suggestTypeList.add(c1);
            suggestTypeList.add(c2);
            suggestTypeList.add(c3);

            // The adapter shows only the names; the ids are kept implicitly as positions.
            String[] spinner_items = new String[suggestTypeList.size()];
            for (int i = 0; i < suggestTypeList.size(); i++) {
                spinner_items[i] = suggestTypeList.get(i).suggestTypeName;
            }

            ArrayAdapter<String> sAdapter =
                    new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinner_items);

            // In view mode a category of 0 leaves the spinner without an adapter. Any other value
            // selects the same position, e.g. category 2 selects the suggest_type2 entry.
            already_available = getIntent().getParcelableExtra("suggest");
            if ((boolean) getIntent().getBooleanExtra("isViewOrUpdate", false)) {

                if (already_available.getSuggestCat() != 0) {
                    suggestType.setAdapter(sAdapter);
                    suggestType.setSelection((int) already_available.getSuggestCat());
                }

            } else {
                suggestType.setAdapter(sAdapter);
            }
        } catch (Exception e) {
            Log.i(TAG, "initSpinners: " + e.getMessage());
            ErrorCode = "CE06";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,
                    e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * Validates the form, builds a new record with local id 0, inserts it, and returns to the list
     * screen.
     */
    private void saveSuggest() throws Exception {

        try {
            // Checks run in order, and the first failure wins: category, type, subject, then
            // details. Each selection check compares the shown text with its placeholder, so a
            // spinner left at position 0 is rejected. The subject is checked only while visible,
            // that is, when the type at position 1 is chosen.
            if (suggestType.getSelectedItem().toString().trim().equals(getBaseContext().getResources().getString(R.string.select_suggest_type_optaions))) {
                suggestType.requestFocus();
                Toast.makeText(this, getResources().getText(R.string.plz_select_filed), Toast.LENGTH_SHORT).show();
            } else if (type.getSelectedItem().toString().trim().equals(getResources().getString(R.string.select_suggest_cat_optaions))) {
                type.requestFocus();
                Toast.makeText(this, getResources().getText(R.string.plz_select_filed), Toast.LENGTH_SHORT).show();
            } else if (subjectSpinner.getVisibility() == View.VISIBLE && subjectSpinner.getSelectedItem().toString()
                    .trim().equals(getResources().getString(R.string.select_suggest_subject_optaions))) {
                subjectSpinner.requestFocus();
                Toast.makeText(this, getResources().getText(R.string.plz_select_filed), Toast.LENGTH_SHORT).show();
            } else if (details.getText().toString().isEmpty()) {
                details.setError(getResources().getText(R.string.suggest_details_error));
                details.requestFocus();

            } else {
                // This local variable hides the regId field; the value comes from the MyRegID
                // intent extra.
                String regId = getIntent().getStringExtra("MyRegID");

                Cursor cursor = DbManager.getInstance(getApplication()).getAccount();
                int active_year = 0;
                // Each row overwrites active_year, so the last row's ActiveYear is used, and 0 is
                // kept when the cursor is null or empty.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        active_year = cursor.getInt(cursor.getColumnIndex("ActiveYear"));

                    } while (cursor.moveToNext());
                }

                // For ArrayAdapter, the item id of an entry equals its position, so the category,
                // type and subject are stored as positions. For example, choosing the first real
                // type stores 1. The subject position is stored even when that spinner is hidden.
                ComplaintModel model = new ComplaintModel(0, active_year, suggestType.getSelectedItemId(),
                        type.getSelectedItemId(), getCurrentTimeStamp(), regId, subjectSpinner.getSelectedItemId(),
                        details.getText().toString(), 0, reply.getText().toString(), 0, 0, 0);

                Log.i(TAG, "saveSuggest: subjectSpinner -> " + subjectSpinner.getSelectedItemId());

                DbManager.getInstance(getBaseContext()).insertSuggest(model);
                // A fresh list screen is started and this one is finished, so back navigation does
                // not return to the form.
                startActivity(new Intent(this, ComplaintSuggestions.class));
                finish();
            }
        } catch (Exception e) {
            Log.i(TAG, "saveSuggest: " + e.getMessage());
            ErrorCode = "CE07";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,
                    e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }

    }

    /**
     * Writes the loaded record back with only the details text taken from the screen. Every other
     * value, including the category, type and subject, is passed through from already_available as
     * a string, keyed by the local id.
     */
    private void updateSuggest() {
        try {
            Log.i(TAG, "Local Suggest Id: " + already_available.getLocalSuggestId());

            DbManager.getInstance(getBaseContext())
                    .updateSuggest(String.valueOf(already_available.getSuggestId()),
                            String.valueOf(already_available.getYearId()),
                            String.valueOf(already_available.getSuggestCat()),
                            String.valueOf(already_available.getSuggestTypeId()),
                            already_available.getSuggestDate(), already_available.getRegId(),
                            String.valueOf(already_available.getSubjectId()),
                            String.valueOf(already_available.getReplyed()),
                            details.getText().toString(),
                            already_available.getReplyText(),
                            String.valueOf(already_available.getReplyView()),
                            String.valueOf(already_available.isDeleted()),
                            String.valueOf(already_available.getLocalSuggestId()));
            // Returns to the list screen in the same way as after an insert.
            startActivity(new Intent(this, ComplaintSuggestions.class));
            finish();
        } catch (Exception e) {
            Log.i(TAG, "updateSuggest: " + e.getMessage());
            ErrorCode = "CE08";

            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,
                    e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }

    }

    // Marks the suggestion as deleted instead of removing the row
    private void deleteSuggest() {
        try {
            // Requires a nonzero local id; otherwise nothing happens and the screen stays open.
            if (already_available.getLocalSuggestId() != 0) {
                Log.i(TAG, "deleteSuggest: " + already_available.getLocalSuggestId());
                long result = DbManager.getInstance(getBaseContext()).updateDeletedFiled(String.valueOf(already_available.getLocalSuggestId()));
                // Only a result of exactly 1 leaves the screen; any other value is logged and the
                // form stays open.
                if (result == 1) {
                    Log.i(TAG, "deleteSuggest:  update the deleted filed to 1 -> Deleted " + already_available.getLocalSuggestId());
                    startActivity(new Intent(this, ComplaintSuggestions.class));
                    finish();
                    Log.i(TAG, "deleteSuggest: update the deleted filed to 1 -> Deleted");
                } else {
                    Log.i(TAG, "deleteSuggest: update the deleted filed  : " + result);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "deleteSuggest: " + e.getMessage());
            ErrorCode = "CE09";
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,
                    e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }
    }

    /**
     * The formatter is English-locale and 12-hour, with the time before the date and a trailing
     * space, so a time of 15:05 prints as "03:05 PM " followed by the date and a space.
     */
    private String getCurrentTimeStamp() {
        try {
            Date todayDate;
            SimpleDateFormat formatter = new SimpleDateFormat("hh:mm aa yyyy-MM-dd "
                    , Locale.forLanguageTag("en"));
            todayDate = new Date();
            String currentDate = formatter.format(todayDate);
            return currentDate;
        } catch (Exception e) {
            Log.i(TAG, "getCurrentTimeStamp: " + e.getMessage());
            ErrorCode = "CE010";

            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,
                    e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }

        // Reached only after a caught error; callers then get an empty string.
        return "";
    }

    /**
     * Both activity-level spinner callbacks do nothing; the spinners use their own anonymous
     * listeners set in initSubjects and getSuggestTypes.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Queries registration data for ComplaintSuggestions.std_id and moves to the first row. The
     * result is also stored in the shared cursor field. It returns null after a caught error, and
     * closing the cursor is left to the caller.
     */
    private Cursor getRegId() {
        try {
            Cursor regIdCursor = DbManager.getInstance(getBaseContext()).getRegID(Long.toString(ComplaintSuggestions.std_id));
            cursor = regIdCursor;
            if (regIdCursor != null) {
                regIdCursor.moveToFirst();
            }
            return cursor;
        } catch (Exception e) {
            Log.i(TAG, "getRegId: " + e.getMessage());
            ErrorCode = "CE011";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,
                    e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
            return null;
        }
    }

    /**
     * Reads the suggestion types on a worker thread and fills their spinner on the main thread,
     * after a placeholder at position 0. Types keep the order in which the query returns them.
     */
    private void getSuggestTypes() {
        try {

            // Shows the subject spinner and its hint only when the type at position 1 is selected;
            // every other position, including the placeholder, hides both.
            type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    if (type.getSelectedItemId() == 1) {

                        subjectSpinner.setVisibility(View.VISIBLE);
                        subjectHint.setVisibility(View.VISIBLE);
                    } else {
                        subjectSpinner.setVisibility(View.GONE);
                        subjectHint.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Despite its name, this list holds suggestion types, with the type placeholder at
            // position 0.
            final List<String> subjects = new ArrayList<String>();
            subjects.add(0, getResources().getString(R.string.select_suggest_cat_optaions));

            handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // A local cursor, unlike initSubjects, so the shared field is not touched;
                        // a null or empty result only logs that no types were found.
                        Cursor cursor = DbManager.getInstance(getBaseContext()).getAllSuggestTypes();

                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            do {

                                String typeSuggestName = cursor.getString(cursor.getColumnIndex("SuggestTypeName"));
                                subjects.add(typeSuggestName);

                                // Rebuilt for each row, so the final adapter holds the placeholder
                                // plus all types. It is set on the main thread, over a copy of the
                                // types read so far.
                                final ArrayAdapter catAdapter = new ArrayAdapter<String>(ComplaintOperations.this, android.R.layout.simple_spinner_item, new ArrayList<String>(subjects));
                                already_available = getIntent().getParcelableExtra("suggest");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // In view mode the adapter is set only for a nonzero
                                        // stored type id, and that id is used as the position.
                                        // Saving with type position 1 stores 1, so reopening
                                        // selects position 1 again and reshows the subject spinner
                                        // through the listener above.
                                        if ((boolean) getIntent().getBooleanExtra("isViewOrUpdate", false)) {

                                            Log.i(TAG, "run: " + already_available.getSuggestTypeId());
                                            if (already_available.getSuggestTypeId() != 0) {
                                                type.setAdapter(catAdapter);
                                                type.setSelection((int) already_available.getSuggestTypeId());
                                            }
                                        } else {
                                            // In new-entry mode the adapter is always set, which
                                            // leaves the type on its placeholder and the subject
                                            // spinner hidden.
                                            type.setAdapter(catAdapter);
                                        }
                                    }
                                });

                            } while (cursor.moveToNext());
                        } else {
                            Log.i(TAG, "run: NO SUGGEST TYPES");
                        }
                    } catch (Exception e) {
                        ErrorCode = "CE012";
                        Log.i(TAG, "run: " + e.getMessage());
                        DbManager.getInstance(getBaseContext());
                        DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,
                                e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
                        // The dialog must be shown from the main thread, so it is posted through
                        // the handler rather than shown directly from this worker.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppConst.getInstance(ComplaintOperations.this).ShowWaringDailog(ErrorCode);
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.i(TAG, "getSuggestTypes: " + e.getMessage());
            ErrorCode = "CE013";
            DbManager.getInstance(getBaseContext());
            DbManager.getInstance(getBaseContext()).insertCatchLog(TAG, ErrorCode,
                    e.getMessage() + " Line : " + e.getStackTrace()[0].getLineNumber());
            AppConst.getInstance(this).ShowWaringDailog(ErrorCode);
        }

    }

}
