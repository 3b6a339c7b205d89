/*
 * Parses a list of face packages. The uid, request id and count head the body, then each package
 * is a record of id, update time and price, four bytes each, followed by two length-prefixed
 * strings. The parsed values sit in private fields reached through getters and setters.
 */
package com.elvara.im.protocol.resp;

import com.elvara.im.protocol.KKException;

import java.util.ArrayList;
import java.util.List;

public class GetFacePackageResponseCommand extends ResponseCommand {
	/**
	 * Holds one parsed package record; fieldid and url stay null when their length is 0.
	 */
	public class PackageInf {

		public int id;
		public int updateTime;
		public int price;
		public String fieldid;
		public String url;

	}

	private int uid;
	private int iqid;
	private int count;
	private List<PackageInf> packageInf;

	public GetFacePackageResponseCommand(byte[] msgDate) throws KKException {
		super(msgDate);
	}

	@Override
	protected void parseBody() {
		int index = 0;
		uid = getIntData(mBody, index, 4);
		index += 4;
		iqid = getIntData(mBody, index, 2);
		index += 2;
		count = getIntData(mBody, index, 2);
		index += 2;
		// The list is created before the count check, so a count of 0 still leaves a list for
		// toString's size call.
		packageInf = new ArrayList<PackageInf>();
		if (count > 0) {
			PackageInf inf;
			int len;
			for (int i = 0; i < count; i++) {
				inf = new PackageInf();
				inf.id = getIntData(mBody, index, 4);
				index += 4;
				inf.updateTime = getIntData(mBody, index, 4);
				index += 4;
				inf.price = getIntData(mBody, index, 4);
				index += 4;
				// With an empty fieldid and url, a record takes 16 bytes: 12 fixed bytes plus two
				// 2-byte lengths.
				len = getIntData(mBody, index, 2);
				index += 2;
				if (len > 0) {
					inf.fieldid = getStringData(mBody, index, len);
					index += len;
				}
				len = getIntData(mBody, index, 2);
				index += 2;
				if (len > 0) {
					inf.url = getStringData(mBody, index, len);
					index += len;
				}
				packageInf.add(inf);
			}
		}
	}

	public String toString() {
		return super.toString() + ";count:" + packageInf.size();
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getIqid() {
		return iqid;
	}

	public void setIqid(int iqid) {
		this.iqid = iqid;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<PackageInf> getPackageInf() {
		return packageInf;
	}

	public void setPackageInf(List<PackageInf> packageInf) {
		this.packageInf = packageInf;
	}
}
