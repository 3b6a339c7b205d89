/*
 * Defines a Binder interface for reading and writing one boolean flag across processes. The
 * service side extends Stub and implements the two methods, and Stub.onTransact unpacks each
 * incoming call by transaction code and dispatches it to them. Clients call asInterface, which
 * returns the local object when the binder lives in the same process. Otherwise it wraps the
 * binder in Proxy, which packs each call into a Parcel. Both sides send the boolean as an int, 1
 * for true and 0 for false, and must agree on the descriptor and the codes.
 */
package com.elvara.android.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMemoryAccessor extends IInterface
{

	public boolean getUploadedPhoto() throws RemoteException;

	public void setUploadedPhoto(boolean uploadedPhoto) throws RemoteException;

	public static abstract class Stub extends Binder implements IMemoryAccessor
	{

		/**
		 * Proxy writes this as the interface token, and enforceInterface in onTransact checks it,
		 * so a call carrying another token is rejected.
		 */
		private static final String DESCRIPTOR = "com.elvara.android.aidl.IMemoryAccessor";

		/**
		 * Proxy and onTransact share these constants, so each code maps one method to exactly one
		 * switch case.
		 */
		static final int TRANSACTION_getUploadedPhoto = 1;

		static final int TRANSACTION_setUploadedPhoto = 2;

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.elvara.android.aidl.IMemoryAccessor interface,
		 * generating a proxy if needed.
		 */
		public static IMemoryAccessor asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			// A non-null result means the caller is in the same process, so calls go straight to
			// the object without marshalling.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IMemoryAccessor)
			{
				return (IMemoryAccessor) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
				{
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_getUploadedPhoto:
				{
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.getUploadedPhoto();
					reply.writeNoException();
					reply.writeInt((_result) ? 1 : 0);
					return true;
				}
				case TRANSACTION_setUploadedPhoto:
				{
					data.enforceInterface(DESCRIPTOR);
					boolean _arg0;
					_arg0 = (0 != data.readInt());
					this.setUploadedPhoto(_arg0);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IMemoryAccessor
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override
			public boolean getUploadedPhoto() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getUploadedPhoto, _data, _reply, 0);
					// Rethrows any exception the remote side reported before the result int is
					// read.
					_reply.readException();
					_result = (0 != _reply.readInt());
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void setUploadedPhoto(boolean uploadedPhoto) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(((uploadedPhoto) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_setUploadedPhoto, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
