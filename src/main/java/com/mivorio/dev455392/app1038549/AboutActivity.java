/*
 * Sets the About layout and title, then turns the action bar's home button into Up when there is
 * an action bar; tapping Up finishes this activity, so the screen beneath it shows again.
 */
package com.mivorio.dev455392.app1038549;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * The app's About screen, with Up back to the screen that opened it.
 */
public class AboutActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		setTitle(R.string.about);
		// Null when the theme supplies no action bar; the screen then has no Up button.
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
