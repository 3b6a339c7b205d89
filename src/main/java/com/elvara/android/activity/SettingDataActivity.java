/*
 * Shows data settings and routes each tap through one click listener. Auto-backup is toggled
 * locally, contact export and import ask for a password first, and other rows open their own
 * activities. The location checkbox starts an AppConfig.setUserBackupLocationSetting call whose
 * outcome arrives at messageHandler. The handler sets the box to match and clears the processing
 * flag, which blocks a second request in the meantime. When turning location on fails, a confirm
 * dialog lets the user retry through dialogListener.
 */
package com.elvara.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elvara.android.AppConfig;
import com.elvara.android.AppConfig2;
import com.elvara.android.R;
import com.elvara.android.utils.PasswordDialogBuilder;
import com.elvara.common.util.ToastUtils;

public class SettingDataActivity extends BaseActivity {
	
	CheckBox autoBackupBox;
	
	CheckBox locationBox;
	
	/**
	 * True from a location request until messageHandler receives any message, including those from
	 * export or import. While it is set, taps on the location box start no new request.
	 */
	private boolean processing = false;

	private OnClickListener clickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_setting_auto_backup:
			case R.id.checkout_setting_auto_backup:
				// The box is set to the inverse of the stored AppConfig2 flag, and the same
				// inverse is passed to AppConfig.setAutoBackup; both reads happen before the
				// write. Tapping the box itself toggles it first, and setChecked then overrides
				// that with the computed value.
				autoBackupBox.setChecked(!AppConfig2.isAutoBackup());
				AppConfig.setAutoBackup(!AppConfig2.isAutoBackup()); 
				break;
			case R.id.layout_setting_export_friendList:  //导出通讯录
				showExportPasswordDialog();
				break;
			case R.id.layout_setting_clearData: // 清空聊天数据
				// The static ContactsActivity.selectID is emptied before ClearDataActivity opens
				// with a slide animation.
				ContactsActivity.selectID.clear();
				Intent intent = new Intent(SettingDataActivity.this, ClearDataActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_up_open,
						R.anim.slide_out_from_center);
				break;
			case R.id.layout_setting_import_friendList: // 导入通讯录
				showImportPasswordDialog();
				break;
			case R.id.layout_setting_count_flow: // 流量统计
				Intent i = new Intent(SettingDataActivity.this , CountFlowActivity.class);
				startActivity(i);
				break;
			case R.id.checkbox_location: {
				if(!processing) {
					processing = true;
					// A stored sync time above zero counts as location on. So willOpen requests
					// turning it on only when the time is zero or less; the two calls differ only
					// in their final boolean.
					boolean willOpen = !(AppConfig2.getLocationSyncTime() > 0);
					if(willOpen) {
						AppConfig.setUserBackupLocationSetting(SettingDataActivity.this, messageHandler,
								AppConfig.AUTO_BACKUP_UPDATE_TYPE_LOCATION, dialogListener, true);
					} else {
						AppConfig.setUserBackupLocationSetting(SettingDataActivity.this, messageHandler,
								AppConfig.AUTO_BACKUP_UPDATE_TYPE_LOCATION, dialogListener, false);		 
					}
				}
				break;
			}		 
			case R.id.layout_setting_location_auto_update: {
				Intent updateSetting = new Intent(SettingDataActivity.this, SettingLocationAutoUpdateActivity.class);
				startActivity(updateSetting);
				break;
			}
			default:
				break;
			}
			
		}
		
	};
	
	// 网络备份服务设置：location
		final Handler messageHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case AppConfig.MSG_AUTO_BACKUP_SUC: {
					// message.obj must be a Boolean in the success and failure cases, or the cast
					// throws. On success, true checks the box and false unchecks it, each with its
					// own toast.
					boolean syncLocation = (Boolean) message.obj;
					if (syncLocation) {
						locationBox.setChecked(true);
						ToastUtils.show(
								SettingDataActivity.this,
								R.string.syn_contact_location_exchange_info_succ_close);
					} else {
						locationBox.setChecked(false);
						ToastUtils.show(
								SettingDataActivity.this,
								R.string.syn_contact_location_exchange_info_close);
					}

					break;
				}
				case AppConfig.MSG_AUTO_BACKUP_FAIL: {
					boolean syncLocation = (Boolean) message.obj;
					// If the failure carries true, a confirm dialog offers a retry through
					// dialogListener and the box keeps whatever the tap set. If it carries false,
					// the box is checked again.
					if (syncLocation) {
						AlertDialog confirmDialog = new AlertDialog.Builder(
								SettingDataActivity.this)
								.setMessage(
										getText(R.string.syn_contact_location_exchange_info))
								.setTitle(R.string.tip)
								.setPositiveButton(R.string.btn_ok,
										dialogListener)
								.setNegativeButton(R.string.btn_cancel,
										dialogListener).create();
						showAndManageDialog(confirmDialog);
					} else {
						locationBox.setChecked(true);
						ToastUtils.show(SettingDataActivity.this,
								R.string.network_fail);
					}
					break;
				}
				case AppConfig.MSG_AUTO_BACKUP_NETWORK:
					// A network error resets the box from the stored sync time.
					locationBox.setChecked(AppConfig2.getLocationSyncTime() > 0);
					ToastUtils.show(SettingDataActivity.this,
							R.string.network_error);
					break;
				}
				// Runs for every message, matched or not, so the next location tap is accepted.
				processing = false;
			}
		};


		// dialog listener
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// OK repeats the request to turn location on with the same handler, passing this
				// listener back in; Cancel does nothing.
				case AlertDialog.BUTTON_POSITIVE:
					// 调用update auto_backup setting to server
					AppConfig.setUserBackupLocationSetting(
							SettingDataActivity.this, messageHandler,
							AppConfig.AUTO_BACKUP_UPDATE_TYPE_LOCATION,
							dialogListener, true);
					break;
				case AlertDialog.BUTTON_NEGATIVE:
					break;
				}
			}
		};

	private void showExportPasswordDialog() {
		PasswordDialogBuilder builder = new PasswordDialogBuilder(this);
		builder.setTitle(R.string.setting_set_password_friendList);
		// The builder's field is captured so the OK callback reads the text as it is at click
		// time.
		final EditText passwordEdit = builder.passwordEdit;
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The password is passed as typed, possibly empty, and the outcome is reported
				// through messageHandler.
				AppConfig.exportFriendList(SettingDataActivity.this, messageHandler,
						passwordEdit.getText().toString());
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	/**
	 * Mirrors the export dialog but calls AppConfig.importFriendList with the typed password.
	 */
	private void showImportPasswordDialog() {
		PasswordDialogBuilder builder = new PasswordDialogBuilder(this);
		builder.setTitle(R.string.setting_set_password_friendList);
		final EditText passwordEdit = builder.passwordEdit;
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppConfig.importFriendList(SettingDataActivity.this, messageHandler,
						passwordEdit.getText().toString());
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_set_data_layout);
		
		// Each new screen starts with no location request pending.
		processing = false;
		
		autoBackupBox = (CheckBox) findViewById(R.id.checkout_setting_auto_backup);
		autoBackupBox.setChecked(AppConfig2.isAutoBackup());
		
		locationBox = (CheckBox) findViewById(R.id.checkbox_location);
		// Initial states come from stored config: auto-backup from its flag, and location from
		// whether a sync time above zero is stored.
		locationBox.setChecked(AppConfig2.getLocationSyncTime() >0);
		
		TextView newTitle = (TextView) findViewById(R.id.view_title);
		newTitle.setText(R.string.setting_data);
		
		findViewById(R.id.layout_setting_clearData).setOnClickListener(
				clickListener);
		findViewById(R.id.layout_setting_auto_backup).setOnClickListener(
				clickListener);
		autoBackupBox.setOnClickListener(clickListener);
		findViewById(R.id.layout_setting_export_friendList)
				.setOnClickListener(clickListener);
		findViewById(R.id.layout_setting_import_friendList)
				.setOnClickListener(clickListener);
		findViewById(R.id.layout_setting_count_flow)
				.setOnClickListener(clickListener);
		locationBox.setOnClickListener(clickListener);
		findViewById(R.id.layout_setting_location_auto_update)
		.setOnClickListener(clickListener);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startBindService();
	}
}
