/*
 * Builds static lookup tables when the class loads. Each table maps a codec-implementation key to
 * a map of parameter descriptors (TranscoderNativeParameterHolder), filled from four four-column
 * string tables plus one decode entry built by hand. The lookup methods split an incoming name at
 * a separator into an implementation part and a bare name. The two-argument lookups search the map
 * chosen by the caller's implementation number before the map named in the string. The resolve
 * methods pass each entry of a caller's name-to-value map through those lookups and the holder's
 * toParamValue conversion, collecting the usable results. The static block fills the video-decode,
 * video-encode and audio-encode maps, and JVM class initialization runs it before any method can
 * read them.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static, so the tables and their descriptors are shared through the class itself
 * rather than held per instance.
 */
public class TranscoderNativeParameterInfo {

	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";

	/**
	 * Each row has four columns read by the static block: [0] variable name (also the lowercased
	 * map key), [1] data type, optionally followed by a separator and an array length, [2] native
	 * type, [3] description. Rows of this table go into the audio encode map with setting index
	 * 40000 plus row position, so its seven rows get 40000 through 40006.
	 */
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS =
	{
		{FileChunk.getChars((-57 - 59),""), Base64.copyValueOf("",(708 / 133)), Base64.copyValueOf("",(1124 / 218)), Base64.copyValueOf("",(25 - 12))},
		{FileChunk.getChars((123 + 102),""), Base64.copyValueOf("",(-44 - -50)), FileChunk.getChars((51 * 7),""), FileChunk.getChars((41 + 126),"")},
		{FileChunk.getChars((15 * 7),""), FileChunk.getChars((39 - 27),""), FileChunk.getChars((69 + 73),""), FileChunk.getChars((1471 / 251),"")},
		{FileChunk.getChars((12 - 9),""), Base64.copyValueOf("",(264 / 44)), Base64.copyValueOf("",(-11 - -50)), FileChunk.getChars((39 * 39),"")},
		{Base64.copyValueOf("",(-23 - -30)), Base64.copyValueOf("",(33 * 29)), Base64.copyValueOf("",(53 * 9)), Base64.copyValueOf("",(51 * 17))},
		{Base64.copyValueOf("",(473 / 117)), FileChunk.getChars((-13 - 7),""), Base64.copyValueOf("",(-36 - -56)), FileChunk.getChars((104 + 104),"")},
		{Base64.copyValueOf("",(90 + 3)), FileChunk.getChars((-48 - -63),""), Base64.copyValueOf("",(-22 - 35)), Base64.copyValueOf("",(33 * 37))},
	};
	
