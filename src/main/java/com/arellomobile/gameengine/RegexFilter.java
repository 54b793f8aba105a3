/*
 * Input filter that removes characters not matching a single-character regular expression from
 * inserted text, and notifies the edit line whenever it returns filtered text.
 */
package com.arellomobile.gameengine;

import android.text.InputFilter;
import android.text.Spanned;

class RegexFilter implements InputFilter 
{
    private String pattern;
    private EditLine editLine;

    RegexFilter (EditLine editLine, String pattern)
    {
        super ();
        this.pattern = pattern;
        this.editLine = editLine;
    }

    @Override
    public CharSequence filter (CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        String tmp = source.toString ();

        // The test uses the whole source, not only start..end, so any multi-character insertion
        // fails here. With pattern [0-9], typing 5 passes, while pasting 12 is scanned and
        // returned unchanged, and the edit line is still notified.
        if(end-start > 0 && !tmp.matches (pattern))
        {
            tmp = source.toString().substring(start, end);
            for (;;)                /* Repeat until done if necessary */
            {
                boolean didIt = false;
                for (int i=0; i<tmp.length(); ++i) 
                {
                    String sub = tmp.substring(i, i+1);
                    if (!sub.matches (pattern))
                    {
                        didIt = true;
                        // replace removes every copy of the character, so a1a2 with [0-9] becomes
                        // 12 in one pass.
                        tmp = tmp.replace (sub, "");
                        break;  // Rescan from the beginning
                    }
                }
                if (!didIt)
                {
                    // Nothing was removed during scanning
                    break;
                }
            }
            // Tell editLine that it should read characters from the line again
            editLine.nativeOnTextFiltered();
            return tmp;
        }

        // Nothing filtered
        return null;
    }
}
