/*
 * Declares the integer codes that tag messages passed around the client; MessageCommand, for
 * instance, sends PASSIVE_MATCHED_FRIENDS and REVERSE_MATCHED_FRIEND as the what field of Android
 * Handler messages. Every member is a public static final int set from a literal, so each is a
 * compile-time constant. Each one can be a switch case label, and its value is copied into the
 * classes that use it, which must be recompiled when a value changes. Values cluster in 111 to
 * 168, 511 to 803, 1101 to 1313 plus 1621, and 3000 to 4001, but the declaration order does not
 * follow them, so a new code has to be compared against the whole list.
 */
package com.elvara.android;

/**
 * Holds no state or methods; codes are read statically as MessageCode.NAME.
 */
public class MessageCode
{

    /**
     * Most result pairs in the 1200 to 1300 range put success one below failure, as 1279 and 1280
     * do here. SET_BLACKLIST (1242, 1244) and PUBLISHCOMMENT (1205, 1261) do not, so a receiver
     * should not compute one code from the other.
     */
    public static final int GET_PHOTO2_FAIL = 1280;

    public static final int GET_PHOTO2_SUCCESS = 1279;

    /**
     * 已经赞过
     */
    public static final int PRAISE_PHOTO_REPEAT = 1278;

    /**
     * 提交赞失败
     */
    public static final int PRAISE_PHOTO_FAIL = 1277;

    /**
     * 提交赞成功
     */
    public static final int PRAISE_PHOTO_SUCCESS = 1276;

    /**
     * 多点登录
     */
    public static final int MULTI_LOGIN = 1273;

    /**
     * 客户端检查网络
     */
    public static final int CHECK_NETWORK = 1275;

    /**
     * No success code with a matching name is declared; the other LBS codes are 1240 and 1245 to
     * 1247.
     */
    public static final int LBS_FRIEND_BATCH_FAIL = 1274;

    /**
     * 选择的商品数目为0。
     */
    public static final int INVALID_ORDERS = 1270;

    /**
     * 目前网络连接未生效
     */
    public static final int NETWORK_NOT_AVAILABLE = 1272;

    /**
     * 余额不足
     */
    public static final int BLANCE_NOT_ENOUGH = 1269;

    /**
     * 商品不存在
     */
    public static final int GOODS_NOT_EXIST = 1268;

    /**
     * 商城数据刷新
     */
    public static final int PLAZA_REFRESH = 1267;

    /**
     * 商品过期
     */
    public static final int GOODS_EXPIRED = 1271;

    /**
     * 发现朋友的email和注册的不一致
     */
    public static final int FIND_PASSWORD_EMAIL_ERROR = 1266;

    /**
     * 客户端要求取消loginUid请求
     */

    public static final int CANCEL_REQUEST_COMMAND = 1264;

    /**
     * ADD_ATTENTION_SUCCESS is 1239 and ADD_ATTENTION_LIMITED is 1238, so the three attention
     * results cannot be derived from one another by an offset.
     */
    public static final int ADD_ATTENTION_FAIL = 1265;

    /**
     * 分享失败
     */
    public static final int SHARE_FAIL = 1263;

    /**
     * 分享成功
     */
    public static final int SHARE_SUCCESS = 1262;

    /**
     * 上报用户失败
     */
    public static final int REPORT_USER_FAIL = 1260;

    /**
     * 上报用户成功
     */
    public static final int REPORT_USER_SUCCESS = 1259;

    /**
     * 发表评论失败
     */
    public static final int PUBLISHCOMMENT_FAIL = 1261;

    /**
     * 发表评论成功
     */
    public static final int PUBLISHCOMMENT_SUCCESS = 1205;

    /**
     * 人人解绑失败
     */
    public static final int RENREN_UNBIND_FAIL = 1258;

    /**
     * 人人解绑成功
     */
    public static final int RENREN_UNBIND_SUCCESS = 1257;

    /**
     * 微博解绑失败
     */
    public static final int WEIBO_UNBIND_FAIL = 1203;

