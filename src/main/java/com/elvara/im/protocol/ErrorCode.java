/*
 * Lists the error codes the server can send back as int constants, one per condition, with each
 * name and its note giving the meaning. The constants are grouped by topic rather than sorted.
 * Codes 10 and 11 cover busy states, most others lie between 100 and 134, the offline cases use
 * 404 and 503, and recharge problems use 150 and 152. Every value is distinct, so a received code
 * matches at most one constant. The class holds only constants and no methods.
 */
package com.elvara.im.protocol;

// 服务端返回的Error定义
public class ErrorCode
{
	// 服务器忙，无空闲session
	public static final int	BUSY_NO_SESSION					= 10;
	// 服务器忙，DB无法连接
	public static final int	BUSY_DB							= 11;

	// 数据包错误
	public static final int	INVALID_REQUEST_PACKET			= 105;

	// 该uid不存在
	public static final int	NOT_EXIST_MSG_TARGET_USER		= 103;

	// 该session不存在
	public static final int	NOT_EXIST_SESSION				= 100;

	// 该用户名或密码错误
	public static final int	WRONG_PASSWORD					= 102;

	// 该用户不存在
	public static final int	NOT_EXIST_USER					= 101;

	// 该用户信息不存在
	public static final int	NOT_EXIST_USER_PROFILE			= 110;

	// 该uid不存在
	public static final int	NOT_EXIST_PRESENCE_TARGET_USER	= 104;

	// 错误的用户
	public static final int	ERROR_USER						= 108;

	// 错误的VID
	public static final int	VID_IILLEGAL					= 109;

	// 设备异常错误
	public static final int	DEVICES_FREEZING				= 118;

	// 帐号异常错误
	public static final int	ACCOUNT_FREEZING				= 119;

	// 不存在此照片
	public static final int	PHOTO_NOT_EXIST					= 120;

	// 好友是离线状态
	public static final int	FRIEND_IS_OFFLINE				= 404;

	// 用户不在线
	public static final int	USER_IS_OFFLINE					= 503;

	// 发送消息内容错误
	public static final int	MSG_CONTENT_ERROR				= 106;

	// 关注超过上限
	public static final int	ATTENTION_LIMITED				= 121;

	// 关注不存在
	public static final int	ATTENTION_USER_NOTEXIST			= 122;

	// kit 不存在
	public static final int	KIT_ID_ERROR					= 123;

	// 该Email已被申请
	public static final int	REG_EMAIL_EXIST					= 124;

	// 旧密码不对
	public static final int	OLDPASSWORD_ERROR				= 125;

	// 该email错误
	public static final int	REG_EMAIL_ERROR					= 126;

	// Email已经被占用
	public static final int	EMAIL_USED						= 127;

	// 找回密码手机号码输入错误
	public static final int	FIND_PASSWORD_MOBILE_NOT_EXIST	= 128;

	// 好友数超过上限
	public static final int	FRIENDS_COUNT_LIMITED			= 129;

	// VID已经被使用
	public static final int	VID_EXIST						= 107;

	// 已经是登录保护
	public static final int	LOGIN_LIMITED					= 130;

	// 添加好友数超过上限
	public static final int	FRIEND_ADD_NUM_LIMITED			= 132;
	/**
	 * Comes right after FRIEND_ADD_NUM_LIMITED's 132 and has no note of its own.
	 */
	public static final int	FRIEND_ADD_NUM_LIMITED_VERSA	= 133;

	// 对方拒绝加关注
	public static final int	ATTENTION_REFUSED				= 134;

	// 服务器超时
	public static final int	REG_TIMEOUT						= 112;

	// token校验失败
	public static final int	TOKEN_CHECK_ERROR				= 115;

	// 注册服务器忙
	public static final int REG_SERVER_BUSY					= 111;

	// 手机号错误
	public static final int REG_MOBILE_INVALID				= 113;

	// 验证码错误
	public static final int REG_VALIDATION_CODE_NO				= 114;

	// 充值业务错误
	public static final int RECHARGE_FAIL					= 150;

	// 可用KB值不足
	public static final int	KB_NOT_ENOUGH					= 152;
}
