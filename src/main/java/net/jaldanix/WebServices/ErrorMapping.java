package net.jaldanix.WebServices;

import android.content.Context;

import net.jaldanix.IOTcontrol.R;

/** The text of a HermesDDS web service code, from the "CODE|text" entries of the three code arrays. */
public class ErrorMapping {
	private static final int[] ARRAYS = { R.array.WebServicesError, R.array.WebServicesWarning,
			R.array.WebServicesInfo };

	/** The text of the code; an unknown code gives the code itself. */
	public static String getErrorCodeString(Context context, String code) {
		for (int array : ARRAYS)
			for (String entry : context.getResources().getStringArray(array))
				if (entry.startsWith(code + "|"))
					return entry.substring(code.length() + 1);
		return code;
	}
}