    /**
     * 微博解绑成功
     */
    public static final int WEIBO_UNBIND_SUCCESS = 1202;

    /**
     * 取信息列表失败
     */
    public static final int GET_INFO_BY_TYPE_FAIL = 1256;

    /**
     * 取信息列表成功
     */
    public static final int GET_INFO_BY_TYPE_SUCCESS = 1255;

    /**
     * 移除关系失败
     */
    public static final int REMOVE_RELATION_FAIL = 1254;

    /**
     * 移除关系成功
     */
    public static final int REMOVE_RELATION_SUCCESS = 1253;

    /**
     * 删除关注成功
     */
    public static final int DEL_ATTENTION_SUCCESS = 1252;

    /**
     * 设置个人属性
     */
    public static final int SET_PROFILE_SUCCESS = 1250;

    /**
     * 设置个人属性不成功
     */
    public static final int SET_PROFILE_FAIL = 1251;

    /**
     * 批量取个人信息成功 *
     */
    public static final int GET_INFO_BY_UID_SUCCESS = 1248;
    /**
     * 批量取个人信息失败 *
     */
    public static final int GET_INFO_BY_UID_FAIL = 1249;

    /**
     * LBS没有更多好友了 *
     */
    public static final int LBS_SEARCH_NO_FRIEND = 1247;
    /**
     * LBS有更多好友返回 *
     */
    public static final int LBS_SEARCH_HAVE_FRIEND = 1246;
    /**
     * LBS附近好友请求失败 *
     */
    public static final int LBS_SEARCH_FAIL = 1245;
    /**
     * 设置黑名单不成功 *
     */
    public static final int SET_BLACKLIST_FAIL = 1244;
    /**
     * 设置黑名单成功 *
     */
    public static final int SET_BLACKLIST_SUCCESS = 1242;
    /**
     * 登陆限制 *
     */
    public static final int LOGIN_LIMITED = 1243;
    /**
     * 用户列表刷新结束 *
     */
    public static final int USER_LIST_REFRESH_FINAL = 1241;
    /**
     * LBS距离返回 *
     */
    public static final int RESP_LBS_DISTANCE = 1240;
    /**
     * 添加关注成功
     */
    public static final int ADD_ATTENTION_SUCCESS = 1239;
    /**
     * 添加关注受限 *
     */
    public static final int ADD_ATTENTION_LIMITED = 1238;
    /** 推广 */
    public static final int PUSH_AD_INTERNALLY = 1237;
    /** 推送广告消息 */
    public static final int PUSH_AD_MESSAGE = 1213;
    // ------------------------------邮箱验证步骤
    // --------------------------------------
    /**
     * comlogin绑定错误 *
     */
    public static final int COMLOGIN_FAILED = 1236;
    /**
     * comlogin绑定成功 *
     */
    public static final int COMLOGIN_SUCCESS = 1235;
    /** 邮箱验证 修改绑定帐户成功 */
    public static final int EMAIL_BIND_SUCCESS = 1234;
    /** 邮箱验证 绑定帐户 修改邮箱帐户核对原密码 */
    public static final int RESP_CHECKOUT_QUERY = 1233;
    /** comlogin2 处理失败返回 */
    public static final int COMLOGIN2_FAIL = 1228;
    /** comlogin2 处理成功返回 */
    public static final int COMLOGIN2_SUCCESS = 1227;
    /** comlogin2 用户名或者密码错误 */
    public static final int COMLOGIN2_USERORPASSWORD_ERROR = 1230;
    /** comlogin2需要链接新的服务器 */
    public static final int COMLOGIN2_REQUEST_NEW_SERVER = 1123;
    /** 邮箱已存在 */
    public static final int REGISTER_EMAIL_EXIST = 1229;
    /** 找回密码成功 */
    public static final int FIND_PASSWORD_SUCCESS = 1231;
    /** 找回密码失败 */
    public static final int FIND_PASSWORD_FAIL = 1232;
    /** 找回密码需要链接新的服务器 */
    public static final int FIND_PASSWORD_NEW_SERVER = 1124;
    // -----------------------------------------------------------------------
    /** 注册短id成功 */
    public static final int QUICK_REGISTER_SUCCESS = 1225;
    /** 注册短ID失败 */
    public static final int QUICK_REGISTER_FAIL = 1226;
    /** 注册短id连接新的服务器 */
    public static final int QUICK_REGISTER_REQUEST_NEW_SERVER = 1122;
    /** 修改密码成功 */
    public static final int MODEFY_PASSWORD_SUCCESS = 1223;
    /** 修改密码失败 */
    public static final int MODEFY_PASSWORD_FAIL = 1224;
    /** 获取聚点相关信息失败 **/
    public static final int GET_KD_FAIL = 1222;
    /** 获取聚点相关信息成功 **/
    public static final int GET_KD_SUCCESS = 1221;
    /** 发送群聊消息给失败 *********/
    public static final int SEND_GROUP_MSG_FAIL = 1220;
    /** 发送群聊消息给成功 *********/
    public static final int SEND_GROUP_MSG_SUCCESS = 1219;

