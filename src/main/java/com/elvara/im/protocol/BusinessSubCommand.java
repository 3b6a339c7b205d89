/*
 * Holds the shared state and wire helpers for business sub-commands. It defines numeric business
 * types, per-interface CMD codes, and two static lookup tables, filled once in a static
 * initializer, that turn a type and code, or a push code alone, into a bean name string. Instance
 * fields hold one sub-command's header values. Static readers pull gzip strings or integers out of
 * a received byte array at a given offset. Instance writers append two-byte length-prefixed UTF-8
 * or gzip strings to a ByteArrayOutputStream, so both directions share the same length framing.
 */
package com.elvara.im.protocol;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 表示一条子命令的基类
 */
public class BusinessSubCommand implements Serializable {
    /**
     * Business type codes. Combined with a sub-command number they form the businessCommandMap
     * key, because the same CMD number is reused across types (AddPhoto and FriendsMatch are both
     * 1).
     */
    public static final int BUSINESS_TYPE_MAIN = 0x01; // 主业务类型
    public static final int BUSINESS_TYPE_FRIENDS = 2; // 好友业务类型
    public static final int BUSINESS_TYPE_MATCH = 3; //配对业务类型
    public static final int BUSINESS_TYPE_DISCUSSIONGROUP = 4; //讨论组业务
    public static final int BUSINESS_TYPE_LBS = 5; // LBS业务类型
    public static final int BUSINESS_TYPE_PHOTO = 6; // 相册业务类型
    public static final int BUSINESS_TYPE_ATTENTION = 7; // 关注业务类型
    public static final int BUSINESS_TYPE_SPACE = 8; // 空间业务类型
    public static final int BUSINESS_TYPE_RESOURCE_KIT = 9; // 资源包更新业务类型
    public static final int BUSINESS_TYPE_CONSUME = 10; // 消费业务类型

    private static final long serialVersionUID = -3871569758937173566L;

    /**
     * Protocol version, 1 unless changed. Request subclasses write it as the single version byte
     * of their header, so it should fit in one byte.
     */
    public int mVersion = 1;

    /**
     * 根据业务类型和子命令号获得命令名称
     */
    public static String getCommandName(int type, Integer code) {
        // Builds the key as type, underscore, code. For example, getCommandName(5, 6) looks up
        // "5_6" and returns "LbsSearch". A null code gives the key "5_null", and any pair not put
        // in the static block yields null.
        return businessCommandMap.get(type + "_" + code);
    }


    /**
     * 存放各个命令号对应的Bean名称
     */
    public static HashMap<String, String> businessCommandMap = new HashMap<String, String>();

    /**
     * 根据命令号获得命令名称
     */
    public static String getSystemPushCommandName(Integer code) {
        // Push codes are looked up on their own, without a business type. An unregistered code, or
        // null, returns null because no null key is ever put.
        return systemPushCommandMap.get(code);
    }

    /**
     * 存放系统主动下发的命令号对应的Bean名称
     */
    public static HashMap<Integer, String> systemPushCommandMap = new HashMap<Integer, String>();

