/*
 * Static helpers that convert between strings, numbers and dates, check input strings, escape a
 * few characters, read streams and do geographic arithmetic. Dates go out as whole seconds since
 * the epoch with a ".0" suffix. The string-to-date parsers read a number, optionally wrapped as
 * "/Date(...)/", as milliseconds. Distances are expressed as the cosine of a central angle on a
 * sphere of radius 6378.137 km, and coordinates are cut to six decimals for text. The methods hold
 * no state and can be called in any order.
 */
package renbedor.LiCore.communication;

import android.os.StrictMode;

import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

public class LiUtility {

    /**
     * Throws NumberFormatException on null or non-integer text rather than returning a default.
     */
    public static int convertStringToInt(String strVal){
        return Integer.parseInt(strVal);
    }

    public static boolean convertStringToBool(String strVal){
        // Anything other than "true" in any letter case, including null, gives false.
        return Boolean.valueOf(strVal).booleanValue();
    }

    public static double convertStringToDouble(String strVal){
        return Double.parseDouble(strVal);
    }

    public static String convertDateToString(Date date){
        if(date == null)
            return "";
        Timestamp timestamp = new Timestamp(date.getTime());
        // Truncates to whole seconds, e.g. 1356112079999 ms gives "1356112079.0"; a null date
        // gives an empty string.
        long unixTimestamp =  timestamp.getTime()/1000;
        return Long.toString(unixTimestamp)+".0";
    }

    public  static GregorianCalendar convertStringToGregorianCalendar(String strValue){
        //in case of "/Date(1356112079000)/"
        if(strValue.contains("(") && strValue.contains(")")){
            // Keeps the digits between the first "(" and ")", e.g. "/Date(1356112079000)/" gives
            // "1356112079000"; because of the else, a dot is not stripped in this case.
            strValue = strValue.substring(strValue.indexOf("(") + 1, strValue.indexOf(")"));
        }else if (strValue.contains(".")){
        //in case of "1356112079000.0"
            strValue = strValue.substring(0,strValue.indexOf("."));
        }

        // The number is read as milliseconds since the epoch; text that is not a long throws
        // NumberFormatException.
        long timestamp = Long.parseLong(strValue);
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTimeInMillis(timestamp);
        return gregorianCalendar;
    }

    public  static long convertStringToLong(String strValue){
        //in case of "/Date(1356112079000)/"
        if(strValue.contains("(") && strValue.contains(")")){
            strValue = strValue.substring(strValue.indexOf("(") + 1, strValue.indexOf(")"));
        }
        // Unlike the calendar parser, this check also runs after the parentheses are removed, so
        // "/Date(5.0)/" gives 5.
        if (strValue.contains(".")){
            //in case of "1356112079000.0"
            strValue = strValue.substring(0,strValue.indexOf("."));
        }

        long timestamp = Long.parseLong(strValue);
      return timestamp;
    }

    public static String convertDateToString(GregorianCalendar date){
        if(date == null)
            return "";
        // Same seconds-with-".0" form as the Date overload.
        Timestamp timestamp = new Timestamp(date.getTime().getTime());
        long unixTimestamp =  timestamp.getTime()/1000;
        return Long.toString(unixTimestamp)+".0";
    }
    //region String Checks

