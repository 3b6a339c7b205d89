package com.elvara.android.helper;

import java.io.Serializable;

/**
 * 存放在进程中共享的数据，通过MemoryAccessor存取,即服务端和客户端都可以存取数据
 */
public class MemoryDataSharers implements Serializable {
	
	private static final long serialVersionUID = -7668073658163900806L;

	// whether the photo has been uploaded
	public static boolean mUploadedPhoto = false;

}