    /** 获取个人信息及分组信息 **/
    public static final int FETCH_PROFILE = 1218;

    /**
     * Network-state codes are scattered: this one, NETWORK_NOT_AVAILABLE at 1272, CHECK_NETWORK at
     * 1275 and NETWORK_NONE at 0x7E (126) must each be matched by name.
     */
    public static final int NETWORK_READY = 1261;
    /**
     * Sits in the low block at 124, next to UN_REGISTER_RETURN_FAIL (123) and PROMPT_INSTALL
     * (0x7D, 125), and far from USER_LIST_REFRESH_FINAL at 1241.
     */
    public static final int USER_LIST_REFRESH = 124;

    /**
     * 处理我收到赠送礼物的返回结果
     **/
    public static final int RESP_RECEIVESENDGIFT_QUERY = 1217;

    /**
     * 处理查看我的插话卡片的返回结果
     **/
    public static final int RESP_CHECKOUTME_QUERY = 1214;

    /**
     * 回复ks插话结果
     **/
    public static final int RESP_UPDATESINFO_QUERY = 0x04B4;

    /**
     * 处理我用积分兑换礼物的结果
     **/
    public static final int SEND_GIFT_SUCCESS = 1211;

    /**
     * 处理我用积分兑换礼物的结果
     **/
    public static final int SEND_GIFT_FAIL = 1212;

    /**
     * 获取积分的结果
     **/
    public static final int RESP_GET_SCORE = 1210;

    /**
     * 本次登陆kkkit的时间线
     **/
    public static final int RESP_KIT_LASTMODEFYTIME = 1208;

    /**
     * 获取订单号失败
     **/
    public static final int GET_ORDERNO_FAIL = 1207;
    /**
     * 0x72 is 114. Hex and decimal literals share the range 111 to 129 here (0x6F is 111, 0x7D to
     * 0x81 are 125 to 129), so convert to one base before picking a new low code.
     */
    public static final int FRIEND_MATCH_REQUEST = 0x72;


	/*说明求友失败*/
    public static final int FRIEND_MATCH_FAILED = 0x80;

    /**
     * 发现朋友连接没有建立，提示用户
     **/
    public static final int PROMPT_WITH_NOT_AHROIZED = 0x81;

    /**
     * 0x7D is 125, between USER_LIST_REFRESH (124) and NETWORK_NONE (0x7E, 126).
     */
    public static final int PROMPT_INSTALL = 0x7D;

    /**
     * Written in decimal, yet 127 falls between the hex neighbours 0x7E (126) and 0x80 (128,
     * FRIEND_MATCH_FAILED).
     */
    public static final int FRIEND_MATCH_RESULT = 127;

    /**
     * At 1141 this lies outside the other friend-match codes 114, 127 and 128.
     */
    public static final int FRIEND_MATCH_FIRST_MAIN_RESULT = 1141;

