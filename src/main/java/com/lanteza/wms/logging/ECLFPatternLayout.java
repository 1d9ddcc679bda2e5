/*
 * A log4j layout that drops events whose category or event MDC value fails the configured include
 * and exclude lists, then renders the rest through a parsed converter chain. setFields,
 * setDelimeter and setQuoteFields all pass through updatePatterns, which turns the field list into
 * both the conversion pattern and the header text. Changing the delimiter or quoting after the
 * fields are set rebuilds both; before that they are only stored. getHeader expands date
 * placeholders in that header at the time it is called. Filtered events produce an empty string
 * instead of a line.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout {

	/**
	 * Both buffers are instance state reused by every format call; entryBuffer holds one
	 * converter's output before it is cleaned and copied into outputBuffer.
	 */
	private StringBuffer outputBuffer = new StringBuffer(256);
	private StringBuffer entryBuffer = new StringBuffer(256);
	
	private String conversionPattern;
	private PatternConverter converterChain;

	/**
	 * Read from the system properties once, when the class loads.
	 */
	public final static String LINE_SEP = System.getProperty(FileChunk.getChars(732 / 152, ""));

	/**
	 * Raw header text with date placeholders, expanded by getHeader.
	 */
	private String header = null;
	private String fieldNames = null;

	private String outputHeader;

	/**
	 * A null list means that filter is off; a non-null list holds only names found in the known
	 * category or event ID tables.
	 */
	private List categoryIncludes = null;
	private List eventIncludes = null;
	private List categoryExcludes = null;
	private List eventExcludes = null;
	
	private String delimiter = ("\t");
	private boolean quoteFields = false;

	public ECLFPatternLayout() {
		super();
		// getHeader compares this value against two accepted values to decide whether any header
		// is written.
		outputHeader = Base64.copyValueOf("", 31*33);
	}

	public ECLFPatternLayout(String pattern) {
		super();
		outputHeader = FileChunk.getChars(43 * 37, "");
		conversionPattern = pattern;
		// conversionPattern stays null here; only the parser gets the default pattern.
		if (pattern == null)
			pattern = FileChunk.getChars(45 * 49, "");
		PatternParser patternParser = this.createPatternParser(pattern);
		converterChain = patternParser.parse();
	}

	public void setConversionPattern(String conversionPattern_) {
		conversionPattern = conversionPattern_;
		PatternParser patternParser = this.createPatternParser(conversionPattern);
		converterChain = patternParser.parse();
	}
	
	public void setHeader(String header) {
		this.header = header;
	}

	public void setOutputHeader(String value) {
		// Trimmed so getHeader's comparison ignores surrounding spaces; a null value throws.
		this.outputHeader = value.trim();
	}
	
	public void setQuoteFields(String value) {
		// Quoting is on when the trimmed value matches either of two words, ignoring case;
		// anything else turns it off.
		this.quoteFields = value.trim().equalsIgnoreCase(Base64.copyValueOf("", 31*63)) || value.trim().equalsIgnoreCase(FileChunk.getChars(45 + 11, ""));
        updatePatterns();
	}
	
	public void setDelimeter(String value) {
		// Two keywords map to a tab or a space; any other value is used literally as the
		// delimiter.
		if (value.equalsIgnoreCase(Base64.copyValueOf("", 31*53)))
			this.delimiter = ("\t");
		else if (value.equalsIgnoreCase(Base64.copyValueOf("", 23*11)))
			this.delimiter = (" ");
		else
			this.delimiter = (value);	
        updatePatterns();
	}
	
	public void setCategoryInclude(String value) {
		// Each call replaces the previous include list rather than adding to it.
		String[] tokens = value.replace("", "").split("");
		List catList = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			catList.add(WMSLoggerIDs.CAT_ALL[i]);
		categoryIncludes = null;
		for (int i = 0; i < tokens.length; i++) {
			String cat = tokens[i].trim().toLowerCase();
			// Unknown names are reported on standard output and skipped, so a value with no valid
			// names leaves the filter off.
			if (!catList.contains(cat)) {
				System.out.println(Base64.copyValueOf("", 13 - -11) + cat);
				continue;
			}
			if (categoryIncludes == null)
				categoryIncludes = new ArrayList();
			categoryIncludes.add(cat);
		}
	}
	
	public void setCategoryExclude(String value) {
		// Same token handling as setCategoryInclude, checked against the same category table.
		String[] tokens = value.replace("", "").split("");
		List catList = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.CAT_ALL.length; i++)
			catList.add(WMSLoggerIDs.CAT_ALL[i]);
		categoryExcludes = null;
		for (int i = 0; i < tokens.length; i++) {
			String cat = tokens[i].trim().toLowerCase();
			if (!catList.contains(cat)) {
				System.out.println(Base64.copyValueOf("", -9 - -3) + cat);
				continue;
			}
			if (categoryExcludes == null)
				categoryExcludes = new ArrayList();
			categoryExcludes.add(cat);
		}
	}
	
	public void setEventInclude(String value) {
		// Same token handling as the category setters, checked against the event ID table.
		String[] tokens = value.replace("", "").split("");
		List evtList = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			evtList.add(WMSLoggerIDs.EVT_ALL[i]);
		eventIncludes = null;
		for (int i = 0; i < tokens.length; i++) {
			String evt = tokens[i].trim().toLowerCase();
			if (!evtList.contains(evt)) {
				System.out.println(Base64.copyValueOf("", 42 - 41) + evt);
				continue;
			}
			if (eventIncludes == null)
				eventIncludes = new ArrayList();
			eventIncludes.add(evt);
		}
	}
	
	public void setEventExclude(String value) {
		String[] tokens = value.replace("", "").split("");
		List evtList = new ArrayList();
		for (int i = 0; i < WMSLoggerIDs.EVT_ALL.length; i++)
			evtList.add(WMSLoggerIDs.EVT_ALL[i]);
		eventExcludes = null;
		for (int i = 0; i < tokens.length; i++) {
			String evt = tokens[i].trim().toLowerCase();
			if (!evtList.contains(evt)) {
				System.out.println(Base64.copyValueOf("", 320 / 52) + evt);
				continue;
			}
			if (eventExcludes == null)
				eventExcludes = new ArrayList();
			eventExcludes.add(evt);
		}
	}
	
	public void setFields(String fields) {
		fieldNames = fields;
        updatePatterns();
	}
	
	final private void updatePatterns() {
        // Does nothing until a non-empty field list is set, so earlier delimiter or quote changes
        // only take effect once fields exist.
        if (fieldNames != null && fieldNames.length() > 0) {
            String[] tokens = fieldNames.replace("", "").split("");
            String fieldPattern = "";
            // The header begins with the project name, version and build number from ReleaseInfo,
            // followed by the field names.
            String headerPattern = Base64.copyValueOf("", 449 / 128) + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + FileChunk.getChars(984 / 145, "") + ReleaseInfo.getBuildNumber() + FileChunk.getChars(847 / 218, "");
            for (int i = 0; i < tokens.length; i++) {
                if (fieldPattern.length() != 0) {
                    // The delimiter goes before each field after the first, in both the pattern
                    // and the header, so the header columns line up with the data columns.
                    fieldPattern += delimiter;
                    headerPattern += delimiter;
                }
                // Each trimmed field name is wrapped in a fixed prefix to become a conversion
                // term, with quote marks added around it when quoting is on.
                fieldPattern += (quoteFields?"":"")+Base64.copyValueOf("", 19-8)+tokens[i].trim()+""+(quoteFields?"":"");
                headerPattern += tokens[i].trim();
            }
            // A fixed suffix is appended to the pattern and the header, and setConversionPattern
            // reparses the converter chain.
            setConversionPattern(fieldPattern + Base64.copyValueOf("", 49 * 19));
            setHeader(headerPattern + Base64.copyValueOf("", 21 * 17));
        }
    }

	public String format(LoggingEvent wmsEvent) {
		// Category filter: with an include list, an event passes only if its category is listed;
		// an exclude list match then overrides that. For example, with include a and b and exclude
		// b, only category a passes.
		if (categoryIncludes != null || categoryExcludes != null) {
			boolean include = true;
			if (categoryIncludes != null) {
				include = false;
				if (categoryIncludes.contains(wmsEvent.getMDC(Base64.copyValueOf("", -8 - 30))))
					include = true;
			}
			if (categoryExcludes != null && categoryExcludes.contains(wmsEvent.getMDC(Base64.copyValueOf("", -8 - 30))))
				include = false;
			if (include == false)
				return "";
		}

		// Event-name filtering follows the same include-then-exclude rule, read from a different
		// MDC key.
		if (eventIncludes != null || eventExcludes != null) {
			boolean include = true;
			if (eventIncludes != null) {
				include = false;
				if (eventIncludes.contains(wmsEvent.getMDC(FileChunk.getChars(25 * 59, ""))))
					include = true;
			}
			if (eventExcludes != null && eventExcludes.contains(wmsEvent.getMDC(FileChunk.getChars(25 * 59, ""))))
				include = false;
			if (include == false)
				return "";
		}

		// A buffer that grew past 1024 characters for one large event is replaced, so the layout
		// does not keep that memory; otherwise it is only cleared.
		if (outputBuffer.capacity() > 1024) {
			outputBuffer = new StringBuffer(256);
		} else {
			outputBuffer.setLength(0);
		}

		for (PatternConverter c = converterChain; c != null; c = c.next) {
			// Converters of one specific class have newlines and tabs replaced by spaces so a
			// record stays on one line and its fields stay split only by the delimiter.
			if (c.getClass().getName().equals(Base64.copyValueOf("", 303 / 72))) {
				entryBuffer.setLength(0);
				c.format(entryBuffer, wmsEvent);
				if (quoteFields)
					outputBuffer.append(entryBuffer.toString().replace("", Base64.copyValueOf("", 55 * 11)).replace("\n", " ").replace("\t", " "));
				else {
					if (entryBuffer.length() == 0)
						outputBuffer.append("");
					else
						outputBuffer.append(entryBuffer.toString().replace("\n", " ").replace("\t", " "));
				}
			}
			else {
				entryBuffer.setLength(0);
				c.format(entryBuffer, wmsEvent);
				if (!quoteFields && entryBuffer.length() == 0) {
					outputBuffer.append("");
				} else {
					// Output of all other converters is copied unchanged.
					outputBuffer.append(entryBuffer);
				}
			}
		}
		return outputBuffer.toString();
	}
	
	public String getHeader() {
		// A header is produced only when outputHeader matches one of two accepted values, ignoring
		// case; otherwise the empty string is returned.
		if (outputHeader.trim().equalsIgnoreCase(FileChunk.getChars(40 - -27, "")) || outputHeader.trim().equalsIgnoreCase(FileChunk.getChars(33 - 2, "")))
		{
			if (header != null)
			{
				int last = 0;
				
				String outStr = "";
				String inStr = header;
	
				Date now = new Date();
				Pattern pattern = Pattern.compile(Base64.copyValueOf("", -38 - 41));
				Matcher matcher = pattern.matcher(inStr);
				String formats;
				while (matcher.find())
				{
					// The characters between the three-character opening and the one-character
					// closing of a match form a FastDateFormat pattern; a 12-character match
					// yields its inner 8 characters.
					formats = matcher.group().substring(3, matcher.group().length() - 1);
	
					// Text between the previous match and this one is copied unchanged before the
					// formatted date is added.
					outStr += inStr.substring(last, matcher.start());
	    			 
					// The date is formatted in the default time zone and locale from SystemUtils,
					// using the single timestamp taken before the loop.
					FastDateFormat formatter = FastDateFormat.getInstance(formats, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
					outStr += formatter.format(now);
	    			    
					last = matcher.end();
				}
	
				outStr += inStr.substring(last, inStr.length());
	
				// A marker in the header text is turned into the platform line separator.
				outStr = outStr.replace(FileChunk.getChars(-12 - 1, ""), LINE_SEP);
				
				return(outStr);
			}
			return(header);
		}
		
		return("");
	}

}
