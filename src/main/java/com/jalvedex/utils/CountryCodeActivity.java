/*
 * Shows a list of countries with their dialling codes and returns the tapped row to the caller.
 * The layout and the list view are looked up by name through RR, so RR.setup must have run first.
 * The result holds the row position, which indexes both mCountries and mCodes, and the starting
 * intent's "action" extra is passed back unchanged.
 */
package com.jalvedex.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvedex.base.RR;

/**
 * Lists the countries; a tap returns its index in "CountryIndex", with the "action" it was started with.
 */
public class CountryCodeActivity extends Activity {
    public static final String[] mCountries = { "United States of America", "Australia", "Brazil", "Canada",
            "China", "France", "Germany", "India", "Italy", "Japan", "Mexico", "Russia", "South Korea", "Spain",
            "United Kingdom" };
    /**
     * Parallel to mCountries: entry i is the code of country i, so both arrays must keep the same
     * length and order. The United States and Canada share code 1.
     */
    public static final String[] mCodes = { "1", "61", "55", "1", "86", "33", "49", "91", "39", "81", "52", "7",
            "82", "34", "44" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(RR.layout("countrycode"));
        ListView list = (ListView) findViewById(RR.id("countries"));
        String[] rows = new String[mCountries.length];
        for (int i = 0; i < rows.length; i++)
            rows[i] = mCountries[i] + " (+" + mCodes[i] + ")";
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are built in array order, so position is also the index into mCodes. If the
                // starting intent had no action, null is passed back.
                setResult(RESULT_OK, new Intent().putExtra("CountryIndex", position)
                        .putExtra("action", getIntent().getStringExtra("action")));
                finish();
            }
        });
    }
}
