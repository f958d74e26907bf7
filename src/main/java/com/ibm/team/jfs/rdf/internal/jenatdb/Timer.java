package com.ibm.team.jfs.rdf.internal.jenatdb;

/**
 *  A timer based on current time in milliseconds.
 */
public class Timer {
	private static final String MS = " ms";
	private static final String SEC = " sec";
	private static final String MIN = " min";
	private static final String HRS = " hrs";
	private static final String SPACE = " ";
	private static final String COLON = ":";
	private static final String ZEROS = "00";
	private static final String ZERO = "0";
	private long fMilliseconds;
	private long fStart;
	
	/**
	 * Starts with zero elapsed time.
	 */
	public Timer(){
		milliseconds(0);	
	}
		
	/**
	 *Creates a timer for the specified milliseconds. 
	 * @param ms elapsed time for which a timer is created
	 */
	public Timer(long ms){
		milliseconds(ms);
	}
	
	public static long now(){
		return System.currentTimeMillis();
	}
	
	public static String toClock(long ms) {
		return new Timer(ms).toClock();
	}
	
	public static String toSecondes(long ms) {
		return new Timer(ms).toSeconds();
	}
	
	public static String toTimeString(long ms) {
		return new Timer(ms).toTimeString();
	}
	
	/**
	 * Pads to two digits before the decimal point: 5.5 prints as "05.5". The number of fraction
	 * digits follows Float.toString.
	 */
	private void addExtraZero(float f, StringBuilder b) {
		if(f < 10)
			b.append(ZERO);
		b.append(f);
	}
	
	private void addExtraZero(int i, StringBuilder b) {
		if(i < 10)
			b.append(ZERO);
		b.append(i);
	}
	
	/**
	 * For example, 3,725,000 ms gives 1 hour, 2 minutes and 5.0 seconds, printed as "1:02:05.0".
	 */
	private void appendClockHrsMinSec(StringBuilder b) {
		int hrs = hours();
		int mins = mins(hrs);
		b.append(hrs).append(COLON);
		addExtraZero(mins,b);
		b.append(COLON);
		addExtraZero(secs(hrs,mins),b);
	}
	
	private void appendClockMinSec(StringBuilder b) {
		int mins = mins();
		// Under an hour, the hour field is the fixed "00".
		b.append(ZEROS).append(COLON);
		addExtraZero(mins,b);
		b.append(COLON);
		addExtraZero(secs(mins),b);
	}
	
	private void appendClockSec(StringBuilder b) {
		b.append(ZEROS).append(COLON).append(ZEROS).append(COLON);
		addExtraZero(secs(),b);
	}
	
	/**
	 * Appends the timers string to the builder. The format is dd hrs dd min mm.mm sec
	 * @param b string builder to which the timers string is appended
	 */
	private void appendHrsMinSec(StringBuilder b) {
		int hrs = hours();
		int mins = mins(hrs);
		b.append(hrs).append(HRS).append(SPACE);
		addExtraZero(mins,b);
		b.append(MIN).append(SPACE);
		addExtraZero(secs(hrs,mins),b);
		b.append(SEC);
	}
	
	/**
	 * Appends the timers string to the builder. The format is dd min mm.mm sec
	 * @param b string builder to which the timers string is appended
	 */
	private void appendMinSec(StringBuilder b) {
		int mins = mins();
		// Minutes are not zero-padded here, unlike in the clock format.
		b.append(mins).append(MIN).append(SPACE);
		addExtraZero(secs(mins),b);
		b.append(SEC);
	}
	
	/**
	 * Appends the timers string to the builder. The format is mm.mm sec
	 * @param b string builder to which the timers string is appended
	 */
	private void appendSec(StringBuilder b) {
		b.append(secs()).append(SEC);		
	}
	
	/**
	 * Counts down the timer by specified number of milliseconds.
	 * @param ms number of milliseconds
	 */
	public void decr(long ms){
		// Nothing prevents a negative result. A negative elapsed time falls into the millisecond
		// branch of toClock and toTimeString, printing for example "-5 ms".
		milliseconds(getElapsedTime()-ms);
	}
	
	/**
	 * Counts down the timer by the elapsed time of specified timer.
	 * @param t timer
	 */
	public void decr(Timer t){
		milliseconds(getElapsedTime()-t.getElapsedTime());
	}
	
	public double div(long divisor) {
		return (double)getElapsedTime()/(double)divisor;
	}
	
	/**
	 * Answers the number of milliseconds for which the timer was started.
	 * @return number of milliseconds for which the timer was started
	 */		
	public long getElapsedTime(){
		return fMilliseconds;
	}
	
	/**
	 * Answers the number of whole hours of the timer command time.
	 * @return number of hours in the timer command time. 
	 */
	public int hours() {
		// Integer division truncates: 7,199,999 ms is 1 hour.
		return (int)(getElapsedTime()/3600000);
	}
	
	/**
	 * Counts up the timer by specified number of milliseconds
	 * @param ms number of milliseconds
	 */
	public void incr(long ms){
		milliseconds(getElapsedTime()+ms);
	}
	