    public static  Boolean ValidNumber(String number)
    {
        try
        {
            Integer.parseInt(number);
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    public static  Boolean ValidReal(String number)
    {
        try
        {
            // Accepts anything Float.parseFloat does, such as "1e3" or "NaN".
            Float.parseFloat(number);
            return true;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    public static  Boolean ValidBoolean(String boolValue)
    {
        try
        {
            // Only "true" or "false" in any letter case pass; null gives false.
            return "true".equalsIgnoreCase(boolValue) || "false".equalsIgnoreCase(boolValue);
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    public static Date ValidDateFormat(String strDate)
    {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy");
            // Non-lenient parsing rejects impossible dates such as "31/02/12" and returns null
            // instead of rolling them over into March.
            formatter.setLenient(false);
            Date date = formatter.parse(strDate);
            return date;
        }
        catch (ParseException e) {
            return null;
        }
    }
    public  static  GregorianCalendar getValidGregorianCalendarDateFormat(String strDate)
    {
        try {
            GregorianCalendar date = new GregorianCalendar();
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yy");
            formatter.setLenient(false);
            // Same non-lenient dd/MM/yy parse as ValidDateFormat, wrapped in a calendar; a parse
            // failure gives null.
            date.setTime(formatter.parse(strDate));
            return date;
        }
        catch (ParseException e) {
            return null;
        }
    }

    public static boolean isHex(String in){
        // The + needs at least one digit, so an empty string is not hex.
        return in.matches("^[0-9A-Fa-f]+$");
    }

    //endregion

    //region minor Funcs

    public static class LiStringEscapeUtils {

        public static String escapeHtml4(String s)
        {
            // Ampersands must be replaced first, or the "&" in "&lt;" and "&gt;" would be escaped
            // again.
            String ampReplaced = s.replaceAll("&","&amp;");
            String ltReplaced = ampReplaced.replaceAll("<", "&lt;");
            String gtReplaced = ltReplaced.replaceAll(">", "&gt;");
            return gtReplaced;
        }
        public static String unescapeHtml4(String s)
        {
            // Only double-escaped forms are matched, e.g. "&amp;amp;" gives "&"; a plain "&amp;"
            // is left as it is.
            String ampReplaced = s.replaceAll("&amp;amp;","&");
            String ltReplaced = ampReplaced.replaceAll("&amp;lt;", "<");
            String gtReplaced = ltReplaced.replaceAll("&amp;gt;", ">");
            return gtReplaced;
        }
        public static String EscapeBackslash(String str)
        {
            // The regex matches a forward slash, so "a/b" becomes "a%2Fb".
            return str.replaceAll("\\/","%2F");
        }

        public static String UnEscapeBackslash(String str)
        {
            return str.replaceAll("%2F","/");
        }
    }
    //endregion

    public static byte[] readFully(InputStream in) throws IOException {
        // Copies in 8192-byte chunks until read returns -1; the stream is left open for the
        // caller.
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while ((bytesRead = in.read (buffer)) != -1) {
            baos.write (buffer, 0, bytesRead);
        }
        return baos.toByteArray();
    }


    public static void turnOnStrictMode() {

        // permitAll lifts every thread-policy check for the calling thread only, including the one
        // that rejects network access on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    public static LiJSONObject convertDateToDictionaryRepresenataion(GregorianCalendar date)
    {

        if(date == null)
            return null;
        LiJSONObject result= new LiJSONObject();
        try {
            // The object gets a single key from LiObjRequestInner.getDatetag() mapped to epoch
            // milliseconds; if put throws, the trace is printed and the object is returned without
            // that key.
            result.put(LiObjRequestInner.getDatetag(),date.getTimeInMillis());
        } catch (LiJSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String fixedGeoLocation(double val){
        return fixedGeoLocation(Double.toString(val));
    }
    public static String fixedGeoLocation(String val){
        // toPlainString avoids exponent notation, e.g. Double.toString gives "1.0E-7" but this
        // gives "0.00000010".
        val = new java.math.BigDecimal(val).toPlainString();
        if(!val.contains("."))
            return val;
        String regex = "\\.";
        Pattern p = Pattern.compile(regex);
        // The fraction is cut, not rounded, e.g. "32.1234567" gives "32.123456".
        String[] valArray = p.split(val);
        // truncate to at most 6 decimal digits
        if (valArray[1].length() > 6)
            return valArray[0]+"."+valArray[1].substring(0,6);
        else
            return val;
    }
    public static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    public static double convertPartialDistanceToKm(double dist) {
        // The input is the cosine of the central angle, so it must lie in [-1, 1] or the result is
        // NaN; acos gives radians, which are scaled by 6378.137 km, e.g. 1 gives 0 km.
        double rad = Math.acos(dist);
        return rad*6378.137;
    }

    public static double convertKmToPartialDistance(double km) {
        // Inverse of convertPartialDistanceToKm: 0 km gives 1, and up to half the circumference a
        // larger distance gives a smaller value.
        return Math.cos(km / 6378.137);
    }

}
