/*
 * Static string helpers for stream conversion, literal case-insensitive search, markup stripping,
 * filtering out code point 8232, ellipsis truncation, URL encoding and a loose email check.
 * stripHTML first passes each QIMAGE, QMOVIE and QAUDIO tag pair to stripTokens, which calls
 * stripToken repeatedly to cut out one tagged block at a time, and only then strips general HTML.
 * cleanForDB keeps its working buffers in the static fields characters and ints, so calls share
 * that state and rely on the class lock taken by the synchronized method.
 */
package com.meldenor.a.v5.utils;

import android.text.Html;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	static final String TAG = "StringUtils";
    static char[]   characters = null;
    static int[]   ints = null;
	static int[]     unwanted    = new int[] {8232};
	static int       replaceValue = -1;
	
	/**
	 * An encoding name the platform does not support yields null rather than an exception, so
	 * callers must check the result.
	 */
	public static synchronized InputStream StringToInputStream(String s, String encoding)
	{		
		byte[] bytes;
		InputStream inStream=null;
		

		try 
		{
			bytes = s.getBytes(encoding);

			inStream=new ByteArrayInputStream(bytes);
			
		} catch (UnsupportedEncodingException e) 
		{
			return null;
		}	

		return inStream;
	}
	
	
	
	public static boolean containsIgnoreCase (String theString, String exp)
	{
		boolean bContains = false;
		if(theString!=null && exp!=null) {
			// Pattern.quote makes exp match literally, so "A.B" is found in "xa.b" but not in
			// "xaXb".
			Pattern newPat = Pattern.compile(Pattern.quote(exp), Pattern.CASE_INSENSITIVE);			
		    Matcher m = newPat.matcher(theString);
		    
		    bContains = m.find();		
		}
		return bContains;
	}
	
	public static synchronized String stripHTML(String sAnswer) {
		
		String sReturn = "" + sAnswer;
		
			// First, do special tags
			String[] strTokens = new String[] { "<QIMAGE>", "<QMOVIE>", "<QAUDIO>"};
			String[] endTokens = new String[] { "</QIMAGE>", "</QMOVIE>", "</QAUDIO>"};
	
			int pos = 0;
			// pos walks endTokens in step with strTokens, so each opening tag is paired with its
			// own closing tag.
			for (String token : strTokens) {
				sReturn = stripTokens(sReturn, token, endTokens[pos]);
				pos++;
			}
			// Custom tags go before Html.fromHtml so their whole content is dropped, not just
			// turned into text; newlines in the rendered text are then removed.
			sReturn = Html.fromHtml(sReturn).toString().replaceAll("\n", "");
		
		
		return sReturn;
	}
	
	private static synchronized String stripTokens(String sAnswer, String currentToken, String currentEndToken) {

		String sReturn = "" + sAnswer;

		// stripToken matches case-sensitively, so the loop must too
		while (sReturn != null && sReturn.contains(currentToken)) {
			// Each call removes at least the first opening token, so the loop ends; a null result
			// also stops it.
			sReturn = stripToken(sReturn, currentToken, currentEndToken);
		}
		return sReturn;
	}
	
	private static synchronized String stripToken(String sAnswer, String currentToken, String currentEndToken) {

		String sReturn = "" + sAnswer;

		int greaterThanPos = sAnswer.indexOf(currentToken);;
		int lessThanPos    = greaterThanPos + currentToken.length();
		int diff = 0;
		
		int endGreaterThanPos;

		if (greaterThanPos >= 0) {

			if (currentEndToken != null) {
				// The closing tag is searched from the opening tag onward; without one, only the
				// opening tag is cut. For "a<QIMAGE>x</QIMAGE>b", the start is 1, the end tag is
				// at 10, lessThanPos is 19, and the result is "ab".
				endGreaterThanPos = sAnswer.indexOf(currentEndToken, greaterThanPos);
				if (endGreaterThanPos >= 0) {
					lessThanPos = endGreaterThanPos + currentEndToken.length();
				}
			}

			String sFront, sBack;

			// Note: lessThanPos must be at least as large as greaterThanPos
			if (lessThanPos > sAnswer.length()) {
				lessThanPos = sAnswer.length();
			}
			
			diff = lessThanPos - greaterThanPos;

			if (diff < 0) {
				sReturn = null;
			} else {

				sFront = sReturn.substring(0, greaterThanPos);
				sBack = sReturn.substring(lessThanPos);

				sReturn = sFront + sBack;

			}
		}

		return sReturn;
	}
	
	public synchronized static String cleanForDB(String input) {
	
        if (input == null) return null;
        
        
        // These static buffers are overwritten by every call, which is why the method holds the
        // class lock.
        characters  = new char[input.length()];
        characters  = input.toCharArray();
        
        int includedLength  = characters.length;
        ints    = new int[characters.length]; 
        int FILTERED_LENGTH = 0;
        
        //---copy characters from String to int array---
        for (char p:characters){
            ints[FILTERED_LENGTH] = (int) p;
            // Unwanted chars are marked with replaceValue, which is -1 and can never equal a char
            // value; includedLength counts the chars that survive.
            if (contains(unwanted, ints[FILTERED_LENGTH])){
                ints[FILTERED_LENGTH] = replaceValue;   
                includedLength--;
            }
            FILTERED_LENGTH ++;
        }
        
        // A new string is built only if something was marked; "ab" + (char) 8232 + "c" becomes
        // "abc", and otherwise input is returned unchanged.
        if (includedLength != characters.length){
            StringBuilder sb = new StringBuilder();
            FILTERED_LENGTH = 0;
            for (int f:ints){
                if (f != replaceValue){
                    sb.append(characters[FILTERED_LENGTH]);
                }
                FILTERED_LENGTH ++;
            }
            
            return sb.toString();
        }
        
        return input;
    }	
	
	private static boolean contains(int[] array, int value){        
        boolean returnValue = false;
        for (int i:array){
            if (i == value){
                returnValue = true;
                break;
            }
        }
        return returnValue;
    }
	
	public static synchronized String truncateNeatlyTo(int maximumStringLength, String inputString)
	{
	   String outputString;

	   //leave room for at least one character plus the "..."
	   maximumStringLength = (maximumStringLength < 4) ? 4 : maximumStringLength;

	   if((inputString != null) && (inputString.length() > maximumStringLength))
	   {
	      //truncate and append "..."
	      outputString = inputString.substring(0, (maximumStringLength - 3)) + "...";
	   }
	   else
	   {
	      //unchanged
	      outputString = inputString; 
	   }
	   
	   return outputString;
	}	
	
	public static String urlEncode(String url) {
		
		String urlEncode = null;
		try {
			urlEncode = URLEncoder.encode(url, "UTF-8");
			
	        // URLEncoder turns spaces into "+"; a literal "+" becomes %2B, so only encoded spaces
	        // change to %20.
	        while (urlEncode != null && urlEncode.contains("+")) {
	        	urlEncode = urlEncode.replace("+", "%20");
	        }
	        
		} catch (UnsupportedEncodingException e) {
			MeldenorLog.Log("e", TAG, "urlEncode", null, e);
		}

        return urlEncode;		
	}
	
	public static boolean isEmailFormat(String input) {
	
		String EMAIL_PATTERN = ".+@.+\\.[a-zA-Z]+";
		
		Pattern emailPattern   = Pattern.compile(EMAIL_PATTERN);
		Matcher emailMatcher   = emailPattern.matcher(input);
		
		return  emailMatcher.matches();
	}
}