	/**
	 * Counts up the timer by the elapsed time of specified timer.
	 * @param t timer
	 */
	public void incr(Timer t){
		milliseconds(getElapsedTime()+t.getElapsedTime());
	}
		
	/**
     * Sets the specific number of milliseconds that the timer was started for.
     *
     * @param ms elapsed time in milliseconds
     */
    public void milliseconds(long ms){
		fMilliseconds=ms;
	}
	
	/**
	 * Answers the number of whole minutes of the timer command time.
	 * @return number of minutes in the timer command time. 
	 */
	public int mins(){
		return (int)(getElapsedTime()/(1000 * 60));
	}
	
	/*
	 * Answers the number of whole minutes of the timer command time minus the 
	 * specified hours.
	 * @param hrs number of whole hours to leave out.  
	 * @return number of minutes in the timer command time. 
	 */
	private int mins(int hrs){
		// Minutes past the whole hours: 3,725,000 ms is 62 minutes total, minus 60, giving 2.
		return (int)(getElapsedTime()/(1000 * 60)) - hrs*60;
	}
	
	/**Creates a new timer whose elapsed time by is current elapsed time decreased by
	 * specified timers elapsed time. Elapsed time of old timer unchanged.
	 * @param t timer 
	 * @return timer with restulting elapsed time.
	 */
	public Timer minus(Timer t){
		return new Timer(getElapsedTime()-t.getElapsedTime());
	}
	
	/**
	 * Creates a new timer whose elapsed time by is current elapsed time increased by
	 * specified timers elapsed time. Elapsed time of old timer unchanged.
	 * @param t timer that specifies elapsed time to be added
	 * @return a new timer
	 */
	public Timer plus(Timer t){
		return new Timer(getElapsedTime()+t.getElapsedTime());
	}
	
	/**
	 * Answers the timer command time in seconds.
	 * @return number of seconds in the timer command time. 
	 */
	public float secs(){
		return (float)getElapsedTime()/1000;
	}
	
	/*
	 * Answers the seconds of the timer command time left after the specified minutes.
	 * @param mins number of whole minutes of the timer command time.
	 * @return number of seconds in the timer command time. 
	 */	
	private float secs(int mins){
		// Seconds past the whole minutes. The int product mins*1000*60 overflows for mins above
		// 35,791.
		return ((float)(getElapsedTime()-(mins*1000*60)))/1000;
	}
	
	private float secs(int hrs, int mins){
		// A float keeps about seven significant digits, so millisecond detail is lost on long
		// durations before the hours and minutes are subtracted.
		return (float)getElapsedTime()/1000 - hrs*60*60 - mins*60;
	}

	/**
	 * Start the timer.
	 */	
	public void start() {
		// Only marks the start; the elapsed value changes when stop is called.
		fStart = now();
	}
	
	/**
	 * Stop the timer.
	 */
	public void stop(){
		// Overwrites the elapsed time rather than adding to it. Without an earlier start, fStart
		// is 0 and the result is the current epoch time.
		fMilliseconds = now()-fStart;
	}
	
	public String toClock() {
		StringBuilder b = new StringBuilder();
		// The boundaries are under 1 s, under 1 min, and under 1 h; everything else includes
		// hours.
		if(getElapsedTime()<1000) {
			b.append(getElapsedTime()).append(MS);
			return b.toString();
		} else if((getElapsedTime()>=1000)&&(getElapsedTime()<(60*1000))) {
			appendClockSec(b);
			return b.toString();
		} else if((getElapsedTime()>=(60*1000))&&(getElapsedTime()<(60*60*1000))) {
			appendClockMinSec(b);
			return b.toString();
		} else {
			appendClockHrsMinSec(b);
			return b.toString();
		}
	}
	
	public String toSeconds() {
		StringBuilder b = new StringBuilder();
		b.append(secs()).append(SEC);
		return b.toString();
	}
	
	/**
	 * Answers the elapsed timer time as a string.
	 * @return a clock representation of the timer time
	 */	
	@Override
	public String toString(){
		StringBuilder b = new StringBuilder();
		b.append(getClass().getSimpleName()).append('(').append(toClock()).append(')');
		
		return b.toString();		
	}
	
	/**
	 * Returns string representation of the timer time.
	 * If time is less than a second then only milliseconds are appened
	 * If time is grater than a second but less than a minute then only seconds are 
	 * appended as mm.mm sec
	 * If time is grater than a minute but less than an hour then minutes are appended
	 * as dd min mm.mm sec
	 * If time is grater than an hour then hours are appended as hh hrs dd min mm.mm sec 
	 * @return string representation of the timer time. 
	 */
	public String toTimeString() {
		StringBuilder b = new StringBuilder();
		// Uses the same boundaries as toClock, but with unit labels instead of colons.
		if(getElapsedTime()<1000) {
			b.append(getElapsedTime()).append(MS);
			return b.toString();
		} else if((getElapsedTime()>=1000)&&(getElapsedTime()<(60*1000))) {
			appendSec(b);
			return b.toString();
		} else if((getElapsedTime()>=(60*1000))&&(getElapsedTime()<(60*60*1000))) {
			appendMinSec(b);
			return b.toString();
		} else {
			appendHrsMinSec(b);
			return b.toString();
		}
	}
}
