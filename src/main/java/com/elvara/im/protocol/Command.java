/*
 * Defines the numeric command codes of the IM protocol as constants, with one nested interface per
 * command. Each interface exposes COMMAND and sometimes the sub-values that command uses.
 * Presence, ChatStatus and IqResult list protocol strings next to Integer codes whose suffixes
 * line up by position. Codes appear out of numeric order. Every COMMAND value is distinct except
 * that SetRelation repeats AddRoster's 10 and RemoveRelation repeats RemoveRoster's 11.
 */
package com.elvara.im.protocol;

/**
 * 指令定义
 * */
public interface Command
{
	// 会话
	interface Session
	{
		int COMMAND = 1;
	}

	// 心跳
	interface HeartBeat
	{
		int COMMAND = 2;
	}

	// 绑定
	interface Bind
	{
		int COMMAND = 4;
	}

	// 服务器已收到消息
	interface MessageServerReceived
	{
		int COMMAND = 5;
	}

	// Presence字段定义（client show）
	interface Presence
	{
		int		COMMAND				= 6;

		String	SHOW				= "show";

		/**
		 * SHOW_1 to SHOW_4 line up with SHOW_CHAT to SHOW_XA, so "chat" goes with 1 and "xa" with
		 * 4.
		 */
		String	SHOW_1				= "chat";
		String	SHOW_2				= "away";
		String	SHOW_3				= "dnd";
		String	SHOW_4				= "xa";

		Integer	SHOW_CHAT			= 1;
		Integer	SHOW_AWAY			= 2;
		Integer	SHOW_DND			= 3;
		Integer	SHOW_XA				= 4;
	}

	// 聊天类型（消息类型）chat_type
	// 正文类型（消息体类型）msg_type
	interface Message
	{
		int		COMMAND				= 7;

		String	CHAT_TYPE_1			= "chat";

		Integer	CHAT_TYPE_CHAT		= 1;

		/**
		 * Message body types use 0, 1, 2 and 8; no constant here defines the values from 3 to 7.
		 */
		Integer	MSG_TYPE_TEXT		= 0;
		Integer	MSG_TYPE_MEDIA		= 1;
		Integer	MSG_TYPE_RECEIVED	= 2;
		Integer	MSG_TYPE_AVATAR		= 8;

		int MSG_RECEIVED_ADDDITION = 200;
	}

	// VCard更新
	interface SetVcard
	{
		int COMMAND = 8;
	}

	// Chat状态
	interface ChatStatus
	{
		int		COMMAND					= 9;

		String	CHAT_STATUS				= "CHAT_STATUS";
		/**
		 * CHAT_STATUS_1 to CHAT_STATUS_5 line up with CHAT_STATUS_ACTIVE to CHAT_STATUS_PAUSED;
		 * for example "composing" goes with 4.
		 */
		String	CHAT_STATUS_1			= "active";
		String	CHAT_STATUS_2			= "inactive";
		String	CHAT_STATUS_3			= "gone";
		String	CHAT_STATUS_4			= "composing";
		String	CHAT_STATUS_5			= "paused";

		Integer	CHAT_STATUS_ACTIVE		= 1;
		Integer	CHAT_STATUS_INACTIVE	= 2;
		Integer	CHAT_STATUS_GONE		= 3;
		Integer	CHAT_STATUS_COMPOSING	= 4;
		Integer	CHAT_STATUS_PAUSED		= 5;
	}

	// 添加关系
	interface AddRoster
	{
		int COMMAND = 10;
	}

	// IQ命令ACK
	interface IqResult
	{
		int		COMMAND			= 18;

		/**
		 * TYPE_1 "result" goes with TYPE_RESULT 1, and TYPE_2 "error" goes with TYPE_ERROR 2.
		 */
		String	TYPE_1			= "result";
		String	TYPE_2			= "error";

		// 业务指令，表明操作成功
		Integer	TYPE_RESULT		= 1;

		// 业务指令，表明操作失败
		Integer	TYPE_ERROR		= 2;
	}

	// 删除关系
	interface RemoveRoster
	{
		int COMMAND = 11;
	}

	// 设置黑名单
	interface SetBlackList
	{
		int COMMAND = 13;

		// SubCommand操作类型
		int OPT_ADD		= 1;
		int OPT_DELETE	= 2;
	}

