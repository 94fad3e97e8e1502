/*
 * Entry screen that decides whether the app is registered, meaning both a user record and a stored
 * remote device exist, and makes the single button either register or log on. Every action first
 * makes sure Bluetooth is on, asking the system if needed; the field type remembers the pending
 * action so onActivityResult can resume it. Registration goes through DeviceListActivity to pick
 * an address, then StateActivity; logon and password change read the saved address and go straight
 * to StateActivity. After a successful logon, the JalleDorInfo options may disable Bluetooth or
 * close the app. The menu also reaches help, about, logon options and exit.
 */
package com.brameto.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velraria.MyRemoteDevice;
import com.jalledor.info.JalleDorInfo;
import com.user.CUser;

public class MTLogon extends Activity implements View.OnClickListener{
	
    
	// Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * Request codes matched in onActivityResult: 1 after picking a device, 2 after the
     * enable-Bluetooth prompt, 3 after StateActivity.
     */
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_STATE = 3;
    
    // Return State
    public static final int RESULT_FAILED = 2;

    
	private TextView main_view = null;
	private Button main_button = null;
	private TextView button_text = null;
	/**
	 * True only when both CUser and MyRemoteDevice hold data; recomputed in onStart and after a
	 * registration, and it gates the button text and two menu items.
	 */
	private boolean orReg = false;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Pending action, -1 until the first request; set before each startActivityForResult so the
	 * result handler knows what to continue.
	 */
	private int type = -1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Toast.makeText(this,R.string.copyInfo, Toast.LENGTH_LONG).show();
        main_view = findViewById(R.id.main_view);
        button_text = findViewById(R.id.button_text);
        main_button = findViewById(R.id.main_button);
        main_button.setOnClickListener(this);
        
