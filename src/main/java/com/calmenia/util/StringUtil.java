/*
 * Static helpers for strings: blank checks, case-insensitive comparison, conversions between text
 * and numbers, dates and Base64, MD5 hex digests, XML, HTML and JSON escaping, joining a map into
 * key=value pairs, and reading a whole file into a string. The public static date formats are
 * shared state: simpleDateFormat backs objToString, StrToDate, DateToStr, longToDate and the first
 * step of compareTime, while sdf truncates to the day in compareTime. Many methods call isEmpty
 * first, so whitespace-only input is handled like null.
 */
package com.calmenia.util;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * 功能描述 : 字符转换工具类 <BR/>
 */

public class StringUtil
{
	/**
	 * Prefix for the log messages in getValueStringByIKFile; it has no trailing separator, so the
	 * method name is appended directly after it.
	 */
	public final static String tag = "com.calmenia.util.StringUtil";
	
	/**
	 * Changing this pattern changes the output of every formatting method that uses it, and what
	 * StrToDate accepts, at once.
	 */
	public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat simpleDateFormatTime = new SimpleDateFormat("HH:mm");
	/** yyyyMMddHHmmss */
	public static SimpleDateFormat timeStrDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * compareTime parses DateToStr output with this day-only pattern; parse ignores the trailing
	 * time text, which leaves midnight of that day.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	private StringUtil()
	{
		
	}
	
	
	
	
	/**
	 * 参数：endSting
	      1：如果str的最后几位值等于endSting那么,去掉后面相同的字符,然后返回
	      2：如果str为空返回null;
	      3：如果str和endSting完全相等返回：""空
	      4：如果str有值且最后几位值不等于endSting.返回原值str 
	 * @param str
	 * @param endSting
	 * @return
	 */
    public static String removeEndComma(String str,String endSting) {
        // Whitespace-only input also gives null, not the input itself.
        if(StringUtil.isEmpty(str)){
        	
            return null ;
        }else{
	        int strLen = str.length();
	        // endSting must not be null, since its length is read before any check.
	        int endLen = endSting.length();
	        if(str.equals(endSting)){
	            return "";
	        } else if(str.endsWith(endSting)){
	            return str.substring(0, strLen-endLen);
	        }else{
	            return str;
	        }
        }
    }
	
	/**
	 * 功能描述 : 判断字符是否有值 <BR/>
	 * @param str
	 * @return 若字符串为Null或trim后的长度为0，则为空
	 */
	public static boolean isEmpty(String str)
	{
		// trim drops characters up to U+0020, so " \t\n" counts as empty.
		return str == null || str.trim().length() == 0;
	}
	/**
	 * 功能描述 : 比较两个字符是否相等 <BR/>
	 * @param str1
	 * @param str2
	 * @return
	 */
	public static boolean equalsString(Object str1, Object str2)
	{
		if(str1 == null && str2 == null){
			return true;
		}else if(str1 != null && str2 != null){
			// Both sides go through toString, so the String "1" equals the Integer 1, and " Abc"
			// equals "abc".
			return str1.toString().trim().toLowerCase().equals(str2.toString().trim().toLowerCase());
		}else{
			return false;
		}
	}
	
	
	/**
	 * 功能描述 : 比较两个对象是否相等 <BR/>
	 * @param obj1
	 * @param obj2
	 * @return
	 */
	public static boolean equalsObject(Object obj1, Object obj2)
	{
		if(obj1 == null && obj2 == null){
			return true;
		}else if(obj1 != null && obj2 != null){
			// Unlike equalsString, there is no trimming or case folding here.
			return obj1.equals(obj2);
		}else{
			return false;
		}
	}
	/**
	 * 功能描述 : 通用的Timestamp、Date、Srittng转换成字符串 <BR/>
	 * @param obj
	 * @return
	 */
	public static String objToString(Object obj)
	{
		String tmpValue = "";
		// null gives "" rather than "null".
		if (obj == null)
		{
			tmpValue = "";
		}
		else if (obj instanceof Timestamp)
		{
			// Timestamp is tested before Date because it extends Date; going through getTime loses
			// the nanoseconds, which the pattern would not show anyway.
			Timestamp objTime = (Timestamp) obj;
			tmpValue = simpleDateFormat.format(new Date(objTime.getTime()));
		}
		else if (obj instanceof Date)
		{
			Date objTime = (Date) obj;
			tmpValue = simpleDateFormat.format(objTime);
		}
		else
		{
			tmpValue = obj.toString();
		}
		return tmpValue;
	}
	
