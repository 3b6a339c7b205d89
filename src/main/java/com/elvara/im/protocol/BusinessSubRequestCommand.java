/*
 * Encodes a request sub-command. writeBytes writes a seven-byte header (outer length, inner
 * length, one-byte version, two-byte sub-command) into a scratch stream and has the subclass
 * append its body. It then patches both length fields once the full size is known and copies the
 * result out. Requests compare equal by business type and sub-command.
 */
package com.elvara.im.protocol;

import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 发给服务端的子命令类的基类
 */
public abstract class BusinessSubRequestCommand extends BusinessSubCommand {

    private static final long serialVersionUID = -3484282154199663154L;

    /**
     * The sub-command number is fixed at construction. mBusinessType stays 0 unless a subclass
     * sets it.
     */
    public BusinessSubRequestCommand(final int subCommand) {
        super();
        this.mSubcommand = subCommand;
    }

    /**
     * 外层长度(2字节), 内层长度(2字节), 版本(1字节), 子命令类型(2字节)
     * @param baos
     * @throws IOException
     */
    private void writeHeader(ByteArrayOutputStream baos) throws IOException {
        // TLV头(L_OUT)
        byte[] td1 = ProtocolUtil.intToByteArray(mLength, 2);
        // mLength is only a placeholder here: 0 on a fresh object, otherwise the last computed
        // value. updateSubCommandLength overwrites these four bytes.
        baos.write(td1);
        // TLV头(L_IN)
        byte[] td2 = ProtocolUtil.intToByteArray(mLength, 2);
        baos.write(td2);
        // 控制项 版本(1字节)
        byte[] td3 = ProtocolUtil.intToByteArray(mVersion, 1);
        baos.write(td3);
        // 控制项 子命令类型(2字节)
        byte[] td4 = ProtocolUtil.intToByteArray(mSubcommand, 2);
        baos.write(td4);
    }

    /**
     * 根据报文ByteStream修改相应部分二进制数据长度
     * @param baos
     * @throws IOException
     */
    private byte[] updateSubCommandLength(ByteArrayOutputStream baos) throws IOException {
        // 修改内外Length的值，内外length的值总是相等的
        int totalLenth = baos.size();
        // The length leaves out only the outer two-byte field. A 5-byte body gives 12 bytes in
        // total, so both fields become 10.
        mLength = totalLenth - 2;
        byte[] cmdData = ProtocolUtil.intToByteArray(mLength, 2);
        byte[] subCMDByteData = baos.toByteArray();
        System.arraycopy(cmdData, 0, subCMDByteData, 0, 2);
        System.arraycopy(cmdData, 0, subCMDByteData, 2, 2);
        return subCMDByteData;
    }

    /**
     * 将当前的SubCommandBean写入ByteArrayOutputStream中，成为二进制数组
     * @param baos
     * @throws IOException
     */
    public void writeBytes(ByteArrayOutputStream baos) throws IOException {
        // A scratch stream keeps the patch offsets 0 and 2 at this sub-command's start, whatever
        // baos already holds.
        ByteArrayOutputStream tempBaos = new ByteArrayOutputStream();
        writeHeader(tempBaos);
        writeBody(tempBaos);
        byte[] subCMDByteData = updateSubCommandLength(tempBaos);
        baos.write(subCMDByteData);
    }

    protected abstract void writeBody(ByteArrayOutputStream baos) throws IOException;

    // equals - hashCode

    @Override
    public int hashCode() {
        // Only mSubcommand is hashed. Objects that are equal under equals share mSubcommand, so
        // their hashes agree.
        return new HashCodeBuilder(81, 91).append(mSubcommand).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Any subclass instance with matching mBusinessType and mSubcommand counts as equal,
        // whatever its body holds.
        boolean result = false;
        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (obj instanceof BusinessSubRequestCommand) {
            BusinessSubRequestCommand other = (BusinessSubRequestCommand) obj;
            if (this.mBusinessType != other.mBusinessType) {
                result = false;
            } else if (this.mSubcommand != other.mSubcommand) {
                result = false;
            } else {
                result = true;
            }
        } else {
            result = false;
        }
        return result;
    }
}
