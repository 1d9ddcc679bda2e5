/*
 * Holds the constants that logging code uses to name log fields, categories and events, to give
 * status numbers, and to label client protocols. There are no methods and no instance state: every
 * member is static final and is set once, when the class loads. The three arrays FD_ALL, CAT_ALL
 * and EVT_ALL are filled at that moment by calls to FileChunk.getChars and Base64.copyValueOf, so
 * loading the class runs those calls. Callers read the constants directly, and no call order is
 * required.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * String and int members set from literals are compile-time constants, so Java inlines them into
 * the classes that use them; changing a value here means recompiling those users, or they keep the
 * old one.
 */
public class WMSLoggerIDs
{
	// Field Names
	static public final String FD_x_event = "x-event";
	static public final String FD_x_category = "x-category";
	
	static public final String FD_date = "date";
	static public final String FD_time = "time";
	static public final String FD_tz = "";
	static public final String FD_x_ctx = "x-ctx";
	static public final String FD_x_ctx_override = "x-ctx-override";
	static public final String FD_x_vhost = "x-vhost";
	static public final String FD_x_app = "x-app";
	static public final String FD_x_appinst = "x-appinst";
	static public final String FD_c_ip = "";
	static public final String FD_c_proto = "c-proto";
	static public final String FD_s_uri = "s-uri";
	static public final String FD_c_referrer = "c-referrer";
	static public final String FD_c_user_agent = "c-user-agent";
	static public final String FD_c_client_id = "c-client-id";
	/**
	 * cs-bytes and sc-bytes count traffic in opposite directions, and the prefix alone tells which
	 * direction a value counts.
	 */
	static public final String FD_cs_bytes = "cs-bytes";
	static public final String FD_sc_bytes = "sc-bytes";
	static public final String FD_x_sname = "x-sname";
	static public final String FD_x_file_size = "x-file-size";
	static public final String FD_x_file_length = "x-file-length";
	static public final String FD_x_spos = "x-spos";
	/**
	 * The stream byte pair uses the same direction prefixes as cs-bytes/sc-bytes, so a reader
	 * pairs them by prefix.
	 */
	static public final String FD_cs_stream_bytes = "cs-stream-bytes";
	static public final String FD_sc_stream_bytes = "sc-stream-bytes";
	static public final String FD_s_ip = "";
	static public final String FD_x_duration = "x-duration";
	static public final String FD_x_status = "x-status";
	/**
	 * A URI is split into stem and query, so a logged request like "/app/stream?x=1" can be
	 * filtered on either part separately.
	 */
	static public final String FD_cs_uri_stem = "cs-uri-stem";
	static public final String FD_cs_uri_query = "cs-uri-query";
	static public final String FD_x_sname_query = "x-sname-query";
	static public final String FD_x_file_name = "x-file-name";
	static public final String FD_x_file_ext = "";
	static public final String FD_x_suri_query = "x-suri-query";
	static public final String FD_x_suri_stem = "x-suri-stem";
	static public final String FD_x_suri = "x-suri";
	static public final String FD_x_severity = "x-severity";
	static public final String FD_x_comment = "x-comment";
	static public final String FD_s_port = "s-port";
	static public final String FD_x_stream_id = "x-stream-id";
	
