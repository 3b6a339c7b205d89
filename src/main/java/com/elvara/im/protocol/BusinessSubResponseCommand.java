/*
 * Turns the bytes of one business reply or system push into a typed response object. Both static
 * factories read the same nine-byte header starting at the given index and copy every byte after
 * it into a new payload array. Each then picks a concrete subclass by the pair of business type
 * and subcommand, passing it the header fields and the payload. The result gets mBusinessType
 * stamped on it, or null comes back when the pair is not mapped. Subclasses supply
 * parseResponseData, which no method here calls, so a caller that wants the payload decoded must
 * invoke it on the returned object.
 */
package com.elvara.im.protocol;

import com.elvara.common.log.Log;
import com.elvara.common.utils.StringUtils;
import com.elvara.im.protocol.bresp.ActionInfoResponse;
import com.elvara.im.protocol.bresp.AddFriendAttentionResponse;
import com.elvara.im.protocol.bresp.AddPhotoResponse;
import com.elvara.im.protocol.bresp.DelCommentsMsgWeiboResponse;
import com.elvara.im.protocol.bresp.DelFriendAttentionResponse;
import com.elvara.im.protocol.bresp.DelPhotoResponse;
import com.elvara.im.protocol.bresp.DeviceInfoResponse;
import com.elvara.im.protocol.bresp.FriendsMatchResponse;
import com.elvara.im.protocol.bresp.GetFriendAttentionResponse;
import com.elvara.im.protocol.bresp.GetOrderNoResponse;
import com.elvara.im.protocol.bresp.KitChangeListResponse;
import com.elvara.im.protocol.bresp.KitLastmodefytimeResponse;
import com.elvara.im.protocol.bresp.LbsInfoResponse;
import com.elvara.im.protocol.bresp.LbsSearchResponse;
import com.elvara.im.protocol.bresp.MsgWeiboQueryResponse;
import com.elvara.im.protocol.bresp.PhotoPraiseResponse;
import com.elvara.im.protocol.bresp.PostComment2Response;
import com.elvara.im.protocol.bresp.ReceiveSendGiftQueryResponse;
import com.elvara.im.protocol.bresp.RegisterStepResponse;
import com.elvara.im.protocol.bresp.RenRenShareResponse;
import com.elvara.im.protocol.bresp.RenRenUnbindResponse;
import com.elvara.im.protocol.bresp.SendGiftResponse;
import com.elvara.im.protocol.bresp.SendGroupMsgResponse;
import com.elvara.im.protocol.bresp.Tlv2Response;
import com.elvara.im.protocol.bresp.Tlv3Response;
import com.elvara.im.protocol.bresp.UpdatesInfoQueryResponse;
import com.elvara.im.protocol.bresp.WeiboUnbindResponse;
import com.elvara.im.protocol.sppush.EmailBindNoticePushResponse;
import com.elvara.im.protocol.sppush.FriendsPassiveMatchPushResponse;
import com.elvara.im.protocol.sppush.FriendsRecommendPushResponse;
import com.elvara.im.protocol.sppush.FriendsReverseMatchPushResponse;

