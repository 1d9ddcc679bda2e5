/*
 * Loads a text file of pattern-to-alias lines into an ordered list and, when no wildcard entries
 * besides a trailing default remain, also into a hash map keyed by exact pattern; findMap resolves
 * a stream name against them. Each findMap call first asks needReload, which checks the file's
 * modification time and length at most once every 2000 ms, and reloads when either changed. load
 * clears all parsed state before reading, so a reload replaces the old entries, while entries read
 * before a read failure stay in place. A hit comes back as a BuyDRMStreamNameMapMatch holding the
 * pattern, the alias and any captured wildcard parts.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and stores aliases for stream names.
 * 
 * Each line holds a stream name pattern followed by the name delimiter
 * followed by the alias.
 * 
 */
public class BuyDRMStreamNameMapFile {
	/**
	 * Snapshot of the file's modification time and length taken at the end of load, compared by
	 * needReload; -1 until the first load.
	 */
	private long lastModified = -1L;
	private long fileLength = -1;

	private File file = null;

	/**
	 * Entries in file order; order decides which entry wins when findMap scans, and the last entry
	 * may act as the default.
	 */
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	/**
	 * Exact-pattern lookup, consulted only while useAliasMap is true.
	 */
	private Map<String, StreamAlias> aliasMap = new HashMap<String, StreamAlias>();
	private boolean useAliasMap = true;
	private boolean hasDefaultAlias = false;
	/**
	 * Time of the last real attribute check, used to throttle needReload.
	 */
	private long lastCheckTime = -1L;

	/**
	 * One parsed line: the text before the delimiter and the text after it, both trimmed.
	 */
	class StreamAlias {
		String pattern = null;
		String alias = null;

		public StreamAlias(String pattern, String alias) {
			this.pattern = pattern;
			this.alias = alias;
		}

		@Override
		public String toString() {
			return FileChunk.getChars(286 / 71, "") + pattern + Base64.copyValueOf("", 41 * 33) + alias + Base64.copyValueOf("", 460 / 93);
		}
	}

	public BuyDRMStreamNameMapFile(File file) {
		this.file = file;
		load();
	}

	private final void load() {
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(FileChunk.getChars(116 + 110, "") + file.getAbsolutePath());
		aliases.clear();
		aliasMap.clear();
		useAliasMap = true;
		hasDefaultAlias = false;

		BufferedReader br = null;

		String nameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();

		try {
			br = new BufferedReader(new FileReader(file));

			String line = null;
			int totalWildcardEntries = 0;
			while ((line = br.readLine()) != null) {
				line = line.trim();

				if (line.startsWith("") || line.length() == 0)
					continue;

				String pattern = null;
				String alias = null;

				// Split at the first occurrence of the delimiter; the alias starts one character
				// after that position. Lines without the delimiter leave pattern null and are
				// dropped below.
				int ipos = line.indexOf(nameDelimeter);
				if (ipos >= 0) {
					pattern = line.substring(0, ipos).trim();
					alias = line.substring(ipos + 1).trim();
				}

				if (pattern != null && alias != null) {
					StreamAlias streamAlias = new StreamAlias(pattern, alias);
					aliases.add(streamAlias);

					// Non-wildcard entries go into the map; wildcard entries are only counted,
					// since a hash lookup cannot match them.
					boolean wildcard = pattern.indexOf("") >= 0;
					if (!wildcard)
						aliasMap.put(pattern, streamAlias);
					else
						totalWildcardEntries++;
				}

			}

			// A last entry with the default pattern becomes the fallback and is taken out of the
			// wildcard count, so it alone does not disable the map.
			if (aliases.size() > 0) {
				StreamAlias lastAlias = aliases.get(aliases.size() - 1);
				if (lastAlias.pattern.equals("")) {
					hasDefaultAlias = true;
					totalWildcardEntries--;
				}
			}

			// Any other wildcard entry disables the map, and findMap falls back to scanning the
			// list in order.
			if (totalWildcardEntries > 0) {
				aliasMap.clear();
				useAliasMap = false;
			}

			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(Base64.copyValueOf("", 575 / 151) + file.getAbsolutePath() + Base64.copyValueOf("", 52 - 1) + aliasMap.size() + "" + aliases.size() + FileChunk.getChars(989 / 205, "") + useAliasMap + Base64.copyValueOf("", 108 + 13) + hasDefaultAlias);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(FileChunk.getChars(54 - -58, "") + e.toString());
		}

		// Closing in its own try logs a close failure apart from read failures; br is still null
		// if opening the file failed.
		try {
			if (br != null)
				br.close();
			br = null;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(FileChunk.getChars(61 - 42, "") + e.toString());
		}

		// Recorded even after a failed load, so a broken file is not reread until it changes
		// again.
		lastModified = file.lastModified();
		fileLength = file.length();
	}