	// 获取黑名单
	interface GetBlackList
	{
		int COMMAND = 14;
	}

	// 设置资料
	interface SetProfile
	{
		int COMMAND = 23;
	}

	// 获取资料
	interface GetProfile
	{
		int COMMAND = 21;
	}

	// 设置VID
	interface SetVid
	{
		int COMMAND = 29;
	}

	// 查找好友
	interface FindFriend
	{
		int COMMAND = 28;
	}

	// 登出，退出登录
	interface Logout
	{
		int COMMAND = 24;
	}

	// 获取关系
	interface GetRelation
	{
		int	COMMAND						= 19;

		int	DEFAULT_UIDLIST_PAGE_SIZE	= 80;
	}

	// 获取更新
	interface GetUpdate
	{
		int COMMAND = 20;
	}

	// 获取Vcard
	interface GetVcard
	{
		int COMMAND = 17;
	}

	interface Business
	{
		int COMMAND = 27;
	}

	// 通用登陆
	interface ComLogin
	{
		int COMMAND = 26;
	}

	// 通用登陆2命令。相对ComLogin来说，增加了使用帐号，邮箱，手机去登陆
	interface ComLogin2
	{
		int	COMMAND			= 36;

		int	TYPE_UID		= 1;
		int	TYPE_ACCOUNT	= 2;
		int	TYPE_EMAIL		= 3;
		int	TYPE_PHONE		= 4;
	}

	// 系统推送
	interface SystemPush
	{
		int COMMAND = 32;
	}

	interface UserScore
	{
		int COMMAND = 34;
	}

	// 快速注册
	interface QuickRegistration
	{
		int	COMMAND		= 35;

		int	TYPE_EMAIL	= 1;
	}

	// 登陆前的指令
	interface PreLogin
	{
		int COMMAND = 33;
	}

	// 修改密码
	interface ModefyPassword
	{
		int COMMAND = 37;
	}

	// 获取高频贴图总包
	interface GetFacePack
	{
		int COMMAND = 45;
	}

	// 找回密码
	interface FindPassword
	{
		int	COMMAND		= 38;

		int	TYPE_EMAIL	= 1;
		int	TYPE_PHONE	= 2;
	}

	// 上报
	interface Report
	{
		int	COMMAND					= 39;

		int	TYPE_REGISTER_STEP		= 1;
		int	TYPE_REPORT_USER		= 2;
	}

	// 登陆上报
	interface LoginReport
	{
		int COMMAND = 40;
	}

	// 获取个人信息，包括黑名单、关注列表、好友列表、最近联系人等
	interface GetInfo
	{
		int	COMMAND						= 41;

		// 获取信息类型
		int	SUBCOMMAND_TYPE				= 1;

		// 获取指定用户信息
		int	SUBCOMMAND_UID				= 2;

		// 全量好友关系列表
		int	REQTYPE_FRIEND				= 1;

		// 关注列表
		int	REQTYPE_ATTENTION			= 2;

		// 黑名单
		int	REQTYPE_BLACKLIST			= 3;

		// 非好友关系列表
		int	REQTYPE_CONCERNED			= 4;

		// 获取最近联系人列表
		int	REQTYPE_RECENT_CONTACT		= 5;

		// 获取备注名
		int	REQTYPE_FRIEND_REMARK		= 6;

		//获取关注好友备注
		int REQTYPE_ATTENTION_FRIEND_REMARK = 7;
	}

	// 冻结
	interface Freeze
	{
		int COMMAND = 42;
	}

	// 设置头像id
	interface SetPhotoId
	{
		int COMMAND = 43;
	}

	// 设置备注名
	interface SetRemark
	{
		int COMMAND = 44;
	}

	// 设置关系
	interface SetRelation
	{
		/**
		 * Equal to AddRoster.COMMAND, so a comparison on the number alone cannot tell the two
		 * commands apart.
		 */
		int COMMAND = 10;
	}

	// RemoveRelation
	interface RemoveRelation
	{
		/**
		 * Equal to RemoveRoster.COMMAND, so the number alone does not distinguish the two.
		 */
		int COMMAND = 11;
	}

	// 系统，服务器断开
	interface ServerClosed
	{
		int COMMAND = 255;
	}

	/**
	 * A charset name accepted by String.getBytes(String) and new String(byte[], String).
	 */
	String	ENCODING_UTF_8	= "UTF-8";
}
