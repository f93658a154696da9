/*
 * Collects the shared constants of the Netview protocol client. These cover length bounds and
 * regex patterns for user input, default names and locales, packet and buffer sizes, NAT type
 * values, packet type codes for request and acknowledgement exchanges, local error codes, and
 * connection, session, task and audio/video modes. The class has no state and no methods. Other
 * code reads these static finals directly, so one value change affects every user of it.
 */
package com.belvenix.net;

public class Const {
	/**
	 * Minimum and maximum lengths come in pairs per field. For example, a password is bounded by 6
	 * and 20 characters and an email by 5 and 64. The regex patterns at the end of the class cover
	 * format, and these cover length.
	 */
	public static final int NV_USERNAME_MIN_LENGTH = 3;
	public static final int NV_USERNAME_MAX_LENGTH = 20;
	public static final int NV_CAMERANAME_MIN_LENGTH = 1;
	public static final int NV_CAMERANAME_MAX_LENGTH = 20;
	public static final int NV_CAMERAID_MIN_LENGTH = 1;
	public static final int NV_CAMERAID_MAX_LENGTH = 20;
	public static final int NV_PASSWORD_MIN_LENGTH = 6;
	public static final int NV_PASSWORD_MAX_LENGTH = 20;
	public static final int NV_EMAIL_MIN_LENGTH = 5;
	public static final int NV_EMAIL_MAX_LENGTH = 64;
	
	
	
	public static final String DEFAULT_RECOVER_MAIL_SENDER = "do_not_reply@mailer.example";
	public static final String DEFAULT_APP_NAME = "MyNetVue";
	public static final String DEFAULT_APP_UAID = "YOUR_APP_UAID";
	public static final String DEFAULT_CLIENT_UCID = "YOUR_CLIENT_UCID";
	/**
	 * CLIENT_LOCALE_EN is defined as this constant rather than as its own literal, so changing the
	 * default locale also changes the English locale code.
	 */
	public static final String DEFAULT_LOCALE_NAME = "en";
	public static final String CLIENT_LOCALE_CN = "cn";
	public static final String CLIENT_LOCALE_EN = DEFAULT_LOCALE_NAME;
	public static final String PHONE_CAMERA_ID_PREFIX = "NVPCAM";
	
	/**
	 * The LAN timeout, 2000, is half the general one, 4000.
	 */
	public static final int NETVIEW_LAN_SOCKET_TIMEOUT = 2000;
	public static final int NETVIEW_SOCKET_TIMEOUT = 4000;
	/**
	 * Session type codes are spaced by ten (1, 11, 21, 31) and do not match the CONNECT_MODE
	 * values further down (0 to 3), so the two sets cannot be used in place of each other.
	 */
	public static final int SESSION_TYPE_TCPLAN = 1;
	public static final int SESSION_TYPE_UDPNAT = 11;
	public static final int SESSION_TYPE_TCPTRA = 21;
	public static final int SESSION_TYPE_TCPUPNP = 31;

	public static final int NETVIEW_PKTHEAD_SIZE = 16;
	public static final int NETVIEW_UUID_SIZE = 16;
	public static final int NETVIEW_MAXID_SIZE = 16;
	public static final int NETVIEW_COMMAND_SIZE = 512;
	/**
	 * The full command packet size is header plus command body: 16 + 512 = 528.
	 */
	public static final int NETVIEW_CMDPKT_SIZE = NETVIEW_PKTHEAD_SIZE + NETVIEW_COMMAND_SIZE;
	/**
	 * 65536 is 2^16.
	 */
	public static final int NETVIEW_PAYLOAD_SIZE = 65536;
	/**
	 * 8 is the byte length of a DES key. 32 is the length of an MD5 digest written as hex
	 * characters (16 bytes, two characters each).
	 */
	public static final int NETVIEW_DESKEY_SIZE = 8;
	public static final int NETVIEW_MD5SUM_SIZE = 32;
	/**
	 * 0x9f is 159, one below LOCAL_ERR_UNKNOWN (160).
	 */
	public static final int NETVIEW_BRR_ERR_UNKNOWN = 0x9f;
	
