/*
 * Launches a separate plugin app for a named business operation, after checking that the plugin
 * package is installed at a minimum version code. start_p2p_plugin gets one of three state codes
 * from getStateOfAppInstallation. If the plugin is missing or too old, it shows
 * installPluginDialog, whose confirm button runs installPlugin to copy an APK bundled in assets
 * and hand it to the system installer. Otherwise startApp opens the plugin's entry activity,
 * adding the caller's component and business key to the bundle. back2Platform runs inside the
 * plugin: it sets a result for the platform and finishes.
 */
package com.tordeza.p2p;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class StartPluginTools {
	// 未安装
	public final static int PLUGIN_NOT_INSTALLED = 0;
	// 版本低需要升级
	public final static int PLUGIN_NEED_UPGRADE = 1;
	// 已安装且版本可用
	public final static int PLUGIN_IS_AVAILABLE = 2;
	
	// plugin feature
	public final static String CREATE_ACCT = "CREATE_ACCT";
	/**
	 * Each feature value is passed as the business argument of startApp, which puts it in the
	 * bundle under the key "business".
	 */
	public final static String RECHARGE = "RECHARGE";
	public final static String WITHDRAWAL = "WITHDRAWAL";
	public final static String CREDIT_ASSIGNMENT = "CREDIT_ASSIGNMENT";
	public final static String BIDDING = "BIDDING";
	public final static String REPAYMENT = "REPAYMENT";
	public final static String COMB_CREDIT_ASSIGNMENT = "COMB_CREDIT_ASSIGNMENT";
	public final static String COMB_BIDDING = "COMB_BIDDING";
	
	/**
	 * The package name is used both for the installation check and for the explicit launch
	 * component, so it and the entry class must belong to the same app.
	 */
	private static String IPS_P2P_PACKAGE = "com.tordeza.p2p3";
	private static String IPS_P2P_START_INIT = "com.tordeza.p2p3.html5.LogoActivity";
	

	/**
	 * 启动插件
	 * business 为业务
	 * startActivity 为启动此方法的activity
	 * bundle为数据
	 * versionCode 为该版本插件的版本号 
	 */
	public static int start_p2p_plugin(String business,Activity startActivity, Bundle bundle, int versionCode) {
		int stateCode = PLUGIN_NOT_INSTALLED;
		PackageManager packageManager = startActivity.getPackageManager();
		stateCode = getStateOfAppInstallation(packageManager, IPS_P2P_PACKAGE, versionCode);
		
		// The state code is returned from every branch, so the caller can tell whether the plugin
		// was opened; only PLUGIN_IS_AVAILABLE launches it, and the other two only show the
		// install prompt.
		switch (stateCode) {
		case PLUGIN_NOT_INSTALLED:
			installPluginDialog(startActivity, "完成本操作需要安装环迅插件，是否安装？");
			break;
		case PLUGIN_NEED_UPGRADE:
			installPluginDialog(startActivity, "完成本操作需要更新环迅插件，是否更新？");
			break;
		case PLUGIN_IS_AVAILABLE:
			startApp(business, startActivity, bundle);
			break;
		default:
			break;
		}
		return stateCode;
	}

	/**
	 * 判断APK是否安装
	 * @param pm
	 * @param compPackageName
	 * @return
	 */
	public static int getStateOfAppInstallation(PackageManager pm, String compPackageName, int versionCode) {
		// Every installed package is scanned, and the first one whose name matches decides the
		// result.
		List<PackageInfo> packInfos = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (PackageInfo packInfo : packInfos) {
			String packageName = packInfo.packageName;
			int thisVersionCode = packInfo.versionCode;
			// The target name is tested with endsWith against each installed name, not with
			// equality.
			if(compPackageName.endsWith(packageName)) {
				// An equal version counts as available: with required 5 and installed 7 or 5 it is
				// available; with required 8 and installed 7 it needs an upgrade.
				if (versionCode <=thisVersionCode) {
					System.out.println("已安装包名：" + packageName);
					System.out.println("插件已经安装，无需更新可正常交易");
					return PLUGIN_IS_AVAILABLE;
				} else if(versionCode > thisVersionCode){
					System.out.println("已安装包名：" + packageName);
					System.err.println("插件已经安装，但插件需要更新");
					return PLUGIN_NEED_UPGRADE;
				}
			}
		}
		System.err.println("未安装插件，需要安装插件后才能交易");
		return PLUGIN_NOT_INSTALLED;
	}
	
	
	/**
	 * 插件反回平台操作
	 * @param resultCode  返回码 自己取
	 * @param myActivity  当前Activity
	 * @param packageName  包名
	 * @param activityClassName  目标Activity类名
	 * @param bundle 数据
	 */
	public static int back2Platform(int resultCode, Activity myActivity,
			String packageName, String activityClassName, Bundle bundle) {
		int res = -1;
		try {
			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClassName(packageName, activityClassName);
			myActivity.setResult(resultCode, intent);
			// These use the same numbers as PLUGIN_IS_AVAILABLE and PLUGIN_NOT_INSTALLED; an
			// exception in any step, including finish, turns the result into 0.
			res = 2;
			myActivity.finish();
		} catch (Exception e) {
			if (e instanceof ActivityNotFoundException) {
				System.err.println("找不到对应Activity");
			}
			res = 0;
		}
		return res;
	}

	/**
	 * 根据参数启动相应模块
	 * @param business  业务模块  在该类定义常量
	 * @param startActivity  启动插件Activity  一般为this
	 * @param bundle  业务数据  
	 */
	public static void startApp(String business, Activity startActivity,
			Bundle bundle) {
		Intent intent = new Intent();
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Adding these two distinct flag bits equals OR-ing them, so the plugin starts in a fresh
		// task and any existing task of it is cleared.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
		ComponentName componentName = startActivity.getComponentName();
		// The caller's bundle is changed in place, gaining the launching activity's component and
		// the business key before it is attached to the intent.
		bundle.putParcelable("startComponent", componentName);
		bundle.putString("business", business);
		intent.putExtras(bundle);
		intent.setComponent(new ComponentName(IPS_P2P_PACKAGE, IPS_P2P_START_INIT));
		startActivity.startActivity(intent);
	}
	
	
	/**
	 * 安装插件提示框
	 * @param context
	 * @param xmlString
	 */
    public static void installPluginDialog(final Context context,final String xmlString){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(xmlString);
		// The negative button carries the confirm label and starts installation; the positive
		// button carries the cancel label and only dismisses.
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				installPlugin(context);
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();	
		// The platform message and button views are looked up by name after show(), because the
		// dialog's views exist only once it has been shown; button1 is the cancel button and
		// button2 the confirm button here.
		int viewId=context.getResources().getIdentifier("android:id/message", null, null);  
        TextView tv_message = alertDialog.findViewById(viewId);   
        tv_message.setBackgroundColor(Color.WHITE); 
        tv_message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        tv_message.setTextColor(Color.BLACK);
        viewId=context.getResources().getIdentifier("android:id/button1", null, null);  
        Button button1= alertDialog.findViewById(viewId);   
        button1.setBackgroundColor(Color.WHITE); 
        button1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button1.setTextColor(Color.BLACK);
        viewId=context.getResources().getIdentifier("android:id/button2", null, null);  
        Button button2= alertDialog.findViewById(viewId);   
        button2.setBackgroundColor(Color.WHITE); 
        button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button2.setTextColor(Color.BLACK);
	}
    
    /**
     * 安装插件
     * @param context
     * @return
     */
    public static boolean installPlugin(Context context) {
		boolean flag = false;
		Intent intent;
		OutputStream out = null; 
		InputStream in = null;
		String fileName ="";
		// The APK is written to the app's internal files directory under a fixed name, so each
		// install attempt overwrites the previous copy.
		fileName += context.getFilesDir()
				.getPath() + "/ips_p2p.apk";
		// 打开assets资源文件夹
		AssetManager am = context.getAssets();
		try {
			// 把apk文件复制到应用私有目录下，其他应用不能改写
			 in = am.open("ips_p2p.apk");
			System.out.println(fileName);
			out = new FileOutputStream(fileName);
			byte[] buffer = new byte[1024];
			int len = 0;
			// The asset is copied in 1024-byte chunks until read returns -1 at end of stream.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
			out.close();
			// Setting the streams to null after closing keeps the finally block from closing them
			// again.
			out = null;
			in.close();
			in = null;
			// 安装程序需要读取该文件
			new File(fileName).setReadable(true, false);
			// 运行安装
			intent = new Intent(Intent.ACTION_VIEW);
			// ACTION_VIEW with the package-archive MIME type hands the file to the system
			// installer; true means only that the installer was started, not that installation
			// finished.
			intent.setDataAndType(Uri.fromFile(new File(fileName)),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// This closes streams that are still open because an exception was thrown partway
			// through the copy.
			try {
				if (out != null) out.close();
				if (in != null) in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return flag;
	}
}
