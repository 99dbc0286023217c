package com.galrino;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class MathUtils {
	public static float roundToOneDecinmal(float in) {

		// Fixed '.' separator so the formatted text can be parsed back as a float
		DecimalFormat newFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
		// Keeps at most two decimals. For example, 3.14159 gives "3.14", which parses to 3.14f.
		float ret = Float.valueOf(newFormat.format(in));
		return ret;
	}

	public static int fromMonthsToDays(int numOfMonths, long date) {
		// Difference from 30 days, indexed by month starting at the current one
		int[] deltaArray = {1,-2,1,0,1,0,1,0,1,0,1};
		int ans,i,j; 
		ans = i = 0;
		Calendar temp = Calendar.getInstance();
		i = temp.get(Calendar.MONTH);
		for (j = 0; j < numOfMonths; j++) {
			// Counting from the current month, January with three months gives 31 + 28 + 31 = 90.
			// The 11-entry table wraps every 11 months.
			ans += deltaArray[i % deltaArray.length] + 30; 
			i++;
		}
		return ans;
	}
}