	/**
	 * 以当前时间返回yyyyMMddHHmmss字符串
	 * @return 
	 */
	public static String getTimeString()
	{
		// Always 14 digits for four-digit years, so the results sort in time order as plain
		// strings; the default time zone is used.
		return timeStrDateFormat.format(new Date());
	}
	
	/**
	 * 将给定格式的时间转化为Date类型，转化失败时抛出RuntimeException。</br>
	 * @param str 
	 * @return 字符串为空时返回null，否则返回解析后的Date
	 */
	public static Date StrToDate(String str) {
		Date date = null;
		if (isEmpty(str)) 
		{
			date = null;
		} 
		else
		{
			try
			{
				// Text after the seconds field is ignored, and a string that does not match the
				// pattern from its start throws, wrapped in RuntimeException so callers need no
				// checked handler.
				date = simpleDateFormat.parse(str);
			}
			catch (ParseException e)
			{
				throw new RuntimeException(e);
			}
		}
		return date;
	}
	
	public static String DateToStr(Date date)
	{
		return date == null ? null : simpleDateFormat.format(date);
	}
	
	/**
	 * time is milliseconds since the epoch, formatted in the default time zone.
	 */
	public static String longToDate(long time){
		Date date = new Date(time);
		String relTime = simpleDateFormat.format(date);
		return relTime;
	}
	