    static {

        // 各个业务模块的命令号，choice,bean

        businessCommandMap.put(BUSINESS_TYPE_MAIN + "_" + RegisterStep.CMD, "RegisterInfo");
        // Each key pairs a business type with one interface's CMD. Every key put in this block is
        // distinct, so no entry overwrites another; adding a new pair must keep it that way.
        businessCommandMap.put(BUSINESS_TYPE_MAIN + "_" + DeviceInfo.CMD, "DeviceInfo");
        businessCommandMap.put(BUSINESS_TYPE_MAIN + "_" + FriendsMatch.CMD, "FriendsMatch");
        businessCommandMap.put(BUSINESS_TYPE_MAIN + "_" + ActionInfo.CMD, "ActionInfo");

        businessCommandMap.put(BUSINESS_TYPE_LBS + "_" + LbsInfo.CMD, "LbsInfo");
        businessCommandMap.put(BUSINESS_TYPE_LBS + "_" + LbsSearch.CMD, "LbsSearch");
        businessCommandMap.put(BUSINESS_TYPE_LBS + "_" + LbsFriendDistance.CMD, "LbsFriendDistance");
        // 相册
        businessCommandMap.put(BUSINESS_TYPE_PHOTO + "_" + DelPhoto.CMD, "DelPhoto");
        businessCommandMap.put(BUSINESS_TYPE_PHOTO + "_" + AddPhoto.CMD, "AddPhoto");

        // 关注
        businessCommandMap.put(BUSINESS_TYPE_ATTENTION + "_" + GetFriendAttention.CMD, "GetFriendAttention");
        businessCommandMap.put(BUSINESS_TYPE_ATTENTION + "_" + AddFriendAttention.CMD, "AddFriendAttention");
        businessCommandMap.put(BUSINESS_TYPE_ATTENTION + "_" + DelFriendAttention.CMD, "DelFriendAttention");

        // 资源包升级
        businessCommandMap.put(BUSINESS_TYPE_RESOURCE_KIT + "_" + KitLastmodefytime.CMD, "KitLastmodefytime");
        businessCommandMap.put(BUSINESS_TYPE_RESOURCE_KIT + "_" + KitChangelist.CMD, "KitChangelist");

        // 空间业务
        businessCommandMap.put(BUSINESS_TYPE_SPACE + "_" + WeiboUnbind.CMD, "WeiboUnbind");
        businessCommandMap.put(BUSINESS_TYPE_SPACE + "_" + UpdatesInfoQuery.CMD, "UpdatesInfoQuery");
        businessCommandMap.put(BUSINESS_TYPE_SPACE + "_" + DelCommentsMsgWeibo.CMD, "DelCommentsMsgWeibo");
        businessCommandMap.put(BUSINESS_TYPE_SPACE + "_" + MsgWeiboQuery.CMD, "MsgWeiboQuery");
        // Consume and space entries are interleaved here. The prefix chosen on each line decides
        // which business type a bean name answers to; CheckoutMeQuery2, for instance, is found
        // only under "8_13".
        businessCommandMap.put(BUSINESS_TYPE_CONSUME + "_" + GetOrderNo.CMD, "GetOrderNo");
        businessCommandMap.put(BUSINESS_TYPE_CONSUME + "_" + SendGift.CMD, "SendGift");
        businessCommandMap.put(BUSINESS_TYPE_SPACE + "_" + ReceiveSendGiftQuery.CMD, "ReceiveSendGiftQuery");
        businessCommandMap.put(BUSINESS_TYPE_CONSUME + "_" + SendGroupMsg.CMD, "SendGroupMsg");
        businessCommandMap.put(BUSINESS_TYPE_SPACE + "_" + CheckoutMeQuery2.CMD, "CheckoutMeQuery2");
        businessCommandMap.put(BUSINESS_TYPE_SPACE + "_" + RenRenUnbind.CMD, "RenRenUnbind");
        businessCommandMap.put(BUSINESS_TYPE_SPACE + "_" + PhotoPraise.CMD, "PhotoPraise");
        businessCommandMap.put(BUSINESS_TYPE_SPACE + "_" + GetPhoto2.CMD, "GetPhoto2");
        businessCommandMap.put(BUSINESS_TYPE_SPACE + "_" + PostComment2.CMD, "PostComment2");
        businessCommandMap.put(BUSINESS_TYPE_SPACE + "_" + CommentQuery2.CMD, "CommentQuery2");
        businessCommandMap.put(BUSINESS_TYPE_CONSUME + "_" + GetSendGroupPreViewInfo.CMD, "GetSendGroupPreViewInfo");

        // 系统主动下发命令号

        systemPushCommandMap.put(FriendsRecommend.CMD, "FriendsRecommend");
        // The push table keys on CMD alone, so each push code must be unique across all push
        // interfaces. The stored name may differ from the interface name, as KKBChangedPush.CMD
        // maps to "KKBChanged".
        systemPushCommandMap.put(FriendsPassiveMatch.CMD, "FriendsPassiveMatch");
        systemPushCommandMap.put(FriendsReverseMatch.CMD, "FriendsReverseMatch");
        systemPushCommandMap.put(EmailBindNotice.CMD, "EmailBindNotice");
        systemPushCommandMap.put(ReceiveGift.CMD, "ReceiveGift");
        systemPushCommandMap.put(PublishCommentPush.CMD, "PublishCommentPush");
        systemPushCommandMap.put(CheckoutMePush.CMD, "CheckoutMePush");
        systemPushCommandMap.put(AttentionPush.CMD, "AttentionPush");
        systemPushCommandMap.put(KKBChangedPush.CMD, "KKBChanged");
        systemPushCommandMap.put(AdMessagePush.CMD, "AdMessagePush");
        systemPushCommandMap.put(PublishWeiboStatusNotice.CMD, "PublishWeiboStatusNotice");// 12
        systemPushCommandMap.put(PassThroughInfoPush.CMD, "PassThroughInfoPush");
        systemPushCommandMap.put(NewUserTalkPush.CMD, "NewUserTalkPush");
        systemPushCommandMap.put(RecommendBindWeiboEmailPush.CMD, "RecommendBindWeiboEmailPush");

        // Only codes put in this block resolve. UpgradeCheckPush.CMD (16) and VipChanged.CMD (19)
        // are not put, so getSystemPushCommandName returns null for them.
        systemPushCommandMap.put(OpenWebapp.CMD, "OpenWebapp");
    }

