/*
 * Input filter that leaves every edit as typed, because returning null tells Android to keep the
 * source unchanged.
 */
package com.arellomobile.gameengine;

import android.text.InputFilter;
import android.text.Spanned;

class NullFilter implements InputFilter 
{
    NullFilter ()
    {
        super ();
    }

    @Override
    public CharSequence filter (CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        return null;
    }
}