//业务命令Response解析（客户端请求服务器后，服务器回应）
public abstract class BusinessSubResponseCommand extends BusinessSubCommand
{
	/**
	 * The fixed serialVersionUID keeps serialized instances readable across builds as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 6574283244197459097L;

	// 业务响应码
	public int			mResponseCode;
	public String		mErrorReason;			// 业务相应码表示的错误原因

	// 根据业务命令，创建相应类型的子命令
	public static BusinessSubResponseCommand newBusinessSubResponseCommand(
			int index, byte[] buffer, int businessType)
			throws ArrayIndexOutOfBoundsException
	{
		// 跳过子命令类型，不用此参数
		getIntData(buffer, index, 2);
		// The ignored field's value is discarded, but the index still has to move past its two
		// bytes so the later fields line up.
		index += 2;

		// Header layout from index: 2 bytes ignored, 2 bytes length, 1 byte version, 2 bytes
		// subcommand, 2 bytes response code, nine bytes in all. Each read is followed by advancing
		// index by its width, so these steps must stay in this order.
		int length = getIntData(buffer, index, 2);
		index += 2;

		int version = getIntData(buffer, index, 1);
		index += 1;

		int subcommand = getIntData(buffer, index, 2);
		index += 2;

		int responseCode = getIntData(buffer, index, 2);
		index += 2;

		// 剩余的数据
		int len = buffer.length - index;
		// Everything after the header becomes the payload, whatever the length field says, because
		// length is only passed on. For example, index 4 with a 20-byte buffer ends the header at
		// 13 and gives a 7-byte data array. A buffer ending right at the header gives an empty
		// array.
		byte[] data = new byte[len];
		System.arraycopy(buffer, index, data, 0, len);

		// The hex dump is only built when verbose logging is on, which avoids the formatting cost
		// otherwise.
		if (Log.isVerboseEnabled()) {
			Log.v("BusinessSubResponse", StringUtils.toHexLog(data));
		}

		BusinessSubResponseCommand subcomand = null;
		// The outer switch picks the business type and the inner switch the subcommand. Any pair
		// not listed, including an unknown business type, leaves subcomand null.
		switch (businessType) {
		case 1:
			switch (subcommand) {
			case 1:
				subcomand = new FriendsMatchResponse(length, version,
						responseCode, data);
				break;
			case 3:
				subcomand = new DeviceInfoResponse(length, version,
						responseCode, data);
				break;
			case 4:
				subcomand = new RegisterStepResponse(length, version,
						responseCode, data);
				break;
			case 5:
				subcomand = new ActionInfoResponse(length, version,
						responseCode, data);
				break;
			}
			break;
		case 5:
			switch (subcommand) {
			case 2:
				subcomand = new LbsInfoResponse(length, version, responseCode,
						data);
				break;
			case 5:
				// Tlv2Response and Tlv3Response receive the subcommand number as their first
				// argument, so one class serves several subcommands. Here it is 5, and under
				// business types 8 and 10 other numbers are passed the same way.
				subcomand = new Tlv2Response(5,
						length, version, responseCode, data);
				break;
			case 6:
				subcomand = new LbsSearchResponse(length, version, responseCode,
						data);
				break;
			}
			break;
		case 6:
			switch (subcommand) {
			case 1:
				subcomand = new AddPhotoResponse(length, version, responseCode,
						data);
				break;
			case 2:
				subcomand = new DelPhotoResponse(length, version, responseCode,
						data);
				break;
			}
			break;

		case 7:
			switch (subcommand) {
			case 1:
				subcomand = new AddFriendAttentionResponse(length, version,
						responseCode, data);
				break;
			case 2:
				subcomand = new DelFriendAttentionResponse(length, version,
						responseCode, data);
				break;
			case 3:
				subcomand = new GetFriendAttentionResponse(length, version,
						responseCode, data);
				break;
			}
			break;

		case 8:
			switch (subcommand) {
			case 1:
				subcomand = new UpdatesInfoQueryResponse(length, version,
						responseCode, data);
				break;
			case 3:
				subcomand = new DelCommentsMsgWeiboResponse(length, version,
						responseCode, data);
				break;
			case 4:
				subcomand = new MsgWeiboQueryResponse(length, version,
						responseCode, data);
				break;
			case 8:
				subcomand = new ReceiveSendGiftQueryResponse(length, version,
						responseCode, data);
				break;
			case 10:
				subcomand = new WeiboUnbindResponse(length, version,
						responseCode, data);
				break;
			case 13:
				subcomand = new Tlv3Response(
						13, length, version,
						responseCode, data);
				break;
			case 18:
				subcomand = new RenRenUnbindResponse(length, version,
						responseCode, data);
				break;
			case 19:
				subcomand = new RenRenShareResponse(length, version,
						responseCode, data);
				break;
			case 20:
				subcomand = new PhotoPraiseResponse(length, version,
						responseCode, data);
				break;
			case 21:
				subcomand = new Tlv2Response(
						21, length, version,
						responseCode, data);
				break;
			case 22:
				subcomand = new PostComment2Response(length, version,
						responseCode, data);
				break;
			case 23:
				subcomand = new Tlv3Response(
						23, length, version,
						responseCode, data);
				break;
			}
			break;
		case 9:
			switch (subcommand) {
			case 1:
				subcomand = new KitLastmodefytimeResponse(length, version,
						responseCode, data);
				break;
			case 2:
				subcomand = new KitChangeListResponse(length, version,
						responseCode, data);
				break;
			}
			break;
		case 10:
			switch (subcommand) {
			case 1:
				subcomand = new GetOrderNoResponse(length, version, responseCode, data);
				break;
			case 2:
				subcomand = new SendGiftResponse(length, version, responseCode, data);
				break;
			case 3:
				subcomand = new SendGroupMsgResponse(length, version, responseCode, data);
				break;
			case 6:
				subcomand = new Tlv2Response(6, length, version, responseCode, data);
				break;
			default:
				break;
			}
			break;
		}

		// The business type is set after construction because no constructor receives it. On a
		// miss, only a debug line is logged and null goes back to the caller, who must check for
		// it.
		if (subcomand != null) {
			subcomand.mBusinessType = businessType;
		} else {
			Log.d("BusinessSubResponseCommand",
					"not find SubComand by businessType and subcommand");
		}
		return subcomand;
	}

	// 根据系统推送命令，创建相应类型的子命令
	public static BusinessSubResponseCommand newSystemPushSubResponseCommand(
			int index, byte[] buffer, int businessType)
			throws ArrayIndexOutOfBoundsException
	{
		// 跳过子命令类型，不用此参数
		getIntData(buffer, index, 2);
		// Same nine-byte header walk and payload copy as newBusinessSubResponseCommand; only the
		// mapping table below differs.
		index += 2;

		int length = getIntData(buffer, index, 2);
		index += 2;

		int version = getIntData(buffer, index, 1);
		index += 1;

		int subcommand = getIntData(buffer, index, 2);
		index += 2;

		int responseCode = getIntData(buffer, index, 2);
		index += 2;

		// 剩余的数据
		int len = buffer.length - index;
		byte[] data = new byte[len];
		System.arraycopy(buffer, index, data, 0, len);

		if (Log.isVerboseEnabled()) {
			Log.v("BusinessSubResponse", StringUtils.toHexLog(data));
		}

		BusinessSubResponseCommand subcomand = null;
		switch (businessType) {
		case 1:
			switch (subcommand) {
			case 4:
				subcomand = new EmailBindNoticePushResponse(length, version,
						responseCode, data);
				break;
			}
			break;
		case 2:
			switch (subcommand) {
			case 1:
				subcomand = new FriendsRecommendPushResponse(length, version,
						responseCode, data);
				break;
			}
			break;
		case 3:
			switch (subcommand) {
			case 2:
				subcomand = new FriendsPassiveMatchPushResponse(length,
						version, responseCode, data);
				break;
			case 3:
				subcomand = new FriendsReverseMatchPushResponse(length,
						version, responseCode, data);
				break;
			}
			break;

		// Every mapped subcommand under business type 8 (5 to 10, 12 to 15, 17 to 19) becomes a
		// Tlv2Response tagged with that same number. Subcommands 11, 16 and any other value yield
		// null.
		case 8:
			switch (subcommand) {
			case 5:
				subcomand = new Tlv2Response(
						5, length, version,
						responseCode, data);
				break;
			case 6:
				subcomand = new Tlv2Response(
						6, length, version,
						responseCode, data);
				break;
			case 7:
				subcomand = new Tlv2Response(
						7, length, version,
						responseCode, data);
				break;
			case 8:
				subcomand = new Tlv2Response(
						8, length, version,
						responseCode, data);
				break;
			case 9:
				subcomand = new Tlv2Response(
						9, length, version,
						responseCode, data);
				break;
			case 10:
				subcomand = new Tlv2Response(
						10, length, version,
						responseCode, data);
				break;
			case 12:
				subcomand = new Tlv2Response(
						12, length,
						version, responseCode, data);
				break;
			case 13:
				subcomand = new Tlv2Response(
						13, length,
						version, responseCode, data);
				break;
			case 14:
				subcomand = new Tlv2Response(
						14, length, version,
						responseCode, data);
				break;
			case 15:
				subcomand = new Tlv2Response(
						15, length,
						version, responseCode, data);
				break;
			case 17:
				subcomand = new Tlv2Response(
						17, length,
						version, responseCode, data);
				break;
			case 18:
				subcomand = new Tlv2Response(
						18, length,
						version, responseCode, data);
				break;
			case 19:
				subcomand = new Tlv2Response(
						19,
						length, version, responseCode, data);
				break;
			}
			break;
		}
		if (subcomand != null) {
			subcomand.mBusinessType = businessType;
		} else {
			Log.d("BusinessSubResponseCommand",
					"not find SubComand by businessType and subcommand");
		}
		return subcomand;
	}

	/**
	 * Stores the header values; mLength and mVersion are fields of BusinessSubCommand, and
	 * mErrorReason is left null.
	 */
	public BusinessSubResponseCommand(int length, int version, int responseCode)
	{
		this.mLength = length;
		this.mVersion = version;
		this.mResponseCode = responseCode;
	}

	// 根据具体的业务子命令，解析具体的数据
	public abstract void parseResponseData();

	/**
	 * Extends the parent's text with the response code and error reason; an unset reason prints as
	 * the word null.
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(super.toString());
		builder.append(" -- ResponseCode:");
		builder.append(mResponseCode);
		builder.append(", ErrorReason:");
		builder.append(this.mErrorReason);
		return builder.toString();
	}
}
