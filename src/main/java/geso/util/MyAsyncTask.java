/*
 * Runs one SOAP call named methodName off the UI thread and hands the string reply to a
 * GetResponse listener on the UI thread. The caller constructs it, may set timeout, url or
 * sendMockingApp, must set the listener, and then executes it. onPreExecute may show a progress
 * dialog. doInBackground builds the request from inputData, sends it, and stores resultString and
 * success. onPostExecute closes the dialog and passes both values to the listener.
 */
package geso.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import geso.info.MainInfo;
import geso.model.Model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MyAsyncTask extends
		AsyncTask<Void, Void, Void> {
	String NAMESPACE = "http://tempuri.org/";
	/**
	 * Being a LinkedHashMap, it adds request parameters in the order the caller inserted them.
	 */
	public LinkedHashMap<String, Object> inputData = null;
	boolean showDialog = true;
	public GetResponse getResponse = null;
	public String resultString = "";
	public boolean success = false;
	String methodName = "";
	String tag = "";
	String inputMess = "";
	Context context;
	/**
	 * Milliseconds; 0 selects the 60000 ms default in doInBackground.
	 */
	public int timeout = 0;
	public boolean sendMockingApp = false;
	/**
	 * Copied from info.url in the constructor, but doInBackground reads this field, so a value set
	 * before execution is the one used.
	 */
	public String url = "";
	MainInfo info;
	public MyAsyncTask(MainInfo info, LinkedHashMap<String, Object> inputData,
			String methodName, boolean dialog, Context activity) {
		this.info = info;
		url = info.url;
		showDialog = dialog;
		context = activity;

		this.methodName = methodName;
		this.inputData = inputData;
	}

	/**
	 * onPostExecute calls this listener without a check, so it must be set before the task
	 * finishes.
	 */
	public void setOnResultsListener(GetResponse response) {
		getResponse = response;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (showDialog == true) {
			Model.showDialog(context, "Đang xử lý", "Vui lòng đợi...", false);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		SoapSerializationEnvelope sse = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		sse.addMapping(NAMESPACE, methodName, MyAsyncTask.class);
		sse.dotNet = true;

		HttpTransportSE androidHttpTransport;
		String SOAP_ACTION = NAMESPACE + methodName;

		// For example, timeout 0 gives 60000 ms and timeout 15000 gives 15000 ms.
		if (timeout == 0) {
			androidHttpTransport = new HttpTransportSE(url, 60000);
		} else {
			androidHttpTransport = new HttpTransportSE(url, timeout);
		}

		androidHttpTransport.debug = true;
		MarshalDouble marshal = new MarshalDouble();
		marshal.register(sse);

		try {
			SoapObject client = new SoapObject(NAMESPACE, methodName);

			if (inputData != null) {
				for (Map.Entry<String, Object> entry : inputData.entrySet()) {
					String name = entry.getKey();

					Object value = entry.getValue();

					client.addProperty(name, value);
				}
			}

			// add device and app details unless the caller already supplied them
			if (sendMockingApp) {
				// Each device or app field is added only when inputData is non-null and lacks that
				// key, so caller-supplied values win; when inputData is null, none of them are
				// added.
				if (inputData != null
						&& !inputData.containsKey("buildVersion")) {
					String buildVersion = "SampleBuild-2018-11-20";
					client.addProperty("buildVersion", buildVersion);
				}
				if (inputData != null
						&& !inputData.containsKey("androidVersion")) {
					int androidVersion = Build.VERSION.SDK_INT;
					client.addProperty("androidVersion", androidVersion);
				}
				if (inputData != null
						&& !inputData.containsKey("fakegps")) {
					String fakegps = Model.listThereMockPermissionApps(context);
					client.addProperty("fakegps", fakegps);
				}
				if (inputData != null && !inputData.containsKey("imei")) {
					String imei;
					if ("".trim().length() > 0) {
						imei = "";
					} else {
						imei = Model.getIMEI(context);
					}
					client.addProperty("imei", imei);
				}

				// If the package lookup fails, pInfo stays null and versionCode and versionName
				// are left out instead of failing the call.
				PackageInfo pInfo = null;
				try {
					pInfo = context.getPackageManager().getPackageInfo(
							context.getPackageName(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (pInfo != null) {
					if (inputData != null
							&& !inputData.containsKey("versionCode")) {
						int versionCode = pInfo.versionCode;
						client.addProperty("versionCode", versionCode);
					}
					if (inputData != null
							&& !inputData.containsKey("versionName")) {
						String versionName = pInfo.versionName;
						client.addProperty("versionName", versionName);
					}
				}
			}

			Log.d(tag, inputMess + ": client = " + client.toString());

			sse.setOutputSoapObject(client);
			sse.bodyOut = client;

			androidHttpTransport.call(SOAP_ACTION, sse);
			// A non-primitive reply throws a ClassCastException here, which lands in the catch
			// below with success false.
			SoapPrimitive response = (SoapPrimitive) sse.getResponse();
			String kq = response.toString();
			Log.d(tag, inputMess + ": jsonString = " + kq);

			resultString = response.toString();
			success = true;
		} catch (Exception e) {
			// On failure resultString holds exception text, so listeners must check success before
			// parsing it.
			success = false;
			e.printStackTrace();
			resultString = "Exception Message = " + e.getMessage();
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// closeDialog is called whether or not onPreExecute showed a dialog.
		Model.closeDialog();
		getResponse.getData(resultString, success);
	}
}
