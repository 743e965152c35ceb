/*
 * Loads every stored student into a picker and shows the registration record of the one picked.
 * onCreate reads the students from DbManager into the students list, gives the list to the spinner
 * and restores the position saved under "StdPos" in the "myschool" preferences. Each selection
 * saves its position and calls ShowRegisteration, which queries the record by the student's id and
 * org ID and copies six columns into six views, or shows the no_tables view when no row comes
 * back. Failures go to logError with codes CE01 and CE02.
 */
package com.mibeto.it.myschool.ui.auth;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mibeto.it.myschool.Adapter.Student_SpinnerAdapter;
import com.mibeto.it.myschool.DbManager;
import com.mibeto.it.myschool.R;
import com.mibeto.it.myschool.Util.SessionActivity;
import com.mibeto.it.myschool.ui.behaviour.Student;

import java.util.ArrayList;

/**
 * The registration data of the student chosen in the picker (getStudentRegisteration).
 */
public class RegisterationActivity extends SessionActivity {
    final static String TAG = "RegisterationActivity";
    /**
     * Parallel to VIEWS: the column at index i is written into the view at index i, so both arrays
     * must keep the same length and order.
     */
    private static final String[] COLUMNS = {"Registration_StudentName", "Registration_SchoolName", "Registration_YearName",
            "Registration_SubClassName", "Registration_GenderName", "Registration_BirthDate"};
    private static final int[] VIEWS = {R.id.reg_student_name, R.id.reg_school, R.id.reg_year, R.id.reg_class, R.id.reg_gender, R.id.reg_birth_date};
    /**
     * Filled once in onCreate; spinner positions index straight into this list, so its order must
     * match what the adapter was given.
     */
    final ArrayList<Student> students = new ArrayList<>();

    @Override
    protected String tag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_registeration);
            setToolbar();
            // Each row becomes one Student; a null cursor leaves the list empty.
            Cursor cursor = DbManager.getInstance(this).getStudents();
            while (cursor != null && cursor.moveToNext()) {
                students.add(new Student(cursor.getInt(cursor.getColumnIndex("std_id")), cursor.getInt(cursor.getColumnIndex("org_ID")),
                        cursor.getString(cursor.getColumnIndex("std_name")), cursor.getString(cursor.getColumnIndex("std_no")),
                        cursor.getString(cursor.getColumnIndex("std_class")), cursor.getString(cursor.getColumnIndex("std_sub_class")),
                        cursor.getInt(cursor.getColumnIndex("Suspended")), cursor.getInt(cursor.getColumnIndex("TravelSuspended"))));
            }
            if (cursor != null) cursor.close();
            Spinner student_spinnser = findViewById(R.id.student_spinnser);
            student_spinnser.setAdapter(new Student_SpinnerAdapter(this, students));
            // The saved position may be out of range if students were removed since. For example,
            // a saved 3 with two students falls back to 0, and so does any saved value when the
            // list is empty.
            int pos = getSharedPreferences("myschool", MODE_PRIVATE).getInt("StdPos", 0);
            student_spinnser.setSelection(pos < students.size() ? pos : 0);
            // The listener is attached after setSelection, and onCreate never calls
            // ShowRegisteration itself. Showing a record therefore depends on the spinner
            // reporting its selection.
            student_spinnser.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Stored before the record is shown, so the next opening of this screen starts
                    // on the same student.
                    getSharedPreferences("myschool", MODE_PRIVATE).edit().putInt("StdPos", position).apply();
                    ShowRegisteration(students.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } catch (Exception e) {
            logError("CE01", e);
        }
    }

    private void ShowRegisteration(Student student) {
        try {
            Cursor cursor = DbManager.getInstance(this).getStudentRegisteration(student.getStudent_id(), student.getOrg_ID());
            // moveToFirst returns false on an empty result. A student without a registration row
            // therefore hides the container and shows no_tables.
            boolean found = cursor != null && cursor.moveToFirst();
            findViewById(R.id.container_layout).setVisibility(found ? View.VISIBLE : View.GONE);
            findViewById(R.id.no_tables).setVisibility(found ? View.GONE : View.VISIBLE);
            // Runs only when a row was found, and reads only that first row.
            for (int i = 0; found && i < COLUMNS.length; i++) {
                ((TextView) findViewById(VIEWS[i])).setText(cursor.getString(cursor.getColumnIndex(COLUMNS[i])));
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            logError("CE02", e);
        }
    }
}