	/* NAT types */
	public static final int NETVIEW_NULL_NAT = 1;
	/**
	 * Each NAT type value here is a single bit (1, 2, 4, 8, 32). NETVIEW_ARC_NAT further down
	 * supplies 16, and NETVIEW_FC_ARC_NAT (48) equals 32 | 16.
	 */
	public static final int NETVIEW_SYMIP_NAT = 2;
	public static final int NETVIEW_SYM_NAT = 4;
	public static final int NETVIEW_PRC_NAT = 8;
	public static final int NETVIEW_FC_NAT = 32;
	
	/* header type */
	public static final int NETVIEW_ERR_PKT = 1;
	/**
	 * The header type codes 1 to 3 sit below the request and acknowledgement ranges.
	 */
	public static final int NETVIEW_OOK_PKT = 2;
	public static final int NETVIEW_CLIENT_HTBEAT_PKT = 3;
	
	/**
	 * Most exchanges define the acknowledgement as request + 1. For example, LOGIN_REQPKT 100
	 * gives LOGIN_ACKPKT 101. Pairs interleave, with register at 98/99 just below login, so a new
	 * pair needs two free consecutive numbers.
	 */
	public static final int NETVIEW_LOGIN_REQPKT = 100;
	public static final int NETVIEW_LOGIN_ACKPKT = NETVIEW_LOGIN_REQPKT + 1;
	
	public static final int NETVIEW_REGISTER_REQPKT = 98;
	public static final int NETVIEW_REGISTER_ACKPKT = NETVIEW_REGISTER_REQPKT + 1;
	
	public static final int NETVIEW_REMOVE_FDCAM_REQPKT = 102;
	public static final int NETVIEW_REMOVE_FDCAM_ACKPKT = NETVIEW_REMOVE_FDCAM_REQPKT + 1;
	
	public static final int NETVIEW_SHARECAM_REQPKT = 104;
	public static final int NETVIEW_SHARECAM_ACKPKT = NETVIEW_SHARECAM_REQPKT + 1;
	
	public static final int NETVIEW_RVKCAM_REQPKT = 106;
	public static final int NETVIEW_RVKCAM_ACKPKT = NETVIEW_RVKCAM_REQPKT + 1;
	
	public static final int NETVIEW_MYCAM_LIST_REQPKT = 112;
	public static final int NETVIEW_MYCAM_LIST_ACKPKT = NETVIEW_MYCAM_LIST_REQPKT + 1;
	
	public static final int NETVIEW_SHAREDCAM_LIST_REQPKT = 114;
	public static final int NETVIEW_SHAREDCAM_LIST_ACKPKT = NETVIEW_SHAREDCAM_LIST_REQPKT + 1;
	
	public static final int NETVIEW_FRIENDCAM_LIST_REQPKT = 116;
	public static final int NETVIEW_FRIENDCAM_LIST_ACKPKT = NETVIEW_FRIENDCAM_LIST_REQPKT + 1;
	
	public static final int NETVIEW_SELECTSERVER_REQPKT = 118;
	public static final int NETVIEW_SELECTSERVER_ACKPKT = NETVIEW_SELECTSERVER_REQPKT + 1;
	
	public static final int NETVIEW_SELECTHOSTINGSERVER_REQPKT = 120;
	public static final int NETVIEW_SELECTHOSTINGSERVER_ACKPKT = NETVIEW_SELECTHOSTINGSERVER_REQPKT + 1;
	
	/**
	 * Client session setup codes live in the low range: TCP LAN 14/15, TCP transfer 16/17, login
	 * 4/5, UDP NAT 6/7.
	 */
	public static final int NETVIEW_CLIENT_TCPLANREQ_PKT = 14;
	public static final int NETVIEW_CLIENT_TCPLANACK_PKT = NETVIEW_CLIENT_TCPLANREQ_PKT + 1;
	
	public static final int NETVIEW_CLIENT_TCPTRAREQ_PKT = 16;
	public static final int NETVIEW_CLIENT_TCPTRAACK_PKT = NETVIEW_CLIENT_TCPTRAREQ_PKT + 1;
	