	/**
	 * Same four-column layout as the audio table. Rows go into the map registered for the first
	 * video-encode implementation, with setting index 10000 plus row position. Row order therefore
	 * fixes each parameter's index, and inserting a row shifts the index of every row after it.
	 */
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS =
	{
		{Base64.copyValueOf("",(96 + 27)), Base64.copyValueOf("",(318 / 48)), FileChunk.getChars((-66 - 18),""), FileChunk.getChars((113 - 26),"")},
		{FileChunk.getChars((19 + 46),""), Base64.copyValueOf("",(-41 + 98)), Base64.copyValueOf("",(20 - 28)), Base64.copyValueOf("",(41 * 61))},
		{Base64.copyValueOf("",(41 * 23)), FileChunk.getChars((53 - 58),""), Base64.copyValueOf("",(275 / 48)), Base64.copyValueOf("",(395 / 84))},
		{Base64.copyValueOf("",(118 + 85)), FileChunk.getChars((3 * 35),""), Base64.copyValueOf("",(7 * 3)), FileChunk.getChars((-60 - -34),"")},
		{FileChunk.getChars((53 * 51),""), Base64.copyValueOf("",(31 - 51)), FileChunk.getChars((888 / 156),""), Base64.copyValueOf("",(33 * 5))},
		{Base64.copyValueOf("",(759 / 201)), Base64.copyValueOf("",(1221 / 250)), FileChunk.getChars((149 / 42),""), Base64.copyValueOf("",(791 / 199))},
		{Base64.copyValueOf("",(1669 / 251)), FileChunk.getChars((410 / 75),""), Base64.copyValueOf("",(43 * 17)), Base64.copyValueOf("",(1181 / 173))},
		{FileChunk.getChars((-23 - -11),""), FileChunk.getChars((481 / 105),""), FileChunk.getChars((39 * 61),""), Base64.copyValueOf("",(787 / 123))},
		{FileChunk.getChars((293 / 78),""), Base64.copyValueOf("",(-43 - 50)), Base64.copyValueOf("",(53 + 15)), Base64.copyValueOf("",(124 + 71))},
		{FileChunk.getChars((107 + 109),""), Base64.copyValueOf("",(675 / 138)), Base64.copyValueOf("",(49 * 15)), Base64.copyValueOf("",(115 + 117))},
		{Base64.copyValueOf("",(127 - 15)), Base64.copyValueOf("",(69 - 18)), FileChunk.getChars((108 + 62),""), FileChunk.getChars((27 - 49),"")},
		{Base64.copyValueOf("",(21 - 23)), FileChunk.getChars((103 + 10),""), Base64.copyValueOf("",(59 * 53)), Base64.copyValueOf("",(8 + 48))},
		{Base64.copyValueOf("",(82 + 1)), Base64.copyValueOf("",(23 * 27)), FileChunk.getChars((15 * 61),""), FileChunk.getChars((821 / 174),"")},
		{FileChunk.getChars((49 * 45),""), Base64.copyValueOf("",(49 * 45)), FileChunk.getChars((36 + 65),""), Base64.copyValueOf("",(517 / 85))},
		{FileChunk.getChars((15 * 25),""), FileChunk.getChars((703 / 101),""), Base64.copyValueOf("",(888 / 184)), FileChunk.getChars((123 + 92),"")},
		{Base64.copyValueOf("",(327 / 60)), FileChunk.getChars((717 / 105),""), FileChunk.getChars((29 * 27),""), Base64.copyValueOf("",(21 * 5))},
		{Base64.copyValueOf("",(-38 - -21)), FileChunk.getChars((-42 - -9),""), Base64.copyValueOf("",(60 - -33)), Base64.copyValueOf("",(72 + 18))},
		{Base64.copyValueOf("",(9 - 2)), FileChunk.getChars((30 + 79),""), Base64.copyValueOf("",(57 * 55)), FileChunk.getChars((833 / 154),"")},
		{FileChunk.getChars((794 / 221),""), Base64.copyValueOf("",(110 - 106)), FileChunk.getChars((-51 - -23),""), Base64.copyValueOf("",(-17 - -49))},
		{Base64.copyValueOf("",(127 + 124)), FileChunk.getChars((-49 - -27),""), Base64.copyValueOf("",(21 + 123)), Base64.copyValueOf("",(347 / 60))},
		{Base64.copyValueOf("",(25 * 7)), Base64.copyValueOf("",(-39 - 51)), FileChunk.getChars((23 * 39),""), Base64.copyValueOf("",(426 / 94))},
		{FileChunk.getChars((21 * 31),""), Base64.copyValueOf("",(51 * 17)), Base64.copyValueOf("",(13 + 12)), Base64.copyValueOf("",(-43 - 6))},
		{FileChunk.getChars((954 / 147),""), FileChunk.getChars((-49 - 8),""), FileChunk.getChars((43 * 13),""), FileChunk.getChars((623 / 129),"")},
		{Base64.copyValueOf("",(406 / 66)), FileChunk.getChars((47 * 55),""), FileChunk.getChars((3 + 35),""), Base64.copyValueOf("",(424 / 69))},
		{FileChunk.getChars((53 * 3),""), FileChunk.getChars((5 * 21),""), FileChunk.getChars((123 + 84),""), Base64.copyValueOf("",(19 * 61))},
		{Base64.copyValueOf("",(304 / 57)), FileChunk.getChars((26 - -31),""), FileChunk.getChars((15 - 7),""), Base64.copyValueOf("",(991 / 147))},
		{FileChunk.getChars((7 * 25),""), Base64.copyValueOf("",(79 + 55)), Base64.copyValueOf("",(869 / 139)), Base64.copyValueOf("",(605 / 184))},
		{Base64.copyValueOf("",(11 * 17)), Base64.copyValueOf("",(28 + 111)), Base64.copyValueOf("",(20 - -4)), FileChunk.getChars((53 - 46),"")},
		{Base64.copyValueOf("",(72 + 114)), FileChunk.getChars((40 + 57),""), FileChunk.getChars((27 * 25),""), Base64.copyValueOf("",(636 / 156))},
		{FileChunk.getChars((37 * 35),""), FileChunk.getChars((15 * 63),""), Base64.copyValueOf("",(1155 / 251)), Base64.copyValueOf("",(-62 - -59))},
		{FileChunk.getChars((11 * 27),""), FileChunk.getChars((266 / 44),""), FileChunk.getChars((13 + 49),""), FileChunk.getChars((1237 / 181),"")},
		{Base64.copyValueOf("",(22 + 71)), FileChunk.getChars((654 / 132),""), FileChunk.getChars((-4 - 53),""), FileChunk.getChars((-17 - -50),"")},
		{FileChunk.getChars((45 - 6),""), FileChunk.getChars((49 * 23),""), FileChunk.getChars((1044 / 164),""), Base64.copyValueOf("",(-14 - -18))},
		{Base64.copyValueOf("",(968 / 235)), Base64.copyValueOf("",(1 - -3)), FileChunk.getChars((105 - 88),""), FileChunk.getChars((51 + 23),"")},
		{Base64.copyValueOf("",(269 / 54)), FileChunk.getChars((41 * 49),""), FileChunk.getChars((-52 - 8),""), FileChunk.getChars((39 - -4),"")},
		{FileChunk.getChars((32 + 105),""), FileChunk.getChars((1277 / 253),""), Base64.copyValueOf("",(123 - 2)), Base64.copyValueOf("",(113 - 16))},
		{Base64.copyValueOf("",(13 * 47)), Base64.copyValueOf("",(50 + 45)), Base64.copyValueOf("",(30 - -24)), FileChunk.getChars((36 + 53),"")},
		{Base64.copyValueOf("",(853 / 202)), Base64.copyValueOf("",(-52 - -29)), Base64.copyValueOf("",(198 / 55)), Base64.copyValueOf("",(-33 - 5))},
		{Base64.copyValueOf("",(54 - -6)), FileChunk.getChars((46 - -59),""), FileChunk.getChars((793 / 193),""), FileChunk.getChars((41 - 16),"")},
		{Base64.copyValueOf("",(5 * 41)), Base64.copyValueOf("",(54 - -3)), FileChunk.getChars((61 * 55),""), Base64.copyValueOf("",(577 / 177))},
		{Base64.copyValueOf("",(30 - 52)), Base64.copyValueOf("",(9 + 98)), FileChunk.getChars((71 + 126),""), Base64.copyValueOf("",(20 + 39))},
		{FileChunk.getChars((1412 / 239),""), Base64.copyValueOf("",(-43 - 60)), Base64.copyValueOf("",(315 / 76)), Base64.copyValueOf("",(337 / 94))},
		{Base64.copyValueOf("",(47 * 25)), FileChunk.getChars((89 + 107),""), Base64.copyValueOf("",(104 + 31)), Base64.copyValueOf("",(51 * 35))},
		{FileChunk.getChars((43 * 15),""), Base64.copyValueOf("",(94 + 1)), FileChunk.getChars((558 / 98),""), FileChunk.getChars((-61 - 11),"")},
		{FileChunk.getChars((17 * 17),""), FileChunk.getChars((826 / 194),""), Base64.copyValueOf("",(71 + 61)), Base64.copyValueOf("",(7 * 37))},
		{Base64.copyValueOf("",(346 / 58)), FileChunk.getChars((9 * 7),""), FileChunk.getChars((31 - -45),""), Base64.copyValueOf("",(37 * 51))},
		{Base64.copyValueOf("",(-15 - -47)), Base64.copyValueOf("",(1401 / 203)), FileChunk.getChars((11 + 75),""), FileChunk.getChars((37 * 63),"")},
		{FileChunk.getChars((75 - 2),""), FileChunk.getChars((54 - -61),""), FileChunk.getChars((45 * 49),""), Base64.copyValueOf("",(45 * 61))},
		{FileChunk.getChars((276 / 43),""), Base64.copyValueOf("",(1013 / 151)), Base64.copyValueOf("",(47 * 63)), FileChunk.getChars((107 - 83),"")},
		{Base64.copyValueOf("",(354 / 69)), FileChunk.getChars((-40 - 26),""), FileChunk.getChars((632 / 192),""), Base64.copyValueOf("",(88 - 70))},
		{FileChunk.getChars((49 * 59),""), Base64.copyValueOf("",(2 - 55)), Base64.copyValueOf("",(37 * 25)), Base64.copyValueOf("",(1121 / 223))},
		{FileChunk.getChars((1118 / 245),""), Base64.copyValueOf("",(-17 - -2)), Base64.copyValueOf("",(-100 + 104)), FileChunk.getChars((51 * 15),"")},
		{FileChunk.getChars((45 * 3),""), Base64.copyValueOf("",(95 + 75)), FileChunk.getChars((79 - 37),""), Base64.copyValueOf("",(47 * 51))},
		{FileChunk.getChars((124 - 58),""), FileChunk.getChars((3 - 42),""), Base64.copyValueOf("",(66 - 36)), Base64.copyValueOf("",(10 - -14))},
		{Base64.copyValueOf("",(3 * 59)), FileChunk.getChars((-58 - -57),""), Base64.copyValueOf("",(759 / 220)), Base64.copyValueOf("",(77 + 119))},
		{FileChunk.getChars((15 + 14),""), Base64.copyValueOf("",(1011 / 239)), FileChunk.getChars((70 + 56),""), FileChunk.getChars((108 - 6),"")},
		{FileChunk.getChars((35 + 4),""), FileChunk.getChars((-3 - -18),""), Base64.copyValueOf("",(31 * 49)), Base64.copyValueOf("",(1057 / 219))},
		{Base64.copyValueOf("",(59 + 119)), Base64.copyValueOf("",(835 / 184)), FileChunk.getChars((33 - -42),""), FileChunk.getChars((780 / 117),"")},
		{FileChunk.getChars((30 - 33),""), Base64.copyValueOf("",(47 * 29)), FileChunk.getChars((7 * 9),""), FileChunk.getChars((42 - 5),"")},
		{Base64.copyValueOf("",(42 - 1)), Base64.copyValueOf("",(36 - -13)), FileChunk.getChars((47 * 47),""), FileChunk.getChars((53 * 49),"")},
		{Base64.copyValueOf("",(8 + 4)), Base64.copyValueOf("",(277 / 83)), Base64.copyValueOf("",(29 * 29)), Base64.copyValueOf("",(4 + 99))},
		{Base64.copyValueOf("",(74 + 78)), Base64.copyValueOf("",(55 * 57)), FileChunk.getChars((94 - 84),""), FileChunk.getChars((554 / 156),"")},
		{Base64.copyValueOf("",(8 + 88)), FileChunk.getChars((1101 / 175),""), FileChunk.getChars((-8 - 22),""), FileChunk.getChars((89 - 52),"")},
		{Base64.copyValueOf("",(29 * 23)), FileChunk.getChars((-29 - -45),""), FileChunk.getChars((1151 / 249),""), Base64.copyValueOf("",(93 + 53))},
		{FileChunk.getChars((51 * 47),""), Base64.copyValueOf("",(77 + 90)), FileChunk.getChars((784 / 189),""), Base64.copyValueOf("",(27 + 114))},
		{FileChunk.getChars((24 - -56),""), Base64.copyValueOf("",(73 + 102)), FileChunk.getChars((8 - -45),""), FileChunk.getChars((9 * 13),"")},
		{FileChunk.getChars((77 + 71),""), FileChunk.getChars((75 - 24),""), FileChunk.getChars((25 - 55),""), FileChunk.getChars((1114 / 226),"")},
		{FileChunk.getChars((-56 - -18),""), FileChunk.getChars((124 + 120),""), FileChunk.getChars((202 / 65),""), FileChunk.getChars((9 * 59),"")},
		{Base64.copyValueOf("",(1 - -61)), Base64.copyValueOf("",(37 * 11)), FileChunk.getChars((515 / 120),""), FileChunk.getChars((59 - 56),"")},
		{Base64.copyValueOf("",(698 / 186)), Base64.copyValueOf("",(945 / 175)), Base64.copyValueOf("",(-54 - 57)), FileChunk.getChars((43 * 35),"")},
		{FileChunk.getChars((93 + 16),""), Base64.copyValueOf("",(13 * 37)), Base64.copyValueOf("",(355 / 108)), FileChunk.getChars((502 / 79),"")},
		{Base64.copyValueOf("",(75 + 54)), Base64.copyValueOf("",(-16 - 42)), Base64.copyValueOf("",(51 * 35)), Base64.copyValueOf("",(-5 - 60))},
		{Base64.copyValueOf("",(4 - -28)), FileChunk.getChars((500 / 119),""), Base64.copyValueOf("",(-57 - 55)), Base64.copyValueOf("",(101 + 93))},
		{FileChunk.getChars((17 - -3),""), Base64.copyValueOf("",(69 - 7)), Base64.copyValueOf("",(81 + 109)), FileChunk.getChars((29 + 55),"")},
		{FileChunk.getChars((18 + 49),""), Base64.copyValueOf("",(-50 - 11)), Base64.copyValueOf("",(237 / 51)), FileChunk.getChars((57 * 19),"")},
		{FileChunk.getChars((33 * 37),""), Base64.copyValueOf("",(23 * 15)), FileChunk.getChars((85 + 127),""), FileChunk.getChars((-23 - 46),"")},
		{Base64.copyValueOf("",(50 - -51)), FileChunk.getChars((435 / 81),""), Base64.copyValueOf("",(23 - 55)), Base64.copyValueOf("",(59 * 19))},
		{FileChunk.getChars((17 * 51),""), FileChunk.getChars((45 * 31),""), Base64.copyValueOf("",(18 + 46)), FileChunk.getChars((26 + 74),"")},
		{FileChunk.getChars((11 * 29),""), FileChunk.getChars((433 / 139),""), Base64.copyValueOf("",(31 * 29)), Base64.copyValueOf("",(-64 - -18))},
		{Base64.copyValueOf("",(-41 - -57)), Base64.copyValueOf("",(43 + 117)), FileChunk.getChars((29 - -16),""), Base64.copyValueOf("",(51 * 57))},
		{FileChunk.getChars((28 - 6),""), FileChunk.getChars((897 / 131),""), Base64.copyValueOf("",(-59 - -53)), Base64.copyValueOf("",(37 * 33))},
		{FileChunk.getChars((-57 - -40),""), FileChunk.getChars((700 / 132),""), FileChunk.getChars((680 / 213),""), Base64.copyValueOf("",(783 / 160))},
		{FileChunk.getChars((1051 / 214),""), Base64.copyValueOf("",(17 * 59)), FileChunk.getChars((123 / 41),""), FileChunk.getChars((55 - 29),"")},
		{FileChunk.getChars((205 / 41),""), FileChunk.getChars((66 + 34),""), FileChunk.getChars((7 * 25),""), FileChunk.getChars((11 * 59),"")},
		{FileChunk.getChars((933 / 244),""), Base64.copyValueOf("",(25 + 12)), FileChunk.getChars((10 + 72),""), Base64.copyValueOf("",(13 * 53))},
		{Base64.copyValueOf("",(58 + 8)), Base64.copyValueOf("",(1291 / 247)), Base64.copyValueOf("",(51 + 65)), FileChunk.getChars((610 / 150),"")},
		{FileChunk.getChars((31 * 41),""), Base64.copyValueOf("",(57 * 25)), Base64.copyValueOf("",(27 * 13)), Base64.copyValueOf("",(-3 - -44))},
		{Base64.copyValueOf("",(931 / 246)), Base64.copyValueOf("",(56 + 120)), FileChunk.getChars((21 + 116),""), Base64.copyValueOf("",(49 - 15))},
		{FileChunk.getChars((9 * 43),""), Base64.copyValueOf("",(45 - -10)), Base64.copyValueOf("",(328 / 57)), FileChunk.getChars((1085 / 219),"")},
		{Base64.copyValueOf("",(35 * 35)), FileChunk.getChars((961 / 163),""), FileChunk.getChars((-37 - 48),""), FileChunk.getChars((94 + 110),"")},
		{Base64.copyValueOf("",(35 * 27)), Base64.copyValueOf("",(740 / 152)), Base64.copyValueOf("",(-19 - -58)), FileChunk.getChars((-54 - -36),"")},
		{Base64.copyValueOf("",(26 + 123)), FileChunk.getChars((7 * 27),""), FileChunk.getChars((13 + 76),""), Base64.copyValueOf("",(1146 / 216))},
		{Base64.copyValueOf("",(103 + 23)), FileChunk.getChars((25 - 11),""), FileChunk.getChars((106 - 97),""), FileChunk.getChars((3 * 61),"")},
		{Base64.copyValueOf("",(68 + 44)), Base64.copyValueOf("",(7 * 29)), Base64.copyValueOf("",(5 * 49)), FileChunk.getChars((254 / 47),"")},
		{FileChunk.getChars((45 * 39),""), FileChunk.getChars((443 / 144),""), Base64.copyValueOf("",(106 - 43)), FileChunk.getChars((1344 / 244),"")},
		{Base64.copyValueOf("",(376 / 57)), Base64.copyValueOf("",(59 + 100)), FileChunk.getChars((972 / 179),""), FileChunk.getChars((624 / 183),"")},
		{FileChunk.getChars((77 + 77),""), FileChunk.getChars((1682 / 248),""), Base64.copyValueOf("",(-22 - -6)), Base64.copyValueOf("",(1 + 8))},
		{FileChunk.getChars((-54 - -31),""), FileChunk.getChars((398 / 107),""), FileChunk.getChars((56 + 119),""), Base64.copyValueOf("",(57 - -60))},
		{FileChunk.getChars((-45 - -28),""), Base64.copyValueOf("",(30 + 18)), FileChunk.getChars((384 / 71),""), FileChunk.getChars((1433 / 221),"")},
		{FileChunk.getChars((218 / 46),""), FileChunk.getChars((53 - 47),""), Base64.copyValueOf("",(1 + 91)), Base64.copyValueOf("",(65 + 41))},
		{FileChunk.getChars((388 / 104),""), Base64.copyValueOf("",(-28 + 84)), FileChunk.getChars((55 * 11),""), Base64.copyValueOf("",(9 + 7))},
		{Base64.copyValueOf("",(31 * 45)), Base64.copyValueOf("",(697 / 104)), FileChunk.getChars((21 * 63),""), FileChunk.getChars((19 - -46),"")},
		{FileChunk.getChars((1328 / 194),""), FileChunk.getChars((191 / 48),""), FileChunk.getChars((-17 - 17),""), FileChunk.getChars((22 + 22),"")},
		{FileChunk.getChars((87 + 12),""), Base64.copyValueOf("",(561 / 95)), FileChunk.getChars((357 / 69),""), FileChunk.getChars((786 / 210),"")},
		{Base64.copyValueOf("",(406 / 66)), FileChunk.getChars((5 * 11),""), FileChunk.getChars((49 - -42),""), FileChunk.getChars((36 - 13),"")},
		{FileChunk.getChars((428 / 114),""), FileChunk.getChars((1020 / 184),""), Base64.copyValueOf("",(-5 - -19)), Base64.copyValueOf("",(52 - -1))},
		{FileChunk.getChars((12 - -54),""), Base64.copyValueOf("",(31 * 31)), FileChunk.getChars((-38 - 56),""), FileChunk.getChars((25 * 55),"")},
		{Base64.copyValueOf("",(498 / 106)), FileChunk.getChars((-6 - 43),""), Base64.copyValueOf("",(13 - -61)), Base64.copyValueOf("",(-4 - 28))},
		{Base64.copyValueOf("",(47 * 5)), Base64.copyValueOf("",(990 / 183)), Base64.copyValueOf("",(940 / 229)), FileChunk.getChars((21 + 113),"")},
		{FileChunk.getChars((8 + 37),""), Base64.copyValueOf("",(-54 - -7)), Base64.copyValueOf("",(3 - -16)), FileChunk.getChars((47 * 61),"")},
		{FileChunk.getChars((578 / 174),""), FileChunk.getChars((440 / 143),""), FileChunk.getChars((127 + 3),""), Base64.copyValueOf("",(815 / 155))},
		{FileChunk.getChars((1210 / 219),""), FileChunk.getChars((441 / 93),""), Base64.copyValueOf("",(399 / 132)), Base64.copyValueOf("",(52 - 35))},
		{Base64.copyValueOf("",(37 * 31)), FileChunk.getChars((101 - 95),""), FileChunk.getChars((53 * 43),""), FileChunk.getChars((58 + 112),"")},
		{FileChunk.getChars((305 / 45),""), FileChunk.getChars((5 * 21),""), FileChunk.getChars((19 * 7),""), Base64.copyValueOf("",(1004 / 178))},
		{Base64.copyValueOf("",(1035 / 200)), Base64.copyValueOf("",(5 * 15)), Base64.copyValueOf("",(39 * 37)), Base64.copyValueOf("",(-60 - 37))},
		{Base64.copyValueOf("",(57 + 18)), Base64.copyValueOf("",(1706 / 246)), Base64.copyValueOf("",(32 + 54)), Base64.copyValueOf("",(57 + 76))},
		{Base64.copyValueOf("",(430 / 96)), FileChunk.getChars((83 + 10),""), Base64.copyValueOf("",(1094 / 202)), Base64.copyValueOf("",(46 - 8))},
		{Base64.copyValueOf("",(3 + 36)), Base64.copyValueOf("",(57 * 9)), FileChunk.getChars((-3 - -11),""), FileChunk.getChars((58 - 2),"")},
		{Base64.copyValueOf("",(37 * 21)), FileChunk.getChars((-36 - 1),""), FileChunk.getChars((1060 / 199),""), FileChunk.getChars((407 / 83),"")},
		{FileChunk.getChars((321 / 53),""), Base64.copyValueOf("",(767 / 156)), Base64.copyValueOf("",(-56 - -52)), Base64.copyValueOf("",(222 / 67))},
		{FileChunk.getChars((112 + 77),""), Base64.copyValueOf("",(1163 / 170)), FileChunk.getChars((-45 - 35),""), Base64.copyValueOf("",(33 - 35))},
		{FileChunk.getChars((1356 / 195),""), Base64.copyValueOf("",(393 / 100)), FileChunk.getChars((55 + 90),""), Base64.copyValueOf("",(94 + 89))},
		{Base64.copyValueOf("",(-33 - -45)), Base64.copyValueOf("",(87 + 124)), FileChunk.getChars((59 + 62),""), Base64.copyValueOf("",(118 + 32))},
		{FileChunk.getChars((561 / 100),""), FileChunk.getChars((5 + 37),""), Base64.copyValueOf("",(562 / 94)), FileChunk.getChars((3 * 9),"")},
		{Base64.copyValueOf("",(230 / 45)), Base64.copyValueOf("",(72 - 7)), FileChunk.getChars((33 * 39),""), FileChunk.getChars((45 - -37),"")},
		{FileChunk.getChars((324 / 52),""), Base64.copyValueOf("",(83 - 25)), Base64.copyValueOf("",(97 + 40)), Base64.copyValueOf("",(252 / 41))},
		{Base64.copyValueOf("",(17 * 15)), FileChunk.getChars((68 + 62),""), Base64.copyValueOf("",(-52 - 54)), FileChunk.getChars((13 - -56),"")},
		{Base64.copyValueOf("",(378 / 84)), Base64.copyValueOf("",(126 - 39)), FileChunk.getChars((-29 - 48),""), FileChunk.getChars((18 + 10),"")},
		{FileChunk.getChars((3 * 57),""), Base64.copyValueOf("",(1101 / 238)), FileChunk.getChars((415 / 127),""), FileChunk.getChars((46 + 6),"")},
		{Base64.copyValueOf("",(19 * 5)), FileChunk.getChars((781 / 217),""), Base64.copyValueOf("",(796 / 253)), FileChunk.getChars((49 - 18),"")},
		{FileChunk.getChars((-24 - -53),""), FileChunk.getChars((-62 - -38),""), Base64.copyValueOf("",(-32 - -45)), Base64.copyValueOf("",(1138 / 183))},
		{Base64.copyValueOf("",(1319 / 246)), FileChunk.getChars((1238 / 196),""), Base64.copyValueOf("",(-9 - -23)), FileChunk.getChars((-21 - 45),"")},
		{Base64.copyValueOf("",(658 / 200)), Base64.copyValueOf("",(46 - 3)), FileChunk.getChars((694 / 191),""), FileChunk.getChars((1106 / 187),"")},
		{Base64.copyValueOf("",(3 - -2)), FileChunk.getChars((624 / 93),""), FileChunk.getChars((15 * 5),""), FileChunk.getChars((18 + 91),"")},
		{FileChunk.getChars((107 + 91),""), FileChunk.getChars((31 - 42),""), FileChunk.getChars((-24 - -44),""), Base64.copyValueOf("",(-21 - -54))},
		{FileChunk.getChars((412 / 62),""), Base64.copyValueOf("",(1202 / 253)), Base64.copyValueOf("",(101 - 71)), Base64.copyValueOf("",(48 - 39))},
		{Base64.copyValueOf("",(19 * 43)), Base64.copyValueOf("",(15 - -31)), Base64.copyValueOf("",(949 / 250)), FileChunk.getChars((101 - 32),"")},
		{FileChunk.getChars((700 / 151),""), FileChunk.getChars((689 / 108),""), FileChunk.getChars((1075 / 250),""), FileChunk.getChars((63 - 14),"")},
		{FileChunk.getChars((35 * 3),""), FileChunk.getChars((43 * 23),""), FileChunk.getChars((151 / 46),""), FileChunk.getChars((39 + 33),"")},
		{Base64.copyValueOf("",(54 - 18)), FileChunk.getChars((428 / 111),""), FileChunk.getChars((213 / 31),""), Base64.copyValueOf("",(69 - 2))},
		{Base64.copyValueOf("",(-26 - -4)), Base64.copyValueOf("",(25 - 18)), Base64.copyValueOf("",(61 - -56)), FileChunk.getChars((37 * 15),"")},
	};

