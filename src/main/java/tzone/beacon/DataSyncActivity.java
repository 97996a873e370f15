/*
 * Drives a screen that connects to one Bluetooth sensor by MAC address, unlocks it with a token
 * the user enters, and pulls its stored readings. Each reading is written to a tab-separated daily
 * file on external storage and also posted in batches to an HTTP server. Device events arrive
 * through DataCallBack, which sets the connection and sync flags and puts a copy of each reading
 * into each of two buffers. Three threads started in onCreate poll this shared state: one ends a
 * sync after ten idle seconds, one drains the device buffer to the file every 500 ms, and one
 * checks the server and uploads the next batch each second. Each buffer has its own read index, so
 * file writing and uploading advance independently, and SetControl redraws labels and button
 * states from all the flags.
 */
package tzone.beacon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.renlato.sdk.beacon.model.ProductType;
import com.renlato.sdk.bluetooth_framework.base.BLEGattService;
import com.renlato.sdk.bluetooth_framework.common.DateUtil;
import com.renlato.sdk.bluetooth_framework.common.FileUtil;
import com.renlato.sdk.bluetooth_framework.common.StringConvertUtil;
import com.renlato.sdk.sensor.DataService;
import com.renlato.sdk.sensor.IDataCallBack;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicHandle;
import com.renlato.sdk.sensor.model.Temperature.CharacteristicType;
import com.renlato.sdk.sensor.model.Temperature.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataSyncActivity extends Activity {
    private ImageView               	btnBack;                  	//返回按钮
    private TextView                   	txtTitle;                  	//标题
    private ImageView                 	btnConnect;                 //连接
    private TextView                   	txt11;
    private TextView                   	txt12;
    private TextView                   	txt21;
    private TextView                   	txt22;
    private Button                   	btnSync;
    private Button                   	btnUpload;
    private String                      Token="000000";             //TOKEN
    private Dialog                      alertDialog;                //提示框
    private boolean                     IsRunning =false;
    private boolean                     IsConnected_Device =false;  //是否已连接
    private boolean                     IsConnected_Server =false;  //是否已连接
    public boolean                      IsAllowWrite=false;         //是否允许写入
    public boolean                      IsAllowUpload=false;        //是否允许上传
    private boolean                     IsSync_Device =false;          //是否开始了数据同步
    private boolean                     IsSync_Server =false;          //是否开始了数据同步
    private int                         ReadSyncCount =0;           //读到的同步条数
    /**
     * Reset when a sync starts and on each received reading; the watchdog thread ends a sync once
     * this is more than 10 seconds old.
     */
    public Date                         LastActiveTime = new Date();//最后活动时间
    /**
     * Readings waiting for the file writer. Entries are only appended, and Buffer_Device_Index
     * counts how many are already written, so SaveExecl exports only the tail from that index.
     */
    private List<Device>                Buffer_Device =Collections.synchronizedList(new ArrayList<Device>());
    private int                         Buffer_Device_Index=0;
    /**
     * Second copy of every reading, for the uploader. Buffer_Server_Index counts entries the
     * server has accepted; size minus index is the pending count shown in txt22 and used to enable
     * btnUpload.
     */
    private List<Device>                Buffer_Server =Collections.synchronizedList(new ArrayList<Device>());
    private int                         Buffer_Server_Index=0;
    public ProgressDialog               dialog = null;
    public Handler                      timer = null;
    public Runnable                     timerRunnable = null;
    /**
     * Stops a second connectivity GET from starting while one is pending; the success and failure
     * callbacks both clear it.
     */
    public boolean                      IsCheckNetRunning =false;
    /**
     * Set while a batch POST is outstanding, so the one-second upload loop cannot resend the same
     * batch before Buffer_Server_Index moves.
     */
    public boolean                      IsUploadRunning =false;
    private Device                      Temperature; //设备信息
    private DataService                 SyncService;
	/**
	 * Receives connection, discovery, read, write and data events from DataService; every method
	 * that touches views, the dialog or the service calls does so inside runOnUiThread.
	 */
	private IDataCallBack               DataCallBack = new IDataCallBack() {
			@Override
			public void OnConnected() {
				// A connection ends the wait started in Connect: the progress dialog is closed and
				// the 10-second timeout task is removed so it cannot report a failure.
				IsConnected_Device =true;
				Log.i("DataSyncConfig","DataCallBack:OnConnected");
				try {
					runOnUiThread(new Runnable(){
						 public void run(){
							 if (DataSyncActivity.this.dialog != null && DataSyncActivity.this.dialog.isShowing()) {
								 DataSyncActivity.this.dialog.dismiss();
							 }
							 DataSyncActivity.this.dialog = null;
								DataSyncActivity.this.timer.removeCallbacks(DataSyncActivity.this.timerRunnable); //取消等待
							    SetControl();
						 }
					});
				} catch (Exception ex) {
					Log.e("DataSyncConfig", "DataCallBack OnConnected:"+ex.toString());
				}
			}
			@Override
			public void OnDisConnected() {
				// Losing the link clears write permission and sync state, so SetControl disables
				// the sync button until a new connection is unlocked again.
				IsConnected_Device =false;
				IsAllowWrite =false;
				IsSync_Device =false;
				Log.i("DataSyncConfig","DataCallBack:OnDisConnected");
				try {
					runOnUiThread(new Runnable(){
						 public void run(){
							 if (DataSyncActivity.this.dialog != null && DataSyncActivity.this.dialog.isShowing()) {
								 DataSyncActivity.this.dialog.dismiss();
							 }
							 DataSyncActivity.this.dialog = null;
							 if (DataSyncActivity.this.timer!=null){ DataSyncActivity.this.timer.removeCallbacks(DataSyncActivity.this.timerRunnable); } //取消等待
							    Toast.makeText(DataSyncActivity.this, R.string.lan_41, Toast.LENGTH_SHORT).show(); 
							    SetControl();
						 }
					});
				} catch (Exception ex) {
					Log.e("DataSyncConfig", "DataCallBack OnDisConnected:"+ex.toString());
				}
			}
			@Override
			public void OnServicesed(List<BLEGattService> gattServices) {
				Log.i("DataSyncConfig","DataCallBack:OnServicesed");
				try {
					runOnUiThread(new Runnable(){
						 public void run(){
							 // After service discovery the entered token is sent to the device;
							 // only the write acknowledgement in OnWriteCallBack grants
							 // IsAllowWrite.
							 SyncService.CheckToken(Token);
						 }
					});
				} catch (Exception ex) {
					Log.e("DataSyncConfig", "DataCallBack OnServicesed:"+ex.toString());
				}
			}
			@Override
			public void OnReceiveCallBack(UUID uuid, byte[] value) {}
			@Override
			public void OnReadCallBack(UUID uuid, byte[] value) {
				try {
					// Only the stored-record count characteristic is handled here. Its value
					// becomes the denominator in txt21, e.g. "12/40" once 12 of 40 readings have
					// arrived.
					if (uuid.toString().toLowerCase().equals(new CharacteristicHandle(ProductType.TZ_TT3901).GetCharacteristicUUID(CharacteristicType.SavaCount).toString())){
					    ReadSyncCount= StringConvertUtil.byteToUint16(value);
					    runOnUiThread(new Runnable(){
					    	 public void run(){
					    		 SetControl();
					    	 }
					    });
					}
				} catch (Exception ex) {
					Log.e("DataSyncConfig", "DataCallBack OnReadCallBack: "+ex.toString()); 
				}
			}
			@Override
			public void OnWriteCallBack(UUID uuid) {
				try {
					/*写回调*/
					runOnUiThread(new Runnable(){
					public void run(){
						// An acknowledged write to the token characteristic counts as an unlock:
						// syncing is allowed and the device is asked for its record count, which
						// returns through OnReadCallBack.
						if (uuid.toString().toLowerCase().equals(new CharacteristicHandle(ProductType.TZ_TT3901).GetCharacteristicUUID(CharacteristicType.Token).toString())){
							IsAllowWrite =true;
							SyncService.ReadSyncCount();
						}
					}
					});
					
				} catch (Exception ex) {
					Log.e("DataSyncConfig", "DataCallBack OnWriteCallBack: "+ ex.toString());
				}
			}
			@Override
			public void OnReceiveDataCallBack(Device value) {
				Log.i("DataSyncConfig","DataCallBack:OnReceiveDataCallBack");
				try {
					// Readings that arrive while no sync is started are dropped.
					if (IsSync_Device){
						// Each buffer gets its own new Device rather than the received object, and
						// only time, battery, humidity and temperature are copied.
						Device t=new Device();
						t.UTCTime =value.UTCTime;
						t.Battery =value.Battery;
						t.Humidity =value.Humidity;
						t.Temperature =value.Temperature;
						Buffer_Device.add(t); //本地数据
						
						Device t2=new Device();
						t2.UTCTime =value.UTCTime;
						t2.Battery =value.Battery;
						t2.Humidity =value.Humidity;
						t2.Temperature =value.Temperature;
						Buffer_Server.add(t2); //服务器数据
								
						// Each reading pushes back the ten-second idle limit checked by the
						// watchdog thread.
						LastActiveTime =new Date();
					}
				} catch (Exception e) {
				}
			}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The custom title must be requested before setContentView and set with setFeatureInt
	    // after it, which is why these calls keep this order.
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); //采用自定义标题
	    setContentView(R.layout.activity_data_sync);       //加载窗口
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_datasync);//加在标题
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //锁定只能竖屏
	    
	    /*绑定控件*/
	    btnBack=this.findViewById(R.id.btnBack);
	    txtTitle=this.findViewById(R.id.txtTitle);
	    btnConnect=this.findViewById(R.id.btnConnect);
	    txt11=this.findViewById(R.id.txt11);
	    txt12=this.findViewById(R.id.txt12);
	    txt21=this.findViewById(R.id.txt21);
	    txt22=this.findViewById(R.id.txt22);
	    btnSync =this.findViewById(R.id.btnSync);
	    btnUpload =this.findViewById(R.id.btnUpload);
	    
	    /**********************************************/
	    /**********************************************/
	    /******************事件定义*********************/
	    /**********************************************/
	    /**********************************************/
	    	btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Leaving is refused while a device sync or an upload batch is marked active.
					if (IsSync_Device|| IsSync_Server){
						alertDialogShow("Please close the task"); 
					}
					else{
					finish();
					}
				}
			});
	    	
	    	btnConnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					InputToken();
				}
			});
	    	btnSync.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SyncData();
				}
			});
	    	btnUpload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Toggles whether the upload loop may send; turning it off stops new batches
					// but not one already in flight.
					if (IsAllowUpload){IsAllowUpload=false;}
					else{IsAllowUpload=true;}
				}
			});
	    	
	    	//加载设备信息
		try {
			    Temperature =new Device();
			    // The Device extra holds three '|'-separated parts: MAC address, measured power as
			    // an integer, and serial number. For example "AA:BB:CC:DD:EE:FF|-59|SN01" gives
			    // MacAddress "AA:BB:CC:DD:EE:FF", MeasuredPower -59 and SN "SN01". A missing
			    // extra, too few parts or a non-numeric power falls into the catch, which closes
			    // the screen.
			    String val= getIntent().getExtras().getString("Device");
			    Temperature.MacAddress =val.split("\\|")[0];
				Temperature.MeasuredPower =Integer.parseInt(val.split("\\|")[1]);
				Temperature.Name ="";
				Temperature.SN = val.split("\\|")[2];
				txtTitle.setText(Temperature.SN);
		} catch (Exception ex) {
		    Log.e("DeviceTemperatureConfig", "Connect:"+ex.toString());
		    Toast.makeText(this, this.getString(R.string.lan_71), Toast.LENGTH_SHORT).show();
		    this.finish();
		}
	    //刷新控件
	    SetControl();
	    
	  //最后活动时间
	    IsRunning =true;
	    new Thread(new Runnable() {
			@Override
			public void run() {
					while(IsRunning){
						try {
									Date nowTime =new Date();
									// Idle time in whole seconds. For example, a last reading at
									// 10:00:00 and a check at 10:00:11 give 11, which ends the
									// sync.
									long s = (nowTime.getTime() - LastActiveTime.getTime()) / 1000;
									if (IsSync_Device){
										    if (s > 10){
										   runOnUiThread(new Runnable() {
												  public void run() {
													  // Called while IsSync_Device is set, so SyncData
													  // takes its stop branch.
													  SyncData();
													  SetControl();
													  alertDialogShow("Synchronization is completed!");    
												 }
												});
										    }
									}
							Thread.sleep(1000);
						} catch (Exception e) {}
					}
				}
			}).start();
	    
	    //数据写入 Excel文档里面
	    new Thread(new Runnable() {
			@Override
			public void run() {
					while(IsRunning){
						// Runs on this background thread, which keeps file writes off the UI
						// thread.
						SaveExecl();
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
					}
				}
			}).start();
	    
	    //上传数据
	    new Thread(new Runnable() {
			@Override
			public void run() {
					while(IsRunning){
						   // The check, batch building and redraw are posted to the UI thread each
						   // second. The HTTP client returns at once, and IsCheckNetRunning and
						   // IsUploadRunning prevent repeats while a request is pending.
						   runOnUiThread(new Runnable() {
									public void run() {
													Cloud_CheckNet();
													Upload();
													SetControl();
									   }
									});
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
						}
					}
				}
			}).start();
		
	}
	/*弹出提示框*/
    public void alertDialogShow(String msg){
		   // Each call stores the newest dialog in alertDialog, replacing the previous reference.
		   alertDialog=new AlertDialog.Builder(this)
		    .setTitle(R.string.lan_2)
		    .setMessage(msg)
		    .setPositiveButton(R.string.lan_18, null).show();
    }
	/*弹出输入框，输入TOKEN*/
	public void InputToken(){
	    final EditText txtToken = new EditText(this);
		AlertDialog.Builder inputDialog =new AlertDialog.Builder(this);
		inputDialog.setTitle(R.string.lan_42).setIcon(android.R.drawable.ic_dialog_info).setView(txtToken)
		.setPositiveButton(R.string.lan_18, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface arg0, int arg1) {
		    try {
		    	// The entered text is taken as the token unchecked, and a connection attempt
		    	// follows.
		    	Token=txtToken.getText().toString();
		    	runOnUiThread(new Runnable() {
						public void run() {
				    		//连接
				    		Connect();
						}
				});
            } catch (Exception e) {
            	alertDialogShow(DataSyncActivity.this.getString(R.string.lan_43));
            }
		}}).setNegativeButton(R.string.lan_5,null).show();
		 	
	}
	/*控件显示*/
	public void SetControl(){
		try {
			
			// Both button labels are first reset to their idle text and are overwritten below only
			// while a sync or an upload is active.
			btnSync .setText(DataSyncActivity.this.getString(R.string.lan_161));
			btnUpload .setText(DataSyncActivity.this.getString(R.string.lan_175));
	
			if (!IsConnected_Device){
				txt11 .setText("1、"+DataSyncActivity.this.getString(R.string.lan_176)+"："+DataSyncActivity.this.getString(R.string.lan_177));
			}
			else{
				txt11 .setText("1、"+DataSyncActivity.this.getString(R.string.lan_176)+"："+DataSyncActivity.this.getString(R.string.lan_178));
				if (IsSync_Device){ //开始同步
				    txt11 .setText("1、"+DataSyncActivity.this.getString(R.string.lan_176)+"："+DataSyncActivity.this.getString(R.string.lan_179));
				    btnSync .setText(DataSyncActivity.this.getString(R.string.lan_180));
				}
			}
			if (!IsConnected_Server){
				txt12 .setText("2、"+DataSyncActivity.this.getString(R.string.lan_181)+"："+DataSyncActivity.this.getString(R.string.lan_177));
			}
			else{
				txt12 .setText("2、"+DataSyncActivity.this.getString(R.string.lan_181)+"："+DataSyncActivity.this.getString(R.string.lan_178));
				if (IsSync_Server){ //开始上传
				    txt12 .setText("2、"+DataSyncActivity.this.getString(R.string.lan_181)+"："+DataSyncActivity.this.getString(R.string.lan_182));
				    btnUpload .setText(DataSyncActivity.this.getString(R.string.lan_183));
				}
			}
		   txt21 .setText("1、"+DataSyncActivity.this.getString(R.string.lan_161)+"："+Buffer_Device.size()+"/"+ReadSyncCount);
		   txt22 .setText("2、"+DataSyncActivity.this.getString(R.string.lan_184)+"："+(Buffer_Server.size()-Buffer_Server_Index));
		   
		   //开始同步按钮
		   if (IsConnected_Device && IsAllowWrite){
			   btnSync .setEnabled(true);
		   }
		   else{
			   btnSync .setEnabled(false);
		   }
		   
		   //上传数据
		   if (IsConnected_Server && (Buffer_Server.size()-Buffer_Server_Index >0)){
			   btnUpload .setEnabled(true);
		   }
		   else{
			   btnUpload .setEnabled(false);
		   }
		   
		} catch (Exception ex) {
			Log.e("InitControl", "异常："+ ex.toString());
		}
	    
	}
	/*连接*/
	public void Connect(){
		try {
			// The progress dialog and its timeout are set up only when no dialog exists, but a new
			// DataService is created on every call.
			if (dialog==null){
				timer = new Handler();
				timerRunnable =new Runnable(){ //定义一个任务
	       		    public void run(){
	   				  if(dialog !=null && dialog.isShowing()){
	   					  dialog.dismiss();
	   					  dialog=null;
	   					  if (!IsConnected_Device) {
							   Toast.makeText(DataSyncActivity.this,DataSyncActivity.this.getString(R.string.lan_31),Toast.LENGTH_SHORT).show();
							}  
	   			      }
	         		}
	          };
	          // If OnConnected has not cleared the dialog within 10 seconds, this task closes it
	          // and reports failure when still not connected.
	          timer.postDelayed(timerRunnable, 10000); //超过10秒停止运行
				dialog =ProgressDialog.show(this, null, DataSyncActivity.this.getString(R.string.lan_26), true, false); 
			}
		    final BluetoothAdapter btmngr = BluetoothAdapter.getDefaultAdapter();
		    // The service is given DataCallBack, through which all connection, discovery and data
		    // events return to this activity.
		    SyncService = new DataService(btmngr, this, Temperature.MacAddress,DataCallBack);
		    
		} catch (Exception ex) {
			Log.e("DeviceTemperatureConfig", "Connect:"+ex.toString());
			Toast.makeText(this, DataSyncActivity.this.getString(R.string.lan_31), Toast.LENGTH_SHORT).show();
		}
	}
	/*获取数据*/
	public void SyncData(){
		try {
			// Does nothing without a connected service; otherwise each call switches between
			// starting and stopping the device sync.
			if (IsConnected_Device && SyncService != null){
				if (!IsSync_Device){
					SyncService.StartSync(); //开始同步
					IsSync_Device =true;
					// Starting the idle clock here gives the device ten seconds to send its first
					// reading.
					LastActiveTime =new Date();
				}
				else{
					SyncService.StopSync(); //关闭
					IsSync_Device =false;
				}
			}
		} catch (Exception ex) {
			Log.e("DeviceTemperatureConfig", "SyncData:"+ex.toString());
		}
	}
	
	/*上传服务器*/
	public void Upload(){
		try {
			// Cleared on every pass and set again only when a batch is taken, so the upload label
			// falls back once nothing is left to send.
			IsSync_Server =false;
			if (IsAllowUpload &&IsConnected_Server && (Buffer_Server.size()-Buffer_Server_Index >0)){
				
				IsSync_Server =true;
				List<Device> list =new ArrayList<Device>();
				// Takes at most 10 readings starting at the first unsent index. With 25 buffered
				// and the index at 20, the batch holds entries 20 to 24.
				for (int i = Buffer_Server_Index; i < Buffer_Server.size(); i++) {
					if (i<Buffer_Server_Index+10){
					list.add(Buffer_Server.get(i));
					}
					else{break;}
				}
				//执行上传
				Cloud_Upload(list);
			}
		} catch (Exception ex) {
			Log.e("DeviceTemperatureConfig", "Upload:"+ex.toString());
		}
	}
	

	
	/*写入Excel文件*/
	public void SaveExecl(){
		// Only SaveExecl locks on this.
		synchronized(this){
			   // 本地Excel数据写入
			  try {
			// Only entries past Buffer_Device_Index are exported. For example, size 15 with index
			// 10 writes entries 10 to 14.
			if (Buffer_Device.size()-Buffer_Device_Index >0){
				List<Device> list =new ArrayList<Device>();
				for (int i = Buffer_Device_Index; i < Buffer_Device.size(); i++) {
					list.add(Buffer_Device.get(i));
				}
				//执行导出到Excel
				if (ExportExecl(list)){
				    // The index moves only when the write succeeded; after a failure the same
				    // entries are tried again 500 ms later.
				    Buffer_Device_Index =Buffer_Device_Index+list.size();
				}
			}
			  } catch (Exception ex) {
					Log.e("DeviceTemperatureConfig", "SaveExecl:"+ex.toString());
				}
		}
	}
	
	/*检查互联网连接*/
	public void Cloud_CheckNet(){
		try {
			// Checks only while the server is not yet marked reachable. Once a GET succeeds,
			// nothing here clears IsConnected_Server, so no further check is made.
			if (!IsCheckNetRunning && !IsConnected_Server){
				String requestUrl ="http://data-api.example/";
				AsyncHttpClient client = new AsyncHttpClient();
			    IsCheckNetRunning =true;
			    client.get(requestUrl,null, new JsonObjectResponseHandler("gb2312") {
			    	    @Override
			        	public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
			    	    	IsConnected_Server =true;
			    	    	IsCheckNetRunning =false;
			    	    }
			    	    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				    	    	IsConnected_Server =false;
				    	    	IsCheckNetRunning =false;
				    	}
			    	});
			}
		} catch (Exception ex) {
			Log.e("DeviceTemperatureConfig", "Cloud_CheckNet:"+ex.toString());
			IsCheckNetRunning =false;
		}
	}
	
	/**
	 * Hands an array or plain-text answer to the JSON-object callbacks, so that every answer ends
	 * the check or the post: an array as a success, text as a failure.
	 */
	static abstract class JsonObjectResponseHandler extends JsonHttpResponseHandler {
		JsonObjectResponseHandler(String encoding) {
			super(encoding);
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
			// Casting null to JSONObject selects the JSONObject overload that subclasses override,
			// instead of calling this JSONArray method again.
			onSuccess(statusCode, headers, (JSONObject) null);
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
			onFailure(statusCode, headers, throwable, (JSONObject) null);
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			onFailure(statusCode, headers, throwable, (JSONObject) null);
		}
	}
	
	/*上传数据到服务器*/
	public void Cloud_Upload(List<Device> list){
		try {
			// Skips while a post is outstanding, so at most one batch is in flight at a time.
			if (IsConnected_Server && !IsUploadRunning && list!=null && list.size()!=0){
				String requestUrl ="http://data-api.example/data";
				// The body is built by hand as JSON, e.g.
				// {"ID":"SN01","TypeID":1,"Body":[{...},{...}]}, with a comma between items but
				// none after the last.
				String requestData ="{";
					   requestData =requestData+"\"ID\""+":\""+Temperature.SN+"\",";
	                   requestData =requestData+"\"TypeID\""+":"+"1"+",";
	                   requestData =requestData+"\"Body\""+":[";
	                String item_body;
	                for (int i = 0; i < list.size(); i++) {
	                	// Humidity and battery are sent divided by 100, so a stored 4523 goes out
	                	// as 45.23, while the file keeps the raw values. The time is formatted as
	                	// yyyy-MM-dd HH:mm:ss.
	                	item_body="{\"Temperature\":"+list.get(i).Temperature+",\"Humidity\":"+(double)list.get(i).Humidity/100+",\"Battery\":"+(double)list.get(i).Battery/100+",\"RTC\":"+"\""+DateUtil.ToString(list.get(i).UTCTime, "yyyy-MM-dd HH:mm:ss")+"\" }";
	                	if (i!=(list.size()-1)){item_body +=",";} 
	                	requestData =requestData+item_body;
	    			}
	                requestData =requestData+"]";
	                requestData =requestData+"}";
	                
	               // Captured so the success callback advances the index by exactly the number of
	               // readings that were sent.
	               final int count = list.size(); //上传条数
	                  
	                AsyncHttpClient client = new AsyncHttpClient();
	                try {
	    				StringEntity entity = new StringEntity(requestData, "gb2312");
	    				IsUploadRunning =true;
	    				
	    				client.post(this, requestUrl,entity, "application/json;charset=gb2312", new JsonObjectResponseHandler("gb2312"){
	                        @Override
	                        public void onStart() { }
	                        @Override
	                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	                        	               IsUploadRunning =false;
	                        		           // An accepted batch moves the pending start, for
	                        		           // example from 0 to 10, so the next pass sends
	                        		           // entries 10 onward.
	                        		           Buffer_Server_Index=Buffer_Server_Index+count;
	                        	               
	                        }
	                        @Override
	                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	                        	          Log.e("HomeActivity", "Cloud_Upload:连接服务器超时!");
	                        	          IsUploadRunning =false;
	                        }
	            	    });
	    				
	    			} catch (Exception e) {
	    				IsUploadRunning =false;
	    			}
	                
	                
	                
			}
		} catch (Exception ex) {
			    Log.e("DeviceTemperatureConfig", "Cloud_Upload:"+ex.toString());
			    IsUploadRunning =false;
		}
	}
	/*转储到Excel中*/
	private final String  Path = Environment.getExternalStorageDirectory()+File.separator+"TZ_Config"+File.separator;
	FileOutputStream    outStream = null;
	OutputStreamWriter  writer = null;
	
	public boolean ExportExecl(List<Device> list ) {
	try {
		// A serial is needed for the folder name and at least one entry is needed to write. If
		// either is missing the method returns false, so SaveExecl keeps its index.
		if (Temperature==null || Temperature.SN==null){
			  return false;
		 }
		if (list== null || list.size() ==0 ){
			  return false;
		 }
		if (!FileUtil.isExistSDCard()){return false;}
		String strFolder=Path+Temperature.SN+File.separator;
		File dic = new File(strFolder);
		// mkdirs creates the TZ_Config parent too when it is missing.
		if(!dic.exists()){ dic.mkdirs();}
		// The file is named after the current date and has an .xls extension, although its content
		// is tab-separated text.
		String fileName =strFolder+ (new SimpleDateFormat("yyyy-MM-dd")).format(new Date())+ ".xls";
		String res ="";
		// The header row is written only when the stream opens a new file. Append mode keeps
		// earlier rows.
		if(outStream ==null && !new File(fileName).exists()){
			res=res+"Time"+"\t";
			res=res+"Temperature(℃)"+"\t";
			res=res+"Humidity(%)"+"\t";
			res=res+"Battery(%)";
			res+="\n";
		}
		for (int i = 0; i < list.size(); i++) {
				// Each row holds time, temperature, humidity and battery, separated by tabs, with
				// a trailing tab before the newline.
				res=res+(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(list.get(i).UTCTime)+"\t";
	            res=res+list.get(i).Temperature+"\t";
	            res=res+list.get(i).Humidity+"\t";
	            res=res+list.get(i).Battery+"\t";
	            res=res+"\n";
		 }
		// The stream and writer are opened once and reused. Every later batch appends to the file
		// chosen on the first write, until onDestroy closes them. Each batch is flushed to the file.
		if (outStream ==null){outStream = new FileOutputStream(fileName,true);}
		if(writer ==null){writer=new OutputStreamWriter(outStream,"UTF-8");}
		writer.write(res);
		writer.flush();
		return true;
	    }catch(Exception ex){
	    	Log.e("Logger", "ExportExecl:"+ ex.toString());
	    	return false;
	     }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_data_sync, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	@Override
    protected void onDestroy() {
		try {
			    // A running sync is stopped before the loops end and the link is closed.
			    if (IsSync_Device && SyncService != null){
					SyncService.StopSync(); //关闭
			    }
				IsRunning =false;
		        if (SyncService != null && IsConnected_Device){
		        	SyncService.Complete();//结束连接
		        }
		        // Buffered rows are flushed before closing, so the last batch reaches the file.
		        if(writer !=null){
		        	writer.flush();
		        	writer.close(); 
		        }
		        if(outStream !=null){
		            outStream.close();  
			    }
		} catch (Exception e) {
		}
    	super.onDestroy();
    }
	/**
	 * Because super is not called, the system back key does nothing; the screen can only be left
	 * through btnBack, and only while no task is active.
	 */
	@Override
	public void onBackPressed() {
	    //屏蔽返回键
	    return ;
	}
	
	
	
}
