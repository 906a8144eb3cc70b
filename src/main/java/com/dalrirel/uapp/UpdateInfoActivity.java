/*
 * Lets the signed-in user change their display name and, optionally, their password. update
 * validates the fields, then either sends only a name update or sends the name and password
 * updates together. When both are sent, each success callback broadcasts its own action. The two
 * receivers registered in onCreate each record a flag, and the screen shows success and closes
 * only once both flags are true. A failure on either request hides the button's progress and shows
 * an alert, which leaves the screen open for another try.
 */
package com.dalrirel.uapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.model.AccountsModel;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.ui.LoadRedButton;
import com.dalrirel.utils.Util;
import com.dalrirel.utils.VaildEmptyExtra;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateInfoActivity extends Activity implements View.OnClickListener {

	private View backBtn;
	private LoadRedButton loadingButton;
	/**
	 * Only the name field is handed to the empty watcher along with the button; the password
	 * fields are checked in update instead.
	 */
	private ArrayList<EditText> mEditTexts;
	private EditText nameEdit;
	private EditText passwordEdit;
	private EditText newpasswordEdit;

	private int userId;
	private String userName;
	/**
	 * Actions sent by the success callbacks in update and received by the two receivers below, one
	 * action per request.
	 */
	private static final String ACTION_NAME_UPDATED = "broadcastreceiverregister.SENDBROADCASTNAME";
	private static final String ACTION_PASSWORD_UPDATED = "goods.vroadcastreceiverNAME";

	/**
	 * Each flag is set by its own receiver. Both must be true before success is shown, so a
	 * combined change waits for both replies, whichever arrives first.
	 */
	private boolean sendName;
	private boolean sendPassword;

	private BroadcastReceiver nameUpdatedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// getBooleanExtra defaults to false, so a broadcast of this action without the extra
			// leaves the flag false.
			sendName = intent.getBooleanExtra("name", false);
			if (sendName & sendPassword) {
				loadingButton.showSuccess();
				loadingButton.setSuccessTitle("修改成功√");
				finish();
			}
		}
	};
	private BroadcastReceiver passwordUpdatedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			sendPassword = intent.getBooleanExtra("password", false);
			if (sendName & sendPassword) {
				loadingButton.showSuccess();
				loadingButton.setSuccessTitle("修改成功√");
				finish();
			}
		}
	};
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_info_layout);
		actionBar = getActionBar();
		// The system action bar is hidden; update_back_btn from the layout is the way back,
		// handled in onClick.
		actionBar.hide();
		
		backBtn = findViewById(R.id.update_back_btn);
		backBtn.setOnClickListener(this);
		 nameEdit = (EditText) findViewById(R.id.register_username);
		 passwordEdit = (EditText) findViewById(R.id.register_pwd);
		 newpasswordEdit = (EditText) findViewById(R.id.register_pwd_ok);
		 loadingButton = (LoadRedButton) findViewById(R.id.register_next);
		mEditTexts = new ArrayList<EditText>();
		mEditTexts.add(nameEdit);
		VaildEmptyExtra.setEmptyWatcher(mEditTexts, loadingButton);
		loadingButton.setOnClickListener(this);

		userId = Dalrirel.getUserInfo().getId();

		userName = Dalrirel.getUserInfo().getUserName();
		nameEdit.setText(Util.mSubString(userName, 12));
		// Moving the selection to the end of the text puts the cursor after the prefilled name.
		Editable etext = nameEdit.getText();
		if (etext instanceof Spannable) {
			Spannable spanText = (Spannable) etext;
			Selection.setSelection(spanText, etext.length());
		}
		// Separate filters and receivers keep the two results apart, so each receiver only updates
		// its own flag.
		IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NAME_UPDATED);
        filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(nameUpdatedReceiver,filter);

		IntentFilter filter2 = new IntentFilter();
        filter2.addAction(ACTION_PASSWORD_UPDATED);
        filter2.setPriority(Integer.MAX_VALUE);
		registerReceiver(passwordUpdatedReceiver, filter2);
	
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.update_back_btn:
			finish();
			break;
		case R.id.register_next:
			update();
			break;
		}
	}

	/**
	 * Checks run in this order. If both password fields are filled, the name and the password are
	 * changed. If only one is filled, an alert asks for the other and nothing is sent. If neither
	 * is filled, only the name is changed. The new password must be 6 to 12 characters and pass
	 * Util.isPassword. The name must be 2 to 18 characters. Its display width must be 4 to 18,
	 * where each character that Util.isChineseChar accepts counts 2 and every other character
	 * counts 1.
	 */
	private void update() {

		String name = nameEdit.getText().toString();
		// Only the new password is length-checked here; the old one goes to the server as typed.
		String pwd = newpasswordEdit.getText().toString();

		// 判断两个密码是否有为空
		if (!newpasswordEdit.getText().toString().equals("")
				&& !passwordEdit.getText().toString().equals("")) {
			// 对密码进行校验
			// 1.对密码串的长度进行校验
			if (pwd.length() > 12 || pwd.length() < 6) {
				loadingButton.hideProgressBar();
				Util.alert(UpdateInfoActivity.this, "密码长度在6-12，请重新输入");
			}
			// 2.对密码串的内容进行校验
			else if (!Util.isPassword(newpasswordEdit.getText().toString())) {
				loadingButton.hideProgressBar();
				Util.alert(UpdateInfoActivity.this,
						"密码中需至少包含一个字母和一位数字且不能以空格开头结尾");
			}
			// 3.对姓名进行合法性判断
			else {
				if (name.length() < 2) {
					loadingButton.hideProgressBar();
					Util.alert(UpdateInfoActivity.this, "您填写的姓名太短了");
				}

				else if (name.length() > 18) {
					loadingButton.hideProgressBar();
					Util.alert(UpdateInfoActivity.this, "您填写的姓名太长了");

				} else if (1 <= name.length() && name.length() <= 18) {
					// Width example: two Chinese characters give 2 + 2 = 4 and pass. The name
					// "Tom" gives 1 + 1 + 1 = 3 and is rejected as too short, even though its
					// length of 3 passed the first check.
					int chineseWidth = 0;
					int otherWidth = 0;
					for (int i = 0; i < name.length(); i++) {
						try {
							if (Util.isChineseChar(name.charAt(i))) {
								chineseWidth = chineseWidth + 2;
							} else {
								otherWidth = otherWidth + 1;
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					if (chineseWidth + otherWidth > 18) {
						loadingButton.hideProgressBar();
						Util.alert(UpdateInfoActivity.this, "您填写的姓名太长了");

					} else if (chineseWidth + otherWidth < 4) {
						loadingButton.hideProgressBar();
						Util.alert(UpdateInfoActivity.this, "您填写的姓名太短了");

					} else {
						// Both requests are started back to back without waiting for each other.
						// Their order of completion does not matter because each reports through
						// its own broadcast.
						loadingButton.showProgressBar();
						loadingButton.setLoadingTitle("修改中");

						AccountsModel.updateName(
								userId,
								nameEdit.getText().toString(),
								new UtilVolley.JsonResponse() {

									@Override
									public void onSuccess(JSONObject response,
											JSONArray responseArray) {
										Log.d("updateName",
												response.toString()
														+ "   ：：： ");
										// isNull is true when error is absent or JSON null, so
										// either counts as success. The local user info is updated
										// before the broadcast, so the new name is stored even if
										// the password request later fails.
										if (response.isNull("error")) {
											Dalrirel.getUserInfo().setUserName(
													nameEdit.getText()
															.toString());
											Intent intent = new Intent(ACTION_NAME_UPDATED);
											intent.putExtra("name", true);
											sendBroadcast(intent);
										} else {
											loadingButton.hideProgressBar();
											Util.alert(UpdateInfoActivity.this,
													"修改用户名失败");

										}
									}

									@Override
									public void onError(VolleyError error) {
										loadingButton.hideProgressBar();
										Util.alert(UpdateInfoActivity.this,
												"修改用户名失败");

									}
								});

						AccountsModel.update(userId, null, null,
								passwordEdit.getText().toString(),
								newpasswordEdit.getText().toString(), null,
								new UtilVolley.JsonResponse() {

									@Override
									public void onSuccess(JSONObject response,
											JSONArray responseArray) {
										Log.d("updatePassword",
												response.toString() + "......");
										// A reply that carries an error is reported as a wrong old
										// password, while a failed request gets the general
										// password-failure alert below.
										if (response.isNull("error")) {
											Intent intent = new Intent(ACTION_PASSWORD_UPDATED);
											intent.putExtra("password", true);
											sendBroadcast(intent);
										} else {
											loadingButton.hideProgressBar();
											Util.alert(UpdateInfoActivity.this,
													"旧密码输入错误");

										}

									}

									@Override
									public void onError(VolleyError error) {
										loadingButton.hideProgressBar();
										Util.alert(UpdateInfoActivity.this,
												"修改密码失败");

									}
								});

					}
				}
			}
		} else if (!newpasswordEdit.getText().toString().equals("")
				&& passwordEdit.getText().toString().equals("")) {
			// One password field is filled and the other is empty, so the user is only asked for
			// the missing one and no request is sent.
			Util.alert(UpdateInfoActivity.this, "请输入旧密码");
		} else if (newpasswordEdit.getText().toString().equals("")
				&& !passwordEdit.getText().toString().equals("")) {
			Util.alert(UpdateInfoActivity.this, "请输入新密码");
		} else {
			// Neither password field is filled, so the same name checks run and only the name is
			// sent.
			if (name.length() < 2) {
				loadingButton.hideProgressBar();
				Util.alert(UpdateInfoActivity.this, "您填写的姓名太短了");
			}

			else if (name.length() > 18) {
				loadingButton.hideProgressBar();
				Util.alert(UpdateInfoActivity.this, "您填写的姓名太长了");

			} else if (1 <= name.length() && name.length() <= 18) {
				int chineseWidth = 0;
				int otherWidth = 0;
				for (int i = 0; i < name.length(); i++) {
					try {
						if (Util.isChineseChar(name.charAt(i))) {
							chineseWidth = chineseWidth + 2;
						} else {
							otherWidth = otherWidth + 1;
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				if (chineseWidth + otherWidth > 18) {
					Util.alert(UpdateInfoActivity.this, "您填写的姓名太长了");

				} else if (chineseWidth + otherWidth < 4) {
					Util.alert(UpdateInfoActivity.this, "您填写的姓名太短了");

				} else {
					loadingButton.showProgressBar();
					loadingButton.setLoadingTitle("修改中");

					AccountsModel.updateName(userId, nameEdit.getText()
							.toString(), new UtilVolley.JsonResponse() {

						@Override
						public void onSuccess(JSONObject response,
								JSONArray responseArray) {
							Log.d("updateName", response.toString()
									+ "   ：：： ");
							// With a single request there is nothing to wait for, so success is
							// shown and the activity is closed directly here, without the
							// broadcast round trip.
							if (response.isNull("error")) {
								Dalrirel.getUserInfo().setUserName(
										nameEdit.getText().toString());
								loadingButton.showSuccess();
								loadingButton.setSuccessTitle("修改成功√");
								finish();

							} else {
								loadingButton.hideProgressBar();
								Util.alert(UpdateInfoActivity.this, "修改用户名失败");

							}

						}

						@Override
						public void onError(VolleyError error) {
							loadingButton.hideProgressBar();
							Toast.makeText(UpdateInfoActivity.this, "修改用户名失败",Toast.LENGTH_SHORT).show();

						}
					});
				}
			}
		}

	}
	
}