    public static final int NETWORK_NONE = 0x7E;

    /** 初次进入 Main */
    public static final int USER_ACCESS_MAIN = 0x6F;

    /**
     * 112 is one above USER_ACCESS_MAIN (0x6F, 111) and below FRIEND_MATCH_REQUEST (0x72, 114).
     */
    public static final int REGISTER_REQUEST = 112;

    /**
     * Registration results occupy 120 to 123, each OK one below its FAIL, with registration before
     * unregistration.
     */
    public static final int REGISTER_RETURN_OK = 120;

    public static final int REGISTER_RETURN_FAIL = 121;

    public static final int UN_REGISTER_RETURN_OK = 122;

    public static final int UN_REGISTER_RETURN_FAIL = 123;

    /**
     * 117 sits just under UPDATE_ROSTER (118); 119 is not assigned in this class.
     */
    public static final int REPORT = 117;

    /** 发现朋友需要link新的服务器 */
    public static final int REQ_FIND_FRIENDS = 1105;

    /**
     * Pairs with REQ_FIND_FRIENDS one below it; the other request codes nearby are 1101, 1102 and
     * 1110 to 1112.
     */
    public static final int RESP_FIND_FRIENDS = 1106;

    /**
     * Success and failure for deleting a message comment are 1215 and 1216, between
     * RESP_CHECKOUTME_QUERY (1214) and RESP_RECEIVESENDGIFT_QUERY (1217).
     */
    public static final int DEL_MSGCOMMENT_SUCCESS = 1215;

    public static final int DEL_MSGCOMMENT_FAIL = 1216;

    /**
     * 取关注人信息成功
     **/
    public static final int FETCH_ATTENTION_INFO_SUCCESS = 1290;

    /**
     * 取关注人信息
     **/
    public static final int FETCH_ATTENTION_INFO = 1287;

    /** 好友名片访问 **/
    public static final int FETCH_FRIEND_INFO = 1286;

    /** 好友名片访问成功 **/
    public static final int FETCH_FRIEND_INFO_SUCCESS = 1289;

    /**
     * 有谁关注我
     **/
    public static final int FETCH_CONCERNED_INFO = 1288;

    /**
     * 有谁关注我成功
     **/
    public static final int FETCH_CONCERNED_INFO_SUCCESS = 1291;

    /**
     * 1313 is the largest value in the 1202 to 1313 run. A new code in that run needs a value not
     * yet taken, and searching the numbers finds one more surely than reading the neighbouring
     * declarations.
     */
    public static final int HAVE_NEW_NOTIFICATION_MSG = 1313;
    /** 设置备注成功 ***/
    public static final int SET_FRIEND_REMARK_SUCCESS = 1302;
    /** 设置备注失败 ***/
    public static final int SET_FRIEND_REMARK_FAIL = 1303;
    /** 拉去系统消息通知成功 ***/
    public static final int REFRESH_SYSTEM_NOTIFICATION_MSG = 1301;
    /** 图像设置失败 **/
    public static final int SET_PHOTOID_FAIL = 1300;
    /** 图像设置成功 **/
    public static final int SET_PHOTOID_SUCCESS = 1299;

    /** 让客户端清空pass info **/
    public static final int CLEAR_PASS_INFO = 1292;
    /** REV:向上推送 **/
    public static final int PUSH_AD_MESSAGE_UP = 1293;
    /** REV:向下推送 **/
    public static final int PUSH_AD_MESSAGE_DOWN = 1294;
    /** REV:弹出推送 **/
    public static final int PUSH_AD_MESSAGE_POP = 1295;
    /** REV:向广场推送 **/
    public static final int PUSH_AD_MESSAGE_SQUARE = 1296;
    /** REV:冻结NAME **/
    public static final int USER_ACCOUNT_FROZEN = 1297;
    /** REV:冻结deviceId **/
    public static final int USER_DEVICE_FROZEN = 1298;

    /** 评论查询成功 ***/
    public static final int COMMENT_QUERY2_SUCCESS = 1283;

