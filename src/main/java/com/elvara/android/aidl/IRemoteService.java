/*
 * The binder interface the talk service (service/BaseService) offers to the UI process
 * (activity/BaseActivity). The UI registers its IRemoteServiceCallback here, passes commands and
 * IQ package ids to the service, and reads the server address lists the service holds. A Bundle
 * crosses as a presence int (1 or 0) followed by its contents; the callback crosses as a binder.
 */
package com.elvara.android.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IRemoteService extends IInterface
{

	public void registerCallback(IRemoteServiceCallback cb) throws RemoteException;

	public void unregisterCallback() throws RemoteException;

	public void sendMessageToService(int msgCode, Bundle bundle) throws RemoteException;

	public void putIqCommand(int reqId, String[] pkgIds) throws RemoteException;

	public Bundle fetchRemoteHttpServer() throws RemoteException;

	public Bundle fetchRemotePhotoServer() throws RemoteException;

	public static abstract class Stub extends Binder implements IRemoteService
	{

		private static final String DESCRIPTOR = "com.elvara.android.aidl.IRemoteService";

		static final int TRANSACTION_registerCallback = 1;

		static final int TRANSACTION_unregisterCallback = 2;

		static final int TRANSACTION_sendMessageToService = 3;

		static final int TRANSACTION_putIqCommand = 4;

		static final int TRANSACTION_fetchRemoteHttpServer = 5;

		static final int TRANSACTION_fetchRemotePhotoServer = 6;

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.elvara.android.aidl.IRemoteService interface,
		 * generating a proxy if needed.
		 */
		public static IRemoteService asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IRemoteService)
			{
				return (IRemoteService) iin;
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
				case TRANSACTION_registerCallback:
				{
					data.enforceInterface(DESCRIPTOR);
					IRemoteServiceCallback _arg0 = IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder());
					this.registerCallback(_arg0);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_unregisterCallback:
				{
					data.enforceInterface(DESCRIPTOR);
					this.unregisterCallback();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_sendMessageToService:
				{
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					Bundle _arg1;
					if (0 != data.readInt())
					{
						_arg1 = Bundle.CREATOR.createFromParcel(data);
					}
					else
					{
						_arg1 = null;
					}
					this.sendMessageToService(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_putIqCommand:
				{
					data.enforceInterface(DESCRIPTOR);
					int _arg0 = data.readInt();
					String[] _arg1 = data.createStringArray();
					this.putIqCommand(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_fetchRemoteHttpServer:
				{
					data.enforceInterface(DESCRIPTOR);
					Bundle _result = this.fetchRemoteHttpServer();
					reply.writeNoException();
					if (_result != null)
					{
						reply.writeInt(1);
						_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					}
					else
					{
						reply.writeInt(0);
					}
					return true;
				}
				case TRANSACTION_fetchRemotePhotoServer:
				{
					data.enforceInterface(DESCRIPTOR);
					Bundle _result = this.fetchRemotePhotoServer();
					reply.writeNoException();
					if (_result != null)
					{
						reply.writeInt(1);
						_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
					}
					else
					{
						reply.writeInt(0);
					}
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IRemoteService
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
			public void registerCallback(IRemoteServiceCallback cb) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(((cb != null)) ? (cb.asBinder()) : (null));
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void unregisterCallback() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void sendMessageToService(int msgCode, Bundle bundle) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(msgCode);
					if (bundle != null)
					{
						_data.writeInt(1);
						bundle.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_sendMessageToService, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void putIqCommand(int reqId, String[] pkgIds) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(reqId);
					_data.writeStringArray(pkgIds);
					mRemote.transact(Stub.TRANSACTION_putIqCommand, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public Bundle fetchRemoteHttpServer() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				Bundle _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_fetchRemoteHttpServer, _data, _reply, 0);
					_reply.readException();
					if (0 != _reply.readInt())
					{
						_result = Bundle.CREATOR.createFromParcel(_reply);
					}
					else
					{
						_result = null;
					}
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public Bundle fetchRemotePhotoServer() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				Bundle _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_fetchRemotePhotoServer, _data, _reply, 0);
					_reply.readException();
					if (0 != _reply.readInt())
					{
						_result = Bundle.CREATOR.createFromParcel(_reply);
					}
					else
					{
						_result = null;
					}
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}
}
