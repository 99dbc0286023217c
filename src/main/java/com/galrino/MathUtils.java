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
		// Difference from 30 days, indexed by calendar month (January is 0)
		int[] deltaArray = {1,-2,1,0,1,0,1,1,0,1,0,1};
		int ans,i,j; 
		ans = 0;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date);
		i = calendar.get(Calendar.MONTH);
		for (j = 0; j < numOfMonths; j++) {
			// Counting from the date's month, January with three months gives 31 + 28 + 31 = 90.
			// The table wraps every 12 months.
			ans += deltaArray[i % deltaArray.length] + 30; 
			i++;
		}
		return ans;
	}
}