	/**
	 * This code has the same value, 4, as NETVIEW_CAMERA_LOGIN_REQPKT, and the acknowledgement 5
	 * is also shared. A switch on packet type therefore cannot list both as separate case labels.
	 */
	public static final int NETVIEW_CLIENT_LOGIN_REQPKT = 4;
	public static final int NETVIEW_CLIENT_LOGIN_ACKPKT = NETVIEW_CLIENT_LOGIN_REQPKT + 1;
	
	public static final int NETVIEW_CLIENT_UDPNATREQ_PKT = 6;
	public static final int NETVIEW_CLIENT_UDPNATACK_PKT = NETVIEW_CLIENT_UDPNATREQ_PKT + 1;
	
	public static final int NETVIEW_CLIENTGET_MEMBER_SETTING_REQPKT = 143;
	public static final int NETVIEW_CLIENTGET_MEMBER_SETTING_ACKPKT = NETVIEW_CLIENTGET_MEMBER_SETTING_REQPKT + 1;
	
	public static final int NETVIEW_ADDCAM_REQPKT = 108;
	public static final int NETVIEW_ADDCAM_ACKPKT = NETVIEW_ADDCAM_REQPKT + 1;
	
	public static final int NETVIEW_CAMERA_LOGIN_REQPKT = 4;
	public static final int NETVIEW_CAMERA_LOGIN_ACKPKT = NETVIEW_CAMERA_LOGIN_REQPKT + 1;
	
	public static final int NETVIEW_CAMERAGET_HOSTSERVER_REQPKT = 139;
	public static final int NETVIEW_CAMERAGET_HOSTSERVER_ACKPKT = NETVIEW_CAMERAGET_HOSTSERVER_REQPKT + 1;
	
	public static final int NETVIEW_CLIENTGET_CAMERA_ISON_REQPKT = 141;
	public static final int NETVIEW_CLIENTGET_CAMERA_ISON_ACKPKT = NETVIEW_CLIENTGET_CAMERA_ISON_REQPKT + 1;
	
	public static final int NETVIEW_NVRGET_MEMBERINFO_REQPKT = 167;
	public static final int NETVIEW_NVRGET_MEMBERINFO_AKCPKT = NETVIEW_NVRGET_MEMBERINFO_REQPKT + 1;
	
	public static final int NETVIEW_CAMERA_AUTH_NVR_REQPKT = 158;
	public static final int NETVIEW_CAMERA_AUTH_NVR_ACKPKT = NETVIEW_CAMERA_AUTH_NVR_REQPKT + 1;
	
	public static final int NETVIEW_CAMERA_TH_REPORT_REQPKT = 160;
	public static final int NETVIEW_CAMERA_TH_REPORT_ACKPKT = NETVIEW_CAMERA_TH_REPORT_REQPKT + 1;
	/**
	 * 162 has no acknowledgement constant defined. The next code, 163, starts the
	 * newest-temperature-humidity pair.
	 */
	public static final int NETVIEW_CAMERA_TH_EXDETECTED_REQPKT = 162;
	
	public static final int NETVIEW_CLIENTGET_NEWEST_TH_REQPKT = 163;
	public static final int NETVIEW_CLIENTGET_NEWEST_TH_ACKPKT = NETVIEW_CLIENTGET_NEWEST_TH_REQPKT + 1;
	
	/**
	 * The request (165) and acknowledgement (166) of this exchange carry different prefixes but
	 * still follow the request + 1 numbering.
	 */
	public static final int NETVIEW_CLIENTSET_TH_THRESHOLD_REQPKT = 165;
	public static final int NETVIEW_CAMERASET_TH_THRESHOLD_ACKPKT = 166;
	public static final int NETVIEW_CAMERA_MOVEDETECT_REQPKT = 122;
	
	public static final int NETVIEW_NVRGET_CAMERALIST_REQPKT = 169;
	public static final int NETVIEW_NVRGET_CAMERALIST_ACKPKT = NETVIEW_NVRGET_CAMERALIST_REQPKT + 1;
	
