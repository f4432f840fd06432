/*
 * Checks whether an input field holds an e-mail address, using a pattern kept in the string
 * resources.
 */
package com.zalrerel.hcm.askadoctor.standard.util;

import android.widget.EditText;

import com.zalrerel.hcm.askadoctor.R;

/**	comment  : CMValidate class - checks the text of input fields
 *  CMValidate class 
 */
public class CMValidate {

	/**
	 * @param : field holding the e-mail address
	 * @param : whether an empty field is invalid
	 * @return: true when the text matches R.string.regex_email, or is empty and not required
	 */
	public static boolean isEmailAddress(EditText pEdit, boolean pRequired) {
		// A null text counts as empty.
		String text = pEdit.getText() == null ? "" : pEdit.getText().toString();
		if (text.length() == 0)
			return !pRequired;
		// String.matches needs the whole text to match the pattern, not just a part of it.
		return text.matches(pEdit.getContext().getString(R.string.regex_email));
	}
}