    /** 评论查询失败 ***/
    public static final int COMMENT_QUERY2_FIAL = 1284;
    /**
     * No failure code with a matching name is declared.
     */
    public static final int GET_MY_INFO_SUCCESS = 1285;

    /**
     * 提交评论成功 ***
     */
    public static final int POST_COMMENT_SUCCESS = 1281;

    /**
     * 提交评论失败 ***
     */
    public static final int POST_COMMENT_FIAL = 1282;
    /**
     * 修改密码失败，旧密码错误
     **/
    public static final int OLD_PASSWORD_ERROR = 1306;

    /**
     * 评论拒绝关注
     **/
    public static final int ATTENTION_REFUSED = 1305;

    /**
     * 黑名单不能评论
     **/
    public static final int BLACK_LIST_CANNOT_COMMENT = 1304;

    /**
     * 取黑名单
     **/
    public static final int FETCH_BLACK_FRIEND_INFO = 1311;

    /**
     * 取黑名单返回成功
     **/
    public static final int FETCH_BLACK_FRIEND_INFO_SUCCESS = 1312;

    /**
     * 取发送群预览返回失败
     **/
    public static final int GET_SENDGROUP_PREVIEW_FAIL = 1308;

    /**
     * 取发送群预览返回成功
     **/
    public static final int GET_SENDGROUP_PREVIEW_SUCCESS = 1307;

    /**
     * 购买动态表情包返回成功
     **/
    public static final int BUY_DYNAMIC_PHIZ_PACKAGE_SUCCESS = 1310;

    /**
     * 获取动态表情包
     **/
    public static final int GET_DYNAMIC_PHIZ_PACKAGE = 1309;

    /**
     * MessageCommand posts this as the Handler what value for the FR command PASSIVE_MATCH_V2,
     * with the command's message body string as obj.
     */
    public static final int PASSIVE_MATCHED_FRIENDS = 801;

    /**
     * Posted the same way for the FR command REVERSE_MATCH; DELAY_LOGIN_REPORT (803) completes the
     * 801 to 803 run.
     */
    public static final int REVERSE_MATCHED_FRIEND = 802;


    // =================== 重要：消息段 ================
    /**
     * 从服务器发回的消息ACK,包过滤后
     **/
    public static final int CHAT_MSG_RECEIVED = 161;
    /**
     * 发送到服务器完毕
     **/
    public static final int CHAT_MSG_SENT = 160;
    /**
     * 消息已发出
     **/
    public static final int CHAT_MSG_STATE_SENT_OUT = 162;
    /**
     * 对方已收到ack
     **/
    public static final int CHAT_MSG_STATE_FRIEND_RECEIVED = 164;

    /**
     * The chat message-state codes run from 160 to 168, with 163 and 166 unassigned.
     */
    public static final int CHAT_MSG_MEDIA_DOWNLOADED = 165;

    /**
     * 消息投递状态改变
     **/
    public static final int CHAT_MSG_STATE_CHANGED = 168;

    /** 聊天主动发送消息 */
    public static final int CHAT_MSG_SEND = 150;
    /** 聊天发送媒体消息信息 */
    public static final int CHAT_MSG_SEND_MEDIA = 151;
    /** 聊天发送文本消息信息 */
    public static final int NORMAL_MSG_SEND = 152;


    /**
     * 进入聊天
     **/
    public static final int CHAT_OPENED = 140;
    /**
     * 切换到某个朋友的聊天
     **/
    public static final int CHAT_STATE_CHANGING_FRIEND = 141;

