/*
 * Formats the current date and time as text and compares the current time with times of day given
 * as HHMM integers, all in the default time zone and locale. getTime turns such an integer into
 * today's milliseconds, and timeBetween, timeAfter, timeBefore and nextTime build on it.
 */
package ag.bot.aplayer.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TT {

  /**
   * Twelve digits, two each for year, month, day, hour, minute and second.
   */
  public static String simpleTimestamp() {
    return formatDate(new Date(), "yyMMddHHmmss");
  }

  //----------------------------------------------------------------------------------------------------------------------------------------------
  public static String formatDate(Date date, String format) {
    // A new formatter each call, since SimpleDateFormat instances are not thread-safe.
    SimpleDateFormat sdf = new SimpleDateFormat(format);
    return sdf.format(date);
  }

  public static boolean isSunday() {
    return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
  }

  //----------------------------------------------------------------------------------------------------------------------------------------------
  public static String nowTime() {
    return formatDate(new Date(), "HH:mm:ss");
  }

  public static String nowDate() {
    return formatDate(new Date(), "yy-MM-dd");
  }

  /**
   * Both bounds fall on today and are strict, so a window over midnight such as 2200 to 600 is
   * never true, because from lies after till.
   */
  public static boolean timeBetween(int additionFromTime, int additionTillTime) {
    long nowTime = System.currentTimeMillis();

    long fromTime = getTime(additionFromTime);
    long tillTime = getTime(additionTillTime);
    return (fromTime < nowTime && nowTime < tillTime);
  }

  public static boolean timeAfter(int additionFromTime) {
    return timeAfter(additionFromTime, 0);
  }

  /**
   * Extra milliseconds move the start later: timeAfter(900, 60000) is true only after 9:01.
   */
  public static boolean timeAfter(int additionFromTime, long additionFromTimeMils) {
    boolean res = false;
    long nowTime = System.currentTimeMillis();
    long fromTime = getTime(additionFromTime);

    if (fromTime + additionFromTimeMils < nowTime) res = true;
    w("timeAfter: " + additionFromTime + " " + res);

    return res;
  }

  public static boolean timeBefore(int additionTillTime) {
    return timeBefore(additionTillTime, 0);
  }

  /**
   * timeBefore(1730, 0) is true until 17:30:00, exclusive.
   */
  public static boolean timeBefore(int additionTillTime, long additionTillTimeMils) {
    long nowTime = System.currentTimeMillis();
    long tillTime = getTime(additionTillTime);
    boolean res = (nowTime < tillTime + additionTillTimeMils);
    w("timeBefore: " + additionTillTime + " " + res);
    return res;
  }

  /**
   * Today's time, or tomorrow's if it has already passed: called at 10:00, nextTime(930) gives
   * 9:30 tomorrow and nextTime(1100) gives 11:00 today.
   */
  public static long nextTime(int additionNextTime) {
    long mTime = getTime(additionNextTime);
    Calendar cTime = Calendar.getInstance();
    cTime.setTimeInMillis(mTime);

    if (cTime.getTime().before(new Date())) cTime.add(Calendar.DATE, 1);
    return cTime.getTimeInMillis();
  }

  //----------------------------------------------------------------------------------------------------------------------------------------------
  public static long getTime(int time) {
    // time=730 time=0
    return getTime(time / 100, time % 100);
  }

  /**
   * Seconds and milliseconds are zeroed. Calendar is lenient by default, so out-of-range parts
   * roll over: getTime(175) becomes hour 1, minute 75, that is 2:15.
   */
  public static long getTime(int hour, int minute) {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, minute);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTimeInMillis();
  }

  //---------------------------------------------------------------
  private static void w(String t) {
    Alog.w("TT", t);
  }
}