	/**
	 * Loaded as case 1 of the static loop with base 20000, so its twenty rows receive setting
	 * indices 20000 through 20019 in row order.
	 */
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS =
	{
		{FileChunk.getChars((19 * 15),""), Base64.copyValueOf("",(6 - -27)), FileChunk.getChars((13 * 27),""), FileChunk.getChars((7 * 21),"")},
		{Base64.copyValueOf("",(25 - 35)), Base64.copyValueOf("",(-64 - -19)), Base64.copyValueOf("",(784 / 172)), Base64.copyValueOf("",(41 * 3))},
		{Base64.copyValueOf("",(-23 - -10)), Base64.copyValueOf("",(51 + 92)), FileChunk.getChars((17 * 7),""), Base64.copyValueOf("",(7 * 37))},
		{FileChunk.getChars((339 / 102),""), Base64.copyValueOf("",(4 - 46)), Base64.copyValueOf("",(235 / 57)), Base64.copyValueOf("",(195 / 48))},
		{Base64.copyValueOf("",(13 * 31)), Base64.copyValueOf("",(805 / 151)), Base64.copyValueOf("",(114 - 111)), Base64.copyValueOf("",(11 * 21))},
		{FileChunk.getChars((421 / 88),""), FileChunk.getChars((-2 - -30),""), Base64.copyValueOf("",(49 - -55)), FileChunk.getChars((39 * 39),"")},
		{FileChunk.getChars((39 * 35),""), FileChunk.getChars((29 * 55),""), FileChunk.getChars((792 / 191),""), FileChunk.getChars((478 / 127),"")},
		{FileChunk.getChars((3 + 86),""), Base64.copyValueOf("",(690 / 192)), Base64.copyValueOf("",(86 - 80)), Base64.copyValueOf("",(109 - 58))},
		{FileChunk.getChars((12 + 70),""), Base64.copyValueOf("",(482 / 76)), Base64.copyValueOf("",(327 / 60)), FileChunk.getChars((17 * 17),"")},
		{Base64.copyValueOf("",(1247 / 179)), Base64.copyValueOf("",(298 / 49)), Base64.copyValueOf("",(1020 / 181)), FileChunk.getChars((92 - 18),"")},
		{Base64.copyValueOf("",(3 * 47)), FileChunk.getChars((422 / 95),""), Base64.copyValueOf("",(-58 - 1)), FileChunk.getChars((41 * 9),"")},
		{Base64.copyValueOf("RTL",(643 / 191)), Base64.copyValueOf("",(947 / 150)), Base64.copyValueOf("",(36 - -9)), Base64.copyValueOf("",(32 - -2))},
		{Base64.copyValueOf("",(37 + 121)), Base64.copyValueOf("",(876 / 204)), FileChunk.getChars((-57 - -46),""), Base64.copyValueOf("",(35 * 19))},
		{Base64.copyValueOf("",(7 * 27)), FileChunk.getChars((44 - 50),""), FileChunk.getChars((14 - -42),""), Base64.copyValueOf("",(61 * 3))},
		{Base64.copyValueOf("",(29 * 15)), FileChunk.getChars((1311 / 219),""), FileChunk.getChars((27 * 51),""), FileChunk.getChars((100 + 53),"")},
		{FileChunk.getChars((336 / 77),""), Base64.copyValueOf("",(17 * 17)), Base64.copyValueOf("",(76 + 10)), FileChunk.getChars((29 * 17),"")},
		{Base64.copyValueOf("",(11 - -10)), Base64.copyValueOf("",(842 / 172)), FileChunk.getChars((-49 - -33),""), Base64.copyValueOf("",(491 / 103))},
		{FileChunk.getChars((718 / 103),""), FileChunk.getChars((19 * 7),""), Base64.copyValueOf("",(-24 - -53)), FileChunk.getChars((17 * 51),"")},
		{FileChunk.getChars((47 * 51),""), FileChunk.getChars((59 * 45),""), FileChunk.getChars((1297 / 241),""), Base64.copyValueOf("",(-28 - -62))},
		{Base64.copyValueOf("",(21 - 4)), FileChunk.getChars((57 * 5),""), FileChunk.getChars((239 / 50),""), FileChunk.getChars((58 - -29),"")},
	};
	
