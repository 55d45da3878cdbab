package co.com.garribex.kronos.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * This class allows the manipulation of dates.
 */
public class TSPDate implements Comparable<TSPDate>{

	/** Date attributes. */
	private int year = 0;
	private int month = 0;
	private int day = 0;
	private int hour = 0;
	private int minutes = 0;
	private int seconds = 0;
	private int millis = 0;
	private int micros = 0;
	private float secondsFloat = 0;

	/**
	 * Constructor based on a date in the format 'yyyyMMddHHmmssSSSSSS' or
	 * 'yyyyMMddHHmmss'
	 */
	public TSPDate(String dateString){
		this.year = Integer.parseInt(dateString.substring(0, 4));
		this.month = Integer.parseInt(dateString.substring(4, 6));
		this.day = Integer.parseInt(dateString.substring(6, 8));

		this.hour = Integer.parseInt(dateString.substring(8, 10));
		this.minutes = Integer.parseInt(dateString.substring(10, 12));
		this.seconds = Integer.parseInt(dateString.substring(12, 14));
		this.secondsFloat = this.seconds;

		// The first 14 characters are always the date and time; a shorter string fails with
		// StringIndexOutOfBoundsException.
		dateString = dateString.substring(14);

		// With no fraction, millis and micros stay 0 and secondsFloat holds the whole seconds.
		if (dateString.length() <= 0)
			return;

		if (dateString.charAt(0) == '.')
			dateString = dateString.substring(1);

		dateString = dateString.replace("GMT+00:00","");
		
		// The fraction is padded on the right to six digits, so ".5" gives 500000 microseconds; a
		// longer fraction is cut to microseconds.
		while (dateString.length() < 6)
			dateString = dateString + "0";

		int fraction = Integer.parseInt(dateString.substring(0, 6));

		// For a fraction of 123456, millis is 123 and micros is 456.
		millis = fraction / 1000;
		micros = fraction % 1000;

		// A float keeps about seven significant digits, so with two whole-second digits the
		// microseconds may be rounded.
		secondsFloat = this.seconds + (float) fraction / 1000000;
	}

	/**
	 * getDay
	 * 
	 * @return day
	 */
	public int getDay(){
	    return day;
	}

	/**
	 * getHour
	 * 
	 * @return hour
	 */

	public int getHour(){ 
	    return hour;
	}

	/**
	 * getMicros
	 * 
	 * @return micros
	 */
	public int getMicros(){
	    return micros;
	}

	/**
	 * getMillis
	 * 
	 * @return millis
	 */
	public int getMillis(){
	    return millis; 
	}

	/**
	 * getMinutes
	 * 
	 * @return minutes
	 */
	public int getMinutes(){
		return minutes;
	}

	/**
	 * getMonth
	 * 
	 * @return month
	 */
	public int getMonth(){ 
	    return month; 
	}

	/**
	 * getSeconds
	 * 
	 * @return seconds
	 */
	public int getSeconds(){
		return seconds; 
	}

	/**
	 * getYear
	 * 
	 * @return year
	 */
	public int getYear(){ 
	    return year;
	}

	/**
	 * getSecondsFloat
	 * 
	 * @return secondsFloat
	 */
	public float getSecondsFloat(){
		return secondsFloat;
	}

	/**
	 * compares two dates
	 * 
	 * @return a signed int to indicate which date is smaller.
	 */
	public int compareTo(TSPDate d){

		if(year < d.year) return -1;
		if(year > d.year) return 1;

		if(month < d.month) return -1;
		if(month > d.month) return 1;

		if(day < d.day) return -1;
		if(day > d.day) return 1;

		if(hour < d.hour) return -1;
		if(hour > d.hour) return 1;

		if(minutes < d.minutes) return -1;
		if(minutes > d.minutes) return 1;

		// Seconds are compared as whole seconds, millis and micros, since secondsFloat may round
		// close instants to the same value.
		if(seconds < d.seconds) return -1;
		if(seconds > d.seconds) return 1;

		if(millis * 1000 + micros < d.millis * 1000 + d.micros) return -1;
		if(millis * 1000 + micros > d.millis * 1000 + d.micros) return 1;

		return 0;
	}

	/**
	 * Conversion to Calendar
	 * 
	 * @return a Calendar object out of the TSPDate object.
	 */
	public Calendar  toCalendar(){

		// The instance starts at the current time in GMT; every field down to milliseconds is set
		// below, so the current time does not remain, but micros are lost.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
		cal.set(Calendar.YEAR, year);
		// Calendar months are zero-based
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DATE, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minutes);
		cal.set(Calendar.SECOND, seconds);
		cal.set(Calendar.MILLISECOND, millis);

		return cal;
	}

}