	public static boolean isChineseCode(char zw)
	{
		// Covers only the basic CJK Unified Ideographs block, U+4E00 to U+9FA5; punctuation and
		// extension characters give false.
		if(zw >= 0x4E00 && zw <= 0x9FA5)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 转换电话号码
	 * 
	 * @param phoneNum
	 * @return
	 */
	public static String formatTellPhoneNumber(String phoneNum)
	{
		if (isEmpty(phoneNum))
		{
			return null;
		}
		
		// Two passes through Regex.concatGroups: the result of matching NUMBER_PATTERN against the
		// input is matched again against TELLPHONE_PATTERN.
		Matcher numberMatcher = Regex.NUMBER_PATTERN.matcher(phoneNum);
		String resultStr = Regex.concatGroups(numberMatcher);
		Matcher phoneMatcher = Regex.TELLPHONE_PATTERN.matcher(resultStr);
		String phoneNumber = Regex.concatGroups(phoneMatcher);
		if(isEmpty(phoneNumber))
		{
			return null;
		}else{
			// Only one leading zero is dropped: "0123" gives "123", and "00123" gives "0123".
			if(phoneNumber.substring(0, 1).equals("0"))
			{
				return phoneNumber.substring(1,phoneNumber.length());
			}else{
				return phoneNumber;
			}
		}
	}
	
	public static int toInteger(String str, int defult)
	{
		// null, blank or non-matching input falls back to defult.
		if (isNumeric(str))
		{
			return Integer.parseInt(str);
		}
		else
		{
			return defult;
		}
	}
	
	public static boolean isNumeric(String str)
	{
		if (isEmpty(str))
		{
			return false;
		}
		// matches requires the whole string to fit IS_NUMBER_PATTERN, not just a part of it.
		Matcher isNum = Regex.IS_NUMBER_PATTERN.matcher(str);
		if (isNum.matches())
		{
			return true;
		}
		return false;
	}
	
	public static String getValueStringByIKFile(File file) {
		String retString = null;
		// A null, missing or empty file gives null, and so does an IOException, after it is
		// logged.
		if (file == null) {
			return null;
		}
		if (!file.exists()) {
			return null;
		}
		long length = file.length();
		if (length == 0)
			return null;
		
		byte[] bt = null;
		if (length >= Integer.MAX_VALUE) {
			bt = new byte[Integer.MAX_VALUE];
		} else {
			bt = new byte[(int) length];
		}
		InputStream inputStream = null;
		ByteArrayOutputStream baos = null;
		try {
			inputStream = new FileInputStream(file);
			baos = new ByteArrayOutputStream();
			inputStream.read(bt);
			baos.write(bt);
			// Decodes with the platform default charset.
			retString = new String(bt);
		} catch (IOException e) {
			Loger.e(tag + "getValueString() :: " + file.getPath(), objToString(e));
		} finally {
			// Both streams are closed in finally even after a failure; a failing close is logged
			// and leaves the returned value as it is.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Loger.e(tag, objToString(e));
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					Loger.e(tag, objToString(e));
				}
			}
		}
		return retString;
	}
	
	public static String netParmToString(Map<String, String> requestParm)
	{
		if (requestParm == null || requestParm.size() == 0)
		{
			return "";
		}
		// Each pair ends with "&" and removeEndComma strips the last one: {a=1, b=2} gives
		// "a=1&b=2", in the map's iteration order; keys and values are not URL-encoded.
		StringBuffer strBuf = new StringBuffer();
		Set<String> keySet = requestParm.keySet();
		for (String key : keySet)
		{
			strBuf.append(key).append("=").append(requestParm.get(key))
			        .append("&");
		}
		return StringUtil.removeEndComma(strBuf.toString(), "&");
		
	}
	
	public static int[] toIntegerArray(String[] strArray, int defult)
	{
		// null gives an empty array rather than null; each element goes through toInteger, so null
		// elements become defult.
		if (strArray == null)
		{
			return new int[0];
		}
		int[] temp = new int[strArray.length];
		for (int i = 0; i < strArray.length; i++)
		{
			temp[i] = toInteger(strArray[i], defult);
		}
		return temp;
	}
	
	public static long toLong(String str, long defult)
	{
		try
		{
			// Any parse failure, such as "12a" or a value outside long range, falls back to
			// defult.
			return isEmpty(str) ? defult : Long.parseLong(str);
		}
		catch (Exception e)
		{
			return defult;
		}
	}
	
	public static float toFloat(String str, float defult)
	{
		try
		{
			// Float.parseFloat trims its input and accepts forms such as "1e3" and "NaN", so those
			// do not fall back to defult.
			return isEmpty(str) ? defult : Float.parseFloat(str);
		}
		catch (Exception e)
		{
			return defult;
		}
	}
	
	public static double toDouble(String str, double defult)
	{
		try
		{
			return isEmpty(str) ? defult : Double.parseDouble(str);
		}
		catch (Exception e)
		{
			return defult;
		}
	}
	
	public static String replaceFromUrl(String oldUrl)
	{
		if (!isEmpty(oldUrl))
		{
			String newUrl = oldUrl;
			// replaceAll takes a regex, but "%3D" holds no special characters, so it matches
			// literally; only the encoded '=' is decoded.
			newUrl = newUrl.replaceAll("%3D", "=");
			return newUrl;
		}
		return oldUrl;
	}
	
	public static String toSessionEncoded(String url)
	{
		if (null != url && null != null)
		{
			int ndx = url.indexOf("jsessionid");
			if (ndx != -1)
			{
				return url;
			}
			else
			{
				return url;
			}
		}
		return url;
	}
	
	public static String getBASE64(String plain) {
		if (plain == null)
			return null;
			// getBytes here and new String in getFromBASE64 both use the platform default charset.
			return IKBase64.encode(plain.getBytes());
	}
	/**
     * 解析BASE64
    * @param str
    * @return
     */
	public static String getFromBASE64(String str) {
		if (str == null)
			return null;
			return new String(IKBase64.decode(str));
	}
	
	/**
	 * MD5 Ciper tool.
	 * 
	 * @param dataString
	 *            string value.
	 * @return md5 string.
	 */
	public static String getMD5String(String dataString) {
		// dataString must not be null.
		try {
			// create an MD5 instance.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// update md5 data.
			md5.update(dataString.getBytes());
			// create hex string
			StringBuilder md5StringBuilder = new StringBuilder();
			// Each byte becomes two hex digits, high nibble first, each masked with 0xf so
			// negative bytes work: 0x0A gives "0a" and -1 gives "ff", so the result is always 32
			// lowercase characters.
			for (byte byteData : md5.digest()) {
				md5StringBuilder.append(
						Integer.toHexString((byteData >> 4) & 0xf)).append(
						Integer.toHexString(byteData & 0xf));
			}
			return md5StringBuilder.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("No MD5 algorithm.");
		}
	}
	
    public static String formatStringToXML(String str){
        if(!isEmpty(str)){
        // "&" must be replaced first; otherwise the "&" inside the entities added below would be
        // escaped again, e.g. "<" would become "&amp;lt;".
        str=str.replace("&", "&amp;");
        str=str.replace("'", "&apos;");
        str=str.replace("<", "&lt;");
        str=str.replace(">", "&gt;");
        str=str.replace("\"", "&quot;");
        }
        return str;
    }
    public static String formatXMLToString(String str){
        if(!isEmpty(str)){
        str= str.replace("&apos;", "'");
        str=str.replace("&quot;", "\"");
        str=str.replace("&lt;", "<");
        str=str.replace("&gt;", ">");
        // last, so an escaped entity such as "&amp;lt;" comes back as "&lt;"
        str=str.replace("&amp;", "&");
        }
        return str;
    }
    
    /**
     * 格式化json字符串
     * @param str
     * @return
     */
    public static String formatJsonString(String str){
        if(!isEmpty(str)){
            StringBuilder sb=new StringBuilder();
            // Escapes character by character for use inside a JSON string literal, so an already
            // escaped string gets its backslashes escaped again; control characters other than the
            // five listed pass through unchanged.
            for(int i=0;i<str.length();i++){
                char c=str.charAt(i);
                switch (c)
                {
                    case '\"':
                        sb.append("\\\"");
                        break;
                    case '\\':
                        sb.append("\\\\");
                        break;
                    case '/':
                        sb.append("\\/");
                        break;
                    case '\b':
                        sb.append("\\b");
                        break;
                    case '\f':
                        sb.append("\\f");
                        break;
                    case '\n':
                        sb.append("\\n");
                        break;
                    case '\r':
                        sb.append("\\r");
                        break;
                    case '\t':
                        sb.append("\\t");
                        break;
                    default:
                        sb.append(c);
                }
            }
            str=sb.toString();
        }
        return str;
    }
	
	/**
	 * 格式化post参数的字符串
	 * @param param
	 * @return
	 */
	public static String formatPostString(String param){
	    if(!isEmpty(param)){
	        param=param.replace(";", "^^");
	    }
	    return param;
	}
	
	public static boolean compareTime(Date sendTime)
	{   
	    boolean isRight=true;
	    Calendar cal = Calendar.getInstance();  
	    try
	    {
	        // Formats now with simpleDateFormat, then parses it with sdf, leaving today's midnight
	        // in the default time zone; if parsing failed, cal would keep the current time
	        // instead.
	        Date befor = StringUtil.sdf.parse(StringUtil.DateToStr(new Date()));
	        cal.setTime(befor); 
        } catch (ParseException e)
        {
        }
	    Date time1 = cal.getTime();
	    // sendTime must not be null, and must fall strictly after today's midnight and strictly
	    // before the next one, so a sendTime exactly at midnight gives false.
	    cal.add(Calendar.DATE, 1);  
	    Date time2 = cal.getTime();  
	    //期望：time2 > sendTime > time1;
	    if(sendTime.after(time1) && sendTime.before(time2))
	    {
	    }else{
	        isRight=false;
	    }
	    return isRight;
	}
	public static String formatHtml(String html)
    {
	    if(!isEmpty(html))
	    {
    	    // "&" goes first for the same reason as in formatStringToXML; the same five characters
    	    // are escaped, in a different order after the first.
    	    html=html.replace("&", "&amp;");
    	    html=html.replace("<", "&lt;");
            html=html.replace(">", "&gt;");
            html=html.replace("\"", "&quot;");
            html=html.replace("'", "&apos;");
            return  html;
	    }else{
	        return html;
	    }
    }
	
	public static String formatHtmlToText(String html)
    {
        if(!isEmpty(html))
        {
            // "&amp;" is decoded first, so "&amp;lt;" ends as "<" here, while formatXMLToString
            // gives "&lt;".
            html=html.replace("&amp;", "&");
            html=html.replace("&lt;", "<");
            html=html.replace("&gt;", ">");
            html=html.replace("&quot;", "\"");
            html=html.replace("&apos;", "'");
            // Also decodes the numeric form of the apostrophe.
            html=html.replace("&#39;", "'");
            return  html;
        }else{
            return html;
        }
    }
	
    // 多字节字符按1计，其余字符按半个计
    public static int getStringLength(String value) {  
        int valueLength = 0;  
        if(TextUtils.isEmpty(value))
        {
        	return 0;
        }
       // the characters beyond one byte, whatever the platform's charset
       int lengthAll =value.replaceAll("[^\\x00-\\xff]", "**").length()-value.length();
       int letterLength=value.length()-value.replaceAll("[a-zA-Z]+ ", " ").length();
       int wordLength=value.length()-lengthAll-letterLength;
       // lengthAll counts the multibyte characters. For a string of single-byte
       // characters, letterLength + wordLength equals its length, so the result is length / 2
       // rounded down; "abc" gives 1.
       valueLength=lengthAll+(letterLength+wordLength)/2;
		return valueLength;
    }
    
    public static String toUtf8String(String s){  
        // Returns its argument unchanged, null included.
        return s;  
    }  




	
}
