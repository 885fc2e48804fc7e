/*
 * Activity that reads "baseuri" and "json" string extras from its launching intent and shows them
 * in a PapayaGameScrollView set as its content.
 */
package com.jalvedex.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.net.URI;
import java.net.URISyntaxException;

public class PapayaGameScrollActivity extends Activity {

	PapayaGameScrollView _view;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String base = null;
		URI uri = null;
		// If the base URI string cannot be parsed, the exception is printed and the view is built
		// with a null URI.
		try {
			base = intent.getStringExtra("baseuri");
			uri = new URI(base);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		String json = intent.getStringExtra("json");

		PapayaGameScrollView pgsv = new PapayaGameScrollView(this, json, uri);
		setContentView(pgsv);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		super.onPause();
		
	}

}