	public static final int NETVIEW_NVR_PAIR_CAMERA_REQPKT = 156;
	public static final int NETVIEW_NVR_UNPAIR_CAMERA_REQPKT = 157;
	
	/**
	 * From here on, most pairs are written as two literal numbers instead of request + 1, so
	 * renumbering one code means editing its partner by hand.
	 */
	public static final int NETVIEW_CAMERAGET_DATETIME_REQPKT = 149;
	public static final int NETVIEW_CAMERAGET_DATETIME_ACKPKT  = 150;
	public static final int NETVIEW_CAMERAGET_UPDATE_REQPKT = 151;
	public static final int NETVIEW_CAMERAGET_UPDATE_ACKPKT = 152;
	
	public static final int NETVIEW_CLIENTGET_UPDATE_REQPKT = 171;
	public static final int NETVIEW_CLIENTGET_UPDATE_ACKPKT = 172;
	
	public static final int NETVIEW_CLIENTSET_DELALERT_REQPKT = 173;
	
	public static final int NETVIEW_CAMERAGET_CONFIG_REQPKT = 153;
	public static final int NETVIEW_CAMERAGET_CONFIG_ACKPKT = 154;
	public static final int NETVIEW_CAMERADO_RESTART_ACKPKT = 155;
	
	/**
	 * 183 is a camera-side report, while 184/185 form the client request and acknowledgement pair
	 * for the same SD state.
	 */
	public static final int NETVIEW_CAMERA_SD_STATE_REQPKT = 183;
	public static final int NETVIEW_CLIENT_CAMERASD_STATE_REQPKT = 184;
	public static final int NETVIEW_CLIENT_CAMERASD_STATE_ACKPKT = 185;
	
	public static final int NETVIEW_CLIENTGET_CAMERA_COMMONDATA_REQPKT = 186;
	public static final int NETVIEW_CLIENTGET_CAMERA_COMMONDATA_ACKPKT = 187;
	
	/**
	 * The client-to-camera common data exchange uses 181/182, below the client fetch pair 186/187.
	 */
	public static final int NETVIEW_CLIENTSEND_COMMONDATA_TOCAMERA_REQPKT = 181;
	public static final int NETVIEW_CAMERA_RECV_COMMONDATA_FROMCLIENT_ACKPKT = 182;
	
	public static final int NETVIEW_CLIENTGET_AWSTOKEN_REQPKT = 145;
	public static final int NETVIEW_CLIENTGET_AWSTOKEN_ACKPKT = 146;
	
	public static final int NETVIEW_CLIENTGET_CAMERA_ROMVER_REQPKT = 174;
	public static final int NETVIEW_CLIENTGET_CAMERA_ROMVER_ACKPKT = 175;
	
	/**
	 * The second login and logout exchanges run consecutively from 176 to 180, with the
	 * registration request at 180 having no acknowledgement constant.
	 */
	public static final int NETVIEW_CLIENT_LOGIN2_REQPKT = 176;
	public static final int NETVIEW_CLIENT_LOGIN2_ACKPKT = 177;
	public static final int NETVIEW_CLIENT_LOGOUT2_REQPKT = 178;
	public static final int NETVIEW_CLIENT_LOGOUT2_ACKPKT = 179;
	public static final int NETVIEW_CLIENT_REGPNS2_REQPKT = 180;
	
	/**
	 * These are short string keys for the common data exchange, not packet codes. Each is a
	 * distinct literal, so they can serve as map keys without collision.
	 */
	public static final String NETVIEW_KEY_CLIENTGET_CAMERA_COMMONDATA_ISONLINE = "online";
	public static final String NETVIEW_KEY_CLIENTGET_CAMERA_COMMONDATA_CURRROMVER = "curom";
	public static final String NETVIEW_KEY_CLIENTGET_CAMERA_COMMONDATA_TOROMVER = "torom";
	public static final String NETVIEW_KEY_CLIENTGET_CAMERA_COMMONDATA_STORAGE = "stor";
	public static final String NETVIEW_KEY_CLIENTGET_CAMERA_COMMONDATA_APPSERVER = "apps";
	