	/**
	 * Holds 37 entries, each computed by a method call during class initialization rather than by
	 * referring to the FD_ constants above. Editing a constant above therefore leaves this array
	 * unchanged. If any call throws, the whole class fails to initialize with
	 * ExceptionInInitializerError, and later uses of its non-inlined members fail too.
	 */
	static public final String[] FD_ALL = new String[]{
		
		FileChunk.getChars(-3 - 8, ""),
		Base64.copyValueOf("", 9 - 56), FileChunk.getChars(91 + 25, "04\"2"),
		Base64.copyValueOf("", 537 / 147), FileChunk.getChars(182 / 54, ""),
		Base64.copyValueOf("", 39 * 33), Base64.copyValueOf("", 61 * 39),
		Base64.copyValueOf("", 19 * 53), Base64.copyValueOf("", 114 - 94),
		FileChunk.getChars(14 + 21, ""), Base64.copyValueOf("", -33 - 49),
		FileChunk.getChars(34 + 85, ""), FileChunk.getChars(59 * 39, ""),
		Base64.copyValueOf("", 20 - -56), FileChunk.getChars(546 / 127, ""),
		Base64.copyValueOf("", 23 * 39), FileChunk.getChars(1024 / 239, ""),
		Base64.copyValueOf("", 45 * 43), FileChunk.getChars(47 * 39, ""),
		Base64.copyValueOf("", 198 / 59), FileChunk.getChars(283 / 71, ""),
		FileChunk.getChars(43 * 23, ""), Base64.copyValueOf("", 15 - 13),
		Base64.copyValueOf("", -11 - 47), Base64.copyValueOf("", -53 - 19),
		Base64.copyValueOf("", 76 + 5), Base64.copyValueOf("", 303 / 53),
		FileChunk.getChars(5 * 49, ""), FileChunk.getChars(168 / 49, ""),
		Base64.copyValueOf("", 1165 / 220), Base64.copyValueOf("", -24 - -13),
		FileChunk.getChars(47 * 59, ""), Base64.copyValueOf("", 81 - 75),
		Base64.copyValueOf("", -43 - 25), Base64.copyValueOf("", 556 / 126),
		FileChunk.getChars(59 * 29, ""), FileChunk.getChars(468 / 150, "")
		
	};
	
	// Category Names
	static public final String CAT_server = "server";
	/**
	 * Category names are single lowercase words naming the server level or delivery type that an
	 * event belongs to.
	 */
	static public final String CAT_vhost = "vhost";
	static public final String CAT_application = "application";
	static public final String CAT_session = "session";
	static public final String CAT_stream = "stream";
	static public final String CAT_rtsp = "";
	static public final String CAT_cupertino = "cupertino";
	static public final String CAT_sanjose = "sanjose";
	static public final String CAT_smoothstreaming = "smoothstreaming";
	static public final String CAT_dvrchunk = "dvrchunk";
	static public final String CAT_webm = "";
	static public final String CAT_transcoder = "transcoder";
	static public final String CAT_mpegdash = "mpegdash";

	/**
	 * Holds 12 entries, built in the same way as FD_ALL at class load, while 13 CAT_ that are
	 * constants declared above.
	 */
	static public final String[] CAT_ALL = new String []{
	
		FileChunk.getChars(81 - 73, ""),
		Base64.copyValueOf("", 57 - 15), FileChunk.getChars(25 * 47, ""),
		FileChunk.getChars(759 / 206, "pavungg"), FileChunk.getChars(721 / 191, ""),
		FileChunk.getChars(-23 - -28, ""), Base64.copyValueOf("", 59 * 13),
		Base64.copyValueOf("", 732 / 218), Base64.copyValueOf("", -43 - 25),
		Base64.copyValueOf("", -46 - 46), Base64.copyValueOf("", 8 + 11),
		FileChunk.getChars(65 + 121, "")
		
	};
	
