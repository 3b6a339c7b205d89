/*
 * The binder interface the UI process (activity/BaseActivity) hands to the talk service through
 * IRemoteService.registerCallback. The service sends messages to the UI through it, reads the
 * latest IQ ids and request timeouts the UI process holds (IqIdSynchronizer), resets those
 * request states, and registers its IMemoryAccessor, which crosses as a binder.
 */
package com.elvara.android.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteServiceCallback extends IInterface
{

	public void sendMessageToClient(int command, Bundle data) throws RemoteException;

	public int getLastestRegIqId() throws RemoteException;

	public int getLastestQuickRegIqId() throws RemoteException;

	public int getLastestComLogin2IqId() throws RemoteException;

	public int getLastestQueryUpdatesIqId() throws RemoteException;

	public int getLastestFetchUserProfileIqId() throws RemoteException;

	public int getLastestGetInfoIqId() throws RemoteException;

	public int getLastestCommentQueryIqId() throws RemoteException;

	public int getLastestGetPhotoIqId() throws RemoteException;

	public int getLastestGetSendGroupPreViewIqId() throws RemoteException;

	public boolean isQuickRegisterTimeout() throws RemoteException;

	public boolean isModefyPasswordTimeout() throws RemoteException;

	public boolean isLoginTimeout() throws RemoteException;

	public void resetQuickRegisterStatus() throws RemoteException;

	public void resetModefyPasswordStatus() throws RemoteException;

	public void resetLoginStatus() throws RemoteException;

	public void registerMemoryAccessor(IMemoryAccessor memoryAccessor) throws RemoteException;

	public static abstract class Stub extends Binder implements IRemoteServiceCallback
	{

		private static final String DESCRIPTOR = "com.elvara.android.aidl.IRemoteServiceCallback";

		static final int TRANSACTION_sendMessageToClient = 1;

		static final int TRANSACTION_getLastestRegIqId = 2;

		static final int TRANSACTION_getLastestQuickRegIqId = 3;

		static final int TRANSACTION_getLastestComLogin2IqId = 4;

		static final int TRANSACTION_getLastestQueryUpdatesIqId = 5;

		static final int TRANSACTION_getLastestFetchUserProfileIqId = 6;

		static final int TRANSACTION_getLastestGetInfoIqId = 7;

		static final int TRANSACTION_getLastestCommentQueryIqId = 8;

		static final int TRANSACTION_getLastestGetPhotoIqId = 9;

		static final int TRANSACTION_getLastestGetSendGroupPreViewIqId = 10;

		static final int TRANSACTION_isQuickRegisterTimeout = 11;

		static final int TRANSACTION_isModefyPasswordTimeout = 12;

		static final int TRANSACTION_isLoginTimeout = 13;

		static final int TRANSACTION_resetQuickRegisterStatus = 14;

		static final int TRANSACTION_resetModefyPasswordStatus = 15;

		static final int TRANSACTION_resetLoginStatus = 16;

		static final int TRANSACTION_registerMemoryAccessor = 17;

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.elvara.android.aidl.IRemoteServiceCallback interface,
		 * generating a proxy if needed.
		 */
		public static IRemoteServiceCallback asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IRemoteServiceCallback)
			{
				return (IRemoteServiceCallback) iin;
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
				case TRANSACTION_sendMessageToClient:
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
					this.sendMessageToClient(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getLastestRegIqId:
				{
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getLastestRegIqId();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_getLastestQuickRegIqId:
				{
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getLastestQuickRegIqId();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_getLastestComLogin2IqId:
				{
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getLastestComLogin2IqId();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_getLastestQueryUpdatesIqId:
				{
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getLastestQueryUpdatesIqId();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_getLastestFetchUserProfileIqId:
				{
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getLastestFetchUserProfileIqId();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_getLastestGetInfoIqId:
				{
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getLastestGetInfoIqId();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_getLastestCommentQueryIqId:
				{
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getLastestCommentQueryIqId();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_getLastestGetPhotoIqId:
				{
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getLastestGetPhotoIqId();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_getLastestGetSendGroupPreViewIqId:
				{
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getLastestGetSendGroupPreViewIqId();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_isQuickRegisterTimeout:
				{
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.isQuickRegisterTimeout();
					reply.writeNoException();
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}
				case TRANSACTION_isModefyPasswordTimeout:
				{
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.isModefyPasswordTimeout();
					reply.writeNoException();
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}
				case TRANSACTION_isLoginTimeout:
				{
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.isLoginTimeout();
					reply.writeNoException();
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}
				case TRANSACTION_resetQuickRegisterStatus:
				{
					data.enforceInterface(DESCRIPTOR);
					this.resetQuickRegisterStatus();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_resetModefyPasswordStatus:
				{
					data.enforceInterface(DESCRIPTOR);
					this.resetModefyPasswordStatus();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_resetLoginStatus:
				{
					data.enforceInterface(DESCRIPTOR);
					this.resetLoginStatus();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_registerMemoryAccessor:
				{
					data.enforceInterface(DESCRIPTOR);
					IMemoryAccessor _arg0 = IMemoryAccessor.Stub.asInterface(data.readStrongBinder());
					this.registerMemoryAccessor(_arg0);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IRemoteServiceCallback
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
			public void sendMessageToClient(int command, Bundle data) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(command);
					if (data != null)
					{
						_data.writeInt(1);
						data.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_sendMessageToClient, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int getLastestRegIqId() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getLastestRegIqId, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getLastestQuickRegIqId() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getLastestQuickRegIqId, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getLastestComLogin2IqId() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getLastestComLogin2IqId, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getLastestQueryUpdatesIqId() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getLastestQueryUpdatesIqId, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getLastestFetchUserProfileIqId() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getLastestFetchUserProfileIqId, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getLastestGetInfoIqId() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getLastestGetInfoIqId, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getLastestCommentQueryIqId() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getLastestCommentQueryIqId, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getLastestGetPhotoIqId() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getLastestGetPhotoIqId, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getLastestGetSendGroupPreViewIqId() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getLastestGetSendGroupPreViewIqId, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean isQuickRegisterTimeout() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isQuickRegisterTimeout, _data, _reply, 0);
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
			public boolean isModefyPasswordTimeout() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isModefyPasswordTimeout, _data, _reply, 0);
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
			public boolean isLoginTimeout() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isLoginTimeout, _data, _reply, 0);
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
			public void resetQuickRegisterStatus() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_resetQuickRegisterStatus, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void resetModefyPasswordStatus() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_resetModefyPasswordStatus, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void resetLoginStatus() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_resetLoginStatus, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void registerMemoryAccessor(IMemoryAccessor memoryAccessor) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(((memoryAccessor != null)) ? (memoryAccessor.asBinder()) : (null));
					mRemote.transact(Stub.TRANSACTION_registerMemoryAccessor, _data, _reply, 0);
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