	/**
	 * In each PREROM/PREID pair, the PREID string is numerically one more than its PREROM, for
	 * example "00" and "01", or "06" and "07". The two sets reuse the same strings: "01" is both
	 * PREROM_CAMERA_2_AV_IR and PREID_CAMERA_1_VIDEO. A value's meaning therefore depends on which
	 * set it is compared against. The comparisons are string equality, not numeric.
	 */
	public static final String PREROM_CAMERA_1_VIDEO = "00";
	public static final String PREID_CAMERA_1_VIDEO = "01";
	public static final String PREROM_CAMERA_2_AV_IR = "01";
	public static final String PREID_CAMERA_2_AV_IR = "02";
	public static final String PREROM_BOX_1_NVR = "02";
	public static final String PREID_BOX_1_NVR = "03";
	public static final String PREROM_CAMERA_3_PTZ = "03";
	public static final String PREID_CAMERA_3_PTZ = "04";
	public static final String PREROM_CAMERA_4_BABY = "04";
	public static final String PREID_CAMERA_4_BABY = "05";
	public static final String PREROM_CAMERA_5_BABY = "06";
	public static final String PREID_CAMERA_5_BABY = "07";
	public static final String PREROM_ROBOT_1_CAR = "05";
	public static final String PREID_ROBOT_1_CAR = "06";
	public static final String PREROM_CAMERA_6_PHONE = "07";
	public static final String PREID_CAMERA_6_PHONE = "08";
	
	/**
	 * Codes 35 to 41 follow request + 1, with the payload data code 41 standing alone after them.
	 */
	public static final int NETVIEW_SYSINFO_REQPKT = 35;
	public static final int NETVIEW_SYSINFO_ACKPKT = NETVIEW_SYSINFO_REQPKT + 1;
	public static final int NETVIEW_WLSINFO_REQPKT = 37;
	public static final int NETVIEW_WLSINFO_ACKPKT = NETVIEW_WLSINFO_REQPKT + 1;
	public static final int NETVIEW_UPDATE_REQPKT = 39;
	public static final int NETVIEW_UPDATE_ACKPKT = NETVIEW_UPDATE_REQPKT + 1;
	public static final int NETVIEW_PAYLOAD_DTPKT = 41;
	
	/**
	 * Codes 42 to 54 are each used once, except 47, which appears twice below.
	 */
	public static final int NETVIEW_CLIENT_REQCMD_PKT = 42;
	public static final int NETVIEW_CLIENT_ACKCMD_PKT = 43;
	public static final int NETVIEW_SESSION_CLOSED_PKT = 44;
	public static final int NETVIEW_SESSION_REGISTER_PKT = 45;
	public static final int NETVIEW_SESSION_UNREGISTER_PKT = 46;
	public static final int NETVIEW_CLIENT_INFO_PKT = 47;
	/**
	 * This is the same value, 47, as NETVIEW_CLIENT_INFO_PKT, so the packet code alone does not
	 * tell a client info packet from a camera info packet.
	 */
	public static final int NETVIEW_CAMERA_INFO_PKT = 47;
	public static final int NETVIEW_CLTISONLINE_PKT = 48;
	public static final int NETVIEW_NORMAL_TRAN_CHANNEL_CREATED_INFO_PKT = 49;
	public static final int NETVIEW_CLIENT_RELOGIN_REQPKT = 50;
	
	public static final int NETVIEW_TRANSERVER_STARTSESSION_INFOPKT = 51;
	public static final int NETVIEW_TRANSERVER_ENDSESSION_INFOPKT = 52;
	public static final int NETVIEW_TRANSERVER_CLIENT_LOGIN_PKT = 53;
	public static final int NETVIEW_TRANSERVER_CAMERA_LOGIN_PKT = 54;
	
	public static final int NETVIEW_REMOVE_MYCAM_REQPKT = 110;
	public static final int NETVIEW_REMOVE_MYCAM_ACKPKT = NETVIEW_REMOVE_MYCAM_REQPKT + 1;
	
	public static final int NETVIEW_CLIENT_REGPNS_REQPKT = 123;
	