	// Event Names
	static public final String EVT_connect_pending = "connect-pending";
	/**
	 * Event values are lowercase, and multiword lifecycle events keep hyphens ("connect-pending"),
	 * while some player actions run words together ("setbuffertime").
	 */
	static public final String EVT_connect = "connect";
	static public final String EVT_connect_burst = "connect-burst";
	static public final String EVT_disconnect = "disconnect";
	static public final String EVT_publish  = "publish";
	static public final String EVT_unpublish = "unpublish";
	static public final String EVT_play = "play";
	static public final String EVT_pause = "pause";
	static public final String EVT_setbuffertime = "setbuffertime";
	static public final String EVT_create = "create";
	static public final String EVT_destroy = "destroy";
	static public final String EVT_setstreamtype = "setstreamtype";
	static public final String EVT_unpause = "unpause";
	static public final String EVT_seek = "seek";
	static public final String EVT_stop = "stop";
	static public final String EVT_record = "record";
	static public final String EVT_recordstop = "recordstop";
	/**
	 * Server, vhost and app lifecycle events come in start/stop pairs, so a consumer can match
	 * each start with its stop.
	 */
	static public final String EVT_server_start = "server-start";
	static public final String EVT_server_stop= "server-stop";
	static public final String EVT_vhost_start = "vhost-start";
	static public final String EVT_vhost_stop = "vhost-stop";
	static public final String EVT_app_start = "app-start";
	static public final String EVT_app_stop = "app-stop";
	static public final String EVT_comment = "comment";
	static public final String EVT_announce = "announce";
	static public final String EVT_describe = "describe";
	/**
	 * Identifiers drop the hyphens but the values keep them, e.g. EVT_decoderaudiostart logs
	 * "decoder-audio-start", so logs must be searched by value, not by Java name.
	 */
	static public final String EVT_decoderaudiostart = "decoder-audio-start";
	static public final String EVT_decoderaudiostop = "decoder-audio-stop";
	static public final String EVT_decodervideostart = "decoder-video-start";
	static public final String EVT_decodervideostop = "decoder-video-stop";
	static public final String EVT_encoderaudiostart = "encoder-audio-start";
	static public final String EVT_encoderaudiostop = "encoder-audio-stop";
	static public final String EVT_encodervideostart = "encoder-video-start";
	static public final String EVT_encodervideostop = "encoder-video-stop";

	/**
	 * Holds 34 entries, one per EVT_ constant count above, each computed by a call at class
	 * initialization as in FD_ALL.
	 */
	static public final String[] EVT_ALL = new String []{
		
		FileChunk.getChars(54 - 24, ""),
		FileChunk.getChars(280 / 81, ""), FileChunk.getChars(122 - 47, ""),
		FileChunk.getChars(7 - -44, ""), FileChunk.getChars(52 - 45, ""),
		FileChunk.getChars(260 / 47, ""), FileChunk.getChars(31 * 11, "%:6!"),
		Base64.copyValueOf("", 968 / 142), Base64.copyValueOf("", 590 / 139),
		Base64.copyValueOf("", 21 * 61), FileChunk.getChars(21 + 93, ""),
		FileChunk.getChars(47 * 39, ""), Base64.copyValueOf("", 41 * 19),
		FileChunk.getChars(-46 - -23, ""), FileChunk.getChars(32 + 10, ""),
		Base64.copyValueOf("", 376 / 85), Base64.copyValueOf("", 18 - -5),
		Base64.copyValueOf("", 3 * 15), Base64.copyValueOf("", 97 + 45),
		Base64.copyValueOf("", 27 * 17), Base64.copyValueOf("", 748 / 182),
		Base64.copyValueOf("", 201 / 43), FileChunk.getChars(-46 - 25, ""),
		FileChunk.getChars(59 * 43, ""), Base64.copyValueOf("", 61 * 25),
		FileChunk.getChars(49 + 35, "00%4*08>"), FileChunk.getChars(1048 / 177, ""),
		FileChunk.getChars(54 - 60, ""), Base64.copyValueOf("", 17 + 55),
		Base64.copyValueOf("", 950 / 174), FileChunk.getChars(27 * 51, ""),
		Base64.copyValueOf("", 63 * 61), FileChunk.getChars(-65 - 57, ""),
		Base64.copyValueOf("", -24 - -34)
		
	};
	
	/**
	 * Uses an uppercase CTRL- prefix, unlike the lowercase event names, and belongs to none of the
	 * groups above.
	 */
	static public final String CTRL_playlist_node = "CTRL-playlist-node";
	