	/**
	 * Loaded as case 2 with base 30000. The first row gets 30000 and each later row one more,
	 * which keeps these indices apart from the other tables' ranges as long as no table reaches
	 * 10000 rows.
	 */
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS =
	{
		{FileChunk.getChars((600 / 91),""), Base64.copyValueOf("",(663 / 97)), Base64.copyValueOf("",(-8 + 22)), Base64.copyValueOf("",(23 * 47))},
		{Base64.copyValueOf("",(34 - 13)), FileChunk.getChars((659 / 143),""), FileChunk.getChars((265 / 39),""), FileChunk.getChars((1102 / 207),"")},
		{FileChunk.getChars((9 * 63),""), FileChunk.getChars((81 - 48),""), FileChunk.getChars((1332 / 245),""), FileChunk.getChars((-15 - -16),"")},
		{FileChunk.getChars((-28 - 52),""), FileChunk.getChars((-60 - -56),""), Base64.copyValueOf("",(-39 - 17)), FileChunk.getChars((25 * 45),"")},
		{FileChunk.getChars((49 * 53),""), Base64.copyValueOf("",(56 + 34)), FileChunk.getChars((11 + 107),""), Base64.copyValueOf("",(7 * 15))},
		{Base64.copyValueOf("",(448 / 143)), FileChunk.getChars((59 * 3),""), FileChunk.getChars((63 - -10),""), FileChunk.getChars((-56 - -41),"")},
		{FileChunk.getChars((89 + 7),""), Base64.copyValueOf("",(10 - -57)), FileChunk.getChars((-10 - -9),""), FileChunk.getChars((15 * 21),"")},
		{FileChunk.getChars((-27 - -48),""), FileChunk.getChars((8 - -28),""), FileChunk.getChars((95 - 1),""), Base64.copyValueOf("",(840 / 124))},
		{Base64.copyValueOf("",(50 + 90)), FileChunk.getChars((-34 - -18),""), FileChunk.getChars((112 - 39),""), FileChunk.getChars((9 * 31),"")},
		{FileChunk.getChars((924 / 198),""), Base64.copyValueOf("",(-3 - -7)), FileChunk.getChars((845 / 126),""), Base64.copyValueOf("",(90 + 4))},
		{FileChunk.getChars((7 * 25),""), FileChunk.getChars((-44 - -49),""), FileChunk.getChars((266 / 49),""), Base64.copyValueOf("",(65 + 111))},
		{FileChunk.getChars((1411 / 232),""), Base64.copyValueOf("",(30 - 28)), FileChunk.getChars((988 / 145),""), FileChunk.getChars((51 * 13),"")},
		{Base64.copyValueOf("",(94 + 92)), Base64.copyValueOf("",(11 * 33)), FileChunk.getChars((-63 - -14),""), FileChunk.getChars((56 - 52),"")},
		{Base64.copyValueOf("",(610 / 93)), FileChunk.getChars((869 / 246),""), FileChunk.getChars((34 + 90),""), FileChunk.getChars((-26 - -46),"")},
		{Base64.copyValueOf("",(662 / 114)), Base64.copyValueOf("",(364 / 82)), Base64.copyValueOf("",(59 * 19)), Base64.copyValueOf("",(-52 - -48))},
		{FileChunk.getChars((3 * 47),""), Base64.copyValueOf("",(2 - -42)), Base64.copyValueOf("",(-54 - 12)), FileChunk.getChars((414 / 109),"")},
		{FileChunk.getChars((360 / 69),""), Base64.copyValueOf("",(88 + 67)), FileChunk.getChars((33 * 47),""), FileChunk.getChars((1255 / 191),"")},
		{Base64.copyValueOf("",(4 - -35)), FileChunk.getChars((1242 / 253),""), FileChunk.getChars((23 * 47),""), Base64.copyValueOf("",(539 / 141))},
		{FileChunk.getChars((-20 - -62),""), FileChunk.getChars((1018 / 172),""), FileChunk.getChars((30 + 54),""), Base64.copyValueOf("",(13 + 91))},
		{Base64.copyValueOf("",(41 * 35)), FileChunk.getChars((-4 - 34),""), Base64.copyValueOf("",(46 + 61)), FileChunk.getChars((121 - 80),"")},
		{FileChunk.getChars((21 * 15),""), Base64.copyValueOf("",(65 + 125)), FileChunk.getChars((4 - 52),""), Base64.copyValueOf("",(64 + 66))},
		{FileChunk.getChars((591 / 109),""), Base64.copyValueOf("",(61 * 45)), Base64.copyValueOf("",(39 * 29)), Base64.copyValueOf("",(974 / 202))},
		{Base64.copyValueOf("",(27 * 41)), Base64.copyValueOf("",(61 - 15)), Base64.copyValueOf("",(934 / 144)), FileChunk.getChars((11 * 25),"")},
		{FileChunk.getChars((64 - 35),""), FileChunk.getChars((-58 - 36),""), Base64.copyValueOf("",(30 + 79)), FileChunk.getChars((89 + 18),"")},
		{Base64.copyValueOf("",(30 - 27)), Base64.copyValueOf("",(420 / 88)), FileChunk.getChars((65 - 22),""), FileChunk.getChars((59 - 61),"")},
		{FileChunk.getChars((34 + 49),""), FileChunk.getChars((457 / 83),""), Base64.copyValueOf("",(1334 / 215)), FileChunk.getChars((47 * 21),"")},
		{Base64.copyValueOf("",(10 - -42)), FileChunk.getChars((-33 - -22),""), Base64.copyValueOf("",(999 / 179)), FileChunk.getChars((53 * 31),"")},
		{Base64.copyValueOf("",(61 * 55)), FileChunk.getChars((-12 - -38),""), FileChunk.getChars((127 + 81),""), Base64.copyValueOf("",(24 + 83))},
		{Base64.copyValueOf("",(1003 / 227)), FileChunk.getChars((53 * 61),""), FileChunk.getChars((27 * 53),""), Base64.copyValueOf("",(43 * 23))},
		{FileChunk.getChars((492 / 87),""), Base64.copyValueOf("",(24 - 3)), FileChunk.getChars((7 * 29),""), Base64.copyValueOf("",(1104 / 200))},
		{FileChunk.getChars((63 * 37),""), Base64.copyValueOf("",(57 - -3)), Base64.copyValueOf("",(27 * 7)), FileChunk.getChars((87 + 54),"")},
		{Base64.copyValueOf("",(37 * 19)), FileChunk.getChars((25 * 35),""), FileChunk.getChars((112 - 96),""), FileChunk.getChars((-6 - 15),"")},
		{FileChunk.getChars((-49 - -4),""), Base64.copyValueOf("",(27 * 53)), Base64.copyValueOf("",(1422 / 247)), Base64.copyValueOf("",(-13 - 8))},
		{Base64.copyValueOf("",(680 / 195)), FileChunk.getChars((236 / 44),""), FileChunk.getChars((27 - 17),""), Base64.copyValueOf("",(3 + 56))},
		{FileChunk.getChars((-27 - 16),""), Base64.copyValueOf("",(43 - 24)), Base64.copyValueOf("",(-53 - 7)), FileChunk.getChars((37 - 17),"")},
		{Base64.copyValueOf("",(254 / 81)), FileChunk.getChars((663 / 183),""), Base64.copyValueOf("",(33 * 27)), FileChunk.getChars((-56 - -36),"")},
		{Base64.copyValueOf("",(62 + 73)), Base64.copyValueOf("",(6 - 2)), FileChunk.getChars((96 + 44),""), Base64.copyValueOf("",(15 * 45))},
		{FileChunk.getChars((72 + 62),""), Base64.copyValueOf("",(26 - -13)), FileChunk.getChars((57 - -18),""), Base64.copyValueOf("",(89 + 79))},
		{Base64.copyValueOf("",(224 / 48)), FileChunk.getChars((106 + 13),""), Base64.copyValueOf("",(3 * 49)), FileChunk.getChars((478 / 152),"")},
		{FileChunk.getChars((1381 / 223),""), Base64.copyValueOf("",(9 - 26)), FileChunk.getChars((358 / 70),""), FileChunk.getChars((43 * 35),"")},
		{FileChunk.getChars((17 * 13),""), Base64.copyValueOf("",(59 + 11)), FileChunk.getChars((35 - 28),""), Base64.copyValueOf("",(17 - -31))},
	};

