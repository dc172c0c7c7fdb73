package com.zalrelin.masterlibrary;

import android.os.Bundle;

// Shown by ExceptionHandler after a crash: shows MESSAGE and closes when the user dismisses it.
public class SnapDumpActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.activity_title);
		String message = getIntent().getStringExtra("MESSAGE");

		// The dialog is the activity's only content, and its button finishes the activity. A
		// missing MESSAGE shows an empty text.
		new MsgBox()
		{
			@Override
			public void onBtnClick(int which)
			{
				SnapDumpActivity.this.finish();
			}
		}.ShowAsync(this, "", message == null ? "" : message, MsgBox.PositiveButton.OK);
	}
}
