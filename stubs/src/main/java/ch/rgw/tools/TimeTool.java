/* Stand-in of the host application's date helper, not the real host: a GregorianCalendar that reads
 * and writes the date formats the plug-in uses. */
package ch.rgw.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimeTool extends GregorianCalendar {
	private static final long serialVersionUID = 1L;

	/** dd.MM.yyyy */
	public static final int DATE_GER = 4;
	/** yyyyMMdd */
	public static final int DATE_COMPACT = 9;
	/** d. MMMM yyyy, with German month names */
	public static final int DATE_GER_LONG = 11;

	private static final String[] PATTERNS = {
		"dd.MM.yyyy", "yyyyMMdd", "yyyy-MM-dd"
	};

	public TimeTool(){
		super();
	}

	public TimeTool(long millis){
		setTimeInMillis(millis);
	}

	/** Parses the date, or keeps the current time when the text is no date. */
	public TimeTool(String date){
		setDate(date);
	}

	/** Sets the date from dd.MM.yyyy, yyyyMMdd or yyyy-MM-dd; returns false when none fits. */
	public boolean setDate(String date){
		if (date == null) {
			return false;
		}
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			try {
				if (date.trim().length() == pattern.length()) {
					setTime(format.parse(date.trim()));
					return true;
				}
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return false;
	}

	public String toString(int format){
		String pattern = PATTERNS[0];
		if (format == DATE_COMPACT) {
			pattern = PATTERNS[1];
		} else if (format == DATE_GER_LONG) {
			pattern = "d. MMMM yyyy";
		}
		return new SimpleDateFormat(pattern, Locale.GERMAN).format(getTime());
	}

	/** Whole days from this date to the other one (negative when the other lies before). */
	public int daysTo(TimeTool other){
		return (int) (toLocalDate(other).toEpochDay() - toLocalDate(this).toEpochDay());
	}

	private static LocalDate toLocalDate(TimeTool t){
		return LocalDate.of(t.get(YEAR), t.get(MONTH) + 1, t.get(DAY_OF_MONTH));
	}
}