	public static final int NETVIEW_CLIENT_GETCAMERASETTING_REQPKT = 124;
	public static final int NETVIEW_CLIENT_GETCAMERASETTING_ACKPKT = NETVIEW_CLIENT_GETCAMERASETTING_REQPKT + 1;
	
	public static final int NETVIEW_CLIENT_SETCAMERAPNSSETTING_REQPKT = 126;
	
	public static final int NETVIEW_CLIENT_GETMOVELIST_REQPKT = 127;
	public static final int NETVIEW_CLIENT_GETMOVELIST_ACKPKT = NETVIEW_CLIENT_GETMOVELIST_REQPKT + 1;
	
	public static final int NETVIEW_CLIENT_SETCAMERALOCALSETTING_REQPKT = 129;
	
	/**
	 * Here the acknowledgement (131) is declared before its request (130), but the values still
	 * keep acknowledgement = request + 1, as does the IR pair 132/133.
	 */
	public static final int NETVIEW_SETCAMERA_ALERT_ACKPKT = 131;
	public static final int NETVIEW_CLIENT_SETCAMERAALERT_REQPKT = 130;
	
	public static final int NETVIEW_SETCAMERAIR_ACKPKT = 133;
	public static final int NETVIEW_CLIENT_SETCAMERAIR_REQPKT = 132;
	
	public static final int NETVIEW_CHANGE_USERPASS_REQPKT = 134;
	public static final int NETVIEW_CHANGE_CAMNAME_REQPKT = 135;
	public static final int NETVIEW_RECOVER_USERPASS_REQPKT = 136;
	
	public static final int NETVIEW_GETCAMERA_LIVEINFO_REQPKT = 137;
	public static final int NETVIEW_GETCAMERA_LIVEINFO_ACKPKT = NETVIEW_GETCAMERA_LIVEINFO_REQPKT + 1;
	
	public static final int NETVIEW_CLIENT_SETCAMERA_AUDIO_ON_REQPKT = 147;
	public static final int NETVIEW_SETCAMERA_AUDIO_ON_ACKPKT = 148;
	
	/**
	 * NETVIEW_ARC_NAT 16 fills the bit between NETVIEW_PRC_NAT 8 and NETVIEW_FC_NAT 32.
	 * NETVIEW_CAMERA_ENCFLAG 17 is not a single bit, so it cannot be tested with a single-bit
	 * mask.
	 */
	public static final int NETVIEW_ARC_NAT = 16;
	public static final int NETVIEW_CAMERA_ENCFLAG = 17;
	public static final int NETVIEW_FC_ARC_NAT = 48;
	
	/**
	 * The NAT check exchanges use consecutive pairs from 18 to 27, with an even request and an odd
	 * acknowledgement, for example FCNAT 20/21.
	 */
	public static final int NETVIEW_CHKNAT_REQPKT = 18;
	public static final int NETVIEW_CHKNAT_ACKPKT = NETVIEW_CHKNAT_REQPKT + 1;
	
	public static final int NETVIEW_FCNAT_REQPKT = 20;
	public static final int NETVIEW_FCNAT_ACKPKT = NETVIEW_FCNAT_REQPKT + 1;
	
	public static final int NETVIEW_SYMNAT_REQPKT = 22;
	public static final int NETVIEW_SYMNAT_ACKPKT = NETVIEW_SYMNAT_REQPKT + 1;
	
	public static final int NETVIEW_ARCNAT_REQPKT = 24;
	public static final int NETVIEW_ARCNAT_ACKPKT = NETVIEW_ARCNAT_REQPKT + 1;
	
	public static final int NETVIEW_PRCNAT_REQPKT = 26;
	public static final int NETVIEW_PRCNAT_ACKPKT = NETVIEW_PRCNAT_REQPKT + 1;
	
	public static final int NETVIEW_NATTYPE_PKT = 28;
	
	public static final int NETVIEW_NATTRAV_REQPKT = 29;
	public static final int NETVIEW_NATTRAV_ACKPKT = NETVIEW_NATTRAV_REQPKT + 1;
	