	private final void reloadIfModified() {
		if (needReload())
			load();
	}

	/**
	 * Example: a first call at t=10000 checks the file and stores 10000; a call at 11500 (1500 ms
	 * later) skips the check and returns false; a call at 12500 (2500 ms) checks again and stores
	 * 12500.
	 */
	public boolean needReload() {
		long ctime = System.currentTimeMillis();

		boolean checkFileAttrs = true;
		if (lastCheckTime >= 0) {
			if (ctime - lastCheckTime <= 2000)
				checkFileAttrs = false;
			else
				lastCheckTime = ctime;
		} else
			lastCheckTime = ctime;

		boolean needsReload = false;

		if (checkFileAttrs)
			needsReload = lastModified != file.lastModified() || fileLength != file.length();

		return needsReload;
	}

	/**
	 * Returns null when the entry does not match. The default pattern matches any name and yields
	 * the whole name as its single wildcard match. Other patterns are rewritten into a regular
	 * expression and compiled on each call.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String pstreamName, StreamAlias streamAlias) {
		BuyDRMStreamNameMapMatch sdm = null;

		String wildcard = streamAlias.pattern;
		if (wildcard.equals("")) {
			sdm = new BuyDRMStreamNameMapMatch();
			sdm.pattern = streamAlias.pattern;
			sdm.alias = streamAlias.alias;
			sdm.wildcardMatches = new ArrayList<String>();
			sdm.wildcardMatches.add(pstreamName);
		} else {
			wildcard = wildcard.replace("", FileChunk.getChars(953 / 151, ""));
			wildcard = wildcard.replace("", FileChunk.getChars(1311 / 230, ""));

			String matchExpr = "" + wildcard + "";
			Pattern pattern = Pattern.compile(matchExpr);
			Matcher matcher = pattern.matcher(pstreamName);

			if (matcher.find()) {
				// A match that covers only part of the stream name counts as no match.
				boolean wholeStreamNameMatches = matcher.start() == 0 && matcher.end() == pstreamName.length();
				if (wholeStreamNameMatches) {
					sdm = new BuyDRMStreamNameMapMatch();
					sdm.pattern = streamAlias.pattern;
					sdm.alias = streamAlias.alias;

					// Capture groups are copied in order; wildcardMatches stays null when the
					// expression has none.
					if (matcher.groupCount() > 0) {
						sdm.wildcardMatches = new ArrayList<String>();
						for (int i = 0; i < matcher.groupCount(); i++) {
							sdm.wildcardMatches.add(matcher.group(i + 1));
						}
					}
				}
			}
		}

		return sdm;
	}

	/**
	 * Synchronized so that a reload and a lookup never interleave with another findMap call.
	 * Returns null when nothing matches.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String pstreamName) {
		reloadIfModified();

		BuyDRMStreamNameMapMatch sdm = null;

		if (!useAliasMap) {
			for (StreamAlias streamAlias : aliases) {
				boolean wildcard = streamAlias.pattern.indexOf("") >= 0;
				if (wildcard) {
					sdm = matchAlias(pstreamName, streamAlias);
					if (sdm != null)
						break;
				} else {
					// The scan compares the name as given, while the map lookup below trims it
					// first.
					if (streamAlias.pattern.equals(pstreamName)) {
						sdm = new BuyDRMStreamNameMapMatch();
						sdm.pattern = streamAlias.pattern;
						sdm.alias = streamAlias.alias;
						break;
					}
				}
			}
		}// use alias map containing non wildcard matches first
		else {
			StreamAlias streamAlias = aliasMap.get(pstreamName.trim());
			if (streamAlias != null) {
				sdm = new BuyDRMStreamNameMapMatch();
				sdm.pattern = streamAlias.pattern;
				sdm.alias = streamAlias.alias;
			} else if (hasDefaultAlias) {
				streamAlias = aliases.get(aliases.size() - 1);
				sdm = matchAlias(pstreamName, streamAlias);
			}
		}

		return sdm;
	}

}