    /**
     * Its value 1621 lies outside the 160 to 168 run of the other chat-state codes, so a check on
     * that run does not include it.
     */
    public static final int CHAT_MSG_STATE_SENDING = 1621;
    /**
     * Chat session codes are 130 to 132 (CHAT_START, CHAT_STATE_CHANGING_ME, CHAT_CLOSE) and 140
     * to 142, while sending codes use 150 to 152.
     */
    public static final int CHAT_CLOSE = 132;
    public static final int CHAT_START = 130;
    /**
     * 新消息来了，应该切换自己的状态到对话
     **/
    public static final int CHAT_STATE_CHANGING_ME = 131;
    /**
     * 相片上传成功
     **/
    public static final int SPACE_MESSAGE_UPLOAD_FINISHED = 142;
    /**
     * 发送好友请求广播
     **/
    public static final int SEND_FRIENDASK_BROADCAST = 701;
    /**
     * 内部消息发送
     **/
    public static final int CHAT_MSG_SEND_MESSAGE_INTERNALLY = 167;
    /**
     * 有新版本
     **/
    public static final int UPDATE_NEW_VERSION = 520;

    /**
     * 升级下载结束 *
     */
    public static final int UPDATE_DOWNLAOD_END = 521;

    /**
     * 加好友消息 *
     */
    public static final int CHAT_MSG_SEND_MESSAGE_FRIEND_AGREE = 702;
    /**
     * Friend-request codes take 701 to 703; this value is one above
     * CHAT_MSG_SEND_MESSAGE_FRIEND_AGREE despite the near-identical name.
     */
    public static final int CHAT_MSG_SEND_MESSAGE_AGREE_FRIEND = 703;

    /** 通讯录号码上传成功 */
    public static final int PHONE_NUMBERS_UPLOAD_OK = 511;
    /** 通讯录号码上传失败 */
    public static final int PHONE_NUMBERS_UPLOAD_ERROR = 512;
    /**
     * Roster edits use 513 to 517, directly after the contact-upload results 511 and 512; 518 and
     * 519 are free before UPDATE_NEW_VERSION (520).
     */
    public static final int ADD_FRIEND_BY_SEARCH = 513;
    public static final int ADD_FRIEND_SHIP = 514;
    public static final int DELETE_FRIEND_SHIP = 515;
    public static final int UPLOAD_FRIEND_SHIPS = 516;
    /**
     * Separate from SET_FRIEND_REMARK_SUCCESS (1302) and SET_FRIEND_REMARK_FAIL (1303).
     */
    public static final int SET_REMARK_NAME_INFO = 517;

    /**
     * 延迟注册确认消息 *
     */
    public static final int DELAY_LOGIN_REPORT = 803;
    public static final int UPDATE_ROSTER = 118;

    /**
     * 更新好友头像
     **/
    public static final int UPDATE_FRIEND_AVATAR = 601;

    /**
     * 更新背景
     **/
    public static final int UPDATE_WALLPAPER = 603;

    /**
     * cl 自定义发送太快缓冲事件
     **/
    public static final int REQ_DELAY_LOGIN_REPORT = 1112;

    /**
     * 请求更新个人资料
     **/
    public static final int REQ_UPDATE_PROFILE = 1101;

    /**
     * 请求更新头像
     **/
    public static final int REQ_UPDATE_PHOTOID = 1102;

    /** 普通消息***/
	public static final int REQ_NORMAL_CMD = 1110;
	/**预注册请求**/
	public static final int REQ_PRELOGIN_CMD = 1111;

    /** 客户端超时重启连接 */
    public static final int CLIENT_TIME_OUT_RESTART_CONN = 1190;
    /** 客户端注销连接 */
    public static final int CLIENT_LOGOUT_CONN = 1191;

    /**
     * The task codes 3000 to 3004 are consecutive and sit above every other block except
     * LAUNCH_APP, so they cannot overlap the result codes.
     */
    public static final int HD_FETCH_PROFILE_INIT_TASK = 3000;
    public static final int HD_FETCH_PROFILE_UPDATE_TASK = 3001;
    public static final int HD_FETCH_PROFILE_BYUID_TASK = 3002;
    public static final int HD_FETCH_FRIEND_INFO_BYUID = 3003;
    public static final int HD_FETCH_FRIEND_INFO_INIT_TASK = 3004;

	/**
	 * 4001 stands alone; no value from 3005 to 4000 is assigned.
	 */
	public static final int LAUNCH_APP = 4001;

}