    // 字段

    public int mBusinessType; // 每个二级业务的主命令(依据AccountId和业务类型的不同，定义不同的主命令)
    /**
     * On a request this holds the count of bytes after the outer length field, and it is written
     * in two bytes.
     */
    public int mLength; // 二进制TLV的长度(2字节)
    /**
     * Sub-command number within mBusinessType. Request equality and hashing rest on it.
     */
    public int mSubcommand;
    public int mFromUid;
    public byte[] mBody;

    /**
     * 从byte[]中取出TLV相应的数据
     * @param cmdData
     * @param begin
     */
    protected static String getTLV3Data(byte[] cmdData, int begin, int length) {
        // 获取TLV数据(压缩的字符串)
        byte[] bodyData = ProtocolUtil.getDefaultByte(length);
        // Copies a slice of cmdData, starting at begin, into a fresh buffer before gunzipping.
        // System.arraycopy throws IndexOutOfBoundsException if cmdData holds fewer than begin plus
        // the buffer length bytes. A slice that is not valid gzip comes back empty or partial,
        // since decompress swallows IOException.
        System.arraycopy(cmdData, begin, bodyData, 0, bodyData.length);
        // 解压缩
        String tlvData = decompress(bodyData);
        return tlvData;
    }

    protected static int getIntData(byte[] cmdData, int begin, int length) {
        // 获取TLV数据(整型数)
        byte[] bodyData = ProtocolUtil.getDefaultByte(length);
        // Uses the same slice copy as getTLV3Data, but ProtocolUtil.byteArrayToInt turns the bytes
        // into an int instead of decompressing them. Here length is the field width in bytes.
        System.arraycopy(cmdData, begin, bodyData, 0, bodyData.length);
        int value = ProtocolUtil.byteArrayToInt(bodyData);
        return value;
    }