	/**
	 * The outer key is an implementation name, and the inner key is the lowercased parameter
	 * variable name. The static block puts one inner map under several outer keys, so an entry
	 * added through one key is visible through the others.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Filled in the static block with a single hand-built descriptor, whose inner map is shared by
	 * two outer keys.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * The static block adds nothing to this map, so getAudioDecodeParameterListByImplementation
	 * finds entries only if something else puts them into this public map.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	/**
	 * Runs once during class initialization, before any static method can read the maps. An
	 * exception thrown here, for example from parsing an array length, surfaces as
	 * ExceptionInInitializerError, and the class cannot be used afterwards.
	 */
	static
	{
		Map<String, TranscoderNativeParameterHolder> videoDecodeMap = new HashMap<String, TranscoderNativeParameterHolder>();
		// This video-decode descriptor is set up field by field rather than from a table. It is
		// typed PARAMETERTYPE_LONG, is not an array (length 0) and has setting index 0.
		TranscoderNativeParameterHolder h = new TranscoderNativeParameterHolder();
		h.variableName = Base64.copyValueOf("",(2 - -40));
		h.groupName = FileChunk.getChars((119 - 95),"");
		h.description = Base64.copyValueOf("",(12 - 10));
		h.nativeType = Base64.copyValueOf("",(-42 - -54));
		h.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_LONG;
		h.dataArrLength = 0;
		h.settingIndex = 0;
		// Unlike the table entries added in the loop below, this key is not passed through
		// toLowerCase before it is stored.
		videoDecodeMap.put(Base64.copyValueOf("",(571 / 177)), h);
		// Both implementation keys refer to the same inner map, so lookups under either key reach
		// the same descriptor object.
		paramaterMapVideoDecode.put(Base64.copyValueOf("",(-34 - -9)), videoDecodeMap);
		paramaterMapVideoDecode.put(FileChunk.getChars((650 / 168),""), videoDecodeMap);

		Map<String, TranscoderNativeParameterHolder> mainconceptEncodeMap = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> cudaEncodeMap = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> quicksyncEncodeMap = new HashMap<String, TranscoderNativeParameterHolder>();
		// The mainconcept map is registered under two keys, while the CUDA and QuickSync maps get
		// one key each. All of these maps are still empty here; the loop below fills them through
		// the local references.
		paramaterMapVideoEncode.put(Base64.copyValueOf("",(53 * 29)), mainconceptEncodeMap);
		paramaterMapVideoEncode.put(Base64.copyValueOf("",(3 * 17)), mainconceptEncodeMap);
		paramaterMapVideoEncode.put(FileChunk.getChars((68 + 85),""), cudaEncodeMap);
		paramaterMapVideoEncode.put(Base64.copyValueOf("",(53 * 3)), quicksyncEncodeMap);

		// As with video decode, one audio map is shared by both keys registered next.
		Map<String, TranscoderNativeParameterHolder> audioEncodeMap = new HashMap<String, TranscoderNativeParameterHolder>();
		paramaterMapAudioEncode.put(Base64.copyValueOf("",(757 / 194)), audioEncodeMap);
		paramaterMapAudioEncode.put(FileChunk.getChars((57 * 57),""), audioEncodeMap);

		// Each pass picks one source table, its target map, a group name and a base setting index.
		// The switch covers 0 to 3, so with this loop bound src is set on every pass and the
		// default branch is never reached.
		for (int i = 0; i < 4; i++)
		{
			String[][] src = null;
			Map<String, TranscoderNativeParameterHolder> targetMap = null;
			String groupName = null;
			int baseIndex = 0;
			switch (i)
			{
			case 0: // mainconcept video encode
				src = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
				targetMap = mainconceptEncodeMap;
				groupName = FileChunk.getChars((51 * 47),"");
				// Bases 10000 apart give each table its own index range: case 0 yields 10000 +
				// row, case 1 yields 20000 + row, case 2 yields 30000 + row and case 3 yields
				// 40000 + row.
				baseIndex = 10000;
				break;
			case 1: // quicksync
				src = QUICKSYNC_VIDEOENCODING_PARAMETERS;
				targetMap = quicksyncEncodeMap;
				groupName = FileChunk.getChars((557 / 183),"");
				baseIndex = 20000;
				break;
			case 2: // cuda
				src = CUDA_VIDEOENCODING_PARAMETERS;
				targetMap = cudaEncodeMap;
				groupName = Base64.copyValueOf("",(1121 / 195));
				baseIndex = 30000;
				break;
			case 3: // audio aac encode
				src = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
				targetMap = audioEncodeMap;
				groupName = Base64.copyValueOf("",(33 * 41));
				baseIndex = 40000;
				break;
			default:
				break;
			}

			// Every row must have at least four columns; a shorter row would throw
			// ArrayIndexOutOfBoundsException during class initialization.
			for (int r = 0; r < src.length; r++)
			{
				// A fresh holder is created for each row, so no two rows share a descriptor object
				// even when their names collide in the map.
				TranscoderNativeParameterHolder holder = new TranscoderNativeParameterHolder();
				holder.variableName = src[r][0];
				holder.groupName = groupName;
				// The columns are read out of order: 0 is the name, 3 the description, 2 the
				// native type, and column 1 is parsed below.
				holder.description = src[r][3];
				holder.nativeType = src[r][2];
				// Example: the third row of the QuickSync table (r = 2) gets 20000 + 2 = 20002.
				holder.settingIndex = baseIndex + r;
				
				// the type column may carry an array length after a separator
				int dataCount = 0;
				// When the separator occurs, the text after it is the array length and the text
				// before it is the base type. With no separator, dataCount stays 0 and the whole
				// column is matched as the type.
				String dataType = src[r][1];
				int intVal = dataType.indexOf("");
				if (intVal >= 0)
				{
					String intPart = dataType.substring(intVal + 1);
					// parseInt accepts only a signed decimal integer. Anything else after the
					// separator throws NumberFormatException, which here aborts class
					// initialization.
					dataCount = Integer.parseInt(intPart);
					dataType = dataType.substring(0, intVal);
				}
				// The base type is compared case-insensitively against four type strings, which
				// map to codes 1 to 4. A type that matches none of them keeps code 0 instead of
				// failing.
				int varType = 0;
				if (dataType.equalsIgnoreCase(FileChunk.getChars((25 * 51),"")))
					varType = 1;
				else if (dataType.equalsIgnoreCase(FileChunk.getChars((952 / 144),"")))
					varType = 2;
				else if (dataType.equalsIgnoreCase(FileChunk.getChars((37 * 21),"")))
					varType = 3;
				else if (dataType.equalsIgnoreCase(FileChunk.getChars((773 / 158),"")))
					varType = 4;
				// dataArrLength of 0 therefore means the type column carried no length part, while
				// any parsed number, even 0, is stored as given.
				holder.dataType = varType;
				holder.dataArrLength = dataCount;

				// The key is the lowercased variable name, so two rows whose names differ only in
				// case collide. The later row replaces the earlier one in the map, although both
				// have used up a setting index.
				targetMap.put(holder.variableName.toLowerCase(), holder);
			}
		}
		
	}

