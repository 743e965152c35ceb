/*
 * Fills the guardian screen from the first account row in the local database, after setting the
 * layout and the toolbar. Any failure while building the screen goes to the inherited logError
 * with code CE01, and the screen stays as far as it got.
 */
package com.mibeto.it.myschool;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.mibeto.it.myschool.Util.SessionActivity;

/**
 * The guardian's data from the account row: name, phone, job and address.
 */
public class Customer_Data extends SessionActivity {
    final static String TAG = "Customer_Data";

    @Override
    protected String tag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_customer_data);
            setToolbar();
            Cursor cursor = DbManager.getInstance(this).getAccount();
            try {
                // moveToFirst returns false on an empty cursor, so the fields keep their layout
                // defaults; only the first row is shown. The phone gets a leading "0", so a stored
                // "912345678" shows as "0912345678".
                if (cursor != null && cursor.moveToFirst()) {
                    ((TextView) findViewById(R.id.customer_name)).setText(cursor.getString(cursor.getColumnIndex("acount_name")));
                    ((TextView) findViewById(R.id.customer_phone)).setText("0" + cursor.getString(cursor.getColumnIndex("phone")));
                    ((TextView) findViewById(R.id.customer_job)).setText(cursor.getString(cursor.getColumnIndex("job")));
                    ((TextView) findViewById(R.id.customer_address)).setText(cursor.getString(cursor.getColumnIndex("address")));
                }
            } finally {
                // Closed in the finally block, so a missing column name cannot leave the cursor
                // open.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            logError("CE01", e);
        }
    }
}
