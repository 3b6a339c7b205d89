/*
 * Serves MemoryDataSharers.mUploadedPhoto through the IMemoryAccessor binder stub, so remote
 * clients read and set that static flag.
 */
package com.elvara.android.helper;

import android.os.RemoteException;

import com.elvara.android.aidl.IMemoryAccessor;

/**
 * 该类在当前进程中获得自定义AIDL接口的实现类
 */
public class MemoryAccessor extends IMemoryAccessor.Stub {

	@Override
	public boolean getUploadedPhoto() throws RemoteException {
		return MemoryDataSharers.mUploadedPhoto;
	}

	@Override
	public void setUploadedPhoto(boolean success) throws RemoteException {
		MemoryDataSharers.mUploadedPhoto = success;
	}

}