        // Without an adapter the screen finishes at once; the rest of the class relies on
        // mBluetoothAdapter being non-null.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        
    }
    

    @Override
    public void onStart() {
        super.onStart();
        CUser user = new CUser(this);
        MyRemoteDevice mr = new MyRemoteDevice(this);
        // Runs every time the screen becomes visible, so returning from other screens refreshes
        // the label and button text.
        orReg = user.exist() && mr.exist();
        if(!orReg){
        	main_view.setText(R.string.noReg);
        	button_text.setText(R.string.register);
        }
        else{
        	CUser user2 = new CUser(this);
        	user2.LoadUserInfo();
        	main_view.setText(getString(R.string.yesReg)+user2.m_userName);
        	button_text.setText(R.string.logon);
        }
    }
    
    /*
     * 设定按钮的点击监听器
     */
    public void onClick(View v) {
    	// The button stays disabled until onActivityResult turns it back on, so repeated taps
    	// cannot start a second request while one is pending.
    	main_button.setClickable(false);
		if(!orReg){
			// With Bluetooth off, only the prompt is shown here; after it returns RESULT_OK,
			// register() continues the flow.
			if (!mBluetoothAdapter.isEnabled()) {
	            type = StateActivity.TYPE_REGISTER;
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	        }
	        else{
	        	/*
	        	 * 如果已开启蓝牙，跳转至DeviceListActivity类，请求选择MAC地址
	        	 */
	        	type = StateActivity.TYPE_REGISTER;
	            Intent serverIntent = new Intent(this, DeviceListActivity.class);
	            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
	        }
		}
		else{
			if (!mBluetoothAdapter.isEnabled()) {
		        type = StateActivity.TYPE_LOGON;
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		    }
		    else{
		    	/*
		    	 * 如果已开启蓝牙，读取已保存的MAC地址，跳转至StateActivity类进行身份验证
		    	 */
		    	type = StateActivity.TYPE_LOGON;
				// Logon reuses the address stored during registration instead of asking for a
				// device.
				MyRemoteDevice mr = new MyRemoteDevice(this);
				String address = mr.Load();
				Intent intent = new Intent(this,StateActivity.class);
				intent.putExtra(StateActivity.EXTRA_DEVICE_ADDRESS, address);
				
				/*
	        	 * 传递请求类型：1 修改密码 2 身份验证
	        	 */
				intent.putExtra(StateActivity.TYPE, StateActivity.TYPE_LOGON);
				startActivityForResult(intent, REQUEST_STATE);
		  }
		}
	}
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Re-enabled for every request code, including cancelled ones.
    	main_button.setClickable(true);
        switch (requestCode) {
        // Only RESULT_OK with a non-empty address moves on to StateActivity; a cancel or empty
        // pick ends the flow here.
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if(resultCode == Activity.RESULT_OK){
            	/*
                 * 取得所报的数据
                 */
        		Bundle bundle = data.getExtras();
                String address = bundle.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                if (address == null || address.equals("")) {
                	Toast.makeText(this, R.string.no_devices_selected, Toast.LENGTH_SHORT).show();
                }
                else{
                	/*
        	        * 接受到DeviceListActivity返回的MAC地址，跳转至StateActivity类，请求取得加密口令
        	        */
        			Intent intent = new Intent(this,StateActivity.class);
        			intent.putExtra(StateActivity.EXTRA_DEVICE_ADDRESS, address);
        			
        			/*
        			 * 设置请求类型为0，注册
        			 */
        			intent.putExtra(StateActivity.TYPE, StateActivity.TYPE_REGISTER);
        			startActivityForResult(intent, REQUEST_STATE);
                
                }
            }
            return;
        // Resumes the action saved in type; for example, tapping the button unregistered with
        // Bluetooth off sets TYPE_REGISTER, and RESULT_OK here then opens the device list through
        // register().
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
            	switch(type){
            	case StateActivity.TYPE_REGISTER:
            		register();
            		break;
            	case StateActivity.TYPE_CHANGEPASSWORD:
            		changePassword();
            		break;
            	case StateActivity.TYPE_LOGON:
            		logon();
            		break;
            	}
            } else {
                // User did not enable Bluetooth or an error occured
                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
            }
            return;
        // Only RESULT_OK is handled; a registration result rechecks the stored records and
        // switches the screen to logon mode once both exist, and a password change needs no
        // follow-up.
        case REQUEST_STATE:
        	if(resultCode==Activity.RESULT_OK){
        		switch(type){
        		case StateActivity.TYPE_REGISTER:
        			CUser user = new CUser(this);
        			MyRemoteDevice mr = new MyRemoteDevice(this);
        			orReg = user.exist() && mr.exist();
        			if(orReg){
        				CUser user2 = new CUser(this);
        				user2.LoadUserInfo();
        				main_view.setText(getString(R.string.yesReg)+user2.m_userName);
        				button_text.setText(R.string.logon);

        			}
        			break;
        		case StateActivity.TYPE_CHANGEPASSWORD:
        			break;
        		case StateActivity.TYPE_LOGON:
        			/*
        			 * 如果返回结果为true即验证成功，按认证设置关闭蓝牙或退出程序
        			 */
        			boolean m_resultRet = data.getExtras().getBoolean(StateActivity.LOGON_RESULT);
        			// On success, btCtrl "true" turns Bluetooth off and lgsExit "true" finishes
        			// this screen, which ends the process through onDestroy.
        			if(m_resultRet){
        				JalleDorInfo si = new JalleDorInfo(this);
        				si.LoadInfo();
        				if(si.btCtrl.equals("true")){
        					mBluetoothAdapter.disable();
        				}
        				if(si.lgsExit.equals("true")){
        					MTLogon.this.finish();
        				}
        			}
        		}
        		break;
        	}
        }
    }
	
	/**
	 * Also reachable from the enable-Bluetooth result, so it sets type itself before opening the
	 * device list.
	 */
	public void register(){
		type = StateActivity.TYPE_REGISTER;
    	/*
		 * 启动DeviceListActive类,提供MAC地址
		 */
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
   
	}
	/**
	 * Same request as the menu's password change when Bluetooth is already on.
	 */
	public void changePassword(){
		type = StateActivity.TYPE_CHANGEPASSWORD;
		MyRemoteDevice mr = new MyRemoteDevice(this);
		String address = mr.Load();
		Intent intent = new Intent(this,StateActivity.class);
		intent.putExtra(StateActivity.EXTRA_DEVICE_ADDRESS, address);
		
		/*
         * 传递请求类型：1 修改密码 2 身份验证
         */
		intent.putExtra(StateActivity.TYPE, StateActivity.TYPE_CHANGEPASSWORD);
		startActivityForResult(intent, REQUEST_STATE);
	}
	/**
	 * Same request as the button's logon branch when Bluetooth is already on.
	 */
	public void logon(){
		type = StateActivity.TYPE_LOGON;
		MyRemoteDevice mr = new MyRemoteDevice(this);
		String address = mr.Load();
		Intent intent = new Intent(this,StateActivity.class);
		intent.putExtra(StateActivity.EXTRA_DEVICE_ADDRESS, address);
		
		/*
         * 传递请求类型：1 修改密码 2 身份验证
         */
		intent.putExtra(StateActivity.TYPE, StateActivity.TYPE_LOGON);
		startActivityForResult(intent, REQUEST_STATE);
	}
	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		// Password change requires registration; false is returned when refused or while waiting
		// for the Bluetooth prompt.
		case R.id.chgpwd:
			if(!orReg){
				Toast.makeText(this, "尚未注册，请先注册!", Toast.LENGTH_LONG).show();
				return false;
			}
			if (!mBluetoothAdapter.isEnabled()) {
				type = StateActivity.TYPE_CHANGEPASSWORD;
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		        return false;
		    }
		    else{
		    		type = StateActivity.TYPE_CHANGEPASSWORD;
					MyRemoteDevice mr = new MyRemoteDevice(this);
					String address = mr.Load();
					Intent intent = new Intent(this,StateActivity.class);
					intent.putExtra(StateActivity.EXTRA_DEVICE_ADDRESS, address);
					
					/*
		             * 传递请求类型：1 修改密码 2 身份验证
		             */
					intent.putExtra(StateActivity.TYPE, StateActivity.TYPE_CHANGEPASSWORD);
					startActivityForResult(intent, REQUEST_STATE);
			  }
			break;
		case R.id.help:
			Intent helpIntent = new Intent();
			helpIntent.setClass(this, HelpActivity.class);
			startActivity(helpIntent);
			break;
		case R.id.copyright:
			Intent cprIntent = new Intent();
			cprIntent.setClass(this, Copyright.class);
			startActivity(cprIntent);
			break;
		case R.id.exit:
			exit();
			break;
		// Logon options can be opened only after registration.
		case R.id.logonSetting:
			if(!orReg){
				Toast.makeText(this, "尚未注册，请先注册!", Toast.LENGTH_LONG).show();
				return false;
			}
			Intent losint = new Intent();
			losint.setClass(this, JalleDorActivity.class);
			startActivity(losint);
			break;
		}
		return true;
	}

	/*
	 * 按 BACK 或者 HOME 键均提示是否退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDown;
		// Only the first key-down of a press opens the dialog, so holding the key does not stack
		// dialogs.
		if((keyCode==KeyEvent.KEYCODE_BACK || keyCode==KeyEvent.KEYCODE_HOME) && event.getRepeatCount()==0){
			exit();
			onKeyDown = true;
		}
		else{
			onKeyDown = super.onKeyDown(keyCode, event);
		}
		return onKeyDown;
	}
	/*
	 * 使用 AlertDialog.Builder 构造退出程序提示菜单
	 */
	public void exit(){
		// Not cancelable, so the user must choose: Cancel just closes the dialog, OK finishes this
		// screen.
		new AlertDialog.Builder(this)
		.setCancelable(false)
		.setTitle(R.string.alertExit)
		.setNegativeButton(R.string.Cancle, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {}
			
		})
		.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) {
				MTLogon.this.finish();
			}
			
		})
		.create()
		.show();
	}
	/*
	 * 结束进程
	 */
	@Override
	protected void onDestroy(){
		// After the screen is destroyed, the whole process is killed, so every way of finishing
		// this screen ends the app.
		super.onDestroy();
		android.os.Process.killProcess(android.os.Process.myPid());	
	}
	
}