	/**
	 * Transfer channel allocate and free codes alternate: TCP 31/32, then UDP 33/34.
	 */
	public static final int NETVIEW_TCPTRA_ALLOC_PKT = 31;
	public static final int NETVIEW_TCPTRA_FREE_PKT = 32;
	public static final int NETVIEW_UDPTRA_ALLOC_PKT = 33;
	public static final int NETVIEW_UDPTRA_FREE_PKT = 34;
	
	public static final int NETVIEW_UDPNAT_TASK_TRYPKT = 55;
	public static final int NETVIEW_UDPNAT_TASK_ACKPKT = 56;
	
	/**
	 * The local error codes run consecutively from 160 to 168. Some of these values are also
	 * packet type codes, for example NETVIEW_CAMERA_TH_REPORT_REQPKT 160. The field a number came
	 * from decides which meaning applies.
	 */
	public static final int LOCAL_ERR_UNKNOWN = 160;
	public static final int LOCAL_ERR_SEND_FAILED = 161;
	public static final int LOCAL_ERR_RECV_FAILED = 162;
	public static final int LOCAL_ERR_TASK_CANCELLED = 163;
	public static final int LOCAL_ERR_NETWORK_EXCEPTION = 164;
	public static final int LOCAL_ERR_RECV_DATA_INVALID = 165;
	public static final int LOCAL_ERR_INVALID_NVUSER_CREDENTIAL = 166;
	public static final int LOCAL_ERR_INVALID_REQUESTMAKER = 167;
	public static final int LOCAL_ERR_UCID_ERROR = 168;
	

	
	/**
	 * -1 marks an unknown mode, and 0 to 2 are actual transports. CONNECT_MODE_FAILED, 3, is a
	 * result and not a transport.
	 */
	public static final int CONNECT_MODE_UNKNOWN = -1;
	public static final int CONNECT_MODE_TCPLAN = 0;
	public static final int CONNECT_MODE_UDP = 1;
	public static final int CONNECT_MODE_TCPTRAN = 2;
	public static final int CONNECT_MODE_FAILED = 3;
	
	public static final int NPT_CAMERA = 2;
	public static final int NPT_VIDEO_DATA = 4;
	public static final int NPT_AUDIO_DATA = 5;
	public static final int CPT_VIDEO_INFO = 16;
	public static final int CPT_VIDEO_SELECT = 18;
	
	/**
	 * 255 is the largest value an unsigned byte can hold.
	 */
	public static final int NETVIEW_ERR_UNEXCEPT_BUSINESS = 255;
	
	/* task types */
	public static final int TASK_TYPE_UNKNOWN = 0;
	/**
	 * 0, TASK_TYPE_UNKNOWN just above, is the unset value. Real task kinds run from 1 to 7.
	 */
	public static final int TASK_TYPE_LIVING = 1;
	public static final int TASK_TYPE_REPLAY = 2;
	public static final int TASK_TYPE_CONFIG_WIFI = 3;
	public static final int TASK_TYPE_DOWNLOAD = 4;
	public static final int TASK_TYPE_UPDATE_FIRMWARE = 5;
	public static final int TASK_TYPE_NVRFS = 6;
	public static final int TASK_TYPE_NVR_TRANSPORT = 7;
	
	/**
	 * As with task types, 0 means unknown. Modes 1 to 4 cover both streams, video only, audio only
	 * and neither.
	 */
	public static final int AV_MODE_UNKNOWN = 0;
	public static final int AV_MODE_VIDEO_AUDIO = 1;
	public static final int AV_MODE_VIDEO_ONLY = 2;
	public static final int AV_MODE_AUDIO_ONLY = 3;
	public static final int AV_MODE_NO_AV = 4;
	
	/**
	 * \w matches ASCII letters, digits and underscore by default, and the anchors require the
	 * whole string to match. For example, "cam_01" passes but "cam-01" and the empty string fail.
	 */
	public static final String NV_USERNAME_PATTERN = "^[\\w]+$";
	public static final String NV_EMAIL_PATTERN = "^[^@]+@[^@]+$";
	
}