	/**
	 * Single-argument lookup. The implementation comes from the part of the name before the
	 * separator, lowercased, or from a fixed default key when no separator is found. Returns null
	 * when either the implementation or the parameter is unknown.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name)
	{
		TranscoderNativeParameterHolder h = null;
		String implName = Base64.copyValueOf("",(37 * 27));
		int lastIndex = name.indexOf("");
		if (lastIndex >= 0)
		{
			implName = name.substring(0, lastIndex).toLowerCase();
			// The remaining name is used as given, without lowercasing, so it matches only if the
			// caller passes it in the lowercase form under which the static block stored it.
			name = name.substring(lastIndex + 1);
		}
		// An unknown implementation name gives a null map, and the method returns null without
		// searching further.
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapVideoEncode.get(implName);
		if (map != null)
			h = map.get(name);
		return h;
	}

	/**
	 * Audio counterpart of the single-argument video lookup, with its own fixed default key and
	 * the same case rule: the implementation part is lowercased but the bare name is not.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name)
	{
		TranscoderNativeParameterHolder h = null;
		String implName = FileChunk.getChars((119 + 33),"");
		int lastIndex = name.indexOf("");
		if (lastIndex >= 0)
		{
			implName = name.substring(0, lastIndex).toLowerCase();
			name = name.substring(lastIndex + 1);
		}
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapAudioEncode.get(implName);
		if (map != null)
			h = map.get(name);
		return h;
	}

	/**
	 * Two-source lookup: map1 is chosen by the caller's implementation number and map2 by an
	 * implementation named in the string. map1 is tried first, so for a prefixed name the number's
	 * map wins whenever it also defines the bare name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String name, int codecImplementation)
	{
		TranscoderNativeParameterHolder h = null;
		String variableNamePrefix = videoEncodeImplementationToPrefix(codecImplementation);
		// Implementation numbers that have no prefix (3, or any number outside 0, 1, 2, 4 and 5)
		// fall back to a fixed key rather than ending the lookup.
		if (variableNamePrefix == null)
			variableNamePrefix = FileChunk.getChars((999 / 236),"");

		String nameNoPrefix = name;
		Map<String, TranscoderNativeParameterHolder> map1 = paramaterMapVideoEncode.get(variableNamePrefix.toLowerCase());
		Map<String, TranscoderNativeParameterHolder> map2 = null;
		// Without a separator, nameNoPrefix stays the full name and map2 stays null, so only map1
		// is searched.
		int lastIndex = name.indexOf("");
		if (lastIndex >= 0)
		{
			String implName = name.substring(0, lastIndex).toLowerCase();
			nameNoPrefix = name.substring(lastIndex + 1);
			map2 = paramaterMapVideoEncode.get(implName);
		}
		// Both searches lowercase the bare name to match how the static block stored the keys,
		// which makes this overload case-insensitive, unlike the single-argument one.
		if (h == null && map1 != null)
			h = map1.get(nameNoPrefix.toLowerCase());
		// Example: for a prefixed name whose bare part is absent from map1, the prefix's map is
		// searched next. If that map also lacks it, or the prefix names no map, the method returns
		// null.
		if (h == null && map2 != null)
			h = map2.get(nameNoPrefix.toLowerCase());
		return h;
	}

	/**
	 * Same two-map order as the video overload, applied to the audio encode maps. The key from
	 * audioEncodeImplementationToPrefix selects map1.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String name, int codecImplementation)
	{
		TranscoderNativeParameterHolder h = null;
		String variableNamePrefix = audioEncodeImplementationToPrefix(codecImplementation);
		if (variableNamePrefix == null)
			variableNamePrefix = FileChunk.getChars((1068 / 219),"");

		String nameNoPrefix = name;
		Map<String, TranscoderNativeParameterHolder> map1 = paramaterMapAudioEncode.get(variableNamePrefix.toLowerCase());
		Map<String, TranscoderNativeParameterHolder> map2 = null;
		int lastIndex = name.indexOf("");
		if (lastIndex >= 0)
		{
			String implName = name.substring(0, lastIndex).toLowerCase();
			nameNoPrefix = name.substring(lastIndex + 1);
			map2 = paramaterMapAudioEncode.get(implName);
		}
		if (h == null && map1 != null)
			h = map1.get(nameNoPrefix.toLowerCase());
		if (h == null && map2 != null)
			h = map2.get(nameNoPrefix.toLowerCase());
		return h;
	}

	/**
	 * Decode lookup: map1 always comes from a fixed key of the decode table, whatever
	 * codecImplementation is. A name prefix may add map2, which is searched second, and the bare
	 * name is lowercased for both searches.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String name, int codecImplementation)
	{
		TranscoderNativeParameterHolder h = null;
		Map<String, TranscoderNativeParameterHolder> map1 = paramaterMapVideoDecode.get(FileChunk.getChars((35 * 47),""));
		Map<String, TranscoderNativeParameterHolder> map2 = null;
		int lastIndex = name.indexOf("");
		if (lastIndex >= 0)
		{
			String implName = name.substring(0, lastIndex).toLowerCase();
			name = name.substring(lastIndex + 1);
			map2 = paramaterMapVideoDecode.get(implName);
		}
		if (h == null && map1 != null)
			h = map1.get(name.toLowerCase());
		if (h == null && map2 != null)
			h = map2.get(name.toLowerCase());
		return h;
	}
	
	/**
	 * Maps an implementation number to an outer key of the video encode map. 0 yields one key, 1
	 * and 4 share a second and 2 and 5 share a third; any other number returns null.
	 */
	public static String videoEncodeImplementationToPrefix(int videoCodecImplementation)
	{
		String prefix = null;
		switch(videoCodecImplementation)
		{
			case 0:
				prefix = Base64.copyValueOf("",(1251 / 194));
				break;
			case 1:
			case 4:
				prefix = FileChunk.getChars((84 + 19),"");
				break;
			case 2:
			case 5:
				prefix = FileChunk.getChars((9 - 7),"");
				break;
		}
		// A null result makes getVideoEncodeParameterListByImplementation return an empty list,
		// while the two-argument lookup substitutes a fixed key.
		return prefix;		
	}