    /**
     * 对输入字符串进行GZIP压缩
     * @param inStr
     * @return
     */
    private byte[] compress(String inStr) {
        // Null maps to null. writeTLV3 only calls this with a non-empty string, so that branch is
        // not reached from there.
        if (inStr == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(out);
            // getBytes() without a charset uses the platform default, unlike writeTLV2, which
            // forces UTF-8. decompress also decodes with the default, so the two agree on one
            // device.
            gzip.write(inStr.getBytes());
            // Closing finishes the deflate data and writes the gzip trailer; reading out before
            // this point would give incomplete data. On IOException the trace is printed and
            // whatever bytes reached out are still returned.
            gzip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A ByteArrayOutputStream keeps its contents after being closed through gzip, so
        // toByteArray still returns the full compressed bytes.
        byte[] resultByte = out.toByteArray();
        return resultByte;
    }

    /**
     * 对输入字节数组进行GZIP解压缩
     * @param input
     * @return
     */
    public static final String decompress(byte[] input) {
        // Null and zero-length input both return the empty string without touching
        // GZIPInputStream.
        String result = "";
        if (input == null || input.length == 0) {
            return result;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(input);
        try {
            // Input lacking a gzip header makes this constructor throw. The empty catch absorbs
            // that, so the result is the empty string.
            GZIPInputStream gzip = new GZIPInputStream(in);
            int len = 0;
            byte[] length = new byte[256];
            // Reads in 256-byte chunks until read reports end of stream with -1, appending exactly
            // the count read each time.
            while ((len = gzip.read(length)) >= 0) {
                out.write(length, 0, len);
            }

        } catch (IOException e) {
        }
        // Data decoded before any IOException is kept, so corrupt trailing bytes give a partial
        // string rather than an error. Bytes become text in the platform default charset.
        result = out.toString();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // mLength and mVersion are printed as stored. On a request, mLength is only current after
        // writeBytes has run.
        stringBuilder.append("SubCommand:").append(mSubcommand).append(", mBussinessType:")
        .append(mBusinessType).append(", Length:").append(mLength).append(", Version:")
        .append(mVersion);
        return stringBuilder.toString();
    }

    public BusinessSubCommand() {
        super();
    }

    /**
     * TLV[2] Struct:string(UTF-8 String)
     * @param baos
     * @param dataStr
     * @throws IOException
     */
    public void writeTLV2(ByteArrayOutputStream baos, String dataStr) throws IOException {
        // TextUtils.isEmpty is true for both null and "". Both are written as a bare two-byte zero
        // length, so a reader cannot tell them apart.
        if (TextUtils.isEmpty(dataStr)) {
            byte[] td1 = ProtocolUtil.intToByteArray(0, 2);
            baos.write(td1);
        } else {
            // The prefix counts UTF-8 bytes, not characters. "abc" writes length 3 plus 3 bytes,
            // while two 3-byte characters write length 6 plus 6 bytes.
            byte[] temp = dataStr.getBytes("UTF-8");
            byte[] td1 = ProtocolUtil.intToByteArray(temp.length, 2);
            baos.write(td1);
            baos.write(temp);
        }
    }

    /**
     * TLV[3] Struct：bytes[] of Gzip String
     * @param baos
     * @param dataStr
     * @throws IOException
     */
    public void writeTLV3(ByteArrayOutputStream baos, String dataStr) throws IOException {
        // A null or empty string is written as a zero length with no gzip data. This matches
        // decompress, which returns "" for zero-length input.
        if (TextUtils.isEmpty(dataStr)) {
            byte[] td1 = ProtocolUtil.intToByteArray(0, 2);
            baos.write(td1);
        } else {
            // The prefix counts compressed bytes, so even a one-character string costs at least
            // the 18 bytes of gzip header and trailer after the prefix.
            byte[] temp = compress(dataStr);
            byte[] td1 = ProtocolUtil.intToByteArray(temp.length, 2);
            baos.write(td1);
            baos.write(temp);
        }
    }

    /**
     * From here through VipChanged the codes are server push numbers looked up in
     * systemPushCommandMap. From RegisterStep onward they are sub-command codes that only mean
     * something together with a business type.
     */
    public interface FriendsRecommend {

        public static final int CMD = 1;
    }

    public interface FriendsPassiveMatch {

        public static final int CMD = 2;
    }

    public interface FriendsReverseMatch {

        public static final int CMD = 3;
    }

    /**
     * 该指令用来实现KK号成功与绑定到邮箱之后，服务器主动下发给手机客户端。刷新好友列表
     */
    public interface EmailBindNotice {

        /**
         * Shares the value 4 with RegisterStep.CMD without conflict, because the two are looked up
         * in different maps.
         */
        public static final int CMD = 4;
    }

    /**
     * 该指令用来提示用户其空间收到了新的礼物；
     */
    public interface ReceiveGift {

        public static final int CMD = 5;
    }

    public interface PublishCommentPush {
        public static final int CMD = 6;
    }

    public interface CheckoutMePush {
        public static final int CMD = 7;
    }

    public interface AttentionPush {
        public static final int CMD = 8;
    }

    public interface KKBChangedPush {
        public static final int CMD = 9;
    }

    public interface AdMessagePush {
        public static final int CMD = 10;
    }

    /**
     * 服务器通知客户端发表的微博成功
     */
    public interface PublishWeiboStatusNotice {
        public static final int CMD = 12;
    }

    public interface PassThroughInfoPush {
        public static final int CMD = 13;
    }

    public interface NewUserTalkPush {
        public static final int CMD = 14;
    }

    /**
     * 服务器建议用户绑定邮箱或绑定新浪信息(Push)
     */
    public interface RecommendBindWeiboEmailPush {
        public static final int CMD = 15;
    }

    public interface OpenWebapp {
        public static final int CMD = 17;
    }

    public interface UpgradeCheckPush {
        public static final int CMD = 16;
    }

    public interface VipChanged {
        public static final int CMD = 19;
    }

    /**
     * 用户详细资料
     */
    public interface RegisterStep {
        /**
         * Registered under BUSINESS_TYPE_MAIN with the bean name "RegisterInfo", which differs
         * from this interface's name.
         */
        public static final int CMD = 4;
    }

    public interface DeviceInfo {
        public static final int CMD = 3;
    }

    /**
     * 可能认识的人列表
     */
    public interface FriendsMatch {
        public static final int CMD = 1;
    }

    /**
     * 用户动作记录
     */
    public interface ActionInfo {
        public static final int CMD = 5;
    }

    /**
     * 客户端主动上报数据
     */
    public interface ClientAction {
        public static final int CMD = 18;
    }

    // --- lbs
    /**
     * 用户定位上报
     */
    public interface LbsInfo {
        /**
         * LBS codes resolve only together with BUSINESS_TYPE_LBS; this one is key "5_2".
         */
        public static final int CMD = 2;
    }

    /**
     * 地图模式查看周边的人（名单搜索）
     */
    public interface LbsSearch {
        public static final int CMD = 6;
    }

    /**
     * 地图模式查看附近人的距离
     */
    public interface LbsFriendDistance {
        public static final int CMD = 5;
    }

    public interface DelPhoto {
        public static final int CMD = 2;
    }

    /**
     * 添加相片
     */
    public interface AddPhoto {
        public static final int CMD = 1;
    }

    public interface GetFriendAttention {
        public static final int CMD = 3;
    }

    public interface AddFriendAttention {
        public static final int CMD = 1;
    }

    public interface DelFriendAttention {
        public static final int CMD = 2;
    }

    /** 获取服务器资源包修改列表 */
    public interface KitChangelist {
        public static final int CMD = 2;
    }

    public interface KitLastmodefytime {
        public static final int CMD = 1;
    }

    /** 解除微博绑定 */
    public interface WeiboUnbind {
        /**
         * Looked up under BUSINESS_TYPE_SPACE as "8_10".
         */
        public static final int CMD = 10;
    }

    /** 获取用户微博未读信息（首页提醒） */
    public interface MsgWeiboQuery {
        public static final int CMD = 4;
    }

    /**
     * 未读的动态消息数（首页红点）
     */
    public interface UpdatesInfoQuery {

        public static final int CMD = 1;
    }

    /**
     * 删除转发、评论信息
     */
    public interface DelCommentsMsgWeibo {
        public static final int CMD = 3;
    }

    public interface GetOrderNo {
        /**
         * CMD is looked up under BUSINESS_TYPE_CONSUME as "10_1". The TYPE_ values below are order
         * kinds carried as data, not sub-command numbers.
         */
        int CMD = 1;

        int TYPE_SEND_GIFT = 1;
        int TYPE_SEND_GROUP_MSG = 2; // 发送群消息(电话贺卡)
        int TYPE_NEW_SEND_GROUP_MSG = 5; // 新贺卡支付
    }

    public interface SendGift {
        public static final int CMD = 2;
    }

    /**
     * 发送群短信
     */
    public interface SendGroupMsg {
        public static final int CMD = 3;
    }

    public interface ReceiveSendGiftQuery {
        public static final int CMD = 8;
    }

    /**
     * 是否有人查看空间
     */
    public interface CheckoutMeQuery2 {
        public static final int CMD = 13;
    }

    public interface RenRenUnbind {
        public static final int CMD = 18;
        /**
         * TYPE_RENREN is 0 here but 1 in Share, so each constant must only be used with its own
         * command.
         */
        public static final int TYPE_RENREN = 0;
    }

    public interface Share {
        public static final int CMD = 19;
        int TYPE_RENREN = 1;
        int TYPE_WEIBO = 2;
    }

    /**
     * 赞照片
     */
    public interface PhotoPraise {
        public static final int CMD = 20;
    }

    /**
     * 获取相片
     */
    public interface GetPhoto2 {
        public static final int CMD = 21;
    }

    /**
     * 发表评论
     */
    public interface PostComment2 {
        public static final int CMD = 22;
    }

    /**
     * 获取评论
     */
    public interface CommentQuery2 {
        public static final int CMD = 23;
    }

    /**
     * 链接（贺卡和讨论组入口链接）
     */
    public interface GetSendGroupPreViewInfo {
        /**
         * Registered under BUSINESS_TYPE_CONSUME as "10_6". The same value 6 is LbsSearch's code
         * under type 5, which the key prefix keeps apart.
         */
        public static final int CMD = 6;
    }

}
