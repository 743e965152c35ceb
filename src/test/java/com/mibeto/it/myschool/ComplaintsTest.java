/*
 * Checks the complaints and suggestions screens. It lists them, writes one and uploads it through
 * UpdateSuggest, reads a reply, updates and deletes one's own, validates the form, and handles
 * pushes 14, 15 and 16. Every test begins at the home screen of a guardian of students 5001 and
 * 6001, both fully downloaded. The helpers open the list from the home card and a row through
 * AppDriver.next. They find a stored suggestion by its exact text and read a student's suggestions
 * from the server's live data.
 */
package com.mibeto.it.myschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.mibeto.it.myschool.Services.UpdateSuggest;
import com.mibeto.it.myschool.ui.complaint_suggestions.ComplaintOperations;
import com.mibeto.it.myschool.ui.complaint_suggestions.ComplaintSuggestions;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class ComplaintsTest extends AppTestBase {
    /**
     * Kept so that list() can click the home card again and reopen a fresh list.
     */
    MainActivity home;

    @Before
    public void signIn() throws Exception {
        home = app.home(server, "5001", "6001");
        AppDriver.download(server, "5001", "6001");
    }

    /**
     * Adds 800 ms of looper time after the list opens, before its rows are read.
     */
    Activity list() {
        home.findViewById(R.id.SuggestionCard).performClick();
        Activity screen = app.next(5000);
        AppDriver.waitFor(() -> false, 800);
        return screen;
    }

    /**
     * getChildAt counts attached rows, so row 0 is the first visible item.
     */
    Activity openRow(Activity list, int row) {
        ((RecyclerView) list.findViewById(R.id.time_recycler_view)).getChildAt(row).findViewById(R.id.layout_root).performClick();
        return app.next(5000);
    }

    /**
     * Returns the cursor positioned on the first row whose text is exactly this text, or null if
     * no row matches.
     */
    Cursor suggest(String text) {
        Cursor c = DbManager.getInstance(ctx).getAllSuggests();
        while (c.moveToNext()) if (c.getString(c.getColumnIndex("Suggest_Text")).equals(text)) return c;
        return null;
    }

    /**
     * Returns the server's live array, so a later read sees the suggestions uploaded since.
     */
    JSONArray serverSuggests(String stdId) throws Exception {
        return SchoolServer.find(server.data.getJSONArray("students"), "StdID", stdId).getJSONArray("suggests");
    }

    /** Write a complaint for the chosen student; it is listed and uploaded, and gets the server's id. */
    @Test
    public void writeListAndUpload() throws Exception {
        Activity screen = list();
        // The suggestion already in the downloaded data must be listed before the form is used.
        assertTrue(app.screen(), AppDriver.waitFor(() -> app.screen().contains("نقترح زيادة حصص الرياضة"), 5000));
        ((Spinner) screen.findViewById(R.id.student_spinnser)).setSelection(1);
        AppDriver.idle();
        screen.findViewById(R.id.add_complaint_suggestions).performClick();
        Activity form = app.next(5000);
        assertEquals(ComplaintOperations.class, form.getClass());
        AppDriver.waitFor(() -> false, 500);
        ((Spinner) form.findViewById(R.id.suggestType)).setSelection(1);
        ((Spinner) form.findViewById(R.id.type)).setSelection(2);
        ((EditText) form.findViewById(R.id.details)).setText("الحافلة تتأخر كل صباح");
        AppDriver.idle();
        form.findViewById(R.id.saveSuggest).performClick();
        assertEquals(ComplaintSuggestions.class, app.next(5000).getClass());
        AppDriver.waitFor(() -> false, 500);
        assertTrue(app.screen(), AppDriver.waitFor(() -> app.screen().contains("الحافلة تتأخر كل صباح"), 5000));

        // Starts the upload service directly. uploaded is the live array, so the wait sees it
        // grow.
        Robolectric.buildService(UpdateSuggest.class).create().startCommand(0, 1);
        JSONArray uploaded = serverSuggests("6001");
        AppDriver.waitFor(() -> uploaded.length() > 0, 8000);
        assertEquals("الحافلة تتأخر كل صباح", serverSuggests("6001").getJSONObject(0).getString("SuggestText"));
        String serverId = serverSuggests("6001").getJSONObject(0).getString("SuggestID");
        // Once uploaded, the local row's Suggest_Id must take the id the server assigned.
        AppDriver.waitFor(() -> serverId.equals(suggest("الحافلة تتأخر كل صباح").getString(suggest("الحافلة تتأخر كل صباح").getColumnIndex("Suggest_Id"))), 5000);
        assertEquals(serverId, suggest("الحافلة تتأخر كل صباح").getString(suggest("الحافلة تتأخر كل صباح").getColumnIndex("Suggest_Id")));
    }

    /** Open a replied complaint to read the reply; update and delete one's own. */
    @Test
    public void openReadUpdateDelete() throws Exception {
        Activity screen = list();
        // Row 0 is the suggestion that has a reply. Opening it shows the reply and sets Reply_View
        // to 1.
        Activity replied = openRow(screen, 0);
        assertEquals(View.VISIBLE, replied.findViewById(R.id.reply).getVisibility());
        assertEquals("شكراً، سندرس المقترح", ((EditText) replied.findViewById(R.id.reply)).getText().toString());
        Cursor c = suggest("نقترح زيادة حصص الرياضة");
        assertEquals("1", c.getString(c.getColumnIndex("Reply_View")));

        // Deletes the stored suggestions for 7001, the RegID this class's downloads pass for 5001.
        // The inserted row is then the only one listed, at row 0.
        DbManager.getInstance(ctx).deleteStudentSuggest("7001");
        com.mibeto.it.myschool.ui.complaint_suggestions.ComplaintModel own = new com.mibeto.it.myschool.ui.complaint_suggestions.ComplaintModel(
                0, 2026, 1, 1, "09:00 AM 2026-12-17 ", "7001", 0, "الملعب يحتاج صيانة", 0, "", 0, 0, 1);
        DbManager.getInstance(ctx).insertSuggest(own);
        Activity mine = openRow(list(), 0);
        ((EditText) mine.findViewById(R.id.details)).setText("الملعب يحتاج صيانة عاجلة");
        mine.findViewById(R.id.saveSuggest).performClick();
        app.next(5000);
        assertTrue(suggest("الملعب يحتاج صيانة عاجلة") != null);

        // Reopens a fresh list so the updated row is read again before it is deleted.
        Activity again = openRow(list(), 0);
        again.findViewById(R.id.deleteSuggest).performClick();
        app.next(5000);
        assertEquals(null, suggest("الملعب يحتاج صيانة عاجلة"));
    }

    /** The form asks for a category, a type and the text; its lists fill in even when the database is busy as it opens. */
    @Test
    public void formChecks() {
        Activity screen = list();
        // Holds a transaction on the writable database while the form opens. Its lists must still
        // fill once the transaction ends.
        SQLiteDatabase busy = DbManager.getInstance(ctx).getWritableDatabase();
        busy.beginTransaction();
        screen.findViewById(R.id.add_complaint_suggestions).performClick();
        Activity form = app.next(5000);
        busy.endTransaction();
        AppDriver.waitFor(() -> false, 500);
        assertEquals(3, ((Spinner) form.findViewById(R.id.type)).getCount());
        assertEquals(4, ((Spinner) form.findViewById(R.id.subject)).getCount());
        // Saving with nothing chosen shows a toast. Once a category and type are chosen but the
        // text is empty, the error is set on the details field instead.
        form.findViewById(R.id.saveSuggest).performClick();
        assertEquals(ctx.getString(R.string.plz_select_filed), ShadowToast.getTextOfLatestToast());
        ((Spinner) form.findViewById(R.id.suggestType)).setSelection(2);
        ((Spinner) form.findViewById(R.id.type)).setSelection(2);
        AppDriver.idle();
        form.findViewById(R.id.saveSuggest).performClick();
        assertEquals(ctx.getString(R.string.suggest_details_error), ((EditText) form.findViewById(R.id.details)).getError().toString());
    }

    /** The school answers a complaint (14), adds a complaint type (15) and a complaint (16). */
    @Test
    public void schoolRepliesAndAdds() throws Exception {
        // Each push runs the jobs it schedules before the database is checked. After push 15 there
        // is a third type beyond the two stored at sign-in.
        AppDriver.push("14,1,31,5001,9014");
        Cursor c = suggest("نقترح زيادة حصص الرياضة");
        assertEquals("تمت زيادة حصة رياضة أسبوعياً", c.getString(c.getColumnIndex("Reply_Text")));
        AppDriver.push("15,1,31,5001,9015");
        Cursor types = DbManager.getInstance(ctx).getAllSuggestTypes();
        assertEquals(3, types.getCount());
        AppDriver.push("16,1,31,5001,9020");
        assertTrue(suggest("ملاحظة من المدرسة حول الزي المدرسي") != null);
        Activity screen = list();
        assertTrue(app.screen(), AppDriver.waitFor(() -> app.screen().contains("ملاحظة من المدرسة حول الزي المدرسي"), 5000));
    }
}