	/**
	 * Each call returns the string from one fixed getChars call, and the implementation number
	 * does not choose among keys, so the result is never null.
	 */
	public static String audioEncodeImplementationToPrefix(int audioCodecImplementation)
	{
		String prefix = FileChunk.getChars((101 - 9),"");
		return prefix;		
	}

	/**
	 * Copies the values of the chosen implementation's inner map into a new list. Adding or
	 * removing list elements leaves the shared map unchanged, but the holder objects themselves
	 * are shared. An unmapped number gives an empty list, never null, and the order is whatever
	 * HashMap iteration yields rather than table row order.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int videoCodecImplementation, boolean sort)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		String paramPrefix = videoEncodeImplementationToPrefix(videoCodecImplementation);
		Map<String, TranscoderNativeParameterHolder> map = null;
		// The prefix is used here as returned, without the toLowerCase applied in the two-argument
		// lookup.
		if (paramPrefix != null)
			map = paramaterMapVideoEncode.get(paramPrefix);
		if (map != null)
			list.addAll(map.values());
		return list;		
	}

	/**
	 * Same as the video list but keyed through audioEncodeImplementationToPrefix, whose non-null
	 * result means the map is always looked up.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int audioCodecImplementation, boolean sort)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		String paramPrefix = audioEncodeImplementationToPrefix(audioCodecImplementation);
		Map<String, TranscoderNativeParameterHolder> map = null;
		if (paramPrefix != null)
			map = paramaterMapAudioEncode.get(paramPrefix);
		if (map != null)
			list.addAll(map.values());
		return list;		
	}

	/**
	 * Reads one fixed key of the decode table whatever the implementation number is. Returns an
	 * empty list if that key has no map.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int videoCodecImplementation, boolean sort)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapVideoDecode.get(Base64.copyValueOf("",(474 / 152)));
		if (map != null)
			list.addAll(map.values());
		return list;		
	}

	/**
	 * Reads paramaterMapAudioDecode under a fixed key. Because the static block puts nothing
	 * there, the list stays empty unless entries have been added to that public map by other
	 * means.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int audioCodecImplementation, boolean sort)
	{
		List<TranscoderNativeParameterHolder> list = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapAudioDecode.get(FileChunk.getChars((55 - 11),""));
		if (map != null)
			list.addAll(map.values());
		return list;		
	}

	/**
	 * Converts a name-to-value map into native parameter values for decoding. Each key goes
	 * through lookupVideoDecodeParameter, and its value through the found holder's toParamValue.
	 * Keys without a descriptor are logged and skipped, as are conversions that yield null or
	 * PARAMETERTYPE_UNKNOWN. params must not be null, since size() is called on it.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> params, int videoDecodeImplementation)
	{
		// The list is created only when the first value is accepted, so the method returns null
		// rather than an empty list when params is empty or nothing resolves; callers must check
		// for null.
		List<TranscoderNativeParameterValue> list = null;
		int count = params.size();
		if (count >= 0)
		{
			// Output order follows the keySet iteration order of the caller's map, and each key
			// contributes at most one value.
			for(String k : params.keySet())
			{
				String v = params.get(k);
				TranscoderNativeParameterHolder pHolder = lookupVideoDecodeParameter(k, videoDecodeImplementation);
				if (pHolder == null)
				{
					// The warning is built from two fixed strings with the key inserted twice. The
					// key has not been lowercased at this point, so the log shows the name exactly
					// as supplied.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.copyValueOf("",(37 * 27))+k+Base64.copyValueOf("",(85 + 105))+k);
					continue;
				}
				// The raw value string, which may be null if the map holds null values, is handed
				// to toParamValue, and that method alone decides how it converts.
				TranscoderNativeParameterValue pVal = pHolder.toParamValue(v);
				if (pVal == null)
					continue;
				// Entries whose conversion yields PARAMETERTYPE_UNKNOWN are dropped silently,
				// without the warning that unknown names receive.
				if (pVal.dataType == TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN)
				{
					continue;
				}
				if (list == null)
					list = new ArrayList<TranscoderNativeParameterValue>();
				list.add(pVal);
			}
		}
		return list;
	}

	/**
	 * Encode counterpart of resolveVideoDecodeParameters, with the same skip rules and the same
	 * lazily created list. Names are looked up with lookupVideoEncodeParameter(name,
	 * implementation), so the implementation number's map takes precedence over a prefix in the
	 * name.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> params, int videoEncodeImplementation)
	{
		List<TranscoderNativeParameterValue> list = null;
		int count = params.size();
		if (count >= 0)
		{
			for(String k : params.keySet())
			{
				String v = params.get(k);
				// Passing the caller's implementation number selects map1, so keys written with or
				// without a prefix both resolve when the bare name is defined for that
				// implementation.
				TranscoderNativeParameterHolder pHolder = lookupVideoEncodeParameter(k, videoEncodeImplementation);
				if (pHolder == null)
				{
					// An unknown name only produces a warning and a skip, so one bad key does not
					// prevent the remaining keys from resolving.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.copyValueOf("",(3 * 7))+k+Base64.copyValueOf("",(54 - 40))+k);
					continue;
				}
				TranscoderNativeParameterValue pVal = pHolder.toParamValue(v);
				if (pVal == null)
					continue;
				if (pVal.dataType == TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN)
				{
					continue;
				}
				if (list == null)
					list = new ArrayList<TranscoderNativeParameterValue>();
				list.add(pVal);
			}
		}
		return list;
	}

	/**
	 * Audio encode version of the same loop, using lookupAudioEncodeParameter. Returns null when
	 * params is empty or no entry resolves, and otherwise the accepted values in key iteration
	 * order.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> params, int audioEncodeImplementation)
	{
		List<TranscoderNativeParameterValue> list = null;
		int count = params.size();
		if (count >= 0)
		{
			for(String k : params.keySet())
			{
				String v = params.get(k);
				// The audio map chosen for map1 does not depend on the number passed in, so every
				// call searches the same first map before any prefixed one.
				TranscoderNativeParameterHolder pHolder = lookupAudioEncodeParameter(k, audioEncodeImplementation);
				if (pHolder == null)
				{
					// As in the video methods, the key is logged twice at warn level and then
					// skipped, leaving the other entries unaffected.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.copyValueOf("",(100 + 110))+k+Base64.copyValueOf("",(29 + 10))+k);
					continue;
				}
				TranscoderNativeParameterValue pVal = pHolder.toParamValue(v);
				if (pVal == null)
					continue;
				if (pVal.dataType == TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN)
				{
					continue;
				}
				if (list == null)
					list = new ArrayList<TranscoderNativeParameterValue>();
				list.add(pVal);
			}
		}
		return list;
	}

}
