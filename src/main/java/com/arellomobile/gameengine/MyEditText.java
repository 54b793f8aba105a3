/*
 * EditText subclass built from its parent activity, adding nothing else.
 */
package com.arellomobile.gameengine;

import android.app.Activity;
import android.widget.EditText;

class MyEditText extends EditText
{
	MyEditText (Activity parent)
	{
		super (parent);
	}
}