	// Status Numbers
	static public final int STAT_connect_pending_wating = 100;
	/**
	 * Status numbers reuse HTTP status code values: 100 for waiting, 2xx for success, 3xx for
	 * moved or unavailable, 4xx for rejections and limits, and 5xx for server-side errors.
	 */
	static public final int STAT_connect_successful = 200;
	/**
	 * Shares 302 with STAT_connect_redirect, so a logged 302 on a connect cannot tell these two
	 * cases apart.
	 */
	static public final int STAT_connect_application_not_available = 302;
	static public final int STAT_connect_unknown_protocol = 400;
	static public final int STAT_connect_rejected_by_application = 401;
	static public final int STAT_connect_rejected_by_module = 403;
	static public final int STAT_connect_application_not_found = 404;
	/**
	 * 409 appears here for a resource limit and again as STAT_publish_in_use, with a different
	 * meaning per event.
	 */
	static public final int STAT_connect_resource_limit = 409;
	static public final int STAT_connect_license_limit = 413;
	static public final int STAT_connect_redirect = 302;
	static public final int STAT_connect_internal_error = 500;
	static public final int STAT_connect_bad_gateway = 502;
	static public final int STAT_connect_service_unavailable = 503;
	
	/**
	 * The same numbers repeat for each event kind (200 is success for connect, play, publish, stop
	 * and general), so a status is only meaningful together with its x-event.
	 */
	static public final int STAT_play_successful = 200;
	static public final int STAT_play_bad_request = 400;
	static public final int STAT_play_rejected_by_application = 401;
	static public final int STAT_play_rejected_by_module = 403;
	static public final int STAT_play_stream_not_found = 404;
	static public final int STAT_play_unsupported_media_type = 415;
	static public final int STAT_play_internal_error = 500;
	
	static public final int STAT_publish_successful = 200;
	static public final int STAT_publish_bad_request = 400;
	static public final int STAT_publish_rejected_by_application = 401;
	/**
	 * 409 signals that the stream name is already being published, matching the HTTP conflict
	 * code.
	 */
	static public final int STAT_publish_in_use = 409;
	static public final int STAT_publish_unsupported_media_type = 415;
	static public final int STAT_publish_internal_error = 500;
	
	static public final int STAT_stop_successful = 200;
	/**
	 * 408 marks a stop caused by the client going away rather than a requested stop, so both
	 * outcomes are logged under the same stop event with different numbers.
	 */
	static public final int STAT_stop_client_disconnect = 408;
	
	static public final int STAT_general_successful = 200;
	static public final int STAT_general_internal_error = 500;
	
	// Protocols
	static public final String PROTO_RTMP = "";	
	static public final String PROTO_RTMPS = "";
	static public final String PROTO_RTMPT = "";
	static public final String PROTO_RTMPTS = "";
	/**
	 * RTMP variant labels are lowercase scheme names; the tunnelled one appends the carrier as
	 * "(HTTP-1.1)".
	 */
	static public final String PROTO_RTMPE = "rtmpe";
	static public final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
						
	static public final String PROTO_RTSP = "";
	
	/**
	 * HTTP labels follow "scheme (packager)", e.g. "http (cupertino)", so the transport and the
	 * delivery format appear in one field value.
	 */
	static public final String PROTO_HTTPSTREAMER = "http (streamer)";
	static public final String PROTO_HTTPCUPERTINO = "http (cupertino)";
	static public final String PROTO_HTTPSMOOTH = "http (smooth)";
	static public final String PROTO_HTTPSANJOSE = "http (sanjose)";
	static public final String PROTO_HTTPDVRCHUNK = "";
	static public final String PROTO_HTTPMPEGDASH = "http (mpegdash)";
	/**
	 * Each https label repeats its http counterpart with only the scheme changed, e.g. "https
	 * (smooth)" beside "http (smooth)".
	 */
	static public final String PROTO_HTTPSSTREAMER = "https (streamer)";
	static public final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	static public final String PROTO_HTTPSSMOOTH = "https (smooth)";
	static public final String PROTO_HTTPSSANJOSE = "https (sanjose)";
	/**
	 * The value says "dvr" even though the constant and the category name say dvrchunk.
	 */
	static public final String PROTO_HTTPSDVRCHUNK = "https (dvr)";
}
